/*
 * Serializable product record combining counts, lottery state, participation records, prize
 * result, detail, delivery, share info and countdown.
 */
package com.ralnevio.lucky.api.data;

import com.ralnevio.lucky.shared.ShareInfo;

import java.io.Serializable;
import java.util.List;

public class ProductData implements Serializable {
	private static final long serialVersionUID = 214636905900684021L;
	public int id;
	public String name;
	public int count;
	public int allCount;
	public int nowLeft;
	public String lotteryPid;
	public int allNeed;
	public boolean isEnd;
	public boolean isShared;
	public List<ParticipationData> participation_records;

	public PrizeResult prize_result;

	public ProductDetail product_detail;

	public LogisticsData delivery;

	public ShareInfo shareInfo;
	public int times;
	public String isBonus;
	public String identifier;
	// 下一夺宝活动次数
	public int phase;
	public long countdown;

	/**
	 * isBonus is stored as a string; only the exact value "1" yields true, so "true", "01" or null
	 * all give false.
	 */
	public boolean isBonus() {
		return "1".equals(isBonus);
	}
}

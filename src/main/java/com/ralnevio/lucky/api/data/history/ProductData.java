/*
 * Serializable holder for one product phase, with stock counts, a countdown and an optional nested
 * PrizeResult.
 */
package com.ralnevio.lucky.api.data.history;

import java.io.Serializable;

public class ProductData implements Serializable{

	private static final long serialVersionUID = 214636905900684021L;
	
	public int id;
	public String name;
	public String identifier;
	public int count;
	public int nowLeft;
	public int allCount;
	public String isBonus;
	public int times;
	public int allNeed;
	public boolean isShared;
	
	public boolean isEnd;
	public String lotteryPid; 
	public int phase;
	public long countdown;
	public PrizeResult prize_result;
	/**
	 * Only the exact string "1" counts as a bonus; null, "0" or "true" all give false.
	 */
	public boolean isBonus() {
		return "1".equals(isBonus);
	}
	
}

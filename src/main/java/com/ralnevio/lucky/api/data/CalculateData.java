/*
 * Calculation payload pairing participation records and allNeed with a product's prize_result,
 * lotteryPid, name and url.
 */
package com.ralnevio.lucky.api.data;

import java.util.List;

public class CalculateData {
    public List<UserParticipationData> participation_records;
    public int allNeed;
    public PrizeResult prize_result;
    public int lotteryPid;
    public String name;

    public String url;
}

/*
 * Detail payload combining the current and next ProductData, participant rows, the PrizeResult,
 * images, participation counts and a countdown.
 */
package com.ralnevio.lucky.api.data;

import java.util.List;

public class LuckyDetailData {
    public ProductData product;
    public ProductData nextProduct;
    public List<UserParticipationData> rows;

    public PrizeResult result;
    public List<String> images;
    public ParticipationData participationCount;
    public  long countdown;
}

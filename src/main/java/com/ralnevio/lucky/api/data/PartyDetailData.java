/*
 * Party detail payload: the PartyProduct, its countdown, participant rows mapped from the JSON key
 * rows into participations, an isSelf flag and ShareInfo.
 */
package com.ralnevio.lucky.api.data;

import com.ralnevio.lucky.shared.ShareInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PartyDetailData {
    public PartyProduct product;
    public long countdown;
    @SerializedName("rows")
    public List<UserParticipationData> participations;

    public boolean isSelf;
    public ShareInfo share;
}

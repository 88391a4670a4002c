/*
 * Serializable party product record with display, pricing, status-flag, result and share fields;
 * several members take renamed JSON keys.
 */
package com.ralnevio.lucky.api.data;

import com.ralnevio.lucky.shared.ShareInfo;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PartyProduct implements Serializable {

    private static final long serialVersionUID = -9196060666477053875L;

    public int id;
    public String thumbnail;
    public String name;
    /**
     * JSON key themes fills subject.
     */
    @SerializedName("themes")
    public String subject;
    public String titleImage;
    public String description;
    public List<String> extImages;
    public String originator;
    public String passcode;
    public int allNeed;
    public int price;
    public int nowLeft;
    public String number;
    public boolean isUser;
    public boolean isEnd;
    public boolean isTemp;
    public boolean isEmpty;

    public boolean isReceive;

    public String owner;

    public String createdAt;

    /**
     * JSON key party_result fills partyResult.
     */
    @SerializedName("party_result")
    public PrizeResult partyResult;
    public ShareInfo share;

    /**
     * JSON key hot fills star, held as a float.
     */
    @SerializedName("hot")
    public float star;

    public int issue;
    public int marketPrice;
    public int lotteryMode;

    /**
     * The method issue() shares its name with the int field issue and returns true only when that
     * field equals 1, so 0 or 2 both give false.
     */
    public boolean issue() {
        return issue == 1;
    }
}

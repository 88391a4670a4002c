/*
 * Serializable user record with identity, device id, account, profile, balance and participation
 * fields.
 */
package com.ralnevio.lucky.api.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class UserData implements Serializable {
    private static final long serialVersionUID = -1487000961735520827L;
    public String androidid;
    public String username;
    public int id;
    public String imei;
    public boolean isAnonymous;

    public int success;
    public String msg;
    public int redpacks;
    public String password;
    public String description;
    public String phone;

    public String fileName;
    public String localAvatar;

    /**
     * Gson honours Expose only when it is built with excludeFieldsWithoutExposeAnnotation; then
     * only these six fields are read or written, and otherwise the annotation has no effect.
     */
    @Expose
    public int balance;
    @Expose
    public String nickname;
    @Expose
    public String headImgUrl;
    @Expose
    public String userid;
    @Expose
    public int status;
    @Expose
    public List<ParticipationData> participation_records;

    public int integral;
    public int allCount;
    public int points;
}

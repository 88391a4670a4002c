/*
 * Serializable bonus-pack record parsed from a payload, with a status string matched by the
 * constants below plus three boolean flags.
 */
package com.ralnevio.lucky.api.data;

import java.io.Serializable;

public class BonusData implements Serializable {
    private static final long serialVersionUID = 8510984658289044634L;

    /**
     * Named values for the status field; any other string matches none of these constants.
     */
    public static final String STATUS_AVALIABLE = "OK";
    public static final String STATUS_USED = "USED";
    public static final String STATUS_AFTER = "AFTER";
    public static final String STATUS_BEFORE = "BEFORE";
    public static final String STATUS_NOTENOUGH = "NOTENOUGH";

    public String createdAt;
    public int discount;
    public String endDate;
    public int id;
    public String packCode;
    public String packDesc;
    public int packTypeId;
    public String startDate;
    public String status;
    public String updatedAt;
    public String useDate;
    public int sendUserId;
    public int receiveUserId;
    public String transactionDetailId;
    public int redpackSendId;
    public int need;
    public String reason;

    /**
     * used, available and checked are independent of status; nothing here derives them from it, so
     * each is set on its own.
     */
    public boolean used;
    public boolean available;
    public boolean checked;
}

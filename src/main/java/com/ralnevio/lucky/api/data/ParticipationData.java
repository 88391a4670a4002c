/*
 * Serializable participation tally of times, allCount and timeToNumber, used inside ProductData
 * and UserData lists.
 */
package com.ralnevio.lucky.api.data;

import java.io.Serializable;

public class ParticipationData implements Serializable {
    private static final long serialVersionUID = 4625736266311707010L;
    public int times;
    public int allCount;
    public long timeToNumber;
}

/*
 * One participation entry: number, count, the UserData, time, IP and timeToNumber.
 */
package com.ralnevio.lucky.api.data;

public class UserParticipationData {

    public String number;
    public int count;
    public UserData user;
    public String createdAt;
    public String ipAddr;
    public long timeToNumber;
    public int id;
}

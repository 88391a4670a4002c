/*
 * One participation entry with time, IP, location, count and its list of lucky_numbers strings.
 */
package com.ralnevio.lucky.api.data;

import java.util.List;

public class LuckyNumberData {
    public String createdAt;
    public String ipAddr;
    public String location;
    public int count;
    public long timeToNumber;
    public List<String> lucky_numbers;
}

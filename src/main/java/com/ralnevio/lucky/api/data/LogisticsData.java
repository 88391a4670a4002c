/*
 * Serializable delivery record with address, contact, phone and tracking fields, listed in
 * AddressResultData.rows and attached to ProductData.delivery.
 */
package com.ralnevio.lucky.api.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LogisticsData implements Serializable {
    private static final long serialVersionUID = -4840378411726751317L;
    public String address;
    public String city;
    public String company;
    /**
     * JSON key contact fills name.
     */
    @SerializedName("contact")
    public String name;
    public String details;
    public int id;
    public String landline;
    public String phone;
    public String sendTime;
    public String trackNumber;
}

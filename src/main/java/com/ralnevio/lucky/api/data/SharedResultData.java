/*
 * Share record response with ids, timestamps, an int status, code and msg strings, a description
 * and an identifier.
 */
package com.ralnevio.lucky.api.data;

public class SharedResultData {
    public int id;
    public int userId;
    public int productId;
    public String createdAt;
    public String updatedAt;
    public int status;
    public String code;
    public String msg;
    public String description;
    public String identifier;
}

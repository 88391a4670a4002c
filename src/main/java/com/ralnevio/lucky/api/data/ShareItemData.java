/*
 * Shared order item linking user and product ids and objects to a description, an image, a status
 * and a creation time.
 */
package com.ralnevio.lucky.api.data;

public class ShareItemData {
    public ProductData product;
    public String createdAt;
    public int id;
    public String description;
    public int status;
    public int userId;
    public UserData user;
    public int productId;
    public String image;
}

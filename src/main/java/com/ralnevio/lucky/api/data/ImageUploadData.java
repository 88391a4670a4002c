/*
 * Upload response holding key, token, hash and url strings, each left null when absent.
 */
package com.ralnevio.lucky.api.data;

public class ImageUploadData {
    public String key;
    public String token;
    public String hash;
    public String url;
}

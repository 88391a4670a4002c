/*
 * Serializable banner record with an image, a position, a type string whose three named values are
 * the constants below, a target url or productId, and share fields.
 */
package com.ralnevio.lucky.api.data;

import java.io.Serializable;

public class BannerData implements Serializable {
    private static final long serialVersionUID = 6289125564322294881L;
    public static String TYPE_SHARE = "URL_SHARE";
    public static String TYPE_WEB = "URL_ONLY_SHOW";
    public static String TYPE_PRODUCT = "PRODUCT";
    public  String image;
    public  int position;
    public  String type;
    public  String url;
    public  int productId;
    public  String identifier;
    public  String shareTitle;
    public  String shareUrl;
    public  String shareThumbnail;
    public  String shareDescription;
}

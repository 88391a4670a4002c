/*
 * Serializable text and image block nested in ProductData.product_detail: description, thumbnail,
 * title image and details.
 */
package com.ralnevio.lucky.api.data;

import java.io.Serializable;

public class ProductDetail implements Serializable {
    private static final long serialVersionUID = 2333934250546518747L;

    public String description;
    public String thumbnail;
    public String titleImage;

    public String details;
}

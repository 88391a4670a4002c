/*
 * Serializable entry linking a productId and its ProductData with a creation time and a count.
 */
package com.ralnevio.lucky.api.data;

import java.io.Serializable;

public class TreasureData implements Serializable{
    private static final long serialVersionUID = 1977364285560993150L;

    public int id;
    public int productId;
    public ProductData product;
    public String createdAt;
    public int count;
}

/*
 * Paged product list: rows of ProductData with count and a countdown.
 */
package com.ralnevio.lucky.api.data;

import java.util.List;

public class ProductResult {
    public List<ProductData> rows;
    public int count;

    public long countdown;
}

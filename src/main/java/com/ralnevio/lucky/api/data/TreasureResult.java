/*
 * Serializable page of ProductData rows with count and countdown; its serialVersionUID equals the
 * one in TreasureData.
 */
package com.ralnevio.lucky.api.data;

import java.io.Serializable;
import java.util.List;

public class TreasureResult implements Serializable {
    private static final long serialVersionUID = 1977364285560993150L;
    public int count;
    public List<ProductData> rows;

    public long countdown;
}

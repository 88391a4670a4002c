/*
 * Recursive category tree: each node has a brand name and code, and its list key holds child nodes
 * of the same type.
 */
package com.ralnevio.lucky.api.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ProductCategroyResult implements Serializable {
    private static final long serialVersionUID = -7845209051921656531L;
    /**
     * JSON keys conts_name, code and list map to brandName, brandCode and brands.
     */
    @SerializedName("conts_name")
    public String brandName;
    @SerializedName("code")
    public String brandCode;
    @SerializedName("list")
    public List<ProductCategroyResult> brands;
}

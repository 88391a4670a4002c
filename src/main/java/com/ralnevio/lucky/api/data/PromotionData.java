/*
 * Promotion payload pairing a ProductData with numbers, an isJoined flag and dvid.
 */
package com.ralnevio.lucky.api.data;

import java.util.List;

public class PromotionData {
    public ProductData product;
    public List<String> numbers;
    public boolean isJoined;
    public String dvid;
}

/*
 * Home payload with a products list, a userProducts list and a join PartyData entry.
 */
package com.ralnevio.lucky.api.data;

import java.util.List;

public class PartyHomeData {
    public List<PartyProduct> products;
    public PartyData join;
    public List<PartyProduct> userProducts;
}

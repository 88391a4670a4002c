/*
 * Wrapper that carries a list of ProductData under rows.
 */
package com.ralnevio.lucky.api.data.history;

import java.util.List;

public class ProductHistoryResult {

	public List<ProductData> rows ;
}

/*
 * Response holder whose rows field lists PrizeResult entries.
 */
package com.ralnevio.lucky.api.data;

import java.util.List;

public class PrizeListData {
    public List<PrizeResult> rows;
}

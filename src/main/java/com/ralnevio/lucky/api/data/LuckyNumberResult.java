/*
 * Response holder whose rows field lists LuckyNumberData entries.
 */
package com.ralnevio.lucky.api.data;

import java.util.List;

public class LuckyNumberResult {
    public List<LuckyNumberData> rows;
}

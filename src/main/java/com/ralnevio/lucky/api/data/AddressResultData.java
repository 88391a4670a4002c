/*
 * Response holder whose only field, rows, carries a list of LogisticsData records.
 */
package com.ralnevio.lucky.api.data;

import java.util.List;

public class AddressResultData {
    public List<LogisticsData> rows;
}

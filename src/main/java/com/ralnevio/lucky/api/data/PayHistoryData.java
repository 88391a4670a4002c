/*
 * Payment history page: rows of PayInfo plus count, kept as a string.
 */
package com.ralnevio.lucky.api.data;

import java.util.List;

public class PayHistoryData {
    public List<PayInfo> rows;
    public String count;
}

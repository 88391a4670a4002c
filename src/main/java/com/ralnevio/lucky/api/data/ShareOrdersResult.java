/*
 * Response holder whose rows field lists ShareItemData entries.
 */
package com.ralnevio.lucky.api.data;

import java.util.List;

public class ShareOrdersResult {
    public List<ShareItemData> rows;
}

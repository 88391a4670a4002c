/*
 * Response holder whose list field holds UpgreadeData entries.
 */
package com.ralnevio.lucky.api.data;

import java.util.List;

public class UpgradeResult {
    public List<UpgreadeData> list;
}

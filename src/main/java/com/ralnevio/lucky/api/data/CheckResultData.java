/*
 * Check response carrying a single flag, showTips, which stays false when absent.
 */
package com.ralnevio.lucky.api.data;

public class CheckResultData {
    public boolean showTips;
}

/*
 * Response holder whose rows field carries the list of BannerData entries.
 */
package com.ralnevio.lucky.api.data;

import java.util.List;

public class BannerResult {
    public List<BannerData> rows;
}

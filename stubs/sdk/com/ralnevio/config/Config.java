// Stand-in for the maker's config library (not served): whether ad requests are marked as test data.
package com.ralnevio.config;

public class Config {
    public static boolean IS_TEST_DATA = false;
}

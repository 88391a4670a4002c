/*
 * Draw outcome; isLucky() turns the integer flag into a boolean, true only for 1.
 */
package com.ralnevio.lucky.api.data;

public class BingoData {
    public int isLucky;
    public int status;

    public boolean isLucky() {
        return isLucky == 1;
    }
}

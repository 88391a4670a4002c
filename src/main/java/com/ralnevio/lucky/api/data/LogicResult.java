/*
 * Base response whose isSuccess holds only when code equals SUCCESS, which is 0.
 */
package com.ralnevio.lucky.api.data;

public class LogicResult {
    public static final int SUCCESS = 0;
    public int code;
    public String message;

    public boolean isSuccess() {
        return code == SUCCESS;
    }
}

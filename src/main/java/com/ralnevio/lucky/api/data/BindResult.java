/*
 * Bind response whose isSuccess is true only when success equals 1.
 */
package com.ralnevio.lucky.api.data;

/**
 * 绑定返回数据
 */
public class BindResult {
    public int success;
    public String msg;
    public String code;

    public boolean isSuccess() {
        return success == 1;
    }
}

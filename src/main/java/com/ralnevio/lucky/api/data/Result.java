/*
 * Generic serializable response with code, message, typed data and a header map; isSuccess holds
 * only when code is 0.
 */
package com.ralnevio.lucky.api.data;

import java.io.Serializable;
import java.util.Map;

public class Result<T> implements Serializable {
    protected static final long serialVersionUID = -3857660513682424679L;

    public static final int SUCCESS = 0;

    public static class ErrorCode {

    }

    public int code;
    public String message;
    public T data;

    /**
     * Java serialization of a Result succeeds only if this Map instance and the runtime type of
     * data are serializable too.
     */
    public Map<String, String> header;

    public boolean isSuccess() {
        return code == SUCCESS;
    }
}

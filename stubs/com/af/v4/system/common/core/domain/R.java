package com.af.v4.system.common.core.domain;

/**
 * Stand-in for the maker's reply wrapper: code, message and data, the JSON body of every reply.
 */
public class R<T> {
    private final int code;
    private final String msg;
    private final T data;

    public R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> R<T> ok(T data) {
        return new R<>(200, null, data);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}

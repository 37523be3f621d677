/*
 * Stand-in for the result type of the NKV client (the maker's key-value store client, which can't
 * be had here): the agent's wrappers read getCode() and compare it with ResultCode.OK.
 */
package com.netease.backend.nkv.client;

public class Result<V> {

    public enum ResultCode {
        OK,
        MISSING
    }

    private final ResultCode code;
    private final V result;

    public Result(ResultCode code, V result) {
        this.code = code;
        this.result = result;
    }

    public ResultCode getCode() {
        return code;
    }

    public V getResult() {
        return result;
    }
}

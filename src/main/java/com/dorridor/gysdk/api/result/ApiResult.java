/*
 * Has getters only, so instances come from a JSON deserializer such as Gson; T is the payload type
 * of each call.
 */
package com.dorridor.gysdk.api.result;

/**
 * API返回结果：code 200 为成功，msg 为提示，data 为数据
 */
public class ApiResult<T> {

    private int code;
    private String msg;
    private T data;

    public boolean isSuccess() {
        return code == 200;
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

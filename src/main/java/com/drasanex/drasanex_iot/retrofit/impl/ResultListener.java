package com.drasanex.drasanex_iot.retrofit.impl;

/**
 * 返回结果
 */
public interface ResultListener<T> {

    /**
     * 请求成功
     *
     * @param response 请求到的数据
     */
    void onSuccess(T response);

    /**
     * 请求失败
     *
     * @param errorCode 错误码
     * @param message   错误信息
     */
    void onFailure(int errorCode, String message);
}

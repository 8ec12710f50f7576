/*
 * Declares the Retrofit HTTP interface. Every method takes a header map and a full target URL
 * through @Url, and returns an unexecuted Call that yields the raw ResponseBody for the caller to
 * parse. GET, DELETE and download send params as a query string, the form POST sends them as
 * url-encoded fields, and the body variants send a prebuilt RequestBody. @Streaming keeps a
 * download from being buffered whole in memory.
 */
package com.drasanex.drasanex_iot.retrofit.impl;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Api 服务
 */
public interface ApiService {

    /**
     * 执行get
     */
    @GET
    Call<ResponseBody> doGet(@HeaderMap Map<String, String> headerMap, @Url String url, @QueryMap Map<String, String> params);

    /**
     * 执行delete
     */
    @DELETE
    Call<ResponseBody> doDelete(@HeaderMap Map<String, String> headerMap, @Url String url, @QueryMap Map<String, String> params);

    @HTTP(method = "DELETE", hasBody = true)
    Call<ResponseBody> doDelete(@HeaderMap Map<String, String> headerMap, @Body RequestBody body, @Url String url, @QueryMap Map<String, String> params);

    /**
     * 执行post
     */
    @FormUrlEncoded
    @POST
    Call<ResponseBody> doPost(@HeaderMap Map<String, String> headerMap, @Url String url, @FieldMap Map<String, String> params);

    /**
     * 执行post
     */

    @POST
    Call<ResponseBody> doPost(@HeaderMap Map<String, String> headerMap, @Body RequestBody body, @Url String url);

    /**
     * 执行put
     */
    @PUT
    Call<ResponseBody> doPut(@HeaderMap Map<String, String> headerMap, @Body RequestBody body, @Url String url, @QueryMap Map<String, String> params);


    /**
     * 下载文件用 加@Streaming注解 防止文件过大，内存吃不消
     */
    @Streaming
    @GET
    Call<ResponseBody> doDownload(@HeaderMap Map<String, String> headerMap, @Url String url, @QueryMap Map<String, String> params);


}

/*
 * Static front for HTTP calls. Each method builds a one-off RetrofitHelper from the URL, query
 * parameters, headers and JSON body, then starts the request for its verb and passes the result
 * class and listener through. Short overloads pass null for the parts they leave out.
 */
package com.drasanex.drasanex_iot.retrofit;

import com.drasanex.drasanex_iot.retrofit.impl.ResultListener;

import java.io.File;
import java.util.Map;

public class RequestPresenter {
    public static final String TAG = "RequestPresenter";

    /**
     * Builds a new helper for each call, so requests share no state through this class.
     */
    private static RetrofitHelper getRetrofitHelper(final String url, final Map<String, String> param,
                                                   final Map<String, String> headers, final String jsonString) {
        return new RetrofitHelper.Builder()
                .url(url)
                .param(param)
                .headers(headers)
                .body(jsonString)
                .build();
    }

    /**
     * Passes null parameters and headers on to the full overload.
     */
    public static <T> void get(final String url, final Class<T> clazz,
                               final ResultListener<T> resultListener) {
        RequestPresenter.get(url, null, null, clazz, resultListener);
    }

    public static <T> void get(final String url, final Map<String, String> param, final Map<String, String> header, final Class<T> clazz,
                               final ResultListener<T> resultListener) {
        getRetrofitHelper(url, param, header, null).get(clazz, resultListener);
    }

    /**
     * Sends only the body; for example, post(url, json, Foo.class, l) becomes post(url, null,
     * null, json, Foo.class, l).
     */
    public static <T> void post(final String url, final String body,  final Class<T> clazz,
                               final ResultListener<T> resultListener) {
        RequestPresenter.post(url, null, null, body, clazz, resultListener);
    }

    public static <T> void post(final String url, final Map<String, String> param, final Map<String, String> header, final String body, final Class<T> clazz,
                                final ResultListener<T> resultListener) {
        getRetrofitHelper(url, param, header, body).post(clazz, resultListener);
    }

    /**
     * Passes null parameters, headers and body on to the full overload.
     */
    public static <T> void delete(final String url, final Class<T> clazz,
                               final ResultListener<T> resultListener) {
        RequestPresenter.delete(url, null, null, null, clazz, resultListener);
    }

    public static <T> void delete(final String url, final Map<String, String> param, final Map<String, String> header, final String body, final Class<T> clazz,
                                final ResultListener<T> resultListener) {
        getRetrofitHelper(url, param, header, body).delete(clazz, resultListener);
    }

    /**
     * Both short put overloads lead to the full one; this one also sends no body.
     */
    public static <T> void put(final String url, final Class<T> clazz,
                                  final ResultListener<T> resultListener) {
        RequestPresenter.put(url, null, null, null, clazz, resultListener);
    }

    public static <T> void put(final String url, final String body, final Class<T> clazz,
                               final ResultListener<T> resultListener) {
        RequestPresenter.put(url, null, null, body, clazz, resultListener);
    }

    public static <T> void put(final String url, final Map<String, String> param, final Map<String, String> header, final String body, final Class<T> clazz,
                               final ResultListener<T> resultListener) {
        getRetrofitHelper(url, param, header, body).put(clazz, resultListener);
    }

    /**
     * Skips getRetrofitHelper and sets a destination file instead. get is called with a null
     * class, so only the listener fixes T.
     */
    public static <T> void downloadFile(final String url, final File file,
                               final ResultListener<T> resultListener) {
        new RetrofitHelper.Builder().url(url).file(file).build().get(null, resultListener);
    }
}

/*
 * Holds one request's URL, parameters, headers, optional JSON body and optional target file, set
 * through Builder. Each verb method picks an ApiService call depending on which of body and file
 * are set, and hands it to execute. execute runs it on a shared cached thread pool, then streams
 * the body into the file or converts it. Success and failure are both posted to the main looper. A
 * non-2xx status reports its code with the error text, and an exception reports -1 with its
 * message.
 */
package com.drasanex.drasanex_iot.retrofit;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.drasanex.drasanex_iot.retrofit.impl.ApiService;
import com.drasanex.drasanex_iot.retrofit.impl.ResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * One request to the IoT API through ApiService. The call runs on a worker thread, and the
 * ResultListener is answered on the main thread with the body converted to the asked class (raw
 * text for String), or, for a download, with the file the body was written to.
 */
public class RetrofitHelper {
    public static final String TAG = RetrofitHelper.class.getSimpleName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * A cached pool reuses an idle thread or starts a new one, so concurrent requests do not queue
     * behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String url;
    private final Map<String, String> param;
    private final Map<String, String> headers;
    private final String body;
    private final File file;

    private RetrofitHelper(Builder builder) {
        url = builder.url;
        // Retrofit refuses null maps, so a missing map is sent as an empty one.
        param = builder.param == null ? new HashMap<>() : builder.param;
        headers = builder.headers == null ? new HashMap<>() : builder.headers;
        body = builder.body;
        file = builder.file;
    }

    private RequestBody requestBody() {
        // A missing body is sent as an empty JSON entity, because put always needs a RequestBody
        // even when none was set.
        return RequestBody.create(body == null ? "" : body, JSON);
    }

    /**
     * With a file set this downloads the body into it and answers the file itself.
     */
    public <T> void get(Class<T> clazz, ResultListener<T> resultListener) {
        ApiService api = RetrofitService.getInstance().getApiService();
        if (file != null) {
            // A null class skips conversion and the result is the written File, so a download
            // caller's listener should be typed for File.
            execute(api.doDownload(headers, url, param), null, resultListener);
        } else {
            execute(api.doGet(headers, url, param), clazz, resultListener);
        }
    }

    /**
     * A JSON body is posted as is; without one the parameters are posted as a form.
     */
    public <T> void post(Class<T> clazz, ResultListener<T> resultListener) {
        ApiService api = RetrofitService.getInstance().getApiService();
        if (body != null) {
            execute(api.doPost(headers, requestBody(), url), clazz, resultListener);
        } else {
            execute(api.doPost(headers, url, param), clazz, resultListener);
        }
    }

    public <T> void put(Class<T> clazz, ResultListener<T> resultListener) {
        // put always sends requestBody(), which is empty when no body was set, together with
        // param.
        execute(RetrofitService.getInstance().getApiService().doPut(headers, requestBody(), url, param), clazz, resultListener);
    }

    public <T> void delete(Class<T> clazz, ResultListener<T> resultListener) {
        ApiService api = RetrofitService.getInstance().getApiService();
        if (body != null) {
            execute(api.doDelete(headers, requestBody(), url, param), clazz, resultListener);
        } else {
            execute(api.doDelete(headers, url, param), clazz, resultListener);
        }
    }

    /**
     * The call runs synchronously on the worker thread, and every path posts to the main looper:
     * at most one onSuccess or onFailure per request, and none when the listener is null.
     */
    private <T> void execute(final Call<ResponseBody> call, final Class<T> clazz, final ResultListener<T> resultListener) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Response<ResponseBody> response = call.execute();
                    if (!response.isSuccessful()) {
                        ResponseBody errorBody = response.errorBody();
                        // The server's error text is preferred; the status message is used only
                        // when there is no error body.
                        deliverFailure(resultListener, response.code(), errorBody == null ? response.message() : errorBody.string());
                        return;
                    }
                    ResponseBody responseBody = response.body();
                    // An empty body converts from "", which yields "" for String and null for any
                    // other class, since Gson returns null for empty input.
                    final T result = file != null ? (T) writeFile(responseBody) : convert(responseBody == null ? "" : responseBody.string(), clazz);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (resultListener != null) {
                                resultListener.onSuccess(result);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "request failure: " + url, e);
                    // -1 marks a failure with no HTTP status, such as a network error, a write
                    // error on the file or a Gson parse error; String.valueOf turns a null message
                    // into the text "null".
                    deliverFailure(resultListener, -1, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    private File writeFile(ResponseBody responseBody) throws Exception {
        // try-with-resources closes both streams even when a read or write fails, and
        // FileOutputStream overwrites the file from its start.
        try (InputStream in = responseBody.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Each chunk of up to 8192 bytes is written with its real length, so a short last read
            // adds no stale bytes from earlier chunks.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return file;
    }

    private static <T> T convert(String text, Class<T> clazz) {
        // A null class or String.class returns the text unparsed.
        if (clazz == null || clazz == String.class) {
            return (T) text;
        }
        return new Gson().fromJson(text, clazz);
    }

    private static <T> void deliverFailure(final ResultListener<T> resultListener, final int code, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) {
                    resultListener.onFailure(code, message);
                }
            }
        });
    }

    /**
     * Every field is optional; whether body or file is set decides which ApiService call each verb
     * uses.
     */
    static class Builder {
        private String url;
        private Map<String, String> param;
        private Map<String, String> headers;
        private String body;
        private File file;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder param(Map<String, String> param) {
            this.param = param;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Builder file(File file) {
            this.file = file;
            return this;
        }

        public RetrofitHelper build() {
            return new RetrofitHelper(this);
        }
    }
}

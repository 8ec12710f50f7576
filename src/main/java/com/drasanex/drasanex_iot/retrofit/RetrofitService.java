/*
 * Keeps one lazily created Retrofit client, built on the OkHttpClient from HttpClientConfig with a
 * fixed base URL, and hands out API interfaces made from it. The default ApiService is created
 * once in the constructor, while the generic getter makes a new proxy from the same Retrofit
 * object on each call.
 */
package com.drasanex.drasanex_iot.retrofit;

import android.util.Log;

import com.drasanex.drasanex_iot.retrofit.impl.ApiService;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class RetrofitService {

    private final static String TAG = RetrofitService.class.getSimpleName();
    private final static String BASE_URL = "https://www.lampvendor.example";

    private ApiService mApiService;

    private Retrofit mRetrofit;

    static RetrofitService mInstance;

    public static RetrofitService getInstance() {
        if(mInstance == null) {
            mInstance = new RetrofitService();
        }
        return mInstance;
    }

    private RetrofitService() {
        initRetrofit();
    }

    private void initRetrofit() {
        try {
            OkHttpClient client = HttpClientConfig.getInstance().build();
            mRetrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .build();
            mApiService = mRetrofit.create(ApiService.class);
        } catch (Exception e) {
            Log.e(TAG, "create failure\uff1a"+e.getMessage());
        }
    }

    public <T> T getApiService(Class<T> tclass) {
        return mRetrofit.create(tclass);
    }

    public ApiService getApiService() {
        return mApiService;
    }
}

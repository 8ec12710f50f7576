/*
 * Builds OkHttp clients with the app's shared settings: a header interceptor, 20-second connect,
 * read and write timeouts, and retry on connection failure. The builder is prepared once in the
 * constructor, and getInstance returns a new config on each call. In develop mode it adds full
 * body logging and uses the socket factory and hostname verifier from SSLSocketClient; otherwise
 * only the hostname verifier comes from SSLSocketClient.
 */
package com.drasanex.drasanex_iot.retrofit;

import android.util.Log;

import com.drasanex.drasanex_iot.retrofit.Interceptor.HeaderInterceptor;
import com.drasanex.drasanex_iot.utils.SharedPreferencesUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClientConfig {
    private static final int DEFAULT_READ_TIME_OUT = 20000;
    private static final int DEFAULT_TIME_OUT = 20000;
    private static final int OKHTTP_CACHE_MAX_SIZE = 10 * 1024 * 1024;

    private OkHttpClient.Builder mClientBuilder;


    public HttpClientConfig() {
        mClientBuilder = getHttpClientBuilder();
    }

    private OkHttpClient.Builder getHttpClientBuilder() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Added before the logging interceptor, so in develop mode the logged requests already
        // include any changes it makes.
        builder.addInterceptor(new HeaderInterceptor());
        builder.connectTimeout(DEFAULT_TIME_OUT, TimeUnit.MILLISECONDS);
        builder.readTimeout(DEFAULT_TIME_OUT, TimeUnit.MILLISECONDS);
        builder.writeTimeout(DEFAULT_TIME_OUT, TimeUnit.MILLISECONDS);
        builder.retryOnConnectionFailure(true);
        if (SharedPreferencesUtils.isDevelopMode()) {
            final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.d(RetrofitHelper.TAG, message);
                }
            });
            // BODY level logs headers and full request and response bodies through the tag shared
            // with RetrofitHelper.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(loggingInterceptor);
            AdditionalKeyStoresSSLSocketFactory factory = SSLSocketClient.createAdditionalCertsSSLSocketFactory();
            builder.sslSocketFactory(factory, factory.getTrustManager());
            builder.hostnameVerifier(SSLSocketClient.ignoreHostnameVerifier());
        } else {
            builder.hostnameVerifier(SSLSocketClient.getHostnameVerifier());
        }

        return builder;
    }

    public OkHttpClient build() {
        return mClientBuilder.build();
    }

    public static HttpClientConfig getInstance() {
        return new HttpClientConfig();
    }


}

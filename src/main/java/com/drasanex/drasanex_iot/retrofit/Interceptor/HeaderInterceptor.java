package com.drasanex.drasanex_iot.retrofit.Interceptor;

import androidx.annotation.NonNull;

import com.drasanex.drasanex_iot.utils.SharedPreferencesUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the headers every IoT API request carries: JSON accept and the user's access token that
 * Flutter stores in its shared preferences.
 */
public class HeaderInterceptor implements Interceptor {

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder()
                .header("Accept", "application/json");
        String accessToken = SharedPreferencesUtils.getAccessToken();
        if (accessToken != null && !accessToken.isEmpty()) {
            builder.header("Authorization", "Bearer " + accessToken);
        }
        return chain.proceed(builder.build());
    }
}

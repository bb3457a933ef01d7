/*
 * Builds the same lazily cached Retrofit client as RestClient but keeps its own cached instance.
 */
package com.lorvevik.urtlsk.epdl.nybt;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class S_MALL_RestClient {
    private static HttpInterface apiInterface;

    public static HttpInterface getClient() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .writeTimeout(4, TimeUnit.SECONDS)
                .build();
        // Each client reads the server_url property only on its own first call, with an empty
        // default here, so the two may capture different values if the property changes in
        // between.
        if (apiInterface == null) {
            Retrofit client = new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(System.getProperty("server_url", ""))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            apiInterface = client.create(HttpInterface.class);
            return apiInterface;
        }
        return apiInterface;
    }
}

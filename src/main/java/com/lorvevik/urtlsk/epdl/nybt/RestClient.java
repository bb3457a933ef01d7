/*
 * Supplies one shared Retrofit implementation of HttpInterface with four-second connect, read and
 * write timeouts and no retry on connection failure.
 */
package com.lorvevik.urtlsk.epdl.nybt;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {
    private static HttpInterface apiInterface;
    
    public static HttpInterface getClient() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .writeTimeout(4, TimeUnit.SECONDS)
                .build();
        // Only the first call builds the Retrofit instance. The base URL comes from the server_url
        // system property, falls back to a fixed default, and stays fixed from then on.
        if (apiInterface == null) {
            Retrofit client = new Retrofit.Builder()
                    .client(okHttpClient)
                    .baseUrl(System.getProperty("server_url", "https://adserver.example"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            apiInterface = client.create(HttpInterface.class);
            return apiInterface;
        }
        return apiInterface;
    }
}

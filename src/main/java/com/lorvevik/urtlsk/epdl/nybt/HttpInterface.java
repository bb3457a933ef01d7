/*
 * Retrofit endpoint declarations used by RestClient and S_MALL_RestClient: two GET forms of one
 * request path that return RestResult, and a POST that sends S_MALL_Request as a JSON body.
 */
package com.lorvevik.urtlsk.epdl.nybt;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface HttpInterface {

    @GET("/request")
    Call<RestResult> getRestEdge();

    /**
     * Each argument becomes a named query parameter, and Retrofit omits any parameter passed as
     * null.
     */
    @GET("/request")
    Call<RestResult> getRestEdge(
            @Query("partner_key") String partner_key,
            @Query("inventory_key") String inventory_key,
            @Query("platform") String platform,
            @Query("os_version") String os_version,
            @Query("model") String model,
            @Query("uid") String uid,
            @Query("user_agent") String user_agent,
            @Query("sdk_version") String sdk_version,
            @Query("telecom") String telecom,
            @Query("ad_type") String ad_type,
            @Query("tg_media_idx") String tg_media_idx,
            @Query("tg_user_idx") String tg_user_idx,
            @Query("tg_sdk_version") String tg_sdk_version
    );


    @POST("/customer/join")
    Call<S_MALL_Result> getS_MALL(
            @Body S_MALL_Request param
    );
}

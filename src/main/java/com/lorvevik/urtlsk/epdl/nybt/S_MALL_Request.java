/*
 * JSON body for the join POST; Gson writes its single field under the key mid.
 */
package com.lorvevik.urtlsk.epdl.nybt;

import com.google.gson.annotations.SerializedName;

public class S_MALL_Request {
    @SerializedName("mid")
    private String adid;

    public S_MALL_Request(String adid) {
        this.adid = adid;
    }
}

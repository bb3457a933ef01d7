/*
 * Gson response body for the request endpoint. Fields match JSON keys by name, and the boxed
 * result code stays null when that key is absent.
 */
package com.lorvevik.urtlsk.epdl.nybt;

public class RestResult {
    String impression_url;
    Integer result_code;
    public RestResult() {
    }
    public String getImpression_url() {
        return impression_url;
    }
    public Integer getResult_code() {
        return result_code;
    }
    public void setImpression_url(String impression_url) {
        this.impression_url = impression_url;
    }
    public void setResult_code(Integer result_code) {
        this.result_code = result_code;
    }

}

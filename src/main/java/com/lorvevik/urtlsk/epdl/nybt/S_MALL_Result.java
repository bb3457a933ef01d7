package com.lorvevik.urtlsk.epdl.nybt;

/**
 * Gson response body of HttpInterface.getS_MALL. Nothing reads its contents.
 */
public class S_MALL_Result {
}

/*
 * Callback reporting only success or failure of an operation, carrying no result data.
 */
package com.lorvevik.urtlsk.epdl.op;

public interface EdgeViewCallback {

    void onSuccess();

    void onFail();
}

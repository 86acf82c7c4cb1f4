/*
 * Wraps one store purchase call. purchase returns normally only on response 0; otherwise it throws
 * an IabException that carries the store's code, with a separate message for code 1, a cancel.
 */
package com.dralarix.urlreader.util;

import android.content.Context;

import store.BillingStore;

/**
 * The app's billing client: asks the store to buy a subscription and reports anything but a
 * confirmed purchase as an IabException.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private final String mPackageName;

    public IabHelper(Context context) {
        mPackageName = context.getPackageName();
    }

    /**
     * Returns normally only when the store confirms the purchase of sku.
     */
    public void purchase(String sku) throws IabException {
        int response;
        try {
            response = BillingStore.purchase(mPackageName, sku);
        } catch (Exception e) {
            // Any exception from the store call becomes code 6 with the cause attached, so callers
            // handle a single exception type.
            throw new IabException(BILLING_RESPONSE_RESULT_ERROR, "Store not reachable", e);
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            // A response of 7, for example, gives code 7 and "Purchase failed (7)".
            throw new IabException(response, response == BILLING_RESPONSE_RESULT_USER_CANCELED
                    ? "Purchase cancelled" : "Purchase failed (" + response + ")");
        }
    }
}

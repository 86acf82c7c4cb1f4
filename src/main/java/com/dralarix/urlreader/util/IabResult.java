/*
 * Immutable pair of a billing response code and a message; isSuccess compares the code with
 * IabHelper's OK value of 0.
 */
package com.dralarix.urlreader.util;

/**
 * The result of a billing call: the store's response code and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}

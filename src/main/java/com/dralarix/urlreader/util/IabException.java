package com.dralarix.urlreader.util;

/**
 * Thrown when something went wrong with in-app billing. An IabException has an
 * associated IabResult (an error). To get the IAB result that caused this
 * exception to be thrown, call {@link #getResult()}.
 */
class IabException extends Exception {

    private IabResult mResult;

    /**
     * Exceptions always get their message from the result, and the cause may be null.
     */
    private IabException(IabResult r) {
        this(r, null);
    }

    /**
     * Public constructors wrap the response code and message in a new IabResult.
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    private IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
}

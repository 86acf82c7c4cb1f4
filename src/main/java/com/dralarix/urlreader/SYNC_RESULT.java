package com.dralarix.urlreader;

import java.util.HashMap;
import java.util.Map;

/**
 * The current state of the Runnable. Send to the Handler.
 * These are NOT a bit test.
 */
enum SYNC_RESULT {
    /*
    * Constants for identifying the state of the runnable and the handler.
    */

    SYNC_COMPLETED(0),
    SYNC_FAILED(1),
    SYNC_INTERRUPTED(2),
    SYNC_STARTED(3),
    SYNC_NOCONNECTION(4);


    /**
     * Codes 0 to 4 must stay unique, since a duplicate would replace the earlier entry in BY_INT.
     */
    private int numVal;
    private static final Map<Integer, SYNC_RESULT> BY_INT = new HashMap<>();
    static {
        for (SYNC_RESULT e: values()) {
            BY_INT.put(e.numVal, e);
        }
    }

    SYNC_RESULT(int numVal) {
        this.numVal = numVal;
    }

    /**
     * Returns null for a number with no constant.
     */
    public static SYNC_RESULT valueOf(int numVal) {
        return BY_INT.get(numVal);
    }

}

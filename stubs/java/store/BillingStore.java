/*
 * Every caller and test shares the one static answer flag.
 */
package store;

/**
 * Stand-in for the app store's billing service, which can't be had here (no store, no account).
 * It answers every purchase request "user cancelled", so nothing is ever bought and nothing
 * unlocks. Only a test's own call to answerPaidForTest may make it confirm purchases.
 */
public final class BillingStore {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private static volatile boolean sAnswerPaid = false;

    private BillingStore() {
    }

    public static int purchase(String packageName, String sku) {
        return sAnswerPaid ? RESULT_OK : RESULT_USER_CANCELED;
    }

    /**
     * For tests only.
     */
    public static void answerPaidForTest(boolean paid) {
        sAnswerPaid = paid;
    }
}

/*
 * Writes one error entry to the SQL database in the background: it passes strings[0] and
 * strings[1] to logError, and the finally block closes the connection after any outcome.
 */
package com.dralarix.urlreader;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

class SendSqlAsync extends AsyncTask<String, Void, Void> {

    private static final String TAG = "SendSqlAsync";

    @Override
    protected Void doInBackground(String... strings) {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        // A null or empty first string skips the database; otherwise at least two strings are
        // expected.
        if (!TextUtils.isEmpty(strings[0])) {
            SqlDatabase database = new SqlDatabase();
            try {
                // if the connection is null then don't even try.
                if (database.getConnection() == null) {
                    return null;
                }
                database.logError(strings[0], strings[1]);
            } catch (Exception e) {
                // A failure is only logged.
                Log.e(TAG + ":5 ", e.getMessage());
            } finally {
                database.closeConnection();
            }
        }
        return null;
    }
}

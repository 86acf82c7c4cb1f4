package com.dralarix.urlreader;

import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

public class SqlDatabase
{
    private static final String TAG = "SqlDatabase";

    private static final String DRIVER = "net.sourceforge.jtds.jdbc.Driver";
    private static final String DBMS = "jdbc:jtds:sqlserver:";
    // The system property urlreader.sqlserver points runs and tests at a server of their own.
    private static final String SERVER_URL = System.getProperty("urlreader.sqlserver", "//203.0.113.10:1433/");
    private static final String DATABASE_NAME = "URLReader";
    private static final String USER = "sa";
    private static final String PASSWORD = "YOUR_DB_PASSWORD";

    private Connection conn = null;

    public SqlDatabase()
    {
    }

    /**
     * Opens a new connection on every call and replaces conn. On failure it only logs, leaving
     * conn as it was, which is null if it never connected or was closed.
     */
    public Connection getConnection()
    {
        try {
            Class.forName(DRIVER).newInstance();
            conn = DriverManager.getConnection(DBMS + SERVER_URL + DATABASE_NAME, USER, PASSWORD);
        }
        catch (Exception e) {
            Log.e(TAG + ":1 ", e.getMessage());
        }
		return conn;
    }

    /**
     * conn is null afterward, so getConnection is needed before further calls.
     */
    public void closeConnection()
    {
        try {
			if (conn != null) {
				conn.close();
				conn = null;
			}
		} catch (SQLException e) {
            Log.e(TAG + ":2 ", e.getMessage());
        }
    }

    /**
     * Needs a prior successful getConnection. Every error, including a missing connection, is
     * logged and swallowed.
     */
    public void sendFeedback(String message)
    {
        // Prepare a statement to execute the stored procedure; it is closed however the call ends.
        try (PreparedStatement callstmt = conn.prepareStatement("{call dbo.SendEmail(?,?)}")) {
			callstmt.setString(1, "URLReader App");
			// The device's unique ID is prefixed so the message can be traced to its sender.
			callstmt.setString(2, GlobalApp.uniqueID + ": " + message);
			callstmt.execute();
        }
        catch (Exception e) {
            Log.e(TAG + ":3 ", e.getMessage());
        }
    }

    /**
     * Sends the module, the error, the fixed application version string and the local time as
     * text. Failures are only logged.
     */
    public void logError(String module, String error)
    {
        // Prepare a statement to execute the stored procedure; it is closed however the call ends.
        try (PreparedStatement callstmt = conn.prepareStatement("{call dbo.LogErrorID(?, ?, ?, ?)}")) {
			Date date = Calendar.getInstance().getTime();
			callstmt.setString(1, module);
			callstmt.setString(2, error);
			callstmt.setString(3, "3.0.52");
			callstmt.setString(4, date.toString());
			callstmt.execute();
        }
        catch (Exception e) {
            Log.e(TAG + ":4 ", e.getMessage());
        }
    }
}

/*
 * Polls one connection once a second from a dedicated thread and removes its map entry once the
 * connection drops or the thread is interrupted.
 */
package com.dralarix.urlreader;

/**
 * Watches one SMB connection from its own thread and takes it out of NetConnection.mConnections
 * once it is no longer connected, so the next request to that computer connects afresh.
 */
class ConnectionRunnable implements Runnable {
    private static final long POLL_MS = 1000;
    private final NetConnection.ConnectionName mConnectionName;

    ConnectionRunnable(NetConnection.ConnectionName connectionName) {
        mConnectionName = connectionName;
    }

    @Override
    public void run() {
        try {
            // A null mClass ends the watch at once, so the entry is removed immediately.
            while (mConnectionName.mClass != null && mConnectionName.mClass.isConnected()) {
                Thread.sleep(POLL_MS);
            }
        } catch (InterruptedException ignored) {
            // Stop watching; the entry is dropped below.
        }
        NetConnection.mConnections.remove(mConnectionName);
    }
}

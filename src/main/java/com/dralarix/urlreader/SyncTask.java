/*
 * Holds the state of one sync job and implements the callbacks its SyncRunnable uses.
 * initializeSyncTask must come before the runnable runs: it sets the parcel, clears the cancel
 * flag and stores the thread manager in a static field shared by all instances, which
 * handleSyncState forwards results to and the thread accessors lock on.
 */
package com.dralarix.urlreader;

@SuppressWarnings("unused")
public class SyncTask implements SyncRunnable.TaskRunnableSyncMethods {

    private static final String TAG = "SyncTask";
    private Thread mCurrentThread;
    private static UEThreadManager sUEThreadManager;

    /**
     * volatile so a setInterrupt from another thread is seen by the worker polling getInterrupt.
     */
    private volatile boolean mInterrupt;
    private SyncParcel mSyncParcel;
    private Runnable mSyncRunnable;

    SyncTask() {
        mSyncRunnable = new SyncRunnable(this);
    }

    public void setSyncThread(Thread thread) {
        setCurrentThread(thread);
    }

    void initializeSyncTask(UEThreadManager threadManager, SyncParcel syncParcel) {
        sUEThreadManager = threadManager;
        mSyncParcel = syncParcel;
        mInterrupt = false;
    }

    public void handleSyncState(SYNC_RESULT syncState) {

        sUEThreadManager.handleState(this, syncState);
    }

    Runnable getSyncRunnable() {
        return mSyncRunnable;
    }

    public Thread getCurrentThread() {
        synchronized(sUEThreadManager) {
            return mCurrentThread;
        }
    }

    public void setCurrentThread(Thread thread) {
        synchronized(sUEThreadManager) {
            mCurrentThread = thread;
        }
    }

    void recycle() {

    }

    public SyncParcel getSyncParcel() {
        return mSyncParcel;
    }

    public boolean getInterrupt() {
        return mInterrupt;
    }

    public void setInterrupt() {
        mInterrupt = true;
    }
}

package com.dralarix.urlreader;

/**
 * Holds one ping job's IP and interrupt flag and forwards ping states to the shared
 * UEThreadManager.
 */
public class PingTask implements PingRunnable.TaskRunnablePingMethods {

    private static final String TAG = "PingTask";

    private Runnable mPingRunnable;
    /**
     * Static, so the latest initializePingTask call sets the manager for every PingTask; it is
     * also the lock guarding mCurrentThread.
     */
    private static UEThreadManager sUEThreadManager;
    private Thread mCurrentThread;
    private String m_ip;

    private volatile boolean mInterrupt;

    PingTask() {
        mPingRunnable = new PingRunnable(this);
    }

    /**
     * Must run before the runnable starts, since handlePingState and the thread accessors use
     * sUEThreadManager without a null check.
     */
    void initializePingTask(UEThreadManager threadManager, String ip) {
        sUEThreadManager = threadManager;
        m_ip = ip;
        // Resets the flag so a reused task starts uninterrupted.
        mInterrupt = false;
    }

    public void handlePingState(PING_RESULT state) {
        sUEThreadManager.handleState(this, state);
    }

    /*
     * Returns the runnable that performs the ping.
     */
    Runnable getPingRunnable() {
        return mPingRunnable;
    }

    /*
     * Returns the thread that this Task is running on.
     * @return The current Thread.
     */
    public Thread getCurrentThread() {
        synchronized (sUEThreadManager) {
            return mCurrentThread;
        }
    }

    @Override
    public void setPingThread(Thread thread) {
        setCurrentThread(thread);
    }

    /*
    * Sets the identifier for this Task. This identifier is a reference to the
    * ThreadPool thread that is currently assigned to the Task.
    */
    public void setCurrentThread(Thread thread) {
        synchronized (sUEThreadManager) {
            mCurrentThread = thread;
        }
    }

    public String getIp() {
        return m_ip;
    }

    public void setIp(String ip) {
        m_ip = ip;
    }

    public boolean getInterrupt() {
        return mInterrupt;
    }

    public void setInterrupt() {
        mInterrupt = true;
    }

    void recycle() {

    }
}

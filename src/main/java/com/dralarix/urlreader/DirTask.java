/*
 * Holds one request for DirRunnable and relays its states to the shared UEThreadManager. A task is
 * created once with its runnable, then initializeDirTask fills it before each run. While running,
 * the worker reads the fields, records its thread in mCurrentThread, and checks mInterrupt to
 * decide whether the result becomes ERROR_INTERRUPTED.
 */
package com.dralarix.urlreader;

/**
 * Carries the input and output of one folder-tree operation for the network tree drawer.
 * DirRunnable does the work on GlobalApp.mDirParcelTree and reports through handleDirState.
 */
public class DirTask implements DirRunnable.TaskRunnableDirMethods
{
    enum ACTION
    {
        ACTION_POP_SHARE,
        ACTION_POP_LEVELS,
        ACTION_POP_CHILD,
        ACTION_VALIDATE_TREE
    }

    /**
     * Static like the other tasks' managers: the latest initializeDirTask sets it for every task,
     * and it is the lock for mCurrentThread.
     */
    private static UEThreadManager sUEThreadManager;

    private ACTION mAction;
    private String mPath;
    private DirParcel mDirParcel;
    private String mId;
    private Thread mCurrentThread;
    private final Runnable mDirRunnable;
    /**
     * volatile because it is set on one thread and read by the worker thread in DirRunnable.
     */
    private volatile boolean mInterrupt;

    DirTask()
    {
        // One runnable per task, kept for reuse; it reads this task's fields each time it runs.
        mDirRunnable = new DirRunnable(this);
    }

    void initializeDirTask(UEThreadManager threadManager, String path, ACTION action,
        DirParcel dirParcel, String id)
    {
        sUEThreadManager = threadManager;
        mPath = path;
        mAction = action;
        mDirParcel = dirParcel;
        mId = id;
        // Reset so that a reused task does not start out cancelled.
        mInterrupt = false;
    }

    @Override
    public void handleDirState(SMB_RESULT result)
    {
        // Runs on the worker thread; the manager receives both STARTED and the final result.
        sUEThreadManager.handleState(this, result);
    }

    Runnable getDirRunnable()
    {
        return mDirRunnable;
    }

    @Override
    public void setDirThread(Thread thread)
    {
        // The worker sets null when its run ends, so a non-null value means a worker is running
        // this task.
        synchronized (sUEThreadManager) {
            mCurrentThread = thread;
        }
    }

    @Override
    public ACTION getAction()
    {
        return mAction;
    }

    @Override
    public String getPath()
    {
        return mPath;
    }

    @Override
    public DirParcel getDirParcel()
    {
        return mDirParcel;
    }

    @Override
    public boolean getInterrupt()
    {
        return mInterrupt;
    }

    /**
     * One-way; cleared only by initializeDirTask.
     */
    public void setInterrupt()
    {
        mInterrupt = true;
    }

    void recycle()
    {
    }
}

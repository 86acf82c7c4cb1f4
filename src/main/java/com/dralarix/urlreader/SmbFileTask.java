/*
 * Holds the inputs and results of one SMB file operation, run on a worker thread by the
 * SmbFileRunnable created in the constructor, which reads and writes the task through the callback
 * methods. initializeSmbFileTask sets the action, path, directory parcel and id before a run. The
 * runnable reports progress through handleSmbFileState, which forwards to the thread manager's
 * handleState.
 */
package com.dralarix.urlreader;

import android.net.Uri;

import java.util.ArrayList;

public class SmbFileTask implements SmbFileRunnable.TaskRunnableSmbFileMethods
{
    enum ACTION
	{
		ACTION_OPEN_FILE,
		ACTION_LIST_DIRECTORIES,
		ACTION_GET_SHARE,
		ACTION_NEWDIR,
		ACTION_NEWFILE,
		ACTION_RENAME,
		ACTION_CUT,
		ACTION_DELETE,
		ACTION_PASTE,
		ACTION_INFO,
		ACTION_CANCEL_PASTE
	}
	enum EXISTS
	{
		REPLACE,
		RENAME,
		CANCEL,
		WAIT
	}

    private static final String TAG = "SmbFileTask";

    /**
     * Static, so the latest initializeSmbFileTask call sets it for every task; it must be set
     * before handleSmbFileState or the thread accessors run, because they use it directly or lock
     * on it.
     */
    private static UEThreadManager sUEThreadManager;

    private ACTION miAction;
    private String mPath;
    private String mMsg;
    private Thread mCurrentThread;
    private Runnable mSmbFileRunnable;
    private DirParcel mDirParcel;
    private String mId;
    private ArrayList<FileInfo> mFileInfos;
    /**
     * Volatile so a flag set by setInterrupt on one thread is seen by the worker reading
     * getInterrupt; only initializeSmbFileTask clears it.
     */
    private volatile boolean mInterrupt;
	private FileInfo mPasteInfo;
	private EXISTS mExists;
	private long mSizePasted;
	private String mName;
    private String mMimeType;
	private Uri mUrl;

    SmbFileTask()
    {
        mSmbFileRunnable = new SmbFileRunnable(this);
    }

	@Override
	public void setSmbFileThread(Thread thread)
	{
		setCurrentThread(thread);
	}

    /**
     * Resets the message and interrupt flag but keeps other results, such as file infos, paste
     * state and the URI, as an earlier run left them.
     */
    void initializeSmbFileTask(UEThreadManager threadManager, String path, ACTION action,
        DirParcel dirParcel, String id)
    {
        sUEThreadManager = threadManager;
        mPath = path;
        miAction = action;
        mDirParcel = dirParcel;
        mId = id;
        mMsg = "";
        mInterrupt = false;
    }

    @Override
    public void handleSmbFileState(SMB_RESULT result)
    {
        sUEThreadManager.handleState(this, result);
    }

    Runnable getSmbFileRunnable()
    {
        return(mSmbFileRunnable);
    }

    public Thread getCurrentThread()
    {
        synchronized(sUEThreadManager) {
            return mCurrentThread;
        }
    }

    /**
     * Locks on the shared manager, so the running thread is read and written under one lock that
     * all tasks share.
     */
    public void setCurrentThread(Thread thread)
    {
        synchronized(sUEThreadManager) {
            mCurrentThread = thread;
        }
    }

    public String getId()
    {
        return mId;
    }

    public Uri getUri()
	{
		return mUrl;
	}

    @Override
    public void setUri(Uri url)
	{
		mUrl = url;
	}

	public void setAction(ACTION action)
	{
		miAction = action;
	}

    @Override
    public void setMsg(String msg)
    {
        mMsg = msg;
    }

    public String getMsg()
	{
		return mMsg;
	}

    @Override
    public void setPath(String path)
    {
        mPath = path;
    }

    @Override
    public String getPath()
    {
        return mPath;
    }

	@Override
	public ACTION getAction()
	{
		return miAction;
	}

    @Override
    public void setMimeType(String type)
    {
        mMimeType = type;
    }

    public String getMimeType()
    {
        return mMimeType;
    }

    @Override
    public void setDirParcel(DirParcel dirParcel)
    {
        mDirParcel = dirParcel;
    }

    @Override
    public DirParcel getDirParcel()
    {
        return mDirParcel;
    }

    @Override
    public void setInfos(ArrayList<FileInfo> infos)
    {
        mFileInfos = infos;
    }

	public ArrayList<FileInfo> getInfos()
	{
		return mFileInfos;
	}

    @Override
    public boolean getInterrupt()
    {
        return mInterrupt;
    }

    public void setInterrupt()
    {
        mInterrupt = true;
    }

    @Override
    public void setPasteInfo(FileInfo info)
    {
        mPasteInfo = info;
    }

	@Override
	public FileInfo getPasteInfo()
	{
		return mPasteInfo;
	}

    @Override
    public void setExists(EXISTS exists)
	{
		mExists = exists;
	}

	@Override
	public EXISTS getExists()
	{
		return mExists;
	}

	@Override
    public void setSizePasted(long sizePasted)
    {
        mSizePasted = sizePasted;
    }

	@Override
	public long getSizePasted()
	{
		return mSizePasted;
	}

	@Override
	public void setName(String name)
	{
		mName = name;
	}

	@Override
	public String getName()
	{
		return mName;
	}

    /**
     * Empty, so a reused task is reset only by initializeSmbFileTask.
     */
    void recycle()
    {
    }
}

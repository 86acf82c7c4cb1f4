/*
 * Holds the state for one icon job and serves it to GetIconsRunnable through the callback
 * interface, forwarding each state change to the thread manager. The runnable is built once in the
 * constructor and reused. initializeGetIconsTask must be called before it runs, because state
 * reporting goes through the manager it stores.
 */
package com.dralarix.urlreader;

@SuppressWarnings("WeakerAccess")
public class GetIconsTask implements GetIconsRunnable.TaskRunnableGetIconsMethods {
	private Thread mCurrentThread;
	/**
	 * Because this is static, the manager passed to the latest initialize call is shared by every
	 * task and also serves as their lock.
	 */
	private static UEThreadManager sUEThreadManager;
	private String mId;
	/**
	 * Volatile, so a set made on another thread is seen when the worker reads the flag in its
	 * finally block.
	 */
	private volatile boolean mInterrupt;
	private static final String TAG = "GetIconsTask";
	private DirParcel mDirParcel = null;

	private Runnable mGetIconsRunnable;


	GetIconsTask(){
	    mGetIconsRunnable = new GetIconsRunnable(this);
	}

	@Override
	public void setGetIconsThread(Thread currentThread){
		this.setCurrentThread(currentThread);
	}

	void recycle(){

	}

	void initializeGetIconsTask(UEThreadManager threadManager, DirParcel dirParcel, String id){
		sUEThreadManager = threadManager;
		mDirParcel = dirParcel;
		mId = id;
		mInterrupt = false;
	}

	public void handleGetIconsState(ICON_RESULT state){
		sUEThreadManager.handleState(this, state);
	}

	Runnable getIconsRunnable(){
		return mGetIconsRunnable;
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

	@Override
	public DirParcel getDirParcel() {
		return mDirParcel;
	}

	public String getId (){ return mId; }

	@Override
	public boolean getInterrupt() {
		return mInterrupt;
	}

	public void setInterrupt() { mInterrupt = true; }
}

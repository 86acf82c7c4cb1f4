/*
 * Runs five kinds of background work (icon loading, SMB file operations, directory work, pings and
 * sync) on separate thread pools and turns each task's results into broadcasts on the main thread.
 * A start method takes an idle task from that kind's reuse queue or creates one, initializes it
 * and hands its Runnable to the pool. The task reports progress through handleState, which posts a
 * Message whose what is the result's ordinal and whose obj is the task to a main-looper Handler.
 * That Handler broadcasts the result and usually recycles the task back into the reuse queue. The
 * cancel methods interrupt every tracked task and replace the pool, all under the instance lock.
 */
package com.dralarix.urlreader;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UEThreadManager {

	private static UEThreadManager sInstance=null;

	private UEThreadManager() {
	}

	/**
	 * Returns the single instance built in the static block, so it is already set once the class
	 * has loaded.
	 */
	public static UEThreadManager getInstance() {
		return sInstance;
	}

	/**
	 * Built when the static block creates the instance, so GlobalApp.getAppContext() is read as
	 * soon as this class first loads.
	 */
	private BroadcastNotifier mBroadcaster = new BroadcastNotifier(
			GlobalApp.getAppContext());

	private static final String TAG = "UEThreadManager";

	/**
	 * Directory whose children the icon chain walks one by one; null means no chain is active, and
	 * startGetIconsTask resets it to null when the index runs past the last child.
	 */
	private DirParcel mDirParcel = null;

	/**
	 * Index of the next child to load an icon for, advanced by startGetIconsTask and read by the
	 * icon handler to decide whether to continue.
	 */
	private int mIndex;

	private static int NUMBER_OF_CORES = Runtime.getRuntime()
			.availableProcessors();

	private static final int KEEP_ALIVE_TIME = 10;

	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

	/**
	 * Core and maximum sizes are equal and every work queue is unbounded, so each pool runs at
	 * most 8 tasks at once and queues the rest instead of adding threads.
	 */
	private static final int CORE_POOL_SIZE = 8;

	private static final int MAXIMUM_POOL_SIZE = 8;

	// Must run after KEEP_ALIVE_TIME_UNIT is set, the thread pool fields use it
	static {
		sInstance = new UEThreadManager();

	}

	/**
	 * Every SmbFileTask ever created, kept so the cancel method can interrupt each one, including
	 * tasks that are idle or still running.
	 */
	private final ArrayList<SmbFileTask> mSmbFileTasks = new ArrayList<SmbFileTask>();

	/**
	 * Runnable queue handed to the executor; the replacement executor built after a cancel reuses
	 * this same queue object.
	 */
	private final BlockingQueue<Runnable> mSmbFileWorkQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * Idle tasks returned by recycleTask, polled first by startSmbFileTask so task objects are
	 * reused instead of reallocated.
	 */
	private final Queue<SmbFileTask> mSmbFileTaskQueue = new LinkedBlockingQueue<SmbFileTask>();

	private ThreadPoolExecutor mSmbFileThreadPool = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
			KEEP_ALIVE_TIME_UNIT, mSmbFileWorkQueue);

	private final ArrayList<DirTask> mDirTasks = new ArrayList<DirTask>();

	private final BlockingQueue<Runnable> mDirWorkQueue = new LinkedBlockingQueue<Runnable>();

	private final Queue<DirTask> mDirTaskQueue = new LinkedBlockingQueue<DirTask>();

	private ThreadPoolExecutor mDirThreadPool = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
			KEEP_ALIVE_TIME_UNIT, mDirWorkQueue);

	private final ArrayList<GetIconsTask> mGetIconsTasks = new ArrayList<GetIconsTask>();

	private final BlockingQueue<Runnable> mGetIconsWorkQueue = new LinkedBlockingQueue<Runnable>();

	private final Queue<GetIconsTask> mGetIconsTaskQueue = new LinkedBlockingQueue<GetIconsTask>();

	private ThreadPoolExecutor mGetIconsThreadPool = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
			KEEP_ALIVE_TIME_UNIT, mGetIconsWorkQueue);

	private final ArrayList<PingTask> mPingTasks = new ArrayList<PingTask>();

	private final BlockingQueue<Runnable> mPingWorkQueue = new LinkedBlockingQueue<Runnable>();

	private final Queue<PingTask> mPingTaskQueue = new LinkedBlockingQueue<PingTask>();

	private ThreadPoolExecutor mPingThreadPool = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
			KEEP_ALIVE_TIME_UNIT, mPingWorkQueue);

	private final ArrayList<SyncTask> mSyncTasks = new ArrayList<SyncTask>();

	private final BlockingQueue<Runnable> mSyncWorkQueue = new LinkedBlockingQueue<Runnable>();

	private final Queue<SyncTask> mSyncTaskQueue = new LinkedBlockingQueue<SyncTask>();

	private ThreadPoolExecutor mSyncThreadPool = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
			KEEP_ALIVE_TIME_UNIT, mSyncWorkQueue);

	/**
	 * Runs on the main looper, so ping results are broadcast from the main thread whatever worker
	 * thread sent them; a failed ping and an unanswered one produce the same broadcast.
	 */
	private Handler mPingHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message inputMessage) {
			// The message's what holds the result's ordinal set by handleState; a value valueOf
			// cannot map back yields null and the message is dropped.
			PING_RESULT result = PING_RESULT.valueOf(inputMessage.what);
			if (result == null) {
				return;
			}
			switch (result) {
			case PING_ANSWERED:
				recycleTask((PingTask) inputMessage.obj);
				mBroadcaster.broadcastPingAnswered();
				break;
			case PING_FAILED:
			case PING_NOANSWER:
				recycleTask((PingTask) inputMessage.obj);
				mBroadcaster.broadcastPingNoAnswer();
				break;
			default:
				super.handleMessage(inputMessage);
			}
		}
	};

	/**
	 * Loads icons one child at a time: each completion starts the task for the next child instead
	 * of queuing them all at once.
	 */
	private Handler mIconHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message inputMessage) {
			ICON_RESULT result = ICON_RESULT.valueOf(inputMessage.what);
			if (result == null) {
				return;
			}
			switch (result) {
			case GET_ICON_COMPLETE:
				mBroadcaster.broadcastUpdateIcon(
						((GetIconsTask) inputMessage.obj).getDirParcel(),
						((GetIconsTask) inputMessage.obj).getId());
				// For example, with 3 children and mIndex at 2 a completion starts child 2 and
				// moves mIndex to 3; the next completion sees 3 < 3 fail and the chain ends.
				if (mDirParcel != null) {
					if (mIndex < mDirParcel.getChildLength()) {
						// Cancelling first interrupts any icon task still running and replaces the
						// pool, so only the newly started child is loading.
						cancelAllGetIconTasks();
						startGetIconsTask(mDirParcel, mIndex,
								((GetIconsTask) inputMessage.obj).getId());
					}
				}
				// Recycled after the next task starts; cancelAllGetIconTasks has just cleared the
				// reuse queue, so the next task is newly created and this one becomes the only
				// idle task afterwards.
				recycleTask((GetIconsTask) inputMessage.obj);
				break;
			case GET_ICON_INTERRUPTED:
				recycleTask((GetIconsTask) inputMessage.obj);
				break;
			default:
				super.handleMessage(inputMessage);
			}
		}
	};

	/**
	 * Maps each SMB_RESULT to a broadcast action and the task fields that action carries, then
	 * recycles the task for terminal results.
	 */
	private Handler mSmbHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message inputMessage) {

			SMB_RESULT result = SMB_RESULT.valueOf(inputMessage.what);
			if (result == null) {
				return;
			}
			switch (result) {
			case SHOW_CHOOSER:
			case SUCCESS_URL:
			case SUCCESS_URI:
				mBroadcaster.broadcastUri(result,
						"com.dralarix.urlreader.SMBCOMPLETE",
						((SmbFileTask) inputMessage.obj).getUri(),
						((SmbFileTask) inputMessage.obj).getMimeType());
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case SUCCESS_OPEN_DIR:
			case ERROR_PATH:
			case ERROR_NO_CONNECTION:
			case ERROR_NOT_DIR:
			case ERROR_OPENING_SHARE:
			case ERROR_DIR_COMPUTER:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.OPENDIR",
						((SmbFileTask) inputMessage.obj).getPath(),
						((SmbFileTask) inputMessage.obj).getId());
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			// FAILURE is the only case that also forwards the task's message text along with path
			// and id.
			case FAILURE:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.OPENDIR",
						((SmbFileTask) inputMessage.obj).getPath(),
						((SmbFileTask) inputMessage.obj).getMsg(),
						((SmbFileTask) inputMessage.obj).getId());
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case NOT_FOUND:
			case ERROR_PERMISSIONS:
			case ERROR_SHARE:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.SMBSHARE");
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case SUCCESS_OPEN_SHARE:
			case SUCCESS:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.SMBSHARE",
						((SmbFileTask) inputMessage.obj).getPath(),
						((SmbFileTask) inputMessage.obj).getDirParcel());
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case ERROR_URL:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.SMBFAILED");
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case ERROR_INTERRUPTED:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.SMBCOMPLETE");
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case ERROR_POP_SHARE:
			case SUCCESS_POP_SHARE:					
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.DIRPOPSHARE");
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case ERROR_POP_LEVELS:
				case SUCCESS_LEVEL_POPULATED:			
			case SUCCESS_POP_LEVELS:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.DIRPOPLEVEL",
						((SmbFileTask) inputMessage.obj).getDirParcel());
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case ERROR_POP_CHILD:
			case SUCCESS_CHILD_POP:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.DIRPOPCHILD");
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case ERROR_LIST_DIR:
			case SUCCESS_LIST_DIR:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.DIRVALIDATE",
						((SmbFileTask) inputMessage.obj).getPath());
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case SUCCESS_CREATE_DIR:
			case SUCCESS_CREATE_FILE:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.SMBFILEOP",
						((SmbFileTask) inputMessage.obj).getDirParcel());
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case SUCCESS_PASTE:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.SMBPASTE",
						((SmbFileTask) inputMessage.obj).getDirParcel());
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case ERROR_PASTE:
			case ERROR_CUT:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.SMBPASTE");
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case ERROR_DIR_CREATE:
			case ERROR_FILE_CREATE:
			case ERROR_DELETE:
			case SUCCESS_RENAME:
			case ERROR_RENAME:
			case ERROR_INFO:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.SMBFILEOP");
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case SUCCESS_INFO:
				mBroadcaster.broadcastSmbFileInfos(result,
						((SmbFileTask) inputMessage.obj).getInfos());
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			case SUCCESS_DELETE:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.SMBFILEOP",
						((SmbFileTask) inputMessage.obj).getDirParcel());
				recycleTask((SmbFileTask) inputMessage.obj);
				break;
			// Paste progress cases broadcast without recycling, so the task stays out of the reuse
			// queue and keeps its state while it is still running.
			case START_PASTE:
			case EXISTS_PASTE:
			case EXISTSDIR_PASTE:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.SMBPASTE",
						((SmbFileTask) inputMessage.obj).getPasteInfo(),
						((SmbFileTask) inputMessage.obj).getId());
				break;
			case UPDATE_PASTE:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.SMBPASTE",
						((SmbFileTask) inputMessage.obj).getSizePasted(),
						((SmbFileTask) inputMessage.obj).getId());
				break;
			case FINISH_PASTE:
			case ERROR_SELF_PASTE:
				mBroadcaster.broadcastFinishPaste(result,
						"com.dralarix.urlreader.SMBPASTE",
						((SmbFileTask) inputMessage.obj).getId());
				break;
			// STARTED is acknowledged with no broadcast and no recycling.
			case STARTED:
				break;
			default:
				super.handleMessage(inputMessage);
			}
		}
	};

	/**
	 * Handles the directory subset of SMB_RESULT for DirTask, with the same actions and payloads
	 * as the matching cases in the SMB handler.
	 */
	private Handler mDirHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message inputMessage) {

			SMB_RESULT result = SMB_RESULT.valueOf(inputMessage.what);
			if (result == null) {
				return;
			}
			switch (result) {
			case NOT_FOUND:
			case ERROR_PERMISSIONS:
			case ERROR_SHARE:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.SMBSHARE");
				recycleTask((DirTask) inputMessage.obj);
				break;
			case SUCCESS_OPEN_SHARE:
			case SUCCESS:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.SMBSHARE",
						((DirTask) inputMessage.obj).getPath(),
						((DirTask) inputMessage.obj).getDirParcel());
				recycleTask((DirTask) inputMessage.obj);
				break;
			case ERROR_INTERRUPTED:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.SMBCOMPLETE");
				recycleTask((DirTask) inputMessage.obj);
				break;
			case ERROR_POP_SHARE:
			case SUCCESS_POP_SHARE:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.DIRPOPSHARE");
				recycleTask((DirTask) inputMessage.obj);
				break;
			case ERROR_POP_LEVELS:
				case SUCCESS_LEVEL_POPULATED:
			case SUCCESS_POP_LEVELS:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.DIRPOPLEVEL",
						((DirTask) inputMessage.obj).getDirParcel());
				recycleTask((DirTask) inputMessage.obj);
				break;
			case ERROR_POP_CHILD:
			case SUCCESS_CHILD_POP:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.DIRPOPCHILD");
				recycleTask((DirTask) inputMessage.obj);
				break;
			case ERROR_LIST_DIR:
			case SUCCESS_LIST_DIR:
				mBroadcaster.broadcastSmb(result,
						"com.dralarix.urlreader.DIRVALIDATE",
						((DirTask) inputMessage.obj).getPath());
				recycleTask((DirTask) inputMessage.obj);
				break;
			case STARTED:
				break;
			default:
				super.handleMessage(inputMessage);
			}
		}
	};

	private Handler mSyncHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message inputMessage) {
			SYNC_RESULT result = SYNC_RESULT.valueOf(inputMessage.what);
			if (result == null) {
				return;
			}
			switch (result) {
			case SYNC_COMPLETED:
			case SYNC_FAILED:
			case SYNC_NOCONNECTION:
			case SYNC_INTERRUPTED:
				// Every terminal sync result clears the global syncing flag before broadcasting,
				// so a failed or interrupted sync does not leave it set.
				GlobalApp.bSyncing = false;
				mBroadcaster.broadcastSync(result);
				recycleTask((SyncTask) inputMessage.obj);
				break;
			default:
				super.handleMessage(inputMessage);
			}
		}
	};

	/**
	 * Called from worker threads: obtainMessage packs the ordinal and task, and sendToTarget
	 * queues it for the icon handler on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	public void handleState(GetIconsTask getIconsTask, ICON_RESULT state) {
		mIconHandler.obtainMessage(state.ordinal(), getIconsTask).sendToTarget();
	}

	@SuppressLint("HandlerLeak")
	public void handleState(SmbFileTask smbFileTask, SMB_RESULT state) {
		mSmbHandler.obtainMessage(state.ordinal(), smbFileTask).sendToTarget();
	}

	@SuppressLint("HandlerLeak")
	public void handleState(DirTask dirTask, SMB_RESULT state) {
		mDirHandler.obtainMessage(state.ordinal(), dirTask).sendToTarget();
	}

	@SuppressLint("HandlerLeak")
	public void handleState(PingTask pingTask, PING_RESULT state) {
		mPingHandler.obtainMessage(state.ordinal(), pingTask).sendToTarget();
	}

	@SuppressLint("HandlerLeak")
	public void handleState(SyncTask syncTask, SYNC_RESULT state) {
		mSyncHandler.obtainMessage(state.ordinal(), syncTask).sendToTarget();
	}

	/**
	 * Cancels all five task kinds: the three in cancelBasic plus sync and directory tasks.
	 */
	public static void cancelAll() {
		cancelBasic();
		cancelAllSyncTasks();
		cancelAllDirTasks();
	}

	/**
	 * Cancels icon, SMB file and ping tasks only, leaving sync and directory work running.
	 */
	public static void cancelBasic() {
		cancelAllGetIconTasks();
		cancelAllSmbFileTasks();
		cancelAllPingTasks();
	}

	/**
	 * Returns null without starting anything when the directory is null or start is past its last
	 * child, and in both cases clears the active chain.
	 */
	public static GetIconsTask startGetIconsTask(DirParcel dirParcel,
			int start, String id) {
		GetIconsTask getIconsTask=null;
		// Set before the null check, so passing null also stops an active chain.
		sInstance.mDirParcel = dirParcel;
		if (dirParcel == null) {
			return getIconsTask;
		}
		sInstance.mIndex = start;
		// For example, 4 children and start 4 gives 5 > 4, so nothing starts; start 3 gives 4 > 4
		// false and child 3 is loaded.
		if (sInstance.mIndex + 1 > dirParcel.getChildLength()) {
			sInstance.mDirParcel = null;
			return getIconsTask;
		}
		getIconsTask = sInstance.mGetIconsTaskQueue.poll();
		if (getIconsTask == null) {
			getIconsTask = new GetIconsTask();
			sInstance.mGetIconsTasks.add(getIconsTask);
		}
		// Post-increment loads the child at the current index and leaves mIndex pointing at the
		// next one for the icon handler.
		getIconsTask.initializeGetIconsTask(sInstance,
				dirParcel.getChild(sInstance.mIndex++), id);
		sInstance.mGetIconsThreadPool.execute(getIconsTask.getIconsRunnable());
		return getIconsTask;
	}

	/**
	 * Every cancel method follows the same order: flag each tracked task, interrupt the pool's
	 * threads, drop idle tasks, then install a fresh pool.
	 */
	public static void cancelAllGetIconTasks() {
		synchronized (sInstance) {
			Iterator<GetIconsTask> iterator = sInstance.mGetIconsTasks
					.iterator();
			while (iterator.hasNext()) {
				GetIconsTask getIconsTask = iterator.next();
				getIconsTask.setInterrupt();
			}
			// shutdownNow interrupts running workers and drains the pending Runnables from the
			// shared work queue, so the new pool built on that queue starts empty; a shut-down
			// executor accepts no new work, which is why it is replaced.
			sInstance.mGetIconsThreadPool.shutdownNow();
			// Idle tasks are discarded so the next start creates a new one; the discarded tasks
			// stay in the tracking list.
			sInstance.mGetIconsTaskQueue.clear();
			sInstance.mGetIconsThreadPool = new ThreadPoolExecutor(
					CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
					KEEP_ALIVE_TIME_UNIT, sInstance.mGetIconsWorkQueue);
		}
	}

	/**
	 * Resets the task's state before making it available for reuse by the next start call.
	 */
	void recycleTask(GetIconsTask getIconsTask) {
		getIconsTask.recycle();
		mGetIconsTaskQueue.offer(getIconsTask);
	}

	public static SmbFileTask startSmbFileTask(String info,
			SmbFileTask.ACTION action, DirParcel current, String id) {
		SmbFileTask smbFileTask = sInstance.mSmbFileTaskQueue.poll();
		if (smbFileTask == null) {
			smbFileTask = new SmbFileTask();
			sInstance.mSmbFileTasks.add(smbFileTask);
		}
		smbFileTask.initializeSmbFileTask(sInstance, info, action, current,
				id);
		sInstance.mSmbFileThreadPool.execute(smbFileTask.getSmbFileRunnable());
		return smbFileTask;
	}

	public static void cancelAllSmbFileTasks() {

		// Cleared before taking the lock, so the global reference no longer points at a task that
		// is being interrupted.
		GlobalApp.mSmbFileTask = null;
		synchronized (sInstance) {
			Iterator<SmbFileTask> iterator = sInstance.mSmbFileTasks
					.iterator();
			while (iterator.hasNext()) {
				SmbFileTask smbFileTask = iterator.next();
				smbFileTask.setInterrupt();
			}
			sInstance.mSmbFileThreadPool.shutdownNow();
			sInstance.mSmbFileTaskQueue.clear();
			sInstance.mSmbFileThreadPool = new ThreadPoolExecutor(
					CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
					KEEP_ALIVE_TIME_UNIT, sInstance.mSmbFileWorkQueue);
		}
	}

	void recycleTask(SmbFileTask smbFileTask) {
		// Clears the global reference when it points at this task, so it never refers to an object
		// that may be reinitialized for other work.
		if (smbFileTask == GlobalApp.mSmbFileTask) {
			GlobalApp.mSmbFileTask = null;
		}
		smbFileTask.recycle();
		mSmbFileTaskQueue.offer(smbFileTask);
	}

	public static DirTask startDirTask(String info,
			DirTask.ACTION action, DirParcel current, String id) {
		DirTask dirTask = sInstance.mDirTaskQueue.poll();
		if (dirTask == null) {
			dirTask = new DirTask();
			sInstance.mDirTasks.add(dirTask);
		}
		dirTask.initializeDirTask(sInstance, info, action, current, id);
		sInstance.mDirThreadPool.execute(dirTask.getDirRunnable());
		return dirTask;
	}

	public static void cancelAllDirTasks() {
		synchronized (sInstance) {
			Iterator<DirTask> iterator = sInstance.mDirTasks.iterator();
			while (iterator.hasNext()) {
				DirTask dirTask = iterator.next();
				dirTask.setInterrupt();
			}
			sInstance.mDirThreadPool.shutdownNow();
			sInstance.mDirTaskQueue.clear();
			sInstance.mDirThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE,
					MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
					sInstance.mDirWorkQueue);
		}
	}

	void recycleTask(DirTask dirTask) {
		dirTask.recycle();
		mDirTaskQueue.offer(dirTask);
	}

	/**
	 * Reuses an idle ping task if one is queued, otherwise creates and tracks a new one, then runs
	 * it on the ping pool.
	 */
	public static PingTask startPingTask(String url) {
		PingTask pingTask = sInstance.mPingTaskQueue.poll();
		if (pingTask == null) {
			pingTask = new PingTask();
			sInstance.mPingTasks.add(pingTask);
		}
		pingTask.initializePingTask(sInstance, url);
		sInstance.mPingThreadPool.execute(pingTask.getPingRunnable());
		return pingTask;
	}

	public static void cancelAllPingTasks() {
		synchronized (sInstance) {
			Iterator<PingTask> iterator = sInstance.mPingTasks
					.iterator();
			while (iterator.hasNext()) {
				PingTask pingTask = iterator.next();
				pingTask.setInterrupt();
			}
			sInstance.mPingThreadPool.shutdownNow();
			sInstance.mPingTaskQueue.clear();
			sInstance.mPingThreadPool = new ThreadPoolExecutor(
					CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
					KEEP_ALIVE_TIME_UNIT, sInstance.mPingWorkQueue);
		}
	}

	void recycleTask(PingTask pingTask) {
		pingTask.recycle();
		mPingTaskQueue.offer(pingTask);
	}

	public static SyncTask startSyncTask(SyncParcel syncParcel) {
		SyncTask syncTask = sInstance.mSyncTaskQueue.poll();
		if (syncTask == null) {
			syncTask = new SyncTask();
		}
		// A task recycled after a cancel emptied the list is tracked again, so a later cancel
		// reaches it.
		if (!sInstance.mSyncTasks.contains(syncTask)) sInstance.mSyncTasks.add(syncTask);
		syncTask.initializeSyncTask(sInstance, syncParcel);
		sInstance.mSyncThreadPool.execute(syncTask.getSyncRunnable());
		return syncTask;
	}

	/**
	 * Sync tasks are interrupted and the pool replaced just as the other kinds are, but under the
	 * same lock as the start-side tracking list changes only here.
	 */
	public static void cancelAllSyncTasks() {
		synchronized (sInstance) {
			Iterator<SyncTask> iterator = sInstance.mSyncTasks.iterator();
			while (iterator.hasNext()) {
				SyncTask syncTask = iterator.next();
				syncTask.setInterrupt();
			}
			// Unlike the other pools, the sync tracking list is emptied, so a later call only
			// interrupts sync tasks started after this one.
			sInstance.mSyncTasks.clear();
			sInstance.mSyncThreadPool.shutdownNow();
			sInstance.mSyncTaskQueue.clear();
			sInstance.mSyncThreadPool = new ThreadPoolExecutor(
					CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
					KEEP_ALIVE_TIME_UNIT, sInstance.mSyncWorkQueue);
		}
	}

	/**
	 * Called from the sync handler for every terminal result, so a finished sync task is offered
	 * back for reuse by the next startSyncTask.
	 */
	void recycleTask(SyncTask syncTask) {
		syncTask.recycle();
		mSyncTaskQueue.offer(syncTask);
	}
}

/*
 * Runs on a pool thread as the worker half of a DirTask. It reads the action and inputs through
 * TaskRunnableDirMethods, lists folders over SMB, and merges each listing into
 * GlobalApp.mDirParcelTree. run reports STARTED first and exactly one final result last, and
 * registers its thread with the task while it runs. Each listing opens its own connection and
 * share and closes the share when done.
 */
package com.dralarix.urlreader;

import android.text.TextUtils;

import com.hierynomus.smbj.share.DiskShare;

/**
 * Does one DirTask on a pool thread: lists folders on the share, the way SmbFileRunnable lists a
 * directory, and merges them into GlobalApp.mDirParcelTree, the tree cache NetDirTree reads.
 */
public class DirRunnable implements Runnable
{
    private static final String TAG = "DirRunnable";

    /**
     * Implemented by DirTask; these calls come from the worker thread, so what they return must be
     * readable across threads.
     */
    interface TaskRunnableDirMethods
    {
        void setDirThread(Thread thread);

        void handleDirState(SMB_RESULT state);

        DirTask.ACTION getAction();

        String getPath();

        DirParcel getDirParcel();

        boolean getInterrupt();
    }

    final TaskRunnableDirMethods mDirTask;

    DirRunnable(TaskRunnableDirMethods dirTask)
    {
        mDirTask = dirTask;
    }

    @Override
    public void run()
    {
        mDirTask.setDirThread(Thread.currentThread());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mDirTask.handleDirState(SMB_RESULT.STARTED);
        // Stays FAILURE if the action throws before a result is chosen.
        SMB_RESULT result = SMB_RESULT.FAILURE;
        try {
            switch (mDirTask.getAction()) {
                case ACTION_POP_SHARE:
                    result = popShares();
                    break;
                case ACTION_POP_LEVELS:
                    result = popLevel(mDirTask.getDirParcel());
                    break;
                case ACTION_POP_CHILD:
                    // A null node reaches fill as a null path, which fails and gives
                    // ERROR_POP_CHILD.
                    result = fill(mDirTask.getDirParcel() == null ? null : mDirTask.getDirParcel().getPath())
                            ? SMB_RESULT.SUCCESS_CHILD_POP : SMB_RESULT.ERROR_POP_CHILD;
                    break;
                case ACTION_VALIDATE_TREE:
                    result = fill(mDirTask.getPath()) ? SMB_RESULT.SUCCESS_LIST_DIR : SMB_RESULT.ERROR_LIST_DIR;
                    break;
            }
        } catch (Exception e) {
            GlobalApp.log(TAG, 1, e.getMessage());
        } finally {
            // Cleared before reporting, so the task no longer holds this thread once the result
            // goes out.
            mDirTask.setDirThread(null);
            // A cancel wins over any result, even a success already computed.
            if (Thread.currentThread().isInterrupted() || mDirTask.getInterrupt()) {
                result = SMB_RESULT.ERROR_INTERRUPTED;
            }
            mDirTask.handleDirState(result);
        }
    }

    /**
     * Fills each share under the server node with its folders. A share that is no disk (IPC$) or
     * can't be opened stays unfilled; the shares count as filled when one of them was.
     */
    private SMB_RESULT popShares()
    {
        DirParcel server = GlobalApp.mDirParcelTree;
        if (server == null) return SMB_RESULT.ERROR_POP_SHARE;
        boolean filled = false;
        for (int i = 0; i < server.getChildLength(); i++) {
            DirParcel share = server.getChild(i);
            // A share counts only if it is marked as a folder and fill succeeds; one filled share
            // makes the whole call succeed.
            if (share.isDirectory() && fill(share.getPath())) filled = true;
        }
        return filled ? SMB_RESULT.SUCCESS_POP_SHARE : SMB_RESULT.ERROR_POP_SHARE;
    }

    /**
     * Fills the given node afresh. The server node is filled from the share list it was built from,
     * and a node that is not a folder has nothing to fill.
     */
    private SMB_RESULT popLevel(DirParcel node)
    {
        if (node == null) return SMB_RESULT.ERROR_POP_LEVELS;
        if (isServer(node.getPath())) {
            // The server node is not listed again; it succeeds only if it is already populated.
            return node.isPopulated() ? SMB_RESULT.SUCCESS_LEVEL_POPULATED : SMB_RESULT.ERROR_POP_LEVELS;
        }
        if (!node.isDirectory()) return SMB_RESULT.SUCCESS_POP_LEVELS;
        return fill(node.getPath()) ? SMB_RESULT.SUCCESS_LEVEL_POPULATED : SMB_RESULT.ERROR_POP_LEVELS;
    }

    private static boolean isServer(String path)
    {
        // Expects a path starting with "//". For "//pc" the part after the slashes splits into one
        // item, so it is a server; "//pc/share" gives two. split drops trailing empty items, so
        // "//pc/" also counts as a server. A path shorter than two characters throws.
        return path.substring(2).split("/").length == 1;
    }

    /**
     * Lists the folder at a "//computer/share/dir" path one level deep and merges the listing into
     * the tree cache with DirParcel.validatePath. The server level holds shares, not a listing, and
     * counts as filled.
     */
    private boolean fill(String path)
    {
        if (TextUtils.isEmpty(path) || !path.startsWith("//")) return false;
        if (isServer(path)) return true;
        // For "//pc/share/dir", items[0] is the computer and items[1] the share.
        String[] items = path.substring(2).split("/");
        NetConnection conn = new NetConnection(items[0], null);
        if (SMB_RESULT.SUCCESS != conn.connect()) return false;
        DiskShare diskShare = conn.openShare(items[1]);
        if (diskShare == null) return false;
        try {
            DirParcel listing = new DirParcel(path);
            listing.isDirectory(true);
            // Only subfolders are listed, so files never enter the tree cache.
            SmbFile[] subFiles = new SmbFile(diskShare, path).listDirectories();
            if (subFiles != null) {
                for (SmbFile subFile : subFiles) {
                    listing.addChild(subFile.getPath(), subFile.isDirectory(), subFile.lastModified(), subFile.mFileSize, null);
                }
            }
            listing.isPopulated(true);
            // Checked after listing but before merging, so a cancelled task leaves the tree cache
            // unchanged.
            if (Thread.currentThread().isInterrupted() || mDirTask.getInterrupt()) return false;
            DirParcel.validatePath(GlobalApp.mDirParcelTree, listing);
            return true;
        } catch (Exception e) {
            GlobalApp.log(TAG, 2, e.getMessage());
            return false;
        } finally {
            // Runs on success and failure alike; a null share has already returned above, so only
            // an opened share reaches this.
            conn.closeShare(diskShare);
        }
    }
}

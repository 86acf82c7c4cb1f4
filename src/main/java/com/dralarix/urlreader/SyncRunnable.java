/*
 * Mirrors a folder on an SMB share into a local folder on a background thread. run takes the host,
 * share and remote path from the task's SyncParcel, connects, opens the share and, if the remote
 * path is a directory, hands it to copyDirectory. copyDirectory walks the listing, recurses into
 * subfolders and streams matching files through copyFile. The task interface is the only link to
 * the outside: it supplies the parcel, receives the worker thread, is polled for a cancel flag
 * between entries, and is told SYNC_STARTED first and one final result last.
 */
package com.dralarix.urlreader;

import android.os.Process;
import android.text.TextUtils;

import com.hierynomus.smbj.share.DiskShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SyncRunnable implements Runnable {

    /**
     * Callbacks the owning task supplies; getInterrupt is a cancel flag polled during copying,
     * separate from Thread interruption, and either one ends the run as interrupted.
     */
    interface TaskRunnableSyncMethods {
        void handleSyncState(SYNC_RESULT syncState);
        void setSyncThread(Thread thread);
        SyncParcel getSyncParcel();
        boolean getInterrupt();
    }

    private static final String TAG = "SyncRunnable";
    final TaskRunnableSyncMethods mSyncTask;

    SyncRunnable(TaskRunnableSyncMethods syncTask) {
        mSyncTask = syncTask;
    }

    @Override
    public void run() {
        mSyncTask.setSyncThread(Thread.currentThread());
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        mSyncTask.handleSyncState(SYNC_RESULT.SYNC_STARTED);
        // Default result; it stands if the path has fewer than two parts or the connection does
        // not succeed.
        SYNC_RESULT result = SYNC_RESULT.SYNC_NOCONNECTION;


        try {
            SyncParcel syncParcel = mSyncTask.getSyncParcel();
            // Drops the first two characters and splits the rest on '/', so "//host/share/dir"
            // gives [host, share, dir]; parts[0] is the host and parts[1] the share.
            String[] parts = syncParcel.mNetPath.substring(2).split("/");
            if(null != parts && parts.length >= 2) {
                NetConnection nc = new NetConnection(parts[0], null);
                DiskShare share = null;
                try {
                    if(SMB_RESULT.SUCCESS == nc.connect(null, null)) {
                        share = nc.openShare(parts[1]);
                        if(null == share) {
                            // Returning from inside try still runs both finally blocks, so the run
                            // reports SYNC_NOCONNECTION unless it was interrupted.
                            return;
                        }
                        // Set before copying; later failures in run overwrite it, while errors
                        // inside copyDirectory and copyFile are only logged and leave it
                        // completed.
                        result = SYNC_RESULT.SYNC_COMPLETED;


                        if(!TextUtils.isEmpty(syncParcel.mNetPath) &&
                           !TextUtils.isEmpty(syncParcel.mLocalPath)) {
                            SmbFile remotePath;
                            File localPath;

                            try {
                                // The full mNetPath, with its leading characters, is handed to
                                // SmbFile together with the open share.
                                remotePath = new SmbFile(share, syncParcel.mNetPath);
                            } catch (Exception e) {
                                GlobalApp.log(TAG, 19, e.getMessage());
                                result = SYNC_RESULT.SYNC_FAILED;
                                return;
                            }

                            localPath = new File(syncParcel.mLocalPath);
                            // mkdir creates only the last path level; if it fails, localPath
                            // becomes null, nothing is copied and the result stays completed.
                            if (!localPath.exists()) {
                                if (!localPath.mkdir()) {
                                    localPath = null;
                                }
                            }

                            if (null != localPath && localPath.isDirectory()) {
                                boolean isDirectory;
                                try {
                                    isDirectory = remotePath.isDirectory();
                                } catch (Exception e) {
                                    GlobalApp.log(TAG, 20, e.getMessage());
                                    result = SYNC_RESULT.SYNC_FAILED;
                                    return;
                                }
                                // A remote path that is not a directory copies nothing and still
                                // reports completed.
                                if (isDirectory) {
                                    if(mSyncTask.getInterrupt())
                                        return;
                                    copyDirectory(remotePath,
                                                      localPath,
                                                      syncParcel.mFilter,
                                                      syncParcel.mSubfolders);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    result = SYNC_RESULT.SYNC_FAILED;
                    GlobalApp.log(TAG, 21, e.getMessage());
                } finally {
                    // The share is closed on every exit from the inner try, including the early
                    // returns.
                    if(null != share)
                        nc.closeShare(share);
                    // Interruption outranks any other result, including a failure.
                    if (Thread.currentThread().isInterrupted())
                        result = SYNC_RESULT.SYNC_INTERRUPTED;
                    if (mSyncTask.getInterrupt())
                        result = SYNC_RESULT.SYNC_INTERRUPTED;
                }
            }
        } catch (Exception e) {
            result = SYNC_RESULT.SYNC_FAILED;
            GlobalApp.log(TAG, 21, e.getMessage());
        } finally {
            // Repeats the interruption check so it also covers runs that never reached the inner
            // block, then reports the single final state and clears the stored thread.
            if (Thread.currentThread().isInterrupted())
                result = SYNC_RESULT.SYNC_INTERRUPTED;
            if (mSyncTask.getInterrupt())
                result = SYNC_RESULT.SYNC_INTERRUPTED;
            mSyncTask.handleSyncState(result);
            mSyncTask.setSyncThread(null);
        }
    }

    /**
     *    Recursively called, copyDirectory copies the entries of the remote folder into the
     * local folder. Files whose names match the wildcard filter are copied; subfolders are
     * descended into when subfolders is set.
     *
     *   A local entry with the same name as a remote entry is deleted first unless it is a
     * directory. desktop.ini and thumbs.db are skipped.
     * @param remotePath The remote folder from which we copy files and folders
     * @param localPath The local folder to which we copy files and folders
     * @param filter Wildcard pattern ('*' matches anything) for the file names to copy
     * @param subfolders Whether to descend into remote subfolders
     */
    private void copyDirectory(SmbFile remotePath, File localPath, String filter, boolean subfolders) {
        // Local listing taken once before the loop, so entries created during this call are not
        // seen in it.
        File[] localObjects = localPath.listFiles();
        SmbFile[] remoteDirs;
        try {
            remoteDirs = remotePath.listDirectories();
        } catch (Exception e) {
            GlobalApp.log(TAG,22, e.getMessage());
            return;
        }
        if(null == remoteDirs)
            return;
        // Turns the wildcard into a regex: an empty filter means everything, '.' is escaped and
        // '*' becomes '.*', so "*.TXT" becomes "^.*\.txt"; any other regex characters in the
        // filter keep their regex meaning.
        String pattern = TextUtils.isEmpty(filter) ? "*" : filter;
        pattern = "^" + pattern.replaceAll("\\.","\\\\.");
        pattern = pattern.replaceAll("\\*",".*");
        // Lowercased, as the name is at the match below, which makes the filter case-insensitive;
        // matches needs the whole name to fit, so "a.txt.bak" fails "*.txt".
        pattern = pattern.toLowerCase();

        for (SmbFile remoteDir : remoteDirs) {
            // Either cancel signal stops the walk between entries; files already copied stay.
            if(Thread.currentThread().isInterrupted())
                return;
            if(mSyncTask.getInterrupt())
                return;
            String name = remoteDir.getName();
            if(name.equalsIgnoreCase("desktop.ini"))
                continue;
            if(name.equalsIgnoreCase("thumbs.db"))
                continue;
            if(null == name)
                continue;
            File localObject = null;
            // Local names are compared ignoring case.
            for (File lObject : localObjects) {
                if(Thread.currentThread().isInterrupted())
                    return;
                if(name.equalsIgnoreCase(lObject.getName())) {
                    localObject = lObject;
                    break;
                }
            }
            // Only a same-named non-directory is removed; an existing local folder is kept and
            // merged into.
            if(null != localObject && !localObject.isDirectory())
                GlobalApp.deleteDir(localObject);
            localObject = new File(localPath, name);
            // A failing isDirectory() is logged and the entry is treated as a file.
            boolean isDirectory = false;
            try {
                isDirectory = remoteDir.isDirectory();
            } catch (Exception e) {
                GlobalApp.log(TAG,23, e.getMessage());
            }
            // When subfolders is false, remote folders are skipped entirely; the result of mkdir
            // is not checked, so an existing folder is reused.
            if(isDirectory && subfolders) {
                localObject.mkdir();
                copyDirectory(remoteDir, localObject, filter, subfolders);
            } else if (!isDirectory) {
                // The filter applies to file names only, never to folder names.
                if(name.toLowerCase().matches(pattern))
                    copyFile(remoteDir, localObject);
            }
        }
    }

    /**
     *  @param remoteFile The remote file from which to read the data copied.
     * @param localFile The file to which to write the data copied.
     */
    private void copyFile(SmbFile remoteFile, File localFile) {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            // Copies in chunks of up to 100000 bytes until read returns -1; FileOutputStream
            // replaces any existing content of localFile.
            final int READ_LEN = 100000;
            fos = new FileOutputStream(localFile);
            is = remoteFile.getInputStream();
            byte[] buffer = new byte[READ_LEN];
            while (true) {
                int n = is.read(buffer);
                if (-1 == n)
                    break;
                fos.write(buffer, 0, n);
            }
            is.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            // A failure is only logged and does not reach run; a partly written local file stays
            // in place.
            GlobalApp.log(TAG,24, e.getMessage());
        } finally {
            // Closing again after a copy that went through does nothing.
            try { if (is != null) is.close(); } catch (Exception ignored) {}
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
        }
    }
}

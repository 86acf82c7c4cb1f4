/*
 * Runs one network-share file operation on a background thread for a task object that supplies the
 * inputs and receives the results. run registers the thread with the task, lowers its priority and
 * reports STARTED. It then picks one operation from the task's action: listing a computer's shares
 * or a directory, opening a file, creating, renaming, deleting, pasting or moving items, or
 * gathering file details. Most operations read a path and a DirParcel of selected items from the
 * task, open a share through connect or NetConnection, update the shared GlobalApp.mDirParcel
 * tree, hand results back through the task's setters and close the share in a finally block. Each
 * of these operations ends with handleResult(..., true), while paste progress and prompts go
 * through handleResult(..., false).
 */
package com.dralarix.urlreader;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;
import com.hierynomus.smbj.share.DiskShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Holds no state besides the task reference; every input and output of an operation passes through
 * the task's getters and setters or through GlobalApp.
 */
public class SmbFileRunnable implements Runnable {
    private static final String TAG = "SmbFileRunnable";
    /*
     * Interface that defines methods that SmbFileRunnable uses to interact with the task that
     * handles the SmbFile.
     */
    interface TaskRunnableSmbFileMethods {

        /**
         * Receives the type that openURL looks up from the file extension, which is null when the
         * extension has no known type.
         */
        void setMimeType(String mimeType);

        // Handles SmbFile state messages or moves work between threads
        void handleSmbFileState(SMB_RESULT state);
        /**
         * paste sets WAIT here before asking about an existing destination, then polls getExists
         * until the value changes or three minutes pass.
         */
        void setExists(SmbFileTask.EXISTS exists);

        // Sets the current Thread associated with this task
        void setSmbFileThread(Thread thread);
        // gets information about the paste
        void setPasteInfo(FileInfo pasteInfo);
        FileInfo getPasteInfo();
        /**
         * setName is not called here; getName is read during paste as the replacement name after
         * the answer RENAME.
         */
        void setName(String name);
        String getName();
        /**
         * Receives the loopback stream URL, the FileProvider content URI of a temp copy, or the
         * target of a .url shortcut.
         */
        void setUri(Uri uri);
        /**
         * getDirParcel supplies the selected items as children for delete, paste and info, and the
         * new path for rename; setDirParcel hands back a listing or the items that were changed.
         */
        void setDirParcel(DirParcel dirParcel);
        DirParcel getDirParcel();
        void setInfos(ArrayList<FileInfo> infos);
        /**
         * Set only when listDirectories fails with an exception, to that exception's localized
         * message.
         */
        void setMsg(String msg);
        SmbFileTask.EXISTS getExists();
        /**
         * Receives the running byte count of the file being pasted, before each UPDATE_PASTE
         * message.
         */
        void setSizePasted(long sizePasted);
        long getSizePasted();
        /**
         * getShares overwrites the path with the share name when one was requested, so the task
         * can read it after SUCCESS_OPEN_SHARE.
         */
        void setPath(String path);
        String getPath();
        /**
         * Read once at the start of run and again after every chunk in pasteFile, where
         * ACTION_CANCEL_PASTE stops the copy, so the value may change while an operation runs.
         */
        SmbFileTask.ACTION getAction();
        /**
         * Checked alongside the thread's interrupt flag, both inside listings and in handleResult.
         */
        boolean getInterrupt();
    }

    /*
     * An object that contains SmbFile tasks. SmbFileRunnable needs methods from this
     * object, so the constructor specifies it.
     */
    final TaskRunnableSmbFileMethods mSmbFileTask;

    /**
     *
     * This constructor creates an instance of SmbFileRunnable and stores in it a reference
     * to the SmbFileTask that instantiates this task.
     *
     * @param smbFileTask An instance of TaskRunnableSmbFileMethods that allows interaction
     *                   with the SmbFileTask
     */
    SmbFileRunnable(TaskRunnableSmbFileMethods smbFileTask) {
        mSmbFileTask = smbFileTask;
    }

    /**
     * The thread is registered before any work so the task knows it for the whole operation;
     * handleResult(..., true) clears it again at the end.
     */
    @Override
    public void run() {
        // Moves the current Thread into the tracker
        mSmbFileTask.setSmbFileThread(Thread.currentThread());
        // Sets the priority level to background
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // STARTED is sent before the action is read, so it goes out whatever the operation is.
        mSmbFileTask.handleSmbFileState(SMB_RESULT.STARTED);
        SmbFileTask.ACTION action = mSmbFileTask.getAction();

        // listDirectories returns its code and run forwards it; every other operation sends its
        // own final result. For an action with no case, nothing is sent and the thread stays
        // registered.
        switch (action) {
            case ACTION_OPEN_FILE:
                openFile();
                break;
            case ACTION_LIST_DIRECTORIES:
                handleResult(listDirectories(), true);
                break;
            case ACTION_GET_SHARE:
                getShares();
                break;
            case ACTION_NEWFILE:
                newFile();
                break;
            case ACTION_NEWDIR:
                newDir();
                break;
            case ACTION_RENAME:
                rename();
                break;
            case ACTION_PASTE:
                paste(false);
                break;
            case ACTION_CUT:
                paste(true);
                break;
            case ACTION_DELETE:
                delete();
                break;
            case ACTION_INFO:
                info();
                break;
                default:
                break;
        }
    }

    /**
     * Lists the shares of one computer. Returning early for a missing client or an empty path
     * still runs the finally block, so ERROR_SHARE is reported.
     */
    private void getShares() {
        SMB_RESULT result = SMB_RESULT.ERROR_SHARE;
        try {
            if (GlobalApp.smbClient == null)
                return;
            String path = mSmbFileTask.getPath();
            if (TextUtils.isEmpty(path))
                return;
            //[0] domain
            //[1] computer
            //[2] user
            //[3] password
            //[4] share name
            String[] items = path.split("/");
            // Only this operation passes a user and password to connect; the other operations
            // connect without them.
            NetConnection conn = new NetConnection(items[0], items[1]);
            result = conn.connect(items[2], items[3]);
            if (SMB_RESULT.SUCCESS == result) {
                // The root parcel is "//" plus the domain field, and every share is added below it
                // as a directory named "//dom/<share>" with zero time and size.
                DirParcel dirParcel = new DirParcel("//" + items[0]);
                dirParcel.isDirectory(true);
                try {
                    // The share names come from the server service RPC, carried over the session's
                    // SRVSVC pipe; getShares0 returns level-0 info, which holds only the names.
                    RPCTransport srvsvc = SMBTransportFactories.SRVSVC.getTransport(conn.mSession);
                    ServerService serverService = new ServerService(srvsvc);
                    List<NetShareInfo0> shareList = serverService.getShares0();
                    dirParcel.isPopulated(true);
                    String compShare;
                    for (NetShareInfo0 share : shareList) {
                        compShare = "//" + items[0] + "/" + share.getNetName();
                        dirParcel.addChild(compShare, true, 0, 0, null);
                    }
                } catch (Exception e) {
                    result = SMB_RESULT.ERROR_SHARE;
                    GlobalApp.log(TAG, 1, e.getMessage());
                    if (!TextUtils.isEmpty(items[4]))
                        dirParcel.addChild("//" + items[0] + "/" + items[4], true, 0, 0, null);
                }
                // A named share replaces the task's path and yields SUCCESS_OPEN_SHARE; with no
                // share named, the result is SUCCESS with the share list.
                if (!TextUtils.isEmpty(items[4])) {
                    mSmbFileTask.setPath(items[4]);
                    result = SMB_RESULT.SUCCESS_OPEN_SHARE;
                } else
                    result = SMB_RESULT.SUCCESS;
                mSmbFileTask.setDirParcel(dirParcel);
            }
        } catch (Exception e) {
            result = SMB_RESULT.ERROR_SHARE;
            GlobalApp.log(TAG, 2, e.getMessage());
        } finally {
            // The finally block sends exactly one final result, whichever branch ran.
            handleResult(result, true);
        }
    }

    /**
     * Lists one directory level of a share. For "//pc/docs/a/b", the path without its leading
     * slashes splits into ["pc","docs","a","b"], so items[0] is the computer and items[1] is the
     * share.
     */
    private SMB_RESULT listDirectories() {
        NetConnection conn = null;
        DiskShare diskShare = null;
        try {
            String path = mSmbFileTask.getPath();
            if (TextUtils.isEmpty(path)) {
                return SMB_RESULT.ERROR_PATH;
            }
            if (!path.startsWith("//"))
                return SMB_RESULT.ERROR_PATH;
            String[] items = path.substring(2).split("/");
            if (items == null)
                return SMB_RESULT.ERROR_PATH;
            //[0] domain/computer
            //[1] share name
            //[2] =<directory path>

            if (items.length == 1) {
                // A bare "//pc" names only a computer, so it gets its own code; getShares is the
                // operation that lists a computer.
                return SMB_RESULT.ERROR_DIR_COMPUTER;
            }

            conn = new NetConnection(items[0], null);
            if (SMB_RESULT.SUCCESS != conn.connect()) {
                return SMB_RESULT.ERROR_NO_CONNECTION;
            }

            // Opening the share is retried: the check count++ > 10 first passes at the twelfth
            // failed attempt, so there are 12 attempts with 11 one-second sleeps. An interrupt
            // during a sleep lands in the catch below as FAILURE.
            int count = 0;
            while ((diskShare = conn.openShare(items[1])) == null) {
                if (count++ > 10)
                    return SMB_RESULT.ERROR_OPENING_SHARE;
                Thread.sleep(1000);
            }
            DirParcel d = new DirParcel(path);
            SmbFile file = new SmbFile(diskShare, path);
            if (!file.isDirectory())
                return SMB_RESULT.ERROR_NOT_DIR;
            // A null listing still marks the parcel populated, as an empty directory.
            SmbFile[] subFiles = file.listDirectories();
            if (subFiles == null)
                d.isPopulated(true);
            else
            //adds the children of dir1 - one level
                addChildren(d, subFiles);
            // Both interrupt checks come after the listing and before the merge into the shared
            // tree, so a cancelled listing leaves GlobalApp.mDirParcel unchanged.
            if (Thread.currentThread().isInterrupted())
                return SMB_RESULT.ERROR_INTERRUPTED;
            if (mSmbFileTask.getInterrupt())
                return SMB_RESULT.ERROR_INTERRUPTED;
            // The new parcel goes to DirParcel.validatePath together with the shared root tree
            // before success is reported.
            DirParcel.validatePath(GlobalApp.mDirParcel, d);
            return SMB_RESULT.SUCCESS_OPEN_DIR;
        } catch (Exception e) {
            GlobalApp.log(TAG, 3, e.getMessage());
            mSmbFileTask.setMsg(e.getLocalizedMessage());
            return SMB_RESULT.FAILURE;
        } finally {
            // conn is always set before diskShare can be non-null, so closing through conn here
            // cannot meet a null connection.
            if (diskShare != null)
                conn.closeShare(diskShare);
        }
    }

    /**
     * Adds one level of entries to the parcel. Files get an icon URL looked up by name, and
     * directories get null.
     */
    private void addChildren(DirParcel dirParcel, SmbFile[] subFiles) {
        for (SmbFile subfile : subFiles) {
            // An interrupt returns before isPopulated(true), so a cut-short listing is left
            // unpopulated.
            if (Thread.currentThread().isInterrupted())
                    return;
            if (mSmbFileTask.getInterrupt())
                return;
            try {
                String mimeLink = null;
                if (!subfile.isDirectory()) {
                    mimeLink = GlobalApp.mIconDbase.getIconURL(subfile.getName()).url;
                }
                dirParcel.addChild(subfile.getPath(), subfile.isDirectory(), subfile.lastModified(), subfile.mFileSize, mimeLink);
            } catch (Exception e) {
                GlobalApp.log(TAG, 4, e.getMessage());
            }
        }
        dirParcel.isPopulated(true);
    }
    /**
     * Opens one file for viewing. result stays FAILURE if the connection or the share fails to
     * open; an exception, such as one from a path shorter than two characters, gives ERROR_URI.
     */
    private void openFile() {
        SMB_RESULT result = SMB_RESULT.FAILURE;
        NetConnection conn = null;

        DiskShare diskShare = null;
        try {
            String path = mSmbFileTask.getPath();
            String[] items = path.substring(2).split("/");
            //items[0] = "domain/computer
            //items[1] = share name
            //items[2] = "path/file
            if (items != null && (items.length >= 2)) {
                conn = new NetConnection(items[0],null);
                // No credentials are passed here, unlike getShares.
                if (SMB_RESULT.SUCCESS == conn.connect(null, null)) {
                    if ((diskShare = conn.openShare(items[1])) != null) {
                        SmbFile smbFile = new SmbFile(diskShare, path);
                        result = openURL(smbFile);
                    }
                }
            }
        } catch (Exception e) {
            GlobalApp.log(TAG, 5, e.getMessage());
            result = SMB_RESULT.ERROR_URI;
        } finally {
            if (diskShare != null)
                conn.closeShare(diskShare);
            handleResult(result, true);
        }
    }


    //opens: .url shortcuts
    //       audio/video through a local file server
    //       other files copied to a temp file

    private SMB_RESULT openURL(SmbFile smbFile) {
        // For "Movie.MP4", lastIndexOf finds the last dot and ext becomes "mp4". A name with no
        // dot is rejected, and a name ending in a dot gives an empty extension, which is copied
        // like any file of unknown type.
        try {
            String ext = smbFile.getName();
            int i = ext.lastIndexOf('.');
            if (i == -1)
                return SMB_RESULT.ERROR_URL;
            ext = ext.substring(i + 1).toLowerCase(Locale.getDefault());
            if (!ext.equals("url")) {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                mSmbFileTask.setMimeType(mimeType);
                // Audio and video are streamed from a server on the loopback address. The server
                // is kept in GlobalApp.mFileServers, so it keeps running after this method
                // returns.
                // An extension of no known type is copied like other files.
                if (mimeType != null && (mimeType.toLowerCase().startsWith("video/") || mimeType.toLowerCase().startsWith("audio/"))) {
                    // The server gets the share path, the type and the size from getEOF; the URI
                    // is handed to the task before start is called.
                    LocalFileServer server = new LocalFileServer(smbFile.getPath(), mimeType, smbFile.getEOF());
                    server.init("127.0.0.1");
                    String url = server.getFileUrl(smbFile.getName());
                    Uri uri = Uri.parse(url);
                    mSmbFileTask.setUri(uri);
                    server.start();
                    GlobalApp.mFileServers.add(server);
                    return SMB_RESULT.SUCCESS_URI;
                } else {
                    File rootDir = GlobalApp.getAppContext().getExternalFilesDir(null);
                    // "report.pdf" becomes "~temp.report.pdf" in the app's external files
                    // directory. Any earlier copy is deleted first, and the path is recorded in
                    // GlobalApp.mTempFiles.
                    File file = new File(rootDir, "~temp." + smbFile.getName());
                    file.delete();
                    GlobalApp.mTempFiles.add(file.getPath());
                    // Both streams are closed however the copy ends.
                    try (FileOutputStream fos = new FileOutputStream(file);
                         InputStream is = smbFile.getInputStream()) {
                        int read;
                        // The buffer is 1 MiB, and each pass writes only the count that read
                        // returned, so the last short chunk is not padded.
                        byte[] buf = new byte[1048576];
                        while ((read = is.read(buf)) != -1) {
                            fos.write(buf, 0, read);
                        }
                        fos.flush();
                    }
                    // The authority is the package name plus ".provider" and has to match the
                    // FileProvider declared in the app manifest, or getUriForFile throws and the
                    // catch returns ERROR_URL.
                    Uri uri = FileProvider.getUriForFile(GlobalApp.getAppContext(),
                            GlobalApp.getAppContext().getPackageName()
                                    + ".provider", file);
                    mSmbFileTask.setUri(uri);
                    return (SMB_RESULT.SUCCESS_URI);
                }
            }
            //handle URL file
            InputStream is = smbFile.getInputStream();
            if (is == null)
                return SMB_RESULT.ERROR_URL;

            BoundedBufferedReader br = new BoundedBufferedReader(new InputStreamReader(is));
            try {
                String line;
                boolean url = false;
                while (true) {
                    try {
                        line = br.readLine();
                    } catch (Exception e) {
                        GlobalApp.log(TAG, 7, e.getMessage());
                        break;
                    }
                    if (line == null)
                        break;
                    if (line.contentEquals("[InternetShortcut]")) {
                        url = true;
                        continue;
                    }
                    if (url) {
                        // The next section header ends the search without a URL.
                        if (line.startsWith("[")) //end
                            break;
                        if (line.startsWith("URL=")) {
                            // A bare "URL=" has length 4 and ends the search, so an empty target
                            // is never set.
                            if (line.length() < 5)
                                break;
                            mSmbFileTask.setUri(Uri.parse(line.substring(4)));
                            // SUCCESS_URL marks a shortcut target, which differs from SUCCESS_URI,
                            // used for a stream or a local copy.
                            return SMB_RESULT.SUCCESS_URL;
                        }
                    }
                }
            } finally {
                // The shortcut is closed on every way out.
                try { br.close(); } catch (Exception ignored) {}
            }

        } catch (Exception e) {
            GlobalApp.log(TAG, 8, e.getMessage());
            return SMB_RESULT.ERROR_URL;
        }
        // Reached when the file ends or the section closes without a usable URL line.
        return SMB_RESULT.ERROR_URL;
    }
    /**
     * Bundles the outcome of connect; conn and diskShare are filled only when the share opened, so
     * callers close the share only in that case.
     */
    class ConnResult {
        NetConnection conn = null;
        DiskShare diskShare = null;
        SMB_RESULT result;
    }
    /**
     * Connects to the computer and opens the share named in a "//computer/share/..." path. result
     * starts as the caller's error code and becomes SUCCESS only when both steps succeed;
     * exceptions are logged and that error is returned.
     */
    ConnResult connect(String path, SMB_RESULT error) {
        ConnResult res = new ConnResult();
        NetConnection conn = null;
        DiskShare diskShare = null;
        try {
            res.result = error;
            if (TextUtils.isEmpty(path)) {
                // Callers read res.result inside their try block, so this null ends in their catch
                // with their own error code.
                return null;
            }
            String items[] = path.substring(2).split("/");
            //items[0] = "domain/computer
            //items[1] = share name
            //items[2] = "path/file
            if (items.length == 1) {
                // "//pc" splits to one item, a computer with no share, and is reported as ROOT
                // instead of the caller's error.
                res.result = SMB_RESULT.ROOT;
                return res;
            }

            if (items == null || items.length < 2) {
                return res;
            }
            conn = new NetConnection(items[0],null);
            if (SMB_RESULT.SUCCESS != conn.connect(null, null)) {
                return res;
            }
            if ((diskShare = conn.openShare(items[1])) == null) {
                return res;
            }
            res.conn = conn;
            res.diskShare = diskShare;
            res.result = SMB_RESULT.SUCCESS;
        } catch (Exception e) {
            GlobalApp.log(TAG, 9, e.getMessage());
        }
        return res;
    }
    /**
     * Creates one file and puts a parcel for it into the shared tree under its parent; the parcel
     * also goes back to the task.
     */
    void newFile() {
        SMB_RESULT result = null;
        ConnResult res = null;
        try {
            String path = mSmbFileTask.getPath();
            res = connect(path, SMB_RESULT.ERROR_FILE_CREATE);
            result = res.result;
            if (result != SMB_RESULT.SUCCESS)
                return;
            SmbFile.createFile(res.diskShare, path);
            SmbFile smbFile = new SmbFile(res.diskShare, path);
            DirParcel dirParcel = new DirParcel(path);
            // setLastModified runs before getLastModified is read, the same order used before
            // every getLastModified call in this class.
            smbFile.setLastModified();
            dirParcel.setLastModified(smbFile.getLastModified());
            DirParcel parentDir = DirParcel.getParentDirFromRoot(GlobalApp.mDirParcel,path);
            try {
                parentDir.removeDirByPath(path);
            } catch (Exception e) {
                // no previous entry to remove
            }
            // Removing any entry at the same path before adding keeps a single entry when the path
            // was already listed.
            parentDir.add(dirParcel);
            mSmbFileTask.setDirParcel(dirParcel);
            result = SMB_RESULT.SUCCESS_CREATE_FILE;
        } catch (Exception e) {
            result = SMB_RESULT.ERROR_FILE_CREATE;
            GlobalApp.log(TAG, 10, e.getMessage());
        } finally {
            if (res != null && res.diskShare != null) {
                res.conn.closeShare(res.diskShare);
            }
            handleResult(result, true);
        }
    }
    /**
     * Works like newFile, but creates a directory and marks its parcel as a directory before it
     * enters the shared tree.
     */
    void newDir() {
        SMB_RESULT result = null;
        ConnResult res = null;

        try {
            String path = mSmbFileTask.getPath();

            res = connect(path, SMB_RESULT.ERROR_DIR_CREATE);
            result = res.result;
            if (result != SMB_RESULT.SUCCESS)
                return;
            SmbFile.mkdir(res.diskShare, path);
            SmbFile smbFile = new SmbFile(res.diskShare, path);
            DirParcel dirParcel = new DirParcel(path);
            dirParcel.isDirectory(true);
            smbFile.setLastModified();
            dirParcel.setLastModified(smbFile.getLastModified());
            DirParcel parentDir = DirParcel.getParentDirFromRoot(GlobalApp.mDirParcel,path);
            try {
                parentDir.removeDirByPath(path);
            } catch (Exception e) {
                // no previous entry to remove
            }
            parentDir.add(dirParcel);
            mSmbFileTask.setDirParcel(dirParcel);
            result = SMB_RESULT.SUCCESS_CREATE_DIR;
        } catch (Exception e) {
            result = SMB_RESULT.ERROR_DIR_CREATE;
            GlobalApp.log(TAG, 11, e.getMessage());
        } finally {
            if (res != null && res.diskShare != null) {
                res.conn.closeShare(res.diskShare);
            }
            handleResult(result, true);
        }
    }

    /**
     * Deletes each selected child on the share named by path. A failure marks ERROR_DELETE but the
     * loop goes on, so the other items are still deleted.
     */
    void delete() {
        SMB_RESULT result = null;
        ConnResult res = null;
        try {
            String path = mSmbFileTask.getPath();

            DirParcel dp = mSmbFileTask.getDirParcel();

            res = connect(path, SMB_RESULT.ERROR_DELETE);
            result = res.result;
            if (result != SMB_RESULT.SUCCESS)
                return;
            result = SMB_RESULT.SUCCESS_DELETE;
            // Collects only the paths that were actually deleted, for the task to act on.
            DirParcel deletedPath = new DirParcel("");
            for (int i = 0; i < dp.getChildLength(); i++) {
                try {
                    SmbFile smbFile = new SmbFile(res.diskShare, dp.getChild(i).getPath());
                    smbFile.delete();
                    // The entry leaves the shared tree only after the delete on the share
                    // succeeded; a throwing delete skips this and the collection below.
                    DirParcel.getParentDirFromRoot(GlobalApp.mDirParcel, dp.getChild(i).getPath()).removeDirByPath(dp.getChild(i).getPath());
                    deletedPath.add(new DirParcel(dp.getChild(i).getPath()));
                } catch (Exception e) {
                    GlobalApp.log(TAG, 12, e.getMessage());
                    result = SMB_RESULT.ERROR_DELETE;
                }
            }
            mSmbFileTask.setDirParcel(deletedPath);
        } catch (Exception e) {
            result = SMB_RESULT.ERROR_DELETE;
            GlobalApp.log(TAG, 13, e.getMessage());
        } finally {
            if (res != null && res.diskShare != null) {
                res.conn.closeShare(res.diskShare);
            }
            handleResult(result, true);
        }
    }

    /**
     * Copies each selected child into the directory path; cutPaste true also deletes each source
     * after its copy. An empty selection succeeds at once.
     */
    void paste(boolean cutPaste) {
        SMB_RESULT result = null;
        ConnResult res = null;
        try {
            String path = mSmbFileTask.getPath();
            DiskShare diskShare = null;
            DirParcel dp = mSmbFileTask.getDirParcel();

            if (dp.getChildLength() == 0) {
                result = SMB_RESULT.SUCCESS_PASTE;
                return;
            }

            //destination determines conn type, else the source
            String pathToConnect = null;
            // One share is opened: the destination's when it is on the network, else the first
            // source's. Local to local uses no connection, and diskShare stays null.
            if (path.startsWith("//")) {
                pathToConnect = path;
            } else if (dp.getChild(0).getPath().startsWith("//")) {
                pathToConnect = dp.getChild(0).getPath();
            }
            //local to local paste needs no connection
            if (pathToConnect != null) {
                res = connect(pathToConnect, SMB_RESULT.ERROR_PASTE);
                result = res.result;
                if (result != SMB_RESULT.SUCCESS)
                    return;
                diskShare = res.diskShare;
            }
            result = SMB_RESULT.SUCCESS_PASTE;
            DirParcel pastedPath = new DirParcel("pasted");
            for (int i = 0; i < dp.getChildLength(); i++) {
                try {
                    FileInfo pasteInfo = new FileInfo();
                    pasteInfo.path = dp.getChild(i).getPath();
                    pasteInfo.name = dp.getChild(i).getName();
                    pasteInfo.lastModified = dp.getChild(i).getLastModified();
                    //show SmbFile dir
                    boolean isDir = false;
                    // The "Directory" label comes from the parcel, while isDir comes from the real
                    // source below; if the network lookup fails, isDir stays false and the item is
                    // copied as a file.
                    if (dp.getChild(i).isDirectory()) {
                        pasteInfo.type = "Directory";
                    }
                    //is source network
                    if (GlobalApp.isNetwork(dp.getChild(i).getPath())) {
                        try {
                            SmbFile sFile = new SmbFile(res.diskShare, dp.getChild(i).getPath());
                            sFile.setLastModified();
                            pasteInfo.lastModified = sFile.getLastModified();
                            pasteInfo.size = sFile.getSize();
                            isDir = sFile.isDirectory();
                        } catch (Exception e) {
                            // keep the values from the parcel
                        }
                    }
                    else {
                        File file = new File(dp.getChild(i).getPath());
                        pasteInfo.size = file.length();
                        isDir = file.isDirectory();
                    }

                    //check to see if destination is network

                    boolean exists = false;
                    //destination is network
                    if (GlobalApp.isNetwork(path)) {
                        try {
                            SmbFile sFile = new SmbFile(res.diskShare, path + "/" + dp.getChild(i).getName());
                            exists = sFile.exists();
                        } catch (Exception e) {
                            // treated as not existing
                        }
                    } else {
                        // The existence check uses the original name; a RENAME answer later checks
                        // the new name again.
                        File file = new File(path + "/" + dp.getChild(i).getName());
                        exists = file.exists();
                    }
                    //used for creating a new file name to move to - if EXISTS.RENAME
                    String name;

                    mSmbFileTask.setPasteInfo(pasteInfo);
                    name = dp.getChild(i).getName();
                    boolean replace = false;
                    // Loops until the item is copied (break) or the paste stops (return); each
                    // pass through the exists branch asks the user and tries again.
                    while (true) {
                        if (!exists) {
                            pasteInfo.newPath = path + "/" + name;
                            //paste to self
                            if (pasteInfo.newPath.equalsIgnoreCase(pasteInfo.path)) {
                                result = SMB_RESULT.ERROR_SELF_PASTE;
                                return;
                            }
                            if (isDir) {
                                // Each pair's first is read as a source directory and its second
                                // as the matching destination; a destination is created when
                                // missing before the source's files are copied into it.
                                Iterator iterator = SmbFile.createDirPairArray(diskShare, dp.getChild(i).getPath(), path + "/" + name).iterator();
                                while (iterator.hasNext()) {
                                    Pair p = (Pair) iterator.next();
                                    if (p.second.toString().startsWith("//")) {
                                        SmbFile smbDir = new SmbFile(diskShare, p.second.toString());
                                        if (!smbDir.exists())
                                            SmbFile.mkdir(diskShare, p.second.toString());
                                    } else {
                                        File dir = new File(p.second.toString());
                                        if (!dir.exists())
                                            if (!dir.mkdir())
                                                throw new IOException("Failed to create directory." + p.second.toString());
                                    }
                                        // Only plain files are copied from each source directory,
                                        // since directories are skipped in these inner loops. A
                                        // null network listing skips just that pair, while a
                                        // missing local source fails the whole item.
                                        if (p.first.toString().startsWith("//")) { //smb dir
                                            SmbFile smbDir = new SmbFile(diskShare, p.first.toString());
                                            SmbFile[] files = smbDir.listDirectories();
                                            if (files == null)
                                                continue;
                                            for (SmbFile file : files) {
                                                if (file.isDirectory())
                                                    continue;
                                                FileInfo info = new FileInfo();
                                                info.path = file.getPath();
                                                info.newPath = p.second.toString() + "/" + file.getName();
                                                info.name = file.getName();
                                                info.size = file.getSize();
                                                file.setLastModified();
                                                info.lastModified = file.getLastModified();
                                                // replace is true only after the user chose REPLACE,
                                                // so existing files are overwritten only then.
                                                pasteFile(diskShare, info, replace);
                                            }
                                        } else {
                                            File dir = new File(p.first.toString());
                                            File[] files;
                                            if (dir.exists()) {
                                                files = dir.listFiles();
                                            } else {
                                                throw new Exception("Failed to copy file.");
                                            }
                                            for (File file : files) {
                                                if (file.isDirectory())
                                                    continue;
                                                FileInfo info = new FileInfo();
                                                info.path = file.getPath();
                                                info.newPath = p.second.toString() + "/" + file.getName();
                                                info.name = file.getName();
                                                info.size = file.length();
                                                info.lastModified = file.lastModified();
                                                pasteFile(diskShare, info, replace);
                                            }
                                        }

                                }
                            } else {
                                pasteFile(diskShare, pasteInfo, replace);
                            }
                            // The pasted item goes back to the caller, which lists it.
                            DirParcel pasted = new DirParcel(pasteInfo.newPath);
                            pasted.isDirectory(isDir);
                            pastedPath.add(pasted);
                            // The source is deleted only after its copy finished; a failed delete
                            // marks ERROR_CUT but the pasted entry is kept.
                            if (cutPaste) {
                                try {
                                    if (dp.getChild(i).getPath().startsWith("//")) {
                                        SmbFile smbFile = new SmbFile(res.diskShare, dp.getChild(i).getPath());
                                        smbFile.delete();
                                    } else {
                                        File file = new File(dp.getChild(i).getPath());
                                        if (file.exists()) {
                                            GlobalApp.deleteDir(file);
                                        }
                                    }
                                } catch (Exception e) {
                                    GlobalApp.log(TAG, 14, e.getMessage());
                                    result = SMB_RESULT.ERROR_CUT;
                                }
                            }
                            // Leaves the retry loop and moves on to the next selected item.
                            break;
                        } else { //file exists
                            //ask the user what to do (wait max 3 min)
                            //then handle the chosen action
                            mSmbFileTask.setExists(SmbFileTask.EXISTS.WAIT);
                            if (!isDir) {
                                // Sent with finishIt false, so the thread stays registered while
                                // the task asks the user.
                                handleResult(SMB_RESULT.EXISTS_PASTE, false);
                            } else {
                                handleResult(SMB_RESULT.EXISTSDIR_PASTE, false);
                            }
                            long endtime = System.currentTimeMillis() + (1000 * 60 * 3);
                            // Polls every 10 ms; if the task never answers, the value is still
                            // WAIT when the time runs out.
                            while ((SmbFileTask.EXISTS.WAIT == mSmbFileTask.getExists()) && System.currentTimeMillis() < endtime)
                                Thread.sleep(10);
                            // WAIT after the timeout counts as a cancel and ends the whole paste.
                            // REPLACE clears exists so the next pass copies with overwrite. RENAME
                            // takes the task's new name and checks it again, so a taken name asks
                            // once more.
                            switch (mSmbFileTask.getExists()) {
                                case WAIT:
                                case CANCEL:
                                    result = SMB_RESULT.ERROR_PASTE;
                                    return;
                                case REPLACE: //retry and overwrite
                                    replace = true;
                                    exists = false;
                                    break;
                                case RENAME:
                                    name = mSmbFileTask.getName();
                                    //need to re-check if name exists
                                    //destination is network
                                    if (GlobalApp.isNetwork(path)) {
                                        try {
                                            SmbFile sFile = new SmbFile(res.diskShare, path + "/" + name);
                                            exists = sFile.exists();
                                        } catch (Exception e) {
                                            exists = false;
                                        }
                                    } else {
                                        File file = new File(path + "/" + name);
                                        exists = file.exists();
                                        // A free local name for a directory is created at once,
                                        // before the next pass copies into it.
                                        if (isDir && !exists)
                                            file.mkdir();
                                    }
                                    pasteInfo.name = name;
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one item is logged and the loop continues with the next. The
                    // error code stays in result unless a later step sets another. A cancel that
                    // came while waiting for the user's answer ends the whole paste.
                    GlobalApp.log(TAG, 15, e.getMessage());
                    result = SMB_RESULT.ERROR_PASTE;
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            // Reached only when every item was handled; a self paste or a cancel returns first and
            // hands no pasted list back.
            mSmbFileTask.setDirParcel(pastedPath);
        } catch (Exception e) {
            result = SMB_RESULT.ERROR_PASTE;
        } finally {
            if (res != null && res.diskShare != null) {
                res.conn.closeShare(res.diskShare);
            }
            handleResult(result, true);
        }
    }

    //throws on failure or when the paste is cancelled
    void pasteFile(DiskShare diskShare, FileInfo pasteInfo, boolean replace) throws Exception {
        mSmbFileTask.setPasteInfo(pasteInfo);
        handleResult(SMB_RESULT.START_PASTE, false);
        IOStreams ioStreams = null;
        try {
            ioStreams = SmbFile.copyFileStart(diskShare, pasteInfo.path, pasteInfo.newPath, replace);
            long sizepasted = 0;
            // copyFileNext returns -1 at the end, and ioStreams.read holds the last chunk's byte
            // count; reads of 1000, 1000 and 500 bytes report 1000, 2000 and 2500.
            while (-1 != SmbFile.copyFileNext(ioStreams)) {
                sizepasted += ioStreams.read;
                // Cancel is checked after every chunk, so a cancel stops the copy at the next
                // chunk boundary and leaves a partial destination.
                if (mSmbFileTask.getAction() == SmbFileTask.ACTION.ACTION_CANCEL_PASTE) {
                    Exception ex = new Exception("Paste Cancelled");
                    SmbFile.copyFileEnd(ioStreams);
                    throw ex;
                }
                mSmbFileTask.setSizePasted(sizepasted);
                handleResult(SMB_RESULT.UPDATE_PASTE, false);
            }
            SmbFile.copyFileEnd(ioStreams);
            handleResult(SMB_RESULT.FINISH_PASTE, false);
        } catch (Exception e) {
            // The streams are ended after a failed read or write too; the failure goes on.
            if (ioStreams != null) {
                try { SmbFile.copyFileEnd(ioStreams); } catch (Exception ignored) {}
            }
            throw e;
        }
    }

    /**
     * Renames the item at path to the path held by the task's parcel, then changes the matching
     * node in the shared tree.
     */
    void rename() {
        SMB_RESULT result = null;
        ConnResult res = null;
        try {
            String path = mSmbFileTask.getPath();
            DirParcel dp = mSmbFileTask.getDirParcel();
            res = connect(path, SMB_RESULT.ERROR_RENAME);
            result = res.result;
            if (result != SMB_RESULT.SUCCESS)
                return;
            result = SMB_RESULT.SUCCESS_RENAME;
            new SmbFile(res.diskShare, path).renameTo(dp.getPath());
            try {
                DirParcel renamed = DirParcel.getDirFromRoot(GlobalApp.mDirParcel,path);
                // If the node isn't found in the shared tree, ERROR_RENAME is reported although
                // the rename on the share already happened.
                renamed.setPath(dp.getPath());
            } catch (Exception e) {
                result = SMB_RESULT.ERROR_RENAME;
                GlobalApp.log(TAG, 16, e.getMessage());
            }
        } catch (Exception e) {
            GlobalApp.log(TAG, 17, e.getMessage());
            result = SMB_RESULT.ERROR_RENAME;
        } finally {
            if (res != null && res.diskShare != null) {
                res.conn.closeShare(res.diskShare);
            }
            handleResult(result, true);
        }
    }
    /**
     * Builds one FileInfo per selected child, in child order. Values read from the share replace
     * the parcel's; a child whose lookup fails keeps the parcel values and is still listed.
     */
    void info() {
        SMB_RESULT result = null;
        ConnResult res = null;

        try {
            String path = mSmbFileTask.getPath();
            DirParcel dp = mSmbFileTask.getDirParcel();
            res = connect(path, SMB_RESULT.ERROR_INFO);
            result = res.result;
            if (result != SMB_RESULT.SUCCESS)
                return;
            result = SMB_RESULT.SUCCESS_INFO;
            ArrayList<FileInfo> infos = new ArrayList<>();
            for (int i = 0; i < dp.getChildLength(); i++) {
                FileInfo fi = new FileInfo();
                fi.path = dp.getChild(i).getPath();
                fi.name = dp.getChild(i).getName();
                fi.lastModified = dp.getChild(i).getLastModified();
                //show SmbFile dir
                if (dp.getChild(i).isDirectory()) {
                    fi.type = "Directory";
                }
                try {
                    SmbFile sFile = new SmbFile(res.diskShare, dp.getChild(i).getPath());
                    sFile.setLastModified();
                    fi.lastModified = sFile.getLastModified();
                    fi.size = sFile.getSize();
                } catch (Exception e) {
                    // keep the values from the parcel
                }
                infos.add(fi);
            }
            mSmbFileTask.setInfos(infos);
        } catch (Exception e) {
            result = SMB_RESULT.ERROR_INFO;
            GlobalApp.log(TAG, 18, e.getMessage());
        } finally {
            if (res != null && res.diskShare != null) {
                res.conn.closeShare(res.diskShare);
            }
            handleResult(result, true);
        }
    }

    /**
     * Sends a message back to SmbFileTask. This message
     * may or may not contain any data.
     * @param result result code to send
     * @param finishIt true if done
     */
    private void handleResult(SMB_RESULT result, boolean finishIt) {
        // A final result clears the task's thread before the state goes out, so the task no longer
        // holds this thread when it handles the result.
        if (finishIt)
            mSmbFileTask.setSmbFileThread(null);
        if (Thread.currentThread().isInterrupted()) {
            mSmbFileTask.handleSmbFileState(SMB_RESULT.ERROR_INTERRUPTED);
        } else if (mSmbFileTask.getInterrupt()) {
            mSmbFileTask.handleSmbFileState(SMB_RESULT.ERROR_INTERRUPTED);
        } else {
            mSmbFileTask.handleSmbFileState(result);
        }
    }
}

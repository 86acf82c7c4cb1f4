/*
 * Wraps LocalBroadcastManager so background work can report results to screens in the same
 * process. Each method builds an intent through one of the two private intent helpers, adds the
 * extras its receivers read, and sends it; receivers run later on the main thread. The extra keys
 * used here, such as "result", "path", "id", "dirParcel", "uri" and "fileInfos", must match what
 * the receivers read.
 */
package com.dralarix.urlreader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Sends the in-process broadcasts the screens listen for. Every intent carries CATEGORY_DEFAULT,
 * and a result travels as its enum's ordinal under "result".
 */
class BroadcastNotifier {
    /**
     * Prefix for the actions this class names itself; actions passed in by callers are used
     * exactly as given.
     */
    private static final String PACKAGE = "com.dralarix.urlreader.";
    private final LocalBroadcastManager mBroadcaster;

    BroadcastNotifier(Context context) {
        mBroadcaster = LocalBroadcastManager.getInstance(context);
    }

    private Intent intent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Receivers turn the ordinal back with SMB_RESULT.values(), so reordering the enum's constants
     * changes what a sent ordinal means.
     */
    private Intent intent(SMB_RESULT result, String action) {
        return intent(action).putExtra("result", result.ordinal());
    }

    void broadcastAction(String action) {
        mBroadcaster.sendBroadcast(intent(action));
    }

    /**
     * This action carries no package prefix, unlike ICONUPDATE, SYNC and SMBFILEOP.
     */
    void broadcastDirectoryRefresh() {
        broadcastAction("DIRECTORY_ACTION_REFRESH");
    }

    void broadcastPingAnswered() {
        broadcastAction(NetCompActivity.PING_ANSWERED);
    }

    void broadcastPingNoAnswer() {
        broadcastAction(NetCompActivity.PING_NOANSWER);
    }

    void broadcastUpdateIcon(DirParcel dirParcel, String id) {
        mBroadcaster.sendBroadcast(intent(PACKAGE + "ICONUPDATE").putExtra("dirParcel", dirParcel).putExtra("id", id));
    }

    void broadcastSync(SYNC_RESULT result) {
        // Same "result" key as the SMB_RESULT intents, but it holds a SYNC_RESULT ordinal; only
        // the SYNC action tells the two apart.
        mBroadcaster.sendBroadcast(intent(PACKAGE + "SYNC").putExtra("result", result.ordinal()));
    }

    void broadcastUri(SMB_RESULT result, String action, Uri uri, String mimeType) {
        // A null uri is sent as a null string extra rather than left out, so receivers must test
        // for null.
        mBroadcaster.sendBroadcast(intent(result, action)
                .putExtra("uri", uri == null ? null : uri.toString()).putExtra("mimeType", mimeType));
    }

    void broadcastSmb(SMB_RESULT result, String action) {
        mBroadcaster.sendBroadcast(intent(result, action));
    }

    void broadcastSmb(SMB_RESULT result, String action, String path) {
        mBroadcaster.sendBroadcast(intent(result, action).putExtra("path", path));
    }

    void broadcastSmb(SMB_RESULT result, String action, String path, String id) {
        mBroadcaster.sendBroadcast(intent(result, action).putExtra("path", path).putExtra("id", id));
    }

    void broadcastSmb(SMB_RESULT result, String action, String path, String msg, String id) {
        mBroadcaster.sendBroadcast(intent(result, action).putExtra("path", path).putExtra("msg", msg).putExtra("id", id));
    }

    void broadcastSmb(SMB_RESULT result, String action, DirParcel dirParcel) {
        mBroadcaster.sendBroadcast(intent(result, action).putExtra("dirParcel", dirParcel));
    }

    void broadcastSmb(SMB_RESULT result, String action, String path, DirParcel dirParcel) {
        mBroadcaster.sendBroadcast(intent(result, action).putExtra("path", path).putExtra("dirParcel", dirParcel));
    }

    void broadcastSmb(SMB_RESULT result, String action, FileInfo fileInfo, String id) {
        mBroadcaster.sendBroadcast(intent(result, action).putExtra("fileInfo", fileInfo).putExtra("id", id));
    }

    /**
     * sizePasted is put as a long, so receivers must read it with getLongExtra.
     */
    void broadcastSmb(SMB_RESULT result, String action, long sizePasted, String id) {
        mBroadcaster.sendBroadcast(intent(result, action).putExtra("sizePasted", sizePasted).putExtra("id", id));
    }

    void broadcastFinishPaste(SMB_RESULT result, String action, String id) {
        mBroadcaster.sendBroadcast(intent(result, action).putExtra("id", id));
    }

    void broadcastSmbFileInfos(SMB_RESULT result, ArrayList<FileInfo> fileInfos) {
        // The list travels as a parcelable list extra; an empty list still sends the broadcast.
        mBroadcaster.sendBroadcast(intent(result, PACKAGE + "SMBFILEOP").putParcelableArrayListExtra("fileInfos", fileInfos));
    }
}

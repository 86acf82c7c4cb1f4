/*
 * Lets the user browse one SMB server: the whole known directory tree lives in
 * GlobalApp.mDirParcel, GlobalApp.mNetPath names the current node, and displayDirectory is rebuilt
 * from the two as a shallow copy. Each user action starts an SmbFileTask through UEThreadManager,
 * tagged with mId. The result comes back as a broadcast, which NetStateReceiver routes to
 * handleOpenShare, handleOpenDir, handleFileOp, handleOpenFile or the drawer tree mDirTree.
 * Navigation shows the cached node at once when it is populated and then always asks for a fresh
 * listing. Cache files are merged in after the share result arrives and written back on pause and
 * after each listing.
 */
package com.dralarix.urlreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.UUID;

/*
NetworkActivity.java (NetworkActivity)

Browses an SMB server's shares and directories.  Directory data is kept in GlobalApp.mDirParcel and
shown through shallow copies (DirParcel.getShallowCopy) in displayDirectory.  Listing and file operations
run asynchronously through UEThreadManager and report back through broadcasts handled by NetStateReceiver.

Share and tree data are cached to files so that reopening a share can show the known directories right away.
 */

public class NetworkActivity extends DirectoryActivity<NetDirTree, NetworkActivity.NetStateReceiver>
{
    /**
     * Serves as the root of every tree path ("//" + mServerName) and as part of both cache file
     * names; getDirsFromPath also relies on its length.
     */
    String mServerName;
    /**
     * The connection fields come from the launching intent and are joined with "/" into the share
     * request; all but mShare are kept in the saved state.
     */
    private String mServerIp;
    private String mShare;
    private String mUser;
    private String mPass;
    static final String TAG = "NetAct";

    /**
     * Set by validatePath when it can show a cached, populated node; onUEDraw clears it and starts
     * one more listing of the displayed path.
     */
    private boolean mValidate = false;
    /**
     * Set by readShare even when no cache file exists or reading fails, and restored from saved
     * state; until then saveShare does nothing.
     */
    private boolean mShareRead = false;

    protected void onCreate(Bundle savedInstanceState)
    {
        mLayout = R.layout.activity_network;
        super.onCreate(savedInstanceState);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // GlobalApp.mNetPath outlives this activity; only when it is null does the home path saved
        // by setHome take its place.
        if (GlobalApp.mNetPath == null)
            GlobalApp.mNetPath = pref.getString("share", null);

        // After recreation the in-memory tree is reused and no share request is sent; openDir
        // falls back to a blank server root if the saved path is no longer in the tree. mShare is
        // not in the saved state, so it stays null until openFileOrDir or a SUCCESS_OPEN_SHARE
        // result sets it.
        if (savedInstanceState != null)
        {
            mServerName = savedInstanceState.getString("serverName");
            mServerIp = savedInstanceState.getString("serverIp");
            mUser = savedInstanceState.getString("user");
            mPass = savedInstanceState.getString("pass");
            mShareRead = savedInstanceState.getBoolean("shareRead");

            mDirTree = (NetDirTree) getFragmentManager().getFragment(savedInstanceState, "DirTreeFragment");
            openDir(GlobalApp.mNetPath);
        }
        else
        {
            displayDirectory = GlobalApp.mDirParcel = new DirParcel("");  // dummy directory until the share task returns

            mDirTree = (NetDirTree) getFragmentManager().findFragmentById(R.id.left_drawer);

            Intent intent = getIntent();
            mServerName = intent.getStringExtra("computer_name");
            mServerIp = intent.getStringExtra("computer_ip");
            mShare = intent.getStringExtra("share");
            mUser = intent.getStringExtra("user");
            mPass = intent.getStringExtra("pass");
            if (mShare == null)
                mShare = "";
            setProgressVisibility(View.VISIBLE);
            // The request packs the fields as "server/ip/user/pass/share/^", with an empty share
            // segment when none was given; the reply arrives as an SMBSHARE broadcast.
            UEThreadManager.startSmbFileTask(mServerName + "/" + mServerIp + "/" + mUser + "/" + mPass + "/" + mShare + "/^", SmbFileTask.ACTION.ACTION_GET_SHARE, null, mId);
        }

        // The drawer tree is tagged with the same id as this activity's tasks.
        mDirTree.setId(mId);
        mStateReceiver = new NetStateReceiver();
        // Each action named here is dispatched by NetStateReceiver.onReceive.
        RegisterReceiver("com.dralarix.urlreader.SMBFAILED", "com.dralarix.urlreader.SMBCOMPLETE", "com.dralarix.urlreader.SMBSHARE", "com.dralarix.urlreader.DIRPOPSHARE", "com.dralarix.urlreader.DIRPOPLEVEL", "com.dralarix.urlreader.SMBFILEOP", "com.dralarix.urlreader.DIRPOPCHILD", "com.dralarix.urlreader.DIRVALIDATE", "com.dralarix.urlreader.EXITAPP");
        showStorageReadWritePermissions();
    }

    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("serverName", mServerName);
        savedInstanceState.putString("serverIp", mServerIp);
        savedInstanceState.putString("user", mUser);
        savedInstanceState.putString("pass", mPass);
        savedInstanceState.putBoolean("shareRead", mShareRead);
        // The tree fragment is stored by reference so onCreate can get it back with getFragment.
        getFragmentManager().putFragment(savedInstanceState, "DirTreeFragment", mDirTree);
    }

    public void onPause()
    {
        super.onPause();
        saveShare();  // Saves updated 'Populated' flags whenever the user leaves the activity.
    }

    /**
     * Paths have the form "//srv/share/dir". For "//srv" the last slash is at index 1, so the
     * activity finishes. For "//srv/share/a" the parent is "//srv/share".
     */
    public void onBackPressed()
    {
        cancel();
        int slashpos = displayDirectory.getPath().lastIndexOf('/');
        if (slashpos == -1 || slashpos < 2)  // get out of here.
        {
            finish();
            // A null mId makes NetStateReceiver ignore every later broadcast.
            mId = null;
            return;
        }
        String path = displayDirectory.getPath();
        String prev = displayDirectory.getPath().substring(0, slashpos);
        boolean populated = false;
        try
        {
            // getDirFromRoot throws when the parent is not in the tree; populated then stays
            // false, so the spinner is shown and the listing below still goes out.
            populated = DirParcel.getDirFromRoot(GlobalApp.mDirParcel, prev).isPopulated();
            displayDirectory = DirParcel.getShallowCopy(GlobalApp.mDirParcel, prev);
            if (populated)
            {
                GlobalApp.mNetPath = prev;
                invalidate();
            }
        }
        catch (Exception ignored) {}
        if (!populated)
            setProgressVisibility(View.VISIBLE);
        // The fresh id makes handleOpenDir drop SUCCESS_OPEN_DIR results from listings requested
        // before this point, since their id no longer matches.
        mId = UUID.randomUUID().toString();
        UEThreadManager.startSmbFileTask(prev, SmbFileTask.ACTION.ACTION_LIST_DIRECTORIES, null, mId);
        // The tree is given the path being left, not the parent.
        mDirTree.back(path);
    }

    /**
     * Relists the current path even when it is already populated; the spinner stays until the
     * OPENDIR result is handled.
     */
    public void onRefresh()
    {
        super.onRefresh();
        setProgressVisibility(View.VISIBLE);
        UEThreadManager.startSmbFileTask(displayDirectory.getPath(), SmbFileTask.ACTION.ACTION_LIST_DIRECTORIES, null, mId);
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        mMenu = R.menu.menu_main;
        return super.onPrepareOptionsMenu(menu);
    }

    public void onUEDraw()
    {
        super.onUEDraw();
        // "//null" is exactly what "//" + mServerName gives when mServerName is null, so that path
        // is not shown as a title.
        if (displayDirectory != null && !displayDirectory.getPath().equals("//null"))
            setTitle(displayDirectory.getPath());
        if (mValidate)  // re-list the validated directory
        {
            mValidate = false;
            UEThreadManager.startSmbFileTask(displayDirectory.getPath(), SmbFileTask.ACTION.ACTION_LIST_DIRECTORIES, null, mId);
        }
    }

    /**
     * The node is always taken again from GlobalApp.mNetPath, so callers must set that path first;
     * a direct assignment to displayDirectory survives only if the lookup throws. In that case
     * super.invalidate is skipped as well.
     */
    void invalidate()
    {
        // Safety net: this can be called before the directory data has been populated.
        try
        {
            displayDirectory = DirParcel.getShallowCopy(GlobalApp.mDirParcel, GlobalApp.mNetPath);
            onSearchTextChanged();  // if the user is searching then reset the listview
            super.invalidate();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * The drawer tree is given mId again after the base class has cancelled.
     */
    void cancel()
    {
        super.cancel();
        mDirTree.setId(mId);
    }

    /**
     * Splits GlobalApp.mNetPath after its leading slashes: the first segment goes to the toolbar
     * and the rest to the text view. For "//srv" no slash remains, so the toolbar shows "srv" and
     * the text view shows "/".
     */
    void setTitle()
    {
        String netPath = GlobalApp.mNetPath;
        if (TextUtils.isEmpty(netPath))
            return;
        while (netPath.startsWith("/"))   // strip off the leading slashes
        {
            netPath = netPath.substring(1);
        }
        int slash = netPath.indexOf("/");
        String share;
        String path;

        if (slash != -1)
        {
            share = netPath.substring(0, slash);
            // The remainder must not be empty. With "srv/d", length 5 is greater than 3 + 1, so
            // the path shows as "d"; "srv/" shows as "/".
            path = netPath.length() > slash + 1 ? netPath.substring(slash + 1) : "";

        }
        else
        {
            path = "";
            share = netPath;
        }
        if (path.length() == 0)
            path = "/";
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(share);
        TextView textView = findViewById(R.id.textView);
        textView.setText(path);
    }

    /**
     * Writes the tree cache first, then the subtree under "//server/share" to
     * "~server_share.cache".
     */
    void saveShare()
    {
        if (!mShareRead)
            return;  // The share cache is only saved once it has been read.
        saveTree();
        if (GlobalApp.mDirParcel == null)
            return;
        // The "" dummy root set in onCreate, or any root not starting with "//", is never written.
        if (GlobalApp.mDirParcel.getPath().length() == 0)
            return;
        if (!GlobalApp.mDirParcel.getPath().startsWith("//"))
            return;

        DirParcel savePdl = null;
        try
        {
            // getDirByPath throws when the share node is missing, and then nothing more is
            // written.
            savePdl = GlobalApp.mDirParcel.getDirByPath("//" + mServerName + "/" + mShare);
        }
        catch (Exception e)
        {
            return;
        }
        GlobalApp.saveParcel("~" + mServerName + "_" + mShare + ".cache", savePdl);
    }

    /**
     * Writes the drawer tree to one cache file per server, under the same non-empty "//" path rule
     * as saveShare.
     */
    void saveTree()
    {
        if (GlobalApp.mDirParcelTree == null)
            return;
        if (GlobalApp.mDirParcelTree.getPath().length() == 0)
            return;
        if (!GlobalApp.mDirParcelTree.getPath().startsWith("//"))
            return;
        GlobalApp.saveParcel("~" + mServerName + "~tree.cache", GlobalApp.mDirParcelTree);
    }

    /**
     * Merges the cached tree into the freshly received one. Each top-level child takes the cached
     * node of the same path through setDirs, along with its populated flag. Children not in the
     * cache make getDirByPath throw and are left as received.
     */
    void readTree()
    {
        DirParcel treePdl = GlobalApp.readParcel("~" + mServerName + "~tree.cache", DirParcel.CREATOR);
        if (treePdl == null)
            return;
        // Returns at once if copyDirParcel has not produced a tree yet.
        if (GlobalApp.mDirParcelTree == null)
            return;
        for (int i = 0; i < GlobalApp.mDirParcelTree.getChildLength(); i++)
        {
            try
            {
                DirParcel ref = GlobalApp.mDirParcelTree.getChild(i);
                DirParcel newRef = treePdl.getDirByPath(ref.getPath());
                ref.setDirs(newRef);
                ref.isPopulated(newRef.isPopulated());
            }
            catch (Exception ignored) {}
        }
    }

    /*
    Reads the cached directories of the current share and puts them under the share's node,
    so the share's known children are shown again when it is reopened.
     */
    void readShare()
    {
        try
        {
            DirParcel savePdl = GlobalApp.readParcel("~" + mServerName + "_" + mShare + ".cache", DirParcel.CREATOR);
            if (savePdl != null)
            {
                // Throws when the share is not in the tree; the message is logged and nothing is
                // merged.
                DirParcel ref = GlobalApp.mDirParcel.getDirByPath("//" + mServerName + "/" + mShare);
                ref.setDirs(savePdl);
                // The share is marked populated so openFileOrDir and validatePath can show it
                // without waiting for the listing.
                ref.isPopulated(true);
            }
        }
        catch (Exception e)
        {
            GlobalApp.log(TAG, 1, e.getMessage());
        }
        mShareRead = true;
    }

    // Sets the display directory by string path, or falls back to an empty tree for the server
    boolean openDir(String path)
    {
        // GlobalApp.mNetPath is assigned before the empty check, so an empty path is stored as is
        // and false is returned.
        GlobalApp.mNetPath = path;
        if (TextUtils.isEmpty(path))
            return false;
        // When the path cannot be resolved, or resolves to an unpopulated node, the whole
        // in-memory tree is replaced by an empty server root.
        if (!setDisplayDirectoryByPath(path))
        {
            GlobalApp.mNetPath = "//" + mServerName;
            GlobalApp.mDirParcel = new DirParcel(GlobalApp.mNetPath);  // puts in a blank one.  The asynch call will get everything
        }
        invalidate();
        return true;
    }

    /**
     * Walks down from the root one segment at a time. For "//srv/share/a" the dirs are
     * ["share","a"], and it looks up "//srv/share" and then "//srv/share/a". Any miss throws and
     * the method returns false. A path of just "//srv" yields no dirs and so resolves to the root.
     */
    boolean setDisplayDirectoryByPath(String path)
    {
        try
        {
            String[] dirs = getDirsFromPath(path);
            if (dirs == null)
                return false;

            String currPath = "//" + mServerName;
            DirParcel currentRefParcel = GlobalApp.mDirParcel;
            for (String dir : dirs)
            {
                currPath = currPath + "/" + dir;
                currentRefParcel = currentRefParcel.getDirByPath(currPath);
            }
            displayDirectory = DirParcel.getShallowCopy(GlobalApp.mDirParcel, currentRefParcel.getPath());
            // displayDirectory has already been replaced by this point, even when false is
            // returned.
            if (!displayDirectory.isPopulated())
                return false;

            GlobalApp.mNetPath = path;
            hideSearch();
            invalidate();
            return true;
        }
        catch (IndexOutOfBoundsException e)
        {
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    void openFileOrDir(int position)
    {
        // Known data in GlobalApp.mDirParcel is shown right away; a listing task refreshes it.
        DirParcel selected = getDisplayDirectory().getChild(position);
        // With the leading "//" cut, "//srv/share/a" splits into ["srv","share","a"], so index 1
        // is always the share name.
        String[] spl = selected.getPath().substring(2).split("/");
        mShare = spl[1];
        // A split of length two means the item is a share itself, so its cached directories are
        // merged in on the first share opened.
        if (!mShareRead && spl.length == 2)
            readShare();

        if (!selected.isDirectory())
        {
            setProgressVisibility(View.VISIBLE);
            // Files are not listed; the opened result comes back as SMBCOMPLETE and is handled by
            // handleOpenFile.
            UEThreadManager.startSmbFileTask(selected.getPath(), SmbFileTask.ACTION.ACTION_OPEN_FILE, null, mId);
            return;
        }

        // Pending basic tasks are cancelled before the new listing is requested.
        UEThreadManager.cancelBasic();
        boolean populated = false;
        try
        {
            // A throw here leaves populated false; the spinner is shown and only the listing fills
            // the view.
            populated = DirParcel.getDirFromRoot(GlobalApp.mDirParcel, selected.getPath()).isPopulated();
            displayDirectory = DirParcel.getShallowCopy(GlobalApp.mDirParcel, selected.getPath());
            if (populated)
            {
                GlobalApp.mNetPath = displayDirectory.getPath();
                invalidate();
            }
        }
        catch (Exception ignored) {}

        if (!populated)
            setProgressVisibility(View.VISIBLE);
        // The listing is always requested, even for a populated node, so the shown data is
        // refreshed.
        UEThreadManager.startSmbFileTask(selected.getPath(), SmbFileTask.ACTION.ACTION_LIST_DIRECTORIES, null, mId);
    }

    /*
    Creates placeholder DirParcel nodes for the path where they are missing.  The UI is populated with the
    known data, then an async listing gets the children.
     */
    void validatePath(String path)
    {
        if (TextUtils.isEmpty(path))
            return;

        // Fewer than three characters cannot hold "//" plus a server name.
        if (path.length() < 3)
            return;

        try
        {
            String[] dirs = getDirsFromPath(path);
            if (dirs == null)
                return;

            String currPath = "//" + mServerName;
            DirParcel currentRefParcel = GlobalApp.mDirParcel;

            // Create the DirParcel data as needed
            for (String dir : dirs)
            {
                currPath = currPath + "/" + dir;
                try
                {
                    // The first missing segment throws here. Every later segment is also missing
                    // under the new node, so the rest of the path is built as a chain of new
                    // nodes.
                    currentRefParcel = currentRefParcel.getDirByPath(currPath);
                }
                catch (Exception e)
                {
                    DirParcel newParcel = new DirParcel(currPath);
                    // Placeholders are marked as directories so they open as folders; they are not
                    // marked populated here.
                    newParcel.isDirectory(true);
                    currentRefParcel.add(newParcel);
                    currentRefParcel = newParcel;
                }
            }
            // displayDirectory is just a shallow copy for displaying data
            displayDirectory = DirParcel.getShallowCopy(GlobalApp.mDirParcel, currentRefParcel.getPath());

            boolean populated = false;
            // Only a node already populated is shown at once; onUEDraw then starts a second
            // listing because mValidate is set.
            if (currentRefParcel.isPopulated())
            {
                populated = true;
                GlobalApp.mNetPath = displayDirectory.getPath();
                mValidate = true;
                invalidate();
            }
            if (!populated)
                setProgressVisibility(View.VISIBLE);
            // The request uses the path as given, not the resolved node's path.
            UEThreadManager.startSmbFileTask(path, SmbFileTask.ACTION.ACTION_LIST_DIRECTORIES, null, mId);
        }
        catch (Exception e)
        {
        }
    }

    // Strips the leading "//server/" and splits the rest of the path
    String[] getDirsFromPath(String path)
    {
        if (path == null)
            return null;
        // The path must start with "//" + mServerName + "/". For "//srv/a/b" the cut is 3 + 3 = 6,
        // giving ["a","b"]. "//srv/" gives [""], and the server itself, "//srv", gives none.
        if (path.length() < 4)
            return null;
        // Only the length of mServerName is used; the characters of the prefix are not compared.
        if (path.length() <= mServerName.length() + 2)
            return new String[0];

        path = path.substring(mServerName.length() + 3);
        return path.split("/");
    }

    @Override
    void newText(String name)
    {
        if (TextUtils.isEmpty(name))
        {
            Toast.makeText(this, "Name required.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The new file is placed in the directory on screen; success comes back as
        // SUCCESS_CREATE_FILE in handleFileOp.
        UEThreadManager.startSmbFileTask(displayDirectory.getPath() + "/" + name, SmbFileTask.ACTION.ACTION_NEWFILE, null, mId);
    }

    @Override
    void newFolder(String name)
    {
        if (TextUtils.isEmpty(name))
        {
            Toast.makeText(this, "Name required.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The reply is SUCCESS_CREATE_DIR or ERROR_DIR_CREATE, handled in handleFileOp.
        UEThreadManager.startSmbFileTask(displayDirectory.getPath() + "/" + name, SmbFileTask.ACTION.ACTION_NEWDIR, null, mId);
    }

    @Override
    void delete()
    {
        // dirSelected holds the chosen items as its children, so a selection with no children
        // counts as nothing selected.
        if (dirSelected == null || dirSelected.getChildLength() == 0)
        {
            Toast.makeText(this, "Nothing selected to delete.", Toast.LENGTH_SHORT).show();
            return;
        }
        UEThreadManager.startSmbFileTask(displayDirectory.getPath(), SmbFileTask.ACTION.ACTION_DELETE, dirSelected, mId);
    }

    @Override
    void renameFile(DirParcel file, String name)
    {
        if (TextUtils.isEmpty(name))
        {
            Toast.makeText(this, "You must enter a new mName.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The new path is built under the displayed directory and passed as a DirParcel beside the
        // source path.
        String newName = displayDirectory.getPath() + "/" + name;
        DirParcel newFile = new DirParcel(newName);
        UEThreadManager.startSmbFileTask(file.getPath(), SmbFileTask.ACTION.ACTION_RENAME, newFile, mId);
    }

    @Override
    void setHome()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Read back by onCreate when GlobalApp.mNetPath is null.
        editor.putString("share", displayDirectory.getPath());
        editor.apply();
    }

    @Override
    void setSyncFolder()
    {
        boolean hadOne = false;
        // Only the first selected sync entry takes the path.
        for (SyncParcel parcel : GlobalApp.mSyncParcel.mSyncParcels)
        {
            if (parcel.mSelected)
            {
                hadOne = true;
                parcel.mNetPath = getDisplayDirectory().getPath();
                break;
            }
        }
        if (!hadOne)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // With no entry selected, OK gives the path to the first entry and saves again; Cancel
            // changes nothing.
            alert.setTitle(R.string.title_sync_notselected).setMessage(R.string.message_sync_notselected).setPositiveButton(R.string.ok, (dialog, which) ->
            {
                GlobalApp.mSyncParcel.mSyncParcels.get(0).mNetPath = getDisplayDirectory().getPath();
                GlobalApp.saveParcel("~sync.cache", GlobalApp.mSyncParcel);
                dialog.cancel();
            }).setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.cancel()).show();
        }
        // This save runs at once, before the dialog is answered.
        GlobalApp.saveParcel("~sync.cache", GlobalApp.mSyncParcel);
    }

    @Override
    void showInfo()
    {
        if (dirSelected == null || dirSelected.getChildLength() == 0)
        {
            Toast.makeText(this, "Nothing selected.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The reply is SUCCESS_INFO, which hands the file info list to the showInfo overload.
        UEThreadManager.startSmbFileTask(displayDirectory.getPath(), SmbFileTask.ACTION.ACTION_INFO, dirSelected, mId);
    }

    @Override
    void doPaste()
    {
        if (dirSelected == null || dirSelected.getChildLength() == 0)
        {
            Toast.makeText(this, "Nothing selected to paste.", Toast.LENGTH_SHORT).show();
            return;
        }
        // mCut picks between a move and a copy of the selection into the displayed directory.
        SmbFileTask.ACTION action = mCut ? SmbFileTask.ACTION.ACTION_CUT : SmbFileTask.ACTION.ACTION_PASTE;
        // The task is kept in GlobalApp.mSmbFileTask.
        GlobalApp.mSmbFileTask = UEThreadManager.startSmbFileTask(displayDirectory.getPath(), action, dirSelected, mId);
    }

    void handleOpenShare(Intent intent)
    {
        // A missing "result" extra decodes as FAILURE, which matches no case here, so nothing
        // changes.
        SMB_RESULT result = SMB_RESULT.valueOf(intent.getIntExtra("result", SMB_RESULT.FAILURE.ordinal()));
        switch (result)
        {
            case SUCCESS:
            {
                // The received parcel replaces the whole tree; readTree then overlays cached
                // directory data onto the copy made by copyDirParcel.
                GlobalApp.mDirParcel = intent.getParcelableExtra("dirParcel");
                GlobalApp.copyDirParcel();
                readTree();
                GlobalApp.mNetPath = GlobalApp.mDirParcel.getPath();
                invalidate();
                mDirTree.prepareListData(GlobalApp.mDirParcelTree);
                setProgressVisibility(View.GONE);
            }
            break;

            case ERROR_PERMISSIONS:   // falls through to NOT_FOUND
                Toast.makeText(getNetworkActivity(), "Check username/password.", Toast.LENGTH_SHORT).show();
            case NOT_FOUND:
            {
                setProgressVisibility(View.GONE);
                // The caller gets RESULT_NOT_FOUND for permission or not-found failures, and
                // RESULT_FAILED for share errors.
                getNetworkActivity().setResult(NetCompActivity.RESULT_NOT_FOUND, new Intent());
                finish();
                // A null mId stops the receiver from handling broadcasts still in flight for this
                // finishing activity.
                mId = null;
            }
            break;

            case ERROR_SHARE:
            {
                setProgressVisibility(View.GONE);
                getNetworkActivity().setResult(NetCompActivity.RESULT_FAILED, new Intent());
                finish();
                mId = null;
            }
            break;

            case SUCCESS_OPEN_SHARE:
            {
                GlobalApp.mDirParcel = intent.getParcelableExtra("dirParcel");
                // The share name comes from the result, so the cache file read next matches the
                // share that was opened.
                mShare = intent.getStringExtra("path");
                GlobalApp.copyDirParcel();
                readTree();
                try
                {
                    // Shows the share node first; a saved GlobalApp.mNetPath takes over if it
                    // resolves. Any throw, from a missing share or a stale path, drops back to the
                    // root.
                    displayDirectory = GlobalApp.mDirParcel.getDirByPath("//" + mServerName + "/" + mShare);
                    readShare();
                    if (GlobalApp.mNetPath != null)
                        displayDirectory = DirParcel.getShallowCopy(GlobalApp.mDirParcel, GlobalApp.mNetPath);
                }
                catch (Exception e)
                {
                    displayDirectory = GlobalApp.mDirParcel;
                }
                setProgressVisibility(View.GONE);
                if (displayDirectory != null)
                    GlobalApp.mNetPath = displayDirectory.getPath();
                invalidate();
                mDirTree.prepareListData(GlobalApp.mDirParcelTree);
                if (GlobalApp.mNetPath != null)
                    validatePath(GlobalApp.mNetPath);  // validates the GlobalApp.mNetPath, but needs tree
            }
            break;
        }
    }

    void handleOpenDir(Intent intent, Context context)
    {
        SMB_RESULT result = SMB_RESULT.valueOf(intent.getIntExtra("result", SMB_RESULT.FAILURE.ordinal()));
        switch (result)
        {
            case SUCCESS_OPEN_DIR:
            {
                // GlobalApp.mDirParcel is complete at this point with any additional data.
                if (!mId.equals(intent.getStringExtra("id")))
                    return;
                // The path from the result becomes current, and invalidate rebuilds
                // displayDirectory from it.
                GlobalApp.mNetPath = intent.getStringExtra("path");
                hideSearch();
                invalidate();
                mDirTree.setListData(displayDirectory);

                DirParcel dirParcel = DirParcel.getShallowCopy(GlobalApp.mDirParcel, displayDirectory.getPath());
                // Icon loading starts at index 0 of a separate shallow copy, so later changes to
                // displayDirectory do not affect it.
                UEThreadManager.startGetIconsTask(dirParcel, 0, mId);  // Precache icons Asynch
                setProgressVisibility(View.GONE);
                // Does nothing until readShare has set mShareRead.
                saveShare();  // Saves the updated tree and the updated share
            }
            break;

            case ERROR_OPENING_SHARE:
                setProgressVisibility(View.GONE);
                Toast.makeText(context, "Error opening directory.", Toast.LENGTH_SHORT).show();
                break;

            case ERROR_NOT_DIR:
                setProgressVisibility(View.GONE);
                Toast.makeText(context, "Not a directory.", Toast.LENGTH_SHORT).show();
                break;

            case ERROR_NO_CONNECTION:
                setProgressVisibility(View.GONE);
                Toast.makeText(context, "No connection.", Toast.LENGTH_SHORT).show();
                break;

            case ERROR_PATH:
                setProgressVisibility(View.GONE);
                Toast.makeText(context, "Path error.", Toast.LENGTH_SHORT).show();
                break;

            // Only the spinner is hidden; no message is shown.
            case ERROR_DIR_COMPUTER:
                setProgressVisibility(View.GONE);
                break;

            case FAILURE:
                setProgressVisibility(View.GONE);
                Toast.makeText(context, intent.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
                break;

            default:
            {
                setProgressVisibility(View.GONE);
                Toast.makeText(context, "Opening directory failed.", Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }

    void handleFileOp(Intent intent, Context context)
    {
        SMB_RESULT result = SMB_RESULT.valueOf(intent.getIntExtra("result", SMB_RESULT.FAILURE.ordinal()));
        switch (result)
        {
            case FAILURE:
                Toast.makeText(context, "Failure on network file.", Toast.LENGTH_SHORT).show();
                break;

            case SUCCESS_CREATE_DIR:
            // Each returned child is added under the node at the path displayed when the result
            // arrives; a path no longer in the tree is skipped.
            case SUCCESS_CREATE_FILE:   // Add the created items to the global DirParcel so everything can be refreshed without a new listing
            {
                DirParcel newShallows = intent.getParcelableExtra("dirParcel");
                for (int i = 0; i < newShallows.getChildLength(); i++)
                {

                    try
                    {
                        DirParcel.getDirFromRoot(GlobalApp.mDirParcel, displayDirectory.getPath()).add(newShallows.getChild(i));
                    }
                    catch (Exception ignored) {}
                }
            }
            break;

            case SUCCESS_INFO:
            {
                showInfo(intent.getParcelableArrayListExtra("fileInfos"));
            }
            break;

            case SUCCESS_DELETE:
            {
                DirParcel deletes = intent.getParcelableExtra("dirParcel");
                for (int i = 0; i < deletes.getChildLength(); i++)
                {
                    try
                    {
                        // Each child is removed from the node named by the returned parcel's own
                        // path, and misses are ignored.
                        DirParcel.getDirFromRoot(GlobalApp.mDirParcel, deletes.getPath()).removeDirByPath(deletes.getChild(i).getPath());
                    }
                    catch (Exception ignored) {}
                }
            }
            break;

            case ERROR_FILE_CREATE:
                Toast.makeText(context, "Failed to create file.", Toast.LENGTH_SHORT).show();
                break;

            case ERROR_DIR_CREATE:
                Toast.makeText(context, "Failed to create folder.", Toast.LENGTH_SHORT).show();
                break;

            case ERROR_DELETE:
                Toast.makeText(context, "Error deleting file(s).", Toast.LENGTH_SHORT).show();
                break;

            case ERROR_RENAME:
                Toast.makeText(context, "Error renaming file.", Toast.LENGTH_SHORT).show();
                break;

            case ROOT:
                Toast.makeText(context, "File operations not allowed on root.", Toast.LENGTH_SHORT).show();
                break;

            case ERROR_INFO:
                Toast.makeText(context, "Error getting info", Toast.LENGTH_SHORT).show();
                break;
        }
        // Create folder, create file, delete
        clearSelections();
        dirSelected = null;
        invalidate();
        setProgressVisibility(View.GONE);
    }

    void handleOpenFile(Intent intent, Context context)
    {
        // Fired when a network file has been opened
        SMB_RESULT result = SMB_RESULT.valueOf(intent.getIntExtra("result", SMB_RESULT.FAILURE.ordinal()));
        switch (result)
        {
            // The URI opens with a plain view intent and no chooser; a failure to start is logged
            // with code 4.
            case SUCCESS_URL:
            {
                try
                {
                    Uri url = Uri.parse(intent.getStringExtra("uri"));
                    Intent newIntent = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(newIntent);
                }
                catch (Exception e)
                {
                    GlobalApp.log(TAG, 4, e.getMessage());
                }
                setProgressVisibility(View.GONE);
            }
            break;

            case SUCCESS_URI:
            {
                try
                {
                    Uri url = Uri.parse(intent.getStringExtra("uri"));
                    String mimeType = intent.getStringExtra("mimeType");
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, url);
                    // Read permission is granted so the chosen viewer can open this URI; a failure
                    // is logged with code 5.
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    viewIntent.setDataAndType(url, mimeType);
                    startActivity(Intent.createChooser(viewIntent, "Open file..."));
                }
                catch (Exception e)
                {
                    GlobalApp.log(TAG, 5, e.getMessage());
                }
                setProgressVisibility(View.GONE);
            }
            break;

            // The same chooser is shown without the read permission flag; a failure is logged with
            // code 6.
            case SHOW_CHOOSER:
            {
                try
                {
                    Uri url = Uri.parse(intent.getStringExtra("uri"));
                    String mimeType = intent.getStringExtra("mimeType");

                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, url);
                    viewIntent.setDataAndType(url, mimeType);
                    startActivity(Intent.createChooser(viewIntent, "Open file..."));
                }
                catch (Exception e)
                {
                    GlobalApp.log(TAG, 6, e.getMessage());
                }
                setProgressVisibility(View.GONE);
            }
            break;
        }
    }

    NetworkActivity getNetworkActivity()
    {
        // Gives the handlers a typed reference to this activity.
        return this;
    }

    /**
     * An inner class, so it reads and changes the activity's fields (mId, displayDirectory,
     * mDirTree) directly.
     */
    class NetStateReceiver extends StateReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            if (mId == null)  // i.e., this activity has been finished
                return;
            // The base receiver runs first for every action that gets past the mId check.
            super.onReceive(context, intent);

            switch (intent.getAction())
            {
                case "com.dralarix.urlreader.OPENDIR":
                    handleOpenDir(intent, context);
                    break;

                case "com.dralarix.urlreader.OPENDIRTREE":   // fired when a directory is clicked in the directory tree
                {
                    resetSearchSelections();
                    String path = intent.getStringExtra("path");
                    // Only paths on a server ("//" prefix) are built and listed through
                    // validatePath; other paths are ignored.
                    if (path.startsWith("//"))
                        validatePath(path);
                }
                break;

                case "com.dralarix.urlreader.SMBFAILED":
                    setProgressVisibility(View.GONE);
                    Toast.makeText(context, "Error reading file", Toast.LENGTH_SHORT).show();
                    break;

                case "com.dralarix.urlreader.SMBCOMPLETE":
                    handleOpenFile(intent, context);
                    break;

                case "com.dralarix.urlreader.SMBSHARE":
                    handleOpenShare(intent);
                    break;

                case "com.dralarix.urlreader.SMBFILEOP":
                    handleFileOp(intent, context);
                    break;

                case "com.dralarix.urlreader.DIRPOPSHARE":
                {
                    SMB_RESULT result = SMB_RESULT.valueOf(intent.getIntExtra("result", SMB_RESULT.FAILURE.ordinal()));
                    // The DIRPOP actions and DIRVALIDATE only forward their result or path to the
                    // drawer tree and leave displayDirectory as it is.
                    mDirTree.populateShares(result);
                }
                break;

                case "com.dralarix.urlreader.DIRPOPLEVEL":
                {
                    SMB_RESULT result = SMB_RESULT.valueOf(intent.getIntExtra("result", SMB_RESULT.FAILURE.ordinal()));
                    DirParcel newLevelNodes = intent.getParcelableExtra("dirParcel");
                    mDirTree.populateAcrossLevels(newLevelNodes, result);
                }
                break;

                case "com.dralarix.urlreader.DIRPOPCHILD":
                {
                    SMB_RESULT result = SMB_RESULT.valueOf(intent.getIntExtra("result", SMB_RESULT.FAILURE.ordinal()));
                    mDirTree.populateChild(result);
                }
                break;

                case "com.dralarix.urlreader.DIRVALIDATE":
                {
                    String path = intent.getStringExtra("path");
                    mDirTree.validateNode(path);
                }
                break;

                case "DIRECTORY_ACTION_REFRESH":
                    onRefresh();
                    break;
            }
        }
    }
}

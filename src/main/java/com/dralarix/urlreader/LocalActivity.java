/*
 * Browses the device's local file system in a grid with a directory tree drawer. It opens files
 * through a FileProvider chooser or as ".url" shortcuts, and creates, renames, deletes and
 * inspects entries. onCreate records the starting path and registers the receiver, but nothing is
 * listed until storage permission is confirmed in onRequestPermissionsResult or
 * permissionAlreadyGranted. openDir is the central step: it rebuilds displayDirectory, redraws,
 * and starts icon loading tagged with mId. setTitle() writes the shown path back into mPath, which
 * onRefresh and a recreated instance reopen.
 */
package com.dralarix.urlreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The type arguments bind this activity to the LocalDirTree drawer fragment and to the inner
 * LocalStateReceiver defined at the end.
 */
public class LocalActivity extends DirectoryActivity<LocalDirTree, LocalActivity.LocalStateReceiver> {

    private static final String TAG = "LocAct";
    /**
     * Path to reopen: taken from the saved bundle or the launching intent's "path" extra, and
     * overwritten by setTitle() with the path on screen.
     */
    String mPath;
    /**
     * Picks the branch taken once permission is known: reopen mPath as it was, or run the full
     * openLocal start-up.
     */
    private boolean mSavedInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mLayout = R.layout.activity_local;
        super.onCreate(savedInstanceState);

        // On recreation only the path is restored here, from the bundle key "path"; the listing
        // itself is rebuilt after the permission check.
        if(savedInstanceState != null) {
            mSavedInstance = true;
            mPath = savedInstanceState.getString("path");
        } else {
            mSavedInstance = false;
            // On a fresh start the drawer fragment is looked up by id, and the path comes from the
            // intent, which may be null; openLocal then falls back to a default.
            mDirTree = (LocalDirTree) getFragmentManager().findFragmentById(R.id.left_drawer);
            mPath = getIntent().getStringExtra("path");
        }

        // The receiver must exist before RegisterReceiver is called, since it is what gets
        // registered for the exit action.
        mStateReceiver = new LocalStateReceiver();
        RegisterReceiver("com.dralarix.urlreader.EXITAPP");

        // Loading is deferred to the permission outcome, so the first listing happens in one of
        // the two callbacks below and never directly in onCreate.
        showStorageReadWritePermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked; a denial or an empty result leaves the grid and
        // tree unloaded.
        if (requestCode == REQUEST_PERMISSION_READWRITE_STORAGE) {
            if(grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A restored instance reopens the saved path in both grid and tree; a fresh
                    // start lets openLocal choose a directory and then aligns the tree with
                    // whatever was opened.
                    if(mSavedInstance) {
                        openDir(mPath);
                        mDirTree.openDir(mPath);
                    } else {
                        openLocal();
                        mDirTree.initializeTree();
                        if(displayDirectory != null) {
                            mDirTree.openDir(displayDirectory.getPath());
                            mDirTree.scrollToTop();
                        }
                    }
                }
            }
        }
    }

    @Override
    void permissionAlreadyGranted() {
        if(mSavedInstance) {
            openDir(mPath);
            mDirTree.openDir(mPath);
        } else {
            openLocal();
            mDirTree.initializeTree();
            if(displayDirectory != null) {
                mDirTree.openDir(displayDirectory.getPath());
                mDirTree.scrollToTop();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves to the parent directory, not to a previous screen. Both null checks simply
        // ignore the press.
        if(displayDirectory == null) {
            GlobalApp.log(TAG, 8, "onBackPressed;displayDirectory=null");
            return;
        }

        if(displayDirectory.getPath() == null) {
            GlobalApp.log(TAG, 9, "onBackPressed;displayDirectory.getPath()=null");
            return;
        }

        String path = displayDirectory.getPath();

        int last = path.lastIndexOf('/');

        // A path with no slash or only a leading one closes the app through the exit broadcast.
        // For example, "/storage" gives last == 0 and exits, while "/storage/emulated/0" opens
        // "/storage/emulated".
        if(last == -1 || last == 0) {
            GlobalApp.closeApp(this, "com.dralarix.urlreader.EXITAPP");
        } else {
            String parentPath = path.substring(0, last);

            // A fresh mId is taken before openDir, so the icon task that openDir starts carries a
            // new id.
            mId = UUID.randomUUID().toString();
            openDir(parentPath);
            mGrid.sort();
            mGridView.invalidateViews();
            // The tree is given the directory just left rather than the parent, together with the
            // extra true argument.
            mDirTree.openDir(path, true);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu resource is chosen before the base class prepares the menu.
        mMenu = R.menu.menu_main;
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // After the base refresh, the listing is rebuilt from mPath, the path setTitle() last
        // recorded.
        openDir(mPath);
    }

    /**
     * Chooses the start directory in this order: mPath, then the saved home under "local2"
     * (written by setHome), then "/storage/emulated/0", then the app's own external files
     * directory. The last is used if the chosen path is missing or is not a directory.
     */
    private void openLocal() {
        String path = null;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        path = pref.getString("local2", null);

        File emulatedStorage = null;

        try {
            emulatedStorage = getExternalFilesDir(null);
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.failed_local_access), Toast.LENGTH_LONG).show();
            return;
        }

        // The app-specific external directory serves as the test that storage is reachable; if it
        // is null or missing, nothing is opened and a toast is shown.
        if (emulatedStorage != null && emulatedStorage.exists()) {

            if(mPath != null) {
                openDir(mPath);
                return;
            }

            if (TextUtils.isEmpty(path)) {
                path = "/storage/emulated/0";
            }

            File externalStorage = new File(path);

            if (externalStorage == null || !externalStorage.exists() || !externalStorage.isDirectory()) {
                externalStorage = emulatedStorage;
            }

            openDir(externalStorage.getPath());
        } else {
            Toast.makeText(this, getResources().getString(R.string.failed_local_access), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    boolean openDir(String path) {
        File directory = null;
        File[] files = null;

        if(TextUtils.isEmpty(path)) {
            return false;
        }

        directory = new File(path);

        if(!directory.exists() || !directory.isDirectory()) {
            return false;
        }

        files = directory.listFiles();

        if(files == null) {
            // "/storage/emulated" is usually not listable, so its only entry,
            // "/storage/emulated/0", is supplied by hand to keep internal storage reachable.
            if(path.equals("/storage/emulated")) {
                files = new File[1];
                files[0] = new File("/storage/emulated/0");
            } else {
                return true;
            }
        }

        // The old listing is replaced outright. Each child records whether it is a directory, its
        // modified time and its size, and files also get an icon URL looked up by name.
        displayDirectory = new DirParcel(path);

        for(File f : files) {
            DirParcel dirParcel = new DirParcel(f.getPath());
            dirParcel.isDirectory(f.isDirectory());

            if(!f.isDirectory()) {
                dirParcel.setIconUrl(GlobalApp.mIconDbase.getIconURL(dirParcel.getName()).url);
            }

            dirParcel.setLastModified(f.lastModified());
            dirParcel.setFileSize(f.length());

            displayDirectory.add(dirParcel);
        }

        setTitle(path);
        hideSearch();
        invalidate();

        // Icon tasks still running for the previous directory are cancelled before new ones start
        // at child index 0.
        UEThreadManager.cancelAllGetIconTasks();
        UEThreadManager.startGetIconsTask(displayDirectory, 0, mId);

        return true;
    }

    @Override
    void openFileOrDir(int selected) {
        // The full path is the current directory plus the selected child's name; selected is an
        // index into getDisplayDirectory()'s children.
        String filename = getDisplayDirectory().getPath() + "/" + getDisplayDirectory().getChild(selected).getName();

        // Directories are tried first, and the tree follows only when openDir succeeds; anything
        // else falls through to file handling.
        if(openDir(filename)) {
            mDirTree.openDir(filename);
            return;
        }

        File shortcutFile = new File(filename);

        if(!shortcutFile.exists()) {
            return;
        }

        // The ".url" test ignores case, so "Link.URL" is also read as a shortcut; every other file
        // is opened by its MIME type.
        if(filename.toLowerCase().endsWith(".url")) {
            if(!openURL(shortcutFile)) {
                Toast.makeText(this, "Couldn't open URL.", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                String mime;
                String extension;

                int last = filename.lastIndexOf('.');
                // A dot in a folder name is no extension.
                if(last == -1 || last < filename.lastIndexOf('/')) {
                    Toast.makeText(this, "File Type Unknown", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The extension is lowercased before the MIME lookup. For example, "/x/Photo.JPG"
                // gives "jpg".
                extension = filename.substring(last + 1).toLowerCase(Locale.getDefault());
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                Context context = this;
                String packageName = context.getApplicationContext().getPackageName();

                // The file is shared as a content URI under the authority packageName +
                // ".provider". FileProvider throws for files outside its configured roots, and the
                // catch below turns that into the toast.
                Uri shareUri = FileProvider.getUriForFile(context, packageName + ".provider", shortcutFile);

                Intent viewIntent = new Intent(Intent.ACTION_VIEW, shareUri);

                viewIntent.setDataAndType(shareUri, mime);
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Handlers are counted first, because starting an intent that nothing can handle
                // throws; the chooser is shown only when at least one activity matches.
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);

                if(list.size() > 0) {
                    startActivity(Intent.createChooser(viewIntent, "Open file..."));
                } else {
                    Toast.makeText(this, "Couldn't find program to open file.", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                GlobalApp.log(TAG, 1, e.getMessage());
                Toast.makeText(this, "Couldn't find program to open file.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true only when a view intent for the shortcut's URL was started. An unreadable file,
     * a missing section, an empty URL, or a failed start all return false.
     */
    private boolean openURL(File shortcutFile) {
        BoundedBufferedReader reader;
        String line;
        int step = 0;

        if(shortcutFile == null) {
            return false;
        }

        try {
            FileReader fReader = new FileReader(shortcutFile);
            reader = new BoundedBufferedReader(fReader);
        } catch (Exception e1) {
            GlobalApp.log(TAG, 2, e1.getMessage());
            return false;
        }

        try {
            // This reads a shortcut in INI form. Lines before "[InternetShortcut]" are ignored, and
            // the first "URL=" line inside that section is opened. Any other section header that comes
            // first ends the search with false. The file is closed on every way out.
            do {
                try {
                    line = reader.readLine();
                    if (line == null) {
                        return false;
                    }
                } catch (Exception e) {
                    GlobalApp.log(TAG, 3, e.getMessage());
                    return false;
                }

                if (line.contentEquals("[InternetShortcut]")) {
                    step = 1;
                } else if (step == 1) {
                    if (line.startsWith("URL=")) {
                        if(line.length() < 5) {
                            return false;
                        }
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(4))));
                        } catch (Exception e) {
                            Toast.makeText(this, "Couldn't find program to open file.", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        return true;
                    } else if (line.startsWith("[")) {
                        return false;
                    }
                }
            } while (line != null);
        } finally {
            try {
                reader.close();
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    @Override
    void newText(String filename) {
        File dfile;

        if(TextUtils.isEmpty(filename)) {
            Toast.makeText(this, "Name required.", Toast.LENGTH_SHORT).show();
            return;
        }

        if(displayDirectory == null || displayDirectory.getPath() == null) {
            Toast.makeText(this, "Error getting current directory.", Toast.LENGTH_LONG).show();
            GlobalApp.log(TAG, 10, "newText:Error getting current directory.");
            return;
        }

        String path = displayDirectory.getPath() + "/" + filename;
        dfile = new File(path);

        try {
            if(!dfile.createNewFile()) throw new Exception("File exists " + path);
        } catch(Exception e) {
            Toast.makeText(this, "File creation failed.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The new entry is appended without re-reading the directory, so only its path and
        // modified time are set, and it is not marked as a directory.
        DirParcel child = new DirParcel(path);
        child.setLastModified(dfile.lastModified());

        displayDirectory.add(child);

        // mFiltered is switched off around the sort and redraw and switched back on before
        // onSearchTextChanged() reapplies the current search.
        if(mFiltered) {
            mFiltered = false;
            mGrid.sort();
            mGridView.invalidateViews();
            mFiltered = true;
            onSearchTextChanged();
        }
        invalidate();
    }

    @Override
    void newFolder(String folderName) {
        if(TextUtils.isEmpty(folderName)) {
            Toast.makeText(this, "Name required.", Toast.LENGTH_SHORT).show();
            return;
        }

        String path = displayDirectory.getPath() + "/" + folderName;

        File directory = new File(path);
        boolean success = directory.mkdir();

        if(!success) {
            Toast.makeText(this, "Folder creation failed.", Toast.LENGTH_SHORT).show();
            return;
        }

        DirParcel dirParcel = new DirParcel(path);
        dirParcel.isDirectory(true);

        displayDirectory.add(dirParcel);
        validateDir();
        if(mFiltered) {
            mFiltered = false;
            mGrid.sort();
            mGridView.invalidateViews();
            mFiltered = true;
            onSearchTextChanged();
        }
        invalidate();
    }

    @Override
    void delete() {
        try {
            if (dirSelected == null || dirSelected.getChildLength() == 0) {
                Toast.makeText(this, "Nothing selected to delete.", Toast.LENGTH_SHORT).show();
                return;
            }

            for (int i = 0; i < dirSelected.getChildLength(); i++) {
                File dirObj = new File(dirSelected.getChild(i).getPath());

                if (!dirObj.exists()) {
                    Toast.makeText(this, dirSelected.getChild(i).getPath() + " not found.", Toast.LENGTH_SHORT).show();
                } else {
                    GlobalApp.deleteDir(dirObj);
                }
            }
        } catch (Exception e) {
            GlobalApp.log(TAG, 5, e.getMessage());
        } finally {
            clearSelections();

            dirSelected = null;
            validateDir();
        }
    }

    @Override
    void renameFile(DirParcel child, String newName) {
        if(TextUtils.isEmpty(newName)) {
            Toast.makeText(this, "You must enter a new mName.", Toast.LENGTH_SHORT).show();
            return;
        }
        String path = displayDirectory.getPath() + "/" + newName;

        File dirObj = new File(child.getPath());

        if(!dirObj.exists()) {
            Toast.makeText(this, "Can't find " + child.getPath(), Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (!dirObj.renameTo(new File(path))) {
                Toast.makeText(this, "Rename " + child.getPath() + " to " + path + " failed.", Toast.LENGTH_SHORT).show();
                return;
            } else {
                try {
                    DirParcel renamed = displayDirectory.getDirByPath(child.getPath());
                    renamed.setPath(path);
                    if(dispDirFiltered != null) {
                        DirParcel renamedF = dispDirFiltered.getDirByPath(child.getPath());
                        renamedF.setPath(path);
                    }
                } catch (Exception e) {
                    GlobalApp.log(TAG, 7, e.getMessage());
                }
            }
        }
    }

    @Override
    void setTitle() {
        String title = "";
        String[] pathParts;
        String path = displayDirectory.getPath();

        mPath = path;

        if(TextUtils.isEmpty(path)) {
            return;
        }

        // Drops the leading slash. For example, "/storage/emulated/0/Download" becomes
        // "storage/emulated/0/Download" and splits into four parts, giving the heading "Internal
        // Storage".
        title = path.substring(1);

        pathParts = title.split("/");

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // "/storage" alone yields one part, headed "Storage". A second component that matches
            // a known SD card's value, such as "/storage/XXXX", takes that card's name instead of
            // the raw folder name.
            if (pathParts.length == 1) {
                toolbar.setTitle("Storage");
            } else if (pathParts.length > 1 && !TextUtils.isEmpty(pathParts[1])) {
                if (pathParts[1].equals("emulated")) {
                    toolbar.setTitle("Internal Storage");
                } else {
                    toolbar.setTitle(pathParts[1]);
                }

                if(GlobalApp.sdcards != null) {
                    for (KeyValueParcel card : GlobalApp.sdcards) {
                        if (card.getValue().equals("/" + pathParts[0] + "/" + pathParts[1])) {
                            toolbar.setTitle(card.getName());
                            break;
                        }
                    }
                }
            }
        }

        String subPath = title;

        title = "";

        // Continuing the example, the text view shows "emulated/0/Download". For "/storage" there
        // is no slash, so "/" is shown.
        int slash = subPath.indexOf("/");

        if(slash != -1) {
            // The remainder after the first slash is shown when it is not empty, so "/storage/a"
            // shows "a".
            if (subPath.length() > slash + 1) {
                title = subPath.substring(slash + 1);
            }
        }

        if(title.length() == 0) {
            title = "/";
        }

        TextView textView = findViewById(R.id.textView);
        textView.setText(title);
    }

    @Override
    void setHome() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext()).edit();

        editor.putString("local2", displayDirectory.getPath());
        editor.apply();
    }

    @Override
    void setSyncFolder() {
        boolean selected = false;

        for(SyncParcel s : GlobalApp.mSyncParcel.mSyncParcels) {
            if(!s.mSelected) {
                continue;
            }
            selected = true;

            if(getDisplayDirectory() == null || getDisplayDirectory().getPath() == null) {
                Toast.makeText(this, "Error getting current directory.", Toast.LENGTH_LONG).show();
                GlobalApp.log(TAG, 6, "setSyncFolder:Error getting current directory.");
                return;
            }
            s.mLocalPath = getDisplayDirectory().getPath();
            break;
        }

        if(!selected) {
            new AlertDialog.Builder(this).setTitle(R.string.title_sync_notselected).
                    setMessage(R.string.message_sync_notselected).
                    setPositiveButton(R.string.ok, (dialog, id) -> {
                        GlobalApp.mSyncParcel.mSyncParcels.get(0).mLocalPath = getDisplayDirectory().getPath();
                        GlobalApp.saveParcel("~sync.cache", GlobalApp.mSyncParcel);
                        dialog.cancel();
                    }).
                    setNegativeButton(R.string.button_cancel, (dialog, id) -> dialog.cancel()).
                    show();
        }
        GlobalApp.saveParcel("~sync.cache", GlobalApp.mSyncParcel);
    }

    @Override
    void showInfo() {
        ArrayList<FileInfo> list = new ArrayList<>();

        for(int i = 0; i < dirSelected.getChildLength(); i++) {
            FileInfo info = new FileInfo();

            info.path = dirSelected.getChild(i).getPath();
            info.name = dirSelected.getChild(i).getName();
            info.lastModified = dirSelected.getChild(i).getLastModified();

            if(dirSelected.getChild(i).isDirectory()) {
                info.type = "Directory";
            }

            try {
                File f = new File(dirSelected.getChild(i).getPath());
                info.lastModified = f.lastModified();
                info.size = f.length();
            } catch(Exception e) {
                // ignore
            }

            list.add(info);
        }

        showInfo(list);
    }

    /**
     * Removes listed entries whose path no longer exists, from both the full and the filtered
     * listing. Stepping i back re-checks the element that shifted into slot i; for example,
     * removing index 2 of 5 checks the old index 3 next.
     */
    private void validateDir() {
        for(int i = 0; i < displayDirectory.getChildLength(); i++) {
            File dirObj = new File(displayDirectory.getChild(i).getPath());
            if(!dirObj.exists()) {
                displayDirectory.removeChild(i);
                i--;
            }
        }

        if(dispDirFiltered != null) {
            for (int i = 0; i < dispDirFiltered.getChildLength(); i++) {
                File dirObj = new File(dispDirFiltered.getChild(i).getPath());
                if (!dirObj.exists()) {
                    dispDirFiltered.removeChild(i);
                    i--;
                }
            }
        }

        invalidate();
    }

 /**
  * Gives the inner receiver a direct reference to the activity, used to finish it on exit.
  */
 LocalActivity getLocalActivity() {
        return this;
    }

    /**
     * Inner receiver: it reads and writes the activity's mId and opens directories on the
     * enclosing instance.
     */
    class LocalStateReceiver extends DirectoryActivity.StateReceiver {

        private LocalStateReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // mId is cleared after the exit action is handled, so any later broadcast is ignored
            // before even reaching the base handler.
            if (mId == null) {
                return;
            }
            super.onReceive(context, intent);
            String action = intent.getAction();

            switch (action) {
                case "com.dralarix.urlreader.EXITAPP":
                    getLocalActivity().finishAndRemoveTask();
                    mId = null;
                    break;
                // A tree selection resets the search state, opens the broadcast path in the grid,
                // and redraws.
                case "com.dralarix.urlreader.OPENDIRTREE":
                    resetSearchSelections();
                    String path = intent.getStringExtra("path");
                    LocalActivity.this.openDir(path);
                    invalidate();
                    break;
                case "DIRECTORY_ACTION_REFRESH":
                    onRefresh();
                    break;
            }
        }
    }
}

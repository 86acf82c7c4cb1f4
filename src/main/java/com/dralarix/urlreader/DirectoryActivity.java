/*
 * Base screen for browsing one directory listing in a grid, with search filtering, multi-select,
 * cut/copy/paste, rename, delete, info, sort order and icon size, plus navigation to other
 * screens. Subclasses set the layout and menu ids, provide the tree fragment (T) and broadcast
 * receiver (N), and implement the abstract file operations. The listing lives in displayDirectory;
 * while a search is active, the adapter builds dispDirFiltered, and getDisplayDirectory picks one
 * of the two by mFiltered. Paste starts a background task tagged with this page's mId. Its
 * progress and results come back as local broadcasts that StateReceiver hands to handlePaste.
 * Dialog callbacks pass the user's choices back to the running task through
 * GlobalApp.mSmbFileTask.
 */
package com.dralarix.urlreader;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.UUID;

/**
 * T is cast to android.app.Fragment when state is saved, and N is cast to BroadcastReceiver when
 * registering and unregistering, so subclasses must pick types that allow those casts.
 */
public abstract class DirectoryActivity <T,N> extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener,UEGridView.Callback,
        CopyInfoDialog.YesNoListener, InfoDialog.YesNoListener,
        FileExistsDialog.YesNoNeutralListener, DirExistsDialog.YesNoNeutralListener, RenameDialog.YesNoListener {
    /**
     * Request and result codes are matched in separate callbacks, so
     * REQUEST_PERMISSION_READWRITE_STORAGE and REQUEST_CODE_READASTEXT can share the value 1
     * without clashing.
     */
    static final int REQUEST_PERMISSION_READWRITE_STORAGE = 1;
    /**
     * A result code, not a request code: onActivityResult acts on a sync return only when
     * SyncActivity answers with this value.
     */
    static final int RESULT_CODE_SYNC_OPEN = 1;
    static final int REQUEST_CODE_SYNC = 2;
    static final int REQUEST_CODE_READASTEXT = 1;
    /**
     * getLayoutId reads this same key as a literal, so the two must stay equal.
     */
    private static final String KEY_LAYOUT_PREF = "layout_pref";

    /**
     * Full, unfiltered listing of the directory on screen; selection, paste and rename code assume
     * it is non-null once the page is shown.
     */
    DirParcel displayDirectory = null;
    /**
     * Filtered copy built by the adapter from the search text, or null when no search has run
     * since the box was last hidden.
     */
    DirParcel dispDirFiltered = null;
    /**
     * Selected items gathered by getSelections. It doubles as the clipboard for paste and is
     * passed to the next screen under the "dirSelected" extra.
     */
    DirParcel dirSelected = null;
    /**
     * When true, getDisplayDirectory returns dispDirFiltered instead of displayDirectory, so
     * clicks and selections index the filtered list.
     */
    boolean mFiltered = false;
    boolean mShowSearch = false;
    /**
     * Turns the next paste into a move; clearSelections resets it, so it must be set after
     * getSelections has run.
     */
    boolean mCut = false;
    /**
     * Layout and menu resource ids; the subclass must assign both before calling super.onCreate,
     * because setContentView and onPrepareOptionsMenu use them directly.
     */
    int mLayout;
    int mMenu;
    /**
     * Tags paste and icon broadcasts for this page. A fresh start gets a new UUID, a recreate
     * restores it, cancel() replaces it, and leaving the page sets it to null, so broadcasts
     * carrying another id are dropped.
     */
    String mId = null;
    T mDirTree;
    N mStateReceiver;
    SwipeRefreshLayout mSwipeLayout;
    UEGridView mGridView;
    /**
     * Adapter over the live listing; setLayoutId replaces it with a new one whenever the icon size
     * changes.
     */
    DirGrid mGrid;

    private static final String TAG = "DirAct";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mLayout comes from the subclass, so it must already be set here.
        setContentView(mLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle("URL Reader");

        setSupportActionBar(toolbar);


        //Set the color of the background.
        toolbar.setBackgroundResource(R.drawable.toolbar_gradient);

        ActionBar actionBar = getSupportActionBar();

        ActionBarDrawerToggle toggle;
        // The drawer toggle is wired only when the support action bar exists; otherwise the drawer
        // stays without a hamburger button.
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); //back button
            toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.action_bar_drawer_toggle, R.string.action_bar_drawer_toggle) {
                public void onDrawerClosed(View view) {
                    // Rebuilds the menu through onPrepareOptionsMenu whenever the drawer opens or
                    // closes.
                    supportInvalidateOptionsMenu();
                }

                public void onDrawerOpened(View drawerView) {
                    supportInvalidateOptionsMenu();
                }
            };
            toggle.setDrawerIndicatorEnabled(true);
            drawer.setDrawerListener(toggle);
            toggle.syncState();
        }


        TypedValue tv = new TypedValue();
        // Fallback of 100 pixels when the theme does not resolve actionBarSize.
        int actionBarHeight = 100;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        final Bitmap logo = BitmapFactory.decodeResource(GlobalApp.getAppContext().getResources(), R.drawable.cabinet);
        // The logo edge is the bar height times a factor from resources, truncated by the int
        // cast; with a factor of 0.5, a 168-pixel bar gives an 84-pixel square logo.
        int logoSize = (int)(actionBarHeight*GlobalApp.getFloatFromResource(R.dimen.logo_size));
        final Bitmap logoscaled = GlobalApp.scaleBmp(logo, logoSize, logoSize);

        toolbar.setLogo(new BitmapDrawable(getResources(), logoscaled));

        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Drawing system bar backgrounds without translucent status is what lets setStatusBarColor
        // below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // finally change the color
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBar));


        mSwipeLayout = findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);

        EditText editSearch = findViewById(R.id.editSearch);
        // Only onTextChanged is used; it refilters through onSearchTextChanged, which does nothing
        // while the box is hidden.
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onSearchTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Stays null on a fresh start, and on a recreate holds the text saved by
        // onSaveInstanceState.
        String searchText = null;
        if (savedInstanceState != null) {
            dirSelected = savedInstanceState.getParcelable("dirSelected");
            displayDirectory = savedInstanceState.getParcelable("displayDirectory");
            mShowSearch = savedInstanceState.getBoolean("showSearch");
            mFiltered = savedInstanceState.getBoolean("filtered");
            mCut = savedInstanceState.getBoolean("cut");
            searchText = savedInstanceState.getString("searchText");
            // Pairs with putFragment in onSaveInstanceState under the same key, through the
            // platform fragment manager.
            mDirTree = (T) getFragmentManager().getFragment(savedInstanceState, "DirTreeFragment");
            mId = savedInstanceState.getString("id");
        }
        else {
            // On a fresh start the clipboard and cut flag come from the screen that launched this
            // one, so a pending paste survives navigation.
            dirSelected = getIntent().getParcelableExtra("dirSelected");
            mCut = getIntent().getBooleanExtra("mCut", false);
            // A new id here means broadcasts for tasks started on earlier pages no longer match
            // this page.
            mId = UUID.randomUUID().toString();
        }

        mGridView = findViewById(R.id.gridView);
        mGridView.setCallback(this);

        // The icon size for the new adapter comes from the stored layout preference.
        mGrid = new DirGrid(TAG, getLayoutId());
        mGridView.setAdapter(mGrid);

        // The filter is rebuilt only after mGrid exists, because filtering is done by the adapter.
        // setText also fires the watcher, which refilters only if the box is visible. A search
        // whose text was cleared is still filtered, so it gets its list too.
        if (mFiltered) {
            editSearch.setText(searchText);
            dispDirFiltered = mGrid.createFilteredList(editSearch.getText().toString());
        }

        setGridHandlers();

        // If a sync is already running, its spinner is shown; the SYNC broadcast in StateReceiver
        // hides it again.
        if (GlobalApp.bSyncing) {
            ProgressBar progress = findViewById(R.id.progress_spinner2);
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes RegisterReceiver; mStateReceiver must be the same instance that was registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver((BroadcastReceiver) mStateReceiver);
        super.onDestroy();
    }

    /**
     * Routes the local broadcasts this page listens for; actions not named in the switch are
     * ignored here.
     */
    class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.dralarix.urlreader.ICONUPDATE":
                    DirParcel dirParcel = intent.getParcelableExtra("dirParcel");
                    String id = intent.getStringExtra("id");
                    // A broadcast without an id is accepted by every page, while one carrying
                    // another page's id is ignored.
                    if (id != null && !id.equals(mId))
                        return;
                    // Looks the item up by path in the list on screen, filtered or not; if it is
                    // not there, the exception is swallowed and only the redraw below happens.
                    try {
                        getDisplayDirectory().getDirByPath(dirParcel.getPath()).setIconUrl(dirParcel.getIconUrl());
                    }
                    catch (Exception ignored) {}
                    mGridView.invalidateViews();
                    break;
                case "com.dralarix.urlreader.SMBPASTE":
                    handlePaste(intent, context);
                    break;
                case "com.dralarix.urlreader.SYNC":
                    // The result travels as an int and is turned back into SYNC_RESULT; a missing
                    // extra defaults to SYNC_FAILED.
                    SYNC_RESULT result = SYNC_RESULT.valueOf(intent.getIntExtra("result", SYNC_RESULT.SYNC_FAILED.ordinal()));
                    switch (result) {
                        case SYNC_FAILED:
                            Toast.makeText(context, "Sync did not complete.", Toast.LENGTH_SHORT).show();
                            break;
                        case SYNC_NOCONNECTION:
                            Toast.makeText(context, "Sync Error: Try connecting to a network share first.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // The sync spinner is hidden for every result, including the ones that show no
                    // toast.
                    ProgressBar progress = findViewById(R.id.progress_spinner2);
                    progress.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Calls permissionAlreadyGranted only when both read and write are granted. Otherwise it shows
     * an explanation first if the system says a rationale is due for either one, or requests both
     * at once; the answer arrives in onRequestPermissionsResult.
     */
    void showStorageReadWritePermissions() {
        int permissionCheckRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCheckWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheckRead == PackageManager.PERMISSION_GRANTED && permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
            permissionAlreadyGranted();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showExplanation("Permission Needed", getResources().getString(R.string.rationale),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READWRITE_STORAGE);
            } else {
                requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READWRITE_STORAGE);
            }
        }

    }

    // Do anything when READ/WRITE granted.
    void permissionAlreadyGranted() {
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the first grant result, the read permission, is checked; an empty array, as when
        // the request is interrupted, counts as denied.
        if (requestCode == REQUEST_PERMISSION_READWRITE_STORAGE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // The task is closed three seconds later so the toast stays visible before the app
                // goes away.
                Toast.makeText(this,"Read/Write storage permission Denied!  Exiting app.", Toast.LENGTH_SHORT).show();
                (new Handler()).postDelayed(() -> finishAndRemoveTask(), 3000);
            }
        }
    }

    /**
     * The dialog has only an OK button, and the permission request is made from its click, so
     * dismissing the dialog another way requests nothing.
     */
    private void showExplanation(String title, String message, final String[] permissions, final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(permissions, permissionRequestCode);
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void requestPermission(String[] permissions, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
    }

    /*
    Register receiver for Sync, icon update, etc
     */
    void RegisterReceiver(String... filterActions) {
        // Six actions are always registered, and callers can add more through filterActions.
        IntentFilter intentFilter = new IntentFilter("com.dralarix.urlreader.OPENDIR");
        intentFilter.addAction("com.dralarix.urlreader.OPENDIRTREE");
        intentFilter.addAction("com.dralarix.urlreader.ICONUPDATE");
        intentFilter.addAction("com.dralarix.urlreader.SYNC");
        intentFilter.addAction("com.dralarix.urlreader.SMBPASTE");
        intentFilter.addAction("DIRECTORY_ACTION_REFRESH");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // A bare call passes an empty array; the null check covers an explicit null argument.
        if (filterActions != null)
            for (String filter : filterActions) {
                intentFilter.addAction(filter);
            }
        // mStateReceiver must be created by the subclass before this call.
        LocalBroadcastManager.getInstance(this).registerReceiver((BroadcastReceiver) mStateReceiver, intentFilter);
    }


    @Override
    public void onRefresh() {
        // Only stops the swipe spinner; no reload is triggered from here.
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keys written here mirror the reads in onCreate: dirSelected, displayDirectory, cut,
        // showSearch, filtered, searchText, DirTreeFragment and id.
        bundle.putParcelable("dirSelected", dirSelected);
        if (displayDirectory != null)
            bundle.putString("path", displayDirectory.getPath());
        bundle.putParcelable("displayDirectory", displayDirectory);
        bundle.putBoolean("cut", mCut);
        bundle.putBoolean("showSearch", mShowSearch);
        bundle.putBoolean("filtered", mFiltered);
        EditText editText = findViewById(R.id.editSearch);
        // The search text is saved even when no filter is active, so onCreate can put it back when
        // filtered.
        bundle.putString("searchText", editText.getText().toString());
        // mDirTree must be a fragment held by the platform fragment manager for putFragment to
        // store it.
        getFragmentManager().putFragment(bundle, "DirTreeFragment", (Fragment) mDirTree);
        bundle.putString("id", mId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first undoes an active search or selection and is consumed, so the page stays; only
        // when there is nothing to undo does back go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && resetSearchSelections()) {
            setProgressVisibility(View.GONE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles returns from the text editor, which clears selections and redraws, and from the sync
     * screen, which opens the chosen path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_CODE_READASTEXT){
            clearSelections();
            invalidate();
        }
        else if(requestCode==REQUEST_CODE_SYNC && resultCode== RESULT_CODE_SYNC_OPEN){
            String path=data.getStringExtra("path");
            if (!TextUtils.isEmpty(path)) {
                // A current path that starts with "//" hands the chosen path to LocalActivity,
                // together with the clipboard, and closes this page; any other path is opened in
                // place by the subclass.
                if(displayDirectory.getPath().startsWith("//")){
                    UEThreadManager.cancelBasic();
                    UEThreadManager.cancelAllDirTasks();
                    Intent intent = new Intent(getApplicationContext(), LocalActivity.class);
                    if (dirSelected!=null)
                        intent.putExtra("dirSelected", dirSelected);
                    intent.putExtra("path", path);
                    startActivity(intent);
                    finish();
                    // Clearing mId after finish makes late broadcasts that carry an id miss this
                    // page.
                    mId = null;
                }
                else{
                    openDir(path);
                    if (GlobalApp.bSyncing) {
                        ProgressBar progress = findViewById(R.id.progress_spinner2);
                        progress.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if(mGrid.mSelections) {
            getMenuInflater().inflate(R.menu.menu_selmain, menu);
        }
        else {
            getMenuInflater().inflate(mMenu, menu);
            // Paste is enabled whenever a clipboard object exists, even an empty one; doPaste
            // reports the empty case.
            if(dirSelected==null) {
                menu.findItem(R.id.action_paste).setEnabled(false);
            }
            else{
                menu.findItem(R.id.action_paste).setEnabled(true);
            }

            if (GlobalApp.bSyncing){
                menu.findItem(R.id.action_cancelsync).setVisible(true);
            }
            else {
                MenuItem menuItem = menu.findItem(R.id.action_cancelsync);
                menuItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;

        switch (id) {
            case R.id.action_scan_network:
                UEThreadManager.cancelBasic();
                UEThreadManager.cancelAllDirTasks();
                intent = new Intent(this, NetCompActivity.class);
                // The scan and network entries differ only in this action string and in whether
                // mCut is reset after launch.
                intent.setAction("ACTION_SCAN");
                if (dirSelected!=null)
                    intent.putExtra("dirSelected", dirSelected);
                intent.putExtra("mCut", mCut);
                startActivity(intent);
                finish();
                mId = null;
                return true;
            case R.id.action_network:
                UEThreadManager.cancelBasic();
                UEThreadManager.cancelAllDirTasks();
                intent = new Intent(this, NetCompActivity.class);
                intent.setAction("ACTION_NETWORK");
                if (dirSelected!=null)
                    intent.putExtra("dirSelected", dirSelected);
                intent.putExtra("mCut", mCut);
                startActivity(intent);
                mCut = false;
                finish();
                mId = null;
                return true;
            case R.id.action_local:
                openMenuLocal();
                return true;
            case R.id.action_purchase:
                intent = new Intent(getApplicationContext(), InAppPurchase.class);
                startActivity(intent);
                return true;
            case R.id.action_feedback:
                intent = new Intent(getApplicationContext(), FeedbackActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_settings:
                intent = new Intent(getApplicationContext(), Preferences.class);
                startActivity(intent);
                return true;
            case R.id.action_getservice:
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/url-explorer/"));
                    startActivity(intent);
                }
                catch(Exception e) {
                    Toast.makeText(this,"Error opening https://service.example/url-explorer/",Toast.LENGTH_LONG).show();
                    GlobalApp.log(TAG, 1, e.getMessage());
                }
                return true;
            case R.id.action_help:
                intent = new Intent(getApplicationContext(), HelpActivity3.class);
                startActivity(intent);
                return true;
            case R.id.action_openastext: {
                if (!mGrid.mSelections) {
                    optionsCancel();
                    return true;
                }
                mCut=false;
                // getSelections replaces dirSelected with the marked items and clears the marks;
                // the editor receives that whole set under "dirParcel".
                getSelections();
                intent = new Intent(getApplicationContext(), EditActivity.class);
                intent.putExtra("dirParcel", dirSelected);
                startActivityForResult(intent, REQUEST_CODE_READASTEXT);
                return true;
            }
            case R.id.action_paste: {
                doPaste();
                return true;
            }
            case R.id.action_sort:
                SortDialog.showSortDialog(this);
                return true;
            case R.id.action_newfolder:
                NewFolderDialog dialog = new NewFolderDialog();
                dialog.showDialog(this);
                return true;
            case R.id.action_newtext:
                NewTextDialog newTextDialog = new NewTextDialog();
                newTextDialog.showDialog(this);
                return true;
            case R.id.action_rename: {
                if (!mGrid.mSelections) {
                    optionsCancel();
                    return true;
                }
                mCut=false;
                getSelections();
                doRenameDialog();
                return true;
            }
            case R.id.action_large_icons:
                // Each size entry rebuilds the adapter and stores the preference through
                // setLayoutId.
                setLayoutId(R.layout.dir_item_large);
                return true;
            case R.id.action_medium_icons:
                setLayoutId(R.layout.dir_item);
                return true;
            case R.id.action_small_icons:
                setLayoutId(R.layout.dir_item_small);
                return true;
            case R.id.action_search:
                EditText editText = findViewById(R.id.editSearch);
                // Showing the box focuses it and forces the keyboard open; a second press hides it
                // and drops the filter.
                if (editText.getVisibility() != View.VISIBLE) {
                    editText.setVisibility(View.VISIBLE);
                    mShowSearch = true;
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                } else {
                    hideSearch();
                }
                return true;
            case R.id.action_cut: {
                if (!mGrid.mSelections) {
                    optionsCancel();
                    return true;
                }
                getSelections();
                // The order matters: getSelections ends in clearSelections, which resets mCut, so
                // the flag is set only afterwards; the move itself happens at paste time.
                mCut = true;
                return true;
            }
            case R.id.action_copy: {
                if (!mGrid.mSelections) {
                    optionsCancel();
                    return true;
                }
                getSelections();
                mCut = false;
                return true;
            }
            case R.id.action_delete: {
                if (!mGrid.mSelections) {
                    optionsCancel();
                    return true;
                }
                getSelections();
                mCut = false;
                // Deletion waits for the confirmation dialog, which calls delete() with
                // dirSelected already filled.
                confirmDelete();
                return true;
            }
            case R.id.action_info: {
                // Unlike the other selection actions, info does not check selection mode first, so
                // with nothing marked it runs with an empty selection.
                getSelections();
                showInfo();
                return true;
            }
            case R.id.action_select:
                select();
                return true;
            case R.id.action_select_all:
                selectAll();
                return true;
            case R.id.action_setashome:
                setHome();
                return true;
            case R.id.action_open_sync:
                intent = new Intent(getApplicationContext(), SyncActivity.class);
                // The answer comes back in onActivityResult under REQUEST_CODE_SYNC.
                startActivityForResult(intent, REQUEST_CODE_SYNC);
                return true;
            case R.id.action_setsyncfolder:
                setSyncFolder();
                return true;
            case R.id.action_cancelsync:
                UEThreadManager.cancelAllSyncTasks();
                return true;
            case R.id.action_cancel:
                // The selection menu's own cancel leaves selection mode without the failure toast.
                optionsCancel(false);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Besides stopping basic tasks, the new id makes broadcasts from anything started under the
     * old id miss this page.
     */
    void cancel(){
        UEThreadManager.cancelBasic();
        mId = UUID.randomUUID().toString();
    }

    /**
     * Builds a new clipboard at the current path holding every marked child of the list on screen,
     * then clears the marks. For example, two marked items out of five give a clipboard with two
     * children. With none marked, the result is an empty but non-null clipboard.
     */
    void getSelections() {
        dirSelected=new DirParcel(getDisplayDirectory().getPath());
        for (int i=0;i<getDisplayDirectory().getChildLength();i++){
            if(getDisplayDirectory().getChild(i).isSelected()){
                dirSelected.add(getDisplayDirectory().getChild(i));
            }
        }
        clearSelections();
    }

    /**
     * Maps the stored string to a layout; a missing or unknown value falls back to the medium
     * layout.
     */
    int getLayoutId(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
        String layoutPref=prefs.getString("layout_pref","");
        int layoutId=R.layout.dir_item;

        switch (layoutPref){
            case"small_icon":
                layoutId=R.layout.dir_item_small;
                break;
            case"medium_icon":
                layoutId=R.layout.dir_item;
                break;
            case"large_icon":
                layoutId=R.layout.dir_item_large;
                break;
        }
        return layoutId;
    }

    /**
     * Replaces the adapter with one using the new item layout, then stores the size. An id outside
     * the three sizes is stored as medium, although the adapter still uses the given id.
     */
    void setLayoutId(int layoutId){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        mGridView = findViewById(R.id.gridView);
        mGridView.setCallback(this);

        mGrid = new DirGrid(TAG, layoutId);
        mGridView.setAdapter(mGrid);

        switch (layoutId){
            case R.layout.dir_item_small:
                editor.putString(KEY_LAYOUT_PREF, "small_icon");
                break;
            case R.layout.dir_item:
                editor.putString(KEY_LAYOUT_PREF,"medium_icon");
                break;
            case R.layout.dir_item_large:
                editor.putString(KEY_LAYOUT_PREF,"large_icon");
                break;
            default:
                editor.putString(KEY_LAYOUT_PREF,"medium_icon");
                break;
        }
        editor.apply();
        // Re-sorts, redraws and resets the title with the new adapter.
        invalidate();
    }

    /**
     * The null check covers text events that arrive before the adapter exists. Refiltering happens
     * only while the box is visible, and any refilter also turns mFiltered on.
     */
    void onSearchTextChanged() {
        if (mGrid == null)
            return;
        EditText editText = findViewById(R.id.editSearch);
        if (editText.getVisibility() == View.VISIBLE) {
            dispDirFiltered = mGrid.createFilteredList(editText.getText().toString());
            mFiltered = true;
            mGrid.notifyDataSetChanged();
            mGridView.invalidateViews();
        }
    }

    /**
     * Hiding comes before clearing the text, so the watcher fired by setText("") sees a hidden box
     * and does not rebuild the filter; with mFiltered off, the full list is displayed again and
     * re-sorted.
     */
    void hideSearch(){
        EditText editText =  findViewById(R.id.editSearch);
        editText.setVisibility(View.GONE);
        editText.setText("");
        mShowSearch=false;
        mFiltered = false;
        dispDirFiltered = null;
        GlobalApp.hideKeyboard(this);
        mGrid.sort();
        mGridView.invalidateViews();
    }

    /**
     * Controls the loading spinner, which is separate from progress_spinner2 used for sync.
     */
    void setProgressVisibility(int status){
        ProgressBar loading = findViewById(R.id.progress_spinner);
        loading.setVisibility(status);
    }

    /**
     * Stores the order as its ordinal under "sort_key", the key SortDialog reads. apply updates
     * the in-memory preferences at once, so a sort that reads them sees the new value.
     */
    void sort(GlobalApp.SortBy sortBy){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext()).edit();
        editor.putInt("sort_key",sortBy.ordinal());
        editor.apply();
        mGrid.sort();
        mGridView.invalidateViews();
    }

    /**
     * The target is always the unfiltered directory's path. The task gets this page's id so its
     * progress broadcasts come back here, and it is kept in GlobalApp.mSmbFileTask so the dialog
     * callbacks can answer it.
     */
    void doPaste(){
        if(dirSelected==null || dirSelected.getChildLength()==0 ){
            Toast.makeText(this, "Nothing selected to paste.", Toast.LENGTH_SHORT).show();
            return;
        }
        SmbFileTask.ACTION action = SmbFileTask.ACTION.ACTION_PASTE;

        if(mCut){
            action = SmbFileTask.ACTION.ACTION_CUT;
        }

        GlobalApp.mSmbFileTask =
                UEThreadManager.startSmbFileTask(displayDirectory.getPath(), action, dirSelected, mId);
    }

    /**
     * Simple message dialog with a custom layout; OK just closes it.
     */
    void showAlert(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.alert_dialog, null);
        builder.setView(view);
        builder.setTitle(title);
        TextView txtHeading = view.findViewById(R.id.text_view_heading);
        txtHeading.setText(message);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.show();
    }


    /**
     * Called from the new-folder dialog's OK button with the raw entered text.
     */
    abstract void newFolder(String name);

    /**
     * Called from the new-text dialog's OK button with the raw entered text.
     */
    abstract void newText(String name);

    /**
     * Runs only after the delete confirmation, with the targets in dirSelected.
     */
    abstract void delete();

    /**
     * Called by onRenameYes for the first clipboard entry, just before that entry is removed from
     * dirSelected.
     */
    abstract void renameFile(DirParcel dirParcel, String newName);

    abstract void setHome();

    abstract void setSyncFolder();

    /**
     * The position indexes the list on screen, which is the filtered one while a search is active.
     */
    abstract void openFileOrDir(int position);

    /**
     * Used by onActivityResult to open a path chosen on the sync screen.
     */
    abstract boolean openDir(String path);

    abstract void showInfo();

    /**
     * Called at the end of each invalidate, after sorting and redrawing.
     */
    abstract void setTitle();

    /**
     * Lets the inner adapter reach the outer activity, since this inside DirGrid would be the
     * adapter itself.
     */
    DirectoryActivity getDirActivity() {
        return this;
    }

    /**
     * Adapter that reads the activity's fields on each call instead of copying them, so swapping
     * in a filtered list or a new listing needs only a redraw.
     */
    public class DirGrid extends DirectoryAdapter {

        DirGrid(String tag, int layoutId) {
                super(tag, layoutId);
            }


        @Override
        DirParcel getDir() {
            return getDisplayDirectory();
        }

        @Override
        DirParcel getUnfilteredDir() {
            return getUnfilteredDirectory();
        }

        @Override
        AppCompatActivity getActivity() {
            return getDirActivity();
        }
    }


    @Override
    public void onYes(AppCompatDialogFragment dialog) {
        dialog.dismissAllowingStateLoss();

    }

    @Override
    public void onNo(AppCompatDialogFragment dialog) {
        // Declining stops the paste: the task is told to cancel and the global reference is
        // dropped, so later dialog answers find no task.
        dialog.dismissAllowingStateLoss();
        clearSelections();
        if(GlobalApp.mSmbFileTask!=null)
            GlobalApp.mSmbFileTask.setAction(SmbFileTask.ACTION.ACTION_CANCEL_PASTE);
        GlobalApp.mSmbFileTask = null;
    }

    @Override
    public void onInfoYes(AppCompatDialogFragment dialog) {
        TextView  txtName = dialog.getDialog().findViewById(R.id.text_view_name);
        FileInfo fileInfo = (FileInfo) txtName.getTag();
        InfoDialog infoDialog = (InfoDialog) dialog;
        if (infoDialog.mFileInfos != null) {
            infoDialog.mFileInfos.remove(fileInfo);
            if (infoDialog.mFileInfos.isEmpty()) {
                clearSelections();
            }
            else {
                ArrayList<FileInfo> fileInfos = infoDialog.mFileInfos;
                FragmentManager fm = getSupportFragmentManager();
                DialogFragment dialogFragment = InfoDialog.newInstance(fileInfos);
                FragmentTransaction ft = fm.beginTransaction();
                ft.add (dialogFragment, "infoDialog");
                ft.commitAllowingStateLoss();
            }
        }
        else {
            clearSelections();
        }
        dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onInfoNo(AppCompatDialogFragment dialog) {
        dialog.dismissAllowingStateLoss();
        clearSelections();
    }

    @Override
    public void onExistsYes(AppCompatDialogFragment dialog) {
        dialog.dismissAllowingStateLoss();
        if(GlobalApp.mSmbFileTask!=null)
            GlobalApp.mSmbFileTask.setExists(SmbFileTask.EXISTS.REPLACE);
    }

    @Override
    public void onExistsNo(AppCompatDialogFragment dialog) {
        dialog.dismissAllowingStateLoss();
        if(GlobalApp.mSmbFileTask!=null)
            GlobalApp.mSmbFileTask.setExists(SmbFileTask.EXISTS.CANCEL);
    }

    @Override
    public void onExistsNeutral(AppCompatDialogFragment dialog, int mode) {
        FileInfo fileInfo = dialog instanceof DirExistsDialog ? ((DirExistsDialog) dialog).mFileInfo : ((FileExistsDialog) dialog).mFileInfo;
        dialog.dismissAllowingStateLoss();
        renameExisting(fileInfo, mode);
    }

    @Override
    public void onRenameYes(AppCompatDialogFragment dialog, String newName) {
        RenameDialog renameDialog = (RenameDialog) dialog;
        renameFile(renameDialog.mDirParcel, newName);
        onRenameNo(dialog, renameDialog.mDirParcel); //clear selections
        dialog.dismissAllowingStateLoss();
        doRenameDialog();
    }

    @Override
    public void onRenameNo(AppCompatDialogFragment dialog, DirParcel dirParcel) {
        try {
            DirParcel listedItem = displayDirectory.getDirByPath(dirParcel.getPath());
            listedItem.isSelected(false);
            if (dispDirFiltered!=null) {
                listedItem = dispDirFiltered.getDirByPath(dirParcel.getPath());
                listedItem.isSelected(false);
            }
        } catch (Exception ignored) {}
        dirSelected.removeDirByPath(dirParcel.getPath());
        if (dirSelected.getChildLength() == 0) {
            clearSelections();
        }
        dialog.dismissAllowingStateLoss();
    }

    /**
     * The "copyInfoDialog" tag is how updateCopyDialog and handlePaste find this dialog later.
     */
    void showCopyInfo(FileInfo fileInfo) {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialogFragment = CopyInfoDialog.newInstance(fileInfo);
        FragmentTransaction ft = fm.beginTransaction();
        ft.add (dialogFragment, "copyInfoDialog");
        // Added at once, so a FINISH_PASTE already queued behind this START_PASTE finds it.
        ft.commitNowAllowingStateLoss();
    }

    /**
     * Progress that arrives with no copy dialog showing is ignored. Otherwise the byte count is
     * stored in the dialog's FileInfo and shown in SI units.
     */
    void updateCopyDialog(long sizePasted) {
        FragmentManager fm = getSupportFragmentManager();
        CopyInfoDialog copyInfoDialog = (CopyInfoDialog)fm.findFragmentByTag("copyInfoDialog");
        if (copyInfoDialog==null)
            return;
        TextView txtCopied = copyInfoDialog.getDialog().findViewById(R.id.text_view_copied);
        copyInfoDialog.mFileInfo.copied = sizePasted;
        txtCopied.setText(getString(R.string.dialog_copied, (GlobalApp.humanReadableByteCountSI(sizePasted))));
    }

    void showFileExistsDialog(FileInfo fileInfo) {
        FragmentManager fm = getSupportFragmentManager();
        // The dialog is given the destination directory's path along with the clashing file.
        DialogFragment dialogFragment = FileExistsDialog.newInstance(fileInfo, displayDirectory.getPath());
        FragmentTransaction ft = fm.beginTransaction();
        ft.add (dialogFragment, "fileExistsDialog");
        ft.commitAllowingStateLoss();
    }

    void showDirExistsDialog(FileInfo fileInfo) {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialogFragment = DirExistsDialog.newInstance(fileInfo, displayDirectory.getPath());
        FragmentTransaction ft = fm.beginTransaction();
        ft.add (dialogFragment, "dirExistsDialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Opens the rename dialog used for a clash; mode comes unchanged from the exists dialog's
     * neutral button.
     */
    void renameExisting(FileInfo fileInfo, int mode) {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialogFragment = RenameExistingDialog.newInstance(fileInfo, mode);
        FragmentTransaction ft = fm.beginTransaction();
        ft.add (dialogFragment, "renameExistingDialog");
        ft.commitAllowingStateLoss();
    }

    // Selection methods
    private void select() {
        // Enters selection mode and redraws so the item marks show.
        mGrid.mSelections=true;
        mGridView.invalidateViews();
    }

    /**
     * Marks every item in the filtered list if one exists, otherwise in the full list.
     */
    private void selectAll() {
        mGrid.mSelections=true;
        if(dispDirFiltered !=null){
            for(int i=0; i< dispDirFiltered.getChildLength(); i++) dispDirFiltered.getChild(i).isSelected(true);
        }
        else{
            for(int i=0; i<displayDirectory.getChildLength(); i++) displayDirectory.getChild(i).isSelected(true);
        }
        mGridView.invalidateViews();
    }

    /**
     * Unmarks both lists and also resets mCut, which is why callers set the cut flag only after
     * this has run.
     */
    void clearSelections(){
        for(int i = 0; i< displayDirectory.getChildLength(); i++){
            displayDirectory.getChild(i).isSelected(false);
        }
        if(dispDirFiltered !=null){
            for(int i = 0; i< dispDirFiltered.getChildLength(); i++) dispDirFiltered.getChild(i).isSelected(false);
        }
        mCut=false;
        mGrid.mSelections=false;
        mGridView.invalidateViews();
    }

    /**
     * Returns false when neither a selection nor a filter is active, so back is not consumed.
     * Otherwise it stops basic tasks, hides the search and clears any selection.
     */
    boolean resetSearchSelections() {
        if (!mGrid.mSelections && !mFiltered)
            return false;
        UEThreadManager.cancelBasic();
        hideSearch();
        if (mGrid.mSelections) {
            clearSelections();
        }
        return true;
    }

    /**
     * Re-sorts the adapter, redraws and lets the subclass refresh the title.
     */
    void invalidate(){
        mGrid.sort();
        mGridView.invalidateViews();
        setTitle();
    }

    @Override
    public void onUEDraw() {

    }

    /**
     * Shows the failure toast, then leaves selection mode.
     */
    private void optionsCancel() {
        optionsCancel(true);
    }

    private void optionsCancel(boolean showFailure) {
        if (showFailure)
            Toast.makeText(this, "Action Failed", Toast.LENGTH_SHORT).show();
        clearSelections();
        invalidate();
    }

    /**
     * Stops directory work, hands the clipboard and cut flag to LocalActivity and closes this
     * page, as the network entries do.
     */
    void openMenuLocal() {
        UEThreadManager.cancelBasic();
        UEThreadManager.cancelAllDirTasks();
        Intent intent = new Intent(getApplicationContext(), LocalActivity.class);
        if (dirSelected!=null)
            intent.putExtra("dirSelected", dirSelected);
        intent.putExtra("mCut", mCut);
        startActivity(intent);
        mCut = false;
        finish();
        mId = null;
    }

    /**
     * delete() runs only on the Yes button; No does nothing and leaves dirSelected as set.
     */
    private void confirmDelete() {
        new android.app.AlertDialog.Builder(this)
                .setTitle("Confirm Delete")
                .setMessage("Are you sure you want to delete file(s)/folder(s)?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    dialog.cancel();
                    delete();
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void doRenameDialog() {
        // Get first selected child or folder if possible.
        // If one has been deleted from list, the consequent calls should update dialog
        if(dirSelected==null || dirSelected.getChildLength()==0)
            return;
        // Takes the first entry each time; onRenameNo removes the handled one, so repeated calls
        // walk the whole clipboard.
        DirParcel dirParcel = dirSelected.getChild(0);

        int resId = dirParcel.isDirectory() ? R.string.rename_directory : R.string.rename_file;

        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialogFragment = RenameDialog.newInstance(dirParcel, resId);
        FragmentTransaction ft = fm.beginTransaction();
        ft.add (dialogFragment, "renameDialog");
        ft.commitAllowingStateLoss();

    }

    /**
     * Dialog for naming a new folder; its text is passed unchecked to newFolder.
     */
    class NewFolderDialog {
        private AppCompatDialog dialog;

        private void showDialog(Context context){
            dialog = new AppCompatDialog(context, R.style.DialogTheme);
            dialog.setContentView(R.layout.newfolder_dialog);
            dialog.setTitle("New Folder");

            EditText editText = dialog.findViewById(R.id.editText);
            editText.setOnClickListener(v -> {
                EditText txt=(EditText)v;
                // Light grey text is treated as a placeholder: the first tap clears it and
                // switches to white.
                if(txt.getCurrentTextColor()==getResources().getColor(R.color.lgray)){
                    txt.setTextColor(getResources().getColor(R.color.white));
                    txt.setText("");
                }
            });

            editText.selectAll();
            // OK Button
            View btn = dialog.findViewById(R.id.ok);
            btn.setOnClickListener(v -> {
                InputMethodManager inputMethodManager= (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Toggles the keyboard that was forced open when the dialog appeared.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                EditText edit = dialog.findViewById(R.id.editText);
                String newName = edit.getText().toString();
                newFolder(newName);
                dialog.dismiss();
            });

            // Cancel Button
            btn = dialog.findViewById(R.id.cancel);
            btn.setOnClickListener(v -> {
                InputMethodManager inputMethodManager= (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                dialog.dismiss();
            });

            InputMethodManager inputMethodManager= (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Forces the keyboard open before showing the dialog.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            dialog.show();
        }

    }

    /**
     * Dialog for naming a new text file; its text is passed unchecked to newText.
     */
    class NewTextDialog {
        private AppCompatDialog dialog;

        private void showDialog(Context context){
            dialog = new AppCompatDialog(context, R.style.DialogTheme);
            dialog.setContentView(R.layout.newtext_dialog);
            dialog.setTitle("New Text File");

            TextView editText = dialog.findViewById(R.id.editText);
            editText.setOnClickListener(v -> {
                // The layout's view must be an EditText for this cast; a placeholder tap replaces
                // the text with ".txt".
                EditText txt=(EditText)v;
                if(txt.getCurrentTextColor()==getResources().getColor(R.color.lgray)){
                    txt.setTextColor(getResources().getColor(R.color.white));
                    txt.setText(".txt");
                }
            });

            // OK Button
            View btn = dialog.findViewById(R.id.ok);
            btn.setOnClickListener(v -> {
                EditText edit = dialog.findViewById(R.id.editText);
                String newName = edit.getText().toString();
                newText(newName);
                dialog.dismiss();
            });

            // Cancel Button
            btn = dialog.findViewById(R.id.cancel);
            btn.setOnClickListener(v -> dialog.dismiss());
            dialog.show();
        }

    }

    /**
     * The dialog is held in a static field so each button's lambda dismisses the one it belongs
     * to. The context passed in must be a DirectoryActivity, because every choice casts it to call
     * sort.
     */
    static class SortDialog {
        private static AppCompatDialog dialog;
        static void showSortDialog(Context context){
            dialog = new AppCompatDialog(context);
            dialog.setTitle("Sort Order");
            dialog.setContentView(R.layout.sort_dialog);

            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
            // The stored ordinal selects the current order, defaulting to NameAsc when unset.
            GlobalApp.SortBy sort = GlobalApp.SortBy.values()[prefs.getInt("sort_key", GlobalApp.SortBy.NameAsc.ordinal())];
            RadioButton radioButton = null;
            switch (sort){
                case NameAsc:
                    radioButton = dialog.findViewById(R.id.rBtnNAsc);
                    break;
                case NameDsc:
                    radioButton = dialog.findViewById(R.id.rBtnNDsc);
                    break;
                case ModAsc:
                    radioButton = dialog.findViewById(R.id.rBtnMAsc);
                    break;
                case ModDsc:
                    radioButton = dialog.findViewById(R.id.rBtnMDsc);
                    break;
                case SizeAsc:
                    radioButton = dialog.findViewById(R.id.rBtnSAsc);
                    break;
                case SizeDsc:
                    radioButton = dialog.findViewById(R.id.rBtnSDsc);
                    break;
            }
            // Pre-checks the current order; each button then applies its order and closes the
            // dialog.
            if(radioButton!=null) radioButton.setChecked(true);

            View btnCancel = dialog.findViewById(R.id.cancel);
            btnCancel.setOnClickListener(v -> dialog.dismiss());

            radioButton = dialog.findViewById(R.id.rBtnNAsc);
            radioButton.setOnClickListener(v -> {
                ((DirectoryActivity)context).sort(GlobalApp.SortBy.NameAsc);
                dialog.dismiss();
            });
            radioButton = dialog.findViewById(R.id.rBtnNDsc);
            radioButton.setOnClickListener(v -> {
                ((DirectoryActivity)context).sort(GlobalApp.SortBy.NameDsc);
                dialog.dismiss();
            });
            radioButton = dialog.findViewById(R.id.rBtnMAsc);
            radioButton.setOnClickListener(v -> {
                ((DirectoryActivity)context).sort(GlobalApp.SortBy.ModAsc);
                dialog.dismiss();
            });
            radioButton = dialog.findViewById(R.id.rBtnMDsc);
            radioButton.setOnClickListener(v -> {
                ((DirectoryActivity)context).sort(GlobalApp.SortBy.ModDsc);
                dialog.dismiss();
            });
            radioButton = dialog.findViewById(R.id.rBtnSAsc);
            radioButton.setOnClickListener(v -> {
                ((DirectoryActivity)context).sort(GlobalApp.SortBy.SizeAsc);
                dialog.dismiss();
            });
            radioButton = dialog.findViewById(R.id.rBtnSDsc);
            radioButton.setOnClickListener(v -> {
                ((DirectoryActivity)context).sort(GlobalApp.SortBy.SizeDsc);
                dialog.dismiss();
            });
            dialog.show();
        }
    }


    /**
     * Every list read used for display and selection goes through here, so a search narrows
     * clicks, selections and icon updates.
     */
    DirParcel getDisplayDirectory(){
        if (mFiltered)
            return dispDirFiltered;
        return displayDirectory;
    }

    DirParcel getUnfilteredDirectory(){
        return displayDirectory;
    }

    void setGridHandlers() {
        // The click position is passed unchanged, so it refers to the list on screen.
        mGridView.setOnItemClickListener((parent, view, position, id) -> openFileOrDir(position));

        // A long press marks the item and enters selection mode; a missing item is still consumed
        // so no plain click follows.
        mGridView.setOnItemLongClickListener((parent, view, position, id) -> {
            DirParcel listItem = getDisplayDirectory().getChild(position);
            if (listItem==null) {
                return true;
            }
            listItem.isSelected(true);
            select();
            return true;
        });

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                int firstPosition = absListView.getFirstVisiblePosition();
                int totPosition = absListView.getChildCount();
                // Redraws when scrolling stops or when the visible range runs past the item count.
                if(scrollState == SCROLL_STATE_IDLE || (firstPosition + totPosition) > mGrid.getCount())
                    mGridView.invalidateViews();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

    }

    /**
     * Shows an info dialog for a ready list of FileInfo; onInfoYes walks through the list one
     * entry at a time.
     */
    void showInfo(ArrayList<FileInfo> fileInfos) {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialogFragment = InfoDialog.newInstance(fileInfos);
        FragmentTransaction ft = fm.beginTransaction();
        ft.add (dialogFragment, "infoDialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Applies one paste status. Progress statuses (start, update, finish and both exists prompts)
     * return early. Success, the three error cases and any unlisted result, including the FAILURE
     * default, fall through to the reset at the end, which clears selections, drops the clipboard,
     * redraws and hides the spinner.
     */
    void handlePaste(Intent intent, Context context){
        SMB_RESULT result = SMB_RESULT.valueOf(intent.getIntExtra("result", SMB_RESULT.FAILURE.ordinal()));
        DirParcel dirParcel;
        String id = intent.getStringExtra("id");
        // A broadcast without an id is accepted here, just as in StateReceiver.
        if (id != null && !id.equals(mId))      // paste only on correct page
            return;


        switch (result) {
            case SUCCESS_PASTE:
                dirParcel = intent.getParcelableExtra("dirParcel");
                for (int i=0; i<dirParcel.getChildLength(); i++) {
                    // Pasted items whose path starts with "//" go into the matching node of the
                    // GlobalApp.mDirParcel tree, with lookup failures ignored; other items join
                    // both the listing and any filtered list.
                    if(dirParcel.getChild(i).getPath().startsWith("//")){
                        try {
                            DirParcel dirWindows = DirParcel.getDirFromRoot(GlobalApp.mDirParcel, displayDirectory.getPath());
                            dirWindows.add(dirParcel.getChild(i));
                        }
                        catch (Exception e) {}
                    }
                    else {
                        displayDirectory.add(dirParcel.getChild(i));
                        if (dispDirFiltered != null)
                            dispDirFiltered.add(dirParcel.getChild(i));
                    }
                }
                // The refresh broadcast goes out after the local lists are updated.
                new BroadcastNotifier(this).broadcastDirectoryRefresh();
                break;

            case ERROR_PASTE:
                FragmentManager fm = getSupportFragmentManager();
                CopyInfoDialog copyInfoDialog = (CopyInfoDialog) fm.findFragmentByTag("copyInfoDialog");
                if (copyInfoDialog != null)
                    copyInfoDialog.dismiss();
                new BroadcastNotifier(this).broadcastDirectoryRefresh();
                Toast.makeText(context, "Error pasting file.", Toast.LENGTH_SHORT).show();
                break;

            case ERROR_SELF_PASTE:
                fm = getSupportFragmentManager();
                copyInfoDialog = (CopyInfoDialog) fm.findFragmentByTag("copyInfoDialog");
                if (copyInfoDialog != null)
                    copyInfoDialog.dismiss();

                // Unlike the other errors, a self-paste sends no refresh broadcast.
                showAlert("Error Pasting File(s)", "A file cannot be pasted to itself.");
                break;

            case ERROR_CUT:
                fm = getSupportFragmentManager();
                copyInfoDialog = (CopyInfoDialog) fm.findFragmentByTag("copyInfoDialog");
                if (copyInfoDialog != null)
                    copyInfoDialog.dismiss();
                Toast.makeText(context, "Pasted okay.  Error cutting file.", Toast.LENGTH_SHORT).show();
                new BroadcastNotifier(this).broadcastDirectoryRefresh();
                break;

            case START_PASTE: {
                if (id != null && !id.equals(mId))      // paste only on correct page
                    return;
                FileInfo fileInfo = intent.getParcelableExtra("fileInfo");
                // The dialog is committed at once inside showCopyInfo, so a following update or
                // finish broadcast can find it.
                showCopyInfo(fileInfo);
            }
            return;

            case UPDATE_PASTE: {
                long sizePasted = intent.getLongExtra("sizePasted", 0);
                // A missing byte count shows as zero.
                updateCopyDialog(sizePasted);
            }
            return;

            case FINISH_PASTE: {
                fm = getSupportFragmentManager();
                copyInfoDialog = (CopyInfoDialog)fm.findFragmentByTag("copyInfoDialog");
                if (copyInfoDialog != null)
                    copyInfoDialog.dismiss();
            }
            return;
            case EXISTS_PASTE: {
                if (id != null && !id.equals(mId))      // paste only on correct page
                    return;
                FileInfo fileInfo = intent.getParcelableExtra("fileInfo");
                showFileExistsDialog(fileInfo);
            }
            return;
            case EXISTSDIR_PASTE: {
                if (id != null && !id.equals(mId))      // paste only on correct page
                    return;
                FileInfo fileInfo = intent.getParcelableExtra("fileInfo");
                showDirExistsDialog(fileInfo);
            }
            return;

        }
        // Reached only by the result cases that break out of the switch or match none of them.
        clearSelections();
        dirSelected = null;
        invalidate();
        setProgressVisibility(View.GONE);
    }

}

/*
 * Shows the saved sync entries in a list and lets the user add, delete, select, filter and start
 * syncing them, or open one entry's local folder. The list lives in
 * GlobalApp.mSyncParcel.mSyncParcels; the adapter reads it live, and each edit writes the whole
 * list back through GlobalApp.saveParcel("~sync.cache", ...). Selection uses a local broadcast: a
 * row's checkbox marks its entry and sends REFRESHSYNC with its position, and StateReceiver then
 * clears every other entry's mark, saves and rebinds. doSync sets GlobalApp.bSyncing and shows a
 * spinner, which the SYNC broadcast swaps back for the image.
 */
package com.dralarix.urlreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

public class SyncActivity extends AppCompatActivity {

    /**
     * Holds no copy of the entries, so every change to the shared list must be followed by
     * notifyDataSetChanged.
     */
    SyncAdapter mSyncAdapter;
    RecyclerView mRecyclerView;
    LinearLayoutManager mLinearLayoutManager;
    /**
     * Kept in a field so onDestroy unregisters the same instance that RegisterReceiver registered.
     */
    StateReceiver mStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(getResources().getString(R.string.sync_activity_name));
        setSupportActionBar(myToolbar);
        myToolbar.setBackgroundResource(R.drawable.toolbar_gradient);

        mRecyclerView = findViewById(R.id.recyclerView);
        mLinearLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(),
                mLinearLayoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mSyncAdapter = new SyncAdapter();
        mRecyclerView.setAdapter(mSyncAdapter);
        RegisterReceiver();
        // A sync may still be running when this screen is created again, so the spinner is shown
        // in place of the image.
        if (GlobalApp.bSyncing) {
            findViewById(R.id.imageView).setVisibility(View.GONE);
            findViewById(R.id.progress_spinner2).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is an inner class that touches this activity's views, so it must stop
        // receiving once the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStateReceiver);
        super.onDestroy();
    }

    void RegisterReceiver() {
        // Listen for selection refreshes and for sync completion.
        mStateReceiver = new StateReceiver();
        IntentFilter filter = new IntentFilter("com.dralarix.urlreader.REFRESHSYNC");
        filter.addAction("com.dralarix.urlreader.SYNC");
        // Senders also add CATEGORY_DEFAULT, as in SyncItem, and an intent matches only a filter
        // that lists every category it carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mStateReceiver, filter);
    }

    class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "com.dralarix.urlreader.REFRESHSYNC":
                    // Falls back to row 0 if the extra is missing.
                    int selectedPos = intent.getIntExtra("position", 0);
                    // The sending checkbox has already set its own entry, so this only clears the
                    // others. With three rows where row 0 is selected and row 2 is checked, rows 0
                    // and 1 become false and only row 2 stays selected.
                    for (int i = 0; i < GlobalApp.mSyncParcel.mSyncParcels.size(); i++) {
                        if (i != selectedPos) {
                            GlobalApp.mSyncParcel.mSyncParcels.get(i).mSelected = false;
                        }
                    }
                    GlobalApp.saveParcel("~sync.cache", GlobalApp.mSyncParcel);
                    // Rebinding unchecks the other boxes on screen; that fires their listeners
                    // with isChecked false, which return without sending another broadcast.
                    mSyncAdapter.notifyDataSetChanged();
                    mRecyclerView.invalidate();
                    break;
                case "com.dralarix.urlreader.SYNC":
                    // Reverses what doSync and onCreate do when a sync is running.
                    findViewById(R.id.progress_spinner2).setVisibility(View.GONE);
                    findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_sync, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_sync:
                // New entries start unselected with subfolders on, as set by the SyncParcel
                // constructor.
                SyncParcel newParcel = new SyncParcel("/", "//", "*");
                GlobalApp.mSyncParcel.mSyncParcels.add(newParcel);
                GlobalApp.saveParcel("~sync.cache", GlobalApp.mSyncParcel);
                mSyncAdapter.notifyDataSetChanged();
                mRecyclerView.invalidate();
                break;
            case R.id.action_back:
                finish();
                break;
            case R.id.action_delete_sync:
                // Only shows a confirmation dialog; the list changes later, in its OK callback.
                deleteSync();
                mRecyclerView.invalidate();
                break;
            case R.id.action_help:
                Intent helpIntent = new Intent(SyncActivity.this, HelpActivity2.class);
                startActivity(helpIntent);
                break;
        }
        // Passes every item on to the superclass, handled or not, and returns its result.
        return super.onOptionsItemSelected(item);
    }

    public void doSync(View view) {
        // The tag must be the Integer row index that setButtonTag puts on the row's sync button.
        int position = (int)view.getTag();
        SyncParcel syncParcel = GlobalApp.mSyncParcel.mSyncParcels.get(position);
        // Without a network path nothing is changed or started.
        if (TextUtils.isEmpty(syncParcel.mNetPath)) {
            Toast toast = Toast.makeText(SyncActivity.this, "You must set a network path to sync.", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        // Default the local path to a folder under the external files directory.
        if (TextUtils.isEmpty(syncParcel.mLocalPath)) {
            File externalDir = GlobalApp.getAppContext().getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is not available, in which case
            // no sync starts.
            if (externalDir == null) {
                Toast toast = Toast.makeText(SyncActivity.this, "You need to grant permission to access local files", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            // If externalDir is ".../files", the path becomes ".../files/Sync Folder"; it is saved
            // so the default stays on later runs.
            syncParcel.mLocalPath = externalDir.getPath() + "/Sync Folder";
            GlobalApp.saveParcel("~sync.cache", GlobalApp.mSyncParcel);
        }
        findViewById(R.id.imageView).setVisibility(View.GONE);
        ProgressBar progressBar = findViewById(R.id.progress_spinner2);
        // Set before starting so that onCreate shows the spinner if the screen is recreated during
        // the sync.
        GlobalApp.bSyncing = true;
        progressBar.setVisibility(View.VISIBLE);

        // Hand the sync off to the thread manager.
        UEThreadManager.startSyncTask(syncParcel);
    }

    /**
     * On OK, removes the first selected entry only, then keeps the list non-empty with one entry
     * selected. For [A selected, B], A goes and B becomes selected; for [A selected], a blank
     * selected entry ("", "", "*") replaces it.
     */
    private void deleteSync() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_delete_syncs)
                .setMessage(R.string.message_delete_sync)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    SyncParcel syncParcel = null;
                    for (SyncParcel parcel : GlobalApp.mSyncParcel.mSyncParcels) {
                        if (parcel.mSelected) {
                            syncParcel = parcel;
                            break;
                        }
                    }
                    if (syncParcel != null) {
                        GlobalApp.mSyncParcel.mSyncParcels.remove(syncParcel);
                    }
                    // Keeps at least one entry, so get(0) below always has an element.
                    if (GlobalApp.mSyncParcel.mSyncParcels.size() == 0) {
                        SyncParcel newParcel = new SyncParcel("", "", "*");
                        newParcel.mSelected = true;
                        GlobalApp.mSyncParcel.mSyncParcels.add(newParcel);
                    }
                    boolean selected = false;
                    for (SyncParcel parcel : GlobalApp.mSyncParcel.mSyncParcels) {
                        if (parcel.mSelected) {
                            selected = true;
                            break;
                        }
                    }
                    // If the removed entry was the selected one, the first remaining entry takes
                    // its place.
                    if (!selected) {
                        GlobalApp.mSyncParcel.mSyncParcels.get(0).mSelected = true;
                    }
                    GlobalApp.saveParcel("~sync.cache", GlobalApp.mSyncParcel);

                    mSyncAdapter.notifyDataSetChanged();
                    mRecyclerView.invalidate();
                })
                .setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                    // Dismiss the dialog
                    dialog.cancel();
                })
                .show();
    }

    /**
     * Opens the same help screen as the action_help menu item; the View argument is not used.
     */
    public void showHelp(View view) {
        Intent helpIntent = new Intent(SyncActivity.this, HelpActivity2.class);
        startActivity(helpIntent);
    }

    /**
     * Listeners are attached once per holder and read the row index from view tags when they fire,
     * because a holder is rebound to different positions as the list scrolls or changes.
     */
    class SyncItem extends RecyclerView.ViewHolder {
        public SyncItem(View itemView) {
            super(itemView);
            CheckBox checkBox = itemView.findViewById(R.id.checkBox);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Get the index of the list that was clicked on.
                Integer index = (Integer)buttonView.getTag();
                // A null tag means the row is not bound yet. Unchecking is ignored, so the data
                // loses its mark only when another row is selected.
                if (index == null || !isChecked) {
                    return;
                }
                GlobalApp.mSyncParcel.mSyncParcels.get(index).mSelected = true;
                Intent intent = new Intent();
                intent.putExtra("position", index);
                intent.setAction("com.dralarix.urlreader.REFRESHSYNC");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Handled by StateReceiver, which clears the other entries and saves the list.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            });
            CheckBox checkBoxSubfolders = itemView.findViewById(R.id.checkBoxSubfolders);
            checkBoxSubfolders.setOnCheckedChangeListener((buttonView, isChecked) -> {
               // Get the index of the list that was clicked on.
               Integer index = (Integer)buttonView.getTag();
               if (index == null) {
                   return;
               }
               // This also fires during binding, because setCheckSubfolders sets the tag before
               // setChecked, and then the value just loaded is written back and saved.
               GlobalApp.mSyncParcel.mSyncParcels.get(index).mSubfolders = isChecked;
               GlobalApp.saveParcel("~sync.cache", GlobalApp.mSyncParcel);
            });
            itemView.setOnClickListener(v -> {
                // Get the index of the item that was clicked on.
                Integer index = (Integer)v.getTag();
                if (index == null) {
                    return;
                }
                // Tapping a row tries to open its local folder as this screen's result.
                openSyncFolder(index);
            });

            EditText editText = itemView.findViewById(R.id.etFilter);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every edit, and also when setFilter loads a value during binding.
                    onFilterTextChanged();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        /**
         * Saves the whole list on each keystroke. The row's tag must already be set, otherwise the
         * change is dropped.
         */
        void onFilterTextChanged() {
            Integer index = (Integer)itemView.getTag();
            if (index == null) {
                return;
            }

            EditText editText = itemView.findViewById(R.id.etFilter);
            GlobalApp.mSyncParcel.mSyncParcels.get(index).mFilter = editText.getText().toString();
            GlobalApp.saveParcel("~sync.cache", GlobalApp.mSyncParcel);
        }

        void setLocalPath(String localPath) {
            TextView textView = itemView.findViewById(R.id.tvLocalPath);
            // Null paths are shown as empty text.
            if (localPath == null) {
                localPath = "";
            }
            textView.setText(localPath);
        }

        void setNetworkPath(String networkPath) {
            TextView textView = itemView.findViewById(R.id.tvNetPath);
            if (networkPath == null) {
                networkPath = "";
            }
            textView.setText(networkPath);
        }

        void setFilter(String filter) {
            EditText editText = itemView.findViewById(R.id.etFilter);
            // A null filter shows as empty, and the watcher then writes "" back into mFilter.
            if (filter == null) {
                filter = "";
            }
            editText.setText(filter);
        }

        void setCheck(boolean check, int index) {
            CheckBox checkBox = itemView.findViewById(R.id.checkBox);
            // The tag goes first: setChecked fires the listener, which must see this row.
            checkBox.setTag(index);
            checkBox.setChecked(check);
        }

        void setCheckSubfolders(boolean check, int index) {
            CheckBox checkBox = itemView.findViewById(R.id.checkBoxSubfolders);
            // The tag goes first here too, so the subfolder listener writes to this row.
            checkBox.setTag(index);
            checkBox.setChecked(check);
        }

        void setButtonTag(int index) {
            Button button = itemView.findViewById(R.id.buttonSync);
            // Read by doSync to find which entry to sync.
            button.setTag(index);
        }

        void setViewTag(int index) {
            // Read by the row click listener and by onFilterTextChanged.
            itemView.setTag(index);
        }
    }

    class SyncAdapter extends RecyclerView.Adapter<SyncItem> {
        @Override
        public SyncItem onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sync_item, parent, false);

            return new SyncItem(view);
        }

        @Override
        public void onBindViewHolder(SyncItem holder, int position) {
            // Positions are stored as tags for the listeners. notifyDataSetChanged rebinds every
            // row, so the tags follow additions and removals. The row's tag is set first, because
            // setFilter fires the filter watcher, which reads it.
            holder.setViewTag(position);
            holder.setFilter(GlobalApp.mSyncParcel.mSyncParcels.get(position).mFilter);
            holder.setLocalPath(GlobalApp.mSyncParcel.mSyncParcels.get(position).mLocalPath);
            holder.setNetworkPath(GlobalApp.mSyncParcel.mSyncParcels.get(position).mNetPath);
            holder.setCheck(GlobalApp.mSyncParcel.mSyncParcels.get(position).mSelected, position);
            holder.setCheckSubfolders(GlobalApp.mSyncParcel.mSyncParcels.get(position).mSubfolders, position);
            holder.setButtonTag(position);
        }

        @Override
        public int getItemCount() {
            // Counted from the shared list each time, so additions and removals show after
            // notifyDataSetChanged.
            return GlobalApp.mSyncParcel.mSyncParcels.size();
        }
    }

    /**
     * Refuses an index past the end, a local path that is empty or shorter than two characters (a
     * lone "/" fails), and a folder that does not exist yet, showing a toast in each case.
     */
    void openSyncFolder(int index) {
        if (GlobalApp.mSyncParcel.mSyncParcels.size() <= index) {
            Toast toast = Toast.makeText(SyncActivity.this, "Invalid path", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        if (TextUtils.isEmpty(GlobalApp.mSyncParcel.mSyncParcels.get(index).mLocalPath) ||
                GlobalApp.mSyncParcel.mSyncParcels.get(index).mLocalPath.length() < 2) {
            Toast toast = Toast.makeText(SyncActivity.this, "Invalid path", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        File dir = new File(GlobalApp.mSyncParcel.mSyncParcels.get(index).mLocalPath);
        if (!dir.exists()) {
            Toast toast = Toast.makeText(SyncActivity.this, "Folder doesn't yet exist.  Try syncing.", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        // Returns RESULT_CODE_SYNC_OPEN with the folder in the "path" extra, then closes the screen.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("path", GlobalApp.mSyncParcel.mSyncParcels.get(index).mLocalPath);
        // The result must be set before finish so the calling activity receives it.
        setResult(DirectoryActivity.RESULT_CODE_SYNC_OPEN, resultIntent);
        finish();
    }
}

/*
 * Lists the computers found on the device's subnet in a grid and lets the user open one, open a
 * saved network share, or go to local storage. A scan starts one ping task for each host .1 to
 * .254 of the device's address prefix. Each result arrives as a local broadcast: the receiver
 * advances the progress bar, and on an answer it rebuilds the grid from Computer.get(), keeping
 * selections by IP. On stop, the scan is written to a length-prefixed cache file and its MD5 is
 * saved in preferences; a fresh start reads the file back only if the hash matches. Startup runs
 * the first-run alert and licence check, then handles the launch intent, which may show the
 * navigation dialog.
 */
package com.dralarix.urlreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Implements OnRefreshListener so that a pull-to-refresh clears the list and starts a new scan.
 */
public class NetCompActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "NetComp Act";
	/**
	 * Result codes read in onActivityResult for request code 0 (NetworkActivity launches).
	 * REQUEST_CODE_SYNC marks the SyncActivity launch.
	 */
	static final int RESULT_CODE_SYNC_OPEN = 1;
	static final int RESULT_FAILED = 2;
	static final int RESULT_NOT_FOUND = 3;
	static final int REQUEST_CODE_SYNC = 2;
	/**
	 * Broadcast actions added to the receiver's filter in onCreate; every broadcast, answered or
	 * not, counts as one finished ping.
	 */
	static final String PING_ANSWERED = "com.dralarix.urlreader.PINGANSWERED";
	static final String PING_NOANSWER = "com.dralarix.urlreader.PINGNOANSWER";
	private SwipeRefreshLayout swipeLayout = null;
	/**
	 * Selection mode: shows the grid checkboxes and the cancel/info menu items; kept across
	 * recreation in the saved state.
	 */
	private boolean mSelections = false;
	private boolean mUnlocked = true;
	/**
	 * The receiver animates progress and heading only while this is true; setScanState is the only
	 * place it changes.
	 */
	private boolean mScanning = false;
	/**
	 * Backing list of the grid adapter, replaced on every invalidate(); grid positions index into
	 * it.
	 */
	private ArrayList<Computer> mComputers = new ArrayList<Computer>();
	private NetworkGrid mNetGrid;
	private GridView mGridView;
	/**
	 * Target of the last open, reused by showUserPassDialog to key the stored credentials and to
	 * launch NetworkActivity again.
	 */
	private String serverIp;
	private String serverName;
	private AlertDialog mNavDialog = null;
	private StartPref mStartPref;
	private ProgressBar progressBar;
	private NetworkStateReceiver mNetworkStateReceiver;
	/**
	 * Pass-through values from the launch intent or saved state, forwarded to LocalActivity and
	 * NetworkActivity.
	 */
	private DirParcel dirSelected = null;
	private boolean mCut = false;

	/**
	 * Parsed from "startup_preference" in getPreferences; initializeView treats network and global
	 * alike.
	 */
	enum StartPref {
		local,
		network,
		global
	}

	/**
	 * Counts broadcasts from the ping tasks as scan progress and refreshes the grid when a host
	 * answers.
	 */
	private class NetworkStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			TextView tv = findViewById(R.id.textView);
			// Each broadcast adds one to the progress. A scan starts 254 pings, so when progress
			// reaches 254 the scan is ended; for example, a stored 253 plus one ends it. The
			// progress is only written back while scanning.
			int prog = progressBar.getProgress();
			prog++;
			if (prog >= 254) {
				setScanState(false);
			} else {
				if (mScanning) {
					progressBar.setProgress(prog);
					String s = tv.getText().toString();
					// Heading animation: a dot is appended until the text is 25 characters long,
					// then the text is cut back to its first 18, so the dots cycle.
					if (s.length() < 25) {
						s += ".";
					} else if (s.length() == 25) {
						s = s.substring(0, 18);
					}
					tv.setText(s);
				}
			}
			String action = intent.getAction();
			switch (action) {
				case PING_ANSWERED:
					// A host answered, so the grid is rebuilt from the current computer list.
					invalidate();
					break;
				case PING_NOANSWER:
					break;
				case "com.dralarix.urlreader.EXITAPP":
					// Sent by GlobalApp.closeApp, for example from onBackPressed, to close this
					// task.
					getNetCompActivity().finishAndRemoveTask();
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comp);

		// Setup toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(R.string.network_activity_name);
		toolbar.setBackgroundResource(R.drawable.toolbar_gradient);
		// Add toolbar image
		int toolBarSize = 100;
		// Uses the theme's action bar height in pixels when it resolves, else 100 px; the logo is
		// scaled to that height times the logo_size dimension.
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			toolBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		Bitmap bitmapLogo = BitmapFactory.decodeResource(GlobalApp.getAppContext().getResources(), R.drawable.networking);
		int logoSize = (int)(toolBarSize*GlobalApp.getFloatFromResource(R.dimen.logo_size));
		bitmapLogo = GlobalApp.scaleBmp(bitmapLogo, logoSize, logoSize);
		toolbar.setLogo(new BitmapDrawable(getResources(), bitmapLogo));

		// Lets the window draw the status bar background so it can be coloured.
		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusBar));

		progressBar = findViewById(R.id.progress_bar);

		swipeLayout = findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		// Registered with LocalBroadcastManager here and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(PING_ANSWERED);
		filter.addAction(PING_NOANSWER);
		filter.addAction("com.dralarix.urlreader.EXITAPP");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		mNetworkStateReceiver = new NetworkStateReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkStateReceiver, filter);

		// After recreation, the selection mode and pass-through values come from the saved state.
		// On a fresh start they come from the launch intent, and the cached scan is loaded before
		// invalidate() so that the first grid draw includes it.
		if (savedInstanceState != null) {
			mSelections = savedInstanceState.getBoolean("selections");
			dirSelected = savedInstanceState.getParcelable("dirSelected");
			mCut = savedInstanceState.getBoolean("cut");
		} else {
			dirSelected = getIntent().getParcelableExtra("dirSelected");
			mCut = getIntent().getBooleanExtra("mCut", false);
			readScan();
		}

		mGridView = findViewById(R.id.gridView);
		mNetGrid = new NetworkGrid();
		mGridView.setAdapter(mNetGrid);
		setGridHandlers();
		invalidate();

		// Must be set before the firstRun check below and getAppPermission, which both read
		// preferences under this name.
		Constants.PREF_NAME = this.getResources().getString(R.string.pref_name);
		getPreferences();
		// getAppPermission shows the first-run alert only while "firstRun" is unset; later starts
		// check the alert here, which also lets the intent below be handled.
		boolean firstStart = getSharedPreferences(Constants.PREF_NAME, 0).getLong("firstRun", 0) == 0;
		getAppPermission();
		if (!firstStart) firstRunAlert();

		// Handle intent once the first-run alert has been accepted
		if (GlobalApp.firstRunAlertShown) handleIntent();

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keys must match those read back in onCreate.
		savedInstanceState.putBoolean("selections", mSelections);
		savedInstanceState.putParcelable("dirSelected", dirSelected);
		savedInstanceState.putBoolean("cut", mCut);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared and re-inflated so the visible items always follow mSelections.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_netcomp, menu);
		if (!mSelections) {
			menu.findItem(R.id.action_select).setVisible(true);
			menu.findItem(R.id.action_cancel).setVisible(false);
			menu.findItem(R.id.action_info).setVisible(false);
		} else {
			menu.findItem(R.id.action_select).setVisible(false);
			menu.findItem(R.id.action_cancel).setVisible(true);
			menu.findItem(R.id.action_info).setVisible(true);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkStateReceiver);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Writes the scan cache every time the activity leaves the screen.
		saveScan();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_cancel:
				mSelections = false;
				invalidate();
				return true;
			case R.id.action_network:
				// Basic background tasks are cancelled before leaving for another screen or
				// starting a scan.
				UEThreadManager.cancelBasic();
				openNet();
				return true;
			case R.id.action_local:
				UEThreadManager.cancelBasic();
				openLocal();
				return true;
			case R.id.action_scan_network:
				UEThreadManager.cancelBasic();
				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);
				doPings();
				return true;
			case R.id.action_select:
				mSelections = true;
				invalidate();
				return true;
			case R.id.action_info:
				showInfo();
				return true;
			case R.id.action_settings:
				Intent settingsIntent = new Intent(getApplicationContext(), Preferences.class);
				startActivity(settingsIntent);
				return true;
			case R.id.action_feedback:
				Intent feedbackIntent = new Intent(getApplicationContext(), FeedbackActivity.class);
				startActivity(feedbackIntent);
				return true;
			case R.id.action_help:
				Intent helpIntent = new Intent(getApplicationContext(), HelpActivity3.class);
				startActivity(helpIntent);
				return true;
			case R.id.action_purchase:
				Intent purchaseIntent = new Intent(getApplicationContext(), InAppPurchase.class);
				startActivity(purchaseIntent);
				return true;
			case R.id.action_getservice:
				try {
					// Opens the web page in an external viewer; any failure, such as no app able
					// to handle it, is shown as a toast.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://urlexplorer.example/service/"));
					startActivity(i);
				} catch (Exception ignored) {
					Toast.makeText(this, "Error opening https://urlexplorer.example/service/", Toast.LENGTH_LONG).show();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Marks navigation as shown so that initializeView won't show the dialog again during this
		// run.
		GlobalApp.bNavigationShown = true;
		// Hide soft keyboard
		GlobalApp.hideKeyboard(this);
		// Back first leaves selection mode. Otherwise it stops pings: the first press resets the
		// heading to "Select Computer", and a press with that heading already showing closes the
		// app.
		if (mSelections) {
			// Clear any selections
			mSelections = false;
			invalidate();
			return;
		}
		// Cancel all ping threads
		UEThreadManager.cancelAllPingTasks();
		progressBar.setVisibility(View.GONE);
		TextView tv = findViewById(R.id.textView);
		if (!tv.getText().equals("Select Computer")) {
			tv.setText("Select Computer");
		} else {
			GlobalApp.closeApp(NetCompActivity.this, "com.dralarix.urlreader.EXITAPP");
		}
	}

	@Override
	public void onRefresh() {
		// Cancel all ping threads
		UEThreadManager.cancelAllPingTasks();
		// The new scan starts 3 s later, without holding up the screen meanwhile.
		swipeLayout.postDelayed(() -> {
			// Clear previous scan
			Computer.clear();
			invalidate();
			TextView tv = findViewById(R.id.textView);
			tv.setText(R.string.network_heading);
			tv.setVisibility(View.VISIBLE);

			progressBar.setProgress(0);

			progressBar.setVisibility(View.VISIBLE);
			swipeLayout.setRefreshing(false);

			doPings();
		}, 3000);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Request 0 comes from openNet, openComputer and the credential dialog. A failed login
			// asks for credentials; "not found" triggers one re-scan per app run, guarded by
			// GlobalApp.bNetScanned.
			case 0:
				switch (resultCode) {
					case RESULT_FAILED:
						showUserPassDialog();
						break;
					case RESULT_NOT_FOUND:
						// Do a re-scan
						if (!GlobalApp.bNetScanned){
							doPings();
							GlobalApp.bNetScanned = true;
						}
						break;
					default:
						break;
				}
				break;
			case REQUEST_CODE_SYNC:
				switch (resultCode) {
					case RESULT_CODE_SYNC_OPEN:
						// Got path of result to open
						String path = data.getStringExtra("path");
						if (!TextUtils.isEmpty(path)){
							UEThreadManager.cancelBasic();
							UEThreadManager.cancelAllDirTasks();
							// Open LocalDir to this spot
							Intent localIntent = new Intent(getApplicationContext(), LocalActivity.class);
							localIntent.putExtra("path", path);
							startActivity(localIntent);
							finish();
						}
						break;
					default:
						// Do nothing
				}
		}
	}

	private void invalidate() {
		// Carry over selections
		ArrayList<Computer> temp = new ArrayList<>(mComputers);
		mComputers = Computer.get();
		for (Computer comp : temp) {
			if (comp.mSelected) {
				for (Computer comput : mComputers) {
					if (comp.mIp.equals(comput.mIp)){
						comput.mSelected = true;
					}
				}
			}
		}
		mNetGrid.sort();
		mGridView.invalidateViews();
	}

	private void setGridHandlers() {
		// A tap opens that computer; a long press enters selection mode with the pressed item
		// selected.
		mGridView.setOnItemClickListener((parent, view, position, id) -> openComputer(position));
		mGridView.setOnItemLongClickListener((parent, view, position, id) -> {
			mSelections = true;
			mComputers.get(position).mSelected = true;
			invalidate();
			return true;
		});
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int positionInGrid = view.getFirstVisiblePosition();
				int chunksSeen = view.getChildCount();
				// assuming that we've scrolled to the bottom.
				if (scrollState == SCROLL_STATE_IDLE || (positionInGrid + chunksSeen > mNetGrid.getCount())) {
					invalidate();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Adapter over mComputers. The computer icon is decoded once in the constructor and shared by
	 * all cells.
	 */
	public class NetworkGrid extends BaseAdapter {

		private final Bitmap computerBitmap;

		public NetworkGrid() {
			this.computerBitmap = BitmapFactory.decodeResource(GlobalApp.getAppContext().getResources(), R.drawable.ic_computer);
		}

		@Override
		public int getCount() {
			return mComputers.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; the grid handlers work with positions, not items.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getNetCompActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// create a new view for each computer found
			Computer computer;
			// A position beyond the list, possible when the list shrinks between count and bind,
			// gets a blank Computer so a view can still be built.
			if ((mComputers.size() == 0) || (position > (mComputers.size() - 1))) {
				computer = new Computer();
			} else {
				computer = mComputers.get(position);
			}
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.computer_single, null);
				CheckBox cb = convertView.findViewById(R.id.check_box);
				// The listener is attached only when a view is first inflated. It finds its item
				// through the tag, which is reset on every bind, so a recycled view updates the
				// right computer. The bounds check guards against a list that has since been
				// replaced.
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Integer n = (Integer) buttonView.getTag();
						if (mComputers.size() > 0 && ((n < mComputers.size()))) {
							Computer info = mComputers.get(n);
							info.mSelected = isChecked;
						}
					}

				});
				if (mSelections) {
					cb.setVisibility(View.VISIBLE);
				}
			}
			TextView tw = convertView.findViewById(R.id.text_view);
			tw.setText(computer.mName);

			ImageView iv = convertView.findViewById(R.id.image_view);
			iv.setImageBitmap(this.computerBitmap);

			CheckBox cb = convertView.findViewById(R.id.check_box);
			// The tag has to be set before setChecked below, because setChecked fires the listener
			// that reads it.
			cb.setTag(position);

			if (mSelections) {
				cb.setChecked(computer.mSelected);
				cb.setVisibility(View.VISIBLE);
			} else {
				cb.setVisibility(View.GONE);
			}

			return convertView;
		}

		void sort() {
			// Sorts by name, ignoring case. An exception, such as one from a null name, is logged
			// and the pair is treated as equal.
			Collections.sort(mComputers, (lhs, rhs) -> {
				int result = 0;
				try {
					result = lhs.mName.compareToIgnoreCase(rhs.mName);
				} catch (Exception ex) {
					GlobalApp.log(TAG, Log.ERROR, ex.getMessage());
				}
				return result;
			});
		}
	}

	private void handleIntent() {
		String intentAction = getIntent().getAction();
		AppRater.app_launched(this);
		// No action, MAIN or VIEW shows the start choice. The three custom actions refresh, scan
		// or open the network; any other action does nothing.
		if ((intentAction == null) || TextUtils.equals(intentAction, Intent.ACTION_MAIN) || TextUtils.equals(intentAction, Intent.ACTION_VIEW)) {
			// Initialize the view
			initializeView();
		} else {
			switch (intentAction) {
				case "ACTION_REFRESH":
					initializeView();
					break;
				case "ACTION_SCAN":
					doPings();
					break;
				case "ACTION_NETWORK":
					openNet();
					break;
			}
		}
	}

	private void initializeView() {
		// Cancel all ping threads and hide progress bar
		UEThreadManager.cancelBasic();
		progressBar.setVisibility(View.GONE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext());
		// The navigation dialog appears once per app run while "show_navigation" is on; otherwise
		// the start preference picks local or network.
		if (prefs.getBoolean("show_navigation", true) && !GlobalApp.bNavigationShown) {
			showNavigation();
		} else {
			switch (mStartPref) {
				case local:
					openLocal();
					break;
				case network:
				case global:
					openNet();
					break;
			}
		}
	}

	void showNavigation() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		final View view = getLayoutInflater().inflate(R.layout.navigate_dialog, null);
		alertDialog.setView(view);
		alertDialog.setTitle("Where do you want to start?");
		// The dialog is kept so that doNavigation can dismiss it after a choice.
		mNavDialog = alertDialog.show();
	}

	public void doNavigation(View view) {
		// The clicked view's tag picks the destination. Every path, including an unknown tag,
		// marks navigation as shown and dismisses the dialog.
		String button = view.getTag().toString();
		Intent intent;
		switch (button) {
			case "local":
				openLocal();
				break;
			case "network":
				openNet();
				break;
			case "discovery":
				doPings();
				break;
			case "sync":
				intent = new Intent(getApplicationContext(), SyncActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SYNC);
				break;
			case "help":
				intent = new Intent(getApplicationContext(), HelpActivity3.class);
				startActivity(intent);
				break;
		}
		GlobalApp.bNavigationShown = true;
		if (mNavDialog != null) mNavDialog.dismiss();
		mNavDialog = null;
	}

	public void doNavShowAtStartup(View view) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext());
		SharedPreferences.Editor ed = prefs.edit();
		// Stores the checkbox state that initializeView reads as "show_navigation".
		ed.putBoolean("show_navigation", ((CheckBox) view).isChecked());
		ed.apply();
	}

	/**
	 * Does nothing while GlobalApp.mComputers is null. The file goes in a "cache" folder under the
	 * app's external files directory.
	 */
	void saveScan() {
		if ( GlobalApp.mComputers == null) return;
		File sdCard = GlobalApp.getAppContext().getExternalFilesDir(null);
		File dir;
		try {
			dir = new File(sdCard, "cache");
			if (!dir.exists()) {
				dir.mkdir();
			}
		} catch (Exception ex) {
			GlobalApp.log(TAG, 1, "Error creating cache folder.");
			Toast.makeText(this, "Error creating cache folder.", Toast.LENGTH_LONG).show();
			return;
		}

		File file = new File(dir, "~scan.cache");
		// The old file is removed first so that the new records replace it rather than adding to
		// it.
		file.delete();
		byte[] bite;
		new MarshallParcelable();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Each record is a two-byte little-endian length followed by the marshalled computer
			for (int i = 0; i < Computer.get().size(); i++) {
				bite = MarshallParcelable.marshall(Computer.get().get(i));
				// For example, a 300-byte record (0x012C) is written as 0x2C, then 0x01, then its
				// 300 bytes.
				out.write(bite.length & 0xFF);
				out.write((bite.length >> 8) & 0xFF);
				out.write(bite);
			}
			out.close();
			String hash;
			new MD5();
			file = new File(dir, "~scan.cache");
			// The MD5 of the finished file is stored under the file's name; readScan refuses the
			// file unless it matches.
			hash = MD5.calculateMD5(file);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext()).edit();
			editor.putString("~scan.cache", hash);
			editor.apply();
		} catch (Exception ex) {
			// Any write failure deletes the file so that no partial cache is left.
			file.delete();
		}
	}

	/**
	 * Returns silently, leaving the list as it is, when the folder, file or stored hash is missing
	 * or the hash doesn't match.
	 */
	void readScan() {
		File sdCard = GlobalApp.getAppContext().getExternalFilesDir(null);
		File dir = new File(sdCard, "cache");
		if (!dir.exists()) {
			return;
		}

		File file = new File(dir, "~scan.cache");
		if (!file.exists()) {
			return;
		}

		// Check for hash
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext());
		String hash = prefs.getString("~scan.cache", null);
		if (hash == null) {
			return;
		}

		new MD5();
		if (!MD5.checkMD5(hash, file)) {
			return;
		}

		new MarshallParcelable();
		int byteread;
		// The list is reset only once the file has passed the hash check.
		GlobalApp.mComputers = new ArrayList<>();
		try {
			FileInputStream in = new FileInputStream(file);
			int[] szbyte = new int[2];
			Computer computer;
			do {
				// Read the record length
				if (-1 == (szbyte[0] = in.read())) break;
				if (-1 == (szbyte[1] = in.read())) break;
				// The two length bytes are rebuilt low byte first; for example, 0x2C then 0x01
				// gives 300.
				short siz = (short) (((szbyte[1] & 0xFF) << 8) | (szbyte[0] & 0xFF));
				byte[] buffer = new byte[siz];
				byteread = in.read(buffer);
				computer = MarshallParcelable.unmarshall(buffer, Computer.CREATOR);
				// Records with an empty name are skipped; the loop ends when a length byte or a
				// record read hits end of file.
				if (!TextUtils.isEmpty(computer.mName)) {
					Computer.add(computer);
				}
			} while (byteread != -1);
			in.close();
		} catch (Exception ex) {
			GlobalApp.log(TAG, 2, ex.getMessage());
			// Any read or unmarshall error discards everything loaded so far.
			GlobalApp.mComputers = new ArrayList<>();
		}

	}

	void openLocal() {
		// Cancel background tasks
		UEThreadManager.cancelBasic();
		UEThreadManager.cancelAllDirTasks();
		Intent intent = new Intent(getApplicationContext(), LocalActivity.class);
		if (dirSelected != null) {
			intent.putExtra("dirSelected", dirSelected);
		}
		intent.putExtra("mCut", mCut);
		startActivity(intent);
	}

	void openNet() {
		String user, pass;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext());
		user = prefs.getString("user", "");
		pass = prefs.getString("pass", "");
		String fromUrl;
		// The share comes from GlobalApp.mNetPath, or the "share" preference when that is null. If
		// no server can be parsed, a subnet scan runs instead.
		fromUrl = GlobalApp.mNetPath;
		if (fromUrl == null) {
			fromUrl = prefs.getString("share", null);
		}
		ParseShare parseShare = new ParseShare(fromUrl);
		String server;
		try {
			server = parseShare.getServer();
		} catch (Exception ex) {
			UEThreadManager.cancelBasic();
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
			doPings();
			return;
		}
		String share;
		try {
			share = parseShare.getShare();
		} catch (Exception ex) {
			share = null;
		}
		// One-time "user"/"pass" values are moved to keys for this server and the generic keys
		// removed. For a server "nas", they are stored as "ComputerUser:nas" and
		// "ComputerPass:nas".
		if (!TextUtils.isEmpty(server) && (!TextUtils.isEmpty(user))) {
			// Store paswword for this server
			String serverUser = "ComputerUser:" + server;
			String serverPass = "ComputerPass:" + server;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(serverUser, user);
			editor.putString(serverPass, pass);
			editor.remove("user");
			editor.remove("pass");
			editor.apply();
		}
		// Fall back to stored credentials for this server
		if (TextUtils.isEmpty(user)) user = prefs.getString("ComputerUser:" + server, "");
		if (TextUtils.isEmpty(pass)) pass = prefs.getString("ComputerPass:" + server, "");
		// A failed login asks for this server's credentials (showUserPassDialog).
		serverName = server;
		// Opening by share passes an empty IP; serverName and serverIp are kept for
		// showUserPassDialog if the login fails.
		serverIp = "";
		// Cancel background tasks
		UEThreadManager.cancelBasic();
		Intent intent = new Intent(GlobalApp.getAppContext(), NetworkActivity.class);
		intent.putExtra("computer_name", server);
		intent.putExtra("computer_ip", "");
		intent.putExtra("user", user);
		intent.putExtra("pass", pass);
		intent.putExtra("share", share);
		if (dirSelected != null) {
			intent.putExtra("dirSelected", dirSelected);
		}
		intent.putExtra("mCut", mCut);
		startActivityForResult(intent, 0);
	}

	void openComputer(int position) {
		// Get computer at position clicked
		Computer computer = mComputers.get(position);
		serverIp = computer.mIp;
		serverName = computer.mName;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext());
		// See if we have a stored user name and password
		String user = prefs.getString("ComputerUser:" + computer.mName, "");
		String pass = prefs.getString("ComputerPass:" + computer.mName, "");
		Intent intent = new Intent(GlobalApp.getAppContext(), NetworkActivity.class);
		intent.putExtra("computer_name", serverName);
		intent.putExtra("computer_ip", serverIp);
		intent.putExtra("user", user);
		intent.putExtra("pass", pass);
		if (dirSelected != null) {
			intent.putExtra("dirSelected", dirSelected);
		}
		intent.putExtra("mCut", mCut);
		startActivityForResult(intent, 0);
	}

	private void doPings() {
		// Scan state is set first so that a missing IP can reset it at once.
		setScanState(true);
		String myIP = GlobalApp.getIp(this);
		if (myIP == null) {
			setScanState(false);
			return;
		}
		int pos = myIP.lastIndexOf('.');
		myIP = myIP.substring(0, pos + 1);
		for (int k = 1; k < 255; k++) {
			UEThreadManager.startPingTask(myIP + k);
		}
	}

	/**
	 * The fields are prefilled from this server's stored keys, and each field's tag holds its key,
	 * so Connect saves under the same keys before retrying NetworkActivity with request code 0.
	 */
	void showUserPassDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		final View view = getLayoutInflater().inflate(R.layout.password_dialog, null);
		alertDialog.setView(view);
		alertDialog.setTitle("Enter Credentials");
		alertDialog.setPositiveButton(R.string.connect, (dialog, which) -> {
			// Read username
			EditText et = view.findViewById(R.id.editUserName);
			String user = et.getText().toString();
			String serverUser = et.getTag().toString();
			// Store out user name
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(serverUser, user);
			// Read password
			et = view.findViewById(R.id.editPassword);
			String pass = et.getText().toString();
			String serverPass = et.getTag().toString();
			// Store out password
			editor.putString(serverPass, pass);
			editor.apply();
			Intent intent = new Intent(GlobalApp.getAppContext(), NetworkActivity.class);
			intent.putExtra("computer_name", serverName);
			intent.putExtra("computer_ip", serverIp);
			intent.putExtra("user", user);
			intent.putExtra("pass", pass);
			startActivityForResult(intent, 0);
			dialog.cancel();
		});

		alertDialog.setNegativeButton(android.R.string.cancel,
				(dialog, which) -> dialog.cancel());
		alertDialog.setIcon(android.R.drawable.ic_input_get);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalApp.getAppContext());
		String user = prefs.getString("ComputerUser:" + serverName, "");
		String pass = prefs.getString("ComputerPass:" + serverName, "");

		EditText et = view.findViewById(R.id.editUserName);
		et.setText(user);
		et.setTag("ComputerUser:" + serverName);
		et = view.findViewById(R.id.editPassword);
		et.setText(pass);
		et.setTag("ComputerPass:" + serverName);

		alertDialog.show();
	}

	private void showInfo() {
		// Opens one details dialog for each selected computer; OK on any of them clears every
		// selection.
		for (Computer comp : mComputers) {
			if (!comp.mSelected) continue;
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			final View view = getLayoutInflater().inflate(R.layout.compinfo_dialog, null);
			alertDialog.setView(view);
			alertDialog.setTitle("Computer Details");
			// setup the labels
			TextView tv = view.findViewById(R.id.text_view_name);
			String s = "Name: " + comp.mName;
			tv.setText(s);
			tv = view.findViewById(R.id.text_view_ip);
			s = "Ip: " + comp.mIp;
			tv.setText((s));
			tv = view.findViewById(R.id.text_view_group);
			s = "Group: " + comp.mGroup;
			tv.setText(s);
			tv = view.findViewById(R.id.text_view_mac);
			s = "Mac: " + comp.mMac;
			tv.setText(s);
			alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
				clearSelections();
				dialog.cancel();
			});

			alertDialog.setIcon(android.R.drawable.ic_dialog_info);

			alertDialog.show();
		}
	}

	private void clearSelections() {
		mSelections = false;
		for (Computer comp : mComputers) {
			comp.mSelected = false;
		}
		invalidate();
	}

	private void getPreferences() {
		// "Network" maps to network and the "Try network…" text to global; any other value,
		// including a missing one, means local.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String pref = prefs.getString("startup_preference", "");
		switch (pref) {
			case "Network":
				mStartPref = StartPref.network;
				break;
			case "Try network default to local":
				mStartPref = StartPref.global;
				break;
			default:
				mStartPref = StartPref.local;
				break;
		}
	}

	/**
	 * Sets mUnlocked from the trial and subscription flags. With no recorded first run, it stores
	 * the current time, shows the alert and unlocks.
	 */
	private void getAppPermission() {
		SharedPreferences prefs = getSharedPreferences(Constants.PREF_NAME, 0);
		boolean isWeek = prefs.getBoolean("week", false);
		boolean isMonth = prefs.getBoolean("month", false);
		boolean isLife = prefs.getBoolean("unlimited", false);
		boolean isFree = prefs.getBoolean("hasrun", false);
		long firstRun = prefs.getLong("firstRun", 0);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (firstRun == 0) {
			firstRun = Calendar.getInstance().getTimeInMillis();
			editor.putLong("firstRun", firstRun);
			editor.apply();
			firstRunAlert();
			mUnlocked = true;
			return;
		}
		if (!isFree) {
			// The end is 7 days after firstRun by day of year, wrapping into the next year. For
			// example, day 362 of a 365-day year is past 358, so it becomes day 7 - (365 - 362) =
			// 4 of the next year. If now is past the end, "hasrun" is set.
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(firstRun);
			int day = c.get(Calendar.DAY_OF_YEAR);
			if (day > (c.getActualMaximum(Calendar.DAY_OF_YEAR) - 7)) {
				day = (7 - (c.getActualMaximum(Calendar.DAY_OF_YEAR) - day));
				c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
				c.set(Calendar.DAY_OF_YEAR, day);
			} else {
				day += 7;
				c.set(Calendar.DAY_OF_YEAR, day);
			}
			Long now = Calendar.getInstance().getTimeInMillis();
			Long stop = c.getTimeInMillis();
			if (now > stop) {
				// Trial Finished
				editor.putBoolean("hasrun", true);
				editor.apply();
			} else {
				mUnlocked = true;
			}
		} else {
			// See which subscription
			if (isLife) {
				mUnlocked = true;
			} else if (isMonth) {
				// Check months
				firstRun = prefs.getLong("monthStart", 0);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(firstRun);
				int day = c.get(Calendar.DAY_OF_YEAR);
				if (day > (c.getActualMaximum(Calendar.DAY_OF_YEAR) - 30)) {
					day = (30 - (c.getActualMaximum(Calendar.DAY_OF_YEAR) - day));
					c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
					c.set(Calendar.DAY_OF_YEAR, day);
				} else {
					day += 30;
					c.set(Calendar.DAY_OF_YEAR, day);
				}
				Long now = Calendar.getInstance().getTimeInMillis();
				Long stop = c.getTimeInMillis();
				if (now > stop) {
					editor.putBoolean("month", false);
					editor.apply();
				} else {
					mUnlocked = true;
				}
			} else if (isWeek) {
				// Check weeks
				firstRun = prefs.getLong("weekStart", 0);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(firstRun);
				int day = c.get(Calendar.DAY_OF_YEAR);
				if (day > (c.getActualMaximum(Calendar.DAY_OF_YEAR) - 7)) {
					day = (7 - (c.getActualMaximum(Calendar.DAY_OF_YEAR) - day));
					c.set(Calendar.YEAR, c.get(Calendar.YEAR) + 1);
					c.set(Calendar.DAY_OF_YEAR, day);
				} else {
					day += 7;
					c.set(Calendar.DAY_OF_YEAR, day);
				}
				Long now = Calendar.getInstance().getTimeInMillis();
				Long stop = c.getTimeInMillis();
				if (now > stop) {
					editor.putBoolean("week", false);
					editor.apply();
				} else {
					mUnlocked = true;
				}
			}
		}
	}


	private void firstRunAlert() {
		// Shown at most once per run. A stored "ialert" of 3 means it was accepted before. OK
		// stores 3 and handles the intent; cancel ends the process.
		if (GlobalApp.firstRunAlertShown) return;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int iAlert = prefs.getInt("ialert", 0);
		if (iAlert == 3) {
			GlobalApp.firstRunAlertShown = true;
			return;
		}
		String msg;
		msg = getResources().getString(R.string.alertmsg_trial);
		new AlertDialog.Builder(this).setTitle("EULA").setMessage(msg).setPositiveButton(android.R.string.ok, (dialog, which) -> {
			GlobalApp.firstRunAlertShown = true;
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("ialert", 3);
			editor.apply();
			// Handle intent for display
			handleIntent();
		}).setNeutralButton(android.R.string.cancel, (dialog, which) -> {
			dialog.cancel();
			getNetCompActivity().finishAffinity();
			System.exit(0);
		}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	public void doScan(View view) {
		Button btn = findViewById(R.id.scan_button);
		// The button label decides the action, ignoring case: "SCAN" starts pings, anything else
		// cancels them.
		if (btn.getText().toString().toUpperCase().equals("SCAN")) {
			doPings();
		} else {
			UEThreadManager.cancelAllPingTasks();
			setScanState(false);
		}
	}

	void setScanState(boolean scanning) {
		TextView tv = findViewById(R.id.textView);
		Button btn = findViewById(R.id.scan_button);
		// Starting resets progress, shows the scanning heading and turns the button into cancel.
		// Stopping hides the bar and picks the heading by whether any computers were found.
		if (scanning) {
			this.progressBar.setProgress(0);
			this.progressBar.setVisibility(View.VISIBLE);
			tv.setText(R.string.network_heading);
			btn.setText(R.string.cancel_scan);
			mScanning = true;
		} else {
			this.progressBar.setVisibility(View.GONE);
			mScanning = false;

			if (GlobalApp.mComputers.size() > 0) {
				tv.setText("Select Computer");
			} else {
				tv.setText("Scan Network");
			}
			btn.setText(R.string.scan);
		}
	}

	/**
	 * Lets inner classes and listeners reach this activity instance.
	 */
	NetCompActivity getNetCompActivity() {
		return this;
	}

}

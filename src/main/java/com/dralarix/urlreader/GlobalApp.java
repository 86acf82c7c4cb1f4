/*
 * Sets up process-wide state at launch and keeps it in static fields that the rest of the app
 * shares: an install ID, a log file, the icon database, an SMB client and parcel caches restored
 * from disk. onCreate must finish before these statics are used, because getAppContext, log and
 * readParcel all depend on fields it fills. readParcel and saveParcel work as a pair: saveParcel
 * writes a version prefix plus marshalled bytes to the external files "cache" folder and stores
 * the file's MD5 in default preferences. readParcel returns null unless both of those checks pass.
 * The remaining static helpers handle bitmaps, icon sizing, file deletion, IP lookup and byte
 * formatting.
 */
package com.dralarix.urlreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.hierynomus.security.bc.BCSecurityProvider;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class GlobalApp extends Application {
	private static final String KEY_UNIQUE_ID = "unique_id";
	private static final String KEY_SORT_PREFERENCE = "sort_preference";
	private static final String TAG = "GlobalApp";
	
	
	/**
	 * Copy-on-write lists give each iterator a snapshot, so a list can be walked while another
	 * thread adds or removes entries.
	 */
	static CopyOnWriteArrayList<NetConnection> mConnections = new CopyOnWriteArrayList<NetConnection>();
	static ArrayList<Computer> mComputers = new ArrayList<Computer>();
	static SMBClient smbClient;
	
	/**
	 * Once onCreate has run, this is never null: it is either restored from "~sync.cache" or
	 * rebuilt from older preferences.
	 */
	static SyncParcel mSyncParcel = null;
	/**
	 * Holds paths recorded as temporary; the list is cached to disk and each path in it is deleted
	 * on the next launch.
	 */
	static TempFiles mTempFiles;
	static IconDatabaseHandler mIconDbase;
	static DirParcel mDirParcel = null;
	static DirParcel mDirParcelTree = null;
	static TreeDirParcel mTreeDirParcel = null;
	static boolean firstRunAlertShown = false;
	static boolean bSyncing = false;
	static String uniqueID;

	private static Context mAppContext;
	private static LogFile mLogFile = null;
	
	static boolean bNetScanned = false; 
	static ArrayList<KeyValueParcel> sdcards = null; 
	
	static String mNetPath = null;
	static CopyOnWriteArrayList<LocalFileServer> mFileServers = new CopyOnWriteArrayList<LocalFileServer>();
	
	
	static boolean bNavigationShown = false;
	static SmbFileTask mSmbFileTask = null;
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// Set first, because every static helper below reaches resources, preferences and files
		// through getAppContext.
		mAppContext = this.getApplicationContext();
		Constants.PREF_NAME=getResources().getString(R.string.pref_name);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		uniqueID = pref.getString(KEY_UNIQUE_ID, null);
		// The random UUID is created once per install and kept in preferences, so later launches
		// reuse the ID that log sends with each remote entry.
		if (uniqueID == null) {
			uniqueID = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(KEY_UNIQUE_ID, uniqueID);
			editor.apply();
		}
		// This must exist before the log call on the next line, since log writes every entry to
		// mLogFile without a null check.
		mLogFile = new LogFile(this);
		log(TAG,0,"Started");
		getSortDefault();
		initDatabase();
		configSmbClient();
		mTempFiles = readParcel("~tempFiles.cache", TempFiles.CREATOR);
		// readParcel returns null when the cache is missing or fails its MD5 or version check, so
		// an empty list is used instead.
		if (mTempFiles==null) mTempFiles = new TempFiles();
		
		//---Delete any tempfiles---
		for (String file : mTempFiles.getFiles()) {
			// deleteDir removes both files and folders, recursively; its result is ignored here,
			// so a path that fails to delete is simply left in place.
			deleteDir(new File(file));
		}
		
		mSyncParcel = readParcel("~sync.cache", SyncParcel.CREATOR);
		// On first run, or when the cache is unreadable, the old single "share" and "local"
		// preferences become one selected entry with a "*.url" filter. That entry is saved at
		// once, so this conversion runs only until a valid cache exists.
		if (mSyncParcel==null){
			mSyncParcel = new SyncParcel(null,null,null);
			//----Convert existing prefs----
			String mShare = pref.getString("share","");
			String mLocal = pref.getString("local", "");
			File f = getAppContext().getExternalFilesDir(null);
			if (!TextUtils.isEmpty(mLocal)&&f!=null) {
				// The old local preference held a path relative to the external files folder, and
				// it is made absolute here: "Docs" becomes that folder's path plus "/Docs".
				mLocal=f.getPath()+"/"+mLocal;
			}
			SyncParcel syncparcel = new SyncParcel(mLocal,mShare,"*.url");
			syncparcel.mSelected = true;
			mSyncParcel.mSyncParcels.add(syncparcel);
			saveParcel("~sync.cache", mSyncParcel);
		}
	}
	
	static void log (String tag, int error, String message) {
		log(tag, error, message, true);
	}
	
	/**
	 * Each entry goes to logcat at error level and to the log file. Unless bRemote is false, it
	 * also goes to SendSqlAsync together with the install ID. For example, log("GlobalApp",2,"x")
	 * produces "UrlReader:GlobalApp:2:x".
	 */
	static void log(String tag, int error, String message, boolean bRemote){
		String logtag="UrlReader:"+tag+":"+Integer.toString(error);
		if (message==null)message="";
		Log.e(logtag, message);
		mLogFile.writeLine(logtag+":"+message);
		if (bRemote) new SendSqlAsync().execute((logtag+":"+message), uniqueID);
	}
	
	static Context getAppContext(){
		return mAppContext;
	}
	
	private void initDatabase() {
		mIconDbase = new IconDatabaseHandler(getApplicationContext());
		mIconDbase.getWritableDatabase();
		
	}
	
	private void configSmbClient(){
		SmbConfig config = SmbConfig.builder()
		        .withTimeout(120, TimeUnit.SECONDS) // Timeout sets Read, Write, and Transact timeouts
		        .withSoTimeout(180, TimeUnit.SECONDS) // Socket Timeout
		        .withSecurityProvider(
		                new BCSecurityProvider())
		        .build();

		// If construction throws, the message is logged and smbClient stays null.
		try {
			smbClient = new SMBClient(config);
		} catch (Exception e) {
			log(TAG,1,e.getMessage());
		}
	}
	
	private void getSortDefault(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String sortpref = pref.getString(KEY_SORT_PREFERENCE, null);
		// "names_asc" is written only when no sort choice is stored, so a user's earlier choice is
		// never overwritten.
		if (sortpref==null){
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(KEY_SORT_PREFERENCE, "names_asc");
			editor.apply();
		}
	}
	
	public enum SortBy {
		NameAsc,
		NameDsc,
		ModAsc,
		ModDsc,
		SizeAsc,
		SizeDsc,
	}
	
	static void hideKeyboard(Activity activity) {
	    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    //Find the currently focused view, so we can grab the correct window token from it.
	    View view = activity.getCurrentFocus();
	    //If no view currently has focus, create a new one, just so we can grab a window token from it
	    if(view == null) {
	        view = new View(activity);
	    }
	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	static void deleteCache() {
	    try {
	        File dir = getAppContext().getCacheDir();
	        deleteDir(dir);
	    } catch (Exception e) { log(TAG,2,e.getMessage()); }
	}

	/**
	 * Deletes depth first: each child goes before its folder. The first failure stops the walk and
	 * returns false, leaving the rest in place. A null path, or one that is neither a file nor a
	 * folder, also gives false.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	        return dir.delete();
	    } else if(dir!= null && dir.isFile()) {
	        return dir.delete();
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Creates a copy of DirParcel in mDirParcelTree
	 */
	static void copyDirParcel() {
		// Makes a deep copy by round trip: mDirParcel is written into a Parcel, the read position
		// is rewound to 0, and a new DirParcel is built from the same bytes. Later changes to one
		// copy therefore do not reach the other. mDirParcel must not be null.
		Parcel tempParcel = Parcel.obtain();
		mDirParcel.writeToParcel(tempParcel, 0);
		tempParcel.setDataPosition(0);
		mDirParcelTree = DirParcel.CREATOR.createFromParcel(tempParcel);
	}
	
	
	/**
	 * The ScaleDrawable only wraps the bitmap; getDrawable hands back the inner BitmapDrawable,
	 * whose bounds are then set to a square with getIconSize on each side.
	 */
	@SuppressWarnings("deprecation")
	static Drawable sizeIcon(Bitmap b){
    	int mDimensionInDp = getIconSize();
    	
		Drawable drawable = new ScaleDrawable(new BitmapDrawable(getAppContext().getResources(), b), Gravity.NO_GRAVITY, mDimensionInDp, mDimensionInDp).getDrawable();
		drawable.setBounds(0, 0, mDimensionInDp, mDimensionInDp);
		return drawable;
	}
	
	static int getIconSize(){
		// The size is 46 by default and 26 only when the screen layout size is exactly LARGE, so
		// XLARGE and the smaller sizes keep 46.
		int mDimensionInDp = 46;
    	if ((getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
		
    		mDimensionInDp = 26;
    	}
		return mDimensionInDp;
	}
	
	/**
	 * Returns a new ARGB bitmap of the same size that shows the source only inside a circle
	 * centred on it, with a radius of half the width. A null input gives null.
	 */
	static Bitmap getRoundedBitmap(Bitmap bitmap) {
		if (bitmap==null) return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);

        // SRC_IN keeps source pixels only where the circle was drawn, so everything outside the
        // circle stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
	}
	
	static Bitmap scaleBmp(Bitmap bitmap, int newWidth, int newHeight) {
		// Height is derived from the width to keep the aspect ratio.
		float ratio = (float)newWidth/(float)bitmap.getWidth();
		// The newHeight argument is replaced: a 200x100 bitmap with newWidth 50 gives a ratio of
		// 0.25 and a height of 25.
		newHeight = (int)(bitmap.getHeight()*ratio);

		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
	}
	
	static Bitmap cropBitmap (Bitmap bitmap, int width, int height) {
		//-----Crop bitmap------
		//Crop image to a centred square.
		if (bitmap==null) return null;
		// The shorter side becomes the square's edge, centred along the longer side. For example,
		// a 400x300 bitmap yields a 300x300 crop starting at x = 200 - 150 = 50.
		if (bitmap.getWidth()>=bitmap.getHeight()){

			  bitmap = Bitmap.createBitmap(
			     bitmap,
			     bitmap.getWidth()/2 - bitmap.getHeight()/2,
			     0,
			     bitmap.getHeight(),
			     bitmap.getHeight()
			     );

			}else{

			  bitmap = Bitmap.createBitmap(
			     bitmap,
			     0,
			     bitmap.getHeight()/2 - bitmap.getWidth()/2,
			     bitmap.getWidth(),
			     bitmap.getWidth()
			     );
			}
		return bitmap;
	}
	
	static float getFloatFromResource(int id){
		TypedValue value = new TypedValue();
		getAppContext().getResources().getValue(id, value, true);
		return value.getFloat();
	}
	
	/**
	 * Returns null, without throwing, in any of these cases: the cache folder or file is missing,
	 * no MD5 is stored under the file name, the MD5 differs, the version prefix differs, or
	 * reading fails.
	 */
	static <T extends Parcelable> T readParcel(String filename, Parcelable.Creator<T> creator){
		
		
		File mPath = getAppContext().getExternalFilesDir(null);
		File cacheFolder = new File(mPath,"cache");
		if (!cacheFolder.exists()){
			return null;
		}
		File cacheFile = new File(cacheFolder, filename);
		if (!cacheFile.exists()) {
			return null;
		}
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		String checkMD5 = pref.getString(filename, null);
		if (checkMD5==null)return null;
		MD5 md5Check = new MD5();
		if (!md5Check.checkMD5(checkMD5, cacheFile)) {
			return null;
		}
		
		MarshallParcelable mp = new MarshallParcelable();
		FileInputStream inputStream = null;
		try {
			int size = (int)cacheFile.length();
			byte[] bytes = new byte[size];
			inputStream = new FileInputStream (cacheFile);
			String currentVersion = getAppContext().getResources().getString(R.string.version);
			byte[] bytesVersion = currentVersion.getBytes();
			// saveParcel starts every file with the current version string's bytes, so a cache
			// written by another version is rejected here.
			int rd = inputStream.read(bytes, 0, bytesVersion.length);
			boolean match = true;
			for (int i=0;i<bytesVersion.length;i++) {
				if (bytesVersion[i]!=bytes[i]) {
					match=false;
					break;
				}
			}
			if (match==false) return null;
			
			// This second read fills the buffer from index 0 with the marshalled bytes that follow
			// the version prefix.
			rd = inputStream.read(bytes);
			inputStream.close();
			return MarshallParcelable.unmarshall(bytes, creator);
		} catch (Exception e) {
			return null;
			
		} finally {
			// Also closed when the version differs or the read fails; a second close does nothing.
			try { if (inputStream != null) inputStream.close(); } catch (Exception ignored) {}
		}
	}

	/**
	 * Writes the version string bytes, then the marshalled parcel. Only after the stream is closed
	 * does it compute the MD5 of the whole file and store it in default preferences under the file
	 * name. readParcel checks that MD5 before using the file.
	 */
	static <T extends Parcelable> void saveParcel(String filename, T parcel ){
		
		File mPath = getAppContext().getExternalFilesDir(null);
		File cacheFolder;
		try {
			cacheFolder = new File(mPath, "cache");
			if (!cacheFolder.exists()) cacheFolder.mkdir();
		} catch (Exception e) {
			log(TAG,1,"Error creating cache folder.");
			return;
		}
		File cacheFile = new File(cacheFolder, filename);
		MarshallParcelable mp = new MarshallParcelable();
		byte[] bytes = MarshallParcelable.marshall(parcel);
		FileOutputStream outputStream = null;
		try {
			// Any earlier copy is removed first, so a failed write leaves only a partial file
			// behind.
			cacheFile.delete();
			outputStream = new FileOutputStream(cacheFile);
			outputStream.write(GlobalApp.getAppContext().getString(R.string.version).getBytes());
			outputStream.write(bytes);
			outputStream.close();
			MD5 md5 = new MD5();
			String md5String = md5.calculateMD5(cacheFile);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getAppContext());
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(filename, md5String);
			editor.apply();
			
		} catch (Exception e) {
			log(TAG,2,e.getMessage());
		} finally {
			// Also closed when a write fails; a second close does nothing.
			try { if (outputStream != null) outputStream.close(); } catch (Exception ignored) {}
		}
	}

	/**
	 * Shows a confirmation dialog whose only button just dismisses it. Pressing back while the
	 * dialog is showing instead cancels all work through UEThreadManager and broadcasts action.
	 */
	static void closeApp(Context context, String action) {
		new AlertDialog.Builder(context)
	    .setTitle("Close URL Explorer?")
	    .setMessage("Press back again to close app.")
	    .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which)
	        {
	            dialog.cancel();
	        }

	    })
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setOnKeyListener(
	         new DialogInterface.OnKeyListener() {
	             @Override public boolean onKey(DialogInterface dialog, int keyCode,
	     KeyEvent event) {
	                 if (keyCode == KeyEvent.KEYCODE_BACK ) {
	                 dialog.cancel();
	                 UEThreadManager.cancelAll();
	                 new BroadcastNotifier(GlobalApp.getAppContext()).broadcastAction(action);
	                 return true;
	                 }
	             return false;
	         }
	     })
	    .show();
	}

	/**
	 * Uses the Wi-Fi DHCP address first. When that is 0, it walks every network interface and
	 * keeps the last non-loopback address found, IPv4 or IPv6. If nothing is found, a toast is
	 * shown (when context is not null) and null is returned.
	 */
	@SuppressWarnings("deprecation")
	static String getIp(Context context){
	    byte[] ipAddress = null;

	    WifiManager wifiManager = (WifiManager) getAppContext().getApplicationContext().getSystemService(WIFI_SERVICE);
	    DhcpInfo dhcp = wifiManager.getDhcpInfo();

	    if(dhcp.ipAddress != 0)
	        ipAddress = NetBIOS.ipIntToArray(dhcp.ipAddress);

	    if(ipAddress == null) {
	        try {
	            for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	                NetworkInterface intf = en.nextElement();
	                for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                    InetAddress inetAddress = enumIpAddr.nextElement();
	                    if(inetAddress.isLoopbackAddress())
	                        continue;
	                    ipAddress = inetAddress.getAddress();
	                }
	            }
	        } catch (SocketException e) {}
	    }

	    
	    InetAddress mIp = null;
	    try {
	    	mIp = InetAddress.getByAddress(ipAddress);
		} catch (Exception e) {
			if(context!=null) Toast.makeText(context, "Error reading your mIp." , Toast.LENGTH_LONG).show();
			return null;
		} 
	    return mIp.getHostAddress();
	}
	
	/**
	 * Paths starting with "//" count as network shares; a null path throws.
	 */
	static boolean isNetwork(String path){
		if (path.startsWith("//")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Values between -999 and 999 print as plain bytes. Larger values are divided by 1000 per
	 * step, moving the unit up from k. The 999950 bound moves to the next unit before rounding
	 * could print 1000.00. For example, 1500000 divides once to 1500 and prints "1.50 MB", while
	 * 1500 prints "1.50 kB".
	 */
	public static String humanReadableByteCountSI(long bytes)
	  {
	    if((bytes < 1000L) && (bytes > -1000L))
	      return bytes + " bytes";
	    CharacterIterator ci = new StringCharacterIterator("kMGTPE");
	    while((bytes <= -999950L) || (bytes >= 999950L))
	    {
	      bytes /= 1000L;
	      ci.next();
	    }
	    return String.format("%.2f %cB", bytes / 1000.0, ci.current());
	  }
}

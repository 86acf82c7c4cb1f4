/*
 * Runs on a background thread to find an icon for one directory entry supplied by the task, and
 * reports the outcome back to that task. Image files (png, jpg, jpeg, bmp) become their own icon:
 * each is decoded, scaled and stored in the icon database under its path. For a .url shortcut, the
 * icon address comes from the file's IconFile entry or from a search based on its URL= address.
 * The bitmap is then fetched over HTTP(S) and cached, and any newly found address is written back
 * into the shortcut. Paths starting with "//" are read through an SMB share that is opened for the
 * run and closed in the finally block, which also reports the final state and clears the thread
 * reference.
 */
package com.dralarix.urlreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;

import com.hierynomus.smbj.share.DiskShare;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class GetIconsRunnable implements Runnable {
	final TaskRunnableGetIconsMethods mGetIconTask;
	private static final String TAG = "GetIconsRunnable";

	GetIconsRunnable(TaskRunnableGetIconsMethods taskGetIconsMethods){
		mGetIconTask = taskGetIconsMethods;
	}
	@Override
	public void run(){
		// The worker thread is published first, so the task holds the running thread until the
		// finally block clears it.
		mGetIconTask.setGetIconsThread(Thread.currentThread());
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		mGetIconTask.handleGetIconsState(ICON_RESULT.GET_ICON_STARTED);
		DirParcel parcel =null;
		String iconURLFileName = null;
		IconDatabaseHandler.UrlTrys UrlTrys = null;
		DiskShare share = null;
		NetConnection netCx = null;
		// Returns taken while setting up the SMB share report failure. Once an entry is accepted,
		// the result is already complete, so later early returns (no bitmap, no address) still
		// report complete.
		ICON_RESULT result = ICON_RESULT.GET_ICON_FAILED;
		try{
			parcel=mGetIconTask.getDirParcel();
			if(parcel != null) {
				// Only non-directory entries with one of these extensions get work; directories
				// and other files are reported complete straight away.
				if((!parcel.isDirectory()) &&
						((parcel.getName().toLowerCase().endsWith(".url")) ||
						(parcel.getName().toLowerCase().endsWith(".png")) ||
						(parcel.getName().toLowerCase().endsWith(".jpg")) ||
						(parcel.getName().toLowerCase().endsWith(".jpeg")) ||
						(parcel.getName().toLowerCase().endsWith(".bmp"))))
				{
					// For "//host/share/dir/a.url", parsed[0] is "host" and parsed[1] is "share".
					// A failed connect or share open returns with the failed result.
					if (parcel.getPath().startsWith("//")) {
						String[] parsed = parcel.getPath().substring(2).split("/");
						if (parsed != null && parsed.length >= 2) {
							netCx = new NetConnection(parsed[0], null);
							if (SMB_RESULT.SUCCESS == netCx.connect(null, null)) {
								share = netCx.openShare(parsed[1]);
								if (share == null)
									return;
							} else
								return;
						} else
							return;
					}
					UrlTrys = null;
					result = ICON_RESULT.GET_ICON_COMPLETE;
					if (parcel.getName().toLowerCase().endsWith(".url"))
						iconURLFileName = parcel.getName();
					else {
						Bitmap src = null;
						try {
							// The EXIF thumbnail is tried only for local JPEGs on API 26+. SMB
							// files and other formats are always fully decoded; an SMB file is
							// read through the share, which decodeFile can't reach.
							if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (!parcel.getPath().startsWith("//")) &&
									(parcel.getName().toLowerCase().endsWith(".jpg") || parcel.getName().toLowerCase().endsWith(".jpeg"))) {
								ExifInterface exifInterface = new ExifInterface(parcel.getPath());
								src = exifInterface.getThumbnailBitmap();
							} else if (parcel.getPath().startsWith("//")) {
								try (InputStream in = new SmbFile(share, parcel.getPath()).getInputStream()) {
									src = BitmapFactory.decodeStream(in);
								}
							}
						} catch (Exception ignored) {
							//Okay - the file might just be a grafic.
						}
						// If the JPEG branch found no EXIF thumbnail, or threw, the whole file is
						// decoded from its path instead.
						if (src == null)
							src = BitmapFactory.decodeFile(parcel.getPath());
						if (src != null) {
							int size = GlobalApp.getIconSize();
							parcel.setIconUrl(parcel.getPath());
							// The scaled image is cached under the file's own path with a try
							// count of 1.
							GlobalApp.mIconDbase.createRow(parcel.getPath(), GlobalApp.scaleBmp(src, size, size), 1);
							return;
						}
						return;
					}
					if (iconURLFileName != null) {
						UrlTrys = GlobalApp.mIconDbase.getIconURL(iconURLFileName);
						// The stored try count gates the work: a shortcut is processed while trys
						// is at most 3, or again once it reaches 25. For example, trys 4 through
						// 24 skip straight to the finally block and report complete.
						if ((UrlTrys.trys <= 3 || UrlTrys.trys >= 25)) {
							if (TextUtils.isEmpty(UrlTrys.url)) {
								// Element 0 holds the IconFile value and element 1 the URL= value;
								// either may be null.
								String[] iconFileAndUrl = ReadIconURL(share, parcel);
								if (iconFileAndUrl == null)
									return;
								UrlTrys.url = iconFileAndUrl[0];
								if (TextUtils.isEmpty(UrlTrys.url)) {
									// The array always has two elements, so the search runs only
									// when a URL= value is present to search from.
									if (iconFileAndUrl.length <= 1 || !TextUtils.isEmpty(iconFileAndUrl[1])) {
										FindIcon find = new FindIcon();
										UrlTrys.url = find.findIcon(iconFileAndUrl[1]);
										if (TextUtils.isEmpty(UrlTrys.url)) {
											return;
										}
										// The found address is written into the shortcut as its
										// icon, so a later read can take it directly from
										// IconFile.
										WriteIconURL(share, parcel, UrlTrys.url);
									} else
										return;
								}
							}
							// If the address yields no bitmap, findRootIcon derives a second
							// address from it. The shortcut is rewritten only when that second
							// address actually produces a bitmap.
							Bitmap icon = GetBitmap(UrlTrys.url);
							if (icon == null) {
								FindIcon find = new FindIcon();
								UrlTrys.url = find.findRootIcon(UrlTrys.url);
								if (TextUtils.isEmpty(UrlTrys.url)) {
									return;
								}
								icon = GetBitmap(UrlTrys.url);
								if (icon == null) {
									return;
								}
								WriteIconURL(share, parcel, UrlTrys.url);
							}
							GlobalApp.mIconDbase.createURLRow(iconURLFileName, UrlTrys.url, UrlTrys.trys + 1);
							parcel.setIconUrl(UrlTrys.url);
							return;
						}
					}
				} else
					result = ICON_RESULT.GET_ICON_COMPLETE;
			}
		}finally {
			// This runs on every exit once a .url lookup has loaded UrlTrys, so each attempt,
			// successful or not, raises the try count checked above.
			if(iconURLFileName != null && UrlTrys != null)
				GlobalApp.mIconDbase.createURLRow(iconURLFileName, UrlTrys.url, UrlTrys.trys + 1);
			if(share != null) {
				netCx.closeShare(share);
			}
			// Either thread interruption or the task's interrupt flag replaces whatever result was
			// reached.
			if(Thread.currentThread().isInterrupted())
				result = ICON_RESULT.GET_ICON_INTERRUPTED;
			if(mGetIconTask.getInterrupt())
				result = ICON_RESULT.GET_ICON_INTERRUPTED;
			mGetIconTask.handleGetIconsState(result);
			mGetIconTask.setGetIconsThread(null);
		}
	}

	private String[] ReadIconURL(DiskShare share, DirParcel parcel){
		int state = 0;
		String urlLine = null;
		File file = null;
		SmbFile smbFile = null;
		InputStream smbInputStream = null;
		BoundedBufferedReader reader = null;
		try{
			String[] iconFileAndUrl = new String[2];
			if(TextUtils.isEmpty(parcel.getPath()))
				return null;
			if (parcel.getPath().startsWith("//"))
				smbFile = new SmbFile(share, parcel.getPath());
			else
				file = new File(parcel.getPath());
			if (file != null) {
				FileReader freader = new FileReader(file);
				reader = new BoundedBufferedReader(freader,500,2000);
			} else {
				smbInputStream = smbFile.getInputStream();
				InputStreamReader reader_stream = new InputStreamReader(smbInputStream);
				reader = new BoundedBufferedReader(reader_stream);
			}
			do {
				try {
					urlLine = reader.readLine();
					if (urlLine == null)
						break;
				} catch (Exception e){
					// A read error ends the scan but keeps whatever was already collected.
					break;
				}
				if(urlLine.contentEquals("[InternetShortcut]")) {
					state = 1;
				} else if(state == 1) {
					if (urlLine.startsWith("IconFile=")) {
						// "IconFile=" is 9 characters and "URL=" is 4, so each substring keeps
						// only the value after the '='.
						iconFileAndUrl[0] = urlLine.substring(9);
						break;
					} else if (urlLine.startsWith("URL="))
						iconFileAndUrl[1] = urlLine.substring(4);
					else if (urlLine.startsWith("[")) {
						break;
					}
				}
			} while (urlLine != null);
			return  iconFileAndUrl;
		} catch(Exception e) {
			GlobalApp.log(TAG,1,e.getMessage());
		}finally {
			if(smbInputStream != null) {
				try {
					smbInputStream.close();
				} catch (IOException e) {
					GlobalApp.log(TAG, 3, e.getMessage(), false);
				}
			}
			try {
				if (reader != null)
					reader.close();

			} catch (IOException e) {
				GlobalApp.log(TAG, 4, e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Reads the shortcut's existing lines and passes them, together with the new url, to
	 * UrlFile.parseFile, which writes to the same file. A local file is left untouched when
	 * reading returns null. Failures are logged, not thrown.
	 */
	private void WriteIconURL(DiskShare share, DirParcel parcel, String url){
		FileWriter writer = null;
		OutputStreamWriter osWriter = null;
		File file = null;
		SmbFile smbFile = null;
		try {
			if(TextUtils.isEmpty(parcel.getPath()))
				return;
			if (parcel.getPath().startsWith("//")) {
				String path = parcel.getPath();
				smbFile = new SmbFile(share,path);
			}
			else
				file = new File(parcel.getPath());
		} catch(Exception ignored){}
		if (file != null) {
			try {
				ArrayList<String> oldLines = UrlFile.readFile(file);
				if (oldLines != null) {
					// The old lines are read in full before this point, because opening a
					// FileWriter truncates the file.
					writer = new FileWriter(file);
					BufferedWriter bWriter = new BufferedWriter(writer);
					UrlFile.parseFile(oldLines, bWriter, url);
					writer.close();
				}
			} catch (Exception e) {
				GlobalApp.log(TAG,5,e.getMessage());
			}
		}
		if (smbFile != null) {
			try {
				ArrayList<String> oldLines = UrlFile.readFile(smbFile);
				OutputStream smbOutputStream = smbFile.getOutputStream();
				osWriter = new OutputStreamWriter(smbOutputStream);
				BufferedWriter bWriter = new BufferedWriter(osWriter);
				UrlFile.parseFile(oldLines, bWriter, url);
			} catch (Exception e) {
				GlobalApp.log(TAG,6,e.getMessage());
			}
		}
	}

	/**
	 * Returns the cached bitmap for a URL or downloads it, and records each call in the database
	 * with trys+1. A cached bitmap is reused unless its count exceeds 25; that resets the count to
	 * 0 and forces a refetch, so 26 becomes 0 and the row is stored with 1. Non-HTTP(S) protocols
	 * keep the cached value, which may be null. An exception returns null without updating the
	 * row.
	 */
	private Bitmap GetBitmap(String urlString){
		IconDatabaseHandler.IconTrys found = GlobalApp.mIconDbase.getIcon(urlString);
		Bitmap bitmap = found.bitmap;
		if ((found.bitmap == null) || (found.trys > 25)) {
			try {
				if (found.trys > 25)
					found.trys = 0;
				if (found.trys <= 3) {
					URL url = new URL(urlString);
					String protocol = url.getProtocol();
					if ((protocol.equalsIgnoreCase("http")) || (protocol.equalsIgnoreCase("https"))) {
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setConnectTimeout(5000);
						urlConnection.setRequestProperty("Accept-Encoding", "");
						try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							urlConnection.disconnect();
						}
					}
				}
			}catch(Exception e){
				GlobalApp.log(TAG,7,e.getMessage(),false);
				return null;
			}
		}
		GlobalApp.mIconDbase.createRow(urlString, bitmap,found.trys + 1);
		return bitmap;
	}

	interface TaskRunnableGetIconsMethods {
		void setGetIconsThread(Thread currentThread);

		void  handleGetIconsState(ICON_RESULT state);

		DirParcel getDirParcel();

		boolean getInterrupt();
	}
}

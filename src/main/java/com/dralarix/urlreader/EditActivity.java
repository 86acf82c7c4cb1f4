/*
 * Shows the first selected item that is not a directory in an editor and writes the editor text
 * back to the same path on save. The intent's parcel holds the selected items; initText picks one
 * by mIndex, reads a local path straight through a BoundedBufferedReader, and hands a path
 * starting with "//" to OpenSmbFileAsync, which connects to the host and share named by its first
 * two segments. The task fills mBuffer or mResult on its background thread, then onPostExecute
 * feeds the buffer to fillEdit on the main thread, hides the spinner and shows any message.
 * onSaveInstanceState keeps the text, both parcels, the index and the loading flag so onCreate can
 * rebuild the screen without reading the file again.
 */
package com.dralarix.urlreader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.hierynomus.smbj.share.DiskShare;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

////////////////////////////////////////////////////////////////////////////////
//////////////////////////////Edit activity
public class EditActivity extends AppCompatActivity {
	/**
	 * Starts as the parcel passed in the intent, whose children are the selected items and which
	 * mSelectedDirParcel keeps. initText replaces it with the child being edited, so save and
	 * restore both act on that child.
	 */
	private DirParcel mDirParcel=null;
	private DirParcel mSelectedDirParcel;
	
	//Index keeps track of which selected item we're on for multiple selection
	private int mIndex;
	// Set while a network file is loading, so a screen made again meanwhile loads it again.
	private boolean mLoading;

	private static final String TAG = "EditAct";
	
	/**
	 * Builds the toolbar and its logo, then either restores the saved screen or opens the first
	 * item from the intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_edit);
	    Toolbar tb=findViewById(R.id.toolbar);
	    setSupportActionBar(tb);
	    tb.setBackgroundResource(R.drawable.toolbar_gradient);
	    
	    TypedValue tv = new TypedValue();
	    // Pixel height used when the theme has no actionBarSize to resolve.
	    int actionBarHeight = 100;
	    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
	    {
	        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
	    }
	    
	    Resources r = GlobalApp.getAppContext().getResources();
	    Bitmap bm = BitmapFactory.decodeResource(r, R.drawable.ic_file2);
	    // The logo is square, with each side a fraction of the bar height taken from the logo_size
	    // dimension.
	    int logoSize = (int)(actionBarHeight*GlobalApp.getFloatFromResource(R.dimen.logo_size));
	    bm=GlobalApp.scaleBmp(bm, logoSize, logoSize);

	    Drawable d=new BitmapDrawable(getResources(), bm);
	    tb.setLogo(d);
	    
		//Clicking any where in the background should give the edittext focus.
        ConstraintLayout constraintLayout=findViewById(R.id.constraintLayout);
        constraintLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            // Get the edittext
	            EditText edittext = findViewById(R.id.editText);
	            edittext.requestFocus();
	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            // SHOW_FORCED brings the keyboard up even though the tap was on the layout and not
	            // on the field.
	            imm.toggleSoftInputFromWindow(edittext.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			}
        });
        
	
	    // A restored screen takes its text from the bundle, so initText is not run and the file is
	    // not read again.
	    if(null!=savedInstanceState){
	    	String savedText=savedInstanceState.getString("editText");
	        EditText et=findViewById(R.id.editText);
		    et.setText(savedText);
		    et.invalidate();
	    	mSelectedDirParcel=savedInstanceState.getParcelable("dirSelectedParcel");
	    	mDirParcel=savedInstanceState.getParcelable("dirParcel");
	    	mIndex=savedInstanceState.getInt("index");
	    	// The load started by the screen before lands there, not here.
	    	if(savedInstanceState.getBoolean("loading")){
	    		mLoading=true;
	    		new OpenSmbFileAsync(false).execute(new String[]{mDirParcel.getPath()});
	    	}
	    }else {
	    	
	    	Intent i=getIntent();
			mDirParcel=i.getExtras().getParcelable("dirParcel");
			// The selected items stay here while mDirParcel moves on to the one being edited.
			mSelectedDirParcel=mDirParcel;
			
			// Points at the first child; initText moves mIndex past each child it takes.
			mIndex=0;
			
			initText();
			
	    }
	}

	//The options menu nav paths
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		return true;
	}
    /**
     * Back closes without saving; save writes the text and leaves the editor open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_back:
                finish();
                return true;
            case R.id.action_save:
            	saveFile();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key also closes at once, dropping any unsaved text.
        if ((keyCode == KeyEvent.KEYCODE_BACK )) {
        	finish();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	//Makes sure after we destroy and restart our activity we keep our text
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		EditText edittext = findViewById(R.id.editText);
		savedInstanceState.putString("editText", edittext.getText().toString());
		savedInstanceState.putParcelable("dirSelectedParcel", mSelectedDirParcel);
		savedInstanceState.putParcelable("dirParcel", mDirParcel);
		savedInstanceState.putInt("index", mIndex);
		// Lets the next screen know that a network load had not finished and must be started
		// again.
		savedInstanceState.putBoolean("loading", mLoading);
	}
    
    //Open text files
    private void initText(){
    	// Once mIndex is past the last child there is nothing to open, so the activity closes;
    	// with 2 children and mIndex 2, 2+1>2 holds.
    	if(mIndex+1>mSelectedDirParcel.getChildLength()){
    		finish();
    		return;
    	}
    	// Post-increment: the child at the current index is taken and mIndex then points at the
    	// next one.
    	mDirParcel=mSelectedDirParcel.getChild(mIndex++);
    	//Open to view
    	if(mDirParcel.isDirectory()){
    		// A directory is skipped by trying the next child, which ends in finish when only
    		// directories remain.
    		initText();
			return;
    	}
    	mDirParcel.getName();
    	// With no path nothing is loaded and the editor stays empty and open.
    	if(TextUtils.isEmpty(mDirParcel.getPath())){
    		return;
    	}
		// A leading "//" marks a network path in the form //host/share/...
		if(mDirParcel.getPath().startsWith("//")){
			setTitle(mDirParcel.getPath());
			// Set before the task starts so a screen rebuilt during the load starts it again.
			mLoading=true;
			OpenSmbFileAsync op=new OpenSmbFileAsync(false);
			op.execute(new String[]{mDirParcel.getPath()});
		}else {
			
		
			FileReader input = null;
			File file=new File(mDirParcel.getPath());
			setTitle(file.getName());
			try {
				// A file that cannot be opened closes the editor after logging the error.
				input = new FileReader(file);
			} catch (Exception e) {
				GlobalApp.log(TAG, 1, e.getMessage());
				finish();
				return;
			}
			BoundedBufferedReader reader = new BoundedBufferedReader(input);
			fillEdit(reader);
		}
    }
    
    
    /////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////Utility methods
    
    private EditActivity getEditActivity(){
    	return this;
    }
    
	/**
	 * Appends each line read plus "\n" to the field, so the text always ends with a newline; a
	 * file holding "ab" with no newline shows "ab\n". Text already in the field is kept in front
	 * of the new lines. A read error stops reading but keeps the lines already added, and the
	 * reader is closed either way.
	 */
	private void fillEdit(BoundedBufferedReader reader){
		if(null==reader){
			Toast.makeText(this, "Error opening file.", Toast.LENGTH_SHORT).show();
			return;
		}
		EditText et=findViewById(R.id.editText);
		String line;
		do{
			try {
				line=reader.readLine();
				if(null==line)break;
			} catch (Exception e1) {
				GlobalApp.log(TAG, 2, e1.getMessage());
				break;
			}
			et.append(line+"\n");
		}while(line!=null);
		et.invalidate();
		if(reader!=null){
			try {
				reader.close();
			} catch (IOException e) {
				GlobalApp.log(TAG, 3, e.getMessage());
			}
		}
	}
    /**
     * Writes the editor text to the path of the item being edited, through OpenSmbFileAsync for
     * network paths or directly for local ones.
     */
    private void saveFile(){
    	EditText et=findViewById(R.id.editText);
    	if(null==mDirParcel){
    		Toast.makeText(this, "Couldn't save file.", Toast.LENGTH_LONG).show();
    		return;
    	}
    	if(mDirParcel.getPath().startsWith("//")) { //path, text
			String text=et.getText().toString();
			OpenSmbFileAsync op = new OpenSmbFileAsync(true);
			// The save task gets the path first and the text second, as doInBackground reads them.
			op.execute(new String[]{mDirParcel.getPath(), text});
    	} else {
	    	// Only an existing local file is written; a missing one is reported and not created.
	    	File f=new File(mDirParcel.getPath());
	    	if(!f.exists()){
	    		Toast.makeText(this, "Couldn't save file.", Toast.LENGTH_LONG).show();
	    		return;
	    	}
		    
	    	// false means truncate, so the file holds exactly the editor text afterwards. The file
	    	// is closed on a failed write too.
	    	try (FileWriter out = new FileWriter(f, false)) {
		        BufferedWriter outb = new BufferedWriter(out);
		        outb.write(et.getText().toString());  
		        outb.flush();
		        outb.close();
	    	} catch (Exception e) {
	    		GlobalApp.log(TAG, 4, e.getMessage());
	    	    Toast.makeText(this, "Error saving file.", Toast.LENGTH_LONG).show();
	    	}
    	}
    }
    
	/**
	 * Loads or saves one network file off the main thread. It always returns null; results go
	 * through mBuffer, the loaded text, and mResult, a message for the user, which onPostExecute
	 * reads.
	 */
	class OpenSmbFileAsync extends AsyncTask<String, Void, SmbFile> {
		private final String TAG="EditOpenAsync";
		private String mResult;
		private boolean mbSave;
		private byte[] mBuffer;

		OpenSmbFileAsync(boolean bSave){
			mbSave=bSave;
			mResult=null;
		}

		@Override
		protected SmbFile doInBackground(String... strs) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			DiskShare share=null;
			NetConnection conn=null;
			try {
				// Drops the leading "//" and splits on "/": "//host/share/dir/a.txt" gives
				// ["host","share","dir","a.txt"], so parts[0] is the host and parts[1] the share;
				// "//host" gives one part and is rejected.
				String[] parts=strs[0].substring(2).split("/");
				if(null==parts || parts.length<2){
					mResult="Path too short.";
					return null;
				}
				conn=new NetConnection(parts[0], null);
				if(SMB_RESULT.SUCCESS!=conn.connect(null, null)){
					mResult="Couldn't connect.";
					return null;
				}
				
				share=conn.openShare(parts[1]);
				if(null==share){
					mResult="Couldn't open share.";
					return null;
				}
				// The file is looked up on the opened share with the full path string.
				SmbFile f=new SmbFile(share, strs[0]);
				if(f.isDirectory()) {
					mResult="Can't open directory as text.";
					return null;
				}
				
				if(!mbSave){ // Load
					// An empty file leaves mBuffer null, so onPostExecute adds nothing to the
					// editor.
					Long size=f.getSize();
					//Parse the file smb
					if(size==0){
						mBuffer=null;
					} else {
						InputStream in=f.getInputStream();
						// Read line by line through the bounded reader, as for local files
						BoundedBufferedReader reader=new BoundedBufferedReader(new InputStreamReader(in));
						StringBuilder sb=new StringBuilder();
						String line;
						while(true){
							try {
								line=reader.readLine();
							} catch (Exception e1) {
								GlobalApp.log(TAG, 6, e1.getMessage());
								break;
							}
							if(null==line)break;
							// Lines are joined again with '\n' so that fillEdit can split them
							// once more on the main thread.
							sb.append(line).append('\n');
						}
						reader.close();
						// getBytes here and the InputStreamReader in onPostExecute both use the
						// platform default charset, so the text makes the round trip unchanged.
						mBuffer=sb.toString().getBytes();
					}

				} else { // Save
					// Truncating first means a shorter text leaves none of the old content behind.
					f.setLength(0);
					OutputStream out=f.getOutputStream();
					PrintWriter pw = new PrintWriter(out);
					pw.print(strs[1]);
					pw.close();
					// PrintWriter keeps a failed write to itself.
					if(pw.checkError()) mResult="Error saving file.";
				}

			} catch (Exception e) {
				GlobalApp.log(TAG, 5, e.getMessage());
				mResult=e.getLocalizedMessage();
			} finally {
				// The share is closed only when it was opened, which also covers the early returns
				// above.
				if(null!=share)
					conn.closeShare(share);
			}
			return null;
		}

		/**
		 * Runs on the main thread once the task ends.
		 */
		@Override
		protected void onPostExecute(SmbFile result) {
			EditActivity act=getEditActivity();
			// Only a load clears the flag, so a save that ends first does not hide a load still
			// running.
			if(!mbSave) mLoading=false;
			//Load our file, only if we were loading
			if(null!=mBuffer) {
				ByteArrayInputStream in=new ByteArrayInputStream(mBuffer);
				BoundedBufferedReader reader = new BoundedBufferedReader(new InputStreamReader(in));
				act.fillEdit(reader);
			}
			// The spinner is hidden whatever the outcome.
			ProgressBar pb = findViewById(R.id.progress_spinner);
			pb.setVisibility(View.GONE);
			if(null!=mResult)
				Toast.makeText(act, mResult, Toast.LENGTH_SHORT).show();
		}

		/**
		 * Shows the spinner on the main thread before the background work starts.
		 */
		@Override
		protected void onPreExecute() {
			ProgressBar pb = findViewById(R.id.progress_spinner);
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
}

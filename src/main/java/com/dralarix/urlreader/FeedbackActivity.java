/*
 * Collects free-text feedback and sends it off the main thread when the user picks send or presses
 * back, then closes the screen. onCreate sets up the same toolbar logo as the editor, restores a
 * draft after recreation, focuses the field and asks for the keyboard. SendFeedbackAsync skips
 * empty text and a missing database connection, and otherwise calls sendFeedback and closes the
 * connection even if the send throws. Both send paths start the task and finish straight away, so
 * the task's outcome is never shown on screen.
 */
package com.dralarix.urlreader;

import android.content.Context;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

////////////////////////////////////////////////////////////////////////////////
//////////////////////////////Feedback activity
public class FeedbackActivity extends AppCompatActivity {

	/**
	 * The logo is sized from the action bar height and logo_size, as in the editor.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
	    Toolbar tb=findViewById(R.id.toolbar);
	    setSupportActionBar(tb);
	    tb.setBackgroundResource(R.drawable.toolbar_gradient);
	    
	    TypedValue tv = new TypedValue();
	    int actionBarHeight = 100;
	    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
	    {
	        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
	    }
	    
	    Resources r = GlobalApp.getAppContext().getResources();
	    Bitmap bm = BitmapFactory.decodeResource(r, R.drawable.ic_file2);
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
	            EditText edittext = findViewById(R.id.editFeedback);
	            edittext.requestFocus();
	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.toggleSoftInputFromWindow(edittext.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			}
        });
        
		EditText et=findViewById(R.id.editFeedback);
	    // Only a recreated screen has a draft to restore; a new one starts empty.
	    if(null!=savedInstanceState){
	    	String savedText=savedInstanceState.getString("editText");
	        et=findViewById(R.id.editFeedback);
		    et.setText(savedText);
		    et.invalidate();
	    }
	    
        et.requestFocus();
        // The window has no token yet, so the keyboard is asked for through the window's mode.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Keeps the draft so a rotation does not lose it.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		EditText edittext = findViewById(R.id.editFeedback);
		savedInstanceState.putString("editText", edittext.getText().toString());
	}

	//The options menu nav paths
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_feedback, menu);
		return true;
	}
    /**
     * Back closes without sending; send starts the task, thanks the user before the task has run,
     * and closes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_back:
                finish();
                return true;
            case R.id.action_send:
            	EditText edittext = findViewById(R.id.editFeedback);
            	String feedback=edittext.getText().toString();
            	SendFeedbackAsync task = new SendFeedbackAsync();
            	task.execute(new String[]{feedback});
    			Toast.makeText(this, "Thanks for your feeback", Toast.LENGTH_LONG).show();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Unlike the menu's back item, the hardware back key sends the text before closing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK )) {
        	// The keyboard is hidden first so it does not stay up after the screen closes.
        	GlobalApp.hideKeyboard(this);
        	EditText edittext = findViewById(R.id.editFeedback);
        	String feedback=edittext.getText().toString();
        	SendFeedbackAsync task = new SendFeedbackAsync();
        	task.execute(new String[]{feedback});
			finish();
			return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Sends one feedback string to the database on a background thread and reports nothing back.
	 */
	class SendFeedbackAsync extends AsyncTask<String, Void, Void> {
		
		private final String TAG="Feedback SendFeedbackAsync";
		private final String USER_AGENT = "Mozilla/5.0";
        
		@Override
		protected Void doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			// Empty text is not sent, so backing out of an untouched screen sends nothing.
			if(TextUtils.isEmpty(params[0])) return null;
			
			SqlDatabase sql = new SqlDatabase(); //Do in background
			
		    // A null connection ends the task quietly without sending.
		    if(null==sql.getConnection()){
		    	return null;
		    }

		    // The connection is closed even when sendFeedback throws.
		    try {
		    	sql.sendFeedback(params[0]);
		    } finally {
		    	sql.closeConnection();
		    }
	    
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}
}

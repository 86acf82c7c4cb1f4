/*
 * Help screen whose menu reports the chosen destination to the caller as a result code, then
 * closes: 1 for sync, 2 for local, 3 for network, 4 for home. The settings item and the back key
 * close the screen without setting a result, so the caller receives the default cancelled result.
 */
package com.dralarix.urlreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_help, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (id) {
		case R.id.action_sync:
			setResult(1, new Intent());
			finish();
			return true;

		case R.id.action_local:
			setResult(2, new Intent());
			finish();
			return true;

		case R.id.action_network:
			setResult(3, new Intent());
			finish();
			return true;

		case R.id.action_home:
			setResult(4, new Intent());
			finish();
			return true;

		// No setResult call here, so the caller sees the same result as for back.
		case R.id.action_settings:
			finish();
		 return true;
			
		}

		return super.onOptionsItemSelected(item);
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
            return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Main help screen: it builds the same toolbar and logo as the sync help, then loads
 * main_help.html from the app's assets into a WebView.
 */
package com.dralarix.urlreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class HelpActivity3 extends AppCompatActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help3);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("URL Explorer Help");
		setSupportActionBar(toolbar);

		toolbar.setBackgroundResource(R.drawable.toolbar_gradient);

		TypedValue tv = new TypedValue();
		// This fallback is used when the theme has no actionBarSize; for example, a 168-pixel bar
		// with logo_size 0.5 gives an 84-pixel-wide logo.
		int actionBarHeight = 100;
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
	    
	    Bitmap bmp;
	    bmp = BitmapFactory.decodeResource(GlobalApp.getAppContext().getResources(), R.drawable.icon_help);
		
		
	    int logoSize = (int)(actionBarHeight*GlobalApp.getFloatFromResource(R.dimen.logo_size));
	    bmp = GlobalApp.scaleBmp(bmp, logoSize, logoSize);

	    BitmapDrawable drawable = new BitmapDrawable(getResources(),bmp);
		toolbar.setLogo(drawable);
		
		 WebView webview = findViewById(R.id.webview);
		 webview.loadUrl("file:///android_asset/main_help.html");
		 
		 
	}

}

/*
 * Rating prompt with three choices, each of which closes the screen and stores a value under the
 * plzzz key in the settings preferences. The first opens the store listing and stores -1, the
 * second stores 7 and the third stores 0. Theme and system bar colors are set up the same way as
 * on the main screen, and the options menu only defers to the default handling.
 */
package com.calronix.examgibddlight;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class PlzzzActivity extends Activity implements View.OnClickListener {
	
	public Button rateButton1;
	public Button rateButton2;
	public Button rateButton3;
	public static final String APP_PREFERENCES = "settings";
	public SharedPreferences preferences; 
	
	@Override
	public void onClick(View v) {
		
		// Fetched on each click, so the field stays null until a button has been pressed.
		preferences = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
		
		switch (v.getId()) {
		case R.id.btnRate1:
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// no app store on this device
			}
			SharedPreferences.Editor ed1 = preferences.edit();
			// apply updates the in-memory preferences at once and writes to disk in the
			// background, so the finish call right after does not lose the value.
			ed1.putInt("plzzz", -1);
			ed1.apply();			
			finish();
			break;
			
		case R.id.btnRate2:
			// finish only schedules the activity to close, so the preference write below still
			// runs.
			finish();
			
			SharedPreferences.Editor ed2 = preferences.edit();
			ed2.putInt("plzzz", 7);
			ed2.apply();
			
			break;
			
		case R.id.btnRate3:
			finish();
			
			SharedPreferences.Editor ed3 = preferences.edit();
			ed3.putInt("plzzz", 0);
			ed3.apply();
			
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate, and requestWindowFeature must come before
		// setContentView or the framework throws.
		Settings.loadSettings(this);
		if (Settings.theme == 1) {
			setTheme(R.style.AppTheme);
		} else {
			setTheme(R.style.AppThemeDark);
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_plzzz);
		
		rateButton1 = (Button) findViewById(R.id.btnRate1);
		rateButton2 = (Button) findViewById(R.id.btnRate2);
		rateButton3 = (Button) findViewById(R.id.btnRate3);
		
		rateButton1.setOnClickListener(this);
		rateButton2.setOnClickListener(this);
		rateButton3.setOnClickListener(this);
		
		// Applying stylish color to notifications (statusbar)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			 window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			 window.setStatusBarColor(Color.parseColor("#6E6E6E"));
			 window.setNavigationBarColor(Color.parseColor("#6E6E6E"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.plzzz, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}

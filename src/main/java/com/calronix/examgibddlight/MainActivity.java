/*
 * Serves as the app's start screen. On create it applies the saved theme and font size, and starts
 * a background task that prepares the question database behind a progress dialog the user cannot
 * cancel. It then wires four image buttons to the exam, mistakes, tickets and rules screens, and
 * starts in-app billing setup. Billing runs as a chain of asynchronous callbacks: setup finishes,
 * the inventory listener queries owned items, and the ad-disabling purchase state is written
 * through PreferencesHelper. onResume re-reads settings so changes show up on return, and
 * onDestroy dismisses the dialog and disposes the shared billing helper.
 */
package com.calronix.examgibddlight;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calronix.examgibddlight.util.IabHelper;
import com.calronix.examgibddlight.util.IabResult;
import com.calronix.examgibddlight.util.Inventory;
import com.calronix.examgibddlight.util.Purchase;

import java.io.IOException;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {
	
	public ImageButton examButton;
	public ImageButton mistakesButton;
	public ImageButton ticketsButton;
	public ImageButton pddButton;
	public DBHelper dbHelper;
	public ActionBar actionBar;
	public TextView examButtonText, premiumText;
	public TextView mistakesButtonText;
	public TextView ticketsButtonText;
	public TextView pddButtonText;
	
	
	
	/////////////////////////////// Inner classes \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	
	public class LoadDatabaseTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Shared between the UI-thread callbacks and onDestroy, which dismisses it if the activity
		 * goes away while the database work is still running.
		 */
		public ProgressDialog progressDialog;

		@Override
		public Void doInBackground(Void... arg0) {
			// Runs on a worker thread because database preparation can take a while; the helper is
			// stored in the activity's dbHelper field rather than a local.
			dbHelper = new DBHelper(MainActivity.this);
			
			try {		
				dbHelper.createDataBase();
			} catch (IOException ioe) {
				Log.e(LoadDatabaseTask.class.toString(), "Copying error");
				// Turning the IOException into an Error lets it escape doInBackground uncaught, so
				// a failed copy stops the app instead of leaving the dialog up with no database.
				throw new Error("Error copying database!");
			}
			
			// The helper is closed before returning, so no database handle stays open after
			// preparation.
			dbHelper.close();	
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread only after doInBackground returns normally, releasing the
			// blocking dialog.
			progressDialog.dismiss();
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread before the background work starts; setCancelable(false) keeps
			// back from dismissing the dialog while the database is being prepared.
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setTitle(R.string.load_base);
			progressDialog.setMessage(getResources().getString(R.string.wait_tickets));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	
	
	//////////////////////////////// Fields \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	
	public LoadDatabaseTask loadTask;
	
	/**
	 * Passed to the IabHelper constructor in initBilling.
	 */
	public static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyw7LyCpFUv3FvXBmQFTsZRU1KmOFpQrtAbIjty8FNYx6rwAh3tVtAQtvZGKtQkuqYEHu3ITXHo0vmIahoX+jZ4YW0+gas0Tu/MT0r5jKX92jbQxVztQxQuBlCsGYxj7xnSCnhHQ5ZMWeFOh92c8KEZ8jh3jgAbVmtHCffq1+uCfr56ml362kG/tZf9qTpPQkOHgta6APhYXPNTIhe/9eOA/cZVVIwO9qeXHSasbiM7kGYzV7rBz8fXGyx3Q8Lzx8CGDqevWrXn/lmJ7Mx/pA3al1RUP+zg21QTkKPwHhzA/XjxiO8SKaGgT7WPLOn4oPCNqE3H9NRCkOSZcBuPwSOQIDAQAB";
	/**
	 * Set false when billing setup starts and true when the inventory query finishes, whether or
	 * not it succeeded; it stays false if setup itself fails, since the inventory listener then
	 * never runs.
	 */
	public static boolean billingInitialized;
	/**
	 * Static, so it outlives a single activity instance; onDestroy disposes and clears it, and the
	 * setup callback clears it on failure.
	 */
	public static IabHelper billingHelper;
	
	
	//////////////////////////////// Overriden methods \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Settings must be loaded and the theme chosen before super.onCreate and setContentView,
		// because the theme has to be in place before views are inflated. Theme 1 selects the
		// light style; every other value selects the dark one.
		Settings.loadSettings(this);
		if (Settings.theme == 1) {
			setTheme(R.style.AppTheme);
		} else {
			setTheme(R.style.AppThemeDark);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// execute calls onPreExecute on this thread, so the dialog is up before the views below
		// are wired, while the database work continues in the background.
		loadTask = new LoadDatabaseTask();
		loadTask.execute();
				
		examButton = (ImageButton) findViewById(R.id.btnExam);
		mistakesButton = (ImageButton) findViewById(R.id.btnMistakes);
		ticketsButton = (ImageButton) findViewById(R.id.btnTickets);
		pddButton = (ImageButton) findViewById(R.id.btnPDD);
		
		premiumText = (TextView) findViewById(R.id.textPremium);
		examButtonText = (TextView) findViewById(R.id.textBtnExam);
		mistakesButtonText = (TextView) findViewById(R.id.textBtnMistake);
		ticketsButtonText = (TextView) findViewById(R.id.textBtnTickets);
		pddButtonText = (TextView) findViewById(R.id.textBtnPDD);
		
		examButton.setOnClickListener(this);
		mistakesButton.setOnClickListener(this);
		ticketsButton.setOnClickListener(this);
		pddButton.setOnClickListener(this);
		
		// Only theme 2 swaps in the dark image set; other values other than 1 keep the default
		// images while still using the dark style.
		if (Settings.theme == 2) {
			ticketsButton.setImageResource(R.drawable.tickets_d);
			examButton.setImageResource(R.drawable.examb_d);
			pddButton.setImageResource(R.drawable.pdd_d);
			mistakesButton.setImageResource(R.drawable.mistakes_d);
		}

		// Maps fontSize to label size in sp: 1 gives 18, 2 gives 22, 3 gives 24, 4 gives 27; any
		// other value leaves the size from the layout.
		switch (Settings.fontSize) {
		case 1:
			examButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			mistakesButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			ticketsButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			pddButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			break;

		case 3:
			examButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			mistakesButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			ticketsButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			pddButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			break;

		case 4:
			examButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			mistakesButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			ticketsButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			pddButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			break;

		case 2:
			examButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			mistakesButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			ticketsButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			pddButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		}		
		
		// ACTION BAR
		actionBar = getSupportActionBar();
		// Theme 1 gets a light action-bar background; the dark theme keeps its style's default.
		if (Settings.theme == 1) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_ab_share_pack_holo_light));
		}

		
		// Applying stylish color to notifications (statusbar)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Limited to API 21 and up, where these window color setters exist; the flag is needed
			// for the window to draw the bar colors it sets.
			Window window = getWindow();
			 window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			 window.setStatusBarColor(Color.parseColor("#6E6E6E"));
			 window.setNavigationBarColor(Color.parseColor("#6E6E6E"));
		}
		
		// BILLING
		try {
			// A NullPointerException during setup leaves billing marked as not initialized instead
			// of ending onCreate.
			initBilling();
		} catch (NullPointerException e) {
			billingInitialized = false;
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The menu resource follows the theme as the buttons do: main for theme 1, main_d
		// otherwise.
		if (Settings.theme == 1) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.main, menu);
		} else {
			getMenuInflater().inflate(R.menu.main_d, menu);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {

	        case R.id.menu_settings:
	        	Intent intent = new Intent(this, SettingActivity.class);
				startActivity(intent);	        	
	            return true;
	            
	        case R.id.menu_rate: {
	        	Intent bookmarksIntent = new Intent(this, ExamActivityFrag.class);
	        	bookmarksIntent.putExtra("number", 42);
				startActivity(bookmarksIntent);
				return true;
	        }

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onClick(View v) {
		
		Intent intent;
		
		switch (v.getId()) {

		// Each button opens a screen with extras that the target reads: the exam gets
		// showDop=true, mistakes opens the same exam screen with number 41, and the rules screen
		// gets showbutton=1.
		case R.id.btnExam:
			intent = new Intent(this, ExamActivityFrag.class);
			intent.putExtra("showDop", true);
			startActivity(intent);
			break;
		
		case R.id.btnMistakes:
			intent = new Intent(this, ExamActivityFrag.class);
			intent.putExtra("number", 41);
			startActivity(intent);
			break;
		
		case R.id.btnTickets:

			actionBar = getSupportActionBar();
			
			// check for ticket set
			if (Settings.ticketsView == 1 || Settings.ticketsView == 0) {
				intent = new Intent(this, Tickets2Activity.class);
				startActivity(intent);
			} else {
				intent = new Intent(this, TicketsActivity.class);
				startActivity(intent);
			}
			break;

		case R.id.btnPDD:
			intent = new Intent(this, PDDActivity.class);
			intent.putExtra("showbutton", 1);
			startActivity(intent);
			break;

		}
	}

	@Override
	public void onDestroy() {
		// Dismissed here because a dialog still showing when its activity is destroyed would leak
		// its window; the task itself is not cancelled and keeps running.
		ProgressDialog progressDialog = loadTask.progressDialog;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
		
		// Close billing communication
		if (billingHelper != null) {
			// dispose ends the billing service connection; clearing the static reference also
			// makes a still-pending setup callback skip the inventory query through its null
			// check.
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume so the subtitle and font sizes pick up changes made in
		// SettingActivity.
		Settings.loadSettings(this);
		// Changing action bar text with current mode
		actionBar.setTitle(R.string.pdd);
		// Subtitle by category: 1 gives pddAB, 0 and 3 give pddABnew, 4 gives pddCDnew, and every
		// other value, including 2, falls to the default pddCD; the default label sits mid-switch
		// but applies only to unmatched values.
		switch (Settings.category) {
		case 1:
			actionBar.setSubtitle(R.string.pddAB);
			break;
		default:
			actionBar.setSubtitle(R.string.pddCD);
			break;
		case 0:
		case 3:
			actionBar.setSubtitle(R.string.pddABnew);
			break;
		case 4:
			actionBar.setSubtitle(R.string.pddCDnew);
			break;
		}

		// Applying font style
		switch (Settings.fontSize) {
		case 1:
			examButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			mistakesButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			ticketsButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			pddButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			break;

		case 3:
			examButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			mistakesButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			ticketsButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			pddButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			break;

		case 4:
			examButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			mistakesButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			ticketsButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			pddButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			break;

		case 2:
			examButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			mistakesButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			ticketsButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			pddButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		}
		
		// The label only ever changes to Premium here; nothing in this activity sets it back once
		// ads are enabled again.
		PreferencesHelper.loadSettings(this);
		if (PreferencesHelper.isAdsDisabled()) {
			premiumText.setText("Premium");
		}
	}
	
	
	//////////////////////////////// Private methods \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
	
	// BILLING
	public final void initBilling() {
		// Reset first so a new run reports not ready until its own inventory query completes.
		billingInitialized = false;
		// Create helper with Base64 key
		billingHelper = new IabHelper(this, BASE64_PUBLIC_KEY);
		billingHelper.enableDebugLogging(false);
		// Launch async initialization
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		   public void onIabSetupFinished(IabResult result) {
		      if (result.isSuccess()) {
		    	  // billingHelper may already be null if onDestroy ran before this asynchronous
		    	  // setup finished.
		    	  if (billingHelper != null && inventoryListener != null) {
		    		  billingHelper.queryInventoryAsync(inventoryListener);
		    	  }
		      } else {
		    	  // On setup failure the helper is dropped, and billingInitialized stays false
		    	  // because the inventory listener never runs.
		    	  billingHelper = null;
		      }
		   }
		});
	}
	
	public boolean verifyPurchase(Purchase purchase) {
		// Purchases are accepted without verification
		return true;
	}
	
	/**
	 * Runs when the inventory query returns; it records whether the ad-disabling item is owned and
	 * then marks billing as finished.
	 */
	public IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		   public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		      // A failed query marks billing as finished without touching the stored purchase
		      // flag, so the last saved state stays in effect.
		      if (result.isFailure()) {
		    	  // Inventory query failed
		    	  billingInitialized = true;
		    	  return;
		      }
		      // Check if the ad-disabling item was purchased
		      Purchase p250 = inventory.getPurchase("com.calronix.examgibddlight.ads.disable");
		      
		      // An owned item stores the result of verifyPurchase; when the item is absent from
		      // the inventory, false is stored, which turns the flag off.
		      if (p250 != null) {
			      boolean purchaseValid = verifyPurchase(p250);

			      PreferencesHelper.savePurchase(MainActivity.this, PreferencesHelper.Purchase.DISABLE_ADS, purchaseValid);
		      } else {
		    	  PreferencesHelper.savePurchase(MainActivity.this, PreferencesHelper.Purchase.DISABLE_ADS, false);
		      }
		      
		      // Completing billing initialization
		      billingInitialized = true;
		   }
		};
	
}

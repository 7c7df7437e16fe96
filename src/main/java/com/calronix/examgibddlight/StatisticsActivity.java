/*
 * Shows the attempt history of one ticket, whose number comes from the intent extra "number". It
 * loads Settings first so the theme can be chosen, splits the ticket's statistics text on "|" into
 * entries, and passes them to StatisticsAdapter with a light or dark row layout. When there are no
 * entries it shows a single placeholder message, and the home button acts like back.
 */
package com.calronix.examgibddlight;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import java.util.ArrayList;

public class StatisticsActivity extends ActionBarActivity {

	public static final String APP_PREFERENCES = "settings";
	public ListView statisticsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Settings.loadSettings(this);

		// setTheme has to run before super.onCreate and setContentView, otherwise the chosen theme
		// is not applied to the inflated views.
		if (Settings.theme == 1)
			setTheme(R.style.AppTheme);
		else
			setTheme(R.style.AppThemeDark);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);

		ActionBar actionBar;
		actionBar = getSupportActionBar();

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setTitle(R.string.statistics);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_ab_share_pack_holo_light));
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
		 Window window = getWindow();
		 window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		 window.setStatusBarColor(Color.parseColor("#6E6E6E"));
		 window.setNavigationBarColor(Color.parseColor("#6E6E6E"));
		}

		// If the extra is missing, ticket number 0 is used.
		int ticketNumber = getIntent().getIntExtra("number", 0);

		final Ticket ticket = new Ticket(this, ticketNumber, 1);
		
		statisticsList = (ListView) findViewById(R.id.listStatistics);

		String currentStatistics;
		currentStatistics = ticket.statistics;
		if (currentStatistics == null)
			currentStatistics = "";

		// entries are separated by "|"
		ArrayList<String> statLogs = new ArrayList<String>();
		String substring = "";

		// Each pass cuts the text up to and including the first "|", or the whole rest if there is
		// none: "a|b|a|" yields a, b and a.
		while (!currentStatistics.equals("")) {
			if (currentStatistics.indexOf("|") != -1)
				substring = currentStatistics.substring(0, currentStatistics.indexOf("|") + 1);
			else
				substring = currentStatistics.substring(0, currentStatistics.length());
			// Drops the piece just cut, together with its separator, so the loop ends once the
			// text is empty. Two separators in a row produce an empty entry: "a||b" yields a, an
			// empty string and b.
			currentStatistics = currentStatistics.substring(substring.length());
			substring = substring.replace("|", "");
			statLogs.add(substring);
		}

		// StatisticsAdapter recognises this placeholder by comparing the entry's text with the
		// same string resource.
		if (statLogs.size() == 0)
			statLogs.add(getResources().getString(R.string.no_statistics));

		String[] entries = statLogs.toArray(new String[statLogs.size()]);
		// toArray has already copied the entries into the array, so clearing the list leaves the
		// adapter's data intact.
		statLogs.clear();

		int layoutResourceId = R.layout.list_item_statistics;

		// Any theme value other than 1 uses the dark row layout, matching the dark theme chosen
		// above.
		if(Settings.theme!=1)
			layoutResourceId = R.layout.list_item_statistics_d;  
		
		
		StatisticsAdapter adapter = new StatisticsAdapter(this,
				layoutResourceId, entries);

		statisticsList.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.statistics, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == android.R.id.home) {

			// Finishes the screen the same way the back key does.
			super.onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}

/*
 * Lets the user pick which kinds of saved progress to erase and then erases them off the UI
 * thread. onCreate applies the theme and font size from Settings, ticks all four check boxes and
 * wires the button. Pressing the button starts ClearTicketsTask. The task shows a modal dialog and
 * passes three of the boxes to Ticket.resetStats. If the positions box is ticked, it also rewrites
 * a fixed set of SharedPreferences keys for the current Settings.category. Settings.loadSettings
 * must run first, because the theme and text sizes are read from its static fields.
 */
package com.calronix.examgibddlight;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

public class ClearActivity extends ActionBarActivity implements
		OnClickListener, OnCheckedChangeListener {

	/**
	 * The same file is opened here in onCreate and again inside the task, right before the
	 * position keys are written.
	 */
	public static final String APP_PREFERENCES = "settings"; // название файла
																// настроечных
																// переменных

	public CheckBox errorsCheckBox;
	public CheckBox ratesCheckBox;
	public CheckBox statisticsCheckBox;
	public CheckBox positionsCheckBox;
	public Button clearButton;
	public ClearTicketsTask clearTask;
	public TextView clearText;
	/**
	 * Assigned in onCreate and read by ClearTicketsTask, so a task started before onCreate
	 * finishes would see null.
	 */
	public SharedPreferences settingsPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// setTheme has to come before super.onCreate and setContentView, or the inflated views
		// keep the default theme. A theme value of 1 picks the light style, and any other value
		// picks the dark one.
		Settings.loadSettings(this);
		if (Settings.theme == 1) {
			setTheme(R.style.AppTheme);
		} else {
			setTheme(R.style.AppThemeDark);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clear);

		clearButton = (Button) findViewById(R.id.btnClear);
		clearButton.setOnClickListener(this);
		errorsCheckBox = (CheckBox) findViewById(R.id.chbErrors);
		ratesCheckBox = (CheckBox) findViewById(R.id.chbRates);
		statisticsCheckBox = (CheckBox) findViewById(R.id.chbStatistics);
		positionsCheckBox = (CheckBox) findViewById(R.id.chbPositions);
		clearText = (TextView) findViewById(R.id.txtClear);

		errorsCheckBox.setOnCheckedChangeListener(this);
		ratesCheckBox.setOnCheckedChangeListener(this);
		statisticsCheckBox.setOnCheckedChangeListener(this);
		positionsCheckBox.setOnCheckedChangeListener(this);

		// The listeners are already attached, so each setChecked call also fires onCheckedChanged.
		// The screen opens with every category selected for clearing.
		errorsCheckBox.setChecked(true);
		ratesCheckBox.setChecked(true);
		statisticsCheckBox.setChecked(true);
		positionsCheckBox.setChecked(true);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		// Font size setting 1 to 4 maps to 18, 22, 24 and 27 sp, for example 3 gives 24 sp on all
		// six views. Any other value keeps the sizes from the layout.
		switch (Settings.fontSize) {
		case 1:
			errorsCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
			ratesCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
			statisticsCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
			positionsCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
			clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
			clearText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
			break;
		case 2:
			errorsCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
			ratesCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
			statisticsCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
			positionsCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
			clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
			clearText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
			break;
		case 3:
			errorsCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
			ratesCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
			statisticsCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
			positionsCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
			clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
			clearText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
			break;
		case 4:
			errorsCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27.0f);
			ratesCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27.0f);
			statisticsCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27.0f);
			positionsCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27.0f);
			clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27.0f);
			clearText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27.0f);
			break;
		}
		actionBar.setTitle("Очистка истории");
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.abc_ab_share_pack_holo_light));
		settingsPreferences = getSharedPreferences(APP_PREFERENCES,
				Context.MODE_PRIVATE);

		// setStatusBarColor and setNavigationBarColor exist only from API 21, so older devices
		// keep the default bar colors.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.parseColor("#6E6E6E"));
			window.setNavigationBarColor(Color.parseColor("#6E6E6E"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.clear, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		// The up arrow in the action bar acts like the Back key and leaves this screen.
		case android.R.id.home: {
			super.onBackPressed();
			return true;
		}

		}
		return super.onOptionsItemSelected(item);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnClear:
			// A fresh task is made on each click because an AsyncTask instance can be executed
			// only once. The non-cancelable dialog stops a second click until the first run ends.
			clearTask = new ClearTicketsTask();
			clearTask.execute();
			break;
		}

	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.chbErrors:
			break;
		case R.id.chbRates:
			break;
		case R.id.chbStatistics:
			break;
		case R.id.chbPositions:
			break;
		}
	}

	/**
	 * A non-static inner class, so it reads the enclosing activity's check boxes and preferences
	 * directly. The box states are read when doInBackground runs, not when the button was pressed.
	 */
	public class ClearTicketsTask extends AsyncTask<Void, Integer, Void> {

		public ProgressDialog progressDialog;

		public Void doInBackground(Void... arg0) {

			// The flags go in the order errors, rates, statistics. The positions box is not passed
			// on and is handled below with SharedPreferences instead.
			Ticket ticket = new Ticket(ClearActivity.this);
			ticket.resetStats(errorsCheckBox.isChecked(),
					ratesCheckBox.isChecked(), statisticsCheckBox.isChecked());

			if (positionsCheckBox.isChecked()) {
				// Every put below goes into this one editor and is saved by the single apply at
				// the end. For one category that is 47 times 5 keys, plus 40 educate keys, plus
				// the 3 keys with suffix 42, which makes 278 entries.
				SharedPreferences.Editor editor = settingsPreferences.edit();
				settingsPreferences = getSharedPreferences(APP_PREFERENCES,
						Context.MODE_PRIVATE);
				// The key prefix depends on Settings.category: 1 uses the plain name, 3 adds _new,
				// 4 adds _cd_new, and any other value adds _cd. These keys must match character
				// for character wherever they are read. Topic keys here use j + 100, so j = 1..47
				// writes suffixes 101..147, while topic_result keys use bare j (1..47) and are set
				// to -1 rather than 0.
				for (int j = 1; j <= 47; j++) {

					editor.putBoolean((Settings.category == 1 ? "MyQuestReset"
							: Settings.category == 3 ? "MyQuestReset_new"
									: Settings.category == 4 ? "MyQuestReset_cd_new"
											: "MyQuestReset_cd")
							+ (j + 100), true);
					editor.putInt((Settings.category == 1 ? "MyArraySize"
							: Settings.category == 3 ? "MyArraySize_new"
									: Settings.category == 4 ? "MyArraySize_cd_new"
											: "MyArraySize_cd")
							+ (j + 100), 0);
					editor.putInt((Settings.category == 1 ? "topic"
							: Settings.category == 3 ? "topic_new"
									: Settings.category == 4 ? "topic_cd_new"
											: "topic_cd") + (j + 100), 0);
					editor.putInt((Settings.category == 1 ? "topic_result"
							: Settings.category == 3 ? "topic_result_new"
									: Settings.category == 4 ? "topic_result_cd_new"
											: "topic_result_cd") + j, -1);

					editor.putInt((Settings.category == 1 ? "educate"
							: Settings.category == 3 ? "educate_new"
									: Settings.category == 4 ? "educate_cd_new"
											: "educate_cd") + (j + 100), 0);
				}

				// The educate keys 1..40 carry no offset, so they do not overlap the 101..147
				// range above.
				for (int j = 1; j <= 40; j++) {
					editor.putInt((Settings.category == 1 ? "educate"
							: Settings.category == 3 ? "educate_new"
									: Settings.category == 4 ? "educate_cd_new"
											: "educate_cd") + j, 0);
				}

				// These three keys end in 42 with no offset. The loop above writes only suffixes
				// 101 to 147 for these prefixes, so these keys are not covered there.
				editor.putBoolean(
						Settings.category == 1 ? "MyQuestReset42"
								: Settings.category == 3 ? "MyQuestReset_new42"
										: Settings.category == 4 ? "MyQuestReset_cd_new42"
												: "MyQuestReset_cd42", true);
				editor.putInt(
						Settings.category == 1 ? "MyArraySize42"
								: Settings.category == 3 ? "MyArraySize_new42"
										: Settings.category == 4 ? "MyArraySize_cd_new42"
												: "MyArraySize_cd42", 0);
				editor.putInt(
						Settings.category == 1 ? "topic42"
								: Settings.category == 3 ? "topic_new42"
										: Settings.category == 4 ? "topic_cd_new42"
												: "topic_cd42", 0);
				// apply updates the in-memory preferences at once and writes to disk later, so the
				// dialog may close before the file is written.
				editor.apply();

			}
			return null;
		}

		/**
		 * Runs on the UI thread before doInBackground. The dialog cannot be dismissed by the user,
		 * so it stays up until onPostExecute.
		 */
		public void onPreExecute() {

			super.onPreExecute();

			progressDialog = new ProgressDialog(ClearActivity.this);
			progressDialog.setTitle(R.string.clear);
			progressDialog.setMessage(ClearActivity.this.getResources()
					.getString(R.string.wait_tickets));
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		public void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);

		}

		/**
		 * Runs on the UI thread after doInBackground returns. The result is always null, and
		 * closing the dialog is the only work done here.
		 */
		public void onPostExecute(Void result) {

			super.onPostExecute(result);
			progressDialog.dismiss();

		}
	}
}

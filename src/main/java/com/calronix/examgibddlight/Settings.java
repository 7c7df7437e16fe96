/*
 * Loads the app's stored options from a private preference file into public static int fields that
 * other classes read directly, such as theme and fontSize. loadSettings treats each key the same
 * way: if the key is absent it writes a default and sets the field to that default, otherwise it
 * copies the stored value. Stored choices are therefore kept, except for the category remapping.
 * The fields stay 0 and preferences stays null until loadSettings has run, so callers invoke it
 * before reading them, as StatisticsActivity does at the start of onCreate.
 */
package com.calronix.examgibddlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

public class Settings {
	/**
	 * Name of the preference file; StatisticsActivity and StatisticsAdapter declare the same
	 * "settings" value.
	 */
	public static final String APP_PREFERENCES = "settings";
	/**
	 * Each field below mirrors one int key in the preference file, for example theme mirrors
	 * "tema" and fontSize mirrors "font", and reads 0 until loadSettings runs.
	 */
	public static int blendEnabled = 0;
	public static int newRegulations = 0;
	public static int theme = 0;
	public static int exitErrorMode = 0;
	public static int topicMode = 0;
	public static int randomOrder = 0;
	public static int doubleClickMode = 0;
	public static int commentsEnabled = 0;
	public static int exitConfirm = 0;
	public static int zoomEnabled = 0;
	public static int fontSize = 0;
	public static int answersLayout = 0;
	public static int category = 0;
	public static int ticketsView = 0;
	public static int sortOrder = 0;
	public static int mistakeMode = 0;
	public static int imageReplace = 0;
	public static int pictureMode = 0;
	/**
	 * Assigned by loadSettings and kept for later use; null before the first call.
	 */
	public static SharedPreferences preferences;

	/**
	 * Calling this again is harmless: keys that already exist are only read, and defaults are
	 * written only for keys that are still missing.
	 */
	public static void loadSettings(Context ct) {
		preferences = ct.getSharedPreferences(APP_PREFERENCES,
				Context.MODE_PRIVATE);

		if (!preferences.contains("blend")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("blend", 1);
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background, so a later read in the same process already sees the default.
			editor.apply();
			blendEnabled = 1;
		} else
			blendEnabled = preferences.getInt("blend", 1);

		if (!preferences.contains("newregl")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("newregl", 1);
			editor.apply();
			newRegulations = 1;
		} else
			newRegulations = preferences.getInt("newregl", 1);

		if (!preferences.contains("tema")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("tema", 1);
			editor.apply();
			theme = 1;
		} else
			theme = preferences.getInt("tema", 1);

		if (!preferences.contains("exiterror")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("exiterror", 0);
			editor.apply();
			exitErrorMode = 0;
		} else
			exitErrorMode = preferences.getInt("exiterror", 0);

		if (!preferences.contains("topic")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("topic", 1);
			editor.apply();
			topicMode = 1;
		} else
			topicMode = preferences.getInt("topic", 1);

		if (!preferences.contains("random")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("random", 0);
			editor.apply();
			randomOrder = 0;
		} else
			randomOrder = preferences.getInt("random", 0);

		if (!preferences.contains("dblclick")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("dblclick", 0);
			editor.apply();
			doubleClickMode = 0;
		} else
			doubleClickMode = preferences.getInt("dblclick", 0);

		if (!preferences.contains("comm")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("comm", 1);
			editor.apply();
			commentsEnabled = 1;
		} else
			commentsEnabled = preferences.getInt("comm", 1);

		if (!preferences.contains("exit")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("exit", 1);
			editor.apply();
			exitConfirm = 1;
		} else
			exitConfirm = preferences.getInt("exit", 1);

		if (!preferences.contains("zoom")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("zoom", 0);
			editor.apply();
			zoomEnabled = 0;
		} else
			zoomEnabled = preferences.getInt("zoom", 1);

		if (!preferences.contains("font")) {
			SharedPreferences.Editor editor = preferences.edit();
			int screenSize = 0;
			// Masking screenLayout leaves only the size class, whose constants rise from small to
			// xlarge, so the test below is true for both large and xlarge screens.
			screenSize = ct.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

			// large screens get a bigger default font
			if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) 
			{
				editor.putInt("font", 3);
			} 
			else 
			{
				editor.putInt("font", 1);
			};
			
			
			editor.apply();
			// Repeats the screen-size test so the field matches what was just written: a large
			// screen gives 3, any smaller one gives 1.
			fontSize = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 3 : 1;
		} else
			fontSize = preferences.getInt("font", 1);

		if (!preferences.contains("answ")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("answ", 1);
			editor.apply();
			answersLayout = 1;
		} else
			answersLayout = preferences.getInt("answ", 1);

		// The default is 3, and stored values are remapped on load: 1 is rewritten to 3 and 2 to
		// 4, so after this block category is never 1 or 2. For example, a stored 2 is saved back
		// as 4 and the field becomes 4; any other value is left as it is.
		if (!preferences.contains("cat")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("cat", 3);
			editor.apply();
			category = 3;
		} else {
			category = preferences.getInt("cat", 3);

			if (category == 1) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("cat", 3);
				editor.apply();
				category = 3;
			}
			if (category == 2) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("cat", 4);
				editor.apply();
				category = 4;
			}

		}

		if (!preferences.contains("n_ticket")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("n_ticket", 1);
			editor.apply();
			ticketsView = 1;
		} else
			ticketsView = preferences.getInt("n_ticket", 1);

		if (!preferences.contains("sort")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("sort", 1);
			editor.apply();
			sortOrder = 1;
		} else
			sortOrder = preferences.getInt("sort", 1);

		if (!preferences.contains("mistake")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("mistake", 1);
			editor.apply();
			mistakeMode = 1;
		} else
			mistakeMode = preferences.getInt("mistake", 1);

		if (!preferences.contains("imagereplace")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("imagereplace", 0);
			editor.apply();
			imageReplace = 0;
		} else
			imageReplace = preferences.getInt("imagereplace", 1);

		if (!preferences.contains("pict")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("pict", 0);
			editor.apply();
			pictureMode = 0;
		} else
			pictureMode = preferences.getInt("pict", 1);
	}
}

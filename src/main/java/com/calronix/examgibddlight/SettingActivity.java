/*
 * Builds the settings screen and keeps three copies of every option in step: the static fields on
 * Settings, the private "settings" SharedPreferences file, and the check boxes and radio buttons
 * shown here. onCreate loads Settings, applies the theme before inflating the layout, sizes every
 * control's text to the stored font level, and copies each stored value into its control. Tapping
 * or toggling a control writes the new int to the preference file and assigns the same Settings
 * field, so other screens see it without reloading. A button starts an in-app purchase through the
 * IabHelper held by MainActivity. The result comes back through onActivityResult to the listener,
 * which records the purchase and hides the button.
 */
package com.calronix.examgibddlight;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calronix.examgibddlight.util.IabHelper;
import com.calronix.examgibddlight.util.IabResult;
import com.calronix.examgibddlight.util.Purchase;

/**
 * Acts as the click listener for the buttons and the font, answer, ticket and theme radios, and as
 * the check-change listener for the ten check boxes; the view id picks the branch in each handler.
 */
public class SettingActivity extends ActionBarActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Name of the private preference file that both handlers write to, under keys such as "font",
     * "answ", "n_ticket", "tema", "blend" and "zoom".
     */
    public final static String APP_PREFERENCES = "settings";
    /**
     * Null until onCreate opens it at the getSharedPreferences call; both handlers call edit() on
     * it, so they rely on onCreate having run first.
     */
    public SharedPreferences preferences;

    /**
     * Static, so the version name read in onCreate is shared across instances; it becomes an empty
     * string when the package lookup fails.
     */
    public static String app_ver;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		// Settings must be loaded before the theme is chosen, and setTheme must run before
		// super.onCreate and setContentView so the inflated views pick up the theme.
		Settings.loadSettings(this);
		
		// Only the value 1 selects the light AppTheme; 2 and any other value fall through to the
		// dark theme.
		if (Settings.theme == 1)
            setTheme(R.style.AppTheme);
		else
            setTheme(R.style.AppThemeDark);
		
	        	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
		
		// Each button is looked up and given this activity as its click listener; onClick sorts
		// them apart by view id.
		clearButton = (Button) findViewById(R.id.btnClear);
		clearButton.setOnClickListener(this);

        adMobButton = (Button) findViewById(R.id.btnAdMob);
        adMobButton.setOnClickListener(this);

        rateButton = (Button) findViewById(R.id.btnRate1);
        rateButton.setOnClickListener(this);
		
				
		// Check boxes, one per on/off option; their listeners are attached later, after the font
		// sizes are set.
		blendCheckBox  = (CheckBox) findViewById(R.id.chbBlend);
        newReglCheckBox = (CheckBox) findViewById(R.id.chbNewRegl);
        exitErrorCheckBox = (CheckBox) findViewById(R.id.chbExitError);
        topicCheckBox = (CheckBox) findViewById(R.id.chbTopic);
        mistakeCheckBox = (CheckBox) findViewById(R.id.chbMistake);
        zoomCheckBox = (CheckBox) findViewById(R.id.chbZoom);
        commentCheckBox  = (CheckBox) findViewById(R.id.chbComment);
        exitCheckBox  = (CheckBox) findViewById(R.id.chbExit);
        randomCheckBox  = (CheckBox) findViewById(R.id.chbRandom);
        dblClickCheckBox  = (CheckBox) findViewById(R.id.chbDblClick);
		
        // The first four radios pick the font level and take no part in the size switch below;
        // they get fixed sizes of their own.
        fontOneRadio        = (RadioButton) findViewById(R.id.rbFont1);
        fontTwoRadio        = (RadioButton) findViewById(R.id.rbFont2);
        fontThreeRadio      = (RadioButton) findViewById(R.id.rbFont3);
        fontFourRadio       = (RadioButton) findViewById(R.id.rbFont4);
        answerOneRadio      = (RadioButton) findViewById(R.id.rbAnsw1);
        answerTwoRadio      = (RadioButton) findViewById(R.id.rbAnsw2);
        ticketOneRadio      = (RadioButton) findViewById(R.id.rbTicket1);
        ticketTwoRadio      = (RadioButton) findViewById(R.id.rbTicket2);
        themeOneRadio       = (RadioButton) findViewById(R.id.rbTema1);
        themeTwoRadio       = (RadioButton) findViewById(R.id.rbTema2);


        // Plain labels looked up only so the font switch can resize them along with the controls.
        label66   = (TextView) findViewById(R.id.textView66);
        label3    = (TextView) findViewById(R.id.textView3);
        label5    = (TextView) findViewById(R.id.textView5);
        label51   = (TextView) findViewById(R.id.textView51);
        label7    = (TextView) findViewById(R.id.textView7);
        label8    = (TextView) findViewById(R.id.textView8);
        label2    = (TextView) findViewById(R.id.textView2);
        label44   = (TextView) findViewById(R.id.textView44);
        label4    = (TextView) findViewById(R.id.textView4);
        premiumLabel = (TextView) findViewById(R.id.textPremium);




        // Maps the stored font level to a text size in sp: 1 gives 18, 2 gives 22, 3 gives 24 and
        // 4 gives 27. For example, fontSize 3 sets all 29 listed views (3 buttons, 10 check boxes,
        // 6 radios, 10 labels) to 24sp. Any value outside 1 to 4 matches no case and leaves the
        // sizes from the layout.
        switch (Settings.fontSize) {

            case 1:
                clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                adMobButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                rateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                blendCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                newReglCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                exitErrorCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                topicCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                mistakeCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                zoomCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                commentCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                exitCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                randomCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                dblClickCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                answerOneRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                answerTwoRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                ticketOneRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                ticketTwoRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                themeOneRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                themeTwoRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                label66.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                label3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                label5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                label51.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                label7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                label8.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                label2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                label44.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                label4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                premiumLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                break;

            case 2:

                clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                adMobButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                rateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                blendCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                newReglCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                exitErrorCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                topicCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                mistakeCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                zoomCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                commentCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                exitCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                randomCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                dblClickCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                answerOneRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                answerTwoRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                ticketOneRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                ticketTwoRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                themeOneRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                themeTwoRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

                label66.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                label3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                label5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                label51.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                label7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                label8.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                label2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                label44.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                label4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                premiumLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                break;

            case 3:
                clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                adMobButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                rateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                blendCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                newReglCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                exitErrorCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                topicCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                mistakeCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                zoomCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                commentCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                exitCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                randomCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                dblClickCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                answerOneRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                answerTwoRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                ticketOneRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                ticketTwoRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                themeOneRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                themeTwoRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

                label66.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                label3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                label5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                label51.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                label7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                label8.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                label2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                label44.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                label4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                premiumLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                break;

            case 4:
                clearButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                adMobButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                rateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                blendCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                newReglCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                exitErrorCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                topicCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                mistakeCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                zoomCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                commentCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                exitCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                randomCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                dblClickCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                answerOneRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                answerTwoRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                ticketOneRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                ticketTwoRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                themeOneRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                themeTwoRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);

                label66.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                label3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                label5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                label51.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                label7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                label8.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                label2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                label44.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                label4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                premiumLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                break;

        }

        // Font and theme radios use click listeners rather than check-change listeners, so the
        // setChecked calls further down do not fire onClick; only a real tap saves a value or can
        // trigger the theme restart.
        fontOneRadio.setOnClickListener(this);
        fontTwoRadio.setOnClickListener(this);
        fontThreeRadio.setOnClickListener(this);
        fontFourRadio.setOnClickListener(this);
        themeOneRadio.setOnClickListener(this);
        themeTwoRadio.setOnClickListener(this);

        // Each font option is shown in the size it selects
        fontOneRadio .setTextSize(18);
        // The single-argument setTextSize measures in sp, the same unit as the COMPLEX_UNIT_SP
        // calls above, so these four sizes match the four switch cases.
        fontTwoRadio .setTextSize(22);
        fontThreeRadio .setTextSize(24);
        fontFourRadio  .setTextSize(27);


        // Answer and ticket radios also respond only to taps, for the same reason as the font
        // radios.
        answerOneRadio.setOnClickListener(this);
        answerTwoRadio.setOnClickListener(this);
        ticketOneRadio.setOnClickListener(this);
        ticketTwoRadio.setOnClickListener(this);
        // These listeners are attached before the check boxes are synced from Settings below. Each
        // setChecked that changes a box's state therefore calls onCheckedChanged, which writes the
        // same value back to the preference file and to Settings.
        blendCheckBox.setOnCheckedChangeListener(this);
        newReglCheckBox.setOnCheckedChangeListener(this);
        exitErrorCheckBox.setOnCheckedChangeListener(this);
        zoomCheckBox.setOnCheckedChangeListener(this);
        commentCheckBox.setOnCheckedChangeListener(this);
        exitCheckBox.setOnCheckedChangeListener(this);
        topicCheckBox.setOnCheckedChangeListener(this);
        mistakeCheckBox.setOnCheckedChangeListener(this);
        randomCheckBox.setOnCheckedChangeListener(this);
        dblClickCheckBox.setOnCheckedChangeListener(this);


		// The up arrow enabled here is handled in onOptionsItemSelected, where it acts as the back
		// button.
		ActionBar actionBar = getSupportActionBar();	    

		actionBar.setHomeButtonEnabled(true); 				
	    actionBar.setDisplayHomeAsUpEnabled(true);			
	    actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setSubtitle("Настройки");
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_ab_share_pack_holo_light));
		// Must be assigned before the setChecked calls below, because those calls can reach
		// onCheckedChanged, which calls preferences.edit().
		preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		// The window colour setters exist only from API 21. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
		// needed for the window to paint the status and navigation bars in the colours given.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.parseColor("#6E6E6E"));
            window.setNavigationBarColor(Color.parseColor("#6E6E6E"));
        }
		
		// Both branches set the same title, so the category value does not change what is shown.
		if (Settings.category == 1)
			actionBar.setTitle(R.string.pdd);
		else
			actionBar.setTitle(R.string.pdd);

		
		// Any nonzero stored value counts as on; for example, a stored 2 still checks the box. The
		// same rule holds for each flag below.
		if (Settings.blendEnabled == 0)
			blendCheckBox.setChecked(false);
		else			
			blendCheckBox.setChecked(true);

		if (Settings.newRegulations == 0)
			newReglCheckBox.setChecked(false);
		else
			newReglCheckBox.setChecked(true);
		
		if (Settings.exitErrorMode == 0)
			exitErrorCheckBox.setChecked(false);
		else
			exitErrorCheckBox.setChecked(true);

        if (Settings.topicMode == 0)
            topicCheckBox.setChecked(false);
        else
            topicCheckBox.setChecked(true);

        if (Settings.mistakeMode == 0)
            mistakeCheckBox.setChecked(false);
        else
            mistakeCheckBox.setChecked(true);

        if (Settings.randomOrder == 0)
            randomCheckBox.setChecked(false);
        else
            randomCheckBox.setChecked(true);

        if (Settings.doubleClickMode == 0)
            dblClickCheckBox.setChecked(false);
        else
            dblClickCheckBox.setChecked(true);
	
		if (Settings.commentsEnabled == 0)
			commentCheckBox.setChecked(false);
		else
			commentCheckBox.setChecked(true);


        if (Settings.exitConfirm == 0)
            exitCheckBox.setChecked(false);
        else
            exitCheckBox.setChecked(true);

        if (Settings.zoomEnabled == 0)
            zoomCheckBox.setChecked(false);
        else
            zoomCheckBox.setChecked(true);



    // Checks the radio that matches the stored font level; a value outside 1 to 4 leaves all four
    // unchecked.
    switch (Settings.fontSize){

        case 1:
            fontOneRadio.setChecked(true);
            break;

        case 2:
            fontTwoRadio.setChecked(true);
            break;

        case 3:
            fontThreeRadio.setChecked(true);
            break;

        case 4:
            fontFourRadio.setChecked(true);
            break;
    }

        // Theme, answer layout and ticket view each have only the values 1 and 2; any other value
        // leaves both radios of that group unchecked.
        switch (Settings.theme) {

            case 1:
                themeOneRadio.setChecked(true);
                break;

            case 2:
                themeTwoRadio.setChecked(true);
                break;

        }

        switch (Settings.answersLayout) {

            case 1:
                answerOneRadio.setChecked(true);
                break;

            case 2:
                answerTwoRadio.setChecked(true);
                break;

        }

        switch (Settings.ticketsView) {

            case 1:
                ticketOneRadio.setChecked(true);
                break;

            case 2:
                ticketTwoRadio.setChecked(true);
                break;

        }


        // On success the subtitle is replaced with one that ends in the version name. If the
        // package lookup fails, the subtitle keeps the plain text set earlier.
        try {
            app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            actionBar.setSubtitle("Настройки (" + app_ver + ")");
        } catch (PackageManager.NameNotFoundException e) {
             app_ver = "";
        }

        // The purchase state must be loaded before isAdsDisabled is read on the next line.
        PreferencesHelper.loadSettings(this);

        // The ad button is hidden when the purchase is already recorded or when MainActivity has
        // not set up billing. Either condition alone is enough.
        if (PreferencesHelper.isAdsDisabled())
            adMobButton.setVisibility(View.GONE);

        if (!MainActivity.billingInitialized) {
            adMobButton.setVisibility(View.GONE);
        }


    }

	
	/**
	 * Declared after onCreate but assigned there; every handler below relies on these views having
	 * been found.
	 */
	public Button            clearButton, rateButton;
    public Button            adMobButton;
    public CheckBox          blendCheckBox, newReglCheckBox, exitErrorCheckBox, zoomCheckBox, commentCheckBox, exitCheckBox, topicCheckBox, mistakeCheckBox, randomCheckBox, dblClickCheckBox;
	public RadioButton       fontOneRadio, fontTwoRadio, fontThreeRadio, fontFourRadio, answerOneRadio, answerTwoRadio, ticketOneRadio, ticketTwoRadio, themeOneRadio, themeTwoRadio;
    public TextView          label66, label3, label5, label51, label7, label8, label2, label44, label4, premiumLabel;


    /**
     * Opens one editor per click and commits it once at the end. Button branches put nothing into
     * it, so the final apply() writes no new value for them.
     */
    @Override
    public void onClick(View v) {

        SharedPreferences.Editor prefEditor = preferences.edit();

        switch (v.getId()) {

            // Opens ClearActivity on top of this screen; this screen stays on the back stack.
            case R.id.btnClear:	
                Intent intentClear = new Intent(this, ClearActivity.class);
                this.startActivity(intentClear);

                break;

            // Builds a market: URI from this package's name and asks the system to view it. If no
            // installed app handles that scheme, startActivity throws ActivityNotFoundException,
            // which is caught, and the tap does nothing.
            case R.id.btnRate1:

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                final String googlePlayAppUrl = "market://details?id=" + getPackageName();
                intent.setData(Uri.parse(googlePlayAppUrl));
                try {
                    this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app store on this device
                }

                break;

            // Guarded here and again inside launchAdsPurchase; the button is hidden in the same
            // two cases, so this path normally runs only while it is visible.
            case R.id.btnAdMob:

                if (MainActivity.billingInitialized && !PreferencesHelper.isAdsDisabled())
                    launchAdsPurchase();

                break;

            // The new level is saved and placed in Settings, but this screen's sizes are applied
            // only in onCreate, so the change shows the next time a screen is created.
            case R.id.rbFont1:

                prefEditor.putInt("font", 1);
                Settings.fontSize = 1;
                break;

            case R.id.rbFont2:

                prefEditor.putInt("font", 2);
                Settings.fontSize = 2;
                break;

            case R.id.rbFont3:

                prefEditor.putInt("font", 3);
                Settings.fontSize = 3;
                break;

            case R.id.rbFont4:

                prefEditor.putInt("font", 4);
                Settings.fontSize = 4;
                break;

            // Answer layout and ticket view follow the same pattern as the font: one int
            // preference key plus the matching Settings field, with values 1 or 2.
            case R.id.rbAnsw1:

                prefEditor.putInt("answ", 1);
                Settings.answersLayout = 1;
                break;

            case R.id.rbAnsw2:

                prefEditor.putInt("answ", 2);
                Settings.answersLayout = 2;
                break;

            case R.id.rbTicket1:

                prefEditor.putInt("n_ticket", 1);
                Settings.ticketsView = 1;
                break;

            case R.id.rbTicket2:

                prefEditor.putInt("n_ticket", 2);
                Settings.ticketsView = 2;
                break;

            // The preference is written before the comparison, but Settings.theme is updated only
            // after it; that order is what lets the check see the old theme. Example: with theme
            // 2, a tap on the first theme radio finds 2 != 1, schedules the restart and then sets
            // theme to 1. Tapping the radio that is already selected schedules nothing.
            case R.id.rbTema1:

                prefEditor.putInt("tema", 1);

                // Changing the theme restarts the app after a short delay
                if (Settings.theme != 1)

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Runs 1000 ms after the tap. It wraps a copy of the intent that
                            // started this activity in a PendingIntent and sets an RTC alarm for
                            // two seconds later, so the screen reopens about three seconds after
                            // the tap, in a new process.
                            Intent intent = new Intent(getIntent());
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                                    0, intent, 0);

                            AlarmManager alarmManager = (AlarmManager)
                                    getSystemService(Context.ALARM_SERVICE);
                            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2000,
                                    pendingIntent);

                            // Ending the process makes the relaunched activity start from scratch,
                            // so onCreate reloads Settings and calls setTheme with the new value.
                            System.exit(1);

                            Process.killProcess(Process.myPid());
                        }
                    }, 1000);
                Settings.theme = 1;

                break;

            // Mirrors the first theme branch with the value 2: a restart is scheduled only when
            // the current theme differs.
            case R.id.rbTema2:

                prefEditor.putInt("tema", 2);

                if (Settings.theme != 2)

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent(getIntent());
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                                    0, intent, 0);

                            AlarmManager alarmManager = (AlarmManager)
                                    getSystemService(Context.ALARM_SERVICE);
                            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2000,
                                    pendingIntent);

                            System.exit(1);
                            Process.killProcess(Process.myPid());
                        }
                    }, 1000);

                Settings.theme = 2;
                break;

        } 

        // Commits whichever key the matched branch put; apply() returns at once and does not wait
        // for the disk write.
        prefEditor.apply();		
    } 

	/**
	 * Each check box maps to one preference key and one Settings field, stored as 1 for checked
	 * and 0 for unchecked. The ids are tested in separate if statements, but only one can match a
	 * given view. Example: unchecking the zoom box writes "zoom" = 0 and sets Settings.zoomEnabled
	 * to 0.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		int itemId = buttonView.getId();		
		
		if (itemId == R.id.chbBlend) {
			
			// Each branch opens and applies its own editor, so every toggle is committed on its
			// own.
			SharedPreferences.Editor prefEditor = preferences.edit();
			prefEditor.putInt("blend", isChecked ? 1 : 0);
			Settings.blendEnabled = isChecked ? 1 : 0;			
			prefEditor.apply();
		}		

		if (itemId == R.id.chbNewRegl) {

			SharedPreferences.Editor prefEditor = preferences.edit();
			prefEditor.putInt("newregl", isChecked ? 1 : 0);
			Settings.newRegulations = isChecked ? 1 : 0;			
			prefEditor.apply();
		}
		
			
		if (itemId == R.id.chbExitError) {

			SharedPreferences.Editor prefEditor = preferences.edit();
			prefEditor.putInt("exiterror", isChecked ? 1 : 0);
			Settings.exitErrorMode = isChecked ? 1 : 0;			
			prefEditor.apply();
		}

        if (itemId == R.id.chbTopic) {

            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putInt("topic", isChecked ? 1 : 0);
            Settings.topicMode = isChecked ? 1 : 0;
            prefEditor.apply();
        }

        if (itemId == R.id.chbMistake) {

            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putInt("mistake", isChecked ? 1 : 0);
            Settings.mistakeMode = isChecked ? 1 : 0;
            prefEditor.apply();
        }

		
		if (itemId == R.id.chbComment) {

			SharedPreferences.Editor prefEditor = preferences.edit();
			prefEditor.putInt("comm", isChecked ? 1 : 0);
			Settings.commentsEnabled = isChecked ? 1 : 0;			
			prefEditor.apply();
		}

        if (itemId == R.id.chbExit) {

            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putInt("exit", isChecked ? 1 : 0);
            Settings.exitConfirm = isChecked ? 1 : 0;
            prefEditor.apply();
        }

        if (itemId == R.id.chbZoom) {

            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putInt("zoom", isChecked ? 1 : 0);
            Settings.zoomEnabled = isChecked ? 1 : 0;
            prefEditor.apply();
        }

        if (itemId == R.id.chbRandom) {

            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putInt("random", isChecked ? 1 : 0);
            Settings.randomOrder = isChecked ? 1 : 0;
            prefEditor.apply();
        }

        if (itemId == R.id.chbDblClick) {

            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putInt("dblclick", isChecked ? 1 : 0);
            Settings.doubleClickMode = isChecked ? 1 : 0;
            prefEditor.apply();
        }
    }
		
	
	/**
	 * Inflates the screen's menu resource; returning true shows it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.setting, menu);
		return true;
	}
  
	/**
	 * The home arrow closes this screen as the back button would; other items go to the default
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {
			
			super.onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);		
	}
	
	/**
	 * Only defers to the superclass, so values changed on other screens do not refresh these
	 * controls until the activity is recreated.
	 */
	@Override	
	public void onResume() {
		super.onResume();
	}


    /**
     * Called by the IabHelper when a purchase flow ends. A failed result returns with no message.
     * A successful one is handled only when its SKU matches the ad-removal product.
     */
    public IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new
            IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                    if (result.isFailure()) {
                        return;
                    }

                    if (!isPurchaseValid(purchase)) {                        return;                    }

                    // A successful purchase with any other SKU is ignored.
                    if (purchase.getSku().equals("com.calronix.examgibddlight.ads.disable")) {

                        Toast.makeText(SettingActivity.this,
                                "Реклама в приложении отключена. Спасибо за покупку.", Toast.LENGTH_SHORT).show();

                        // Stores the purchase through PreferencesHelper. The button is then hidden
                        // only if isAdsDisabled reads the flag back as set, so hiding depends on
                        // savePurchase having updated the state that isAdsDisabled reads.
                        PreferencesHelper.savePurchase(SettingActivity.this,
                                PreferencesHelper.Purchase.DISABLE_ADS, true);

                        if (PreferencesHelper.isAdsDisabled())
                            adMobButton.setVisibility(View.GONE);
                    }
                }
            };

    // Every purchase is accepted without further verification
    public boolean isPurchaseValid(Purchase purchase) {return true;}

    /**
     * Starts the purchase flow only when ads are not yet disabled and MainActivity holds a billing
     * helper; otherwise the call does nothing. The result returns through onActivityResult tagged
     * with request code 10001 and is then passed to purchaseFinishedListener.
     */
    public final void launchAdsPurchase() {
        if (!PreferencesHelper.isAdsDisabled()) {
            IabHelper billingHelper = MainActivity.billingHelper;
            if (billingHelper != null) {
                billingHelper.launchPurchaseFlow(this, "com.calronix.examgibddlight.ads.disable",
                        10001, purchaseFinishedListener, "");
            }
        }
    }

    /**
     * The billing helper gets the first look at every activity result. When it returns false,
     * meaning the result is not one it handles, the result is passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!MainActivity.billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


}

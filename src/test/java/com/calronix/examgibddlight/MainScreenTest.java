/*
 * Checks the main screen and the calls that have no screen of their own. These are the first-start
 * copy of the question bank and its refresh when the stored marker is older, the category
 * subtitle, billing answering unpaid, the rate prompt after a result, and the database, Xor and
 * HTML calls. setUp makes AsyncTasks run inline on the calling thread.
 */
package com.calronix.examgibddlight;

import static com.calronix.examgibddlight.ExamTest.*;
import static com.calronix.examgibddlight.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;


/** Start, billing and ads, the rate prompt, and the calls that have no screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    public Context context;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
    }

    public String subtitle(MainActivity main) {
        return main.getSupportActionBar().getSubtitle().toString();
    }

    @Test
    public void firstStartCopiesTheBankOnceAndKeepsProgress() {
        MainActivity main = start(MainActivity.class);
        assertTrue(context.getDatabasePath("tickets.db").exists());
        assertEquals("Экзамен ПДД", main.getSupportActionBar().getTitle());
        assertEquals("Категории A, B, M", subtitle(main));
        assertEquals("Экзамен", ((TextView) main.findViewById(R.id.textBtnExam)).getText().toString());
        // One result is stored for ticket 5 question 5, to check that later starts keep it.
        new Ticket(context, 5, 5).saveProgress(1, 0, 0, 0, "", "", "", 0, 0);

        // With "cat" set to 2 the subtitle names categories C and D.
        setting("cat", 2);
        MainActivity second = start(MainActivity.class);
        assertEquals("Категории C, D", subtitle(second));
        assertEquals(1, readProgress(5, 5, "show_q_all"));

        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        ContentValues old = new ContentValues();
        // Ticket 42's rows carry a marker in topic. An older marker makes the next start refresh
        // the bank, which must restore the marker yet keep stored progress.
        old.put("topic", "ver.2.17");
        db.update("tickets", old, "ticket = ?", new String[]{"42"});
        db.close();
        start(MainActivity.class);
        Ticket marker = new Ticket(context);
        marker.resetCurrent();
        assertEquals("ver.2.18", marker.topic);
        assertEquals(1, readProgress(5, 5, "show_q_all"));
    }

    public int readProgress(int ticket, int question, String column) {
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        // The column name is joined into the SQL text, so only fixed names are passed; ticket and
        // question go in as bound arguments.
        Cursor cursor = db.rawQuery("SELECT " + column + " FROM tickets WHERE ticket = ? AND question = ?", new String[]{"" + ticket, "" + question});
        // The row must exist: with no match moveToFirst is false and getInt fails.
        cursor.moveToFirst();
        int value = cursor.getInt(0);
        cursor.close();
        db.close();
        return value;
    }

    @Test
    public void billingAnswersUnpaidSoAdsStayOn() {
        MainActivity main = start(MainActivity.class);
        // Under Robolectric billing starts and reports no purchase, so ads stay on and the premium
        // label is empty.
        assertTrue(MainActivity.billingInitialized);
        assertFalse(PreferencesHelper.isAdsDisabled());
        assertEquals("", ((TextView) main.findViewById(R.id.textPremium)).getText().toString());

        SettingActivity settings = start(SettingActivity.class);
        assertEquals(android.view.View.VISIBLE, settings.findViewById(R.id.btnAdMob).getVisibility());
        // The ads button stays visible after a click, since no purchase completes.
        settings.findViewById(R.id.btnAdMob).performClick();
        assertFalse(PreferencesHelper.isAdsDisabled());
        assertEquals(android.view.View.VISIBLE, settings.findViewById(R.id.btnAdMob).getVisibility());

        ExamActivityFrag exam = exam(3);
        // The exam's interstitial ad has not loaded in this host.
        assertFalse(exam.interstitialAd.isLoaded());

        org.robolectric.android.controller.ActivityController<MainActivity> back = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        PreferencesHelper.savePurchase(context, PreferencesHelper.Purchase.DISABLE_ADS, true);
        // Pausing and resuming reads the saved purchase again and shows "Premium".
        back.pause().resume();
        assertEquals("Premium", ((TextView) back.get().findViewById(R.id.textPremium)).getText().toString());
    }

    @Test
    public void ratePromptOnEveryFifteenthResult() {
        app();
        // "plzzz" at 14 makes this result the one that brings the prompt. "comm" at 0 and
        // "exiterror" at 1 let three wrong answers end the exam.
        setting("plzzz", 14);
        setting("comm", 0);
        setting("exiterror", 1);
        ExamActivityFrag exam = exam(12);
        for (int i = 0; i < 3; i++) answer(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        PlzzzActivity prompt = follow(exam, PlzzzActivity.class);
        // With activity checks on, starting an intent nothing handles throws
        // ActivityNotFoundException, so this tap runs the prompt with no store app present.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        start(PlzzzActivity.class).findViewById(R.id.btnRate1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        prompt.findViewById(R.id.btnRate1).performClick();
        // Rate opens the store page for the app's package, sets plzzz to -1 and closes the prompt.
        assertEquals("market://details?id=com.calronix.examgibddlight", shadowOf(prompt).getNextStartedActivity().getDataString());
        assertEquals(-1, context.getSharedPreferences("settings", 0).getInt("plzzz", 0));
        assertTrue(prompt.isFinishing());
        PlzzzActivity later = start(PlzzzActivity.class);
        // The second button sets plzzz to 7 and the third sets it to 0.
        later.findViewById(R.id.btnRate2).performClick();
        assertEquals(7, context.getSharedPreferences("settings", 0).getInt("plzzz", 0));
        start(PlzzzActivity.class).findViewById(R.id.btnRate3).performClick();
        assertEquals(0, context.getSharedPreferences("settings", 0).getInt("plzzz", -1));
    }

    @Test
    public void publicCallsWithNoScreen() {
        SQLiteDatabase copy = new DBHelper2(context).getWritableDatabase();
        app();
        SQLiteDatabase bank = new DBHelper(context).getReadableDatabase();
        // The second helper's table must match the bank in every column name and primary-key flag.
        assertEquals(columns(bank), columns(copy));
        copy.close();
        bank.close();

        Xor xor = new Xor();
        // encrypt followed by decrypt with the same key gives the text back.
        assertEquals("Билет 7: текст", xor.decrypt(xor.encrypt("Билет 7: текст", "comment"), "comment"));
        xor.decryptHTML(context);
        // decryptHTML writes pdd1.html to the app's files.
        assertTrue(context.getFileStreamPath("pdd1.html").length() > 0);
    }

    public String columns(SQLiteDatabase db) {
        StringBuilder names = new StringBuilder();
        Cursor cursor = db.rawQuery("PRAGMA table_info(tickets)", null);
        while (cursor.moveToNext()) names.append(cursor.getString(1)).append(cursor.getInt(5)).append(',');
        cursor.close();
        return names.toString();
    }
}

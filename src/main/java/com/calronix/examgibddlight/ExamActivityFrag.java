/*
 * Runs one exam or practice session as a swipeable pager of ExamFragment pages, with countdown
 * timers, result saving and a results dialog. The int number, read from the launching Intent,
 * decides what LoadTicketsTask puts into the shared Ticket tk: a random ticket for 0, a numbered
 * ticket, the lists from loadWrongQuests (41) or loadRatedQuests (42), or a topic via loadTicket
 * for values above 100. It also decides which title, timers and menus apply. Most state sits in
 * static fields that the task, the page listener, the menu code, the timers and ExamFragment
 * callbacks all read and write, so resetExam starts a fresh session and
 * onSaveInstanceState/onCreate carry the state across recreation. A 20-minute timer, and a
 * 5-minute one while extra questions are shown, ends in saveResultAndShowDialog; in list and topic
 * modes an ad countdown repeats every 15 minutes instead.
 */
package com.calronix.examgibddlight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

/**
 * Implements ExamFragment.onSomeEventListener so pages can restart the exam timers through
 * showTimerFromFragment and showTimer2FromFragment. Because nearly every field is static, the
 * fragments, the timers and any new instance after recreation all see the same values.
 */
public class ExamActivityFrag extends ActionBarActivity implements ExamFragment.onSomeEventListener {
    /**
     * Holds the session's questions: quests for the main list, and sampleQuests which, when
     * non-empty, replaces quests as the pager's page source. Filled by LoadTicketsTask and
     * parcelled whole by onSaveInstanceState.
     */
    public static Ticket tk;
    public static boolean showExtraQuestions;
    /**
     * Both are replaced on every load in onPostExecute, so pages must be looked up through
     * pagerAdapter.getRegisteredFragment rather than kept across loads.
     */
    public static ViewPager pager;
    public static MyFragmentPagerAdapter pagerAdapter;
    /**
     * Stays false from the start of a load until onPostExecute ends; onCreateOptionsMenu reads tk
     * and the pager only when it is true.
     */
    public static boolean loadFinished;
    /**
     * timer counts the 20-minute main exam, timer2 the 5-minute extra block, and adTimer the
     * repeating ad interval. Each show method cancels the previous instance before making a new
     * one, so at most one of each runs.
     */
    public static CountDownTimer timer;
    public static CountDownTimer timer2;
    public static CountDownTimer adTimer;

    /**
     * Time left on the main timer, rewritten on every tick by showTimer. It is the restart point
     * after pause or page change and the base for min_spent/sec_spent.
     */
    public static int min_left = 20;
    public static int sec_left = 0;
    /**
     * Time left on the 5-minute extra-question timer, kept the same way by showTimer2.
     */
    public static int min_left2 = 5;
    public static int sec_left2 = 0;
    /**
     * Time used on the main timer, derived from min_left/sec_left in saveResultAndShowDialog and
     * shown in the results dialog.
     */
    public static int min_spent = 0;
    public static int sec_spent = 0;
    /**
     * Time used in extra questions. Both pairs are taken from min_left2/sec_left2: pair 2 when the
     * progress label contains "25", pair 3 when it contains "30". resetExam zeroes them, and a
     * zero pair leaves that part out of the time text.
     */
    public static int min_spent2 = 0;
    public static int sec_spent2 = 0;
    public static int min_spent3 = 0;
    public static int sec_spent3 = 0;
    /**
     * The ad interval is 900000 ms, which is 15 minutes. timeAdMobLeft holds what is left of the
     * current interval so onResume can continue it instead of starting over.
     */
    public static int timeAdMob=900000;
    public static long timeAdMobLeft = timeAdMob;
    /**
     * Reset in onCreateOptionsMenu to the green that was just applied there, and used as the first
     * colour before the mistake colour rule runs.
     */
    public static int colorDefault;
    /**
     * Mode selector taken from the Intent extra "number" and saved across recreation. Nearly every
     * branch in this class tests it.
     */
    public static int number;
    /**
     * Count of mistakes in the session. It drives the label colour and the pass rule (at most 2),
     * and is restored from the saved mistake-array size in topic mode.
     */
    public static int mistakes;
    /**
     * Only reset here; the pass rule needs it to be at least 20.
     */
    public static int question_count;
    public static int lastShownIndex; // номер с которого нужно в списке вопросов начинать
    /**
     * Set false in onCreate and true at the end of onCreateOptionsMenu. onPageSelected touches the
     * menu views only when it is true, because they are null before then.
     */
    public static boolean optionsMenuCreated;
    /**
     * Menu items and action-view labels found in onCreateOptionsMenu; every one stays null until
     * the menu is inflated.
     */
    public static MenuItem rateMenuItem;
    public static MenuItem commentMenuItem;
    public static MenuItem deleteMenuItem; // удалить
    public static TextView exam_progress;
    public static TextView exam_mistakes;
    public static TextView exam_time;
    public static final String APP_PREFERENCES = "settings";
    public static SharedPreferences prefs;
    /**
     * Recreated and loaded on each onResume; displayInterstitial shows it only once loading has
     * finished.
     */
    public InterstitialAd interstitialAd;
    public static int random=0;
    /**
     * Set true when a results row opens EducationActivity, so onResume shows the results dialog
     * again on return instead of restarting timers. Saved under "showDLG".
     */
    public boolean showResultDialog=false;

    /**
     * Parallel lists: the entries at the same index pair a ticket with a question. In topic mode
     * they are loaded from MyArray1/MyArray2 preference keys, and the results dialog passes them
     * to EducationActivity.
     */
    public static ArrayList<Integer> mistakeTickets = new ArrayList<>();
    public static ArrayList<Integer> mistakeQuestions = new ArrayList<>();
    public static int lasttopic=0; // последний просмотренный вопрос темы
    /**
     * Both flags are saved and restored, under "init5quest" and "mist5quest". A true extraMistake
     * fails the exam whatever the count and turns the mistake counter red.
     */
    public static boolean extraLoaded = true;
    public static boolean extraMistake = false;
    /**
     * Built in onPostExecute from number - 100 for topic modes; its topic text becomes the action
     * bar subtitle.
     */
    public static Topics tp;
    public static ActionBar bar;
    /**
     * Turns the remaining times into spent times, stores the result through tk.saveProgress, stops
     * the exam timers and opens results dialog 1. Both timers' onFinish call it, and the current
     * counters decide pass or fail.
     */
    public void saveResultAndShowDialog()
    {
        // Subtracts the remaining time from 20:00 with a borrow. For example, min_left 12 and
        // sec_left 35 give sec_spent 25 and min_spent 20 - 12 - 1 = 7, so 07:25. With sec_left 0
        // and min_left 12 there is no borrow: 08:00.
        sec_spent = sec_left == 0 ? 0 : 60 - sec_left;
        min_spent = sec_left == 0 ? 20  - min_left : 20  - min_left - 1;
        // The extra-block label ends in the main count plus 5, so with 20 main questions it reads
        // ".../25". Same borrow rule against the 5-minute limit: 3:10 left gives 01:50 spent.
        if (exam_progress.getText().toString().indexOf("25")!= -1 && number <= 40) {
            sec_spent2 = sec_left2 == 0 ? 0 : 60 - sec_left2;
            min_spent2 = sec_left2 == 0 ? 5  - min_left2 : 5  - min_left2 - 1;
        }
        if (exam_progress.getText().toString().indexOf("30")!= -1 && number <= 40){
            sec_spent3 = sec_left2 == 0 ? 0 : 60 - sec_left2;
            min_spent3 = sec_left2 == 0 ? 5  - min_left2 : 5  - min_left2 - 1;
        }
        ExamFragment f;
        // Results are saved only when a page is registered at the current position, and not when
        // the random-order setting is on for number 0.
        f = (ExamFragment) pagerAdapter.getRegisteredFragment(pager.getCurrentItem());
        if(f != null && (Settings.randomOrder == 0 || number != 0)) {
            // Pass means at most 2 mistakes, none in extra questions, at least 20 answered
            // questions, and time not run out. With 20 answered, 2 mistakes and 3:10 left the
            // fourth saveProgress argument is 1. Running out of time sends even a zero-mistake
            // exam to the else branch with 0. Both branches pass the same date, time, mistakes and
            // correct-count values.
            if (mistakes <= 2 && !extraMistake && question_count >= 20 && (min_left != 0 || sec_left != 0)) {
                // Time text example: main 07:25 with extra 01:50 gives "07:25 +(01:50 в
                // дополнительных вопросах)"; with a third block 00:40 it becomes "07:25
                // +(01:50+00:40 в дополнительных вопросах)". The correct count is question_count -
                // mistakes.
                tk.saveProgress(0, 0, 1, 1, "" + android.text.format.DateFormat.format("dd.MM.yyyy kk:mm:ss", new java.util.Date()), (min_spent < 10? "0"+min_spent : min_spent) + ":" + (sec_spent < 10? "0"+sec_spent : sec_spent) + (min_spent2==0 && sec_spent2 ==0&& min_spent3==0 && sec_spent3==0? "" :" +(" + (min_spent2 < 10? "0"+min_spent2 : min_spent2) + ":" + (sec_spent2 < 10? "0"+sec_spent2 : sec_spent2) + ( min_spent3==0 && sec_spent3==0? "" :"+" + (min_spent3 < 10? "0"+min_spent3 : min_spent3) + ":" + (sec_spent3 < 10? "0"+sec_spent3 : sec_spent3))+ " в дополнительных вопросах)"), mistakes + (extraMistake ? " (в т.ч. в дополнительных вопросах)" : ""), question_count - mistakes, 0);
            } else tk.saveProgress(0, 0, 1, 0, "" + android.text.format.DateFormat.format("dd.MM.yyyy kk:mm:ss", new java.util.Date()), (min_spent < 10? "0"+min_spent : min_spent) + ":" + (sec_spent < 10? "0"+sec_spent : sec_spent) + (min_spent2==0 && sec_spent2 ==0&& min_spent3==0 && sec_spent3==0? "" :" +(" + (min_spent2 < 10? "0"+min_spent2 : min_spent2) + ":" + (sec_spent2 < 10? "0"+sec_spent2 : sec_spent2) + ( min_spent3==0 && sec_spent3==0? "" :"+" + (min_spent3 < 10? "0"+min_spent3 : min_spent3) + ":" + (sec_spent3 < 10? "0"+sec_spent3 : sec_spent3))+ " в дополнительных вопросах)"), mistakes + (extraMistake ? " (в т.ч. в дополнительных вопросах)" : ""), question_count - mistakes, 0);
        }
        // The exam timers are stopped before the dialog is shown, so a later onFinish cannot call
        // this method a second time. The ad timer keeps running.
        if (timer != null) timer.cancel();
        if (timer2 != null) timer2.cancel();
        // showDialog reuses a dialog once one has been built for an id; removing it first makes
        // onCreateDialog build the results again with the current counts.
        removeDialog(1);
        showDialog(1); // показываем окно результатов
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page so they can show
        // the finished state.
        pagerAdapter.notifyDataSetChanged();
    }
    /**
     * Does nothing when ads are turned off in PreferencesHelper or when the ad from onResume has
     * not finished loading. The caller gets no signal either way.
     */
    public void displayInterstitial() {
        if (!PreferencesHelper.isAdsDisabled()) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Starts a session from scratch: stops all three timers, restores full timer values and empty
     * counters and lists, then loads questions again in a new task. tk's own lists are left alone;
     * callers that want different questions clear them first.
     */
    public void resetExam() {
        if (timer != null) timer.cancel();
        if (timer2 != null) timer2.cancel();
        if (adTimer != null) adTimer.cancel();
        // With this false the adapter reports zero pages, so no page reads tk while the task is
        // refilling it.
        ticketsLoaded = false;
        showResultDialog = false;
        extraMistake = false;
        mistakes = 0;
        question_count = 0;
        min_left = 20;
        sec_left = 0;
        min_left2 = 5;
        sec_left2 = 0;
        min_spent2 = 0;
        sec_spent2 = 0;
        min_spent3 = 0;
        sec_spent3 = 0;
        // The ad interval starts over at the full 15 minutes.
        timeAdMobLeft = timeAdMob;
        mistakeTickets.clear();
        mistakeQuestions.clear();
        loadFinished = false;
        // A new task object is made on each call because an AsyncTask instance can be executed
        // only once.
        LoadTicketsTask loadTicketsTask = new LoadTicketsTask();
        loadTicketsTask.execute();
    }

    /**
     * Loads questions into tk behind a modal progress dialog, then builds the pager, page listener
     * and title. onPreExecute and onPostExecute run on the UI thread; doInBackground runs on a
     * worker thread and writes tk and the static fields that the UI reads after onPostExecute.
     */
    public class LoadTicketsTask extends AsyncTask<Void, Integer, Void> {
        public ProgressDialog progressDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Sets up the action bar on every load, and keeps it in bar for the title and subtitle
            // changes made later.
            bar = getSupportActionBar();
            bar.setHomeButtonEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
            // Only the light theme gets this bar background; the dark theme keeps its default.
            if (Settings.theme == 1) {
                bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_ab_share_pack_holo_light));
            }
            // Creating new progress dialog
            progressDialog = new ProgressDialog(ExamActivityFrag.this);
            // Setting title for progress dialog
            progressDialog.setTitle(R.string.load_tickets);
            // Setting message for progress dialog
            progressDialog.setMessage(getResources().getString(R.string.wait_tickets));
            // Setting progress dialog is not cancelable
            progressDialog.setCancelable(false);
            // Showing progress dialog
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            SharedPreferences.Editor ed;
            // Cleared before any branch runs, so only a topic position read from preferences below
            // can make it non-zero.
            lasttopic=0;
            // On recreation tk already came from the Bundle with its lists, so nothing is loaded
            // and no preferences are read or written.
            if (!restoring) {
                prefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                // Mode 41 fills the list through loadWrongQuests.
                if (number == 41) {
                    tk.loadWrongQuests();
                } else if (number <= 100 && number != 42){
                    // For number 0 the random-order setting chooses between generateRandomQuests
                    // and pickRandomTicket.
                    if (number == 0 && tk.quests.size() == 0) {
                        if (Settings.randomOrder != 0) tk.generateRandomQuests();
                        else tk.pickRandomTicket();
                    } else if (tk.quests.size() == 0){
                        tk.loadTicketQuests(number);
                    }
                }else {
                    // Saved-position keys get a suffix from Settings.category: 1 adds none, 3 adds
                    // "_new", 4 adds "_cd_new", and any other value adds "_cd". This mapping is
                    // repeated in onPageSelected and restoreDialogListener, and all copies must
                    // stay the same or saved progress will not be found.
                    if (Settings.topicMode != 0){
                        // Example key for category 3 and number 105: "topic_new105". Its value is
                        // the page index to continue from.
                        if (prefs.contains(Settings.category == 1 ? "topic"+number : Settings.category == 3 ? "topic_new"+number : Settings.category == 4 ? "topic_cd_new"+number : "topic_cd"+number)){
                            lasttopic =  prefs.getInt(Settings.category == 1 ? "topic"+number : Settings.category == 3 ? "topic_new"+number : Settings.category == 4 ? "topic_cd_new"+number : "topic_cd"+number, 0); // номер вопроса с которого продолжить тему
                            int arraySize = prefs.getInt(Settings.category == 1 ? "MyArraySize"+number : Settings.category == 3 ? "MyArraySize_new"+number : Settings.category == 4 ? "MyArraySize_cd_new"+number :  "MyArraySize_cd"+number, 0);
                            // Saved mistakes come back only when both the mistake count and the
                            // saved position are non-zero; otherwise the topic starts with
                            // mistakes as they are.
                            if (arraySize != 0 && lasttopic != 0){
                                // Each saved mistake entry counts as one mistake. The lists are
                                // cleared first so entries are not doubled.
                                mistakes = arraySize;
                                mistakeTickets.clear();
                                mistakeQuestions.clear();
                                // These entries are 1-based, unlike the 0-based per-question keys
                                // below. With category 1, number 105 and arraySize 2 they read
                                // "MyArray1105_1" and "MyArray1105_2", and a missing key yields 0.
                                for (int j = 1; j <= arraySize; j++) {

                                    mistakeTickets.add(prefs.getInt(Settings.category == 1 ? "MyArray1"+number+"_"+j : Settings.category == 3 ? "MyArray1_new"+number+"_"+j : Settings.category == 4 ? "MyArray1_cd_new"+number+"_"+j :  "MyArray1_cd"+number+"_"+j, 0));
                                    mistakeQuestions.add(prefs.getInt(Settings.category == 1 ? "MyArray2"+number+"_"+j : Settings.category == 3 ? "MyArray2_new"+number+"_"+j : Settings.category == 4 ? "MyArray2_cd_new"+number+"_"+j :  "MyArray2_cd"+number+"_"+j, 0));

                                }
                            }
                        }
                    }
                    // Only number above 100 or 42 reaches this branch, so this loads a topic above
                    // 100.
                    if (number >= 100){
                        tk.loadTicket(number);
                    }
                    // Mode 42 fills the list through loadRatedQuests.
                    if (number == 42){
                        tk.loadRatedQuests();
                    }
                    if (Settings.topicMode != 0){
                        // The reset flag defaults to true, so the first visit to a topic goes to
                        // the else branch and later visits read the saved answers back.
                        if (!prefs.getBoolean(Settings.category == 1 ? "MyQuestReset"+number : Settings.category == 3 ? "MyQuestReset_new"+number : Settings.category == 4 ? "MyQuestReset_cd_new"+number :  "MyQuestReset_cd"+number, true)){
                            for (int i = 0; i < tk.quests.size(); i++) {
                                // Per-question keys use the 0-based list index. Missing values
                                // give status -1 and an empty selected answer, the same values the
                                // reset branch writes.
                                tk.quests.get(i).status = (prefs.getInt(Settings.category == 1 ? "MyQuest"+number+"_"+i : Settings.category == 3 ? "MyQuest_new"+number+"_"+i : Settings.category == 4 ? "MyQuest_cd_new"+number+"_"+i :  "MyQuest_cd"+number+"_"+i, -1));
                                tk.quests.get(i).selectedAnswer = prefs.getString(Settings.category == 1 ? "MyQuestText"+number+"_"+i : Settings.category == 3 ? "MyQuestText_new"+number+"_"+i : Settings.category == 4 ? "MyQuestText_cd_new"+number+"_"+i :  "MyQuestText_cd"+number+"_"+i, "");
                            }
                        }else {
                            // First visit or after a reset: writes status -1 for every question
                            // and sets the flag false, so the next load reads these values instead
                            // of resetting again.
                            ed = prefs.edit();
                            for (int i = 0; i < tk.quests.size(); i++) {
                                ed.putInt(Settings.category == 1 ? "MyQuest"+number+"_"+i : Settings.category == 3 ? "MyQuest_new"+number+"_"+i : Settings.category == 4 ? "MyQuest_cd_new"+number+"_"+i :  "MyQuest_cd"+number+"_"+i, -1);
                            }
                            ed.putBoolean(Settings.category == 1 ? "MyQuestReset"+number : Settings.category == 3 ? "MyQuestReset_new"+number : Settings.category == 4 ? "MyQuestReset_cd_new"+number :  "MyQuestReset_cd"+number, false);
                            ed.apply();
                        }
                    }
                }
            }
            return null;
        }
        // handling working thread result

        @Override
        public void onPostExecute(Void result) {
            // Builds the UI from whatever the worker left in tk. Every UI write for a load happens
            // here on the main thread.
            super.onPostExecute(result);

            // An empty list in mode 41 or 42 leaves the screen with a message. For these modes
            // onBackPressed skips the exit dialog, and the rest of this method still runs.
            if (number == 41 && tk.quests.size() == 0){
                onBackPressed();
                Toast.makeText(getApplicationContext(), R.string.no_mistakes, Toast.LENGTH_SHORT).show();
            }
            if (number == 42 && tk.quests.size() == 0){
                onBackPressed();
                Toast.makeText(getApplicationContext(), R.string.no_rate, Toast.LENGTH_SHORT).show();
            }
            // A new adapter is attached every time. Until ticketsLoaded is set at the end it
            // reports zero pages.
            pager = (ViewPager)findViewById(R.id.pager);
            pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                // Runs whenever the user swipes to another page. It saves the position in topic
                // modes, then, once the menu exists, updates the subtitle, labels, counter colour,
                // timer and rating icon for the new page.
                @Override
                public void onPageSelected(int position) {
                    // Stores the page index for topics above 100 and for 42, under the same key
                    // that doInBackground reads, so the next visit can offer to continue here.
                    prefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = prefs.edit();
                    if (number > 100 || number == 42)
                        ed.putInt(Settings.category == 1 ? "topic"+number : Settings.category == 3 ? "topic_new"+number : Settings.category == 4 ? "topic_cd_new"+number :  "topic_cd"+number, position);
                    ed.apply();
                    // Without the menu the label views and commentMenuItem are null;
                    // onCreateOptionsMenu fills them later from the same fields.
                    if (optionsMenuCreated) {
                        commentMenuItem.setEnabled(true);
                        if (bar != null) {
                            // The mode subtitle shows only while there are no extra questions and
                            // the current question is not marked sample; otherwise the subtitle
                            // names the extra questions.
                            if (tk.sampleQuests.size() == 0 && (tk.quests.size() <= 0 || tk.quests.get(position).sample == false)) {
                                if (number == 0) bar.setSubtitle(R.string.random_tiket);
                                else if (number != 41 && number != 42) {
                                    if (number >= 100) bar.setSubtitle(tp.topic);
                                    else
                                        bar.setSubtitle(getResources().getString(R.string.tiketN) + number);
                                }
                            }
                            else bar.setSubtitle("Дополнительные вопросы");

                        }
                        // With extra questions, the label continues counting from lastShownIndex.
                        // With 20 questions, lastShownIndex 19 and position 0, it reads "21/25".
                        if (tk.sampleQuests.size() != 0)
                            exam_progress.setText(lastShownIndex + position + 2 + "/" + (tk.quests.size() + 5));
                        else exam_progress.setText(position + 1 + "/" + tk.quests.size());

                        // The colour checks run in order and the last match wins: green for 0,
                        // blue for 1 or 2, red for more than 2 or any extra mistake. One mistake
                        // plus extraMistake therefore ends red.
                        exam_mistakes.setTextColor(colorDefault);
                        exam_mistakes.setText(" (" + mistakes + ") ");
                        if (mistakes == 0) {
                            exam_mistakes.setTextColor(Color.parseColor(Settings.theme == 1 ? "#1C9914" : "#6a9892"));
                        }
                        if (mistakes <= 2 && mistakes != 0) {
                            exam_mistakes.setTextColor(Settings.theme == 1 ? Color.BLUE : Color.parseColor("#6A71B4"));
                        }
                        if (mistakes > 2 || extraMistake) {
                            exam_mistakes.setTextColor(Settings.theme == 1 ? Color.RED : Color.parseColor("#D84E4B"));
                        }
                        // Restarts the running timer from the stored remaining time on each page
                        // change; the show method cancels the previous instance first. For example
                        // 12:34 left becomes (12 * 60 + 34) * 1000 = 754000 ms.
                        if (number != 41 && number != 42 && number < 100)
                            try {
                                if (tk.sampleQuests.size() == 0)
                                    showTimer((min_left * 60 + sec_left) * 1000);
                                else showTimer2((min_left2 * 60 + sec_left2) * 1000);
                            } catch (NumberFormatException e) {
                            }
                        // Rating is offered outside modes 41 and 42. The filled icon marks a page
                        // whose ticket has rate 1.
                        if (number != 42 && number != 41) {
                            ExamFragment f;
                            f = (ExamFragment) pagerAdapter.getRegisteredFragment(pager.getCurrentItem());
                            if (rateMenuItem != null && f != null) {
                                if (f.getShownTicket().rate == 1) {
                                    rateMenuItem.setIcon(R.drawable.ic_action_rate2);
                                } else {
                                    rateMenuItem.setIcon(Settings.theme == 1 ? R.drawable.ic_action_rate : R.drawable.ic_action_rate_d);
                                }
                            }
                        }
                    }
                }
            });
            // The title depends on the mode, and for 42 and topics a saved position may prompt
            // dialog 3.
            if (number == 41) {
                bar.setTitle(R.string.mistakes);
            }
            else if (number == 42) {
                bar.setTitle(R.string.rate);
                // The continue prompt appears only for a non-zero saved position within the list.
                // Position 7 in a 30-question list prompts; position 7 in a 5-question list does
                // not.
                if (lasttopic != 0 && lasttopic <= tk.quests.size()){
                    showDialog(3); // диалог продолжения не по порядку
                }
            }
            else if (number >= 100) {
                // Topic index is number - 100, so number 105 loads topic 5 for the subtitle.
                tp = new Topics(ExamActivityFrag.this, number - 100);
                bar.setTitle(R.string.exam);
                bar.setSubtitle(tp.topic);
                if (lasttopic != 0 && lasttopic <= tk.quests.size()){
                    showDialog(3); // диалог продолжения темы не по порядку
                }
            }
            else if (number == 0) {
                bar.setTitle(R.string.exam);
                bar.setSubtitle(R.string.random_tiket);
            }
            else {
                bar.setTitle(R.string.exam);
                bar.setSubtitle(getResources().getString(R.string.tiketN) + number);
            }
            // This runs after 100 ms. If the menu is not inflated yet, exam_progress is null and
            // nothing runs here; onCreateOptionsMenu fills the same views once loadFinished is
            // true.
            pager.postDelayed(new Runnable() {
                // ViewPager does not report the first shown page through onPageSelected, so this
                // runnable repeats that page work once after loading.
                @Override
                public void run() {
                    if (exam_progress != null){
                        if (tk.sampleQuests.size() != 0)
                            exam_progress.setText(lastShownIndex + pager.getCurrentItem() + 2 + "/" + (tk.quests.size() + 5));
                        else if (number <= 100 && number != 42 || lasttopic == 0){
                            exam_progress.setText(currentItem + 1 + "/" + tk.quests.size());
                        } else exam_progress.setText(lasttopic + 1 + "/" + tk.quests.size());
                        // Same colour rule as in onPageSelected: green, then blue, then red, last
                        // match wins.
                        exam_mistakes.setTextColor(colorDefault);
                        exam_mistakes.setText(" (" + mistakes + ") ");
                        if (mistakes == 0) {
                            exam_mistakes.setTextColor(Color.parseColor(Settings.theme == 1 ? "#1C9914" : "#6a9892"));
                        }
                        if (mistakes <= 2 && mistakes != 0) {
                            exam_mistakes.setTextColor(Settings.theme == 1 ? Color.BLUE : Color.parseColor("#6A71B4"));
                        }
                        if (mistakes > 2 || extraMistake) {
                            exam_mistakes.setTextColor(Settings.theme == 1 ? Color.RED : Color.parseColor("#D84E4B"));
                        }
                        // Starts the main or extra timer for the first page, for timed modes only.
                        if (number != 41 && number != 42 && number < 100)
                            try {
                                if (tk.sampleQuests.size() == 0)
                                    showTimer((min_left * 60 + sec_left) * 1000);
                                else showTimer2((min_left2 * 60 + sec_left2) * 1000);
                            } catch (NumberFormatException e) {
                            }
                        // Rating icon for the first page, found the same way as in onPageSelected.
                        if (pager != null && number != 42 && number != 41) {
                            ExamFragment f;
                            f = (ExamFragment) pagerAdapter.getRegisteredFragment(pager.getCurrentItem());
                            if (rateMenuItem != null && f != null) {
                                if (f.getShownTicket().rate == 1) {
                                    rateMenuItem.setIcon(R.drawable.ic_action_rate2);
                                } else {
                                    rateMenuItem.setIcon(Settings.theme == 1 ? R.drawable.ic_action_rate : R.drawable.ic_action_rate_d);
                                }
                            }
                        }
                    }
                }
            }, 100);

            // The progress dialog is cancelled only after the pager and title are set up.
            progressDialog.cancel();
            // After recreation, jumps back to the saved page once the pages exist. currentItem is
            // then cleared so later labels count from the start, and restoring is cleared so a
            // later resetExam really loads.
            if (restoring == true) {
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(currentItem);
                        currentItem = 0;
                    }
                }, 100);
                restoring = false;
            }
            // loadFinished tells onCreateOptionsMenu that tk and the pager are ready to read.
            loadFinished=true;
            // Only now does getCount return the real size; notifyDataSetChanged makes the pager
            // ask for it.
            ticketsLoaded = true;
            pagerAdapter.notifyDataSetChanged();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
    /**
     * True only for an instance built from a saved Bundle, until its first load completes.
     */
    public  boolean restoring;
    /**
     * Gate for MyFragmentPagerAdapter.getCount; false means zero pages.
     */
    public boolean ticketsLoaded = false;
    /**
     * Leaves at once when the confirm setting is off or in modes 41 and 42; otherwise shows
     * confirmation dialog 2.
     */
    @Override
    public void onBackPressed()
    {
        if (Settings.exitConfirm == 0 || number == 41 || number == 42) {
            super.onBackPressed();
        }

        else showDialog(2);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings are read first because the theme must be set before the content view is
        // created.
        Settings.loadSettings(this);
        if (Settings.theme == 1)
            setTheme(R.style.AppTheme);
        else setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);
        PreferencesHelper.loadSettings(this);
        setContentView(R.layout.activity_examfrag);
        optionsMenuCreated=false;
        // Status and navigation bar colours can be set only from Android 5.0 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.parseColor("#6E6E6E"));
            w.setNavigationBarColor(Color.parseColor("#6E6E6E"));
        }
        // Fresh start: mode from the Intent, a new Ticket, then resetExam to zero the shared
        // fields and start loading.
        if (savedInstanceState == null) {
            restoring=false;
            currentItem=0;
            Intent intent = getIntent();
            // A missing extra gives 0, which is the random-ticket mode.
            number = intent.getIntExtra("number", 0);
            showExtraQuestions = intent.getBooleanExtra("showDop", false);
            tk = new Ticket(this);
            resetExam();
        }
        else {
            restoring=true;
            // onRestoreInstanceState gives the saved Ticket this context and a new DBHelper.
            tk = savedInstanceState.getParcelable("tk");
            // Keys such as "min_lost" hold the remaining time, not time lost, and must match the
            // names written in onSaveInstanceState.
            min_left = savedInstanceState.getInt("min_lost");
            min_left2 = savedInstanceState.getInt("min_lost2");
            sec_left = savedInstanceState.getInt("sec_lost");
            sec_left2 = savedInstanceState.getInt("sec_lost2");
            min_spent = savedInstanceState.getInt("min_spent");
            sec_spent = savedInstanceState.getInt("sec_spent");
            min_spent2 = savedInstanceState.getInt("min_spent2");
            sec_spent2 = savedInstanceState.getInt("sec_spent2");
            min_spent3 = savedInstanceState.getInt("min_spent3");
            sec_spent3 = savedInstanceState.getInt("sec_spent3");
            timeAdMobLeft = savedInstanceState.getLong("timeAdMoblost");
            colorDefault = savedInstanceState.getInt("colorDefault");
            number = savedInstanceState.getInt("number");
            mistakes = savedInstanceState.getInt("mistakes");
            question_count = savedInstanceState.getInt("question_count");
            lastShownIndex = savedInstanceState.getInt("LostShownIndex");
            lasttopic = savedInstanceState.getInt("lasttopic");
            random = savedInstanceState.getInt("random");
            showResultDialog = savedInstanceState.getBoolean("showDLG");
            // Forces onCreateOptionsMenu to wait for the new load, even though the saved state may
            // say loading had finished.
            loadFinished = false;
            extraLoaded = savedInstanceState.getBoolean("init5quest");
            extraMistake = savedInstanceState.getBoolean("mist5quest");
            // The Bundle's lists take the place of the static ones, so mistakes made before
            // recreation are kept.
            mistakeTickets = savedInstanceState.getIntegerArrayList("arMistakes1");
            mistakeQuestions = savedInstanceState.getIntegerArrayList("arMistakes2");
            // Read after 100 ms in onPostExecute to return to the page the user was on.
            currentItem = savedInstanceState.getInt("CurrentItem");
            // restoring is already true, so this task only rebuilds the UI around the restored tk.
            final LoadTicketsTask loadTicketsTask = new LoadTicketsTask();
            loadTicketsTask.execute();
        }

    }
    /**
     * Handles dialog 3. OK jumps to the saved position; Cancel wipes the saved progress for this
     * topic or list and starts at the first page.
     */
    public OnClickListener restoreDialogListener = new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {

                // положительная кнопка
                case Dialog.BUTTON_POSITIVE:
                    // Delayed so the pager has its pages before the jump.
                    pager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pager.setCurrentItem(lasttopic);
                        }
                    }, 100);
                    break;
                // негативная кнопка
                case Dialog.BUTTON_NEGATIVE:
                    // Activity.runOnUiThread runs the action at once when called on the UI thread,
                    // as dialog clicks are, so the wipe finishes before the dialog closes.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                            lasttopic = 0;
                            mistakes = 0;
                            mistakeTickets.clear();
                            mistakeQuestions.clear();
                            tk.sampleQuests.clear();
                            // Sample questions are dropped and the rest reset to status -1. After
                            // a removal the later items shift left, so i steps back to check the
                            // item that moved into slot i.
                            for (int i = 0; i < tk.quests.size(); i++) {
                                if (tk.quests.get(i).sample == true) {
                                    tk.quests.remove(i);
                                    i--;
                                } else tk.quests.get(i).status = -1;
                            }
                            // Writes the same per-question defaults as a first visit, plus a zero
                            // position and a zero mistake count, so the next load neither prompts
                            // nor restores mistakes.
                            SharedPreferences.Editor ed = prefs.edit();
                            for (int i = 0; i < tk.quests.size(); i++) {
                                ed.putInt(Settings.category == 1 ? "MyQuest" + number + "_" + i : Settings.category == 3 ? "MyQuest_new" + number + "_" + i : Settings.category == 4 ? "MyQuest_cd_new" + number + "_" + i : "MyQuest_cd" + number + "_" + i, -1);
                            }
                            ed.putBoolean(Settings.category == 1 ? "MyQuestReset" + number : Settings.category == 3 ? "MyQuestReset_new" + number : Settings.category == 4 ? "MyQuestReset_cd_new" + number : "MyQuestReset_cd" + number, false);
                            ed.putInt(Settings.category == 1 ? "topic" + number : Settings.category == 3 ? "topic_new" + number : Settings.category == 4 ? "topic_cd_new" + number : "topic_cd" + number, 0);
                            ed.putInt(Settings.category == 1 ? "MyArraySize" + number : Settings.category == 3 ? "MyArraySize_new" + number : Settings.category == 4 ? "MyArraySize_cd_new" + number : "MyArraySize_cd" + number, 0);
                            ed.apply();
                            currentItem = 0;
                            // lasttopic is 0 here, so this shows the first page and the label
                            // reads "1/N".
                            pager.setCurrentItem(lasttopic);
                            exam_progress.setText((lasttopic + 1) + "/" + tk.quests.size());
                            exam_mistakes.setText("(0)");
                            exam_mistakes.setTextColor(Color.parseColor("#1C9914"));
                            pagerAdapter.notifyDataSetChanged();
                        }
                    });
                        dialog.dismiss();
                    break;
                // нейтральная кнопка
                case Dialog.BUTTON_NEUTRAL:
                    break;
            }
        }
    };
    /**
     * Page index saved across recreation; it is 0 except between a restore and the jump in
     * onPostExecute.
     */
    public int currentItem=0;
    /**
     * Handles the results dialog buttons. Each click first bumps the "plzzz" counter, then shows
     * either PlzzzActivity or an interstitial, then leaves or restarts depending on the button.
     */
    public OnClickListener examDialogListener = new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            int closeCount;
            prefs = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
            // A missing key starts the counter at 0, so the first click stores 1.
            if(prefs.contains("plzzz")) closeCount = prefs.getInt("plzzz", 0);
            else closeCount = 0;
            // A stored -1 is never incremented. In Java -1 % 15 is -1, so with -1 every click
            // shows the interstitial and never PlzzzActivity.
            if (closeCount != -1) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("plzzz", ++closeCount);
                ed.apply();
            }
            switch (which) {

                // положительная кнопка
                case Dialog.BUTTON_POSITIVE:
                    // The counter was already incremented, so going from 14 to 15 makes 15 % 15 ==
                    // 0 and opens PlzzzActivity instead of an ad.
                    if (closeCount % 15 == 0) { // каждый 15-й раз вместо рекламы открываем PlzzzActivity
                        Intent intent = new Intent(ExamActivityFrag.this, PlzzzActivity.class);
                        startActivity(intent);
                    } else {
                        displayInterstitial();
                    }
                    // Only the random mode (0) has a next ticket. Clearing quests makes the next
                    // load pick new questions, because doInBackground loads only into an empty
                    // list.
                    if (number != 0) finish();
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tk.sampleQuests.clear();
                                tk.quests.clear();
                                pagerAdapter.notifyDataSetChanged();
                            }
                        });
                        resetExam();
                    }
                    break;
                // нейтральная кнопка
                case Dialog.BUTTON_NEUTRAL:
                    if (closeCount % 15 == 0) { // каждый 15-й раз вместо рекламы открываем PlzzzActivity
                        Intent intent = new Intent(ExamActivityFrag.this, PlzzzActivity.class);
                        startActivity(intent);
                    } else {
                        displayInterstitial();
                    }
                    // Replay keeps the same questions: sample ones are dropped, the rest are set
                    // to status -1, then resetExam restarts timers and counters.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tk.sampleQuests.clear();
                            for (int i = 0; i < tk.quests.size(); i++) {
                                if (tk.quests.get(i).sample == true) {
                                    tk.quests.remove(i);
                                    i--;
                                }
                                else tk.quests.get(i).status=-1;
                            }
                            pagerAdapter.notifyDataSetChanged();
                        }
                    });
                    resetExam();
                    // Set true right after resetExam sets it false, so the pager keeps listing the
                    // kept questions while the task runs.
                    ticketsLoaded = true;
                    break;
                // негативная кнопка
                case Dialog.BUTTON_NEGATIVE:
                    if (closeCount % 15 == 0) { // каждый 15-й раз вместо рекламы открываем PlzzzActivity
                        Intent intent = new Intent(ExamActivityFrag.this, PlzzzActivity.class);
                        startActivity(intent);
                    } else {
                        displayInterstitial();
                    }
                    // Leaves the activity after the ad or prompt.
                    finish();
                    break;

            }
        }
    };
    /**
     * Handles exit confirmation dialog 2: OK finishes the activity and Cancel only closes the
     * dialog.
     */
    public OnClickListener exitDialogListener = new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // положительная кнопка
                case Dialog.BUTTON_POSITIVE:
                    ExamActivityFrag.this.finish();
                    break;
                // негативная кнопка
                case Dialog.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                // нейтральная кнопка
                case Dialog.BUTTON_NEUTRAL:
                    break;
            }
        }
    };
    /**
     * Builds the managed dialogs: 3 for continuing a saved position, 2 for exit, 1 for results.
     * Nothing is built while tk is null or for other ids; the superclass answer is returned
     * instead.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        if (tk != null) {
            if (id == 3) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ExamActivityFrag.this);
                builder.setTitle("Восстановление позиции");
                builder.setMessage("Продолжить с сохраненного места?");
                builder.setCancelable(false);
                builder.setPositiveButton("ОК", restoreDialogListener);
                builder.setNegativeButton("Отмена", restoreDialogListener);
                // создаем диалог
                AlertDialog dialog = builder.create();
                // Dialogs 3, 2 and 1 are non-cancelable and ignore outside touches, so a button is
                // the only way out.
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            }
            if (id == 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ExamActivityFrag.this);
                builder.setTitle(R.string.exit1);
                builder.setMessage(R.string.exit2);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, exitDialogListener);
                builder.setNegativeButton(R.string.cancel, exitDialogListener);
                // создаем диалог
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            }
            if (id == 1) {
                // Stops the main timer again when the results dialog is built, including the
                // rebuild from onResume.
                if (timer != null)  timer.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(ExamActivityFrag.this);
                if (number < 100) builder.setTitle(R.string.examEndTicket);
                else builder.setTitle(R.string.end_topic);
                builder.setCancelable(false);
                // Only random mode offers new ticket, replay and quit; other modes get a single
                // button that finishes.
                if (number == 0) {
                    builder.setPositiveButton(R.string.examYes, examDialogListener);
                    builder.setNeutralButton(R.string.replay, examDialogListener);
                    builder.setNegativeButton(R.string.examNo, examDialogListener);
                } else {
                    builder.setPositiveButton(R.string.examOK, examDialogListener);
                }
                // Using a resource for the items of AlertDialog
                Results[] results = new Results[4];
                String result = getResources().getString(R.string.exam_result);
                // Ticket modes show pass or fail by the same rule as saveResultAndShowDialog;
                // topic modes show a no-result text in blue.
                String rtext = number < 100 ? (mistakes <= 2 && !extraMistake && question_count >= 20) ? getResources().getString(R.string.exam_ok) : getResources().getString(R.string.exam_fail) : getResources().getString(R.string.topic_no_result);
                int rcolor = number < 100 ? (mistakes <= 2 && !extraMistake && question_count >= 20) ? Color.parseColor(Settings.theme == 1 ? "#1C9914" : "#6a9892") : Settings.theme == 1 ? Color.RED : Color.parseColor("#D84E4B") : Settings.theme == 1 ? Color.BLUE : Color.parseColor("#6A71B4");
                results[0] = new Results(result, rtext, rcolor);

                result = getResources().getString(R.string.count_mistakes);
                // Example with 2 mistakes and no extra mistake: "2 " followed by a line asking to
                // tap. With no mistakes the hint is left out.
                rtext = "" + mistakes + " " + (extraMistake ? "(в т.ч. в дополнительных вопросах)" : "") + (mistakes > 0 ? "\n" + getResources().getString(R.string.click) : "");
                // Colour 0 is passed when there are no mistakes.
                rcolor = (mistakes > 0 ? Settings.theme == 1 ? Color.RED : Color.parseColor("#D84E4B") : 0);
                results[1] = new Results(result, rtext, rcolor);

                result = getResources().getString(R.string.count_valid);
                // Ticket modes count correct answers from question_count, topics from the list
                // size.
                rtext = "" + (number < 100 ? (question_count - mistakes) : (tk.quests.size() - mistakes));
                rcolor = 0;
                results[2] = new Results(result, rtext, rcolor);
                result = getResources().getString(R.string.last_time);
                // Same time text as in saveResultAndShowDialog for ticket modes; topics show a
                // fixed no-time string.
                rtext = number < 100 ? (min_spent < 10? "0"+min_spent : min_spent) + ":" + (sec_spent < 10? "0"+sec_spent : sec_spent)+(min_spent2==0  && sec_spent2 ==0&&min_spent3==0 && sec_spent3==0? "" :" +(" + (min_spent2 < 10? "0"+min_spent2 : min_spent2) + ":" + (sec_spent2 < 10? "0"+sec_spent2 : sec_spent2) + (min_spent3==0 && sec_spent3==0? "" :"+" + (min_spent3 < 10? "0"+min_spent3 : min_spent3) + ":" + (sec_spent3 < 10? "0"+sec_spent3 : sec_spent3))+" в дополнительных вопросах)") : getResources().getString(R.string.topic_no_time);
                // Red means a timer ran out. Run out of the main 20 minutes with nothing left and
                // min_spent is 20, so the row turns red.
                rcolor = number < 100 ? (min_spent != 20 && min_spent2 != 5 && min_spent3 != 5 ? 0 : Settings.theme == 1 ? Color.RED : Color.parseColor("#D84E4B")) : Settings.theme == 1 ? Color.BLUE : Color.parseColor("#6A71B4");
                results[3] = new Results(result, rtext, rcolor);
                prefs = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                // Saves the shown ticket number under "number_ticket" each time the results are
                // built.
                ed.putInt("number_ticket", tk.ticket);
                ed.apply();
                builder.setAdapter(
                        new ResultsAdapter(this, R.layout.list_item_result, results),
                        new OnClickListener() {
                            // Any row opens EducationActivity with the mistake lists, when there
                            // are any. showResultDialog makes onResume bring the results back on
                            // return.
                            public void onClick(DialogInterface dialog, int item) {

                                if (!mistakeTickets.isEmpty()) {
                                    Intent intent = new Intent(ExamActivityFrag.this, EducationActivity.class);

                                    intent.putIntegerArrayListExtra("tickets", mistakeTickets);
                                    intent.putIntegerArrayListExtra("questions", mistakeQuestions);
                                    startActivity(intent);
                                    showResultDialog = true;
                                }
                            }
                        });

                // создаем диалог
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the menu for the mode and theme, then picks up the action views. If loading has
     * finished it fills them at once; otherwise the load's delayed runnable does so.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Modes 41 and 42 use the mistakes menu; all other modes use the exam menu.
        if (number == 41 || number == 42) {
            if (Settings.theme == 1)
                getMenuInflater().inflate(R.menu.mistakes, menu);
            else getMenuInflater().inflate(R.menu.mistakes_d, menu);
        }
        else {
            if (Settings.theme == 1)
                getMenuInflater().inflate(R.menu.exam, menu);
            else
                getMenuInflater().inflate(R.menu.exam_d, menu);
        }
        // Calls getActionView for the matching menu item
        exam_progress = (TextView) MenuItemCompat.getActionView(menu.findItem(R.id.exam_progress));
        // The progress, mistake and time labels are action views inside the menu, so they exist
        // only after inflation.
        exam_mistakes = (TextView) MenuItemCompat.getActionView(menu.findItem(R.id.exam_mistakes));
        exam_mistakes.setTextColor(Color.parseColor("#1C9914")); // устанавливаем цвет по умолчанию ошибок
        exam_time = (TextView) MenuItemCompat.getActionView(menu.findItem(R.id.exam_time));

        // Reads back the green just set, so colorDefault becomes that green, not the theme's text
        // colour.
        colorDefault = exam_mistakes.getCurrentTextColor(); // задаем цвет по умолчанию

        rateMenuItem = menu.findItem(R.id.menu_rate);
        commentMenuItem = menu.findItem(R.id.menu_comm);
        deleteMenuItem = menu.findItem(R.id.menu_del);
        // With loading finished the label is set now. Before that, tk and the pager are not ready.
        if (loadFinished) {
            if (tk.sampleQuests.size() != 0)
                exam_progress.setText(lastShownIndex + pager.getCurrentItem() + 2 + "/" + (tk.quests.size() + 5));
            else if (number <= 100 && number != 42 || lasttopic == 0){
                exam_progress.setText(currentItem + 1 + "/" + tk.quests.size());
            } else exam_progress.setText(lasttopic + 1 + "/" + tk.quests.size());
        }
        // Same colour rule as in the page listener: green for 0, blue for 1 or 2, red for more
        // than 2 or an extra mistake.
        exam_mistakes.setTextColor(colorDefault);
        exam_mistakes.setText(" (" + mistakes + ") ");
        if (mistakes == 0) {
            exam_mistakes.setTextColor(Color.parseColor(Settings.theme == 1 ? "#1C9914" : "#6a9892"));
        }
        if (mistakes <= 2 && mistakes != 0) {
            exam_mistakes.setTextColor(Settings.theme == 1 ? Color.BLUE : Color.parseColor("#6A71B4"));
        }
        if (mistakes > 2 || extraMistake) {
            exam_mistakes.setTextColor(Settings.theme == 1 ? Color.RED : Color.parseColor("#D84E4B"));
        }
        // Starts the timer here when the menu arrives after loading, since exam_time was null
        // before this.
        if (loadFinished && number != 41 && number != 42 && number < 100)
            try {
                if (tk.sampleQuests.size() == 0)
                    showTimer((min_left * 60 + sec_left) * 1000);
                else showTimer2((min_left2 * 60 + sec_left2) * 1000);
            } catch (NumberFormatException e) {}
        if (loadFinished && pager != null && pagerAdapter != null && number != 42 && number != 41) {
            ExamFragment f;
            f = (ExamFragment) pagerAdapter.getRegisteredFragment(pager.getCurrentItem());
            if (rateMenuItem != null && f != null) {
                if (f.getShownTicket().rate == 1)
                    rateMenuItem.setIcon(R.drawable.ic_action_rate2);
                else
                    rateMenuItem.setIcon(Settings.theme == 1 ? R.drawable.ic_action_rate : R.drawable.ic_action_rate_d);
            }
        }
        // From now on onPageSelected updates the menu views.
        optionsMenuCreated=true;
        return true;
    }

    /**
     * Saves the session for recreation. Every key written here is read back under the same name in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the user's current game state

        savedInstanceState.putParcelable("tk", tk);
        savedInstanceState.putInt("min_lost", min_left);
        savedInstanceState.putInt("min_lost2", min_left2);
        savedInstanceState.putInt("sec_lost", sec_left);
        savedInstanceState.putInt("sec_lost2", sec_left2);
        savedInstanceState.putInt("min_spent", min_spent);
        savedInstanceState.putInt("sec_spent", sec_spent);
        savedInstanceState.putInt("min_spent2", min_spent2);
        savedInstanceState.putInt("sec_spent2", sec_spent2);
        savedInstanceState.putInt("min_spent3", min_spent3);
        savedInstanceState.putInt("sec_spent3", sec_spent3);
        savedInstanceState.putInt("colorDefault", colorDefault);
        savedInstanceState.putInt("number", number);
        savedInstanceState.putInt("mistakes", mistakes);
        savedInstanceState.putInt("question_count", question_count);
        savedInstanceState.putInt("LostShownIndex", lastShownIndex);
        savedInstanceState.putInt("lasttopic", lasttopic);
        // With no pager yet the key is absent and onCreate reads 0.
        if (pager !=null) savedInstanceState.putInt("CurrentItem", pager.getCurrentItem());
        savedInstanceState.putInt("random", random);
        savedInstanceState.putLong("timeAdMoblost", timeAdMobLeft);
        savedInstanceState.putBoolean("showDLG", showResultDialog);
        savedInstanceState.putBoolean("AsyncTaskCansel", loadFinished);
        savedInstanceState.putBoolean("init5quest", extraLoaded);
        savedInstanceState.putBoolean("mist5quest", extraMistake);
        savedInstanceState.putIntegerArrayList("arMistakes1", mistakeTickets);
        savedInstanceState.putIntegerArrayList("arMistakes2", mistakeQuestions);
    }
    /**
     * Runs after onCreate and onStart. It gives the parcelled Ticket this activity and a fresh
     * DBHelper before it is used for more work.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        tk.context = this;
        tk.dbHelper = new DBHelper(this);
    }
    /**
     * Handles home, comment, rating and delete; unhandled items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Home follows the same confirm rule as back, but also skips the dialog when tk is
                // null.
                if (Settings.exitConfirm != 0 && tk != null) {
                    if (number == 41 || number == 42)
                        onBackPressed();
                    else showDialog(2);
                } else onBackPressed();
                return true;
            }
            // Shows the comment for the page at the current index, if that page is registered.
            case R.id.menu_comm: {
                ExamFragment f;
                f = (ExamFragment) pagerAdapter.getRegisteredFragment(pager.getCurrentItem());
                if (f != null)
                    f.showCommentContent();
                break;
            }
            // Toggles the rating of the shown question. The last saveProgress argument is 1 to add
            // it and -1 to remove it, and the local rate field and icon follow.
            case R.id.menu_rate: {
                ExamFragment f;
                f = (ExamFragment) pagerAdapter.getRegisteredFragment(pager.getCurrentItem());
                if (f != null) {
                    if (f.getShownTicket().rate == 0) {
                        f.getShownTicket().saveProgress(0, 0, 0, 0, "", "", "", 0, 1);
                        f.getShownTicket().rate = 1;
                        rateMenuItem.setIcon(R.drawable.ic_action_rate2);
                    } else {
                        f.getShownTicket().saveProgress(0, 0, 0, 0, "", "", "", 0, -1);
                        f.getShownTicket().rate = 0;
                        rateMenuItem.setIcon(Settings.theme == 1 ? R.drawable.ic_action_rate : R.drawable.ic_action_rate_d);
                    }
                }
                return true;
            }
            // The item is disabled for the duration so a second tap cannot act on the same page.
            case R.id.menu_del: {
                deleteMenuItem.setEnabled(false);

                // Mode 41: marks the shown question through saveProgress with last argument 0,
                // then drops it from the list.
                if (number == 41) {
                    ExamFragment f;
                    f = (ExamFragment) pagerAdapter.getRegisteredFragment(pager.getCurrentItem());
                    if (f != null)
                        f.getShownTicket().saveProgress(1, -1, 0, 0, "", "", "", 0, 0);
                    // Runs at once on the UI thread, so the removal is done before the size check
                    // below.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tk.quests.size() > 0)
                                tk.quests.remove(pager.getCurrentItem());
                            pagerAdapter.notifyDataSetChanged();

                        }
                    });
                    // Removing the last item leaves the screen, as an empty load does.
                    if (tk.quests.size() == 0) {
                        onBackPressed();
                        Toast.makeText(getApplicationContext(), R.string.no_mistakes, Toast.LENGTH_SHORT).show();
                    }
                }
                // Mode 42 does the same but passes -1 as the last argument, matching the rating
                // toggle's remove value.
                if (number == 42) {
                    ExamFragment f;
                    f = (ExamFragment) pagerAdapter.getRegisteredFragment(pager.getCurrentItem());
                    if (f != null)
                        f.getShownTicket().saveProgress(1, -1, 0, 0, "", "", "", 0, -1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tk.quests.size() > 0)
                                tk.quests.remove(pager.getCurrentItem());
                            pagerAdapter.notifyDataSetChanged();
                        }
                    });
                    if (tk.quests.size() == 0) {
                        onBackPressed();
                        Toast.makeText(getApplicationContext(), R.string.no_rate, Toast.LENGTH_SHORT).show();
                    }
                }
                // Label built from the current index and the new list size.
                exam_progress.setText(pager.getCurrentItem() + 1 + "/" + tk.quests.size());
                deleteMenuItem.setEnabled(true);

                return true;
            }

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads a new interstitial and then either brings back the results dialog or restarts timers
     * from the stored remaining time.
     */
    @Override
    public void onResume() {
        super.onResume();

        interstitialAd = new InterstitialAd( this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        // While results are pending, no timers restart.
        if (showResultDialog){
            showDialog(1);
        }
        else{
            // exam_time is null before the menu exists; onCreateOptionsMenu starts the timer in
            // that case.
            if (exam_time != null && number != 41 && number != 42 && number < 100)
                try {
                    if (tk.sampleQuests.size() == 0) {
                        // A timer with nothing left is not restarted, so a finished exam does not
                        // call saveResultAndShowDialog again.
                        if (min_left != 0 || sec_left != 0)
                            showTimer((min_left * 60 + sec_left) * 1000);
                    }else {
                        if (min_left2 != 0 || sec_left2 != 0)
                            showTimer2((min_left2 * 60 + sec_left2) * 1000);}
                } catch (NumberFormatException e) {}
            // The ad countdown runs only for 41, 42 and numbers above 100. It resumes from
            // timeAdMobLeft; 900000 ms is 15 minutes.
            if (number == 41 || number == 42 || number > 100 ) showTimerAdMob(timeAdMobLeft);
        }


    }

    /**
     * Stops all three timers when the activity is no longer visible.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (timer != null) timer.cancel();
        if (timer2 != null) timer2.cancel();
        if (adTimer != null) adTimer.cancel();
    }
    /**
     * Stops all three timers again as the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) timer.cancel();
        if (timer2 != null) timer2.cancel();
        if (adTimer != null) adTimer.cancel();
    }

    /**
     * The exam timers restart in onResume and the ad timer resumes from timeAdMobLeft.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Only cancelling is done here. The remaining time stays in min_left/sec_left and
        // timeAdMobLeft, so onResume can restart from it.
        if (timer != null) timer.cancel();
        if (timer2 != null) timer2.cancel();
        if (adTimer != null) adTimer.cancel();
    }

    /**
     * Callback for pages that need the main timer restarted at the given number of milliseconds.
     */
    @Override
    public void showTimerFromFragment(int time) {
        showTimer(time);
    }

    /**
     * Callback for pages that need the extra timer restarted.
     */
    @Override
    public void showTimer2FromFragment(int time) {
        showTimer2(time);
    }

    /**
     * Counts down the ad interval with one-second ticks. At the end it shows an interstitial, sets
     * the full 15 minutes and starts itself again, so it repeats until a lifecycle method cancels
     * it.
     */
    public  void showTimerAdMob(long millisInFuture) {
        if (adTimer != null) adTimer.cancel();
        adTimer = new CountDownTimer(millisInFuture, 1000) {
            public void onTick(long millisUntilFinished) {
                // Keeps the remaining milliseconds so onResume can continue from here.
                timeAdMobLeft = millisUntilFinished;
            }

            public void onFinish() {
                displayInterstitial();
                timeAdMobLeft = timeAdMob;
                showTimerAdMob(timeAdMobLeft);
            }
        }.start();
    }
    /**
     * Runs the main countdown only in timed modes (tk set, number below 100 and not 41 or 42).
     * Each tick updates min_left/sec_left and the label; the end saves the result.
     */
    public void showTimer(int millisInFuture) {
        if (tk != null && number != 41 && number != 42 && number < 100) {
            if (timer != null) timer.cancel();
            timer = new CountDownTimer(millisInFuture, 1000) {
                public void onTick(long millisUntilFinished) {
                    // The cast applies before the division. For 754000 ms: 754000 / 60000 = 12
                    // minutes, and 754000 % 60000 = 34000, divided by 1000 gives 34 seconds, shown
                    // as "12:34".
                    min_left = (int) millisUntilFinished / 60000;
                    sec_left = (int) (millisUntilFinished % 60000) / 1000;
                    exam_time.setText((min_left < 10? "0"+min_left : min_left) + ":" + (sec_left < 10? "0"+sec_left : sec_left));
                }

                // The remaining time is zeroed first, so the pass rule in saveResultAndShowDialog
                // sees the time as run out.
                public void onFinish() {
                    exam_time.setText("00:00");
                    min_left = 0;
                    sec_left = 0;
                    saveResultAndShowDialog();
                }
            }.start();
        }
    }
    /**
     * Same countdown as showTimer for the extra block, but with no mode check. It writes
     * min_left2/sec_left2 and also ends in saveResultAndShowDialog.
     */
    public void showTimer2(int millisInFuture) {
        if (timer2 != null) timer2.cancel();
        timer2 = new CountDownTimer(millisInFuture, 1000) {
            public void onTick(long millisUntilFinished) {
                min_left2 = (int) millisUntilFinished / 60000;
                sec_left2 = (int) (millisUntilFinished % 60000) / 1000;
                exam_time.setText((min_left2 < 10? "0"+min_left2 : min_left2) + ":" + (sec_left2 < 10? "0"+sec_left2 : sec_left2));
            }
            public void onFinish() {
                exam_time.setText("00:00");
                min_left2 = 0;
                sec_left2 = 0;
                saveResultAndShowDialog();
            }
        }.start();
    }
    /**
     * Supplies one ExamFragment per question and keeps the live fragments so the activity can
     * reach the current page.
     */
    public class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Live fragments keyed by position: instantiateItem adds an entry and destroyItem removes
         * it.
         */
        public SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        /**
         * An IllegalStateException from the superclass is printed and swallowed, and the entry is
         * then left in the map.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                super.destroyItem(container, position, object);
                fragments.remove(position);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * Zero until the load completes. After that, the extra questions are the page source
         * whenever sampleQuests is non-empty.
         */
        @Override
        //page size
        public int getCount() {
            if (!ticketsLoaded) {
                return 0;
            }
            return tk.sampleQuests.size() == 0 ? tk.quests.size() : tk.sampleQuests.size();
        }
        /**
         * Builds a new Ticket for each page, pointed at the ticket and question of that position
         * in the active list.
         */
        @Override
        public Fragment getItem(int position) {
            Ticket ticket = new Ticket(ExamActivityFrag.this);
            if (tk.sampleQuests.size() == 0) ticket.selectTicket(tk.quests.get(position).ticket, tk.quests.get(position).question, 1);
            else ticket.selectTicket(tk.sampleQuests.get(position).ticket, tk.sampleQuests.get(position).question, 1);
            // Pages are numbered from 1 for the fragment; the mode is passed along as well.
            return ExamFragment.newInstance(ExamActivityFrag.this, position + 1, number, ticket);
        }
        /**
         * Registers each created or reattached fragment so getRegisteredFragment finds it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        /**
         * Returns null for a position whose fragment is not currently alive.
         */
        public Fragment getRegisteredFragment(int position) {
            return fragments.get(position);
        }
        /**
         * Returning null keeps no page state across recreation, and restoreState ignores input, so
         * pages are always rebuilt from tk.
         */
        @Override
        public Parcelable saveState() {

            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * POSITION_NONE makes each notifyDataSetChanged recreate every page, so removals and list
         * swaps appear at once.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}

/*
 * Shows a scrollable study list of exam questions, built in a background task from one of three
 * sources chosen by intent extras: explicit ticket/question id pairs (a mistakes review), a topic
 * number of 100 or more, or a plain ticket number. The task builds the adapter off the main
 * thread, and onPostExecute attaches it to the ListView and sets the action bar titles. Outside
 * the mistakes review, when topic mode is on, it reads a saved scroll position and offers to jump
 * back through dialog 1. A scroll listener copies the first visible row into scrollPosition unless
 * a restore is pending, and onPause stores that value under a key built from category and number.
 */
package com.calronix.examgibddlight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

public class EducationActivity extends ActionBarActivity {
    public ArrayList<Integer> ticketIds = new ArrayList<Integer>();
    public ArrayList<Integer> questionIds = new ArrayList<Integer>();
    public ListView listView;
    public int number;
    public int scrollPosition;
    public static final String APP_PREFERENCES = "settings";
    public static SharedPreferences preferences ;
    public boolean restoringPosition = false;
    public EducationAdapter adapter;

    /**
     * Posting with a 100 ms delay lets the list lay out the adapter's rows before the selection is
     * applied; position is an index into the adapter.
     */
    public final void scrollToPosition(final int position) {
        listView.postDelayed(new Runnable(){
            public void run() {
                listView.setSelection(position);}}, 100);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings are loaded before super.onCreate because the theme must be set before any view
        // is created.
        Settings.loadSettings(EducationActivity.this);
        if (Settings.theme == 1)
            this.setTheme(R.style.AppTheme);
        else this.setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_education);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowHomeEnabled(true);



        preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // A category of 0 is taken as settings not yet loaded, so they are read again.
        if (Settings.category == 0)
            Settings.loadSettings(this);
        actionBar.setTitle(R.string.educate);

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_ab_share_pack_holo_light));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
            window.setStatusBarColor(Color.parseColor("#6E6E6E"));
            window.setNavigationBarColor(Color.parseColor("#6E6E6E"));
        }

        Intent intent = getIntent();
        // Both lists are null when the extras are absent, which sends the task down the
        // number-based path.
        ticketIds = intent.getIntegerArrayListExtra("tickets");
        questionIds = intent.getIntegerArrayListExtra("questions");
        // The number defaults to 0 when the extra is missing.
        number = intent.getIntExtra("number", 0);

        // The task reads the ids, number and Settings, so it must start only after all of them are
        // set above.
        new LoadTicketsTask().execute();



    }

    /**
     * Runs in three phases: onPreExecute shows a blocking progress dialog, doInBackground fills
     * adapter, and onPostExecute binds it and closes the dialog.
     */
    public class LoadTicketsTask extends AsyncTask<Void, Integer, Void> {
        public ProgressDialog progressDialog;
        @Override
        public Void doInBackground(Void... voids) {
            // Position i pairs ticketIds[i] with questionIds[i], so questionIds must be at least
            // as long as ticketIds or get(i) throws. A zero in either list falls back to ticket 1,
            // question 1; for example, tickets [3,0] with questions [5,2] give rows (3,5) and
            // (1,1).
            if (ticketIds != null && !ticketIds.isEmpty() && questionIds != null && !questionIds.isEmpty()) {
                Ticket[] t = new Ticket[(ticketIds.size())];
                for (int i = 0; i <= ticketIds.size() - 1; i++)

                    if (ticketIds.get(i) != 0 && questionIds.get(i) != 0)
                        t[i] = new Ticket(EducationActivity.this, ticketIds.get(i),
                                questionIds.get(i));
                    else
                        t[i] = new Ticket(EducationActivity.this, 1, 1);

                // Theme 1 picks the light row layout; any other value picks the dark one.
                if (Settings.theme == 1)
                    adapter = new EducationAdapter(EducationActivity.this, R.layout.list_item_education, t);
                else
                    adapter = new EducationAdapter(EducationActivity.this, R.layout.list_item_education_d, t);


            }
            else {
                // Numbers from 100 up denote topics rather than tickets
                if (number >= 100) {

                    // loadTicket(number) fills quests, and each entry supplies the ticket and
                    // question for one row.
                    Ticket ticket = new Ticket(EducationActivity.this);

                    ticket.loadTicket(number);
                    Ticket[] t = new Ticket[(ticket.quests.size())];
                    for (int i = 0; i <= ticket.quests.size() - 1; i++)
                        t[i] = new Ticket(EducationActivity.this, ticket.quests.get(i).ticket,
                                ticket.quests.get(i).question);
                    if (Settings.theme == 1)
                        adapter = new EducationAdapter(EducationActivity.this, R.layout.list_item_education, t);
                    else
                        adapter = new EducationAdapter(EducationActivity.this, R.layout.list_item_education_d, t);

                }
                else {
                    // A ticket always has exactly 20 rows, questions 1 to 20 of that ticket
                    // number; when the extra was missing, the number is 0.
                    Ticket[] t = new Ticket[20];
                    for (int j = 0; j <= 19; j++)
                        t[j] = new Ticket(EducationActivity.this, number, j + 1);
                    if (Settings.theme == 1)
                        adapter = new EducationAdapter(EducationActivity.this, R.layout.list_item_education, t);
                    else
                        adapter = new EducationAdapter(EducationActivity.this, R.layout.list_item_education_d, t);

                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A screen destroyed meanwhile, as on rotation, has its own new task; its dialog's
            // window is gone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
            ActionBar actionBar = getSupportActionBar();
            // Reset before reading preferences, so a missing key leaves 0 and no restore dialog
            // appears.
            scrollPosition = 0;
            listView = (ListView) findViewById(R.id.listEducation);
            listView.setDivider(getResources().getDrawable(android.R.color.transparent));
            listView.setDividerHeight(4);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // While the restore prompt is open, scroll events such as the list's first
                    // layout at row 0 would overwrite the saved position; the flag keeps it until
                    // the user answers.
                    if (!restoringPosition) scrollPosition = firstVisibleItem;
                }
            });
            // A mistakes review never restores a position and keeps the "educate" title set in
            // onCreate.
            if (ticketIds != null && !ticketIds.isEmpty()) {
                actionBar.setTitle(R.string.exam);
                actionBar.setSubtitle(R.string.mistakes);
                listView.setAdapter(adapter);
            }
            else {

                    preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                if (Settings.topicMode != 0) {
                    // The key is "educate", then a suffix by category (1 none, 3 "_new", 4
                    // "_cd_new", any other "_cd"), then number; for example, category 3 with
                    // number 105 gives "educate_new105". onPause writes the same key.
                    if (preferences.contains("educate" + (Settings.category == 1 ? "" :
                            ((Settings.category == 3) ? "_new" : ((Settings.category == 4) ? "_cd_new" : "_cd"))) + "" + number)) {
                        scrollPosition = preferences.getInt("educate" + (Settings.category == 1 ? "" :
                                ((Settings.category == 3) ? "_new" : ((Settings.category == 4) ? "_cd_new" : "_cd"))) + "" + number, 0);
                    }
                    // Only a positive saved row prompts, since 0 is already the top of the list.
                    if (scrollPosition > 0) {
                        // showDialog(1) builds the prompt through onCreateDialog, and the flag
                        // stops the scroll listener from replacing scrollPosition before a button
                        // is pressed.
                        showDialog(1);
                        restoringPosition = true;
                    }
                }
                if (number >= 100) {
                    // The topic index is the number minus 100; for example, 105 gives topic 5.
                    Topics topics = new Topics(EducationActivity.this, number - 100);
                    actionBar.setTitle(R.string.educate);
                    actionBar.setSubtitle(topics.topic);
                    listView.setAdapter(adapter);
                }
                else
                    listView.setAdapter(adapter);

            }
            // The progress dialog closes only after the adapter is attached, so the list is filled
            // when it appears.
            progressDialog.cancel();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(EducationActivity.this);
            progressDialog.setTitle(R.string.load_tickets);
            progressDialog.setMessage(getResources().getString(R.string.wait_tickets));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Either button clears restoringPosition so that tracking resumes. OK scrolls to the saved
     * row; Cancel leaves the list at its top, and the next scroll event replaces the saved value.
     */
    public DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    scrollToPosition(scrollPosition);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
            restoringPosition = false;
        }
    };


    @Override
    public Dialog onCreateDialog(int id) {
        // The prompt cannot be cancelled by back or an outside touch, so the user must press a
        // button, which is the only place restoringPosition is cleared.
        if (id == 1) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle("Восстановление позиции");
            adb.setMessage("Продолжить с сохраненного места?");
            adb.setCancelable(false);
            adb.setPositiveButton("\u041e\u041a", dialogClickListener);
            adb.setNegativeButton("Отмена", dialogClickListener);
            AlertDialog alert = adb.create();
            alert.setCanceledOnTouchOutside(false);
            return alert;
        }
        else return super.onCreateDialog(id);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
            // The Up button acts as the back key.
            if (id == android.R.id.home) {
                super.onBackPressed();
                return true;
            }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // When the load has not finished, listView is still null and nothing is written, so the
        // stored position is not replaced by 0.
        preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // The scroll position is saved per category and ticket/topic number, once the list has
        // loaded and read the saved one back.
        if (listView != null) editor.putInt("educate" + (Settings.category == 1 ? "" :
                ((Settings.category == 3) ? "_new" : ((Settings.category == 4) ? "_cd_new" : "_cd"))) + "" + number, scrollPosition);
        editor.apply();
    }
    @Override
    public void onResume() {
        super.onResume();
    }



}

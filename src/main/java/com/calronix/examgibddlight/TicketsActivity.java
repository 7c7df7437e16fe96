/*
 * Shows the 40 exam tickets in a list with per-ticket attempt statistics, and lets the user cycle
 * the sort order from the menu. onCreate applies the theme and colours, reads the saved sort mode
 * and clears the "number_ticket" preference. Each onResume reads that preference and starts
 * LoadTicketsTask. The task rebuilds all tickets when the value is 0 or the array is incomplete,
 * refreshes one ticket's counts when the value is a ticket number, and otherwise keeps the list as
 * it is. The tickets array is shared with TicketsAdapter, whose Sort reorders it in place.
 */
package com.calronix.examgibddlight;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

public class TicketsActivity extends ActionBarActivity {

    public static final String APP_PREFERENCES = "settings";
    public SharedPreferences preferences;
    public Tickets[] tickets;
    public int sortMode;
    public ListView listView;
    public TicketsAdapter adapter;
    public int ticketNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings are loaded before setTheme, and setTheme runs before super.onCreate, so the
        // chosen theme is in force when the layout is inflated.
        Settings.loadSettings(this);
        if (Settings.theme == 1) {
            this.setTheme(R.style.AppTheme);
        } else {
            this.setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);

        listView = (ListView) findViewById(R.id.listTickets);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(R.string.tickets);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_ab_share_pack_holo_light));

        preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // Status and navigation bar colours exist only from Lollipop on, and the flag is needed
        // for the window to draw those bar backgrounds at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#6E6E6E"));
            window.setNavigationBarColor(Color.parseColor("#6E6E6E"));
        }

        if (Settings.category == 0) {
            Settings.loadSettings(this);
        }

        // Modes 1 and 2 sort by ticket number ascending and descending, and 3 and 4 by success
        // ratio ascending and descending. Mode 0 leaves the freshly built array in ascending
        // number order, so it shares the subtitle of mode 1.
        sortMode=Settings.sortOrder;

        // Subtitle shows the current sort order
        if (sortMode == 0){
            actionBar.setSubtitle("\u2191\u2116");
        }else{
        if (sortMode == 1){
            actionBar.setSubtitle("\u2191\u2116");
        }else{
        if (sortMode == 3){
            actionBar.setSubtitle("\u2191R");
        }else{
        if (sortMode == 4){
            actionBar.setSubtitle("\u2193R");
        }else{
        actionBar.setSubtitle("\u2193\u2116");
        }
        }
        }
        }

        // Resetting to 0 makes the first onResume build the whole ticket set, which the null array
        // would force in any case.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("number_ticket", 0);
        editor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (Settings.theme == 1) {
            inflater.inflate(R.menu.tickets, menu);
        }else{
            inflater.inflate(R.menu.tickets_d, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_topic) {
            startActivity(new Intent(this, TopicActivity.class));
            return true;
        } else if (itemId == R.id.menu_sort) {

            // Cycle through sort modes 1..4
            if(sortMode==4){
                sortMode=1;
            }else{
            sortMode++;
            }
            ActionBar actionBar = getSupportActionBar();
            if (sortMode == 0){
                actionBar.setSubtitle("\u2191\u2116");
            }else{
                if (sortMode == 1){
                    actionBar.setSubtitle("\u2191\u2116");
                }else{
                    if (sortMode == 3){
                        actionBar.setSubtitle("\u2191R");
                    }else{
                        if (sortMode == 4){
                            actionBar.setSubtitle("\u2193R");
                        }else{
                            actionBar.setSubtitle("\u2193\u2116");
                        }
                    }
                }
            }
            // Passing true shows the toast for the new mode; Sort swaps entries of the shared
            // tickets array in place.
            adapter.Sort(sortMode, true);

            // Setting the adapter again makes the list redraw its rows from the reordered array.
            listView.setAdapter(adapter);

            // The mode is stored under "sort" and in Settings.sortOrder, which onCreate copies
            // into sortMode on the next start.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("sort", sortMode);
            Settings.sortOrder=sortMode;
            editor.apply();
            return true;
        } else if (itemId == android.R.id.home) {
            // The Up button acts as Back, returning to whatever screen opened this one.
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Values of "number_ticket" work as follows: 0 asks for a full rebuild, and -1 (written by
        // the adapter before opening the education or statistics screen) leaves the list
        // untouched. A positive ticket number refreshes only that ticket.
        ticketNumber = 0;
        preferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.contains("number_ticket")) {
            ticketNumber = preferences.getInt("number_ticket", 0);
        }
        // ticketNumber is captured before the task starts, so zeroing the preference right after
        // does not affect this run. It does make the next resume rebuild everything unless a new
        // value is written first.
        new LoadTicketsTask().execute();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("number_ticket", 0);
        editor.apply();
    }

    public class LoadTicketsTask extends AsyncTask<Void, Integer, Void> {
        public ProgressDialog progressDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TicketsActivity.this);
            progressDialog.setTitle(R.string.load_tickets);
            progressDialog.setMessage(TicketsActivity.this.getResources().getString(R.string.wait_tickets));
            // The user cannot dismiss the dialog; onPostExecute cancels it once the list is ready.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Full reload is needed if any ticket is missing
            boolean reload = false;
            if (tickets == null){
                reload=true;
            }else {
                for (int i = 0; i <= 39; i++) {
                    if (tickets[i]==null){
                        reload=true;
                    }
                }
            }

            if ((ticketNumber == 0)||(reload)) {
                // At construction slot i holds ticket i+1, until TicketsAdapter.Sort reorders the
                // array in place. The count of 40 is fixed here and in every loop of Sort.
                tickets = new Tickets[40];
                for (int i = 0; i <= 39; i++) {
                    tickets[i] = new Tickets(TicketsActivity.this, i + 1, 1);
                }
            }else{
                // Only refresh the statistics of the ticket just passed
                if (ticketNumber>=1) {
                    // The ticket is loaded fresh and its total and correct counts are copied onto
                    // the matching entry. The scan by number finds that entry wherever the current
                    // sort has placed it.
                    Ticket ticket = new Ticket(TicketsActivity.this);
                    ticket.selectTicket(ticketNumber, 1, 1);
                    for (Tickets t : tickets) if (t.number == ticketNumber) {
                        t.tryFull = ticket.showTAll;
                        t.tryOk = ticket.showTTrue;
                    }
                }

            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // For -1 the existing adapter stays in place. Otherwise a new adapter is built and
            // sorted with the current mode, passing false so no toast appears on reload.
            if (ticketNumber >= 0) {
                adapter = new TicketsAdapter(TicketsActivity.this, R.layout.list_item_tickets, tickets);
                adapter.Sort(sortMode, false);
                // The scroll state is captured before the adapter is replaced and restored after,
                // so returning to this screen keeps the list position.
                Parcelable listState = listView.onSaveInstanceState();
                listView.setAdapter(adapter);
                listView.onRestoreInstanceState(listState);
            }
            progressDialog.cancel();
        }
    }
}

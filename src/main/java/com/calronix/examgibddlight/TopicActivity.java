/*
 * Lists the rule topics in a fixed order and rebuilds that list each time the screen resumes.
 * onCreate sets the theme, the action bar and the system bar colours. onResume starts
 * LoadTopicsTask, which creates 39 Topics in the background under a progress dialog the user
 * cannot cancel. The task then installs a TopicsAdapter, using the light or dark row layout for
 * the current theme.
 */
package com.calronix.examgibddlight;

import android.app.ProgressDialog;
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

public class TopicActivity extends ActionBarActivity {

    public static final String APP_PREFERENCES = "settings";
    public Topics[] topics;
    public ListView listView;
    public TopicsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the inflated views use it.
        Settings.loadSettings(this);
        if (Settings.theme == 1) {
            this.setTheme(R.style.AppTheme);
        } else {
            this.setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        listView = (ListView) findViewById(R.id.listTopics);

        if (Settings.category == 0) {
            Settings.loadSettings(this);
        }

        actionBar.setTitle(R.string.topics);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_ab_share_pack_holo_light));

        // Bar colours are an API 21 feature, and the flag lets the window draw the bar
        // backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#6E6E6E"));
            window.setNavigationBarColor(Color.parseColor("#6E6E6E"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.topic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The Up button behaves as Back.
        if (itemId == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is recreated from new Topics objects every time the screen returns to the
        // foreground.
        new LoadTopicsTask().execute();
    }

    public class LoadTopicsTask extends AsyncTask<Void, Integer, Void> {
        public ProgressDialog progressDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TopicActivity.this);
            progressDialog.setTitle(R.string.load_tickets);
            progressDialog.setMessage(TopicActivity.this.getResources().getString(R.string.wait_tickets));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Topics are listed in a fixed display order, not by their numbers
            topics = new Topics[39];
            // Slots 0 to 2 hold topics 36, 37 and 47.
            topics[0]=new Topics(TopicActivity.this, 36);
            topics[1]=new Topics(TopicActivity.this, 37);
            topics[2]=new Topics(TopicActivity.this, 47);
            // Here slot i holds topic i-2, so slots 3 to 24 hold topics 1 to 22.
            for (int i = 3; i <= 24; i++) {
                topics[i] = new Topics(TopicActivity.this, i-2);
            }
            // Topic 39 takes slot 25, which moves the remaining topics one slot later.
            topics[25] = new Topics(TopicActivity.this, 39);
            // Writing to i + 1 while passing i - 2 puts topics 23 to 35 in slots 26 to 38, the
            // last slot of the 39-element array.
            for (int i = 25; i <= 37; i++) {
                topics[i + 1] = new Topics(TopicActivity.this, i-2);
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
            adapter = new TopicsAdapter(TopicActivity.this, (Settings.theme==1)?R.layout.list_item_topics:R.layout.list_item_topics_d, topics);
            // Saving the list state before replacing the adapter and restoring it after keeps the
            // scroll position across resumes.
            Parcelable listState = listView.onSaveInstanceState();
            listView.setAdapter(adapter);
            listView.onRestoreInstanceState(listState);
            // Dismisses the dialog shown in onPreExecute, which the user could not cancel.
            progressDialog.cancel();
        }
    }
}

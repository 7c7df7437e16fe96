/*
 * Shows one image full screen in a zoomable PhotoView. The image name arrives in the "src" extra
 * and is looked up as a raw resource of this app package. The theme comes from Settings before
 * super.onCreate, the action bar is set up in onCreateOptionsMenu, and Up acts as back.
 */
package com.calronix.examgibddlight;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import uk.co.senab.photoview.PhotoView;

public class FullScreenActivity extends ActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Settings.loadSettings(FullScreenActivity.this);
        if (Settings.theme == 1)
            this.setTheme(R.style.AppTheme);
        else this.setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_full_screen);

        Intent intent = getIntent();
        String src = intent.getStringExtra("src");
        PhotoView photoView = (PhotoView) findViewById(R.id.iv_photo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();

            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
            window.setStatusBarColor(Color.parseColor("#6E6E6E"));
            window.setNavigationBarColor(Color.parseColor("#6E6E6E"));
        }


        // getIdentifier looks up the name among the raw resources at run time and returns 0 when
        // none matches.
        if (Settings.pictureMode == 0)
            photoView.setImageResource(getResources().getIdentifier(src, "raw", this.getPackageName()));
        else
            photoView.setImageResource(getResources().getIdentifier(src, "raw", this.getPackageName()));


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar is set up here rather than in onCreate; returning true allows the menu to
        // be shown even though no items are added.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowHomeEnabled(true);

        actionBar.setTitle("Изображение");
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_ab_share_pack_holo_light));
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes the screen the same way as the back key, and returning true marks the item
        // as handled.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

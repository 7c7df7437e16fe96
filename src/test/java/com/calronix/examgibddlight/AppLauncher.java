/*
 * Builds MainActivity from a launcher intent under Robolectric and lets the queued main-thread
 * work finish. It then prints whether the database file exists, the action bar titles and the
 * texts of the main buttons and premium label, and tears the activity down. Nothing is asserted;
 * the printout is the result.
 */
package com.calronix.examgibddlight;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app in its host, Robolectric, the way a user opens it: the manifest's launcher
 * activity, until the first-start database task has finished, then prints the main screen.
 * Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        // AsyncTasks run straight on the calling thread, so the database copy started during setup
        // is done before the checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.calronix.examgibddlight", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Runs everything posted to the main looper during setup, so the screen is read in its
        // settled state.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        ActionBar bar = main.getSupportActionBar();
        System.out.println("Database copied: " + main.getDatabasePath(DBHelper.DATABASE_NAME).exists());
        System.out.println("Title: " + bar.getTitle());
        System.out.println("Subtitle: " + bar.getSubtitle());
        for (int id : new int[]{R.id.textBtnExam, R.id.textBtnMistake, R.id.textBtnTickets, R.id.textBtnPDD})
            System.out.println("Button: " + ((TextView) main.findViewById(id)).getText());
        System.out.println("Premium label: " + ((TextView) main.findViewById(R.id.textPremium)).getText());
        // Walks the activity through the rest of its lifecycle so it is not left running.
        controller.pause().stop().destroy();
    }
}

/*
 * Steps shared by the Robolectric screen tests. app prepares the application, and tests call it
 * before anything else. start builds an activity through its whole lifecycle and then drains the
 * main looper. follow turns the last intent a screen started into the next screen, so a test can
 * walk from one screen to another. Robolectric's paused looper holds posted work, so idle and
 * after run that work explicitly.
 */
package com.calronix.examgibddlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.time.Duration;

/** Shared steps of the screen tests: the app's data in place, screens started, work run. */
public final class Screens {
    private Screens() {
    }

    /** Runs AsyncTask work at once and copies the bundled database, as the first start does. */
    public static Context app() {
        // Replaces the AsyncTask executor with one that runs each task on the calling thread, so
        // background loading finishes before start returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        // Fills the static Settings fields from the stored preferences. A test that changes a
        // preference afterwards must call loadSettings again.
        Settings.loadSettings(context);
        try {
            new DBHelper(context).createDataBase();
        } catch (IOException e) {
            // A failed copy fails the test at once, rather than letting later queries fail with a
            // less clear error.
            throw new AssertionError(e);
        }
        return context;
    }

    public static void idle() {
        // Runs only the main-looper tasks that are already due; delayed tasks need after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets posted work that waits a little (100 to 400 ms) run. */
    public static void after(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives create, start, resume and visible, so the views and menus exist when this
        // returns.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The activity that the given one started last, started in its turn. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // A null intent means the screen started nothing, and a wrong class fails with a message
        // naming what was started instead.
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + next);
        return start(type, next);
    }

    /** Clicks a row of a list the way a tap does. */
    public static void clickRow(ListView list, int position) {
        // Rows are populated only when not all of them are laid out, so getChildAt finds a view.
        // The index is shifted by the first visible position.
        if (list.getChildCount() != list.getCount()) shadowOf(list).populateItems();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    public static void setting(String key, int value) {
        // commit writes synchronously, so the value can be read as soon as this returns. Settings
        // is not reloaded here.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putInt(key, value).commit();
    }
}

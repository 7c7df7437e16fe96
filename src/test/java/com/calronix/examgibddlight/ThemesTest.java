/*
 * Smoke test that starts every screen under one stored theme and checks that each
 * ActionBarActivity got an action bar. It then opens the exam for a ticket and for a topic.
 * openAll is shared by both tests, which differ only in the theme value, 1 or 2.
 */
package com.calronix.examgibddlight;

import static com.calronix.examgibddlight.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every screen opens, with its menu, in the light and in the dark theme. */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
    public void openAll(int theme) {
        Context context = app();
        setting("tema", theme);
        Class<?>[] screens = {MainActivity.class, Tickets2Activity.class, TicketsActivity.class, TopicActivity.class,
                StatisticsActivity.class, SettingActivity.class, ClearActivity.class, PlzzzActivity.class, PDDActivity.class,
                SelectActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked") Class<Activity> type = (Class<Activity>) screen;
            // Every screen gets number 3, whether it reads it or not, so screens driven by a
            // number open ticket 3.
            Activity activity = start(type, new Intent(context, type).putExtra("number", 3));
            if (activity instanceof ActionBarActivity)
                assertNotNull(screen.getSimpleName(), ((ActionBarActivity) activity).getSupportActionBar());
        }
        start(FullScreenActivity.class, new Intent(context, FullScreenActivity.class).putExtra("src", "pic_cd"));
        start(EducationActivity.class, new Intent(context, EducationActivity.class).putExtra("number", 3));
        // Lets the delayed work of the education screen run before the exams are opened.
        after(200);
        // 3 is a ticket and 103 a topic. Both must open on the first question of their list, and
        // the question text must begin with that question's ticket.
        for (int number : new int[]{3, 103}) {
            ExamActivityFrag exam = ExamTest.exam(number);
            assertEquals("1/" + ExamActivityFrag.tk.quests.size(), ExamActivityFrag.exam_progress.getText().toString());
            assertTrue(ExamTest.page().questionText.getText().toString().startsWith("Билет " + ExamActivityFrag.tk.quests.get(0).ticket));
            exam.finish();
        }
    }

    @Test
    public void lightTheme() {
        openAll(1);
    }

    @Test
    public void theme() {
        openAll(2);
    }
}

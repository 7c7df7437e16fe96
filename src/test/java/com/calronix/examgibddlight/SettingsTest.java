/*
 * Tests of the settings screen and the history-clearing screen it opens, checked against the
 * stored preferences rather than the views alone. The option test flips every checkbox and radio
 * button and reads each value back from the preferences. It then reads the same values from the
 * static Settings fields after loadSettings, and reopens the screen. The clearing test first saves
 * progress for one question and several per-topic keys in category 4. It then runs the clear with
 * ratings unchecked and checks which values were reset.
 */
package com.calronix.examgibddlight;

import static com.calronix.examgibddlight.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen and the history clearing it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    public Context context;
    public SharedPreferences preferences;

    @Before
    public void setUp() {
        context = app();
        // The same preferences file the app writes its options to, read directly to see what was
        // saved.
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void everyOptionIsSavedAndReadBack() {
        SettingActivity settings = start(SettingActivity.class);
        assertEquals("Настройки (1.5)", settings.getSupportActionBar().getSubtitle());
        // boxes and keys are parallel arrays: entry i of one pairs with entry i of the other, so
        // both must change together.
        int[] boxes = {R.id.chbBlend, R.id.chbNewRegl, R.id.chbExitError, R.id.chbTopic, R.id.chbMistake,
                R.id.chbZoom, R.id.chbComment, R.id.chbExit, R.id.chbRandom, R.id.chbDblClick};
        String[] keys = {"blend", "newregl", "exiterror", "topic", "mistake", "zoom", "comm", "exit", "random", "dblclick"};
        int[] before = new int[keys.length];
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = (CheckBox) settings.findViewById(boxes[i]);
            // The starting state is taken from the screen, so the test holds whatever the defaults
            // are. A click must store 1 minus that value; for example, a box shown checked (1)
            // stores 0.
            before[i] = box.isChecked() ? 1 : 0;
            assertEquals(keys[i], before[i], preferences.getInt(keys[i], -1));
            box.performClick();
            assertEquals(keys[i], 1 - before[i], preferences.getInt(keys[i], -1));
        }
        int[] radios = {R.id.rbFont4, R.id.rbAnsw2, R.id.rbTicket2};
        String[] radioKeys = {"font", "answ", "n_ticket"};
        // Stored values expected for each radio button, matched by index.
        int[] values = {4, 2, 2};
        for (int i = 0; i < radios.length; i++) {
            settings.findViewById(radios[i]).performClick();
            assertEquals(values[i], preferences.getInt(radioKeys[i], 0));
        }

        // Clicks do not refresh the static fields, so they are reloaded here. Indices 8 and 9 are
        // the random and dblclick boxes.
        Settings.loadSettings(context);
        assertEquals(1 - before[8], Settings.randomOrder);
        assertEquals(1 - before[9], Settings.doubleClickMode);
        assertEquals(4, Settings.fontSize);
        assertEquals(2, Settings.ticketsView);
        // A fresh screen must show the stored state, not the layout defaults.
        SettingActivity again = start(SettingActivity.class);
        assertEquals(1 - before[0] == 1, ((CheckBox) again.findViewById(R.id.chbBlend)).isChecked());
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.rbFont4)).isChecked());
    }

    @Test
    public void rateClearAndTheme() {
        SettingActivity settings = start(SettingActivity.class);
        // With activity checking on, nothing resolves the rate intent under Robolectric. The click
        // is expected to start nothing and to throw nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        settings.findViewById(R.id.btnRate1).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
        // With checking off, the intent is recorded, so its data URI can be compared.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        settings.findViewById(R.id.btnRate1).performClick();
        assertEquals("market://details?id=com.calronix.examgibddlight", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.btnClear).performClick();
        follow(settings, ClearActivity.class);

        // Choosing the second theme stores 2 and sets Settings.theme at once.
        settings.findViewById(R.id.rbTema2).performClick();
        assertEquals(2, preferences.getInt("tema", 0));
        assertEquals(2, Settings.theme);
        // the restart is scheduled a second later
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }

    @Test
    public void clearRemovesWhatIsCheckedForTheCategory() {
        // Category 4 is stored and then loaded, so the Ticket calls and keys below use its _cd_new
        // keys.
        setting("cat", 4);
        Settings.loadSettings(context);
        Ticket mistake = new Ticket(context, 1, 1);
        // Three saves on ticket 1, question 1: the first counts a shown question, the second sets
        // rate to 1, and the third is a finished attempt that adds a statistics entry.
        mistake.saveProgress(1, 0, 0, 0, "", "", "", 0, 0);
        mistake.saveProgress(0, 0, 0, 0, "", "", "", 0, 1);
        mistake.saveProgress(0, 0, 1, 0, "a", "b", "3", 17, 0);
        // Seeds non-default values, so the checks below can tell that the clear wrote them.
        preferences.edit().putInt("topic_result_cd_new1", 0).putInt("topic_result_cd_new47", 0).putInt("topic_cd_new101", 5).commit();

        ClearActivity clear = start(ClearActivity.class);
        ((CheckBox) clear.findViewById(R.id.chbRates)).setChecked(false);
        clear.findViewById(R.id.btnClear).performClick();
        // Drains the looper so that any work the clear posted has run before values are read.
        idle();

        Ticket after = new Ticket(context, 1, 1);
        assertEquals(0, after.showQAll);
        assertEquals(1, after.rate);
        assertEquals("", after.statistics);
        // Topic results become -1, topic positions 0 and the reset flag true. The educate and
        // MyArraySize keys are expected to be written as 0, since their fallback of 3 is not
        // returned.
        assertEquals(-1, preferences.getInt("topic_result_cd_new1", 0));
        assertEquals(-1, preferences.getInt("topic_result_cd_new47", 0));
        assertEquals(0, preferences.getInt("topic_cd_new101", 5));
        assertTrue(preferences.getBoolean("MyQuestReset_cd_new101", false));
        assertEquals(0, preferences.getInt("educate_cd_new5", 3));
        assertEquals(0, preferences.getInt("MyArraySize_cd_new42", 3));

        TopicActivity topics = start(TopicActivity.class);
        android.widget.ListView list = (android.widget.ListView) topics.findViewById(R.id.listTopics);
        shadowOf(list).populateItems();
        android.widget.TextView row = (android.widget.TextView) list.getChildAt(3).findViewById(R.id.item_ticket);
        // The fourth topic row must no longer show the green passed colour once its result is
        // cleared.
        assertNotEquals(android.graphics.Color.parseColor("#1C9914"), row.getCurrentTextColor());
    }
}

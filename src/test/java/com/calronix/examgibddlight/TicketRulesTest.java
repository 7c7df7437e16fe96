/*
 * Tests of the data rules under the screens, run mostly on Ticket, Tickets and the adapters
 * directly rather than through views. Progress is written with Ticket.saveProgress and read back
 * by building a fresh Ticket or Tickets for the same number, so every check goes through the
 * database. category stores the category preference and reloads Settings, which decides which set
 * of counters and keys the following calls use. The tests therefore rely on calling category
 * before creating the Tickets it should affect.
 */
package com.calronix.examgibddlight;

import static com.calronix.examgibddlight.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

/** The rules under the screens: the question bank's loaders and savers, sorting and settings. */
@RunWith(RobolectricTestRunner.class)
public class TicketRulesTest {
    public Context context;
    public SharedPreferences preferences;

    @Before
    public void setUp() {
        context = app();
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public void category(int category) {
        setting("cat", category);
        // The reload is what makes the new category take effect for the Ticket calls that follow.
        Settings.loadSettings(context);
    }

    @Test
    public void eachCategoryKeepsItsOwnCounters() {
        category(3);
        // Category 3 counters for ticket 2, question 3: one shown question answered right, then a
        // rate of 1.
        Ticket plain = new Ticket(context, 2, 3);
        plain.saveProgress(1, 1, 0, 0, "", "", "", 0, 0);
        plain.saveProgress(0, 0, 0, 0, "", "", "", 0, 1);
        category(4);
        Ticket cd = new Ticket(context, 2, 3);
        // Category 4 must start at zero for the same question, because counters are kept per
        // category.
        assertEquals(0, cd.showQAll);
        assertEquals(0, cd.rate);
        cd.saveProgress(1, 0, 0, 0, "", "", "", 0, 0);
        // Both resets act on category 4 only, so back in category 3 all three counters are still
        // 1.
        cd.resetStats(false, true, false);
        cd.resetStats(true, false, false);
        category(3);
        Ticket again = new Ticket(context, 2, 3);
        assertEquals(1, again.showQAll);
        assertEquals(1, again.showQTrue);
        assertEquals(1, again.rate);
        // Resetting all three flags then clears category 3 as well.
        again.resetStats(true, true, true);
        assertEquals(0, new Ticket(context, 2, 3).showQAll);
        // Ticket 41 is beyond the 40 tickets, so selectTicket returns false and the current ticket
        // stays 2.
        assertFalse(again.selectTicket(41, 1, 1));
        assertEquals(2, again.ticket);
    }

    @Test
    public void statisticsEntriesAreJoinedByBars() {
        Ticket ticket = new Ticket(context, 6, 1);
        // Each finished attempt stores its fifth to eighth arguments joined by semicolons. For
        // example, "2","1","15",0 gives 2;1;15;0. Entries are joined by bars in the order they
        // were saved. The third argument counts attempts and the fourth counts passes, which gives
        // 2 attempts and 1 pass here.
        ticket.saveProgress(0, 0, 1, 1, "2", "1", "15", 0, 0);
        ticket.saveProgress(0, 0, 1, 0, "3", "3", "20", 0, 0);
        // Read through question 20 of the same ticket, which shows that the statistics belong to
        // the ticket and not to one question.
        Ticket stored = new Ticket(context, 6, 20);
        assertEquals("2;1;15;0|3;3;20;0", stored.statistics);
        assertEquals(2, stored.showTAll);
        assertEquals(1, stored.showTTrue);
    }

    @Test
    public void shuffleKeepsTheRightAnswerText() {
        for (int question = 1; question <= 20; question++) {
            Ticket ticket = new Ticket(context, 1, question);
            // valid is the 1-based slot of the right answer, and its text must survive the
            // shuffle. Question q is expected to have 2 + q % 4 filled answers at the front:
            // question 3 has 5, question 4 has 2, so empty slots stay at the end.
            String right = new String[]{ticket.answer1, ticket.answer2, ticket.answer3, ticket.answer4, ticket.answer5}[ticket.valid - 1];
            ticket.shuffleAnswers();
            String[] shuffled = {ticket.answer1, ticket.answer2, ticket.answer3, ticket.answer4, ticket.answer5};
            assertEquals(right, shuffled[ticket.valid - 1]);
            for (int i = 0; i < 5; i++)
                assertEquals(i < 2 + question % 4, !shuffled[i].isEmpty());
        }
    }

    @Test
    public void additionalQuestionsComeFromTheSameTopics() {
        Ticket ticket = new Ticket(context);
        // Five extra questions from topic -5-, the first code in the string. Each must be marked
        // sample, distinct, and not the asked question itself (ticket 1, question 5).
        ticket.loadTopicQuests(1, 5, "-5-37-36-");
        assertEquals(5, ticket.sampleQuests.size());
        Set<String> seen = new HashSet<>();
        for (Quest quest : ticket.sampleQuests) {
            assertTrue(quest.sample);
            assertTrue(seen.add(quest.ticket + "/" + quest.question));
            assertFalse(quest.ticket == 1 && quest.question == 5);
            assertTrue(new Ticket(context, quest.ticket, quest.question).topic.startsWith("-5-"));
        }
        // Reversing the order of the topic codes must still yield five questions.
        ticket.loadTopicQuests(1, 5, "-36-37-");
        assertEquals(5, ticket.sampleQuests.size());
    }

    @Test
    public void commentCodesBecomeLinksAndPictures() {
        // Codes in comments become myhref tags that carry the page and the anchor. Sign codes also
        // get an image tag, and question 3 links to the koap page and has an original picture.
        assertTrue(new Ticket(context, 1, 1).comment.contains("<myhref_pdd1.html_1.2>1.2</myhref_pdd1.html_1.2>"));
        String sign = new Ticket(context, 1, 2).comment;
        assertTrue(sign.contains("<myhref_znak1.html_1.1>1.1</myhref_znak1.html_1.1>"));
        assertTrue(sign.contains(" <img src=z1.1.png>"));
        assertTrue(new Ticket(context, 1, 3).comment.contains("<myhref_koap.html_12.5>12.5</myhref_koap.html_12.5>"));
        assertEquals("pic_orig", new Ticket(context, 1, 3).imageOrig);
        assertEquals("", new Ticket(context, 1, 4).imageOrig);
    }

    @Test
    public void lastAttemptDecidesIfATicketIsPassed() {
        // Each case is a bar-joined list of attempts with the fields date;time;mistakes;right
        // answers. lastOk follows only the last attempt: 3 mistakes and then 1 passes. A time of
        // 20:00 fails even with no mistakes, 3 mistakes fail, and entries that note extra
        // questions fail.
        String[][] cases = {{"d;05:00;2;18", "true"}, {"d;20:00;0;20", "false"}, {"d;05:00;3;17", "false"},
                {"d;05:00 +(05:00 в дополнительных вопросах);1;24", "false"}, {"d;05:00;3;17|d;06:00;1;19", "true"},
                {"d;06:00;1 (в т.ч. в дополнительных вопросах);23", "false"}};
        for (int i = 0; i < cases.length; i++) {
            // Each case uses its own ticket number, so attempts from different cases never mix.
            Ticket ticket = new Ticket(context, i + 1, 1);
            for (String entry : cases[i][0].split("\\|")) {
                String[] f = entry.split(";");
                ticket.saveProgress(0, 0, 1, 0, f[0], f[1], f[2], Integer.parseInt(f[3]), 0);
            }
            assertEquals(cases[i][0], Boolean.parseBoolean(cases[i][1]), new Tickets(context, i + 1, 1).lastOk);
        }
    }

    @Test
    public void fourSortOrders() {
        Tickets[] tickets = new Tickets[40];
        for (int i = 0; i < 40; i++) {
            tickets[i] = new Tickets(context, i + 1, 0);
            // Only tickets 5, 10 and 15 get attempts, with tries/passes of 4/3, 2/2 and 4/1.
            tickets[i].tryFull = i == 4 ? 4 : (i == 9 ? 2 : (i == 14 ? 4 : 0));
            tickets[i].tryOk = i == 4 ? 3 : (i == 9 ? 2 : (i == 14 ? 1 : 0));
        }
        TicketsAdapter adapter = new TicketsAdapter(context, R.layout.list_item_tickets, tickets);
        // Sort works in place on the array given to the adapter. Order 2 is descending by number.
        // Order 3 ends with the highest pass share, 15 (1/4), 5 (3/4), 10 (2/2). Order 4 starts
        // with those three reversed and ends with an untried ticket. Order 1 restores 1 to 40.
        adapter.Sort(2, false);
        assertEquals(40, tickets[0].number);
        adapter.Sort(3, false);
        assertEquals(15, tickets[37].number);
        assertEquals(5, tickets[38].number);
        assertEquals(10, tickets[39].number);
        adapter.Sort(4, false);
        assertEquals(10, tickets[0].number);
        assertEquals(5, tickets[1].number);
        assertEquals(15, tickets[2].number);
        assertEquals(0, tickets[39].tryFull);
        adapter.Sort(1, false);
        for (int i = 0; i < 40; i++) assertEquals(i + 1, tickets[i].number);
    }

    @Test
    public void settingsDefaultsAndOldCategories() {
        // Defaults after app() when no options are stored.
        assertEquals(1, preferences.getInt("blend", 0));
        assertEquals(1, Settings.newRegulations);
        assertEquals(1, Settings.theme);
        assertEquals(0, Settings.exitErrorMode);
        assertEquals(1, Settings.topicMode);
        assertEquals(0, Settings.randomOrder);
        assertEquals(1, Settings.commentsEnabled);
        assertEquals(1, Settings.exitConfirm);
        assertEquals(3, Settings.category);
        assertEquals(1, Settings.sortOrder);
        assertEquals(1, Settings.mistakeMode);
        // Old categories are mapped on load, 1 to 3 and 2 to 4, and the mapped value is written
        // back to the preference.
        category(1);
        assertEquals(3, Settings.category);
        assertEquals(3, preferences.getInt("cat", 0));
        category(2);
        assertEquals(4, Settings.category);
        assertEquals(4, preferences.getInt("cat", 0));
    }

    @Test
    public void statisticsRowsColourTimeAndMistakes() {
        // Entries are date;time;mistakes;right answers. Expected colours: a time of 20:00 red, 3
        // mistakes red, and for the entry noting extra questions a green time with red mistakes.
        String[] entries = {"a;20:00;1;19", "b;05:00;3;17", "c;04:00 +(01:00 в дополнительных вопросах);1 (в т.ч. в дополнительных вопросах);23", "d;05:00;2;18"};
        StatisticsActivity screen = start(StatisticsActivity.class);
        // The adapter is built by hand over fixed entries; the screen only supplies the context
        // and the parent list.
        StatisticsAdapter adapter = new StatisticsAdapter(screen, R.layout.list_item_statistics, entries);
        ListView list = (ListView) screen.findViewById(R.id.listStatistics);
        int green = Color.parseColor("#1C9914");
        int[][] colours = {{Color.RED, green}, {green, Color.RED}, {green, Color.RED}, {green, green}};
        for (int i = 0; i < entries.length; i++) {
            View row = adapter.getView(i, null, list);
            assertEquals(entries[i], colours[i][0], ((TextView) row.findViewById(R.id.item_statistics2)).getCurrentTextColor());
            assertEquals(entries[i], colours[i][1], ((TextView) row.findViewById(R.id.item_statistics3)).getCurrentTextColor());
        }
    }

    @Test
    public void topicPositionKeysFollowTheCategory() {
        category(4);
        // Topic 102 in category 4: two right answers should store position 2 and the value 1 for
        // the first question, and clear the reset flag.
        ExamTest.exam(102);
        ExamTest.answer(true);
        ExamTest.answer(true);
        assertEquals(2, preferences.getInt("topic_cd_new102", -1));
        assertEquals(1, preferences.getInt("MyQuest_cd_new102_0", -1));
        assertFalse(preferences.getBoolean("MyQuestReset_cd_new102", true));
        ExamTest.exam(102);
        // Reopening shows a dialog. Its negative button starts over, storing position 0 and value
        // -1, leaving the first question unanswered (-1) and the pager on page 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, preferences.getInt("topic_cd_new102", -1));
        assertEquals(-1, preferences.getInt("MyQuest_cd_new102_0", 0));
        assertEquals(-1, ExamActivityFrag.tk.quests.get(0).status);
        assertEquals(0, ExamActivityFrag.pager.getCurrentItem());
    }

    @Test
    public void ticketAndItsQuestionsSurviveAParcel() {
        Ticket ticket = new Ticket(context, 8, 2);
        // Twenty ticket questions plus the sample list. Question 4 is marked with status 0 and a
        // chosen answer, so the parcel must carry both lists and each question's state.
        ticket.loadTicketQuests(8);
        ticket.quests.get(3).status = 0;
        ticket.quests.get(3).selectedAnswer = "Ответ 2";
        ticket.loadTopicQuests(8, 2, ticket.topic);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        ticket.writeToParcel(parcel, 0);
        // Rewinds before reading, because writing left the position at the end of the data.
        parcel.setDataPosition(0);
        Ticket copy = Ticket.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(ticket.text, copy.text);
        assertEquals(20, copy.quests.size());
        assertEquals(0, copy.quests.get(3).status);
        assertEquals("Ответ 2", copy.quests.get(3).selectedAnswer);
        assertEquals(-1, copy.quests.get(4).status);
        assertEquals(8, copy.quests.get(4).ticket);
        // Index 4 is question 5 of ticket 8, left unanswered.
        assertEquals(5, copy.quests.get(4).question);
        assertEquals(ticket.sampleQuests.get(0).question, copy.sampleQuests.get(0).question);
        assertTrue(copy.sampleQuests.get(4).sample);
    }
}

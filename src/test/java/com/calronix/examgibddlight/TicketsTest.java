/*
 * Screen tests of the ticket grid and ticket list, the menu of one ticket, the statistics screen
 * and the topic list. attempt writes a finished attempt through Ticket.saveProgress, so the
 * screens show real stored results. A test then walks from MainActivity with follow, or starts a
 * screen directly, and checks row text, colours, sort order and the intents each button sends. The
 * n_ticket setting picks which screen the tickets button opens: the list for 2, the grid by
 * default.
 */
package com.calronix.examgibddlight;

import static com.calronix.examgibddlight.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tickets screens, one ticket's menu, its statistics and the topic list. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    public Context context;

    @Before
    public void setUp() {
        context = app();
    }

    /** A finished attempt of a ticket, as the exam saves it. */
    public void attempt(int ticket, int mistakes, String time) {
        Ticket t = new Ticket(context, ticket, 1);
        // At most 2 mistakes count as a pass. For example, 4 mistakes stores 0 in the pass field
        // and 16 right answers.
        t.saveProgress(0, 0, 1, mistakes <= 2 ? 1 : 0, "01.02.2026 10:00:00", time, "" + mistakes, 20 - mistakes, 0);
    }

    @Test
    public void gridColoursTicketsByLastResultAndSorts() {
        attempt(2, 0, "05:00");
        attempt(3, 4, "07:10");
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.btnTickets).performClick();
        Tickets2Activity grid = follow(main, Tickets2Activity.class);
        GridView view = (GridView) grid.findViewById(R.id.dashboard_grid);
        assertEquals(40, view.getAdapter().getCount());
        Tickets2Activity.TicketInfo[] items = Tickets2Activity.items;
        // Grid images follow the last result: ticket 1, never tried, is gray; ticket 2 with 0
        // mistakes is green; ticket 3 with 4 mistakes is red.
        assertEquals(R.drawable.ticket_gray, items[0].imageRes);
        assertEquals(R.drawable.ticket_green, items[1].imageRes);
        assertEquals(R.drawable.ticket_red, items[2].imageRes);

        // Each press moves to the next of four orders and wraps around. The orders are descending
        // by number; by result, ending with the failed ticket 3 and then the passed ticket 2; the
        // reverse of that; and ascending by number again, which is stored as sort 1.
        shadowOf(grid).clickMenuItem(R.id.menu_sort);
        assertEquals(40, Tickets2Activity.items[0].number);
        assertEquals("↓№", grid.getSupportActionBar().getSubtitle());
        shadowOf(grid).clickMenuItem(R.id.menu_sort);
        assertEquals(3, Tickets2Activity.items[38].number);
        assertEquals(2, Tickets2Activity.items[39].number);
        shadowOf(grid).clickMenuItem(R.id.menu_sort);
        assertEquals(2, Tickets2Activity.items[0].number);
        assertEquals(3, Tickets2Activity.items[1].number);
        shadowOf(grid).clickMenuItem(R.id.menu_sort);
        assertEquals(1, Tickets2Activity.items[0].number);
        assertEquals(1, context.getSharedPreferences("settings", 0).getInt("sort", 0));

        shadowOf(grid).clickMenuItem(R.id.menu_topic);
        follow(grid, TopicActivity.class);
    }

    @Test
    public void listShowsAttemptsAndOpensEachScreen() {
        setting("n_ticket", 2);
        attempt(1, 1, "06:00");
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.btnTickets).performClick();
        TicketsActivity tickets = follow(main, TicketsActivity.class);
        ListView list = (ListView) tickets.findViewById(R.id.listTickets);
        assertEquals(40, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        View first = list.getChildAt(0);
        // One attempt with one pass is shown as 1/1.
        assertEquals("Билет №1\nПопыток/сдано 1/1", ((TextView) first.findViewById(R.id.item_ticket)).getText().toString());

        first.findViewById(R.id.item_btnExam).performClick();
        // The exam button sends the row's ticket number, 1.
        assertEquals(1, shadowOf(tickets).getNextStartedActivity().getIntExtra("number", 0));
        first.findViewById(R.id.item_btnStatistics).performClick();
        StatisticsActivity statistics = follow(tickets, StatisticsActivity.class);
        ListView rows = (ListView) statistics.findViewById(R.id.listStatistics);
        shadowOf(rows).populateItems();
        View row = rows.getChildAt(0);
        assertEquals("01.02.2026 10:00:00", ((TextView) row.findViewById(R.id.item_statistics1)).getText().toString());
        // One mistake is within the pass limit, so its text is green.
        assertEquals("Ошибок: 1", ((TextView) row.findViewById(R.id.item_statistics3)).getText().toString());
        assertEquals(Color.parseColor("#1C9914"), ((TextView) row.findViewById(R.id.item_statistics3)).getCurrentTextColor());
        assertEquals("Правильных ответов: 19", ((TextView) row.findViewById(R.id.item_statistics4)).getText().toString());
        first.findViewById(R.id.item_btnEducate).performClick();
        assertEquals(EducationActivity.class.getName(), shadowOf(tickets).getNextStartedActivity().getComponent().getClassName());

        // The adapter reflects the sort, so its first item changes from ticket 1 to ticket 40.
        int before = ((Tickets) list.getAdapter().getItem(0)).number;
        shadowOf(tickets).clickMenuItem(R.id.menu_sort);
        assertEquals(1, before);
        assertEquals(40, ((Tickets) list.getAdapter().getItem(0)).number);
    }

    @Test
    public void sortedListRefreshesTheExaminedTicketsOwnRow() {
        setting("n_ticket", 2);
        // Built by hand to keep the controller, so pause and resume can be driven after the exam.
        ActivityController<TicketsActivity> screen = Robolectric.buildActivity(TicketsActivity.class).setup();
        TicketsActivity tickets = screen.get();
        shadowOf(tickets).clickMenuItem(R.id.menu_sort);
        ListView list = (ListView) tickets.findViewById(R.id.listTickets);
        shadowOf(list).populateItems();
        // After the descending sort, row 30 holds ticket 10.
        list.getChildAt(30).findViewById(R.id.item_btnExam).performClick();
        ExamActivityFrag exam = follow(tickets, ExamActivityFrag.class);
        after(200);
        while (!ShadowAlertDialog.getLatestAlertDialog().isShowing()) ExamTest.answer(true);
        exam.finish();
        // Resuming must refresh ticket 10 in its sorted row 30. Row 9, where ticket 10 sits when
        // unsorted, must still show ticket 31.
        screen.pause().resume();
        idle();
        shadowOf(list).populateItems();
        assertEquals("Билет №10\nПопыток/сдано 1/1", ((TextView) list.getChildAt(30).findViewById(R.id.item_ticket)).getText().toString());
        assertEquals("Билет №31\nПопыток/сдано 0/0", ((TextView) list.getChildAt(9).findViewById(R.id.item_ticket)).getText().toString());
    }

    @Test
    public void noStatisticsYet() {
        StatisticsActivity statistics = start(StatisticsActivity.class, new Intent(context, StatisticsActivity.class).putExtra("number", 12));
        ListView rows = (ListView) statistics.findViewById(R.id.listStatistics);
        shadowOf(rows).populateItems();
        // An empty history shows a single placeholder row.
        assertEquals("Статистики пока нет", ((TextView) rows.getChildAt(0).findViewById(R.id.item_statistics1)).getText().toString());
    }

    @Test
    public void ticketMenuOpensEducationExamAndStatistics() {
        Tickets2Activity grid = start(Tickets2Activity.class);
        GridView view = (GridView) grid.findViewById(R.id.dashboard_grid);
        shadowOf(view).populateItems();
        // The fifth cell is ticket 5, and clicking it opens the menu screen.
        view.performItemClick(view.getChildAt(4), 4, 0);
        SelectActivity select = follow(grid, SelectActivity.class);
        // The menu is shown after a delay, so the looper is advanced 300 ms first.
        after(300);
        assertEquals(View.VISIBLE, select.selectLayout.getVisibility());
        // A single ACTION_DOWN event is enough for each button to act. Touching the background
        // layout finishes the screen.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        select.onTouch(select.examButton, tap);
        Intent exam = shadowOf(select).getNextStartedActivity();
        assertEquals(ExamActivityFrag.class.getName(), exam.getComponent().getClassName());
        assertEquals(5, exam.getIntExtra("number", 0));
        select.onTouch(select.educateButton, tap);
        assertEquals(EducationActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        select.onTouch(select.statisticsButton, tap);
        assertEquals(5, shadowOf(select).getNextStartedActivity().getIntExtra("number", 0));
        select.onTouch(select.selectLayout, tap);
        assertTrue(select.isFinishing());
    }

    @Test
    public void topicListInItsFixedOrderOpensEducationAndExam() {
        TopicActivity topics = start(TopicActivity.class);
        ListView list = (ListView) topics.findViewById(R.id.listTopics);
        // 39 topics in a fixed order rather than by number: 36 is first, 39 is at index 25, and 35
        // is last.
        assertEquals(39, list.getAdapter().getCount());
        assertEquals(36, ((Topics) list.getAdapter().getItem(0)).number);
        assertEquals(39, ((Topics) list.getAdapter().getItem(25)).number);
        assertEquals(35, ((Topics) list.getAdapter().getItem(38)).number);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Ticket topic = new Ticket(context);
            // Topic n is loaded as number 100 + n, and each topic must hold at least 6 questions.
            topic.loadTicket(100 + ((Topics) list.getAdapter().getItem(i)).number);
            assertTrue(topic.quests.size() >= 6);
        }
        shadowOf(list).populateItems();
        View row = list.getChildAt(3);
        row.findViewById(R.id.item_btnEducate).performClick();
        // Row 3 is topic 1, which both buttons send as number 101.
        assertEquals(101, shadowOf(topics).getNextStartedActivity().getIntExtra("number", 0));
        row.findViewById(R.id.item_btnExam).performClick();
        Intent exam = shadowOf(topics).getNextStartedActivity();
        assertEquals(ExamActivityFrag.class.getName(), exam.getComponent().getClassName());
        assertEquals(101, exam.getIntExtra("number", 0));
    }
}

/*
 * Runs the exam screen end to end under Robolectric. It covers a random ticket from the main
 * screen with extra questions, restart and a new exam; random questions; the mistakes and bookmark
 * lists; a single ticket; and a topic with resume. The exam's state lives in static fields of
 * ExamActivityFrag (pager, pagerAdapter, tk, mistakes, question_count). page(), answer() and
 * link() read those fields, so they act on the exam started last. Stored progress is checked by
 * reading a fresh Ticket from the database.
 */
package com.calronix.examgibddlight;

import static com.calronix.examgibddlight.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExamTest {
    @Before
    public void setUp() {
        app();
    }

    public static ExamFragment page() {
        // Looks up the fragment the pager adapter registered for the current item, which is the
        // page on screen.
        return (ExamFragment) ExamActivityFrag.pagerAdapter.getRegisteredFragment(ExamActivityFrag.pager.getCurrentItem());
    }

    /** Taps the right answer (or a wrong one) of the question on screen. */
    public static void answer(boolean right) {
        ExamFragment page = page();
        int valid = page.getShownTicket().valid;
        // A wrong choice is 2 when answer 1 is right and 1 otherwise, so it never hits the right
        // row; the row position equals the answer number.
        clickRow(page.answerList, right ? valid : (valid == 1 ? 2 : 1));
    }

    @Test
    public void randomTicketExamFromMainScreen() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.btnExam).performClick();
        ExamActivityFrag exam = follow(main, ExamActivityFrag.class);
        after(200);

        assertEquals(20, ExamActivityFrag.pagerAdapter.getCount());
        assertEquals("Случайный билет", exam.getSupportActionBar().getSubtitle());
        assertEquals("1/20", ExamActivityFrag.exam_progress.getText().toString());
        after(1000);
        // One second after start the clock text begins "19:5", so it counts down.
        assertTrue(ExamActivityFrag.exam_time.getText().toString().startsWith("19:5"));

        answer(true);
        assertEquals(1, ExamActivityFrag.pager.getCurrentItem());
        // The wrong answer keeps the exam on this page and opens the comment panel, as the next
        // checks show.
        answer(false);
        assertEquals(1, ExamActivityFrag.mistakes);
        ExamFragment wrongPage = page();
        assertEquals(View.VISIBLE, wrongPage.commentLayout.getVisibility());
        // Continuing from the comment after a mistake adds five extra questions and changes the
        // subtitle.
        wrongPage.commentButton.performClick();
        idle();
        assertEquals(5, ExamActivityFrag.tk.sampleQuests.size());
        assertEquals("Дополнительные вопросы", exam.getSupportActionBar().getSubtitle());
        for (int i = 0; i < 5; i++) answer(true);
        assertEquals(0, ExamActivityFrag.tk.sampleQuests.size());
        // The five extra questions are answered and joined to the 20, making 25.
        assertEquals(25, ExamActivityFrag.tk.quests.size());
        // Answering right until the result dialog shows covers the rest of the 25.
        while (ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing())
            answer(true);
        int ticket = ExamActivityFrag.tk.ticket;
        Ticket saved = new Ticket(RuntimeEnvironment.getApplication(), ticket, 1);
        assertEquals(1, saved.showTAll);
        assertEquals(1, saved.showTTrue);
        String[] entry = saved.statistics.split(";");
        assertEquals("1", entry[2]);
        // With 25 questions and one mistake, the fourth field holds 24, the right answers.
        assertEquals("24", entry[3]);

        // The neutral button starts the same ticket again, with 20 new unanswered questions and no
        // mistakes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        after(200);
        assertEquals(ticket, ExamActivityFrag.tk.ticket);
        assertEquals(20, ExamActivityFrag.tk.quests.size());
        assertTrue(ExamActivityFrag.tk.quests.stream().allMatch(quest -> quest.status == -1));
        assertEquals(0, ExamActivityFrag.mistakes);
        // Forgets the dialogs shown so far, so the loop below waits for a newly created one.
        ShadowAlertDialog.reset();
        while (ShadowAlertDialog.getLatestAlertDialog() == null) answer(true);
        // The positive button starts another 20-question exam in the same activity, with the
        // answer count back to 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        after(200);
        assertEquals(20, ExamActivityFrag.tk.quests.size());
        assertEquals(0, ExamActivityFrag.question_count);
        assertFalse(exam.isFinishing());
        while (!ShadowAlertDialog.getLatestAlertDialog().isShowing()) answer(true);
        // The latest dialog was the one already clicked, so the loop above waits until a new
        // result is showing; its negative button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(exam.isFinishing());
    }

    @Test
    public void randomQuestionsExamFinishedByAnsweringSavesNoTicket() {
        // With "random" set to 1, finishing the exam stores no ticket result: showTAll stays 0 for
        // tickets 1 to 40.
        setting("random", 1);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.btnExam).performClick();
        follow(main, ExamActivityFrag.class);
        after(200);
        while (!ShadowAlertDialog.getLatestAlertDialog().isShowing()) answer(true);
        for (int ticket = 1; ticket <= 40; ticket++)
            assertEquals(0, new Ticket(RuntimeEnvironment.getApplication(), ticket, 1).showTAll);
    }

    public static ExamActivityFrag exam(int number) {
        // The number picks what the exam holds. The tests here use tickets by number, 41 for
        // mistakes, 42 for bookmarks, and 101 and up for topics.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamActivityFrag.class).putExtra("number", number);
        ExamActivityFrag exam = start(ExamActivityFrag.class, intent);
        after(200);
        return exam;
    }

    public static ArticleSpan link(String tag) {
        android.text.Spanned text = (android.text.Spanned) page().textComment.getText();
        for (ArticleSpan span : text.getSpans(0, text.length(), ArticleSpan.class))
            if (span.tag.equals(tag)) return span;
        // The message includes the comment text, showing which tags it held.
        throw new AssertionError("no link " + tag + " in " + text);
    }

    @Test
    public void mistakesListWorstFirstRightAnswerDropsIt() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Ticket 3 question 4 gets only a right result, so it is not in the mistakes list below.
        new Ticket(context, 3, 4).saveProgress(1, 1, 0, 0, "", "", "", 0, 0);
        Ticket worse = new Ticket(context, 3, 5);
        worse.saveProgress(1, 0, 0, 0, "", "", "", 0, 0);
        Ticket better = new Ticket(context, 2, 7);
        better.saveProgress(1, 1, 0, 0, "", "", "", 0, 0);
        better.showQAll = 1;
        better.showQTrue = 1;
        // Question 7 of ticket 2 gets a right and then a wrong result, with the in-memory counts
        // set to match the first save. It therefore ranks behind 3/5, which has only a wrong one.
        better.saveProgress(1, 0, 0, 0, "", "", "", 0, 0);

        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.btnMistakes).performClick();
        ExamActivityFrag exam = follow(main, ExamActivityFrag.class);
        assertEquals("Ошибки", exam.getSupportActionBar().getTitle());
        assertEquals(2, ExamActivityFrag.tk.quests.size());
        assertEquals(3, page().getShownTicket().ticket);
        assertEquals(5, page().getShownTicket().question);

        // A right answer removes the question from the mistakes queue at once.
        answer(true);
        assertEquals(1, ExamActivityFrag.tk.quests.size());
        assertEquals(2, page().getShownTicket().ticket);
        // The delete item drops the last mistake: its stored counts become equal, the queue
        // empties, the activity finishes and a toast says there are no mistakes.
        shadowOf(exam).clickMenuItem(R.id.menu_del);
        idle();
        assertEquals(0, ExamActivityFrag.tk.quests.size());
        Ticket dropped = new Ticket(context, 2, 7);
        assertEquals(dropped.showQAll, dropped.showQTrue);
        assertTrue(exam.isFinishing());
        assertEquals("Ошибок нет", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // With no mistakes stored, the mistakes exam finishes as soon as it starts.
        ExamActivityFrag again = exam(41);
        assertTrue(again.isFinishing());
    }

    @Test
    public void bookmarkedQuestionsAnswerResumeAndUnmark() {
        exam(1);
        // The pager's context is the exam activity, the same one exam(1) returned.
        ExamActivityFrag first = (ExamActivityFrag) ExamActivityFrag.pager.getContext();
        shadowOf(first).clickMenuItem(R.id.menu_rate);
        answer(true);
        // Question 1 is bookmarked, a right answer moves on, and question 2 is bookmarked too.
        shadowOf(first).clickMenuItem(R.id.menu_rate);
        first.finish();

        MainActivity main = start(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_rate);
        ExamActivityFrag rated = follow(main, ExamActivityFrag.class);
        after(200);
        assertEquals("Избранные вопросы", rated.getSupportActionBar().getTitle());
        assertEquals(2, ExamActivityFrag.tk.quests.size());
        answer(true);
        // Finishing after one answer leaves page 1 as the place that number 42 then offers to
        // resume.
        assertEquals(1, ExamActivityFrag.pager.getCurrentItem());
        rated.finish();

        ExamActivityFrag resumed = exam(42);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Продолжить с сохраненного места?", shadowOf(prompt).getMessage());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        after(200);
        assertEquals(1, ExamActivityFrag.pager.getCurrentItem());
        shadowOf(resumed).clickMenuItem(R.id.menu_del);
        idle();
        // Two deletes remove both bookmarks; with none left the exam finishes and shows a toast.
        shadowOf(resumed).clickMenuItem(R.id.menu_del);
        idle();
        assertEquals(0, new Ticket(RuntimeEnvironment.getApplication(), 1, 1).rate);
        assertTrue(resumed.isFinishing());
        assertEquals("Избранных вопросов нет", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneTicketExamSavesItsResult() {
        ExamActivityFrag exam = exam(7);
        assertEquals("Билет №7", exam.getSupportActionBar().getSubtitle());
        answer(true);
        ExamActivityFrag.pager.setCurrentItem(0);
        idle();
        // Answering the first page again, even wrongly, changes neither the count nor the
        // mistakes.
        answer(false);
        assertEquals(1, ExamActivityFrag.question_count);
        assertEquals(0, ExamActivityFrag.mistakes);
        ExamActivityFrag.pager.setCurrentItem(1);
        idle();
        // Pages 2 to 17 are answered right, then pages 18 to 20 wrong: 1 + 16 + 3 covers all 20
        // questions.
        for (int i = 1; i < 17; i++) answer(true);
        for (int i = 0; i < 3; i++) {
            answer(false);
            // After a wrong answer the page waits on the comment; the button moves on.
            page().commentButton.performClick();
            idle();
        }
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        assertEquals("Экзамен не сдан", ((Results) result.getListView().getAdapter().getItem(0)).title2);
        Ticket saved = new Ticket(RuntimeEnvironment.getApplication(), 7, 1);
        assertEquals(1, saved.showTAll);
        assertEquals(0, saved.showTTrue);
        // One result is stored with showTTrue 0, and the statistics hold the 3 mistakes.
        assertEquals("3", saved.statistics.split(";")[2]);
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(exam.isFinishing());
    }

    @Test
    public void topicExamResumesSavedAnswersAndColoursTheTopic() {
        ExamActivityFrag exam = exam(101);
        assertEquals("п.1 Общие положения", exam.getSupportActionBar().getSubtitle());
        int size = ExamActivityFrag.tk.quests.size();
        assertTrue(size >= 20);
        answer(true);
        answer(false);
        page().commentButton.performClick();
        idle();
        // Jumping to the last question leaves the ones between unanswered.
        ExamActivityFrag.pager.setCurrentItem(size - 1);
        idle();
        answer(true);
        exam.finish();

        ExamActivityFrag resumed = exam(101);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        after(200);
        // Resume lands on index 2, the first question after the two answered at the start.
        assertEquals(2, ExamActivityFrag.pager.getCurrentItem());
        assertEquals(1, ExamActivityFrag.tk.quests.get(0).status);
        assertEquals(0, ExamActivityFrag.tk.quests.get(1).status);
        assertEquals(1, ExamActivityFrag.tk.quests.get(size - 1).status);
        assertEquals(1, ExamActivityFrag.mistakes);
        while (ExamActivityFrag.tk.quests.stream().anyMatch(quest -> quest.status == -1)) answer(true);
        // Answering every open question completes the topic and stores its result under
        // "topic_result_new1".
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getInt("topic_result_new1", -1));
        resumed.finish();

        TopicActivity topics = start(TopicActivity.class);
        ListView list = (ListView) topics.findViewById(R.id.listTopics);
        shadowOf(list).populateItems();
        // Child 3 of the list is the row of topic 1, drawn red after this result.
        android.widget.TextView row = list.getChildAt(3).findViewById(R.id.item_ticket);
        assertEquals("п.1 Общие положения", row.getText().toString());
        assertEquals(android.graphics.Color.RED, row.getCurrentTextColor());
    }
}

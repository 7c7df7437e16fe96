/*
 * Drives ticket exams through ExamTest's helpers and checks what the settings and menu change.
 * That covers answer colours, double tap, the comment panel and its links, bookmarks, an early end
 * on mistakes, the leave prompt, answer shuffling, answer layout and the picture swap. Each test
 * sets its settings before it starts the exam.
 */
package com.calronix.examgibddlight;

import static com.calronix.examgibddlight.ExamTest.*;
import static com.calronix.examgibddlight.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AnswerAdapter;

/** What the user can do while an exam runs, and the settings that change it. */
@RunWith(RobolectricTestRunner.class)
public class ExamOptionsTest {
    @Before
    public void setUp() {
        app();
    }

    @Test
    public void answerRowsShowRightAndWrongInColour() {
        setting("comm", 0);
        exam(1);
        ExamFragment first = page();
        answer(false);
        // Going back to the first page shows the answer that was just given.
        ExamActivityFrag.pager.setCurrentItem(0);
        idle();
        int valid = first.getShownTicket().valid;
        // The same wrong choice answer(false) made: 2 when answer 1 is right, else 1.
        int chosen = valid == 1 ? 2 : 1;
        // Position n of the answer list holds answer n, which answer() also relies on when
        // clicking.
        View right = first.answerList.getAdapter().getView(valid, null, first.answerList);
        View wrong = first.answerList.getAdapter().getView(chosen, null, first.answerList);
        assertEquals(AnswerAdapter.COLOR_RIGHT, ((android.graphics.drawable.ColorDrawable) right.getBackground()).getColor());
        assertEquals(AnswerAdapter.COLOR_WRONG, ((android.graphics.drawable.ColorDrawable) wrong.getBackground()).getColor());
    }

    @Test
    public void doubleTapAnswersOnTheSecondTap() {
        setting("dblclick", 1);
        exam(2);
        ExamFragment first = page();
        clickRow(first.answerList, first.getShownTicket().valid);
        // With "dblclick" on, the first tap counts nothing and the second answers and moves to the
        // next page.
        assertEquals(0, ExamActivityFrag.question_count);
        clickRow(first.answerList, first.getShownTicket().valid);
        assertEquals(1, ExamActivityFrag.question_count);
        assertEquals(1, ExamActivityFrag.pager.getCurrentItem());
    }

    @Test
    public void commentPanelLinksAndMoreInformation() {
        ExamActivityFrag exam = exam(4);
        ExamActivityFrag.pager.setCurrentItem(3);
        idle();
        // The panel is opened from the menu on question 4 before any answer.
        shadowOf(exam).clickMenuItem(R.id.menu_comm);
        ExamFragment page = page();
        assertEquals(View.VISIBLE, page.commentLayout.getVisibility());
        assertTrue(page.textComment.getText().toString().contains("Дополнительная информация(+)"));
        // This span came from the fragment constructor, so the click rewrites the page's own
        // comment text.
        link("myhref_1").onClick(page.textComment);
        assertTrue(page.textComment.getText().toString().contains("Дополнительные сведения-заглушка к вопросу 4 билета 4."));

        ExamActivityFrag.pager.setCurrentItem(0);
        idle();
        answer(false);
        // page() is read again, since the comment shown now belongs to the answered first page.
        // The tag becomes "pdd1.html#1.2" by the split at ".html_".
        link("myhref_pdd1.html_1.2").onClick(page().textComment);
        Intent rules = shadowOf(exam).getNextStartedActivity();
        assertEquals(PDDActivity.class.getName(), rules.getComponent().getClassName());
        assertEquals("pdd1.html#1.2", rules.getStringExtra("tag"));
    }

    @Test
    public void bookmarkToggleFromTheMenu() {
        ExamActivityFrag exam = exam(5);
        // The menu item toggles, so two clicks leave question 1 of ticket 5 unmarked again.
        shadowOf(exam).clickMenuItem(R.id.menu_rate);
        assertEquals(1, new Ticket(RuntimeEnvironment.getApplication(), 5, 1).rate);
        shadowOf(exam).clickMenuItem(R.id.menu_rate);
        assertEquals(0, new Ticket(RuntimeEnvironment.getApplication(), 5, 1).rate);
    }

    @Test
    public void tooManyMistakesEndTheExamEarly() {
        setting("exiterror", 1);
        setting("comm", 0);
        exam(6);
        // With "exiterror" on, the third wrong answer ends the exam and shows the result before
        // the rest are answered.
        for (int i = 0; i < 3; i++) answer(false);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(result.isShowing());
        // The third ';'-separated field of the saved statistics holds 3, one for each wrong
        // answer.
        assertEquals("3", new Ticket(RuntimeEnvironment.getApplication(), 6, 1).statistics.split(";")[2]);
    }

    @Test
    public void leavingAskForConfirmationOnlyWhenSet() {
        ExamActivityFrag asked = exam(8);
        asked.onBackPressed();
        assertEquals("Прервать экзамен?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(asked.isFinishing());
        // The prompt leaves the activity running, so it is finished by hand before the next exam
        // starts.
        asked.finish();

        // With "exit" set to 0, back finishes the exam without asking.
        setting("exit", 0);
        ExamActivityFrag plain = exam(8);
        plain.onBackPressed();
        assertTrue(plain.isFinishing());
    }

    @Test
    public void shuffledAnswersKeepTheRightOne() {
        exam(9);
        Ticket shown = page().getShownTicket();
        Ticket stored = new Ticket(RuntimeEnvironment.getApplication(), 9, 1);
        String[] shownAnswers = {shown.answer1, shown.answer2, shown.answer3, shown.answer4, shown.answer5};
        String[] storedAnswers = {stored.answer1, stored.answer2, stored.answer3, stored.answer4, stored.answer5};
        // Compared by text: the shown order may differ, but the right answer's text is the stored
        // one.
        assertEquals(storedAnswers[stored.valid - 1], shownAnswers[shown.valid - 1]);
        TextView text = page().answerList.getAdapter().getView(shown.valid, null, page().answerList).findViewById(R.id.item_answer2);
        assertEquals(storedAnswers[stored.valid - 1], text.getText().toString());
    }

    @Test
    public void answersBelowTheQuestionSetting() {
        setting("answ", 2);
        exam(10);
        // With "answ" set to 2 the answer list wraps its content.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, page().answerList.getLayoutParams().height);
    }

    @Test
    public void pictureToggleAndFullScreen() {
        setting("imagereplace", 1);
        ExamActivityFrag exam = exam(11);
        ExamActivityFrag.pager.setCurrentItem(2);
        idle();
        ExamFragment page = page();
        assertEquals(View.VISIBLE, page.questionImage.getVisibility());
        assertEquals(View.VISIBLE, page.replaceImageButton.getVisibility());
        page.questionImage.performClick();
        Intent full = shadowOf(exam).getNextStartedActivity();
        assertEquals("pic_orig", full.getStringExtra("src"));
        page.replaceImageButton.performClick();
        idle();
        // The replace button stores 1 under "pict", and the page then opens "pic_alt" instead of
        // "pic_orig".
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).getInt("pict", 0));
        // page() is read again, since the page may be rebuilt after the swap.
        page().questionImage.performClick();
        assertEquals("pic_alt", shadowOf(exam).getNextStartedActivity().getStringExtra("src"));
    }
}

/*
 * Opens EducationActivity under Robolectric in its three ways: by ticket number, by topic number,
 * and by lists of ticket and question numbers. It checks the rows its adapter builds: numbering,
 * the framed right answer, the expandable comment, bookmarking, the picture and resuming a saved
 * place. Rows come straight from the adapter, so the ListView need not lay out its children.
 */
package com.calronix.examgibddlight;

import static com.calronix.examgibddlight.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EducationTest {
    public Context context;

    @Before
    public void setUp() {
        context = app();
    }

    public EducationActivity education(Intent intent) {
        EducationActivity education = start(EducationActivity.class, intent);
        // Waits through Screens.after(200) so the list is filled before it is read.
        after(200);
        return education;
    }

    public View row(EducationActivity education, int position) {
        // A null convertView asks the adapter for a new row rather than a recycled one.
        return education.adapter.getView(position, null, education.listView);
    }

    @Test
    public void ticketQuestionsWithRightAnswerFramedAndBookmark() {
        EducationActivity education = education(new Intent(context, EducationActivity.class).putExtra("number", 4));
        assertEquals(20, education.listView.getAdapter().getCount());
        // Position 3 is the fourth question, so its header reads question №4.
        View row = row(education, 3);
        assertEquals("Билет №4 вопрос №4", ((TextView) row.findViewById(R.id.textNumberEdu)).getText().toString());
        Ticket ticket = education.adapter.data[3];
        int[] layouts = {R.id.layoutAnswer1, R.id.layoutAnswer2, R.id.layoutAnswer3, R.id.layoutAnswer4, R.id.layoutAnswer5};
        // Only the right answer's layout has a background that is not a ColorDrawable. Index 1
        // when answer 1 is right, else 0, always picks a wrong one.
        assertFalse(row.findViewById(layouts[ticket.valid - 1]).getBackground() instanceof android.graphics.drawable.ColorDrawable);
        assertTrue(row.findViewById(layouts[ticket.valid == 1 ? 1 : 0]).getBackground() instanceof android.graphics.drawable.ColorDrawable);

        TextView comment = (TextView) row.findViewById(R.id.textCommentEdu);
        Spanned text = (Spanned) comment.getText();
        // The span was made by the adapter constructor, so the click writes comment2 into the
        // ticket's comment rather than into an exam page.
        text.getSpans(0, text.length(), ArticleSpan.class)[0].onClick(comment);
        assertTrue(ticket.comment.contains("Дополнительные сведения-заглушка к вопросу 4 билета 4."));

        row.findViewById(R.id.btnRate).performClick();
        // A fresh Ticket reads the stored row, so this proves the bookmark reached the database.
        assertEquals(1, new Ticket(context, 4, 4).rate);

        View picture = row(education, 2).findViewById(R.id.imgQuestionEdu);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        // The third question has a picture; tapping it starts another activity with "pic_orig" as
        // its source.
        assertEquals("pic_orig", shadowOf(education).getNextStartedActivity().getStringExtra("src"));
    }

    @Test
    public void topicQuestionsAndSavedPlace() {
        EducationActivity education = education(new Intent(context, EducationActivity.class).putExtra("number", 105));
        assertEquals("п.6 Сигналы светофора и регулировщика", education.getSupportActionBar().getSubtitle());
        assertTrue(education.listView.getAdapter().getCount() >= 20);
        // Setting the position and calling onPause by hand stores place 7 for topic 105.
        education.scrollPosition = 7;
        education.onPause();

        EducationActivity again = education(new Intent(context, EducationActivity.class).putExtra("number", 105));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Продолжить с сохраненного места?", shadowOf(prompt).getMessage());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        after(200);
        assertEquals(7, again.listView.getSelectedItemPosition());

        // Recreating right after create checks that the first, replaced instance is never given a
        // listView.
        ActivityController<EducationActivity> rotated = Robolectric.buildActivity(EducationActivity.class, again.getIntent()).create();
        EducationActivity loading = rotated.get();
        rotated.recreate();
        after(200);
        assertNull(loading.listView);
    }

    @Test
    public void mistakesOfAFinishedExam() {
        // The two lists pair up by index into (3, 2) and (9, 14), so row 1 shows ticket 9 question
        // 14.
        Intent intent = new Intent(context, EducationActivity.class)
                .putIntegerArrayListExtra("tickets", new ArrayList<>(Arrays.asList(3, 9)))
                .putIntegerArrayListExtra("questions", new ArrayList<>(Arrays.asList(2, 14)));
        EducationActivity education = education(intent);
        assertEquals("Ошибки", education.getSupportActionBar().getSubtitle());
        assertEquals(2, education.listView.getAdapter().getCount());
        assertEquals("Билет №9 вопрос №14", ((TextView) row(education, 1).findViewById(R.id.textNumberEdu)).getText().toString());
        // An adapter given null data still reports one row.
        assertEquals(1, new EducationAdapter(education, R.layout.list_item_education, null).getCount());
    }
}

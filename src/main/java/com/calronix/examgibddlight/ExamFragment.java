/*
 * Shows one exam question of a ticket on a pager page and drives the exam from that page.
 * onCreateView inflates a layout chosen by the static Settings values, and showQuestion builds the
 * answer list from the Ticket passed in the arguments. onItemClick records a tapped answer in the
 * question lists held in static fields of ExamActivityFrag, updates the mistake counter and writes
 * state to SharedPreferences. It then either opens the comment panel or moves on through
 * goToUnanswered, showAdditionalQuestions, updateMistakesAndNext, saveTopicAndNext or
 * goToNextOrFinish. The host activity must implement onSomeEventListener so that timers can be
 * restarted, and finishExam works out the time spent, saves the result and shows dialog 1.
 */
package com.calronix.examgibddlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.XMLReader;

import unnamed.AnswerAdapter;

public class ExamFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Name of the SharedPreferences file that every read and write in this class opens in
     * MODE_PRIVATE, including the picture mode, topic positions, mistake lists and saved answers.
     */
    public static final String APP_PREFERENCES = "settings";
    /**
     * onAttach replaces this with the attached activity; the tag handlers and some toasts read it
     * after that point.
     */
    public Context context = getActivity();
    /**
     * Rebuilt on every showQuestion call with one map per non-empty answer. Key "1" is the answer
     * number, "2" the answer text, "3" the question status if this answer is the saved selected
     * one and "-1" otherwise, and "4" the number of the correct answer.
     */
    public ArrayList<HashMap<String, String>> answerItems;
    /**
     * Holds only the map built most recently in showQuestion; each answer creates a new map before
     * it is added to answerItems.
     */
    public HashMap<String, String> currentAnswer;
    public ListView answerList;
    public TextView questionText, textComment, numberView, ticketText;
    public ScrollView questionScroll;
    public ImageView questionImage, commentImage;
    public ImageButton replaceImageButton;
    public Html.ImageGetter htmlImageGetter;
    public SharedPreferences preferences;
    public Html.TagHandler htmlTagHandler;
    /**
     * The answer row tapped last. onItemClick resets its background and padding before it
     * highlights a new row, and in double-tap mode compares the new tap against it to decide
     * whether to commit the answer.
     */
    public View selectedItemView;
    public RelativeLayout commentLayout;
    public Button commentButton;
    /**
     * HTML source for the comment panel. showCommentContent rebuilds it with only the correct
     * answer, and a wrong answer in onItemClick rebuilds it with the chosen answer struck through
     * as well.
     */
    public String fullComment;
    public ActionBarActivity mActivity;
    /**
     * Set by showCommentContent. While it is true, the comment button only closes the panel and
     * scrolls, instead of moving to another question, and then clears it.
     */
    public boolean showingComment = false;

    //KEYS
    private static final String INDEX = "index", NUMBER = "number", TICKET = "ticket";

    /**
     * The framework recreates fragments through this public no-argument constructor, so all
     * per-page data travels in the arguments bundle set by newInstance rather than in constructor
     * parameters.
     */
    public ExamFragment() {
    }

    /**
     * Stores the page position, the exam mode number and the ticket in the arguments.
     * getShownIndex later subtracts 1 from the index, so an index of 1 maps to list position 0.
     */
    public static ExamFragment newInstance(Context context, int index, int number, Ticket ticket) {
        ExamFragment exam = new ExamFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(INDEX, index);
        bundle.putInt(NUMBER, number);
        bundle.putParcelable(TICKET, ticket);
        exam.setArguments(bundle);
        return exam;
    }

    /**
     * The mode number from the arguments, or 0 when there are none. Callers compare it with 40 and
     * 100 and build preference keys from it, including getNumber() - 100 for the topic_result
     * keys.
     */
    public int getNumber() {
        return getArguments() != null ? getArguments().getInt(NUMBER, 0) : 0;
    }

    /**
     * Converts the stored index into a list position. For example, an index of 3 gives position 2,
     * and a fragment without arguments gives -1.
     */
    public int getShownIndex() {
        return getArguments() != null ? getArguments().getInt(INDEX, 0) - 1 : -1;
    }

    /**
     * Reads the Ticket from the arguments on every call, and returns null when there are no
     * arguments; the methods below call it many times rather than caching it.
     */
    public Ticket getShownTicket() {
        return getArguments() != null ? (Ticket) getArguments().getParcelable(TICKET) : null;
    }
    //Listener to interact with fragment

    public onSomeEventListener listener;

    /**
     * The host's callbacks to start the countdowns again. Both take the remaining time in
     * milliseconds: the first one for the main timer, the second one for the timer of the
     * additional questions.
     */
    public interface onSomeEventListener {
        void showTimerFromFragment(int time);
        void showTimer2FromFragment(int time);
    }


    /**
     * Keeps the activity in three forms: as mActivity for preferences, assets and dialogs, as
     * context for spans and toasts, and as the timer listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast is not wrapped, so a host that is not an ActionBarActivity fails here with a
        // plain ClassCastException.
        mActivity = (ActionBarActivity) activity;
        context = activity;
        try {
            // A host without onSomeEventListener fails at attach time with a message naming the
            // activity, instead of failing later at the first timer callback.
            listener = (onSomeEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSomeEventListener");
        }
    }

    /**
     * Lifecycle overrides with only the super call; the fragment saves no state and frees nothing
     * itself, because the exam state lives in ExamActivityFrag.
     */
    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Inflates the page, looks up every view field and sets the text sizes, and only then calls
     * showQuestion, which fills those fields. Calling showQuestion earlier would reach views that
     * have not been assigned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // answersLayout == 1 picks the activity_exam layouts, and any other value picks the
        // _bottom ones. theme == 1 selects the layouts without the _d suffix, and the same
        // value selects bg_white and the light colours elsewhere in this class.
        View v = inflater.inflate((Settings.answersLayout == 1) ? ((Settings.theme == 1) ? R.layout.activity_exam : R.layout.activity_exam_d) : ((Settings.theme == 1) ? R.layout.activity_exam_bottom : R.layout.activity_exam_bottom_d), container, false);

        answerList = (ListView) v.findViewById(R.id.listAnswerEdu);
        commentLayout = (RelativeLayout) v.findViewById(R.id.layoutComment);
        commentButton = (Button) v.findViewById(R.id.buttonComment);
        // Taps on the comment button, the question image and the replace button all go to onClick,
        // which tells them apart by view id.
        commentButton.setOnClickListener(this);
        answerList.setOnItemClickListener(this);
        // The header is added as not selectable, so it takes list position 0 and the answer rows
        // start at position 1. onItemClick relies on this when it compares the correct answer
        // number with the tapped row position.
        LinearLayout header = (LinearLayout) inflater.inflate((Settings.theme == 1) ? R.layout.listview_header : R.layout.listview_header_d, null);
        answerList.addHeaderView(header, null, false);

        questionText = (TextView) v.findViewById(R.id.textQuestionEdu);
        questionImage = (ImageView) v.findViewById(R.id.imgQuestionEdu);
        replaceImageButton = (ImageButton) v.findViewById(R.id.btnImageReplace);

        // Only theme == 2 swaps the comment button icon; other values keep the layout's icon.
        if (Settings.theme == 2) {
            Drawable drawable = getResources().getDrawable(R.drawable.ok_d);
            commentButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        commentImage = (ImageView) v.findViewById(R.id.imageComment);
        textComment = (TextView) v.findViewById(R.id.textComment);
        ticketText = (TextView) v.findViewById(R.id.textComment1);
        numberView = (TextView) v.findViewById(R.id.numberComment);
        questionScroll = (ScrollView) v.findViewById(R.id.question_tip_scroll);

        // The question image opens a full-screen view, and the replace button switches between the
        // two picture sets; both are handled in onClick.
        questionImage.setOnClickListener(this);
        questionImage.setClickable(true);
        replaceImageButton.setOnClickListener(this);
        replaceImageButton.setClickable(true);

        // fontSize values 1 to 4 map to 18, 22, 24 and 27 sp on the four text views, and any other
        // value keeps the sizes from the layout. showQuestion picks answer row layouts by the same
        // setting.
        switch (Settings.fontSize) {
            case 1:
                numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                ticketText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                break;
            case 2:
                numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                textComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                ticketText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                break;
            case 3:
                numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                textComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                ticketText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                break;
            case 4:
                numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                textComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                ticketText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
                break;
        }

        showQuestion();

        return v;
    }

    @Override
    public void onClick(View v) {
        // Three sources reach here: the comment button, which closes the panel and continues the
        // exam, the question image, which opens it full screen, and the replace button, which
        // switches the picture set.
        switch (v.getId()) {
            case R.id.buttonComment:
                commentLayout.setVisibility(View.INVISIBLE);
                // Restarts the countdown stopped when the panel opened, but only when exam_time
                // exists, the mode is not 41 or 42 and it is below 100. For example, min_left 12
                // and sec_left 30 give (720 + 30) * 1000 = 750000 ms to the main timer, and while
                // additional questions are loaded min_left2 and sec_left2 feed the second timer
                // instead.
                if (ExamActivityFrag.exam_time != null) {
                    if (ExamActivityFrag.number != 41 && ExamActivityFrag.number != 42 && ExamActivityFrag.number < 100) {
                        try {
                            if (ExamActivityFrag.tk.sampleQuests.size() == 0)
                                listener.showTimerFromFragment((ExamActivityFrag.min_left * 60 + ExamActivityFrag.sec_left) * 1000);
                            else
                                listener.showTimer2FromFragment((ExamActivityFrag.min_left2 * 60 + ExamActivityFrag.sec_left2) * 1000);

                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

                // A panel opened through showCommentContent only closes and scrolls back to the
                // comment. A panel opened after a wrong answer continues the exam in the else
                // branch.
                if (showingComment) {
                    commentLayout.setVisibility(View.INVISIBLE);
                    questionScroll.requestChildFocus(null, textComment);
                    scrollToComment(0, textComment.getTop());
                    showingComment = false;
                } else {
                    // Continues in the same way as onItemClick does after a wrong answer with
                    // comments off: below 100 it shows additional questions or the next unanswered
                    // one, from 100 up it updates mistakes, mode 42 saves the topic position and
                    // mode 41 moves to the next question or finishes.
                    if (ExamActivityFrag.number != 41 && ExamActivityFrag.number != 42) {
                        if (getNumber() < 100) {
                            if (Settings.newRegulations != 0 && ExamActivityFrag.showExtraQuestions)
                                showAdditionalQuestions();
                            else goToUnanswered(true, getShownIndex());
                        } else {
                            updateMistakesAndNext();
                        }
                    } else if (ExamActivityFrag.number == 42) {
                        saveTopicAndNext();
                    } else {
                        goToNextOrFinish();
                    }
                }
                // Re-enables the items disabled while the panel was open; deleteMenuItem may be absent.
                ExamActivityFrag.commentMenuItem.setEnabled(true);
                if (ExamActivityFrag.deleteMenuItem != null)
                    ExamActivityFrag.deleteMenuItem.setEnabled(true);

                break;

            case R.id.imgQuestionEdu:
                // The full-screen source follows the same rule as the inline image. Category 3
                // uses imageAlt or imageOrig depending on pictureMode, and every other category
                // uses imageOrigCd.
                Intent i = new Intent(mActivity, FullScreenActivity.class);
                String src;
                if (Settings.pictureMode != 0) {
                    if (Settings.category == 3) src = getShownTicket().imageAlt;
                    else src = getShownTicket().imageOrigCd;
                } else {
                    if (Settings.category == 3) src = getShownTicket().imageOrig;
                    else src = getShownTicket().imageOrigCd;
                }
                i.putExtra("src", src);
                startActivity(i);
                break;
            case R.id.btnImageReplace:
                // Switches pictureMode between 0 and 1, so any nonzero value becomes 0, and saves
                // it under "pict". The pager adapter is then notified so that the pages are built
                // again with the other picture set.
                preferences = mActivity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                if (Settings.pictureMode == 0) {
                    editor.putInt("pict", 1);
                    Settings.pictureMode = 1;
                } else {
                    editor.putInt("pict", 0);
                    Settings.pictureMode = 0;
                }
                editor.apply();

                ExamActivityFrag.pagerAdapter.notifyDataSetChanged(); // Обновим фрагменты
                break;
        }
    }

    /**
     * Saves the shown list position as the resume point of the topic and then moves on. The key
     * depends on the category: for example, category 3 with number 42 at position 4 writes
     * "topic_new42" = 4, and categories other than 1, 3 and 4 use "topic_cd".
     */
    public void saveTopicAndNext() {
        preferences = mActivity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor newEditor = preferences.edit();

        if (Settings.category == 1)
            newEditor.putInt("topic" + ExamActivityFrag.number, getShownIndex());
        else if (Settings.category == 3)
            newEditor.putInt("topic_new" + ExamActivityFrag.number, getShownIndex());
        else if (Settings.category == 4)
            newEditor.putInt("topic_cd_new" + ExamActivityFrag.number, getShownIndex());
        else
            newEditor.putInt("topic_cd" + ExamActivityFrag.number, getShownIndex());
        newEditor.apply();

        // The list is checked only after goToUnanswered has acted, so an empty list leads back out
        // of the activity with the no_rate toast.
        goToUnanswered(true, getShownIndex());
        if (ExamActivityFrag.tk.quests.size() == 0) {
            mActivity.onBackPressed();
            Toast.makeText(context.getApplicationContext(), R.string.no_rate, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes the mistake counter, saves the topic position and moves on. The colour checks run
     * in order, and the last match wins: 0 mistakes, then 1 to 2, then more than 2 or any mistake
     * in the additional questions. So 1 mistake with extraMistake set shows in the third colour.
     */
    public void updateMistakesAndNext() {

        if (ExamActivityFrag.mistakes == 0) {
            ExamActivityFrag.exam_mistakes.setTextColor(Color.parseColor((Settings.theme == 1) ? "#1C9914" : "#6a9892"));
        }
        if (ExamActivityFrag.mistakes <= 2 && ExamActivityFrag.mistakes != 0) {
            ExamActivityFrag.exam_mistakes.setTextColor((Settings.theme == 1) ? Color.BLUE : Color.parseColor("#6A71B4"));
        }
        if (ExamActivityFrag.mistakes > 2 || ExamActivityFrag.extraMistake) {
            ExamActivityFrag.exam_mistakes.setTextColor((Settings.theme == 1) ? Color.RED : Color.parseColor("#D84E4B"));
        }

        // The counter text has the form " (3) ", with a space on each side.
        ExamActivityFrag.exam_mistakes.setText(" (" + ExamActivityFrag.mistakes + ") ");

        // The same topic key scheme as in saveTopicAndNext, keyed by the mode number, stores the
        // current position before the move.
        preferences = mActivity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor newEditor = preferences.edit();

        if (Settings.category == 1)
            newEditor.putInt("topic" + ExamActivityFrag.number, getShownIndex());
        else if (Settings.category == 3)
            newEditor.putInt("topic_new" + ExamActivityFrag.number, getShownIndex());
        else if (Settings.category == 4) {
            newEditor.putInt("topic_cd_new" + ExamActivityFrag.number, getShownIndex());
        } else
            newEditor.putInt("topic_cd" + ExamActivityFrag.number, getShownIndex());
        newEditor.apply();

        goToUnanswered(true, getShownIndex());
    }

    /**
     * Moves the pager to the next question with status -1, searching the additional list while it
     * is non-empty and the main list otherwise. The search runs from position to the end and then
     * wraps from 0 up to position. For example, with statuses [1, -1, 0, 1, 1] and position 3, the
     * forward pass finds nothing and the wrap finds index 1.
     */
    public void goToUnanswered(boolean refresh, int position) {
        // The early exit applies only with exitErrorMode 1 in modes up to 40. More than 2
        // mistakes, or any mistake in the additional questions, stops both timers and finishes the
        // exam at once, without searching.
        if (Settings.exitErrorMode == 1 && getNumber() <= 40 && (ExamActivityFrag.mistakes > 2 || ExamActivityFrag.extraMistake)) {
            if (ExamActivityFrag.timer != null)
                ExamActivityFrag.timer.cancel();
            if (ExamActivityFrag.timer2 != null)
                ExamActivityFrag.timer2.cancel();

            finishExam();
            return;
        }
        // -1 means that no unanswered question was found in either pass.
        int nextUnanswered = -1;
        if (ExamActivityFrag.tk.sampleQuests.size() == 0) {
            for (int i = position; i <= ExamActivityFrag.tk.quests.size() - 1; i++)
                if (ExamActivityFrag.tk.quests.get(i).status == -1) {
                    nextUnanswered = i;
                    break;
                }
            if (nextUnanswered == -1) {
                for (int i = 0; i <= position; i++)
                    if (ExamActivityFrag.tk.quests.get(i).status == -1) {
                        nextUnanswered = i;
                        break;
                    }
            }
        } else {
            for (int i = position; i <= ExamActivityFrag.tk.sampleQuests.size() - 1; i++)
                if (ExamActivityFrag.tk.sampleQuests.get(i).status == -1) {
                    nextUnanswered = i;
                    break;
                }
            if (nextUnanswered == -1) {
                for (int i = 0; i <= position; i++)
                    if (ExamActivityFrag.tk.sampleQuests.get(i).status == -1) {
                        nextUnanswered = i;
                        break;
                    }
            }
        }
        if (nextUnanswered != -1) {
            // refresh redraws this fragment's own views through showQuestion after the pager has
            // moved.
            ExamActivityFrag.pager.setCurrentItem(nextUnanswered);
            if (refresh) showQuestion();
        } else {
            // With nothing left unanswered there are three outcomes. The main list in any mode
            // other than 41 or 42 finishes the exam. Modes 41 and 42 start the list over. A
            // finished additional block is merged back into the main list.
            if (ExamActivityFrag.tk.sampleQuests.size() == 0 && ExamActivityFrag.number != 41 && ExamActivityFrag.number != 42)
                finishExam();
            else if (ExamActivityFrag.tk.sampleQuests.size() == 0 && (ExamActivityFrag.number == 41 || ExamActivityFrag.number == 42)) {
                // Starting over marks every question unanswered and sets the mistake count back to
                // 0 before anything is saved, so the stored result below is that count of 0.
                for (int i = 0; i < ExamActivityFrag.tk.quests.size(); i++) ExamActivityFrag.tk.quests.get(i).status = -1;
                ExamActivityFrag.mistakes = 0;

                // Mode 42 also clears its stored progress: "MyQuest<number>_<i>" = -1 for each
                // question, the mistake list size 0, the topic position 0, and the result under
                // "topic_result" plus getNumber() - 100, in the key variant of the current
                // category.
                if (ExamActivityFrag.number == 42) {
                    preferences = mActivity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor newEditor = preferences.edit();

                    for (int i = 0; i < ExamActivityFrag.tk.quests.size(); i++) {
                        if (Settings.category == 1)
                            newEditor.putInt("MyQuest" + ExamActivityFrag.number + "_" + i, -1);
                        else if (Settings.category == 3)
                            newEditor.putInt("MyQuest_new" + ExamActivityFrag.number + "_" + i, -1);
                        else if (Settings.category == 4)
                            newEditor.putInt("MyQuest_cd_new" + ExamActivityFrag.number + "_" + i, -1);
                        else newEditor.putInt("MyQuest_cd" + ExamActivityFrag.number + "_" + i, -1);
                    }
                    if (Settings.category == 1) newEditor.putInt("MyArraySize" + ExamActivityFrag.number, 0);
                    else if (Settings.category == 3)
                        newEditor.putInt("MyArraySize_new" + ExamActivityFrag.number, 0);
                    else if (Settings.category == 4)
                        newEditor.putInt("MyArraySize_cd_new" + ExamActivityFrag.number, 0);
                    else newEditor.putInt("MyArraySize_cd" + ExamActivityFrag.number, 0);

                    if (Settings.category == 1) newEditor.putInt("topic" + ExamActivityFrag.number, 0);
                    else if (Settings.category == 3)
                        newEditor.putInt("topic_new" + ExamActivityFrag.number, 0);
                    else if (Settings.category == 4)
                        newEditor.putInt("topic_cd_new" + ExamActivityFrag.number, 0);
                    else newEditor.putInt("topic_cd" + ExamActivityFrag.number, 0);

                    if (Settings.category == 1)
                        newEditor.putInt("topic_result" + (getNumber() - 100), ExamActivityFrag.mistakes);
                    else if (Settings.category == 3)
                        newEditor.putInt("topic_result_new" + (getNumber() - 100), ExamActivityFrag.mistakes);
                    else if (Settings.category == 4)
                        newEditor.putInt("topic_result_cd_new" + (getNumber() - 100), ExamActivityFrag.mistakes);
                    else
                        newEditor.putInt("topic_result_cd" + (getNumber() - 100), ExamActivityFrag.mistakes);
                    newEditor.apply();

                    // The in-memory mistake lists are emptied to match the stored size of 0
                    // written above.
                    ExamActivityFrag.mistakeTickets.clear();
                    ExamActivityFrag.mistakeQuestions.clear();
                }


                // The colours are worked out again after the reset. With 0 mistakes the counter
                // turns green, unless extraMistake is still set, in which case the last check
                // makes it red.
                ExamActivityFrag.exam_mistakes.setText(" (" + ExamActivityFrag.mistakes + ") ");
                if (ExamActivityFrag.mistakes == 0)
                    ExamActivityFrag.exam_mistakes.setTextColor(Color.parseColor((Settings.theme == 1) ? "#1C9914" : "#6a9892"));
                if (ExamActivityFrag.mistakes <= 2 && ExamActivityFrag.mistakes != 0)
                    ExamActivityFrag.exam_mistakes.setTextColor((Settings.theme == 1) ? Color.BLUE : Color.parseColor("#6A71B4"));
                if (ExamActivityFrag.mistakes > 2 || ExamActivityFrag.extraMistake)
                    ExamActivityFrag.exam_mistakes.setTextColor((Settings.theme == 1) ? Color.RED : Color.parseColor("#D84E4B"));
                ExamActivityFrag.pagerAdapter.notifyDataSetChanged();
                // Every status is now -1, so this second pass from 0 lands on the first question
                // without redrawing, provided the list is not empty.
                goToUnanswered(false, 0);
            } else {
                // Дополнительные вопросы пройдены: возвращаем их в общий список после вопроса, с которого начали
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Activity.runOnUiThread runs the runnable at once when called on the UI
                        // thread. So the merge and the clear are already done when the pager moves
                        // below. Example: lastShownIndex 9 puts the additional questions at index
                        // 10 onward.
                        ExamActivityFrag.tk.quests.addAll(ExamActivityFrag.lastShownIndex + 1, ExamActivityFrag.tk.sampleQuests);
                        ExamActivityFrag.tk.sampleQuests.clear();
                        ExamActivityFrag.pagerAdapter.notifyDataSetChanged();
                    }
                });
                // The offset 5 matches the five questions added to the progress total in
                // showAdditionalQuestions. With lastShownIndex 9 this lands on index 14, the last
                // inserted question.
                ExamActivityFrag.pager.setCurrentItem(ExamActivityFrag.lastShownIndex + 5);
                if (ExamActivityFrag.timer2 != null) ExamActivityFrag.timer2.cancel();

                // Records the time spent in the additional block out of its 5 minutes: "25" in the
                // progress text fills the second set of fields and "30" the third. For example,
                // min_left2 3 and sec_left2 20 give 60 - 20 = 40 seconds and 5 - 3 - 1 = 1 minute,
                // so 1:40.
                if (ExamActivityFrag.exam_progress.getText().toString().indexOf("25") != -1 && ExamActivityFrag.number <= 40) {
                    ExamActivityFrag.sec_spent2 = ExamActivityFrag.sec_left2 == 0 ? 0 : 60 - ExamActivityFrag.sec_left2;
                    ExamActivityFrag.min_spent2 = ExamActivityFrag.sec_left2 == 0 ? 5 - ExamActivityFrag.min_left2 : 5 - ExamActivityFrag.min_left2 - 1;
                }
                if (ExamActivityFrag.exam_progress.getText().toString().indexOf("30") != -1 && ExamActivityFrag.number <= 40) {
                    ExamActivityFrag.sec_spent3 = ExamActivityFrag.sec_left2 == 0 ? 0 : 60 - ExamActivityFrag.sec_left2;
                    ExamActivityFrag.min_spent3 = ExamActivityFrag.sec_left2 == 0 ? 5 - ExamActivityFrag.min_left2 : 5 - ExamActivityFrag.min_left2 - 1;
                }
                // The search continues from the end of the merged block without redrawing this
                // page.
                goToUnanswered(false, ExamActivityFrag.lastShownIndex + 5);
            }
        }
    }

    /**
     * When the shown position equals the list size, the question shown there is no longer in the
     * list. The search then starts one position earlier, so with 3 questions and position 3 it
     * starts at 2. An empty list afterwards leaves the activity with the no_mistakes toast.
     */
    public void goToNextOrFinish() {
        if (getShownIndex() == ExamActivityFrag.tk.quests.size()) {
            goToUnanswered(false, getShownIndex() - 1);
        } else {
            goToUnanswered(true, getShownIndex());
        }
        if (ExamActivityFrag.tk.quests.size() == 0) {
            mActivity.onBackPressed();
            Toast.makeText(context.getApplicationContext(), R.string.no_mistakes, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Loads the additional block only when none is active, there is no extraMistake and there are
     * fewer than 3 mistakes. In every other case, including each correct answer given inside an
     * active block, it just moves to the next unanswered question.
     */
    public void showAdditionalQuestions() {
        if (ExamActivityFrag.tk.sampleQuests.size() == 0 && !ExamActivityFrag.extraMistake && ExamActivityFrag.mistakes < 3) {
            final Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The additional set is picked from this ticket's ticket, question and topic
                    // numbers. lastShownIndex remembers the main-list position to return to after
                    // the block.
                    ExamActivityFrag.tk.loadTopicQuests(getShownTicket().ticket, getShownTicket().question, getShownTicket().topic);
                    ExamActivityFrag.extraLoaded = true;
                    ExamActivityFrag.lastShownIndex = getShownIndex();
                    ExamActivityFrag.pagerAdapter.notifyDataSetChanged();
                }
            });
            // The runnable above has already put the additional list in place, so the pager opens
            // its first question at position 0.
            ExamActivityFrag.pager.setCurrentItem(0);

            // From here the additional block runs on the second timer, and the main timer is
            // stopped just below.
            ExamActivityFrag.bar.setSubtitle("Дополнительные вопросы");
            // The additional block has its own 5-minute countdown: (5 * 60 + 0) * 1000 = 300000
            // ms. The main timer is cancelled, and its remaining minutes and seconds stay in
            // min_left and sec_left.
            ExamActivityFrag.min_left2 = 5;
            ExamActivityFrag.sec_left2 = 0;
            listener.showTimer2FromFragment((ExamActivityFrag.min_left2 * 60 + ExamActivityFrag.sec_left2) * 1000);

            if (ExamActivityFrag.timer != null) ExamActivityFrag.timer.cancel();

            // Progress counts the block into the total. For example, at lastShownIndex 9 with 20
            // questions it shows "11/25".
            if (ExamActivityFrag.exam_progress.getText().toString().indexOf("/25") != -1 && ExamActivityFrag.number <= 40) {
                ExamActivityFrag.exam_progress.setText((ExamActivityFrag.lastShownIndex + 2) + "/" + (ExamActivityFrag.tk.quests.size() + 5));
            } else ExamActivityFrag.exam_progress.setText((ExamActivityFrag.lastShownIndex + 2) + "/" + (ExamActivityFrag.tk.quests.size() + 5));

        } else {
            goToUnanswered(true, getShownIndex());
        }
    }


    public void finishExam() {
        // Modes above 100 clear their stored answers, mistake list size and topic position, and
        // store the mistake count as the result. For example, number 105 in category 1 writes
        // "topic_result5" and "topic_result" plus getNumber() - 100 in general.
        if (ExamActivityFrag.number > 100) {
            preferences = mActivity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor newEditor = preferences.edit();

            for (int i = 0; i < ExamActivityFrag.tk.quests.size(); i++) {
                if (Settings.category == 1)
                    newEditor.putInt("MyQuest" + ExamActivityFrag.number + "_" + i, -1);
                else if (Settings.category == 3)
                    newEditor.putInt("MyQuest_new" + ExamActivityFrag.number + "_" + i, -1);
                else if (Settings.category == 4)
                    newEditor.putInt("MyQuest_cd_new" + ExamActivityFrag.number + "_" + i, -1);
                else newEditor.putInt("MyQuest_cd" + ExamActivityFrag.number + "_" + i, -1);
            }
            if (Settings.category == 1) newEditor.putInt("MyArraySize" + ExamActivityFrag.number, 0);
            else if (Settings.category == 3)
                newEditor.putInt("MyArraySize_new" + ExamActivityFrag.number, 0);
            else if (Settings.category == 4)
                newEditor.putInt("MyArraySize_cd_new" + ExamActivityFrag.number, 0);
            else newEditor.putInt("MyArraySize_cd" + ExamActivityFrag.number, 0);

            if (Settings.category == 1) newEditor.putInt("topic" + ExamActivityFrag.number, 0);
            else if (Settings.category == 3) newEditor.putInt("topic_new" + ExamActivityFrag.number, 0);
            else if (Settings.category == 4)
                newEditor.putInt("topic_cd_new" + ExamActivityFrag.number, 0);
            else newEditor.putInt("topic_cd" + ExamActivityFrag.number, 0);

            if (Settings.category == 1)
                newEditor.putInt("topic_result" + (getNumber() - 100), ExamActivityFrag.mistakes);
            else if (Settings.category == 3)
                newEditor.putInt("topic_result_new" + (getNumber() - 100), ExamActivityFrag.mistakes);
            else if (Settings.category == 4)
                newEditor.putInt("topic_result_cd_new" + (getNumber() - 100), ExamActivityFrag.mistakes);
            else
                newEditor.putInt("topic_result_cd" + (getNumber() - 100), ExamActivityFrag.mistakes);
            newEditor.apply();

        }
        // The main time spent comes from a 20-minute budget. For example, min_left 17 and sec_left
        // 15 give 60 - 15 = 45 seconds and 20 - 17 - 1 = 2 minutes, so 2:45. When sec_left is 0
        // the seconds are 0 and no minute is borrowed.
        ExamActivityFrag.sec_spent = ExamActivityFrag.sec_left == 0 ? 0 : 60 - ExamActivityFrag.sec_left;
        ExamActivityFrag.min_spent = ExamActivityFrag.sec_left == 0 ? 20 - ExamActivityFrag.min_left : 20 - ExamActivityFrag.min_left - 1;

        // The same spent-time calculation as in goToUnanswered, but here exam_progress may be null
        // and is checked first.
        if (ExamActivityFrag.exam_progress != null && ExamActivityFrag.exam_progress.getText().toString().indexOf("25") != -1 && ExamActivityFrag.number <= 40) {
            ExamActivityFrag.sec_spent2 = ExamActivityFrag.sec_left2 == 0 ? 0 : 60 - ExamActivityFrag.sec_left2;
            ExamActivityFrag.min_spent2 = ExamActivityFrag.sec_left2 == 0 ? 5 - ExamActivityFrag.min_left2 : 5 - ExamActivityFrag.min_left2 - 1;
        }
        if (ExamActivityFrag.exam_progress != null && ExamActivityFrag.exam_progress.getText().toString().indexOf("30") != -1 && ExamActivityFrag.number <= 40) {
            ExamActivityFrag.sec_spent3 = ExamActivityFrag.sec_left2 == 0 ? 0 : 60 - ExamActivityFrag.sec_left2;
            ExamActivityFrag.min_spent3 = ExamActivityFrag.sec_left2 == 0 ? 5 - ExamActivityFrag.min_left2 : 5 - ExamActivityFrag.min_left2 - 1;
        }

        // Results are saved only for ticket modes (number up to 40). With the random-questions
        // setting on, the number must also not be 0: such an exam belongs to no ticket.
        if (getNumber() <= 40 && (Settings.randomOrder == 0 || getNumber() != 0)) {
            // The two saveProgress calls differ only in the fourth argument, which is 1 when there
            // are at most 2 mistakes, no extraMistake, at least 20 answered questions and time
            // left on the main timer, and 0 otherwise. The time text is zero-padded "mm:ss". Any
            // extra-block time is appended, for example "12:03 +(01:40 в дополнительных
            // вопросах)", and the correct count is question_count - mistakes.
            if (ExamActivityFrag.mistakes <= 2 && !ExamActivityFrag.extraMistake && ExamActivityFrag.question_count >= 20 && (ExamActivityFrag.min_left != 0 || ExamActivityFrag.sec_left != 0)) {
                ExamActivityFrag.tk.saveProgress(0, 0, 1, 1, "" + DateFormat.format("dd.MM.yyyy kk:mm:ss", new java.util.Date()), "" + ((ExamActivityFrag.min_spent < 10) ? ("0" + ExamActivityFrag.min_spent) : ExamActivityFrag.min_spent) + ":" + (((ExamActivityFrag.sec_spent < 10) ? ("0" + ExamActivityFrag.sec_spent) : ExamActivityFrag.sec_spent)) + ((ExamActivityFrag.min_spent2 != 0 || ExamActivityFrag.sec_spent2 != 0 || ExamActivityFrag.min_spent3 != 0 || ExamActivityFrag.sec_spent3 != 0) ?
                        (" +(" + ((ExamActivityFrag.min_spent2 < 10) ? ("0" + ExamActivityFrag.min_spent2) : ExamActivityFrag.min_spent2) + ":" + (((ExamActivityFrag.sec_spent2 < 10) ? ("0" + ExamActivityFrag.sec_spent2) : ExamActivityFrag.sec_spent2)) + ((ExamActivityFrag.min_spent3 != 0 || ExamActivityFrag.sec_spent3 != 0) ? ("+" + ((ExamActivityFrag.min_spent3 < 10) ? ("0" + ExamActivityFrag.min_spent3) : ExamActivityFrag.min_spent3) + ":" + (((ExamActivityFrag.sec_spent3 < 10) ? ("0" + ExamActivityFrag.sec_spent3) : ExamActivityFrag.sec_spent3))) : "") + " в дополнительных вопросах)") : ("")), "" + ExamActivityFrag.mistakes + ((ExamActivityFrag.extraMistake) ? " (в т.ч. в дополнительных вопросах)" : ""), ExamActivityFrag.question_count - ExamActivityFrag.mistakes, 0);
            } else {
                ExamActivityFrag.tk.saveProgress(0, 0, 1, 0, "" + DateFormat.format("dd.MM.yyyy kk:mm:ss", new java.util.Date()), "" + ((ExamActivityFrag.min_spent < 10) ? ("0" + ExamActivityFrag.min_spent) : ExamActivityFrag.min_spent) + ":" + (((ExamActivityFrag.sec_spent < 10) ? ("0" + ExamActivityFrag.sec_spent) : ExamActivityFrag.sec_spent)) + ((ExamActivityFrag.min_spent2 != 0 || ExamActivityFrag.sec_spent2 != 0 || ExamActivityFrag.min_spent3 != 0 || ExamActivityFrag.sec_spent3 != 0) ?
                        (" +(" + ((ExamActivityFrag.min_spent2 < 10) ? ("0" + ExamActivityFrag.min_spent2) : ExamActivityFrag.min_spent2) + ":" + (((ExamActivityFrag.sec_spent2 < 10) ? ("0" + ExamActivityFrag.sec_spent2) : ExamActivityFrag.sec_spent2)) + ((ExamActivityFrag.min_spent3 != 0 || ExamActivityFrag.sec_spent3 != 0) ? ("+" + ((ExamActivityFrag.min_spent3 < 10) ? ("0" + ExamActivityFrag.min_spent3) : ExamActivityFrag.min_spent3) + ":" + (((ExamActivityFrag.sec_spent3 < 10) ? ("0" + ExamActivityFrag.sec_spent3) : ExamActivityFrag.sec_spent3))) : "") + " в дополнительных вопросах)") : ("")), "" + ExamActivityFrag.mistakes + ((ExamActivityFrag.extraMistake) ? " (в т.ч. в дополнительных вопросах)" : ""), ExamActivityFrag.question_count - ExamActivityFrag.mistakes, 0);
            }
        }

        // Both timers are stopped before the result dialog appears, so no tick reaches a finished
        // exam.
        if (ExamActivityFrag.timer != null) ExamActivityFrag.timer.cancel();
        if (ExamActivityFrag.timer2 != null) ExamActivityFrag.timer2.cancel();
        // removeDialog throws away the managed dialog, so showDialog builds dialog 1 again from
        // the current results instead of showing an old instance.
        mActivity.removeDialog(1);
        mActivity.showDialog(1);
    }

    public final void scrollToComment(final int x, final int y) {
        // The target is read from textComment.getTop() only when the runnable runs, 100 ms later,
        // so it reflects any layout done in the meantime; the panel has usually just been made
        // visible when this is called.
        questionScroll.postDelayed(new Runnable() {

            @Override
            public void run() {
                questionScroll.smoothScrollTo(x, textComment.getTop());
            }
        }, 100);
    }

    // Открывающий тег ставит метку, закрывающий растягивает span от метки до конца текста
    public void setSpanRange(boolean isOpening, Editable output,
                             Object markerToUse) {
        // Each tag is handled at the current end of the text, since Html.fromHtml calls the
        // handler while it appends content.
        int where = output.length();

        if (isOpening == true) {
            output.setSpan(markerToUse, where, where, Spannable.SPAN_MARK_MARK);
        } else {
            // A closing tag searches backwards for the newest span of the same class that is still
            // a zero-length SPAN_MARK_MARK marker, takes its start and removes it. For example, an
            // open tag at 2 and a close at 4 put the closing call's span on 2..4. If no open
            // marker is found, where keeps the text length and nothing is applied.
            Object[] all_objs = output.getSpans(0, where,
                    markerToUse.getClass());
            Object obj = null;
            if (all_objs.length > 0) {
                for (int i = all_objs.length - 1; i >= 0; i--) {
                    if (output.getSpanFlags(all_objs[i]) == Spannable.SPAN_MARK_MARK) {
                        obj = all_objs[i];
                        where = output.getSpanStart(obj);
                        output.removeSpan(obj);
                        break;
                    }
                }
            }
            if (where != output.length()) {
                output.setSpan(markerToUse, where, output.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Opens the comment panel for the shown question with only the correct answer. It sets up the
     * image getter and tag handler, fills the ticket, number and comment texts, shows the panel
     * and disables the menu items until the comment button enables them again.
     */
    public void showCommentContent() {
        showingComment = true;
        // Переопределяем ImageGetter
        htmlImageGetter = new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                Drawable drawable = null;
                InputStream is = null;
                try {
                    is = mActivity.getAssets().open("images/" + source);
                    drawable = Drawable.createFromStream(is, null);
                    // Scales inline images to the height of the launcher icon. The width / height
                    // ratio uses integer division and picks half, two-thirds or the full icon
                    // height, and the width is scaled by the same factor. For example, an icon
                    // height of 96 and a 300x50 image give ratio 6, x = 96 / 100 = 0.96 and bounds
                    // of 288 by 48.
                    if (drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() >= 3) {
                        double x = (double) getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight() / (double) (drawable.getIntrinsicHeight() * 2);
                        drawable.setBounds(0, 0, (int) (x * drawable.getIntrinsicWidth()), getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight() / 2);
                    } else if (drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() >= 2) {
                        double x = (double) getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight() / (double) (drawable.getIntrinsicHeight() * 1.5);
                        drawable.setBounds(0, 0, (int) (x * drawable.getIntrinsicWidth()), (int) (getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight() / 1.5));
                    } else {
                        double x = (double) getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight() / (double) drawable.getIntrinsicHeight();
                        drawable.setBounds(0, 0, (int) (x * drawable.getIntrinsicWidth()), getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight());
                    }
                    is.close();
                } catch (IOException ioException) {
                    // A missing asset is replaced by the drawable named "blank" at its own size,
                    // so the HTML still renders.
                    int resId = getResources().getIdentifier("blank", "drawable", mActivity.getPackageName());
                    drawable = getResources().getDrawable(resId);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
                return drawable;
            }
        };

        // Tags that start with "myhref" become an ArticleSpan that holds this fragment and the
        // full tag name. Tags that start with "color_" become a ParameterizedSpan with the part
        // after that six-character prefix. Every other unknown tag is left without a span.
        htmlTagHandler = new Html.TagHandler() {
            public void handleTag(boolean opening, String tag,
                                  Editable output, XMLReader xmlReader) {
                CharacterStyle mark = null;
                if (tag.startsWith("myhref")) {
                    mark = new ArticleSpan(ExamFragment.this, tag);
                }
                if (tag.startsWith("color_")) {
                    mark = new ParameterizedSpan(context, tag.substring(6));
                }
                if (mark != null) {
                    setSpanRange(opening, output, mark);
                }
            }
        };


        // Theme 1 uses the white background on the scroll view and the comment button, and every
        // other theme uses the black one.
        if (Settings.theme == 1) {
            questionScroll.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_white));
            commentButton.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_white));
        } else {
            questionScroll.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_black));
            commentButton.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_black));
        }


        ticketText.setText(getShownTicket().text);
        textComment.setLinksClickable(true);
        textComment.setMovementMethod(new LinkMovementMethod());

        // Picks the correct answer text by valid, 1 to 5, and an empty string for any other value,
        // and wraps it in the green colour tag.
        String comm = "<b>" + getResources().getString(R.string.truanswer) + "</b><br>" + "<color_GREEN>" + (((getShownTicket().valid) == 1) ? (getShownTicket().answer1) : (((getShownTicket().valid) == 2) ? (getShownTicket().answer2) : (((getShownTicket().valid) == 3) ? (getShownTicket().answer3) : (((getShownTicket().valid) == 4) ? (getShownTicket().answer4) : (((getShownTicket().valid) == 5) ? (getShownTicket().answer5) : ("")))))) + "</color_GREEN><br>";

        // Загружаем изображение, если оно есть, со всеми обработчиками по тегам и выводим сам текст в TextView
        numberView.setText(Html.fromHtml("<b>" + getResources().getString(R.string.tiketN) + getShownTicket().ticket + " вопрос №" + (getShownTicket().question) + "</b>", htmlImageGetter, htmlTagHandler));

        // The "more information" link, handled by ArticleSpan through the myhref_1 tag, is
        // appended only when comment2 is neither null nor empty.
        fullComment = comm + "<b>Комментарий:</b><br>" + getShownTicket().comment + (((getShownTicket().comment2) == null || getShownTicket().comment2.equals("")) ? ("") : ("<br><br><font  color=\"" + ((Settings.theme == 1) ? "#0077F5" : "#6a9892") + "\"><myhref_1>Дополнительная информация(+)</myhref_1></font>"));

        // If parsing the HTML throws IndexOutOfBoundsException, the plain comment is shown with
        // every tag removed by the non-greedy pattern, so "<b>x</b>" becomes "x".
        try {
            textComment.setText(Html.fromHtml(fullComment + "<br><br>", htmlImageGetter, htmlTagHandler));

        } catch (IndexOutOfBoundsException e) {
            textComment.setText(getShownTicket().comment.replaceAll("<.*?>", ""));
        }

        // Изображение или нет?
        if (getShownTicket().imageAlt.equals("") &&
                getShownTicket().imageOrig.equals("") &&
                getShownTicket().imageOrigCd.equals("")) {
            commentImage.setVisibility(View.GONE);
        } else {
            if (Settings.pictureMode == 0) {
                commentImage.setImageResource(getResources().getIdentifier(((Settings.category == 3) ? getShownTicket().imageOrig : getShownTicket().imageOrigCd), "raw", mActivity.getPackageName()));
            } else
                commentImage.setImageResource(getResources().getIdentifier(((Settings.category == 3) ? getShownTicket().imageAlt : getShownTicket().imageOrigCd), "raw", mActivity.getPackageName()));
            commentImage.setVisibility(View.VISIBLE);
        }

        commentLayout.setVisibility(View.VISIBLE);
        scrollToComment(0, textComment.getTop());

        // The menu items stay disabled while the panel is open; the comment button enables them
        // again.
        ExamActivityFrag.commentMenuItem.setEnabled(false);
        if (ExamActivityFrag.deleteMenuItem != null) ExamActivityFrag.deleteMenuItem.setEnabled(false);


    }

    public void showQuestion() {

        // A position past the end of the active list, the additional one when it is non-empty,
        // means there is nothing left to show here, so the exam finishes instead.
        if (ExamActivityFrag.tk.sampleQuests.size() == 0) {
            if (getShownIndex() > ExamActivityFrag.tk.quests.size() - 1) { finishExam(); return; }
        } else {
            if (getShownIndex() > ExamActivityFrag.tk.sampleQuests.size() - 1) { finishExam(); return; }
        }
        if (getShownTicket().imageAlt.equals("") && getShownTicket().imageOrig.equals("") && getShownTicket().imageOrigCd.equals("")) {
            questionImage.setVisibility(View.GONE);
            replaceImageButton.setVisibility(View.GONE);
        } else {
            // Изображение нужно отобразить
            if (isAdded()) {
                if (Settings.pictureMode == 0)
                    questionImage.setImageResource(getResources().getIdentifier(((Settings.category == 3) ? getShownTicket().imageOrig : getShownTicket().imageOrigCd), "raw", mActivity.getPackageName()));
                else
                    questionImage.setImageResource(getResources().getIdentifier(((Settings.category == 3) ? getShownTicket().imageAlt : getShownTicket().imageOrigCd), "raw", mActivity.getPackageName()));
            }
            questionImage.setVisibility(View.VISIBLE);
            replaceImageButton.setVisibility(View.VISIBLE);
        }
        // The replace button is hidden in category 4 or with imageReplace 0, even when the
        // question has an image.
        if (Settings.category == 4 || Settings.imageReplace == 0)
            replaceImageButton.setVisibility(View.GONE);
        questionText.setText(getShownTicket().text);

        answerItems = new ArrayList<HashMap<String, String>>();

        // Answers are shuffled only when blending is on and the question is still unanswered, so
        // an answered question is not shuffled again on a redraw.
        if (Settings.blendEnabled != 0 && (ExamActivityFrag.tk.sampleQuests.size() == 0 ? ExamActivityFrag.tk.quests : ExamActivityFrag.tk.sampleQuests).get(getShownIndex()).status == -1) {
            getShownTicket().shuffleAnswers();
        }
        // Each of the five answers gets a row only when it is non-null and non-empty. "3" carries
        // the status only for the answer whose text equals the saved selectedAnswer: for example,
        // a saved answer2 with status 0 gives row 2 "0" and the other rows "-1".
        if ((getShownTicket().answer1 != null) && (!getShownTicket().answer1.equals(""))) {
            currentAnswer = new HashMap<String, String>();

            currentAnswer.put("1", "1");
            currentAnswer.put("2", getShownTicket().answer1);
            if (ExamActivityFrag.tk.sampleQuests.size() == 0)
                currentAnswer.put("3",
                        ((ExamActivityFrag.tk.quests.get(getShownIndex()).selectedAnswer.equals(getShownTicket().answer1)) ? ("" + ExamActivityFrag.tk.quests.get(getShownIndex()).status) : ("-1")));
            else
                currentAnswer.put("3",
                        ((ExamActivityFrag.tk.sampleQuests.get(getShownIndex()).selectedAnswer.equals(getShownTicket().answer1)) ? ("" + ExamActivityFrag.tk.sampleQuests.get(getShownIndex()).status) : ("-1")));
            currentAnswer.put("4", String.valueOf(getShownTicket().valid));

            answerItems.add(currentAnswer);
        }

        if ((getShownTicket().answer2 != null) && (!getShownTicket().answer2.equals(""))) {
            currentAnswer = new HashMap<String, String>();

            currentAnswer.put("1", "2");
            currentAnswer.put("2", getShownTicket().answer2);
            if (ExamActivityFrag.tk.sampleQuests.size() == 0)
                currentAnswer.put("3",
                        (ExamActivityFrag.tk.quests.get(getShownIndex()).selectedAnswer.equals(getShownTicket().answer2)) ? ("" + ExamActivityFrag.tk.quests.get(getShownIndex()).status) : ("-1"));
            else
                currentAnswer.put("3",
                        (ExamActivityFrag.tk.sampleQuests.get(getShownIndex()).selectedAnswer.equals(getShownTicket().answer2)) ? ("" + ExamActivityFrag.tk.sampleQuests.get(getShownIndex()).status) : ("-1"));
            currentAnswer.put("4", String.valueOf(getShownTicket().valid));
            answerItems.add(currentAnswer);
        }

        if ((getShownTicket().answer3 != null) && (!getShownTicket().answer3.equals(""))) {
            currentAnswer = new HashMap<String, String>();

            currentAnswer.put("1", "3");
            currentAnswer.put("2", getShownTicket().answer3);
            if (ExamActivityFrag.tk.sampleQuests.size() == 0)
                currentAnswer.put("3", (ExamActivityFrag.tk.quests.get(getShownIndex()).selectedAnswer.equals(getShownTicket().answer3)) ? ("" + ExamActivityFrag.tk.quests.get(getShownIndex()).status) : ("-1"));
            else
                currentAnswer.put("3",(ExamActivityFrag.tk.sampleQuests.get(getShownIndex()).selectedAnswer.equals(getShownTicket().answer3)) ? ("" + ExamActivityFrag.tk.sampleQuests.get(getShownIndex()).status) : ("-1"));
            currentAnswer.put("4", String.valueOf(getShownTicket().valid));
            answerItems.add(currentAnswer);
        }

        if ((getShownTicket().answer4 != null) && (!getShownTicket().answer4.equals(""))) {
            currentAnswer = new HashMap<String, String>();

            currentAnswer.put("1", "4");
            currentAnswer.put("2", getShownTicket().answer4);
            if (ExamActivityFrag.tk.sampleQuests.size() == 0)
                currentAnswer.put("3", (ExamActivityFrag.tk.quests.get(getShownIndex()).selectedAnswer.equals(getShownTicket().answer4)) ? ("" + ExamActivityFrag.tk.quests.get(getShownIndex()).status) : ("-1"));
            else
                currentAnswer.put("3",(ExamActivityFrag.tk.sampleQuests.get(getShownIndex()).selectedAnswer.equals(getShownTicket().answer4)) ? ("" + ExamActivityFrag.tk.sampleQuests.get(getShownIndex()).status) : ("-1"));
            currentAnswer.put("4", String.valueOf(getShownTicket().valid));
            answerItems.add(currentAnswer);
        }

        if ((getShownTicket().answer5 != null) && (!getShownTicket().answer5.equals(""))) {
            currentAnswer = new HashMap<String, String>();

            currentAnswer.put("1", "5");
            currentAnswer.put("2", getShownTicket().answer5);
            if (ExamActivityFrag.tk.sampleQuests.size() == 0)
                currentAnswer.put("3", (ExamActivityFrag.tk.quests.get(getShownIndex()).selectedAnswer.equals(getShownTicket().answer5)) ? ("" + ExamActivityFrag.tk.quests.get(getShownIndex()).status) : ("-1"));
            else
                currentAnswer.put("3",(ExamActivityFrag.tk.sampleQuests.get(getShownIndex()).selectedAnswer.equals(getShownTicket().answer5)) ? ("" + ExamActivityFrag.tk.sampleQuests.get(getShownIndex()).status) : ("-1"));
            currentAnswer.put("4", String.valueOf(getShownTicket().valid));
            answerItems.add(currentAnswer);
        }

        // The row layout follows fontSize 1 to 4 and the theme, and any other font size keeps the
        // first, smallest layout.
        int adapterLayoutId = (Settings.theme == 1) ? R.layout.list_item_answer : R.layout.list_item_answer_d;
        switch (Settings.fontSize) {
            case 1:
                adapterLayoutId = (Settings.theme == 1) ? R.layout.list_item_answer : R.layout.list_item_answer_d;
                break;
            case 2:
                adapterLayoutId = (Settings.theme == 1) ? R.layout.list_item_answer2 : R.layout.list_item_answer2_d;
                break;
            case 3:
                adapterLayoutId = (Settings.theme == 1) ? R.layout.list_item_answer3 : R.layout.list_item_answer3_d;
                break;
            case 4:
                adapterLayoutId = (Settings.theme == 1) ? R.layout.list_item_answer4 : R.layout.list_item_answer4_d;
                break;
        }

        // Only keys "1" and "2" are bound to views (the number and the text); keys "3" and "4"
        // stay in the maps for AnswerAdapter to read.
        AnswerAdapter adapter = new AnswerAdapter(mActivity, answerItems, adapterLayoutId, new String[]{"1", "2"}, new int[]{R.id.item_answer1, R.id.item_answer2});
        answerList.setAdapter(adapter);
    }

    /**
     * Converts dp to pixels with the screen density; at density 2, 3 dp becomes 6 px.
     */
    public final float dpToPx(float dp) {
        return dp * mActivity.getApplicationContext().getResources().getDisplayMetrics().density;
    }


    /**
     * Handles a tap on an answer row. It highlights the row and records the chosen text, and then
     * either only selects in double-tap mode, or scores the answer as correct (status 1) or wrong
     * (status 0). A wrong answer also updates the mistake lists and shows the comment, and the
     * answer is saved unless the question was removed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
        int valid = getShownTicket().valid;
        // An answered question keeps its first answer, so another tap counts nothing again.
        if (getShownIndex() < ExamActivityFrag.tk.quests.size() && (ExamActivityFrag.tk.sampleQuests.size() == 0 ? ExamActivityFrag.tk.quests : ExamActivityFrag.tk.sampleQuests).get(getShownIndex()).status != -1) return;
        // Removes the highlight from the previously tapped row by restoring the theme background
        // and zero padding.
        if (selectedItemView != null) {
            selectedItemView.setBackgroundColor(getResources().getColor((Settings.theme == 1) ? R.color.background_floating_material_light : R.color.background_material_dark));
            selectedItemView.setPadding((int) dpToPx(0), (int) dpToPx(0), (int) dpToPx(0), (int) dpToPx(0));
        }

        TextView answer2 = ((TextView) itemClicked.findViewById(R.id.item_answer2));
        TextView answer1 = ((TextView) itemClicked.findViewById(R.id.item_answer1));

        // The 3 dp padding lets the light blue row background show as a frame, because both text
        // views get the theme background.
        itemClicked.setPadding((int) dpToPx(3), (int) dpToPx(3), (int) dpToPx(3), (int) dpToPx(3));
        itemClicked.setBackgroundColor(Color.parseColor("#7ACDF5"));
        answer2.setBackgroundColor(getResources().getColor((Settings.theme == 1) ? R.color.background_floating_material_light : R.color.background_material_dark));
        answer1.setBackgroundColor(getResources().getColor((Settings.theme == 1) ? R.color.background_floating_material_light : R.color.background_material_dark));

        // The chosen text is stored from item_answer2 on every tap, even on the first tap in
        // double-tap mode that does not commit.
        if (getShownIndex() < ExamActivityFrag.tk.quests.size()) {
            if (ExamActivityFrag.tk.sampleQuests.size() == 0)
                ExamActivityFrag.tk.quests.get(getShownIndex()).selectedAnswer = answer2.getText().toString();
            else
                ExamActivityFrag.tk.sampleQuests.get(getShownIndex()).selectedAnswer = answer2.getText().toString();
            // With doubleClickMode 0 every tap commits. Otherwise the first tap only selects, and
            // a second tap on the same row commits: tapping row 2 twice commits it, while tapping
            // row 3 after row 2 only moves the highlight.
            if (selectedItemView == itemClicked || Settings.doubleClickMode == 0) {
                int questionRemoved = 0;
                ExamActivityFrag.question_count++;
                // position counts the header as 0, so row 1 holds answer 1, and valid can be
                // compared with it directly.
                if (valid == position) {
                    getShownTicket().saveProgress(1, 1, 0, 0, "", "", "", 0, 0);
                    // A correct answer follows the mode. Below 100 the main list moves to the next
                    // unanswered question, while inside an additional block
                    // showAdditionalQuestions continues the block. From 100 up it updates
                    // mistakes, mode 42 saves the topic position and mode 41 goes on below.
                    if (ExamActivityFrag.number != 41 && ExamActivityFrag.number != 42)
                        if (ExamActivityFrag.number < 100) {
                            if (ExamActivityFrag.tk.sampleQuests.size() == 0) {
                                ExamActivityFrag.tk.quests.get(getShownIndex()).status = 1;
                                goToUnanswered(true, getShownIndex());
                            } else {
                                ExamActivityFrag.tk.sampleQuests.get(getShownIndex()).status = 1;
                                showAdditionalQuestions();
                            }
                        } else {
                            ExamActivityFrag.tk.quests.get(getShownIndex()).status = 1;
                            updateMistakesAndNext();
                        }
                    else if (ExamActivityFrag.number == 42) {
                        ExamActivityFrag.tk.quests.get(getShownIndex()).status = 1;
                        saveTopicAndNext();
                    } else {
                        ExamActivityFrag.tk.quests.get(getShownIndex()).status = 1;
                        // With mistakeMode on, a question answered correctly leaves the list.
                        // Progress is recounted, an empty list ends the activity, and
                        // questionRemoved stops its answer from being saved below.
                        if (Settings.mistakeMode != 0) {
                            getShownTicket().saveProgress(1, -1, 0, 0, "", "", "", 0, 0);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ExamActivityFrag.tk.quests.size() > 0)
                                        ExamActivityFrag.tk.quests.remove(getShownIndex());
                                    ExamActivityFrag.pagerAdapter.notifyDataSetChanged();
                                }
                            });
                            // Progress uses the pager's current page and the shortened list: page
                            // index 2 with 7 questions left shows "3/7".
                            ExamActivityFrag.exam_progress.setText((ExamActivityFrag.pager.getCurrentItem() + 1) + "/" + ExamActivityFrag.tk.quests.size());
                            if (ExamActivityFrag.tk.quests.size() == 0) {
                                mActivity.onBackPressed();
                                Toast.makeText(mActivity.getApplicationContext(), R.string.no_mistakes, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // When the removed question was the last one, the shown position now
                            // equals the list size, and goToNextOrFinish searches from one
                            // position earlier.
                            if (getShownIndex() == ExamActivityFrag.tk.quests.size())
                                goToNextOrFinish();
                            questionRemoved = 1;
                        } else goToNextOrFinish();
                    }
                } else {
                    // A mistake within the additional questions sets extraMistake. The colour,
                    // early-exit and result checks then treat it like more than 2 mistakes.
                    if (ExamActivityFrag.tk.sampleQuests.size() != 0) ExamActivityFrag.extraMistake = true;
                    // question_count grew on every committed tap, and mistakes grows only here, so
                    // finishExam can work out question_count - mistakes as the number of correct
                    // answers.
                    ExamActivityFrag.mistakes++;

                    ExamActivityFrag.exam_mistakes.setText(" (" + ExamActivityFrag.mistakes + ") ");
                    getShownTicket().saveProgress(1, 0, 0, 0, "", "", "", 0, 0);

                    // mistakes is at least 1 here, so only blue (1 or 2) and red (more than 2 or
                    // extraMistake) apply, and red wins when both match.
                    if (ExamActivityFrag.mistakes <= 2) {
                        ExamActivityFrag.exam_mistakes.setTextColor((Settings.theme == 1) ? Color.BLUE : Color.parseColor("#6A71B4"));
                    }
                    if (ExamActivityFrag.mistakes > 2 || ExamActivityFrag.extraMistake) {
                        ExamActivityFrag.exam_mistakes.setTextColor((Settings.theme == 1) ? Color.RED : Color.parseColor("#D84E4B"));
                    }
                    // mistakeTickets and mistakeQuestions are parallel lists of ticket and question
                    // numbers. They are persisted as a size plus one-based entries. For example,
                    // the third mistake with number 7 in category 1 writes "MyArraySize7" = 3, and
                    // "MyArray17_3" and "MyArray27_3" from list index 2.
                    ExamActivityFrag.mistakeTickets.add(getShownTicket().ticket);
                    ExamActivityFrag.mistakeQuestions.add(getShownTicket().question);

                    // Сохраним список ошибок
                    preferences = this.mActivity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor newEditor = preferences.edit();
                    if (Settings.category == 1)
                        newEditor.putInt("MyArraySize" + getNumber(), ExamActivityFrag.mistakeTickets.size());
                    else if (Settings.category == 3)
                        newEditor.putInt("MyArraySize_new" + getNumber(), ExamActivityFrag.mistakeTickets.size());
                    else if (Settings.category == 4)
                        newEditor.putInt("MyArraySize_cd_new" + getNumber(), ExamActivityFrag.mistakeTickets.size());
                    else newEditor.putInt("MyArraySize_cd" + getNumber(), ExamActivityFrag.mistakeTickets.size());

                    if (Settings.category == 1)
                        newEditor.putInt("MyArray1" + getNumber() + "_" + ExamActivityFrag.mistakeTickets.size(), ExamActivityFrag.mistakeTickets.get(ExamActivityFrag.mistakeTickets.size() - 1));
                    else if (Settings.category == 3)
                        newEditor.putInt("MyArray1_new" + getNumber() + "_" + ExamActivityFrag.mistakeTickets.size(), ExamActivityFrag.mistakeTickets.get(ExamActivityFrag.mistakeTickets.size() - 1));
                    else if (Settings.category == 4)
                        newEditor.putInt("MyArray1_cd_new" + getNumber() + "_" + ExamActivityFrag.mistakeTickets.size(), ExamActivityFrag.mistakeTickets.get(ExamActivityFrag.mistakeTickets.size() - 1));
                    else
                        newEditor.putInt("MyArray1_cd" + getNumber() + "_" + ExamActivityFrag.mistakeTickets.size(), ExamActivityFrag.mistakeTickets.get(ExamActivityFrag.mistakeTickets.size() - 1));

                    // mistakeTickets.size() also indexes mistakeQuestions, which holds only while
                    // both lists grow together as the two add calls above do.
                    if (Settings.category == 1)
                        newEditor.putInt("MyArray2" + getNumber() + "_" + ExamActivityFrag.mistakeTickets.size(), ExamActivityFrag.mistakeQuestions.get(ExamActivityFrag.mistakeTickets.size() - 1));
                    else if (Settings.category == 3)
                        newEditor.putInt("MyArray2_new" + getNumber() + "_" + ExamActivityFrag.mistakeTickets.size(), ExamActivityFrag.mistakeQuestions.get(ExamActivityFrag.mistakeTickets.size() - 1));
                    else if (Settings.category == 4)
                        newEditor.putInt("MyArray2_cd_new" + getNumber() + "_" + ExamActivityFrag.mistakeTickets.size(), ExamActivityFrag.mistakeQuestions.get(ExamActivityFrag.mistakeTickets.size() - 1));
                    else
                        newEditor.putInt("MyArray2_cd" + getNumber() + "_" + ExamActivityFrag.mistakeTickets.size(), ExamActivityFrag.mistakeQuestions.get(ExamActivityFrag.mistakeTickets.size() - 1));
                    newEditor.apply();

                    // Показать ответы
                    // Переопределяем ImageGetter
                    htmlImageGetter = new Html.ImageGetter() {
                        public Drawable getDrawable(String source) {
                            Drawable drawable = null;
                            InputStream is = null;
                            try {
                                is = mActivity.getAssets().
                                        open("images/" + source);
                                drawable = Drawable.createFromStream(is, null);
                                if (drawable != null) {
                                    if (drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() >= 3) {
                                        double x = (double) getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight() / (double) (drawable.getIntrinsicHeight() * 2);
                                        drawable.setBounds(0, 0, (int) (x * drawable.getIntrinsicWidth()), getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight() / 2);
                                    } else if (drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() >= 2) {
                                        double x = (double) getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight() / (double) (drawable.getIntrinsicHeight() * 1.5);
                                        drawable.setBounds(0, 0, (int) (x * drawable.getIntrinsicWidth()), (int) (getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight() / 1.5));
                                    } else {
                                        double x = (double) getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight() / (double) drawable.getIntrinsicHeight();
                                        drawable.setBounds(0, 0, (int) (x * drawable.getIntrinsicWidth()), getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight());
                                    }
                                    is.close();
                                }
                            } catch (IOException ioException) {

                                int resId = getResources().getIdentifier("blank", "drawable", mActivity.getPackageName());
                                drawable = getResources().getDrawable(resId);
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                            }
                            return drawable;
                        }
                    };

                    // Переопределяем обработчик тега
                    htmlTagHandler = new Html.TagHandler() {
                        public void handleTag(boolean opening, String tag,
                                              Editable output, XMLReader xmlReader) {
                            CharacterStyle mark = null;
                            if (tag.startsWith("myhref")) {
                                mark = new ArticleSpan(ExamFragment.this, tag);
                            }
                            if (tag.startsWith("color_")) {
                                mark = new ParameterizedSpan(context, tag.substring(6));
                            }
                            if (mark != null) {
                                setSpanRange(opening, output, mark);
                            }
                        }
                    };

                    if (Settings.theme == 1) {
                        questionScroll.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_white));
                        commentButton.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_white));
                    } else {
                        questionScroll.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_black));
                        commentButton.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_black));
                    }
                    textComment.setLinksClickable(true);
                    textComment.setMovementMethod(new LinkMovementMethod());


                    if (getShownTicket().imageAlt.equals("") && getShownTicket().imageOrig.equals("") && getShownTicket().imageOrigCd.equals("")) {
                        commentImage.setVisibility(View.GONE);
                    } else {
                        if (Settings.pictureMode == 0) {
                            commentImage.setImageResource(getResources().getIdentifier(((Settings.category == 3) ? getShownTicket().imageOrig : getShownTicket().imageOrigCd), "raw", mActivity.getPackageName()));
                        } else
                            commentImage.setImageResource(getResources().getIdentifier(((Settings.category == 3) ? getShownTicket().imageAlt : getShownTicket().imageOrigCd), "raw", mActivity.getPackageName()));
                        commentImage.setContentDescription("Изображение вопроса № " + getShownTicket().question + " из билета" + getShownTicket().ticket);
                        commentImage.setVisibility(View.VISIBLE);
                    }


                    // The wrong answer is chosen by row position, which matches the answer number
                    // because of the header, and is shown struck through in red before the correct
                    // answer in green.
                    String message = "<b>" + getResources().getString(R.string.truanswer) + "</b><br>" + "<color_REDSTRIKE>" + ((position == 1) ? (getShownTicket().answer1) : ((position == 2) ? (getShownTicket().answer2) : ((position == 3) ? (getShownTicket().answer3) : ((position == 4) ? (getShownTicket().answer4) : ((position == 5) ? (getShownTicket().answer5) : (""))))) ) + "</color_REDSTRIKE><br> <color_GREEN>" + (((getShownTicket().valid) == 1) ? (getShownTicket().answer1) : (((getShownTicket().valid) == 2) ? (getShownTicket().answer2) : (((getShownTicket().valid) == 3) ? (getShownTicket().answer3) : (((getShownTicket().valid) == 4) ? (getShownTicket().answer4) : (((getShownTicket().valid) == 5) ? (getShownTicket().answer5) : ("")))))) + "</color_GREEN><br>";


                    ticketText.setText(getShownTicket().text);


                    numberView.setText(Html.fromHtml("<b>" + getResources().getString(R.string.tiketN) + getShownTicket().ticket + " вопрос №" + (getShownTicket().question) + "</b>", htmlImageGetter, htmlTagHandler));

                    fullComment = message + "<b>Комментарий:</b><br>" + getShownTicket().comment + (getShownTicket().comment2.equals("") ? ("") : ("<br><br><font  color=\"" + ((Settings.theme == 1) ? "#0077F5" : "#6a9892") + "\"><myhref_1>Дополнительная информация(+)</myhref_1></font>"));

                    try {
                        textComment.setText(Html.fromHtml((fullComment) + "<br><br>", htmlImageGetter, htmlTagHandler));

                    } catch (IndexOutOfBoundsException e) {
                        textComment.setText(getShownTicket().comment.replaceAll("<.*?>", ""));
                    }

                    // Status 0 marks the question as answered wrongly, so goToUnanswered skips it
                    // and the guard at the top stops further taps.
                    if (ExamActivityFrag.tk.sampleQuests.size() == 0)
                        ExamActivityFrag.tk.quests.get(getShownIndex()).status = 0;
                    else
                        ExamActivityFrag.tk.sampleQuests.get(getShownIndex()).status = 0;

                    // With comments on, the panel opens and both timers stop; the comment button
                    // later restarts the timer and continues. With comments off, the exam
                    // continues at once through the same mode dispatch.
                    if (Settings.commentsEnabled != 0) {
                        ExamActivityFrag.commentMenuItem.setEnabled(false);
                        if (ExamActivityFrag.deleteMenuItem != null) ExamActivityFrag.deleteMenuItem.setEnabled(false);
                        commentLayout.setVisibility(View.VISIBLE);
                        scrollToComment(0, textComment.getTop());
                        if (ExamActivityFrag.timer != null) ExamActivityFrag.timer.cancel();
                        if (ExamActivityFrag.timer2 != null) ExamActivityFrag.timer2.cancel();
                    } else {
                        if (ExamActivityFrag.number != 41 && ExamActivityFrag.number != 42)
                            if (ExamActivityFrag.number < 100) {
                                if (Settings.newRegulations != 0 && ExamActivityFrag.showExtraQuestions)
                                    showAdditionalQuestions();
                                else goToUnanswered(true, getShownIndex());
                            } else {
                                updateMistakesAndNext();
                            }
                        else if (ExamActivityFrag.number == 42) {
                            saveTopicAndNext();
                        } else {
                            goToNextOrFinish();
                        }
                    }
                }
                if (questionRemoved == 0) // ответ не сохраняется, если вопрос удалён из списка в режиме 41
                {
                    // Saves the status and chosen text under keys with the mode number and
                    // position, such as "MyQuest7_3" and "MyQuestText7_3" for category 1, number 7
                    // and position 3, with the category suffixes used elsewhere.
                    preferences = this.mActivity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor newEditor = preferences.edit();
                    if (Settings.category == 1)
                        newEditor.putInt("MyQuest" + getNumber() + "_" + getShownIndex(), ExamActivityFrag.tk.quests.get(getShownIndex()).status);
                    else if (Settings.category == 3)
                        newEditor.putInt("MyQuest_new" + getNumber() + "_" + getShownIndex(), ExamActivityFrag.tk.quests.get(getShownIndex()).status);
                    else if (Settings.category == 4)
                        newEditor.putInt("MyQuest_cd_new" + getNumber() + "_" + getShownIndex(), ExamActivityFrag.tk.quests.get(getShownIndex()).status);
                    else
                        newEditor.putInt("MyQuest_cd" + getNumber() + "_" + getShownIndex(), ExamActivityFrag.tk.quests.get(getShownIndex()).status);

                    if (Settings.category == 1)
                        newEditor.putString("MyQuestText" + getNumber() + "_" + getShownIndex(),
                                ExamActivityFrag.tk.quests.get(getShownIndex()).selectedAnswer);
                    else if (Settings.category == 3)
                        newEditor.putString("MyQuestText_new" + getNumber() + "_" + getShownIndex(),
                                ExamActivityFrag.tk.quests.get(getShownIndex()).selectedAnswer);
                    else if (Settings.category == 4)
                        newEditor.putString("MyQuestText_cd_new" + getNumber() + "_" + getShownIndex(),
                                ExamActivityFrag.tk.quests.get(getShownIndex()).selectedAnswer);
                    else
                        newEditor.putString("MyQuestText_cd" + getNumber() + "_" + getShownIndex(),
                                ExamActivityFrag.tk.quests.get(getShownIndex()).selectedAnswer);

                    newEditor.apply();
                }
            }
            // Kept after every tap that passes the guard, so that in double-tap mode the next tap
            // can tell whether the same row was tapped again.
            selectedItemView = itemClicked;
        }
    }
}

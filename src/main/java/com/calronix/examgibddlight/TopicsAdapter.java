/*
 * Fills each row of the topic list from an array of Topics and opens a study or test screen when
 * one of the row's buttons is pressed. getView reuses row views through a ViewHolder. It colours
 * the title from a result saved in the "settings" preferences under a key chosen by
 * Settings.category, then applies font size and striped backgrounds from Settings.fontSize and
 * Settings.theme. Each button carries its topic number as a tag, which onClick turns into the
 * number extra for the activity it starts.
 */
package com.calronix.examgibddlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

public class TopicsAdapter extends ArrayAdapter<Topics> implements View.OnClickListener {
    public static final String APP_PREFERENCES = "settings";
    public Context context;
    public int layoutResId;
    /**
     * Same array passed to the superclass; getView indexes it by position, so it must be at least
     * as long as the list count.
     */
    public Topics data[] = null;
    /**
     * Default title colours captured from the first inflated row, used to undo green or red
     * colouring when a recycled row shows a topic with no saved result.
     */
    public ColorStateList textColors = null;
    /**
     * Reassigned on every getView call and only read within that call.
     */
    public SharedPreferences preferences;


    public TopicsAdapter(Context context, int layoutResId, Topics[] data) {
        super(context, layoutResId, data);
        this.layoutResId = layoutResId;
        this.context = context;
        this.data = data;
    }

    public static class ViewHolder {
      public Button educateButton;
        public TextView ticketText;
       public Button examButton;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        View view = row;
        ViewHolder holder = null;

        if (view == null) {
            // The cast means the adapter must be built with an Activity context; the same context
            // is also used to start activities in onClick.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            view = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();

            holder.educateButton = view.findViewById(R.id.item_btnEducate);
            holder.ticketText = view.findViewById(R.id.item_ticket);
            holder.examButton = view.findViewById(R.id.item_btnExam);

            holder.educateButton.setOnClickListener(this);
            holder.examButton.setOnClickListener(this);


            // Listeners are attached only once per inflated row, and later binds only refresh
            // content and tags, since this one listener serves every button.
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        Topics topics = data[position];
        holder.educateButton.setContentDescription(context.getResources().getText(R.string.educate) +" тема " + topics.topic);
        holder.examButton.setContentDescription(context.getResources().getText(R.string.exam) + " тема " + topics.topic);

        holder.ticketText.setText(topics.topic);

        preferences = context.getSharedPreferences(
                APP_PREFERENCES, Context.MODE_PRIVATE);

        int count=-1;

        boolean exists;

        // Category 1 reads topic_result, 3 reads topic_result_new, 4 reads topic_result_cd_new,
        // and 2 or any other value reads topic_result_cd, each followed by the topic number; for
        // example, category 3 with topic 7 checks topic_result_new7.
        if (Settings.category == 1) {
            exists = preferences.contains("topic_result" + topics.number);
        }
        else if (Settings.category == 3) {
            exists = preferences.contains("topic_result_new"
                        + topics.number);
        }
        else if (Settings.category == 4) {
            exists = preferences.contains("topic_result_cd_new"
                            + topics.number);
        }
        else {
            exists = preferences.contains("topic_result_cd" + topics.number);
        }

        // count stays -1 when no result is saved; this key chain repeats the one above, so both
        // chains must be changed together.
        if (exists) {

                if (Settings.category == 1) {
                    count = preferences.getInt("topic_result"
                            + topics.number, -1);
                }
                else if (Settings.category == 3) {
                    count = preferences.getInt("topic_result_new"
                            + topics.number, -1);
                }
                else if (Settings.category == 4) {
                    count = preferences.getInt("topic_result_cd_new"
                            + topics.number, -1);
                }
                else {
                    count = preferences.getInt("topic_result_cd"
                            + topics.number, -1);
                }




            }

        if (textColors == null) {
            textColors = holder.ticketText.getTextColors();
        }

       // A saved 0 makes the title green, any positive value makes it red, and -1 restores the
       // cached default; a stored negative other than -1 leaves whatever colour the recycled row
       // already had.
       if (count == 0) {
           holder.ticketText.setTextColor(Color.parseColor("#1C9914"));
       }


       if (count > 0) {
           holder.ticketText.setTextColor(Color.RED);
       }
                    if (count==-1) {
                        holder.ticketText.setTextColor(textColors);
                    }

       // Font sizes 1 to 4 map to 18, 22, 24 and 27 sp; other values leave the size unchanged,
       // which on a recycled row is the size from its previous use.
       switch (Settings.fontSize) {
           case 1:
               holder.ticketText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
               break;
           case 2:
               holder.ticketText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
               break;
           case 3:
               holder.ticketText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
               break;
           case 4:
               holder.ticketText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
               break;
       }



        // Stripes alternate: positions 1, 3, 5 (the second, fourth and sixth rows) take one colour
        // and even positions the other. theme 1 selects which pair is used.
        if ((position + 1) % 2 == 0) {
            if (Settings.theme == 1) {
                holder.ticketText.setBackgroundColor(Color.WHITE );
                holder.educateButton.setBackgroundColor(Color.WHITE);
                holder.examButton.setBackgroundColor(Color.WHITE);
            } else  {
                holder.ticketText.setBackgroundColor(context.getResources().getColor(R.color.background_material_dark));
                holder.educateButton.setBackgroundColor(context.getResources().getColor(R.color.background_material_dark));
                holder.examButton.setBackgroundColor(context.getResources().getColor(R.color.background_material_dark));

            }

        } else {
            if (Settings.theme == 1) {
                holder.ticketText.setBackgroundColor(this.context.getResources().getColor(R.color.background_floating_material_light));
                holder.educateButton.setBackgroundColor(this.context.getResources().getColor(R.color.background_floating_material_light));
                holder.examButton.setBackgroundColor(this.context.getResources().getColor(R.color.background_floating_material_light));
            } else {
                holder.ticketText.setBackgroundColor(this.context.getResources().getColor(R.color.background_floating_material_dark));
                holder.educateButton.setBackgroundColor(this.context.getResources().getColor(R.color.background_floating_material_dark));
                holder.examButton.setBackgroundColor(this.context.getResources().getColor(R.color.background_floating_material_dark));
            }

        }
        // Tags are rewritten on every bind so a recycled button reports the topic it now shows,
        // not the one it was first inflated for.
        holder.educateButton.setTag(topics.number);
        holder.examButton.setTag(topics.number);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
        case R.id.item_btnEducate:

                Intent intent = new Intent(context, EducationActivity.class);
                intent.putExtra("number", (Integer)view.getTag() + 100 );
                context.startActivity(intent);
                break;
        case R.id.item_btnExam:

                Intent examIntent = new Intent(context, ExamActivityFrag.class);
                examIntent.putExtra("number", (Integer)view.getTag() + 100 );
                context.startActivity(examIntent);
                break;
    }
    }



}

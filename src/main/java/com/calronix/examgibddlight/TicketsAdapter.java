/*
 * Presents each ticket as a list row with its number, attempt counts and three buttons that open
 * the exam, education and statistics screens for that ticket. The adapter keeps the same Tickets
 * array the activity holds in its field, so Sort's in-place swaps change both what getView shows
 * and the activity's array. getView builds the row text as HTML, and a custom color_ tag is turned
 * into coloured spans through the tag handler and applySpan. Button clicks read the ticket number
 * stored in each button's tag. For education and statistics they also write -1 to "number_ticket",
 * so the tickets screen skips reloading when it resumes.
 */
package com.calronix.examgibddlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.xml.sax.XMLReader;

public class TicketsAdapter extends ArrayAdapter<Tickets> implements View.OnClickListener {

    public final static String APP_PREFERENCES = "settings";
    public Context context;
    public int layoutResId;
    public SharedPreferences preferences;
    /**
     * getView and Sort index this array directly, and Sort reads slots 0 to 39, so it must hold 40
     * non-null entries.
     */
    public Tickets tickets[] = null;

    /**
     * Caches a row's views in the row's tag so that recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView ticketText;
        public ImageButton statisticsButton;
        public ImageButton educateButton;
        public ImageButton examButton;
    }

    public TicketsAdapter(Context context, int layoutResourceId, Tickets[] tickets) {
        super(context, layoutResourceId, tickets);
        this.layoutResId = layoutResourceId;
        this.context = context;
        this.tickets = tickets;
    }

    /**
     * Uses an exchange sort over the fixed 40 slots: for each slot i, every later slot j is
     * compared and swapped in if it should come first, so after pass i slot i holds its final
     * entry. Mode 1 orders by number ascending and mode 2 descending. Any value other than 1 to 4
     * leaves the order unchanged.
     */
    public void Sort(int sort, boolean toastMessage) {
        Tickets temp;
        if (sort == 1) {
            // The toast is created whether or not it is shown; the activity passes false when
            // reloading and true from the menu.
            Toast sort1 = Toast.makeText(context.getApplicationContext(),R.string.sort1,Toast.LENGTH_SHORT);
            if(toastMessage == true) {
                sort1.show();
            }
                for (int i = 0; i <= 39; i++) {
                    for (int j = i + 1; j <= 39; j++) {
                        if (tickets[i].number > tickets[j].number) {
                            temp = tickets[i];
                            tickets[i] = tickets [j];
                            tickets[j] = temp;
                        }
                    }
                }
        }

        if (sort == 2) {
            Toast sort2 = Toast.makeText(context.getApplicationContext(),R.string.sort2,Toast.LENGTH_SHORT);
            if(toastMessage == true) {
                sort2.show();
            }
            for (int i = 0; i <= 39; i++) {
                for (int j = i + 1; j <= 39; j++) {
                    if (tickets[i].number < tickets[j].number) {
                        temp = tickets[i];
                        tickets[i] = tickets [j];
                        tickets[j] = temp;
                    }
                }
            }
        }

        // Mode 3 orders by success ratio tryOk/tryFull ascending, and equal ratios put fewer
        // attempts first; a ticket never tried counts as ratio 0. For example, 1 of 2 (0.5) comes
        // before 3 of 4 (0.75), and an untried ticket (0 of 0) comes before one failed twice (0 of
        // 2).
        if (sort == 3) {
            float m, n;
            Toast sort3 = Toast.makeText(context.getApplicationContext(),R.string.sort3,Toast.LENGTH_SHORT);
            if(toastMessage == true) {
                sort3.show();
            }
            for (int i = 0; i <= 39; i++) {
                for (int j = i + 1; j <= 39; j++) {
                    // Both ratios are recomputed for every j because a swap may have just replaced
                    // tickets[i]. The zero check keeps untried tickets at 0 instead of a 0/0
                    // result.
                    if(tickets[i].tryFull==0){
                        m=0;
                    }else {
                        m = (float) tickets[i].tryOk / (float) tickets[i].tryFull;
                    }
                    if(tickets[j].tryFull==0){
                        n=0;
                    }else {
                        n = (float) tickets[j].tryOk / (float) tickets[j].tryFull;
                    }
                    if (m > n) {
                        temp = tickets[i];
                        tickets[i] = tickets [j];
                        tickets[j] = temp;
                    }
                    // Equal ratios never trigger the swap above, so this attempt-count test is the
                    // only reordering applied to them.
                    if (m == n) {
                        if(tickets[i].tryFull>tickets[j].tryFull) {
                            temp = tickets[i];
                            tickets[i] = tickets[j];
                            tickets[j] = temp;
                        }
                    }
                }
            }
        }

        // Mode 4 is the reverse: highest ratio first, and equal ratios put more attempts first. So
        // 3 of 4 precedes 1 of 2, and 0 of 2 precedes 0 of 0.
        if (sort == 4) {
            float m, n;
            Toast sort4 = Toast.makeText(context.getApplicationContext(),R.string.sort4,Toast.LENGTH_SHORT);
            if(toastMessage == true) {
                sort4.show();
            }
            for (int i = 0; i <= 39; i++) {
                for (int j = i + 1; j <= 39; j++) {
                    if(tickets[i].tryFull==0){
                        m=0;
                    }else {
                        m = (float) tickets[i].tryOk / (float) tickets[i].tryFull;
                    }
                    if(tickets[j].tryFull==0){
                        n=0;
                    }else {
                        n = (float) tickets[j].tryOk / (float) tickets[j].tryFull;
                    }
                    if (m < n) {
                        temp = tickets[i];
                        tickets[i] = tickets [j];
                        tickets[j] = temp;
                    }
                    if (m == n) {
                        if(tickets[i].tryFull<tickets[j].tryFull) {
                            temp = tickets[i];
                            tickets[i] = tickets[j];
                            tickets[j] = temp;
                        }
                    }
                }
            }
        }
    }

    // Marks the start of a span on opening tag, applies it from the mark to the end on closing tag
    public void applySpan(boolean opening, Editable output, Object mark) {
        // On an opening tag, a zero-length SPAN_MARK_MARK span records where the tag began in the
        // output.
        int where = output.length();
        if (opening) {
            output.setSpan(mark, where, where, Spanned.SPAN_MARK_MARK);
        } else {
            // On closing, the last span of the same class that still carries the mark flag is
            // taken; its start becomes the span start and the marker is removed. For example, if
            // the output is "4/" at the opening tag and "4/3" at the closing tag, the colour
            // covers only "3", from 2 to 3.
            Object[] objs = output.getSpans(0, where, mark.getClass());
            if (objs.length > 0) {
                for (int i = objs.length - 1; i >= 0; i--) {
                    if (output.getSpanFlags(objs[i]) == Spanned.SPAN_MARK_MARK) {
                        where = output.getSpanStart(objs[i]);
                        output.removeSpan(objs[i]);
                        break;
                    }
                }
            }

            // If no open marker was found, where still equals the length and nothing is applied,
            // so a stray closing tag is ignored. The span applied is the object created for the
            // closing tag, not the removed marker.
            if (where != output.length()) {
                output.setSpan(mark, where, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            // Inflating through the Activity's inflater requires the context given to the
            // constructor to be an Activity, or this cast fails.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.educateButton = (ImageButton) convertView.findViewById(R.id.item_btnEducate);
            holder.ticketText = (TextView) convertView.findViewById(R.id.item_ticket);
            holder.examButton = (ImageButton) convertView.findViewById(R.id.item_btnExam);
            holder.statisticsButton = (ImageButton) convertView.findViewById(R.id.item_btnStatistics);
            // theme 2 swaps in the dark button icons.
            if (Settings.theme == 2) {
                holder.statisticsButton.setImageDrawable((context.getResources().getDrawable(R.drawable.statistics_b_d)));
                holder.educateButton.setImageDrawable((context.getResources().getDrawable(R.drawable.educate_b_d)));
                holder.examButton.setImageDrawable((context.getResources().getDrawable(R.drawable.exam_b_d)));
            }
            // One listener, the adapter itself, serves all three buttons, and onClick tells them
            // apart by view id.
            holder.educateButton.setOnClickListener(this);
            holder.examButton.setOnClickListener(this);
            holder.statisticsButton.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Tickets item = tickets[position];

        // Resolves an img source by drawable resource name in this package. Its bounds are set to
        // the intrinsic size because Html draws an image only within the bounds it is given.
        Html.ImageGetter imgGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                int id;
                id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
                Drawable d = context.getResources().getDrawable(id);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        };

        // Handles <color_NAME> tags by coloring the enclosed text with the named color resource
        Html.TagHandler tagHandler = new Html.TagHandler() {
            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                ParameterizedSpan parameterizedSpan=null;
                if(tag.startsWith("color_"))
                {
                    // The text after the six-character "color_" prefix is handed to
                    // ParameterizedSpan, so <color_GREEN> passes GREEN; other tags get no span.
                    parameterizedSpan=new ParameterizedSpan(context,tag.substring(6));
                }


                if (parameterizedSpan!=null)
                    applySpan(opening, output, parameterizedSpan);
            }
        };



        // For ticket 5 with 4 attempts and 3 correct, the second line reads adapt2/adapt3 and then
        // 4/3, with adapt3 and the 3 wrapped in color_GREEN tags.
        holder.ticketText.setText(Html.fromHtml(context.getResources().getString(R.string.adapt1) + " <b>№" + item.number + "</b>" + "<br> " + context.getResources().getString(R.string.adapt2) + "/<color_GREEN>" + context.getResources().getString(R.string.adapt3) + "</color_GREEN> "+item.tryFull+"/<color_GREEN>"+item.tryOk+"</color_GREEN>",imgGetter,tagHandler));
        // Font sizes 1 to 4 map to 18, 22, 24 and 27 sp. Any other value leaves the size from the
        // layout or from the row's earlier use.
        switch(Settings.fontSize){
            case 1:holder.ticketText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                break;
            case 2:holder.ticketText.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
                break;
            case 3:holder.ticketText.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
                break;
            case 4:holder.ticketText.setTextSize(TypedValue.COMPLEX_UNIT_SP,27);
                break;
        }
        // Rows at positions 1, 3, 5 (the second, fourth, sixth) get the plain background and the
        // others the floating material shade, giving alternating stripes. Both branches set all
        // four views, so a recycled row never keeps the other stripe.
        if ((position + 1) % 2==0) {
            holder.ticketText.setBackgroundColor((Settings.theme==1 )?Color.WHITE:context.getResources().getColor(R.color.background_material_dark));
            holder.statisticsButton.setBackgroundColor((Settings.theme==1)?Color.WHITE:context.getResources().getColor(R.color.background_material_dark));
            holder.educateButton.setBackgroundColor((Settings.theme==1)?Color.WHITE:context.getResources().getColor(R.color.background_material_dark));
            holder.examButton.setBackgroundColor((Settings.theme==1)?Color.WHITE:context.getResources().getColor(R.color.background_material_dark));
        }else {
            holder.ticketText.setBackgroundColor(context.getResources().getColor((Settings.theme==1)?R.color.background_floating_material_light:R.color.background_floating_material_dark));
            holder.educateButton.setBackgroundColor(context.getResources().getColor((Settings.theme==1)?R.color.background_floating_material_light:R.color.background_floating_material_dark));
            holder.examButton.setBackgroundColor(context.getResources().getColor((Settings.theme==1)?R.color.background_floating_material_light:R.color.background_floating_material_dark));
            holder.statisticsButton.setBackgroundColor(context.getResources().getColor((Settings.theme==1)?R.color.background_floating_material_light:R.color.background_floating_material_dark));
        }
        // The ticket number is stored on each button so onClick knows which ticket the row shows,
        // even after recycling and re-sorting.
        holder.educateButton.setTag(item.number);
        holder.examButton.setTag(item.number);
        holder.statisticsButton.setTag(item.number);
        // The spoken description joins the action label with the ticket number.
        holder.educateButton.setContentDescription(context.getResources().getText(R.string.educate) + " билет № " + item.number);
        holder.examButton.setContentDescription(context.getResources().getText(R.string.exam) + " билет № " + item.number);
        holder.statisticsButton.setContentDescription(context.getResources().getText(R.string.statistics) + " билет № " + item.number);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Preferences are fetched on each click because the constructor does not set this field.
        preferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        switch (v.getId()) {
            // Unlike the other two buttons, the exam button leaves "number_ticket" as it is.
            case R.id.item_btnExam:
                Intent examIntent = new Intent(context, ExamActivityFrag.class);
                // The cast relies on the tag being the boxed ticket number set in getView.
                examIntent.putExtra("number", (Integer) v.getTag());
                context.startActivity(examIntent);
                break;
            case R.id.item_btnEducate:
                Intent educateIntent = new Intent(context, EducationActivity.class);
                educateIntent.putExtra("number", (Integer) v.getTag());
                SharedPreferences.Editor editor1 = preferences.edit();
                // -1 is written before the screen starts so that TicketsActivity.onResume, on
                // return, neither rebuilds nor refreshes the list.
                editor1.putInt("number_ticket", -1);
                editor1.apply();
                context.startActivity(educateIntent);
                break;
            case R.id.item_btnStatistics:
                Intent statisticsIntent = new Intent(context, StatisticsActivity.class);
                statisticsIntent.putExtra("number", (Integer) v.getTag());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("number_ticket", -1);
                editor.apply();
                context.startActivity(statisticsIntent);
                break;
        }
    }
}

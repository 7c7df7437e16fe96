/*
 * Extends SimpleAdapter to colour answer rows by the saved choice. Each call builds its row anew,
 * checks the whole list for a wrong choice, then paints the row's background and texts.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * The answer rows of an exam question. Keys: "1" the row number, "2" the text, "3" the saved
 * status when this row was the chosen one (1 right, 0 wrong) or -1, "4" the right answer's number.
 * A right choice shows green, a wrong one red, and after a wrong choice the right row shows green;
 * other rows keep the layout's look.
 */
public class AnswerAdapter extends SimpleAdapter {
    public static final int COLOR_RIGHT = Color.parseColor("#1C9914");
    public static final int COLOR_WRONG = Color.parseColor("#D84E4B");

    public List<HashMap<String, String>> rows;
    public int[] to;

    public AnswerAdapter(Context context, List<HashMap<String, String>> rows, int resource, String[] from, int[] to) {
        super(context, rows, resource, from, to);
        this.rows = rows;
        this.to = to;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row every time, so a recycled row never keeps another row's colour.
        View row = super.getView(position, null, parent);
        HashMap<String, String> answer = rows.get(position);

        // A wrong choice anywhere in the list decides whether this row, if it is the right answer,
        // is marked too.
        boolean wrongChosen = false;
        for (HashMap<String, String> other : rows)
            if ("0".equals(other.get("3"))) wrongChosen = true;

        // 0 stands for no colour; neither constant is 0, so rows that stay 0 are left as the
        // layout draws them.
        int color = 0;
        // Row numbers are compared as strings: with "4" = "3" and another row's "3" = "0", the row
        // numbered "3" turns green.
        if ("1".equals(answer.get("3"))) color = COLOR_RIGHT;
        else if ("0".equals(answer.get("3"))) color = COLOR_WRONG;
        else if (wrongChosen && answer.get("1").equals(answer.get("4"))) color = COLOR_RIGHT;

        if (color != 0) {
            row.setBackgroundColor(color);
            // Every view id in to must be a TextView in the row layout, or the cast fails.
            for (int id : to) ((TextView) row.findViewById(id)).setTextColor(Color.WHITE);
        }
        return row;
    }
}

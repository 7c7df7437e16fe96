/*
 * Turns each statistics entry into a four-line row. An entry has the form name;time;mistakes;rest:
 * the adapter cuts off one field at a time at each ";", colours the time and mistake lines red or
 * green, and shows the rest as the fourth line. Text size follows Settings.fontSize. ViewHolder
 * stores the four TextViews in the row's tag so that recycled rows skip findViewById.
 */
package com.calronix.examgibddlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class StatisticsAdapter extends ArrayAdapter<String> {

	public Context context;
	public int layoutResId;
	public String[] items = null;
	public static final String APP_PREFERENCES = "settings";

	public StatisticsAdapter(Context context, int layoutResourceId,
			String[] items) {
		super(context, layoutResourceId, items);

		this.layoutResId = layoutResourceId;
		this.context = context;
		this.items = items;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		if (row == null) {
			// The context passed to the constructor has to be an Activity, or this cast throws
			// ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResId, parent, false);

			holder = new ViewHolder();
			holder.line1 = (TextView) row.findViewById(R.id.item_statistics1);
			holder.line2 = (TextView) row.findViewById(R.id.item_statistics2);
			holder.line3 = (TextView) row.findViewById(R.id.item_statistics3);
			holder.line4 = (TextView) row.findViewById(R.id.item_statistics4);
			
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
			
		}

		String aItem = items[position];

		if (aItem.equals((context.getResources().getString(R.string.no_statistics))))
		{
			holder.line1.setText(R.string.no_statistics);
			holder.line2.setText("");
			holder.line3.setText("");
			holder.line4.setText("");				
		}			
		else	
		{
			// fields are separated by ";"
			String textName = aItem.substring(0, aItem.indexOf(";") + 1);
			// Removes each occurrence of the cut prefix, ";" included, so the rest starts at the
			// next field: "Ticket 5;12:30;1;18" leaves "12:30;1;18". If there is no ";", the cut
			// is empty and the text stays as it is.
			aItem = aItem.replace(textName, "");
			textName = textName.replace(";", "");
			holder.line1.setText(textName);
	
			String textTime = aItem.substring(0, aItem.indexOf(";") + 1);
			aItem = aItem.replace(textTime, "");
			textTime = textTime.replace(";", "");
	
			holder.line2.setText(context.getResources().getString(R.string.last_time2) + textTime);
	
			// The time line is green unless its text contains "20:00", "(05:00" or "+05:00", in
			// which case it is red.
			if (textTime.indexOf("20:00") == -1 && textTime.indexOf("(05:00") == -1 && textTime.indexOf("+05:00") == -1)
				holder.line2.setTextColor(Color.parseColor("#1C9914"));
			else
				holder.line2.setTextColor(Color.RED);
	
			String textMistakes = aItem.substring(0, aItem.indexOf(";") + 1);
			aItem = aItem.replace(textMistakes, "");
			textMistakes = textMistakes.replace(";", "");
	
			holder.line3.setText(context.getResources().getString(R.string.count_mistakes2) + textMistakes);
	
			// The word test runs first, so parseInt is reached only when the word is absent. A
			// non-numeric mistake field then throws NumberFormatException. A count of 3 or more
			// turns the line red; 0 to 2 keeps it green.
			if (textMistakes.indexOf("дополнительных") != -1 || Integer.parseInt(textMistakes) > 2)
				holder.line3.setTextColor(Color.RED);
			else
				holder.line3.setTextColor(Color.parseColor("#1C9914"));
			
			// Whatever is left after the three cut fields is shown, for example "18" in the entry
			// above.
			holder.line4.setText(context.getResources().getString(R.string.count_valid2) + aItem);
		}		
		
		// Settings 1 to 4 map to 18, 22, 24 and 27 sp. Any other value leaves the size unchanged,
		// which on a recycled row means the size it had before.
		switch (Settings.fontSize) {
		case 1:
			holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.line3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.line4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			break;
		case 2:
			holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.line3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.line4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			break;
		case 3:
			holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.line3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.line4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			break;
		case 4:
			holder.line1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.line3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.line4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			break;
		}
		
		return row;
	}

	public static class ViewHolder {
		public TextView line1;
		public TextView line2;
		public TextView line3;
		public TextView line4;
	}
}

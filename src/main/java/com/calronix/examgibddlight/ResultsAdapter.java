/*
 * Renders an array of Results as two-line rows, recycling inflated rows through a ViewHolder kept
 * in the view tag. Text color follows the theme, black for theme 1 and white otherwise, unless a
 * row carries its own nonzero color for the second label. Only the second row is clickable, and
 * only when its second label contains the click string.
 */
package com.calronix.examgibddlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ResultsAdapter extends ArrayAdapter<Results> {

		public Context context;
		public int layoutResId;
		public Results results[] = null;
		
		public ResultsAdapter(Context context, int layoutResourceId, Results[] results) {
			super(context, layoutResourceId, results);
			
			layoutResId = layoutResourceId;
			this.context = context;
			this.results = results;
		}
			

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			
			if (row == null) {
				// The cast requires the context to be an Activity; attachToRoot is false because
				// the list attaches the row itself.
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResId, parent, false);
				
				holder = new ViewHolder();
				holder.title1View = (TextView) row.findViewById(R.id.item_result1);
				holder.title2View = (TextView) row.findViewById(R.id.item_result2);
				
				row.setTag(holder);
			} else {
				// A recycled row already holds its ViewHolder, so findViewById is not repeated.
				holder = (ViewHolder) row.getTag();
			}
			
			Results result = results[position];
			holder.title1View.setText(result.title1);
			holder.title2View.setText(result.title2);
			
			// Colors are set on every bind, not only on inflate, because a recycled row may still
			// carry a custom color from a previous item.
			if (Settings.theme == 1) {
    			holder.title1View.setTextColor(Color.BLACK);
    		} else {
    			holder.title1View.setTextColor(Color.WHITE);
    		}
			
			if (Settings.theme == 1) {
    			holder.title2View.setTextColor(Color.BLACK);
    		} else {
    			holder.title2View.setTextColor(Color.WHITE);
    		}
			
			// Example: color 0 keeps black or white, while a value such as Color.RED overrides
			// only the second label.
			if (result.color != 0) {
				holder.title2View.setTextColor(result.color);
			}
			
			return row;
		}


		/**
		 * Only index 1 can be enabled, and only if its title2 contains R.string.click; every other
		 * row, and index 1 without that text, ignores clicks.
		 */
		@Override
		public boolean isEnabled(int position) {
			
			// If button 2
			return (position == 1 && 
					results[position].title2.indexOf(context.getResources().getString(R.string.click)) != -1);

		}
		
		////////////////////////////// Inner Static Classes \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
		
		public static class ViewHolder {
			
			public TextView title1View;
			public TextView title2View;
			
		}
		
	}

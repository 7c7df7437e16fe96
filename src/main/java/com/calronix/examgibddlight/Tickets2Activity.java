/*
 * Shows the 40 exam tickets in a grid, each with an icon and a "total/solved" caption, and opens
 * SelectActivity for the tapped ticket. onResume reads the "number_ticket" preference and, unless
 * it is -1, starts LoadTicketsTask. The task builds Tickets results off the UI thread, then turns
 * them into the static TicketInfo array, sorts it by sort_mode and attaches a fresh TicketAdapter
 * that reads that array. The sort menu item cycles the order, stores it in the "sort" preference
 * and in Settings.sortOrder, and re-sorts the same array.
 */
package com.calronix.examgibddlight;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

/**
 * Grid of the 40 exam tickets with their results; tapping a ticket opens
 * {@link SelectActivity}, the menu switches the sort order.
 */

public class Tickets2Activity extends ActionBarActivity implements AdapterView.OnItemClickListener {
	/**
	 * Copied from the "number_ticket" preference: 0 rebuilds all tickets, a positive value
	 * refreshes only that ticket, and -1 skips loading.
	 */
	public int ticket_number;
	public static final String APP_PREFERENCES = "settings";
	public SharedPreferences mSettings;
    public GridView gridView;
	/**
	 * Static so the static TicketAdapter can read it; it holds the 40 entries in the current sort
	 * order.
	 */
	public static TicketInfo[] items;
	/**
	 * 0 leaves the build order, 1 is number ascending, 2 number descending, 3 success ratio
	 * ascending and 4 success ratio descending.
	 */
	public int sort_mode = 0;
	/**
	 * Kept between resumes so a later resume can refresh one entry instead of rebuilding all 40.
	 */
	public Tickets[] tickets;

	public static class TicketInfo {
		public final int solved;
		public final int total;
		public final String label;
		public final int number;
		public final int imageRes;
		
		public TicketInfo(int imageRes,final String label, final String progress, final int number, final int total, final int solved) {
			this.imageRes = imageRes;
			this.label = label;
	    	this.number = number;
			this.total = total;
			this.solved = solved;
		}
	}

	/**
	 * Exchange sort in place over exactly 40 entries, so items must hold 40 non-null elements;
	 * mode 0 matches no branch and leaves the order unchanged. The toast flag lets the menu
	 * announce the new order while silent re-sorts after loading show nothing.
	 */
	public void Sort(int sort_mode, boolean toast) {
		Toast message;
		
		if(sort_mode == 1) {
			message = Toast.makeText(Tickets2Activity.this, R.string.sort1, Toast.LENGTH_SHORT);
			if(toast) message.show();
			for(int i=0; i<=39; i++) {
				for(int j=i+1; j<=39; j++) {
					if(items[i].number > items[j].number) {
						TicketInfo temp = items[i];
						items[i] = items[j];
						items[j] = temp;
					}
				}		
			}
		}

		if(sort_mode == 2) {
			message = Toast.makeText(Tickets2Activity.this, R.string.sort2, Toast.LENGTH_SHORT);
			if(toast) message.show();
			for(int i=0; i<=39; i++) {
				for(int j=i+1; j<=39; j++) {
					if(items[i].number < items[j].number) {
						TicketInfo temp = items[i];
						items[i] = items[j];
						items[j] = temp;
					}
				}		
			}
		}

		if(sort_mode == 3) {
			message = Toast.makeText(Tickets2Activity.this, R.string.sort3, Toast.LENGTH_SHORT);
			if(toast) message.show();
			for(int i=0; i<=39; i++) {
				for(int j=i+1; j<=39; j++) {
					// A ticket with no attempts counts as ratio 0, which also avoids dividing by
					// zero.
					float ii; if(items[i].total == 0) ii = 0; else ii = ((float)items[i].solved/(float)items[i].total);
					float jj; if(items[j].total == 0) jj = 0; else jj = ((float)items[j].solved/(float)items[j].total);
					if(ii > jj) {
						TicketInfo temp = items[i];
						items[i] = items[j];
						items[j] = temp;
					}
					// Equal ratios are ordered by attempt count, fewest first: 1/2 and 2/4 both
					// give 0.5, so the ticket with total 2 comes before the one with total 4.
					if(ii == jj) {
						if(items[i].total > items[j].total) {
							TicketInfo temp = items[i];
							items[i] = items[j];
							items[j] = temp;
						}
					}
				}		
			}
		}
		
		if(sort_mode == 4) {
			message = Toast.makeText(Tickets2Activity.this, R.string.sort4, Toast.LENGTH_SHORT);
			if(toast) message.show();
			for(int i=0; i<=39; i++) {
				for(int j=i+1; j<=39; j++) {
					float ii; if(items[i].total == 0) ii = 0; else ii = ((float)items[i].solved/(float)items[i].total);
					float jj; if(items[j].total == 0) jj = 0; else jj = ((float)items[j].solved/(float)items[j].total);
					// Mirror of mode 3: higher ratio first, so 3/4 (0.75) comes before 1/2 (0.5),
					// and ties put the larger total first.
					if(ii < jj) {
						TicketInfo temp = items[i];
						items[i] = items[j];
						items[j] = temp;
					}
					if(ii == jj) {
						if(items[i].total < items[j].total) {
							TicketInfo temp = items[i];
							items[i] = items[j];
							items[j] = temp;
						}
					}
				}		
			}
		}
	}

	/**
	 * Builds each grid cell directly from the static items array, using the position as the array
	 * index.
	 */
	public static class TicketAdapter extends BaseAdapter {
		public Context context;

		public TicketAdapter(Context context) {
			this.context = context;
		}

		public static class TicketViewHolder {
			public ImageView icon;
			public TextView title;
			public TextView info;
		}

		@Override
		public int getCount() {
			// Reads the static array, so items must be filled before this adapter is attached.
			return items.length;
		}

		@Override
		public TicketInfo getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			TicketViewHolder holder;
			// Inflates a new cell only when no recycled view is offered, and caches its child
			// views in a holder stored as the tag.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.dashboard_tickets, null);

				holder = new TicketViewHolder();
				holder.title = (TextView) view.findViewById(R.id.dashboard_icon_text);
				holder.icon = (ImageView) view.findViewById(R.id.dashboard_icon_img);
				holder.info = (TextView) view.findViewById(R.id.dashboard_icon_info);
				view.setTag(holder);
			} else {
				holder = (TicketViewHolder) view.getTag();
			}

			Html.ImageGetter imgGetter = new Html.ImageGetter() {
				public Drawable getDrawable(String source) {
					int resourceId = context.getResources().getIdentifier(
						source, "drawable", context.getPackageName());
	
					Drawable drawable = context.getResources().getDrawable(resourceId);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					return drawable;
				}
			};
	
			// Html.fromHtml passes unknown tags to this handler; a tag such as color_GREEN
			// produces a ParameterizedSpan built from the text after the six-character "color_"
			// prefix.
			Html.TagHandler tagHandler = new Html.TagHandler() {
				@Override
				public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
					Object parameterizedSpan = null;
	
					if (tag.startsWith("color_")) {
						parameterizedSpan = new ParameterizedSpan(context, tag.substring(6));
					}
	
					if (parameterizedSpan != null) {
						applySpan(opening, output, parameterizedSpan);
					}
				}
			};

			TicketInfo item = items[position];
			holder.icon.setImageResource(item.imageRes);
			holder.title.setText(item.label);
			holder.icon.setContentDescription("Билет "+item.label);
			holder.info.setContentDescription("Билет "+item.label+" верно решено "+ item.solved +" из "+ item.total);
			
			if(Settings.theme == 2) {
				holder.title.setTextColor(Color.parseColor("#b6b4b6"));
			}

			// For 5 attempts with 4 correct this parses "5/<color_GREEN>4</color_GREEN>", so only
			// the solved count gets the custom span.
			holder.info.setText(Html.fromHtml(item.total +"/<color_GREEN>"+ item.solved +"</color_GREEN>", imgGetter, tagHandler));
			
			// Font sizes 1 to 4 map to 18, 22, 24 and 27 sp; any other value keeps the size from
			// the layout.
			switch (Settings.fontSize) {
			case 1:
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				holder.info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				break;
				
			case 2:
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				holder.info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				break;
			case 3:
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				holder.info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				break;
			case 4:
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
				holder.info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
				break;
			}
			
			return view;
		}
		
        // Opening tag marks its position; closing tag spans the text from that mark to the end
        public void applySpan(boolean opening, Editable output, Object parameterizedSpan) {
            // On an opening tag, len is the position where the tagged text starts.
            int len = output.length();
            if (opening) {
                output.setSpan(parameterizedSpan, len, len, Spannable.SPAN_MARK_MARK);
            } 
            else {
                // Searches from the newest span back to the oldest for a mark of the same class,
                // so the closing tag pairs with the most recent opening one.
                Object[] spans = output.getSpans(0, len, parameterizedSpan.getClass());

                int where = len;
                if (spans.length > 0) {
                    for (int i = spans.length - 1; i >= 0; i--) {
                        if (output.getSpanFlags(spans[i]) == Spannable.SPAN_MARK_MARK) {
                            where = output.getSpanStart(spans[i]);
                            output.removeSpan(spans[i]);
                            break;
                        }
                    }
                }

                // If no mark was found, or the tag enclosed no text, where still equals len and no
                // span is added.
                if (where != len) {
                    output.setSpan(parameterizedSpan, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SharedPreferences.Editor editor = mSettings.edit();
        // A stored 0 here becomes -1, so the next onResume skips reloading.
        ticket_number = 0;
    	mSettings = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
    	if(mSettings.contains("number_ticket")) {
    		ticket_number = mSettings.getInt("number_ticket", 0);
    	}
    	if(ticket_number == 0) {
	        editor.putInt("number_ticket", -1);
	        editor.apply();
    	}
	}
	
	@Override
	public void onCreate(Bundle arguments) {
		// Settings are loaded before super.onCreate because the chosen theme must be applied
		// before any views are created.
		Settings.loadSettings(this);

		// Load current settings
		if(Settings.theme == 1) {
			this.setTheme(R.style.AppTheme);			// Светлая тема
		}
		else this.setTheme(R.style.AppThemeDark);		// Темная тема
		
		super.onCreate(arguments);
		setContentView(R.layout.activity_tickets2);

		// Show the Up button in the action bar.
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);

		ab.setTitle(R.string.tickets);
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.abc_ab_share_pack_holo_light));
		
	    // Настройки
    	mSettings = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);

		// Цвет строки состояния и панели навигации
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.parseColor("#6E6E6E"));
			window.setNavigationBarColor(Color.parseColor("#6E6E6E"));
		}

		if(Settings.category == 0) Settings.loadSettings(this);

		sort_mode = Settings.sortOrder;

		// Modes 0 and 1 share the ascending number label; mode 2 falls through to the descending
		// number label.
		if(sort_mode == 0) ab.setSubtitle("↑№");
		else if(sort_mode == 1) ab.setSubtitle("↑№");
			else if(sort_mode == 3) ab.setSubtitle("↑R");
				else if(sort_mode == 4) ab.setSubtitle("↓R");
					else ab.setSubtitle("↓№");


        SharedPreferences.Editor editor = mSettings.edit();
		// Stores 0 so that the first onResume after creation does a full rebuild.
		editor.putInt("number_ticket", 0);
        editor.apply();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(Settings.theme == 1? R.menu.tickets2 : R.menu.tickets2_d, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextView title;
		title = (TextView) findViewById(R.id.dashboard_icon_text);

		Intent intent = new Intent(Tickets2Activity.this, SelectActivity.class);
		// X is the horizontal centre of the tapped cell, measured from the grid's left edge within
		// its parent.
		intent.putExtra("X", parent.getLeft() + view.getLeft() + (view.getWidth()/2));
		// Y adds the action bar height to the cell top and centres within the part of the cell
		// above the title, using the height of the first title view found in the layout.
		intent.putExtra("Y", view.getTop() + getSupportActionBar().getHeight() + (view.getHeight() - title.getHeight())/2);

		// Passes the ticket number rather than the position, because after sorting the two differ.
		intent.putExtra("number", items[position].number);

		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_topic:
			startActivity(new Intent(Tickets2Activity.this, TopicActivity.class));
			return true;
		case R.id.menu_sort:
			// Cycles 1, 2, 3, 4 and then back to 1; a starting mode of 0 moves to 1.
			if(sort_mode == 4) sort_mode = 1;
			else sort_mode += 1;
			
			ActionBar ab = getSupportActionBar();

			if(sort_mode == 0) ab.setSubtitle("↑№");
			else if(sort_mode == 1) ab.setSubtitle("↑№");
				else if(sort_mode == 3) ab.setSubtitle("↑R");
					else if(sort_mode == 4) ab.setSubtitle("↓R");
						else ab.setSubtitle("↓№");
			
			Sort(sort_mode, true);
			// Depends on gridView, which is only assigned in onPostExecute after a load has
			// finished.
			gridView.setAdapter(new TicketAdapter(Tickets2Activity.this));

	        SharedPreferences.Editor editor = mSettings.edit();
	        editor.putInt("sort", sort_mode);
	        // Updates the in-memory setting as well, because onCreate reads Settings.sortOrder
	        // rather than the preference.
	        Settings.sortOrder = sort_mode;
	        editor.apply();
	        
			return true;
		case android.R.id.home:
			super.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	public class LoadTicketsTask extends AsyncTask<Void, Integer, Void> {

		public ProgressDialog progressDialog;
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(Tickets2Activity.this);
			progressDialog.setTitle(R.string.load_tickets);
			progressDialog.setMessage(getResources().getString(R.string.wait_tickets));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

    	@Override
    	public Void doInBackground(Void... arg0) {
    		boolean load = false;
    		// Any null entry forces a full build, since a single-ticket refresh indexes into an
    		// existing array.
    		if(tickets == null) load = true;
    		else {
    			for(int i=0; i<= 39; i++ )
    				if(tickets[i] == null) load = true;
    		}
			    		
    		// A stored ticket number of 0, or any missing entry, rebuilds all 40 tickets. A
    		// positive number refreshes only that ticket, so it must be 1..40 and tickets must
    		// already hold all 40.
    		if(ticket_number == 0 || load) {
    			tickets = new Tickets[40];
    		
    			for(int i=0; i<= 39; i++ )
    				tickets[i] = new Tickets(Tickets2Activity.this, i+1, 1);
    		}
			else if(ticket_number >= 1) {
    			Ticket t = new Ticket(Tickets2Activity.this);
    			t.selectTicket(ticket_number, 1, 1);
				tickets[ticket_number - 1].tryFull = t.showTAll;
				tickets[ticket_number - 1].tryOk = t.showTTrue;
				
				String history = t.statistics == null ? "" : t.statistics;
				List<String> records = new ArrayList<String>();
				
				while(!history.equals("")) {
					// Takes text up to and including the next '|' (or the rest of the string) as
					// one record; "a;b;c|d;e;f" gives the records "a;b;c" and "d;e;f".
					String record = history.substring(0, (history.indexOf("|") != -1) ? history.indexOf("|")+1 : history.length());
					records.add(record.replace("|", ""));
					history = history.substring(record.length());
				}

				// Only the last record decides lastOk. It needs at least three ';'-separated
				// fields: the third must not contain "дополнительных" and must parse to at most 2,
				// and the second must not contain any of the three listed time substrings.
				tickets[ticket_number - 1].lastOk = false;
				if(records.size() > 0) {
					String last = records.get(records.size()-1);
					String arr[] = last.split(";");
					if(arr[2].indexOf("дополнительных") == -1 && Integer.parseInt(arr[2]) <= 2 && arr[1].indexOf("20:00") == -1 && arr[1].indexOf("(05:00") == -1 && arr[1].indexOf("+05:00") == -1) {
						tickets[ticket_number - 1].lastOk = true;
					}
				}
    		}
			return null;
    	}

    	@Override
    	public void onProgressUpdate(Integer... values) {
    		super.onProgressUpdate(values);
    	}
    	
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Items are rebuilt for a zero or positive ticket number; a missing Tickets entry
			// closes the screen instead of showing a partial grid.
			if(ticket_number >= 0) {
				items = new TicketInfo[40];
				if(tickets == null) {
					onBackPressed();
					return;
				}
				
				for(int i=0; i < 40; i++) {
					if(tickets[i] == null) {
						onBackPressed();
						return;
					}
					
					// Gray means no attempts yet; otherwise the icon is green when the last
					// attempt passed the lastOk check and red when it did not.
					items[i] = new TicketInfo(tickets[i].tryFull == 0 ? R.drawable.ticket_gray : (tickets[i].lastOk ? R.drawable.ticket_green : R.drawable.ticket_red),
							"№"+(i+1), tickets[i].tryFull+"/"+tickets[i].tryOk, i+1, tickets[i].tryFull, tickets[i].tryOk);
				}
				
				gridView = (GridView) findViewById(R.id.dashboard_grid);

				if(gridView != null) {
		            // The scroll state is saved before replacing the adapter and restored
		            // afterwards, so refreshing the grid keeps its position.
		            Parcelable state = gridView.onSaveInstanceState();

		            Sort(sort_mode, false);
					gridView.setAdapter(new TicketAdapter(Tickets2Activity.this));

					gridView.onRestoreInstanceState(state);
					gridView.setOnItemClickListener(Tickets2Activity.this);
				}
			}

			if (progressDialog != null)
            	progressDialog.cancel();
		}
    }

	@Override
	public void onResume() {
		super.onResume();

		ticket_number = 0;
    	mSettings = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
    	if(mSettings.contains("number_ticket")) {
    		ticket_number = mSettings.getInt("number_ticket", 0);
    	}
		
    	// A stored -1, written by onConfigurationChanged, skips the reload for this resume.
    	if(ticket_number != -1) new LoadTicketsTask().execute();
    	
        SharedPreferences.Editor editor = mSettings.edit();
        // Resetting to 0 means the next resume rebuilds everything unless another value is stored
        // first.
        editor.putInt("number_ticket", 0);
        editor.apply();
	}
}

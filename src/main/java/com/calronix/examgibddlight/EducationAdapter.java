/*
 * Shows an array of Ticket question records as list rows in an EducationActivity: ticket and
 * question number, question text, an optional picture, up to five answers with the one matching
 * ticket.valid outlined, and an HTML comment. The constructor rewrites each ticket's comment into
 * HTML once. getView then binds recycled rows through a ViewHolder, reading the global Settings
 * values theme, category, pictureMode, imageReplace and fontSize. The comment is parsed by
 * Html.fromHtml, with an image getter for <img> sources and a tag handler that turns myhref tags
 * into ArticleSpan objects tied to the row position stored in a field. onClick opens the picture
 * full screen, toggles and persists the picture mode, or toggles and saves a ticket's rate,
 * calling notifyDataSetChanged so getView redraws the rows.
 */
package com.calronix.examgibddlight;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.XMLReader;

public class EducationAdapter extends ArrayAdapter<Ticket> implements View.OnClickListener {

	/**
	 * Host activity, used for inflating rows, resources, assets, preferences and starting
	 * FullScreenActivity.
	 */
	public EducationActivity activity;
	/**
	 * Holder of the row most recently bound by getView; onClick also reads it when updating the
	 * rate icon.
	 */
	public ViewHolder holder;
	/**
	 * Backing array indexed by list position in getView and by the Integer tag of the rate button
	 * in onClick.
	 */
	public Ticket[] data = null;
	/**
	 * Ticket of the row most recently bound; overwritten on every getView call.
	 */
	public Ticket ticket;
	/**
	 * Rebuilt on every getView call; resolves <img> sources in comment HTML from the assets
	 * folder.
	 */
	public Html.ImageGetter imageGetter;
	/**
	 * Rebuilt on every getView call; converts myhref tags in comment HTML into ArticleSpan spans.
	 */
	public Html.TagHandler tagHandler;
	public int layoutResId;
	/**
	 * Looked up again on every click, from the preferences file named by APP_PREFERENCES.
	 */
	public SharedPreferences preferences; 
	public static final String APP_PREFERENCES = "settings";

	/**
	 * Position of the row being bound, set at the start of getView; the tag handler reads it while
	 * Html.fromHtml runs inside that same call, so each ArticleSpan gets its own row's position.
	 */
	public int position;

	/**
	 * When data is null, a single Ticket(activity, 1, 1) is used. getView indexes this.data by the
	 * positions the superclass reports, so both must have the same length; with null data the
	 * superclass gets a one-slot array.
	 */
	public EducationAdapter(EducationActivity activity, int layoutResId, Ticket[] data) {
		super(activity, layoutResId, data != null ? data : new Ticket[1]);
		this.layoutResId = layoutResId;
		this.activity = activity;
		if (data != null) {
			this.data = data;
		} else {
			this.data = new Ticket[1];
			this.data[0] = new Ticket(activity, 1, 1);
		}
		// Each non-null ticket whose comment and comment2 are both non-null gets a bold header and
		// trailing breaks. Only when comment2 is non-empty is a themed <myhref_1> link added,
		// which the tag handler later turns into an ArticleSpan. The Ticket objects themselves are
		// changed, so whoever else holds them sees the HTML text, and building a second adapter
		// over the same objects adds the header again.
		for (int i=0; i<this.data.length; i++) {
			if (this.data[i]!=null && this.data[i].comment!=null && this.data[i].comment2!=null) {
				this.data[i].comment = "<b>Комментарий:</b><br>" + this.data[i].comment + (this.data[i].comment2.equals("") ? "" : "<br><br><font  color=\""+(Settings.theme==1?"#0077F5":"#6a9892")+"\"><myhref_1>Дополнительная информация(+)</myhref_1></font>") + "<br><br>";
			}
		}
	}

	/**
	 * It's a simple utility function that toggles the spans.
	 */
	public void toggleSpan(boolean isOpen, Editable content, Object what)
	{
		// Html.fromHtml calls this while it is still appending text, so the current length is
		// where the tag sits in the output.
		int end = content.length();

		// An opening tag leaves a zero-length marker, flagged SPAN_MARK_MARK, at the current end.
		if (isOpen)
			content.setSpan(what, end, end, Spannable.SPAN_MARK_MARK);
		else
		{
			// A closing tag scans spans of the same class from last to first for one still flagged
			// SPAN_MARK_MARK, which is the marker left by the matching open. The marker's start is
			// taken, the marker is removed, and the new object passed for the close is set over
			// start..end. For "ab<myhref_1>cd</myhref_1>" the marker sits at 2 and the close comes
			// at 4, so the span covers 2..4.
			Object[] objs = content.getSpans(0, end, what.getClass());
			int start = end;

			if (objs.length > 0)
				for (int i= objs.length; i>0; i--)
					if (content.getSpanFlags(objs[i-1]) == Spannable.SPAN_MARK_MARK)
					{
						start = content.getSpanStart(objs[i-1]);
						content.removeSpan(objs[i-1]);
						break;
					}

			// With no open marker found, or with empty text between the tags, start equals end and
			// no span is added.
			if (start != end)
				content.setSpan(what, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Converts density-independent pixels with the display density. At density 2.0, dpToPx(3) is
	 * 6.0; callers cast to int, which truncates values such as 4.5 to 4.
	 */
	public final float dpToPx(float dp) {
		return dp * activity.getApplicationContext().getResources().getDisplayMetrics().density;
	}  

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Starts from null so the branch below always assigns a holder, either a new one or the
		// one tagged on the recycled row.
		holder = null;
		// Kept in the field for the tag handler, which builds ArticleSpan objects during
		// Html.fromHtml further down.
		this.position = position;

		View row = convertView;

		// Only a fresh inflate looks up the child views and attaches this adapter as click
		// listener. A recycled row brings both along through its tag.
		if(row == null)
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(layoutResId, parent, false);
			holder = new ViewHolder();
			holder.questionImage = (ImageView)row.findViewById(R.id.imgQuestionEdu);
			holder.questionImage.setOnClickListener(this);
			holder.questionImage.setClickable(true);
			holder.replaceButton = (ImageButton)row.findViewById(R.id.btnImageReplace);
			holder.replaceButton.setOnClickListener(this);
			holder.replaceButton.setClickable(true);
			holder.rateButton = (ImageButton)row.findViewById(R.id.btnRate);
			holder.rateButton.setOnClickListener(this);
			holder.rateButton.setClickable(true);
			holder.questionText = (TextView)row.findViewById(R.id.textQuestionEdu);
			holder.numberText = (TextView)row.findViewById(R.id.textNumberEdu);
			holder.commentText = (TextView)row.findViewById(R.id.textCommentEdu);
			holder.answer11Text = (TextView)row.findViewById(R.id.item_answer11);
			holder.answer12Text = (TextView)row.findViewById(R.id.item_answer12);
			holder.answer21Text = (TextView)row.findViewById(R.id.item_answer21);
			holder.answer22Text = (TextView)row.findViewById(R.id.item_answer22);
			holder.answer31Text = (TextView)row.findViewById(R.id.item_answer31);
			holder.answer32Text = (TextView)row.findViewById(R.id.item_answer32);
			holder.answer41Text = (TextView)row.findViewById(R.id.item_answer41);
			holder.answer42Text = (TextView)row.findViewById(R.id.item_answer42);
			holder.answer51Text = (TextView)row.findViewById(R.id.item_answer51);
			holder.answer52Text = (TextView)row.findViewById(R.id.item_answer52);
			holder.answerLayout1 = (LinearLayout)row.findViewById(R.id.layoutAnswer1);
			holder.answerLayout2 = (LinearLayout)row.findViewById(R.id.layoutAnswer2);
			holder.answerLayout3 = (LinearLayout)row.findViewById(R.id.layoutAnswer3);
			holder.answerLayout4 = (LinearLayout)row.findViewById(R.id.layoutAnswer4);
			holder.answerLayout5 = (LinearLayout)row.findViewById(R.id.layoutAnswer5);
			holder.separatorView = row.findViewById(R.id.view1);
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)row.getTag();
		}

		// Everything below sets every property it touches in each branch, because a recycled row
		// still carries the state of the ticket it last showed.
		ticket = data[position];
		// onClick reads this Integer tag back to find which ticket's rate to toggle.
		holder.rateButton.setTag(position);
		// Rate 1 shows the filled icon and any other value shows the outline icon, each in a light
		// and a dark variant chosen by theme.
		if (ticket.rate == 1) {
			holder.rateButton.setImageResource(Settings.theme==1?R.drawable.ic_action_rate2_b:R.drawable.ic_action_rate2_b_d);
		} else {
			holder.rateButton.setImageResource(Settings.theme==1?R.drawable.ic_action_rate_b:R.drawable.ic_action_rate_b_d);
		}

		// The picture and its swap button are hidden only when all three image names are empty.
		if (ticket.imageAlt.equals("") && ticket.imageOrig.equals("") && ticket.imageOrigCd.equals("")) {
			holder.questionImage.setVisibility(View.GONE);
			holder.replaceButton.setVisibility(View.GONE);
		} else { 
			// For category 3 the picture mode chooses between imageOrig (mode 0) and imageAlt
			// (other modes). Any other category always uses imageOrigCd. getIdentifier resolves
			// the name to a raw resource id, and the name itself goes into the tag for the
			// full-screen view.
			if (Settings.pictureMode == 0) {
				holder.questionImage.setImageResource(activity.getResources().getIdentifier(Settings.category==3?ticket.imageOrig:ticket.imageOrigCd, "raw", activity.getPackageName()));
				holder.questionImage.setTag(Settings.category==3?ticket.imageOrig:ticket.imageOrigCd);
			} else {
				holder.questionImage.setImageResource(activity.getResources().getIdentifier(Settings.category==3?ticket.imageAlt:ticket.imageOrigCd, "raw", activity.getPackageName()));
				holder.questionImage.setTag(Settings.category==3?ticket.imageAlt:ticket.imageOrigCd);
			}
			holder.questionImage.setVisibility(View.VISIBLE);
			holder.replaceButton.setVisibility(View.VISIBLE);
		}
		// This runs after the visibility branch above, so category 4 or imageReplace 0 hides the
		// swap button even when a picture is shown.
		if (Settings.category==4 || Settings.imageReplace==0) {
			holder.replaceButton.setVisibility(View.GONE);
		}

		holder.questionImage.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));	
		holder.questionText.setText(ticket.text);
		holder.questionText.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));

		// Row shading alternates by position. Position 0 gives (0+1)%2 = 1, so it takes the
		// floating colour. Position 1 gives 2%2 = 0, so it takes white, or the dark background in
		// the dark theme. These calls replace the colours set just above.
		if (((position+1)%2)==0) {
			holder.questionImage.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
			holder.questionText.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
		} else {
			holder.questionImage.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
			holder.questionText.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
		}

		holder.numberText.setText("Билет \u2116" + ticket.ticket + " вопрос \u2116" + ticket.question);
		holder.questionImage.setContentDescription("Изображение вопроса " + ticket.question + " из билета " + ticket.ticket);
		// An answer block is shown only when its text is non-empty. Blocks 2 to 5 below repeat
		// this pattern with their own fields and numbers.
		if (!ticket.answer1.equals("")) {
			holder.answer11Text.setText("1");
			holder.answer12Text.setText(ticket.answer1);
			// Padding is applied in both branches so the outlined and plain blocks keep the same
			// inner spacing.
			holder.answerLayout1.setPadding((int)dpToPx(3), (int)dpToPx(3), (int)dpToPx(3), (int)dpToPx(3));
			// The block numbered like ticket.valid gets the rounded-rectangle drawable as its
			// outline. Its two texts take the row's shading so the outline shows only at the
			// padded edge.
			if (ticket.valid == 1) {
				holder.answerLayout1.setBackgroundDrawable(activity.getResources().getDrawable((Settings.theme==1)?R.drawable.roundrect2:R.drawable.roundrect2_d));
				if (((position+1)%2)==0) {
					holder.answer11Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answer12Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
				} else {
					holder.answer11Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answer12Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
				}
			} else {
				// A block that is not the valid answer gets a plain colour background. This
				// replaces any outline drawable left over from a recycled row.
				if (((position+1)%2)==0) {
					holder.answer11Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answer12Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answerLayout1.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
				} else {
					holder.answer11Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answer12Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answerLayout1.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
				}
			}
			holder.answerLayout1.setVisibility(View.VISIBLE);
		} else {
			holder.answerLayout1.setVisibility(View.GONE);
		}
		// Second answer, outlined when ticket.valid is 2.
		if (!ticket.answer2.equals("")) {
			holder.answer21Text.setText("2");
			holder.answer22Text.setText(ticket.answer2);
			holder.answerLayout2.setPadding((int)dpToPx(3), (int)dpToPx(3), (int)dpToPx(3), (int)dpToPx(3));
			if (ticket.valid == 2) {
				holder.answerLayout2.setBackgroundDrawable(activity.getResources().getDrawable((Settings.theme==1)?R.drawable.roundrect2:R.drawable.roundrect2_d));
				if (((position+1)%2)==0) {
					holder.answer21Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answer22Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
				} else {
					holder.answer21Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answer22Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
				}
			} else {
				if (((position+1)%2)==0) {
					holder.answerLayout2.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answer21Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answer22Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
				} else {
					holder.answerLayout2.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answer21Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answer22Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
				}
			}
			holder.answerLayout2.setVisibility(View.VISIBLE);
		} else {
			holder.answerLayout2.setVisibility(View.GONE);
		}
		// Third answer, outlined when ticket.valid is 3.
		if (!ticket.answer3.equals("")) {
			holder.answer31Text.setText("3");
			holder.answer32Text.setText(ticket.answer3);
			holder.answerLayout3.setPadding((int)dpToPx(3), (int)dpToPx(3), (int)dpToPx(3), (int)dpToPx(3));
			if (ticket.valid == 3) {
				holder.answerLayout3.setBackgroundDrawable(activity.getResources().getDrawable((Settings.theme==1)?R.drawable.roundrect2:R.drawable.roundrect2_d));
				if (((position+1)%2)==0) {
					holder.answer31Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answer32Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
				} else {
					holder.answer31Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answer32Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
				}
			} else {
				if (((position+1)%2)==0) {
					holder.answerLayout3.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answer31Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answer32Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
				} else {
					holder.answerLayout3.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answer31Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answer32Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
				}
			}
			holder.answerLayout3.setVisibility(View.VISIBLE);
		} else {
			holder.answerLayout3.setVisibility(View.GONE);
		}
		// Fourth answer, outlined when ticket.valid is 4.
		if (!ticket.answer4.equals("")) {
			holder.answer41Text.setText("4");
			holder.answer42Text.setText(ticket.answer4);
			holder.answerLayout4.setPadding((int)dpToPx(3), (int)dpToPx(3), (int)dpToPx(3), (int)dpToPx(3));
			if (ticket.valid == 4) {
				holder.answerLayout4.setBackgroundDrawable(activity.getResources().getDrawable((Settings.theme==1)?R.drawable.roundrect2:R.drawable.roundrect2_d));
				if (((position+1)%2)==0) {
					holder.answer41Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answer42Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
				} else {
					holder.answer41Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answer42Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
				}
			} else {
				if (((position+1)%2)==0) {
					holder.answerLayout4.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answer41Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answer42Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
				} else {
					holder.answerLayout4.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answer41Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answer42Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
				}
			}
			holder.answerLayout4.setVisibility(View.VISIBLE);
		} else {
			holder.answerLayout4.setVisibility(View.GONE);
		}
		// Fifth answer, outlined when ticket.valid is 5.
		if (!ticket.answer5.equals("")) {
			holder.answer51Text.setText("5");
			holder.answer52Text.setText(ticket.answer5);
			holder.answerLayout5.setPadding((int)dpToPx(3), (int)dpToPx(3), (int)dpToPx(3), (int)dpToPx(3));
			if (ticket.valid == 5) {
				holder.answerLayout5.setBackgroundDrawable(activity.getResources().getDrawable((Settings.theme==1)?R.drawable.roundrect2:R.drawable.roundrect2_d));
				if (((position+1)%2)==0) {
					holder.answer51Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answer52Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
				} else {
					holder.answer51Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answer52Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
				}
			} else {
				if (((position+1)%2)==0) {
					holder.answerLayout5.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answer51Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
					holder.answer52Text.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
				} else {
					holder.answerLayout5.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answer51Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
					holder.answer52Text.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
				}
			}
			holder.answerLayout5.setVisibility(View.VISIBLE);
		} else {
			holder.answerLayout5.setVisibility(View.GONE);
		}

		// Html.fromHtml calls this for each <img> in the comment, passing its src, and the file is
		// read from assets under images/.
		imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				InputStream istr;
				Drawable drawable = null;

				try {
					istr = activity.getAssets().open("images/"+source);
					drawable = Drawable.createFromStream(istr, null);
					// The width-to-height ratio uses integer division, so 290x100 counts as 2 and
					// not 2.9. Ratio 3 or more gives half the launcher icon's height, ratio 2
					// gives the height divided by 1.5, and anything lower gives the full icon
					// height. The width is scaled by the same factor to keep the aspect. With a
					// 72px icon and a 300x100 image: (72/200)*300 = 108 wide, 36 high.
					if (drawable.getIntrinsicWidth()/drawable.getIntrinsicHeight()>=3) {
						drawable.setBounds(0, 0, (int) ((double)(activity.getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight()/(double)(drawable.getIntrinsicHeight()*2))*drawable.getIntrinsicWidth()), activity.getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight()/2);
					} else if (drawable.getIntrinsicWidth()/drawable.getIntrinsicHeight()>=2) {
						drawable.setBounds(0, 0, (int) ((double)(activity.getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight()/(double)(drawable.getIntrinsicHeight()*1.5))*drawable.getIntrinsicWidth()), (int)((double)activity.getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight()/1.5));
					} else {
						drawable.setBounds(0, 0, (int) ((double)(activity.getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight()/(double)drawable.getIntrinsicHeight())*drawable.getIntrinsicWidth()), activity.getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight());
					}
					istr.close();
				} catch (IOException e) {
					drawable = activity.getResources().getDrawable(activity.getResources().getIdentifier("blank", "drawable", activity.getPackageName()));
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}

				return drawable;
			}
		};

		// Html.fromHtml passes tags it does not know, such as myhref_1, to this handler. Only tags
		// starting with myhref become spans, and each span carries the tag name and the position
		// of the row being bound.
		tagHandler = new Html.TagHandler()
		{
			public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
				Object what = null;
				if (tag.startsWith("myhref"))
					what = new ArticleSpan(EducationAdapter.this, tag, EducationAdapter.this.position);

				if (what != null)
					toggleSpan(opening, output, what);
			}
		};

		// Setting the movement method lets spans in the comment text receive taps.
		holder.commentText.setLinksClickable(true);
		holder.commentText.setMovementMethod(new LinkMovementMethod());
		// If parsing throws IndexOutOfBoundsException, the comment is parsed again with every tag
		// removed by the non-greedy pattern. In that case no myhref span is made. For example
		// "<b>Комментарий:</b><br>text" becomes "Комментарий:text".
		try {
			holder.commentText.setText(Html.fromHtml(data[position].comment, imageGetter, tagHandler));
		} catch (IndexOutOfBoundsException exception) {
			holder.commentText.setText(Html.fromHtml(data[position].comment.replaceAll("<.*?>", ""), imageGetter, tagHandler));
		}

		// Font size setting 1 to 4 maps to 18, 22, 24 and 27 sp on every text in the row. Any
		// other value leaves sizes unchanged, so a recycled row keeps the size it had before and a
		// fresh row keeps the layout's size.
		switch (Settings.fontSize) {
		case 1:
			holder.questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.commentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.numberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.answer11Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.answer12Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.answer21Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.answer22Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.answer31Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.answer32Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.answer41Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.answer42Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.answer51Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			holder.answer52Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			break;
		case 2:
			holder.questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.commentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.numberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.answer11Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.answer12Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.answer21Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.answer22Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.answer31Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.answer32Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.answer41Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.answer42Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.answer51Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			holder.answer52Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			break;
		case 3:
			holder.questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.commentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.numberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.answer11Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.answer12Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.answer21Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.answer22Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.answer31Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.answer32Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.answer41Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.answer42Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.answer51Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			holder.answer52Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			break;
		case 4:
			holder.questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.commentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.numberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.answer11Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.answer12Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.answer21Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.answer22Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.answer31Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.answer32Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.answer41Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.answer42Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.answer51Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			holder.answer52Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			break;
		default:
			break;
		}

		// The comment follows the same alternating shading as the question text and answers.
		if (((position+1)%2)==0) {
			holder.commentText.setBackgroundColor(Settings.theme==1?Color.WHITE:activity.getResources().getColor(R.color.background_material_dark));
		} else {
			holder.commentText.setBackgroundColor(activity.getResources().getColor(Settings.theme==1?R.color.background_floating_material_light:R.color.background_floating_material_dark));
		}

		return row;
	}

	/**
	 * Caches the child views of one inflated row, so a recycled row skips findViewById and getView
	 * only refills them.
	 */
	public static class ViewHolder
	{
		public ImageView questionImage;
		public TextView questionText;
		public TextView numberText;
		public TextView commentText;
		public TextView answer11Text;
		public TextView answer12Text;
		public TextView answer21Text;
		public TextView answer22Text;
		public TextView answer31Text;
		public TextView answer32Text;
		public TextView answer41Text;
		public TextView answer42Text;
		public TextView answer51Text;
		public TextView answer52Text;
		public ImageButton replaceButton;
		public ImageButton rateButton;
		public LinearLayout answerLayout1;
		public LinearLayout answerLayout2;
		public LinearLayout answerLayout3;
		public LinearLayout answerLayout4;
		public LinearLayout answerLayout5;
		public View separatorView;
	}

	@Override
	public void onClick(View v) {
		preferences = activity.getSharedPreferences(APP_PREFERENCES, android.content.Context.MODE_PRIVATE);
		switch (v.getId()) {
		case R.id.imgQuestionEdu:
			// The picture's tag holds the resource name set in getView, passed on as the "src"
			// extra.
			Intent intent = new Intent(activity, FullScreenActivity.class);
			intent.putExtra("src", (String)v.getTag());
			activity.startActivity(intent);
			break;
		case R.id.btnImageReplace:
			SharedPreferences.Editor editor;
			editor = preferences.edit();

			// Flips the picture mode between 0 and 1 in both the static Settings and the "pict"
			// preference. The preference is written asynchronously by apply. Any mode other than 0
			// switches back to 0.
			if (Settings.pictureMode==0) {
				editor.putInt("pict", 1);
				Settings.pictureMode = 1;
			} else {
				editor.putInt("pict", 0);
				Settings.pictureMode = 0;
			}

			editor.apply();
			// Redraws the rows so getView picks imageOrig or imageAlt under the new mode.
			notifyDataSetChanged();
			break;
		case R.id.btnRate:
			// The position comes from the button's tag set in getView. Rate 0 becomes 1, with
			// saveProgress given 1 as its last argument, and any other rate becomes 0, with -1 as
			// that argument. The icon is set on the last bound holder, and the redraw that follows
			// sets every visible rate icon again from its ticket's rate.
			if (data[(Integer)v.getTag()].rate==0) {
				data[(Integer)v.getTag()].saveProgress(0, 0, 0, 0, "", "", "", 0, 1);
				data[(Integer)v.getTag()].rate = 1;
				holder.rateButton.setImageResource(Settings.theme==1?R.drawable.ic_action_rate2_b:R.drawable.ic_action_rate2_b_d);
			} else {
				data[(Integer)v.getTag()].saveProgress(0, 0, 0, 0, "", "", "", 0, -1);
				data[(Integer)v.getTag()].rate = 0;
				holder.rateButton.setImageResource(Settings.theme==1?R.drawable.ic_action_rate_b:R.drawable.ic_action_rate_b_d);
			}
			notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
}

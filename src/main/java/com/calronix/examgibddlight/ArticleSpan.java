/*
 * A clickable span whose constructor decides who owns the comment. The fragment constructor makes
 * it update an exam page's comment panel. The adapter constructor makes it update a Ticket in a
 * list and redraw that list. A "myhref_1" tag expands the comment in place; any other tag becomes
 * a page#place extra for PDDActivity.
 */
package com.calronix.examgibddlight;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The link that the Html tag handlers put on <myhref_...> tags. "myhref_1" is the "Дополнительная
 * информация(+)" link and shows the question's comment2 in its place. Every other tag names a
 * rules page and a place in it, as Ticket.loadQuestion builds them ("myhref_znak1.html_1.2"), and
 * opens PDDActivity at page#place.
 */
public class ArticleSpan extends ClickableSpan {
	/**
	 * replace only finds this exact markup, so the comment text must hold it character for
	 * character, or a click changes nothing.
	 */
	public static final String MORE_LINK = "<myhref_1>Дополнительная информация(+)</myhref_1>";

	public ExamFragment fragment;
	public EducationAdapter adapter;
	public String tag;
	public int position;

	public ArticleSpan(ExamFragment fragment, String tag) {
		this.fragment = fragment;
		this.tag = tag;
	}

	public ArticleSpan(EducationAdapter adapter, String tag, int position) {
		this.adapter = adapter;
		this.tag = tag;
		this.position = position;
	}

	@Override
	public void onClick(View widget) {
		if (tag.equals("myhref_1")) {
			if (fragment != null) {
				fragment.fullComment = fragment.fullComment.replace(MORE_LINK, fragment.getShownTicket().comment2);
				// Parsing again with the fragment's tag handler gives any links inside comment2
				// their own spans.
				fragment.textComment.setText(Html.fromHtml(fragment.fullComment + "<br><br>", fragment.htmlImageGetter, fragment.htmlTagHandler));
			} else {
				Ticket ticket = adapter.data[position];
				ticket.comment = ticket.comment.replace(MORE_LINK, ticket.comment2);
				adapter.notifyDataSetChanged();
			}
			return;
		}

		// "myhref_koap.html_12.5" opens koap.html#12.5; a tag that already holds '#' is kept.
		String page = tag.substring("myhref_".length());
		int place = page.indexOf(".html_");
		// place + 5 keeps ".html" and place + 6 skips the underscore: for "pdd1.html_1.2" place is
		// 4, giving "pdd1.html" + "#" + "1.2".
		if (place != -1)
			page = page.substring(0, place + 5) + "#" + page.substring(place + 6);

		Context context = widget.getContext();
		Intent intent = new Intent(context, PDDActivity.class);
		intent.putExtra("tag", page);
		context.startActivity(intent);
	}
}

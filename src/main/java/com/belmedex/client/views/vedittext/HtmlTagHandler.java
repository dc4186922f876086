/*
 * Html.TagHandler that turns s, strike and del tags into StrikethroughSpans. An opening tag
 * records the current output length and tag name; a closing tag finds the earliest still-open
 * record with the same name, spans from its start to the current length, and drops the record.
 */
package com.belmedex.client.views.vedittext;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class HtmlTagHandler implements Html.TagHandler
{
	private ArrayList<OpenedTag> mOpenedTags = new ArrayList<OpenedTag>();

	@Override
	public void handleTag(boolean opening, String tag,	Editable output, XMLReader xmlReader)
	{
		// strikethrough tags
		if (tag.equals("s") || tag.equals("strike") || tag.equals("del")) {
			if (opening) {
				// E.g. output length 3 at the opening tag and 5 at the closing one gives a span
				// over [3,5).
				mOpenedTags.add(new OpenedTag(output.length(), tag));
			} else {
				StrikethroughSpan span = new StrikethroughSpan();
				applySpan(span, tag, output);
			}
		}
	}
	
	private OpenedTag getOpenedTag(String tag)
	{
		for (OpenedTag openedTag: mOpenedTags) {
			if (openedTag.tag.equals(tag))
				return openedTag;
		}
		return null;
	}
	
	private class OpenedTag
	{
		public int 		start;
		public String tag;
		
		OpenedTag(int start, String tag)
		{
			this.start = start;
			this.tag = tag;
		}
	}
	
	private void applySpan(Object span, String tag, Editable output)
	{
		OpenedTag openedTag = getOpenedTag(tag);
		// A closing tag with no matching opening record is ignored.
		if (openedTag == null) return;
		
		// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the strikethrough.
		output.setSpan(span, openedTag.start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mOpenedTags.remove(openedTag);
	}

}

package com.belmedex.client.views.vedittext;

import java.util.ArrayList;

/* Holds spans to be applied later. Adding a span with the same type
 * and start as a stored one removes the stored one instead.
 */
class DelayedSpans
{
	/**
	 * Stored in insertion order; matching in addSpan and isAtSelection uses type and start only.
	 */
	private ArrayList<Span> spans = new ArrayList<Span>();
	
	public void addSpan(Span span)
	{
		// if already contains - remove
		for (Span s: spans)
			if (s.type == span.type && s.start == span.start) {
				spans.remove(s);
				// Returning right after the remove keeps the for-each loop from advancing over a
				// changed list.
				return;
			}
		
		spans.add(span);
	}	
	
	public ArrayList<Span> getSpans()
	{
		return spans;
	}
	
	/**
	 * True when a span of this type starts in [start, end], both ends inclusive.
	 */
	public boolean isAtSelection(int type, int start, int end)
	{
		for (Span span: spans)
			if (span.type == type && span.start >= start && span.start <= end) {
				return true;
			}
		return false;
	}
	
	public void clean()
	{
		spans.clear();
	}
	
	public boolean isEmpty()
	{
		return spans.isEmpty();
	}
}

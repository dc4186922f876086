/*
 * Pairs a span object with its start offset and int type, which DelayedSpans matches on.
 */
package com.belmedex.client.views.vedittext;

public class Span 
{
	public int start = 0;
	public int type = 0;
	public Object span;
	
	Span(int start, int type, Object span)
	{
		this.start = start;
		this.type = type;
		this.span = span;
	}
}

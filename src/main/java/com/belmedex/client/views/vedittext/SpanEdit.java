/*
 * Holds a span object with an action code (NONE, MOVE_TO or BREAK_AT) and an index, which defaults
 * to -1.
 */
package com.belmedex.client.views.vedittext;

class SpanEdit
{
	public static final int NONE = 0;
	public static final int MOVE_TO = 1;
	public static final int BREAK_AT = 2;
	
	public Object span = null;
	public int action = NONE;
	public int index = -1;
	
	SpanEdit(Object span, int action, int index)
	{
		this.span = span;
		this.action = action;
		this.index = index;
	}
}

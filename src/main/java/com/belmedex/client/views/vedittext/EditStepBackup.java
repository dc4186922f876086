/*
 * Plain form of an edit step: String text plus SpanElement list and selection, as written to and
 * read from a Parcel by HistoryBackup.
 */
package com.belmedex.client.views.vedittext;

import android.text.Editable;

import java.util.ArrayList;

class EditStepBackup
{
	public ArrayList<SpanElement> spans;
	public String text;
	public int selectionStart = 0;
	public int selectionEnd = 0;
	
	EditStepBackup(Editable text, int selectionStart, int selectionEnd) 
	{
		// Styling is extracted into SpanElements before the text is flattened to a plain string.
		this.spans = SpanTypeCast.getSpanElements(text);
		this.text = text.toString(); // make backup plain string
		this.selectionStart = selectionStart;
		this.selectionEnd	= selectionEnd;
	}
	
	EditStepBackup(ArrayList<SpanElement> spans, String text, int selectionStart, int selectionEnd) 
	{
		// Used by HistoryBackup when reading from a Parcel; the list is stored as passed.
		this.spans = spans;
		this.text = text;
		this.selectionStart = selectionStart;
		this.selectionEnd	= selectionEnd;
	}
}

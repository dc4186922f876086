/*
 * One undo/redo snapshot: text and selection, built either from a live Editable or rebuilt by the
 * Editor from plain backup data.
 */
package com.belmedex.client.views.vedittext;

import android.text.Editable;

import java.util.ArrayList;

/*
 * Used to convert EditStepBackup (plain) back to styled text
 */
class EditStep 
{
	public CharSequence 	text;
	public int selectionStart = 0;
	public int selectionEnd = 0;
	
	EditStep(Editable text, int selectionStart, int selectionEnd) 
	{
		// Stores a subSequence over the full length instead of the Editable reference passed in.
		this.text = text.subSequence(0, text.length());
		this.selectionStart = selectionStart;
		this.selectionEnd	= selectionEnd;
	}

	EditStep(ArrayList<SpanElement> spanElements, String text, int selectionStart, int selectionEnd, Editor editor)
	{
		// Used by EditHistory.setHistoryBackup to turn restored plain text and SpanElements back
		// into styled text.
		this.text = editor.makeSpanElements(editor.getContext(), text, spanElements, selectionStart, selectionEnd);
		this.selectionStart = selectionStart;
		this.selectionEnd = selectionEnd;
	}
}

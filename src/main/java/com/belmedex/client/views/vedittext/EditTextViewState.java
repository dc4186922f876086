/*
 * Parcelable snapshot of an editor view: plain text, its span elements, the selection, a
 * HistoryBackup and the history-enabled flag. One constructor captures a VEditTextView, one
 * captures only a CharSequence, and one reads a Parcel. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them: text, span count, spans, selection start and end,
 * history backup, flag byte.
 */
package com.belmedex.client.views.vedittext;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;

import java.util.ArrayList;

public class EditTextViewState implements Parcelable 
{
    private ArrayList<SpanElement> mSpans = new ArrayList<SpanElement>();
    private String mText = "";
    private int mStartSelection = 0;
    private int mEndSelection = 0;
    private HistoryBackup mHistoryBackup;
    private boolean mHistoryEnabled = true;
    
    public EditTextViewState(Parcel p) 
    {
        super();
    	mText = p.readString();
    	int size = p.readInt();
    	for(int i=0;i<size;i++)
    		this.mSpans.add(p.<SpanElement>readParcelable(new SpanElement(0,0,0,"").getClass().getClassLoader()));
    	this.mStartSelection = p.readInt();
        this.mEndSelection = p.readInt();
        // This HistoryBackup only supplies a class loader; the next line replaces it with the one
        // read from the Parcel.
        this.mHistoryBackup = new HistoryBackup();
        this.mHistoryBackup = p.readParcelable(this.mHistoryBackup.getClass().getClassLoader());
        this.mHistoryEnabled = p.readByte() != 0;
    }
	
    /**
     * The caller must pass an Editable, as the text is cast to one; selection stays 0 and
     * mHistoryBackup stays null.
     */
    public EditTextViewState(CharSequence text)
    {
        super();
        this.mText = text.toString();
        this.mSpans = SpanTypeCast.getSpanElements((Editable) text);
    }

	public EditTextViewState(VEditTextView e) 
	{
        super();
		this.mText = e.mEditor.getText().toString();
		this.mStartSelection = e.mEditor.getSelectionStart();
		this.mEndSelection = e.mEditor.getSelectionEnd();
		this.mSpans = SpanTypeCast.getSpanElements(e.mEditor.getText());
		// Requests a backup window of 5 steps before and 5 after the current step.
		this.mHistoryBackup = e.mEditor.getUndoRedoBackup(5, 5);
		this.mHistoryEnabled = e.isHistoryEnabled();
	}

	@Override
    public int describeContents() 
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) 
    {
    	out.writeString(mText);
    	out.writeInt(mSpans.size());
    	for (SpanElement se: mSpans)
    		out.writeParcelable(se, flags);
    	out.writeInt(mStartSelection);
        out.writeInt(mEndSelection);
        out.writeParcelable(mHistoryBackup, flags);
        // The boolean is stored as byte 1 or 0 and read back as non-zero.
        out.writeByte((byte) (mHistoryEnabled ? 1 : 0));
    }

    // required field that makes Parcelables from a Parcel
    public static final Parcelable.Creator<EditTextViewState> CREATOR =
            new Parcelable.Creator<EditTextViewState>() {
        public EditTextViewState createFromParcel(Parcel in) {
            return new EditTextViewState(in);
        }

        public EditTextViewState[] newArray(int size) 
        {
            return new EditTextViewState[size];
        }
    };
    
    public ArrayList<SpanElement> getSpans()
    {
    	return mSpans;
    }
    
    public String getText()
    {
    	return mText;
    }
    
    public int getStartSelection()
    {
    	return mStartSelection;
    }
    
    public int getEndSelection()
    {
    	return mEndSelection;
    }
    
    public HistoryBackup getHistoryBackup()
    {
    	return mHistoryBackup;
    }
    
    public boolean isHistoryEnabled() {
		return mHistoryEnabled;
	}
}

/*
 * Parcelable holder for a window of undo history: the current index within it and a list of
 * EditStepBackup items. Each item is written inline as selection start, selection end, plain text,
 * span count, then each SpanElement's own fields. The Parcel constructor reads these back in the
 * same order.
 */
package com.belmedex.client.views.vedittext;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class HistoryBackup implements Parcelable
{
	private int 	mCurrentStep  = 0;
	private ArrayList<EditStepBackup> mHistory;

	/**
	 * Empty history at step 0; EditTextViewState creates one only to get a class loader.
	 */
	HistoryBackup() {
		mCurrentStep = 0;
		mHistory = new ArrayList<EditStepBackup>();
	}
	
	/**
	 * mCurrentStep is an index into history, as computed by EditHistory.getHistoryBackup.
	 */
	HistoryBackup(int currentStep, ArrayList<EditStepBackup> history) {
		mCurrentStep = currentStep;
		mHistory = history;
	}
	
	public HistoryBackup(Parcel in) {
		this.mCurrentStep = in.readInt();
		int numItems = in.readInt();
		this.mHistory = new ArrayList<EditStepBackup>();
		for (int i=0;i<numItems;i++) {
			int selectionStart = in.readInt();
			int selectionEnd = in.readInt();
			String text = in.readString();
			// number of span elements
			int numSpans = in.readInt();
			ArrayList<SpanElement> spanElements = new ArrayList<SpanElement>();
			for (int j=0;j<numSpans;j++) {
				// Spans were written with writeToParcel directly, without a class header, so they
				// are read with the SpanElement Parcel constructor rather than readParcelable.
				spanElements.add(new SpanElement(in));
			}
			// create EditStepBackup out of plain parameters
			this.mHistory.add(new EditStepBackup(spanElements, text, selectionStart, selectionEnd));
		}
	}

	public int getStep() {
		return mCurrentStep;
	}
	
	public ArrayList<EditStepBackup> getHistory() {
		return mHistory;
	}
	
    // required field that makes Parcelables from a Parcel
    public static final Parcelable.Creator<HistoryBackup> CREATOR =
            new Parcelable.Creator<HistoryBackup>() {
        public HistoryBackup createFromParcel(Parcel in) {
            return new HistoryBackup(in);
        }
        public HistoryBackup[] newArray(int size) {
            return new HistoryBackup[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) 
    {
    	out.writeInt(mCurrentStep);
    	out.writeInt(mHistory.size());
    	for (EditStepBackup item: mHistory) {
    		out.writeInt(item.selectionStart);
    		out.writeInt(item.selectionEnd);
    		out.writeString(item.text); // plain text
    		out.writeInt(item.spans.size()); // number of span elements
    		// write span elements
    		for (SpanElement spanElement: item.spans) {
    			// Written inline, which is why the reader uses new SpanElement(in).
    			spanElement.writeToParcel(out, flags);
    		}
    	}
    }
}

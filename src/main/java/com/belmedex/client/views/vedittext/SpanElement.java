package com.belmedex.client.views.vedittext;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable plain description of one styled range: style type, start and end offsets, and a url.
 * The Parcel constructor and writeToParcel use the same field order, so both the readParcelable
 * path in EditTextViewState and the inline path in HistoryBackup read back what was written.
 */
public class SpanElement implements Parcelable 
{
	public int styleType = 0;
	public int start = 0;
	public int end = 0;
	public String url = "";
	
	public SpanElement(int start, int end, int styleType, String url) 
	{
		this.start = start;
		this.end = end;
		this.styleType = styleType;
		this.url = url;
	}

	/**
	 * Field order here must stay in step with writeToParcel: styleType, start, end, url.
	 */
	public SpanElement(Parcel in) 
	{
        this.styleType = in.readInt();
        this.start = in.readInt();
        this.end = in.readInt();
        this.url = in.readString();
	}

	// required field that makes Parcelables from a Parcel
    public static final Parcelable.Creator<SpanElement> CREATOR =
            new Parcelable.Creator<SpanElement>() {
        public SpanElement createFromParcel(Parcel in) {
            return new SpanElement(in);
        }

        public SpanElement[] newArray(int size) {
            return new SpanElement[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) 
    {
    	out.writeInt(styleType);
    	out.writeInt(start);
    	out.writeInt(end);
    	out.writeString(url);
    }
}

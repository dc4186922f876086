/*
 * A URL span that draws its link text without an underline, in the app's link colour when not
 * pressed, and in a fixed colour on a filled background while setPressed(true) is in effect. The
 * flag is read on each updateDrawState call, so a change shows only when the text is drawn again.
 * CREATOR and the private Parcel constructor rebuild the span from a Parcel.
 */
package com.belmedex.client.views;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.style.URLSpan;

import com.belmedex.client.utils.cache.Android;

public class ColoredURLSpan extends URLSpan
{

    /**
     * Restores through the private Parcel constructor; the pressed flag is a plain field, so a
     * restored span starts unpressed.
     */
    public static final Parcelable.Creator<ColoredURLSpan> CREATOR = new Parcelable.Creator<ColoredURLSpan>() {

        public ColoredURLSpan createFromParcel(Parcel in) {
            return new ColoredURLSpan(in);
        }

        public ColoredURLSpan[] newArray(int size) {
            return new ColoredURLSpan[size];
        }
    };

    private ColoredURLSpan(Parcel src) {
        super(src);
    }

    public ColoredURLSpan(String url) {
        super(url);
    }

    private boolean mIsPressed = false;

    public void setPressed(boolean pressed) {
        mIsPressed = pressed;
    }


    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(mIsPressed ? 0xffff0000 : Android.getLinkColor());
        // A bgColor of 0 means no background fill when not pressed.
        ds.bgColor = mIsPressed ? 0xff85bcb3 : 0;
        ds.setUnderlineText(false);

    }

}

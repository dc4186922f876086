/*
 * Extends AppCompatSpinner so that calls to setSelection(int) are also passed to an optional
 * OnItemSetSelectionListener, after the spinner has applied the position. Because the listener is
 * called on each such call, selecting the position that is already current is still reported.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * Notifies a listener on every setSelection call, including reselection of the same item
 */
public class AppCompatSpinnerReselect extends AppCompatSpinner {

    public interface OnItemSetSelectionListener {
        public void itemSelected(int position);
    }

    private OnItemSetSelectionListener mListener;

    public AppCompatSpinnerReselect(Context context) {
        super(context);
    }

    public AppCompatSpinnerReselect(Context context, int mode) {
        super(context, mode);
    }

    public AppCompatSpinnerReselect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatSpinnerReselect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AppCompatSpinnerReselect(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public AppCompatSpinnerReselect(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, mode, popupTheme);
    }

    /**
     * Passing null turns the extra notification off and leaves plain spinner behaviour.
     */
    public void setSelectionListener(OnItemSetSelectionListener l) {
        mListener = l;
    }

    /**
     * Only this one-argument overload reports; setSelection(int, boolean) is not overridden and
     * stays silent.
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (mListener != null) {
            mListener.itemSelected(position);
        }
    }
}

/*
 * Makes the whole inflated container one click target: outside the layout editor, a tap calls
 * onOptionsClicked on the listener if one is set. The listener is read at tap time, so setListener
 * can be called before or after inflation.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class FSEncryptedView extends RelativeLayout {

    private FSEncryptedViewListener mListener;

    public FSEncryptedView(Context context) {
        super(context);
    }

    public FSEncryptedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FSEncryptedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(FSEncryptedViewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onOptionsClicked();
                }
            });
        }

    }

    /**
     * Implemented by the owner of the view; the tap handler in this class calls onOptionsClicked.
     */
    public interface FSEncryptedViewListener {
        void onCloseViewClicked();
        void onOptionsClicked();
    }
}

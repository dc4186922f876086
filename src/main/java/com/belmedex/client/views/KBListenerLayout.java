/*
 * Reports the soft keyboard showing and hiding by watching the height this frame layout is
 * measured at. Whenever a measure brings a height different from the last one reported, it resets
 * the expected full height to the display height minus the status bar. It then calls the listener
 * before the children are measured. The listener is held weakly, so the caller must keep its own
 * reference.
 */
package com.belmedex.client.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.belmedex.client.VEnvironment;
import com.belmedex.client.utils.cache.Android;

import java.lang.ref.WeakReference;

public class KBListenerLayout extends FrameLayout {
    public static final String LOG_TAG = "KBListenerLayout";

    private int prevHeight = 0;
    private int maxHeight = 0;
    private Rect rect = new Rect();
    private WeakReference<OnKBLayoutChangesListener> mListener;

    public void setListener(OnKBLayoutChangesListener listener) {
        this.mListener = new WeakReference<>(listener);
    }

    /**
     * Clears the listener. Later measures then skip detection and leave prevHeight unchanged.
     */
    public void removeListener() {
        this.mListener = new WeakReference<>(null);
    }

    public void reset() {
        maxHeight = Android.sDisplayHeight;
        maxHeight -= Android.sStatusBarHeight;
        if (VEnvironment.isDebuggable())
            Log.d(LOG_TAG, "reset maxHeight - " + maxHeight + "; " + rect.height() + "; " + Android.sStatusBarHeight);
    }

    public KBListenerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KBListenerLayout(Context context) {
        super(context);
    }

    public KBListenerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public KBListenerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);

        OnKBLayoutChangesListener listener = mListener != null ? mListener.get() : null;
        if (listener != null) {
            // prevHeight starts at 0 and only advances while a listener is present, so the first
            // measure with a listener always reports.
            if (height != prevHeight) {
                reset();

                if (VEnvironment.isDebuggable())
                    Log.d(LOG_TAG, "; height - " + height + "(" + maxHeight + ")");
                // The keyboard counts as shown only when the shortfall exceeds a quarter of the
                // display. With a 1920 display, a 72 status bar and a height of 1000, 1848 - 1000
                // = 848 > 480, so it reports shown with 848. A height of 1800 reports hidden with
                // -1.
                boolean isKeyboardShown = maxHeight > height && maxHeight - height > Android.sDisplayHeight / 4;
                int kbHeight = (isKeyboardShown ? maxHeight - height : -1);
                listener.beforeKeyboard(isKeyboardShown, kbHeight);

                prevHeight = height;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public interface OnKBLayoutChangesListener {
        void beforeKeyboard(boolean shown, int heightDiff);
    }
}

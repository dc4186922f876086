/*
 * Builds the whole keypad in code and keeps the typed number in one StringBuilder that every edit
 * goes through. Key clicks call keyPressed, which appends the caption, tells the listener and then
 * calls valueChanged. The backspace key, its long press and setValue change the builder directly
 * and then call valueChanged, which refreshes the shown text, the backspace visibility and
 * onValueChange. The listener is optional, and each call to it is guarded against null.
 */
package com.belmedex.client.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.cache.Android;

/**
 * Phone keypad: a line showing the number typed so far with a backspace key, above a 4 x 3 grid
 * of keys (1-9, *, 0, #). Every key press is reported to the ViewListener with the key caption and
 * every change of the number with onValueChange. A long press on 0 types "+"; a long press on the
 * backspace key clears the number.
 */
public class DialerPadWidget extends LinearLayout {

    public interface ViewListener {
        /**
         * value is the caption of the key pressed, e.g. "5", "*" or "+".
         */
        void onButtonPressed(String value);

        void onValueChange();
    }

    /**
     * Parallel tables read at index row * 3 + column, so both need twelve entries in the same
     * order; row 3, column 1 gives index 10, the key "0" with "+" under it.
     */
    private static final String[] DIGITS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
    private static final String[] LETTERS = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "+", ""};

    private ViewListener mViewListener;
    private TextView mValueView;
    private TextView mBackspaceView;
    /**
     * The typed number; mValueView only mirrors it, and only after valueChanged runs.
     */
    private final StringBuilder mValue = new StringBuilder();

    public DialerPadWidget(Context context) {
        super(context);
        init();
    }

    public DialerPadWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        int padding = Android.dpToSz(8);
        setPadding(padding, padding, padding, padding);

        LinearLayout valueRow = new LinearLayout(getContext());
        valueRow.setOrientation(HORIZONTAL);
        valueRow.setGravity(Gravity.CENTER_VERTICAL);
        addView(valueRow, new LayoutParams(LayoutParams.MATCH_PARENT, Android.dpToSz(56)));

        mValueView = new TextView(getContext());
        mValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        mValueView.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
        mValueView.setGravity(Gravity.CENTER);
        mValueView.setSingleLine();
        // Cutting at the start keeps the latest digits, at the end of the number, visible when it
        // is too long for the row.
        mValueView.setEllipsize(TextUtils.TruncateAt.START);
        LayoutParams valueParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        valueParams.weight = 1f;
        // The same width as the backspace key on the left keeps the number centred.
        valueParams.leftMargin = Android.dpToSz(56);
        valueRow.addView(mValueView, valueParams);

        mBackspaceView = new TextView(getContext());
        mBackspaceView.setText("\u232B");
        mBackspaceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mBackspaceView.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        mBackspaceView.setGravity(Gravity.CENTER);
        mBackspaceView.setBackgroundResource(Android.sSelectableItemBackground);
        mBackspaceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty value is left alone: deleteCharAt(-1) would throw, and no change is
                // reported.
                if (mValue.length() > 0) {
                    mValue.deleteCharAt(mValue.length() - 1);
                    valueChanged();
                }
            }
        });
        mBackspaceView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mValue.length() > 0) {
                    mValue.setLength(0);
                    valueChanged();
                }
                // Returning true consumes the long press, so the click listener does not also
                // remove a character afterwards.
                return true;
            }
        });
        valueRow.addView(mBackspaceView, new LayoutParams(Android.dpToSz(56), LayoutParams.MATCH_PARENT));

        // Four rows of three weighted keys; for example row 2, column 0 gives index 6, the key
        // "7".
        for (int row = 0; row < 4; row++) {
            LinearLayout keysRow = new LinearLayout(getContext());
            keysRow.setOrientation(HORIZONTAL);
            addView(keysRow, new LayoutParams(LayoutParams.MATCH_PARENT, Android.dpToSz(64)));
            for (int column = 0; column < 3; column++) {
                int index = row * 3 + column;
                LayoutParams keyParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                keyParams.weight = 1f;
                keysRow.addView(createKey(DIGITS[index], LETTERS[index]), keyParams);
            }
        }
        // Hides the backspace key for the empty starting value.
        updateBackspace();
    }

    private View createKey(final String digit, String letters) {
        LinearLayout key = new LinearLayout(getContext());
        key.setOrientation(VERTICAL);
        key.setGravity(Gravity.CENTER);
        key.setBackgroundResource(Android.sSelectableItemBackground);
        key.setClickable(true);

        TextView digitView = new TextView(getContext());
        digitView.setText(digit);
        digitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        digitView.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
        digitView.setGravity(Gravity.CENTER);
        key.addView(digitView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView lettersView = new TextView(getContext());
        lettersView.setText(letters);
        lettersView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        lettersView.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        lettersView.setGravity(Gravity.CENTER);
        key.addView(lettersView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        key.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                keyPressed(digit);
            }
        });
        // Only the 0 key has a long press; it types "+" through keyPressed, so the listener
        // receives "+" as the caption, and returning true stops the click from appending "0" too.
        if ("0".equals(digit)) {
            key.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    keyPressed("+");
                    return true;
                }
            });
        }
        return key;
    }

    /**
     * The caption is appended before the listener is told, so onButtonPressed already sees it in
     * getValue; valueChanged then updates the display and calls onValueChange.
     */
    private void keyPressed(String caption) {
        mValue.append(caption);
        if (mViewListener != null) {
            mViewListener.onButtonPressed(caption);
        }
        valueChanged();
    }

    private void valueChanged() {
        mValueView.setText(mValue);
        updateBackspace();
        if (mViewListener != null) {
            mViewListener.onValueChange();
        }
    }

    private void updateBackspace() {
        // INVISIBLE rather than GONE keeps the key's fixed-width slot in the row, so the value
        // view neither widens nor moves off centre as the number empties.
        mBackspaceView.setVisibility(mValue.length() > 0 ? VISIBLE : INVISIBLE);
    }

    public void setViewListener(ViewListener listener) {
        mViewListener = listener;
    }

    /**
     * Returns a new String, so later edits do not change a value already handed out.
     */
    public String getValue() {
        return mValue.toString();
    }

    /**
     * Replaces the number shown; null clears it.
     */
    public void setValue(String value) {
        // Reports onValueChange even when the value is the same or null, but never
        // onButtonPressed.
        mValue.setLength(0);
        if (value != null) {
            mValue.append(value);
        }
        valueChanged();
    }

    /**
     * Drops the listener, so a pad kept after its owner is gone calls nobody back.
     */
    public void destroy() {
        // Keys still edit and show the value after this; only the callbacks stop.
        mViewListener = null;
    }
}

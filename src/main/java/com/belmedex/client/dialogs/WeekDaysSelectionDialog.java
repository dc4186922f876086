/*
 * Builds in code a grid of seven round toggles, one per weekday, and returns the chosen days as a
 * bit mask. The toggle for day index i is tagged with i and stands for bit i. The starting mask
 * comes from setWeekDaysMask or, after recreation, from the saved state. applyMask then marks the
 * matching toggles. Taps flip each toggle's selected state. On OK the selected states are folded
 * back into a mask that reaches the listener only if at least one day is chosen. getMask performs
 * the same fold for onSaveInstanceState, so in-progress choices survive rotation.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.CalendarUtils;
import com.belmedex.client.utils.cache.Android;

import java.lang.ref.WeakReference;

public class WeekDaysSelectionDialog extends DialogFragment {
    /**
     * Held weakly so the dialog does not keep the listener alive; if it has been collected, the OK
     * result is dropped.
     */
    private WeakReference<OnDaysSetListener> mListener;

    /**
     * Bit i is set when the day tagged i is chosen; a mask of 5 selects days 0 and 2.
     */
    private int mWeekDaysMask = 0;

    private GridLayout mGridLayout;

    public void setListener(OnDaysSetListener listener) {
        mListener = new WeakReference<>(listener);
    }

    public interface OnDaysSetListener {
        void updateDays(int mask);
    }

    public void setWeekDaysMask(int weekDaysMask) {
        mWeekDaysMask = weekDaysMask;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A saved mask overrides the one from setWeekDaysMask, restoring the user's unconfirmed
        // toggles.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("week_days_mask")) {
                mWeekDaysMask = savedInstanceState.getInt("week_days_mask");
            }
        }

        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.calendar_repeate_days_in_week);
        builder.setCancelable(true);

        mGridLayout = new GridLayout(getContext());
        mGridLayout.removeAllViews();

        int columnsCount;
        // Landscape puts five days on the first row, portrait four.
        if (Android.isLandscape()) {
            columnsCount = 5;
        } else {
            columnsCount = 4;
        }
        // Integer division gives 1 for both 4 and 5 columns, so the grid has 2 rows: 4 plus 3
        // cells in portrait, 5 plus 2 in landscape.
        int rowsCount = (7 / columnsCount);
        mGridLayout.setColumnCount(columnsCount);
        mGridLayout.setRowCount(rowsCount + 1);

        int row = 0;
        int column = 0;

        for (int day = 0; day < 7; day++) {
            // Wraps to the next row once the row is full; in portrait, days 0 to 3 fill row 0 and
            // days 4 to 6 fill row 1.
            if (column == columnsCount) {
                column = 0;
                row++;
            }
            TextView textView = new TextView(getContext());

            textView.setHeight(Android.dpToSz(48));
            textView.setWidth(Android.dpToSz(48));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_day_selection));
            } else {
                //noinspection deprecation
                textView.setBackground(getResources().getDrawable(R.drawable.circle_day_selection));
            }
            textView.setPressed(true);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected flag set here is the only state that getMask and the OK handler
                    // read.
                    boolean newState = !v.isSelected();
                    setDaySelected((TextView) v, newState);
                }
            });

            // Starts unselected; applyMask sets the real state after the loop.
            setDaySelected(textView, false);
            // Labels are asked for with day numbers 1 to 7, while tags and bit positions use 0 to
            // 6.
            textView.setText(CalendarUtils.weekDayToString(day + 1));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            // The tag is the bit position used by getMask, applyMask and the OK handler.
            textView.setTag(day);

            GridLayout.LayoutParams gLayoutParams = new GridLayout.LayoutParams();
            gLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            gLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            gLayoutParams.rightMargin = Android.dpToSz(16);
            gLayoutParams.topMargin = Android.dpToSz(16);
            gLayoutParams.setGravity(Gravity.CENTER);
            // Each cell is placed at an explicit column and row rather than by the grid's
            // automatic flow.
            gLayoutParams.columnSpec = GridLayout.spec(column);
            gLayoutParams.rowSpec = GridLayout.spec(row);
            textView.setLayoutParams(gLayoutParams);

            mGridLayout.addView(textView);

            column++;
        }

        FrameLayout layout = new FrameLayout(getContext());
        layout.setPadding(Android.dpToSz(24), Android.dpToSz(16), Android.dpToSz(24), Android.dpToSz(16));
        layout.addView(mGridLayout);
        builder.setView(layout);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Same fold as getMask, done inline when OK is pressed.
                int mask = 0;
                for (int i = 0; i < mGridLayout.getChildCount(); i++) {
                    View v = mGridLayout.getChildAt(i);
                    if (v instanceof TextView) {
                        TextView tv = (TextView) v;
                        if (tv.isSelected()) {
                            if (tv.getTag() instanceof Integer) {
                                Integer tag = (Integer) tv.getTag();
                                if (tag >= 0 && tag < 7) {
                                    mask |= 1 << tag;
                                }
                            }
                        }
                    }
                }
                // An empty selection with mask 0 is never reported, so OK with no days behaves
                // like Cancel.
                if (mListener != null && mListener.get() != null && mask != 0) {
                    mListener.get().updateDays(mask);
                }
            }
        });

        // Must run after the loop, because it walks the grid's children to mark the days.
        applyMask();

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // getMask reads mGridLayout, so this assumes onCreateDialog has already built the grid.
        outState.putInt("week_days_mask", getMask());
    }

    /**
     * Only TextView children whose Integer tag is 0 to 6 count; days 0 and 6 selected give 65.
     */
    private int getMask() {
        int mask = 0;
        for (int i = 0; i < mGridLayout.getChildCount(); i++) {
            View v = mGridLayout.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                if (tv.isSelected()) {
                    if (tv.getTag() instanceof Integer) {
                        Integer tag = (Integer) tv.getTag();
                        if (tag >= 0 && tag < 7) {
                            mask |= 1 << tag;
                        }
                    }
                }
            }
        }
        return mask;
    }

    private void applyMask() {
        for (int i = 0; i < mGridLayout.getChildCount(); i++) {
            View v = mGridLayout.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                if (tv.getTag() instanceof Integer) {
                    int tag = (Integer) tv.getTag();
                    // Bits above 6 in the stored mask are ignored; mask 65 selects the toggles
                    // tagged 0 and 6.
                    boolean selected = (tag >= 0 && tag < 7 && (mWeekDaysMask & (1 << tag)) != 0);
                    setDaySelected(tv, selected);
                }
            }
        }
    }

    private void setDaySelected(TextView textView, boolean selected) {
        textView.setSelected(selected);

        // Selected days get white text; unselected days use the primary text color.
        int textColor = selected ? Color.WHITE : getContext().getResources().getColor(R.color.text_color_primary);
        textView.setTextColor(textColor);
    }
}

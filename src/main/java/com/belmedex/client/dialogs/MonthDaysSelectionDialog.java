/*
 * Shows the 31 day numbers of a month as a grid of toggleable cells, with a select-all checkbox
 * below, and reports the chosen days as a bit mask. The mask from setMonthDaysMask, or the one in
 * the saved instance state, is applied to the cells only while the view is built. After that, the
 * selection lives only in the views. getMask rebuilds a mask from the cells' selected flags, both
 * for the OK button and for saving state. Bit i stands for day i+1, so days 1 and 3 give 1 | 4 =
 * 5.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.cache.Android;

import java.lang.ref.WeakReference;

public class MonthDaysSelectionDialog extends DialogFragment {

    /**
     * Bounds both the cells and the mask bits: indices 0..30 map to bits 0..30, so 1 << 30 is the
     * highest bit used and the mask stays a positive int.
     */
    private static final int DAYS_IN_MONTH = 31;

    /**
     * Days to mark as selected when the view is built; toggling cells does not update this field.
     */
    private int mMonthDaysMask = 0;

    public enum Mode {
        Day,
        Days
    }

    private Mode mMode = Mode.Days;

    public void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * Takes effect only if called before onCreateDialog, because the mask is applied to the cells
     * only while the view is built; a saved instance state overrides it.
     */
    public void setMonthDaysMask(int maskOrValue) {
        mMonthDaysMask = maskOrValue;
    }

    public interface OnDaysSetListener {
        void updateDays(int daysMask);
    }

    /**
     * Held weakly, so the OK button reports nothing once the listener has been garbage-collected.
     */
    private WeakReference<OnDaysSetListener> mListener;

    private GridLayout mGridLayout;
    private CheckBox mSelectAllCheckBox;

    public MonthDaysSelectionDialog() {
    }

    public void setListener(OnDaysSetListener listener) {
        mListener = new WeakReference<>(listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restoring before createView lets applyMask mark the days that were selected before the
        // fragment was recreated.
        if (savedInstanceState != null && savedInstanceState.containsKey("month_days_mask")) {
            mMonthDaysMask = savedInstanceState.getInt("month_days_mask");
        }

        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.calendar_repeate_days_in_month);
        builder.setCancelable(true);
        builder.setView(createView());
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int mask = getMask();
                // An empty mask is not reported, so pressing OK with no days selected does not
                // call the listener.
                if (mListener != null && mListener.get() != null && mask != 0) {
                    mListener.get().updateDays(mask);
                }
            }
        });
        return builder.create();
    }

    private View createView() {
        mGridLayout = new GridLayout(getContext());
        mGridLayout.removeAllViews();
        int columns = 6;
        if (Android.isLandscape()) {
            columns = 7;
        }
        // rows counts only the full rows, and the extra row in setRowCount holds the remainder. In
        // portrait, 31 / 6 = 5 gives 6 rows, with day 31 alone in the last. In landscape, 31 / 7 =
        // 4 gives 5 rows, with days 29 to 31 in the last.
        int rows = DAYS_IN_MONTH / columns;
        mGridLayout.setColumnCount(columns);
        mGridLayout.setRowCount(rows + 1);

        int column = 0;
        int row = 0;
        // Cells are placed row by row; when a row is full, column wraps to 0 and row advances. For
        // example, index 6 in portrait lands at row 1, column 0.
        for (int i = 0; i < DAYS_IN_MONTH; ++i) {
            if (column == columns) {
                column = 0;
                ++row;
            }
            TextView day = new TextView(getContext());
            day.setHeight(Android.dpToSz(40));
            day.setWidth(Android.dpToSz(40));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                day.setBackgroundDrawable (getResources().getDrawable(R.drawable.circle_day_selection));
            else
                day.setBackground (getResources().getDrawable(R.drawable.circle_day_selection));
            day.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips that cell's selected flag and its text color.
                    setDaySelected((TextView)v, !v.isSelected());
                }
            });
            // Every cell starts unselected; applyMask sets the real state once all cells exist.
            setDaySelected(day, false);

            day.setText(String.format("%d", i + 1));
            // getMask and applyMask read this zero-based index to find the cell's bit.
            day.setTag(i);
            day.setGravity(Gravity.CENTER);
            day.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.width = GridLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.rightMargin = Android.dpToSz(8);
            layoutParams.topMargin = Android.dpToSz(8);
            layoutParams.setGravity(Gravity.CENTER);
            layoutParams.columnSpec = GridLayout.spec(column);
            layoutParams.rowSpec = GridLayout.spec(row);
            day.setLayoutParams(layoutParams);

            mGridLayout.addView(day);
            ++column;
        }

        LinearLayout container = new LinearLayout(getContext());
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(Android.dpToSz(24), Android.dpToSz(16), Android.dpToSz(24), Android.dpToSz(16));

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The grid sits in a ScrollView, so every row stays reachable when the dialog is shorter
        // than the grid.
        scrollView.addView(mGridLayout);
        container.addView(scrollView);

        mSelectAllCheckBox = new CheckBox(getActivity());
        mSelectAllCheckBox.setText(R.string.calendar_select_all);
        LinearLayout.LayoutParams selectAllParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        selectAllParams.setMargins(0, Android.dpToSz(16), 0, 0);
        mSelectAllCheckBox.setLayoutParams(selectAllParams);
        mSelectAllCheckBox.setOnClickListener(mSelectAllClickListener);
        container.addView(mSelectAllCheckBox);
        // Must run after both the grid and the checkbox exist, since it writes to each of them.
        applyMask();
        return container;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the cells' current state rather than the mask passed in, so toggles made before
        // recreation survive.
        outState.putInt("month_days_mask", getMask());
    }

    /**
     * ORs in bit 1 << index for each selected cell whose tag is an Integer in 0..30; other
     * children are ignored. With nothing selected the result is 0.
     */
    private int getMask() {
        int mask = 0;
        for (int i = 0; i < mGridLayout.getChildCount(); ++i) {
            View view = mGridLayout.getChildAt(i);
            if (view instanceof TextView) {
                TextView day = (TextView) view;
                if (day.isSelected()) {
                    if (day.getTag() instanceof Integer) {
                        Integer dayIndex = (Integer) day.getTag();
                        if (dayIndex >= 0 && dayIndex < DAYS_IN_MONTH) {
                            mask = mask | (1 << dayIndex);
                        }
                    }
                }
            }
        }
        return mask;
    }

    /**
     * Sets each cell from its bit in mMonthDaysMask. The select-all box is checked only if every
     * tagged cell ends up selected; for example, 0x7FFFFFFF, which has all 31 bits set, checks it.
     */
    private void applyMask() {
        boolean isAllChecked = true;
        for (int i = 0; i < mGridLayout.getChildCount(); ++i) {
            View view = mGridLayout.getChildAt(i);
            if (view instanceof TextView) {
                TextView day = (TextView) view;
                if (day.getTag() instanceof Integer) {
                    Integer dayIndex = (Integer) day.getTag();

                    boolean isSelected = false;
                    if (dayIndex >= 0 && dayIndex < DAYS_IN_MONTH) {
                        isSelected = ((1 << dayIndex) & mMonthDaysMask ) != 0;
                    }
                    setDaySelected(day, isSelected);
                    if (!isSelected) {
                        isAllChecked = false;
                    }
                }
            }
        }

        // The box is set with its click listener removed and then restored, so this update changes
        // only the box and not the day cells.
        mSelectAllCheckBox.setOnClickListener(null);
        mSelectAllCheckBox.setChecked(isAllChecked);
        mSelectAllCheckBox.setOnClickListener(mSelectAllClickListener);
    }

    private View.OnClickListener mSelectAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the box's state after the click has toggled it and gives that state to every
            // cell in the grid.
            boolean select = mSelectAllCheckBox.isChecked();
            for (int i = 0; i < mGridLayout.getChildCount(); ++i) {
                View view = mGridLayout.getChildAt(i);
                if (view != null && view instanceof TextView) {
                    TextView textView = (TextView) view;
                    setDaySelected(textView, select);
                }
            }
        }
    };

    /**
     * Keeps the view's selected flag, which getMask reads, in step with the text color: white when
     * selected, the primary text color otherwise.
     */
    private void setDaySelected(TextView dayView, boolean selected) {
        dayView.setSelected(selected);
        if (selected) {
            dayView.setTextColor(Color.WHITE);
        } else {
            dayView.setTextColor(getContext().getResources().getColor(R.color.text_color_primary));
        }
    }
}

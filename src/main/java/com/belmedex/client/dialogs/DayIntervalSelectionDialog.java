/*
 * Asks for a repeat interval in days through one numeric field placed between labels built in
 * code, and reports the value to an OnDaySetListener when OK is pressed. The value lives in
 * mDayStartFrom, which stringToDays and checkDay keep within 1 to 366. The field's text is what
 * gets saved across recreation and parsed again on OK. onCreateDialog must build the view before
 * it fills in the field, and the keyboard is requested as soon as the dialog is shown.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;

import java.lang.ref.WeakReference;

public class DayIntervalSelectionDialog extends DialogFragment {

    public interface OnDaySetListener {
        public void onDaySet(int day);
    }

    /**
     * Held weakly, so if nothing else keeps the listener alive it can be cleared, and pressing OK
     * then reports nothing.
     */
    private WeakReference<OnDaySetListener> mListener;
    private int mDayStartFrom = 1;
    private EditText mDayEditView;

    public DayIntervalSelectionDialog() {
        // Empty constructor required for DialogFragment
    }

    public void setListener(OnDaySetListener listener) {
        mListener = new WeakReference<>(listener);
    }

    /**
     * Not validated here. checkDay in onCreateDialog turns an out-of-range value such as 0 or 400
     * into 1 before it is shown.
     */
    public void setDayStartFrom(int day) {
        mDayStartFrom = day;
    }

    /**
     * Parses text into mDayStartFrom. Unparseable text, including an empty field, falls back to 1,
     * and checkDay then resets any value outside 1 to 366, so "0" and "500" also become 1.
     */
    private void stringToDays(String days) {
        try {
            mDayStartFrom = Integer.parseInt(days);
        } catch (NumberFormatException ignored) {
            mDayStartFrom = 1;
        }
        checkDay();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("day_start_from")) {
                stringToDays(savedInstanceState.getString("day_start_from"));
            }
        }

        VAlertDialogBuilder dialogBuilder = new VAlertDialogBuilder(getActivity());
        dialogBuilder.setTitle(R.string.calendar_repeate_day_interval);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(createView());
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The field is focused and the keyboard requested before the text is read. The
                // text is parsed and reported only while the weakly held listener is still
                // reachable.
                showSoftKeyboard();
                if(mListener != null && mListener.get() != null) {
                    stringToDays(mDayEditView.getText().toString());
                    mListener.get().onDaySet(mDayStartFrom);
                }
            }
        });
        // setView(createView()) above has already created mDayEditView, which the next line needs.
        // The clamped value is written back into the field, so a value of 0 from setDayStartFrom
        // appears as 1.
        checkDay();
        mDayEditView.setText(String.valueOf(mDayStartFrom));
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                showSoftKeyboard();
            }
        });
        return alertDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the field's current text rather than mDayStartFrom, so unconfirmed edits survive
        // recreation and are parsed by stringToDays in onCreateDialog.
        outState.putString("day_start_from", mDayEditView.getText().toString());
    }

    private void showSoftKeyboard() {
        mDayEditView.requestFocus();
        Utils.showInputMethod(mDayEditView);
        // Places the cursor after the existing digits, so typing appends to the shown value.
        mDayEditView.setSelection(mDayEditView.getText().length());
    }

    private void checkDay() {
        if(mDayStartFrom <= 0 || mDayStartFrom > 366) {
            mDayStartFrom = 1;
        }
    }

    private View createView() {
        LinearLayout view = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        view.setPadding(Android.dpToSz(24), Android.dpToSz(16), Android.dpToSz(24), Android.dpToSz(16));

        TextView textView = new TextView(getContext());
        textView.setText(getString(R.string.calendar_every));
        textView.setPadding(0, 0, Android.dpToSz(16), 0);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);

        mDayEditView = new EditText(getContext());
        InputFilter filter[] = new InputFilter[1];
        // The filter is given the bounds 1 and 366, the same range that checkDay enforces on
        // mDayStartFrom.
        filter[0] = new Utils.InputFilterMinMax("1", "366");
        mDayEditView.setFilters(filter);
        mDayEditView.setInputType(InputType.TYPE_CLASS_NUMBER);
        mDayEditView.setMinimumWidth(Android.dpToSz(48));
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mDayEditView.setLayoutParams(params);

        TextView textView2 = new TextView(getContext());
        textView2.setText(getString(R.string.calendar_days));
        textView2.setPadding(Android.dpToSz(16), 0, 0, 0);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView2.setLayoutParams(params);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);

        view.addView(textView);
        view.addView(mDayEditView);
        view.addView(textView2);

        // The layout is horizontal, so the three views read as one line: the every label, the
        // number field, then the days label.
        view.setOrientation(LinearLayout.HORIZONTAL);

        return view;
    }
}

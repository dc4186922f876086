/*
 * Holds two text fields looked up from its inflated layout: a free-text module list and a numeric
 * level. It converts them to and from the strings and int that callers use. onFinishInflate must
 * run, outside edit mode, before any setter or getter, because until then both fields are null.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;

public class DebugModulesView extends LinearLayout {

    protected EditText mDebugModulesEdit;
    protected EditText mDebugLevelEdit;

    public DebugModulesView(Context context) {
        super(context);
    }

    public DebugModulesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            mDebugModulesEdit = (EditText) findViewById(R.id.debug_modules_edit);
            mDebugLevelEdit = (EditText) findViewById(R.id.debug_level_edit);
            // The level field gets a filter from the utils class built with the bounds "0" and
            // "8".
            mDebugLevelEdit.setFilters(new InputFilter[]{ new Utils.InputFilterMinMax("0", "8")});
        }

    }

    public void setDebugModules(String modules) {
        mDebugModulesEdit.setText(modules);
        // Moves the caret to the end of the new text, so further typing appends to the module
        // list.
        mDebugModulesEdit.setSelection(mDebugModulesEdit.getText().length());
    }

    public EditText debugModulesEdit() {
        return mDebugModulesEdit;
    }

    public EditText debugLevelEdit() {
        return mDebugLevelEdit;
    }

    public void setDebugLevel(String level) {
        mDebugLevelEdit.setText(level);
    }

    public String modules() {
        return mDebugModulesEdit.getText().toString();
    }

    /**
     * Parses the level text. Empty or non-numeric text gives 0; for example, "" returns 0 and "5"
     * returns 5.
     */
    public int level() {
        int l = 0;
        try {
            l = Integer.parseInt(mDebugLevelEdit.getText().toString());
        } catch (NumberFormatException e) {
            // not a number: level stays 0
        }
        return l;
    }
}

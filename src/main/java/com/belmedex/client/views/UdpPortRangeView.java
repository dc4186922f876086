/*
 * Edits a UDP port range: a use-default checkbox and two numeric fields, each limited to 0–65535
 * by an input filter, with the fields disabled while the box is checked. init only stores values;
 * they reach the widgets in onFinishInflate, or by calling _init once the widgets exist. Callers
 * read back the checkbox state and the raw text of the fields.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;

public class UdpPortRangeView extends LinearLayout {

    CheckBox mUseDefault;

    EditText mMinPort;

    EditText mMaxPort;

    Context mContext;

    boolean mUseDefaultVal;
    int mMinPortVal;
    int mMaxPortVal;

    public UdpPortRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }
        mUseDefault = (CheckBox) findViewById(R.id.use_default_checkbox);
        mMinPort = (EditText) findViewById(R.id.min_port);
        mMaxPort = (EditText) findViewById(R.id.max_port);
        mMinPort.setFilters(new InputFilter[]{new Utils.InputFilterMinMax("0", "65535")});
        mMaxPort.setFilters(new InputFilter[]{new Utils.InputFilterMinMax("0", "65535")});
        // The enabled state follows each tap on the box, in the same way _init sets it.
        mUseDefault.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mMinPort.setEnabled(!mUseDefault.isChecked());
                mMaxPort.setEnabled(!mUseDefault.isChecked());
            }
        });
        // Uses the values stored by init, or false, 0 and 0 if init was not called before
        // inflation finished.
        _init(mUseDefaultVal, mMinPortVal, mMaxPortVal);
    }

    public void init(boolean useDefault, int minPort, int maxPort) {
        mUseDefaultVal = useDefault;
        mMinPortVal = minPort;
        mMaxPortVal = maxPort;
    }

    /**
     * Requires the inflated widgets; the enabled state is derived from the box after it has been
     * set.
     */
    public void _init(boolean useDefault, int minPort, int maxPort) {
        mUseDefault.setChecked(useDefault);
        mMinPort.setText(String.format("%d", minPort));
        mMaxPort.setText(String.format("%d", maxPort));
        mMinPort.setEnabled(!mUseDefault.isChecked());
        mMaxPort.setEnabled(!mUseDefault.isChecked());
    }

    public boolean useDefault() {
        return mUseDefault.isChecked();
    }

    /**
     * Returns the raw text, which may be empty; parsing is left to the caller.
     */
    public String minPort() {
        return mMinPort.getText().toString();
    }

    public String maxPort() {
        return mMaxPort.getText().toString();
    }

}

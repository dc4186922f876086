/*
 * Lets the user pick a burning period in minutes from a fixed list of radio buttons and reports it
 * through OnBurningModeSetListener, with 0 meaning disabled. The initial choice comes from one of
 * two sources: a contact given to setContact, using either its global or its per-contact settings,
 * or a plain period given to setPeriod. onStart applies whichever is present, and the contact
 * takes precedence. The disabled option can be hidden with hideDisabledItem. Values set before the
 * dialog exists are stored and applied once the views are built.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belmedex.client.R;
import com.belmedex.client.model.VContactList;

public class BurningModeDialog extends DialogFragment {

    /**
     * Maps radio id to period in minutes. Disabled uses -1 rather than 0 because
     * SparseIntArray.get returns 0 for a missing key, so 0 marks an unknown id. For example, the
     * 1-week button maps to 7 * 24 * 60 = 10080.
     */
    public static final SparseIntArray mBurningPeriod = new SparseIntArray();
    /**
     * Maps period in minutes to a label resource, with 0 for disabled; this class never reads it.
     */
    public static final SparseIntArray mBurningPeriodName = new SparseIntArray();

    static {
        mBurningPeriod.put(R.id.burning_mode_disabled, -1);
        mBurningPeriod.put(R.id.burning_mode_ttl_1m, 1);
        mBurningPeriod.put(R.id.burning_mode_ttl_5m, 5);
        mBurningPeriod.put(R.id.burning_mode_ttl_15m, 15);
        mBurningPeriod.put(R.id.burning_mode_ttl_30m, 30);
        mBurningPeriod.put(R.id.burning_mode_ttl_1h, 60);
        mBurningPeriod.put(R.id.burning_mode_ttl_3h, 3 * 60);
        mBurningPeriod.put(R.id.burning_mode_ttl_6h, 6 * 60);
        mBurningPeriod.put(R.id.burning_mode_ttl_12h, 12 * 60);
        mBurningPeriod.put(R.id.burning_mode_ttl_1d, 24 * 60);
        mBurningPeriod.put(R.id.burning_mode_ttl_3d, 3 * 24 * 60);
        mBurningPeriod.put(R.id.burning_mode_ttl_1w, 7 * 24 * 60);
        mBurningPeriod.put(R.id.burning_mode_ttl_1month, 30 * 24 * 60);
        // 3 * 30 * 24 * 60 = 129600 minutes, counting a month as 30 days.
        mBurningPeriod.put(R.id.burning_mode_ttl_3months, 3 * 30 * 24 * 60);

        mBurningPeriodName.put(0, R.string.disabled);
        mBurningPeriodName.put(1, R.string.time_to_live_1_min);
        mBurningPeriodName.put(5, R.string.time_to_live_5_mins);
        mBurningPeriodName.put(15, R.string.time_to_live_15_mins);
        mBurningPeriodName.put(30, R.string.time_to_live_30_mins);
        mBurningPeriodName.put(60, R.string.time_to_live_1_hour);
        mBurningPeriodName.put(3 * 60, R.string.time_to_live_3_hours);
        mBurningPeriodName.put(6 * 60, R.string.time_to_live_6_hours);
        mBurningPeriodName.put(12 * 60, R.string.time_to_live_12_hours);
        mBurningPeriodName.put(24 * 60, R.string.time_to_live_1_day);
        mBurningPeriodName.put(3 * 24 * 60, R.string.time_to_live_3_days);
        mBurningPeriodName.put(7 * 24 * 60, R.string.time_to_live_1_week);
        mBurningPeriodName.put(30 * 24 * 60, R.string.time_to_live_1_month);
        mBurningPeriodName.put(3 * 30 * 24 * 60, R.string.time_to_live_3_months);
    }

    public interface OnBurningModeSetListener {
        void updateBurningPeriod(int period);
    }

    private OnBurningModeSetListener mListener;
    private RadioGroup mGroup;
    private RadioButton mBurningModeDisabledButton;

    private VContactList.ContactItem mContact;
    private boolean mIsGlobal;

    private boolean mHideDisabledItem = false;
    /**
     * Default of 43200 minutes, the 1-month button, used by onStart when no contact is set.
     */
    private int mCurrentPeriod = 24 * 60 * 30;

    public void setListener(OnBurningModeSetListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.burning_period);
        builder.setCancelable(true);
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.view_burning_mode, null);
        mGroup = (RadioGroup) rootView.findViewById(R.id.burning_mode_group);
        mBurningModeDisabledButton = (RadioButton) rootView.findViewById(R.id.burning_mode_disabled);

        builder.setView(rootView);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int resId = mGroup.getCheckedRadioButtonId();
                // A 0 result means the checked id is not in the table, which includes -1 when
                // nothing is checked, so nothing is reported. The disabled entry's -1 is turned
                // into 0 before it is passed on.
                if (mListener != null && mBurningPeriod.get(resId) != 0) {
                    int period = mBurningPeriod.get(resId);
                    mListener.updateBurningPeriod(period == -1 ? 0 : period);
                }
            }
        });

        bind();

        return builder.create();
    }

    public void setContact(VContactList.ContactItem c, boolean isGlobal) {
        mIsGlobal = isGlobal;
        mContact = c;
        bind();
    }

    private void bind() {
        if (mContact != null && mGroup != null) {
            int period = -1;
            // mIsGlobal selects either the global or the per-contact flag and period. A
            // switched-off mode maps to -1, which is the disabled button.
            if (mIsGlobal) {
                period = mContact.global_burning_mode ? mContact.global_burning_period : -1;
            } else {
                period = mContact.burning_mode ? mContact.burning_period : -1;
            }
            // Reverse lookup from period to button id. A period not in the list, such as 45,
            // leaves the current selection unchanged.
            int index = mBurningPeriod.indexOfValue(period);
            int resId = -1;
            if (index >= 0) {
                resId = mBurningPeriod.keyAt(index);
            }
            if (resId > 0) {
                View v = mGroup.findViewById(resId);
                if (v instanceof RadioButton) {
                    ((RadioButton) v).setChecked(true);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the hide flag now that the disabled button exists, since hideDisabledItem may
        // have been called before the view was built.
        hideDisabledItem(mHideDisabledItem);
        if (mContact != null) {
            bind();
        } else {
            setPeriod(mCurrentPeriod);
        }
    }

    public void hideDisabledItem(boolean is) {
        mHideDisabledItem = is;
        if (mBurningModeDisabledButton != null) {
            // Hiding only changes visibility; a checked disabled button stays checked.
            mBurningModeDisabledButton.setVisibility(mHideDisabledItem ? View.GONE : View.VISIBLE);
        }
    }

    public void setPeriod(int period) {
        mCurrentPeriod = period;
        // 0 stands for disabled, so it is mapped to -1 to find that button. For example,
        // setPeriod(0) checks burning_mode_disabled and setPeriod(60) checks the 1-hour button.
        period = mCurrentPeriod == 0 ? -1 : mCurrentPeriod;
        int index = mBurningPeriod.indexOfValue(period);
        int resId = -1;
        if (index >= 0) {
            resId = mBurningPeriod.keyAt(index);
        }
        if (resId > 0 && mGroup != null) {
            View v = mGroup.findViewById(resId);
            if (v instanceof RadioButton) {
                ((RadioButton) v).setChecked(true);
            }
        }
    }
}

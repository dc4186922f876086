/*
 * Shows a radio-group dialog that picks a do-not-disturb duration and reports it in milliseconds.
 * Two static maps hold the values: one turns a radio button id into a DontInterrupt value, and the
 * other turns that value into a duration. On OK the checked id is looked up in both maps in turn
 * and the result goes to the listener. Disabled, and any choice without a time entry, report 0.
 * Cancel reports nothing.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.belmedex.client.R;

import java.util.HashMap;

public class DontInterruptDialog extends DialogFragment {
    public interface OnDontInterruptTimeSetListener {
        void updateTime(long dontInterruptTime);
    }
    // @formatter:off
    public enum DontInterrupt {
        Disabled,
        For15Minutes,
        For30Minutes,
        For45Minutes,
        ForOneHour,
        For2Hours,
        For3Hours,
        For4Hours,
        For8Hours,
        For12Hours,
        /**
         * End has no entry in either map, so it never produces a duration.
         */
        End
    }
        
    /**
     * Keyed by layout radio ids. Any id not listed here looks up to null.
     */
    private static HashMap<Integer, DontInterrupt> mTypes = new HashMap<Integer, DontInterruptDialog.DontInterrupt>();;
    private  static HashMap<DontInterrupt, Long> mTimes;
    static {
    	
        mTypes.put(R.id.dont_interrupt_disabled, DontInterrupt.Disabled);
        mTypes.put(R.id.dont_interrupt_for_12_h, DontInterrupt.For12Hours);
        mTypes.put(R.id.dont_interrupt_for_8_h, DontInterrupt.For8Hours);
        mTypes.put(R.id.dont_interrupt_for_4_h, DontInterrupt.For4Hours);
        mTypes.put(R.id.dont_interrupt_for_3_h, DontInterrupt.For3Hours);
        mTypes.put(R.id.dont_interrupt_for_2_h, DontInterrupt.For2Hours);
        mTypes.put(R.id.dont_interrupt_for_1_h, DontInterrupt.ForOneHour);
        mTypes.put(R.id.dont_interrupt_for_45_min, DontInterrupt.For45Minutes);
        mTypes.put(R.id.dont_interrupt_for_30_min, DontInterrupt.For30Minutes);
        mTypes.put(R.id.dont_interrupt_for_15_min, DontInterrupt.For15Minutes);

        mTimes = new HashMap<DontInterruptDialog.DontInterrupt, Long>();
        mTimes.put(DontInterrupt.Disabled, (long)0);
        // The product is computed in int (12 hours = 43,200,000) before the cast, which fits well
        // below the int limit.
        mTimes.put(DontInterrupt.For12Hours, (long)(12*60*60*1000));
        mTimes.put(DontInterrupt.For8Hours, (long)(8*60*60*1000));
        mTimes.put(DontInterrupt.For4Hours, (long)(4*60*60*1000));
        mTimes.put(DontInterrupt.For3Hours, (long)(3*60*60*1000));
        mTimes.put(DontInterrupt.For2Hours, (long)(2*60*60*1000));
        mTimes.put(DontInterrupt.ForOneHour, (long)(60*60*1000));
        mTimes.put(DontInterrupt.For45Minutes, (long)(45*60*1000));
        mTimes.put(DontInterrupt.For30Minutes, (long)(30*60*1000));
        mTimes.put(DontInterrupt.For15Minutes, (long)(15*60*1000));
    };
    // @formatter:on
    
	private OnDontInterruptTimeSetListener mListener;
    
    public void setListener(OnDontInterruptTimeSetListener listener) {
    	mListener = listener;
    }
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
		AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
		builder.setTitle(R.string.notifications_dont_interrupt);
		builder.setCancelable(true);
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_dont_interrupt, null);
        final RadioGroup group = (RadioGroup)view.findViewById(R.id.dont_interrupt_group);
		builder.setView(view);
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// If no button is checked, the id is -1 and mTypes returns null. mTimes does not
				// contain null, so time stays 0.
				int id = group.getCheckedRadioButtonId();
				DontInterrupt choice = mTypes.get(id);
				
				// Without a listener the chosen value is thrown away and the dialog simply closes.
				if (mListener != null) {
					long time = 0;
					if (mTimes.containsKey(choice)) {
						time = mTimes.get(choice);
					}
                    mListener.updateTime(time);
                }
			}
		});
		return builder.create();
    }
}

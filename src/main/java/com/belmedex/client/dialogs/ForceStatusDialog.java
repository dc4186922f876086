/*
 * Lets the user fix the status one contact sees, through a radio group inside an alert dialog.
 * mStatus maps each radio id to a status code, with -1 for disabled. bind() checks the radio that
 * matches the contact's forced status. It is called from both onCreateDialog and setContact and
 * does nothing until both the contact and the group exist, so setContact works before or after the
 * dialog is built. On OK the checked radio's code is passed to the listener.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belmedex.client.R;
import com.belmedex.client.model.VContactList;

import java.util.HashMap;
import java.util.Map;

public class ForceStatusDialog extends DialogFragment {
	public interface OnFixStatusSetListener {
        void updateStatus(Integer status);
    }

    private OnFixStatusSetListener mListener;
    /**
     * The same codes are read in both directions: forward on OK and reversed in bind().
     */
    public static final HashMap<Integer, Integer> mStatus = new HashMap<Integer, Integer>();
    
    static {
        mStatus.put(R.id.disabled, -1);
        mStatus.put(R.id.status_online, 7);
        mStatus.put(R.id.status_away, 6);
        mStatus.put(R.id.status_extended_away, 5);
        mStatus.put(R.id.status_busy, 4);
    }

    private VContactList.ContactItem mContact;
    private RadioGroup mGroup;
    
    public void setListener(OnFixStatusSetListener listener) {
    	mListener = listener;
    }

    public ForceStatusDialog() {
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.contact_security_fix_status_visible_to_contact);
        builder.setCancelable(true);
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_force_status, null);

        mGroup = (RadioGroup) view.findViewById(R.id.fix_status_group);
        builder.setView(view);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int id = mGroup.getCheckedRadioButtonId();
                // An unchecked group gives -1, which is not a key, so the listener is skipped.
                if (mListener != null && mStatus.containsKey(id)) {
                    Integer status = mStatus.get(id);
                    mListener.updateStatus(status);
                }
            }
        });
        bind();
        return builder.create();
    }

    public void setContact(VContactList.ContactItem contact) {
        mContact = contact;
        bind();
    }
    
    private void bind() {
    	if (mContact == null || mGroup == null) return;
        // Stays on the disabled radio when forcing is off or when the contact's value matches no
        // entry.
        int id = R.id.disabled;
        if (mContact.force_status_enabled) {
            int force_status = mContact.force_status;
            // A reverse lookup by scanning. The five values are distinct, so at most one entry can
            // match.
            for (Map.Entry<Integer, Integer> entry : mStatus.entrySet()) {
                if (force_status == entry.getValue())
                    id = entry.getKey();
            }
        }
        
        // Looks up the view only for a positive id.
        if (id > 0) {
        	View view = mGroup.findViewById(id);
        	if (view instanceof RadioButton) {
        		((RadioButton)view).setChecked(true);
        	}
        }
    }
}

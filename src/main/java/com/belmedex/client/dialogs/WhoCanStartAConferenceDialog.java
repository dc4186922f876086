/*
 * Lets the user choose, from a radio group, which mode governs who may start a conference for a
 * contact. The static map pairs each radio button id with an integer mode from 0 to 2. On OK the
 * checked id is looked up and the mode goes to the listener. bind reverses the lookup from the
 * contact's forum_mediaconf_active_mode to check the matching button. Both setContact and
 * onCreateDialog call bind, so the contact may be set before or after the dialog is built. Cancel
 * just closes it.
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

public class WhoCanStartAConferenceDialog extends DialogFragment {
	private RadioGroup mGroup;

	private OnModeSetListener mListener;
	private VContactList.ContactItem mContact;


	/**
	 * Keys are radio button view ids and values are mode codes; each code appears once, so bind
	 * finds at most one matching id.
	 */
	public static final HashMap<Integer, Integer > sWhoCanStart = new HashMap<Integer, Integer >();
	static {
		sWhoCanStart.put(R.id.any_can_start, 0);
		sWhoCanStart.put(R.id.selected_can_start, 1);
		sWhoCanStart.put(R.id.moderators_only, 2);
	}

	public void setListener(OnModeSetListener listener) {
		mListener = listener;
	}

	public interface OnModeSetListener {
		void updateWhoCanMode(Integer mode);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
    	builder.setTitle(R.string.contact_security_who_is_allowed_to_start_a_conference);
        builder.setCancelable(true);

    	LayoutInflater inflater = LayoutInflater.from(getActivity());
    	View v = inflater.inflate(R.layout.view_who_is_allowed_to_start_a_conference, null);

		mGroup = (RadioGroup) v.findViewById(R.id.who_can_group);

    	builder.setView(v);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
				int vId = mGroup.getCheckedRadioButtonId();
				// An unchecked group yields -1, which is not a key, so no mode is reported.
				if (mListener != null && sWhoCanStart.containsKey(vId)) {
					mListener.updateWhoCanMode(sWhoCanStart.get(vId));
				}
            }
        });

		// Applies a contact that was set before the radio group existed.
		bind();

        return builder.create();
	}

	public void setContact(VContactList.ContactItem contact) {
		mContact = contact;
		// Before onCreateDialog, mGroup is null and this call has no effect until the dialog is
		// built.
		bind();
	}

	// Checks the radio button matching the contact's current conference start mode
	private void bind() {
		if (mContact != null && mGroup != null) {
			// Remains -1 when the contact's mode has no entry; mode 2 resolves to
			// moderators_only's id, while a mode of 7 leaves every button unchecked.
			int viewId = -1;
			int cwh = mContact.forum_mediaconf_active_mode;
			for(Map.Entry<Integer, Integer> listItem : sWhoCanStart.entrySet()) {
				if (cwh == listItem.getValue().intValue()) {
					viewId = listItem.getKey().intValue();
				}
			}
			// Resource ids are positive, so this skips only the -1 sentinel.
			if (viewId > 0) {
				View rv = mGroup.findViewById(viewId);
				if (rv instanceof RadioButton) {
					((RadioButton)rv).setChecked(true);
				}
			}
		}
	}
}

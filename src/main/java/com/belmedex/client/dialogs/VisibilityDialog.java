/*
 * Lets the user pick one of three visibility settings for a contact from a radio group. The static
 * map pairs each radio button id with the integer code 0, 1 or 2. On OK the checked id is looked
 * up and its code is passed to the listener. bind does the reverse lookup from the contact's
 * visibility code to check the matching button. Because both setContact and onCreateDialog call
 * bind, the contact can be supplied before or after the dialog is built. Cancel only closes the
 * dialog.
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

public class VisibilityDialog extends DialogFragment {

	private RadioGroup mGroup;

	private VContactList.ContactItem mContact;
	private OnVisibilitySetListener mListener;

	/**
	 * Keys are radio button view ids and values are the stored visibility codes; each code appears
	 * once, so the reverse lookup in bind finds at most one id.
	 */
	public static final HashMap<Integer, Integer > mVisibility = new HashMap<Integer, Integer >();
	static {
		mVisibility.put(R.id.visibility_normal, 0);
		mVisibility.put(R.id.visibility_visible, 1);
		mVisibility.put(R.id.visibility_invisible, 2);
	}

	public void setListener(OnVisibilitySetListener listener) {
		mListener = listener;
	}

	public interface OnVisibilitySetListener {
		void updateVisibility(Integer visibility);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
    	builder.setTitle(R.string.contact_security_visibility);
        builder.setCancelable(true);

    	LayoutInflater inflater = LayoutInflater.from(getActivity());
    	View v = inflater.inflate(R.layout.view_visibility, null);

		mGroup = (RadioGroup) v.findViewById(R.id.visibility_group);

    	builder.setView(v);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
				int visId = mGroup.getCheckedRadioButtonId();
				// getCheckedRadioButtonId returns -1 when nothing is checked, which is not a key,
				// so OK then reports nothing.
				if (mListener != null && mVisibility.containsKey(visId)) {
					Integer vis = mVisibility.get(visId);
					mListener.updateVisibility(vis);
				}
            }
        });

		// Covers a contact set before the view existed, when the earlier bind call found mGroup
		// null.
		bind();

        return builder.create();
	}

	public void setContact(VContactList.ContactItem contact) {
		mContact = contact;
		// If the dialog is already built, this updates the check at once; otherwise bind does
		// nothing until onCreateDialog.
		bind();
	}

	// Checks the radio button matching the contact's current visibility
	private void bind() {
		if (mContact != null && mGroup != null) {
			// Stays -1 when no code matches; a contact with visibility 1 resolves to
			// visibility_visible's id, while an unknown code like 5 leaves every button unchecked.
			int viewId = -1;
			int cvis = mContact.visibility;
			for(Map.Entry<Integer, Integer> listItem : mVisibility.entrySet()) {
				if (cvis == listItem.getValue().intValue()) {
					viewId = listItem.getKey().intValue();
				}
			}
			// Relies on resource ids being positive, so the -1 sentinel is skipped.
			if (viewId > 0) {
				View rv = mGroup.findViewById(viewId);
				if (rv instanceof RadioButton) {
					((RadioButton)rv).setChecked(true);
				}
			}
		}
	}
}

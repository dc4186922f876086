/*
 * Shows a single-choice dialog for a group contact's read-confirmation visibility setting and
 * reports the chosen mode as an integer to an OnModeSetListener. The static map links each radio
 * button id to a mode value and is read both ways: forward when OK is pressed, backward when
 * bind() pre-selects the contact's current mode. bind() runs from both setContact and
 * onCreateDialog, so the current mode gets checked whichever of the two happens last, once both
 * the contact and the radio group exist.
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

public class GroupChatNotificationsPermissionDialog extends DialogFragment {
    private VContactList.ContactItem mContact;
    private OnModeSetListener mListener;
    private RadioGroup mGroup;

    /**
     * Radio id to mode: any_member is 0, moderators_only is 1. Static, so every instance shares
     * the one map.
     */
    public static final HashMap<Integer, Integer> sWhoCan = new HashMap<>();
    static {
        sWhoCan.put(R.id.any_member, 0);
        sWhoCan.put(R.id.moderators_only, 1);
    }

    public void setListener(OnModeSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.who_can_see_read_confirmations);
        builder.setCancelable(true);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_group_chat_notifications_permission, null);
        mGroup = (RadioGroup)v.findViewById(R.id.group_chat_notifications_permission_group);

        builder.setView(v);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Returns -1 when no button is checked; -1 is not a key, so the listener is not
                // called and nothing changes.
                int id = mGroup.getCheckedRadioButtonId();
                if (mListener != null) {
                    if (sWhoCan.containsKey(id)) {
                        Integer mode = sWhoCan.get(id);
                        mListener.updateWhoCanMode(mode);
                    }
                }
            }
        });
        // Applies a contact given through setContact before this view existed.
        bind();
        return builder.create();
    }

    public void setContact(VContactList.ContactItem contact) {
        mContact = contact;
        // Before onCreateDialog mGroup is null, so this does nothing and the call in
        // onCreateDialog does the work.
        bind();
    }

    private void bind() {
        int id = -1;
        if (mContact != null && mGroup != null) {
            int mode = mContact.who_can_see_group_chat_notifications;
            // Reverse lookup by value: with mode 1 the loop ends with id = R.id.moderators_only. A
            // mode with no entry leaves id at -1, so no button is checked.
            for (Map.Entry<Integer, Integer> entry : sWhoCan.entrySet()) {
                if (mode == entry.getValue()) {
                    id = entry.getKey();
                }
            }
        }
        if (id > 0) {
            View v = mGroup.findViewById(id);
            if (v instanceof RadioButton) {
                ((RadioButton) v).setChecked(true);
            }
        }
    }


    public interface OnModeSetListener {
        void updateWhoCanMode(Integer whoCan);
    }
}

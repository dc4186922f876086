/*
 * Shows a single-choice dialog for who may write in a group chat and hands the chosen permission
 * value to an OnModeSetListener when OK is pressed. A static map turns radio ids into stored
 * values and is searched in reverse to pre-check the contact's current
 * group_chat_write_permission. Both setContact and onCreateDialog call bind(), so the order of the
 * two calls does not matter; the radio is set once both the contact and the inflated group are
 * present.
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

public class GroupChatWritePermissionDialog extends DialogFragment {
    private VContactList.ContactItem mContact;
    private OnModeSetListener mListener;
    private RadioGroup mGroup;

    /**
     * Radio id to stored value: any_member is 0, moderators_and_selected_members_only is 1. Shared
     * by all instances.
     */
    public static final HashMap<Integer, Integer> sWhoCanStart = new HashMap<>();

    static {
        sWhoCanStart.put(R.id.any_member, 0);
        sWhoCanStart.put(R.id.moderators_and_selected_members_only, 1);
    }

    public void setListener(OnModeSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.who_can_write_messages_to_chat);
        builder.setCancelable(true);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_group_chat_write_permission, null);
        mGroup = (RadioGroup)v.findViewById(R.id.who_can_group);

        builder.setView(v);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With nothing checked this is -1, which the map lacks, so OK then reports
                // nothing.
                int id = mGroup.getCheckedRadioButtonId();
                if (mListener != null) {
                    if (sWhoCanStart.containsKey(id)) {
                        Integer mode = sWhoCanStart.get(id);
                        mListener.updateWhoCanMode(mode);
                    }
                }
            }
        });
        // Needed when setContact ran first, while mGroup was still null.
        bind();
        return builder.create();
    }

    public void setContact(VContactList.ContactItem contact) {
        mContact = contact;
        bind();
    }

    private void bind() {
        int id = -1;
        if (mContact != null && mGroup != null) {
            int mode = mContact.group_chat_write_permission;
            // Finds the radio id whose value equals the contact's permission; for permission 0
            // that is R.id.any_member. An unknown value keeps id at -1 and leaves the group as
            // inflated.
            for (Map.Entry<Integer, Integer> entry : sWhoCanStart.entrySet()) {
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

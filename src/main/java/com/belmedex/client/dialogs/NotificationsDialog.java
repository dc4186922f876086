/*
 * Lets the user pick one of three notification modes for a contact from a radio group and, on OK,
 * hands the chosen mode to a listener. The static map links each radio button id to its mode
 * number. The OK handler looks up the checked id in it, and bind reverses the lookup to pre-check
 * the button for the contact's current mode. bind runs from both onCreateDialog and setContact, so
 * the right button is checked whichever of the two happens last, as long as both the contact and
 * the group exist.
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

public class NotificationsDialog extends DialogFragment {

    /**
     * Maps each radio button id to mode number 0, 1 or 2; one map is shared by all instances.
     */
    public static final HashMap<Integer, Integer> mNotifications = new HashMap<Integer, Integer>();

    static {
        mNotifications.put(R.id.all_incoming_notifications, 0);
        mNotifications.put(R.id.direct_notifications, 1);
        mNotifications.put(R.id.disable_notifications, 2);
    }

    private RadioGroup mGroup;
    private OnNotificationModeSetListener mListener;
    private VContactList.ContactItem mContact;

    public interface OnNotificationModeSetListener {
        public void updateNotificationMode(Integer itemId);
    }

    public NotificationsDialog() {
    }

    public void setListener(OnNotificationModeSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.contact_notifications);
        builder.setCancelable(true);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_notifications, null);
        mGroup = (RadioGroup) view.findViewById(R.id.notifications_group);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Returns -1 when no button is checked; that id is not in the map, so the listener
                // is not called.
                int id = mGroup.getCheckedRadioButtonId();
                if (mListener != null) {
                    if (mNotifications.containsKey(id)) {
                        Integer mode = mNotifications.get(id);
                        mListener.updateNotificationMode(mode);
                    }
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

    /**
     * Does nothing until both the contact and the inflated radio group are present.
     */
    private void bind() {
        if (mContact != null && mGroup != null) {
            int id = -1;
            // Finds the button id whose mode equals the contact's; if none matches, id stays -1
            // and the id > 0 check leaves every button as it is.
            for (Map.Entry<Integer, Integer> entry : mNotifications.entrySet()) {
                if (mContact.notification_mode == entry.getValue()) {
                    id = entry.getKey();
                }
            }

            if (id > 0) {
                View view = mGroup.findViewById(id);
                if (view != null && view instanceof RadioButton) {
                    ((RadioButton) view).setChecked(true);
                }
            }
        }
    }
}

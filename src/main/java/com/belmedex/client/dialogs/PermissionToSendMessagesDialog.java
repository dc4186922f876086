/*
 * Lets the user set a forum user's permission to send chat messages from three radio buttons and,
 * on OK, passes the user and the chosen value to a listener. The static map turns each radio
 * button id into its permission value. The OK handler looks up the checked id in it, and bind does
 * the reverse lookup to pre-check the user's current value. bind runs from both onCreateDialog and
 * setForumUser, so their order does not matter once both the user and the group exist.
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
import com.belmedex.client.model.VForumUser;

import java.util.HashMap;
import java.util.Map;

public class PermissionToSendMessagesDialog extends DialogFragment {

    /**
     * Maps each radio button id to permission value 2048, 4096 or 8192; one map is shared by all
     * instances.
     */
    public static final HashMap<Integer, Integer> mPermissionToSend = new HashMap<Integer, Integer>();

    static {
        mPermissionToSend.put(R.id.default_chat_settings, 2048);
        mPermissionToSend.put(R.id.grant_sending_messages, 4096);
        mPermissionToSend.put(R.id.deny_sending_messages, 8192);
    }

    private RadioGroup mGroup;
    private OnWriteToChatModeSetListener mListener;
    private VForumUser mUser;

    public interface OnWriteToChatModeSetListener {
        public void updateWriteToChatMode(VForumUser user, Integer itemId);
    }

    public PermissionToSendMessagesDialog() {
    }

    public void setListener(OnWriteToChatModeSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new VAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.permission_to_send_messages);
        builder.setCancelable(true);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_permissions_to_send_messages, null);
        mGroup = (RadioGroup) view.findViewById(R.id.permission_to_send_messages_group);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 when nothing is checked; that id is absent from the map, so no update is
                // sent.
                int id = mGroup.getCheckedRadioButtonId();

                if (mListener != null) {
                    if (mPermissionToSend.containsKey(id)) {
                        Integer mode = mPermissionToSend.get(id);
                        // Passes whatever user was set through setForumUser, which is null if it
                        // was never set.
                        mListener.updateWriteToChatMode(mUser, mode);
                    }
                }
            }
        });
        bind();
        return builder.create();
    }

    public void setForumUser(VForumUser user) {
        mUser = user;
        bind();
    }

    private void bind() {
        if (mUser != null && mGroup != null) {
            // an unset permission is shown as the default chat setting
            int permission = mUser.write_permission;
            if (permission == 0) {
                // Only the local value changes; the caller's VForumUser object is left as it is.
                permission = 2048;
            }

            // For example, a stored permission of 4096 selects the grant_sending_messages button;
            // a value that matches no entry leaves id at -1, and no button is checked.
            int id = -1;
            for (Map.Entry<Integer, Integer> entry : mPermissionToSend.entrySet()) {
                if (permission == entry.getValue()) {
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

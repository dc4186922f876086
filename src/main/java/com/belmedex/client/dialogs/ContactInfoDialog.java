/*
 * Offers actions for one contact detail string, chosen by its Type. Phone numbers get in-app call,
 * dialer and SMS rows, emails get a send-email row, and every type gets a copy row. set supplies
 * the type and text before the dialog is shown. Both are saved as an ordinal and a string and
 * restored in onCreateDialog before the rows are configured. Each row runs its handler with the
 * text and then dismisses the dialog.
 */
package com.belmedex.client.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.belmedex.client.AudioModeProvider;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.core.VCAccount;

public class ContactInfoDialog extends DialogFragment {

    public enum Type {
        Phone,
        Email,
        Text
    }

    /**
     * With these defaults, a dialog that was never configured is a Text entry with an empty
     * string, and it shows only the copy row.
     */
    private Type mType = Type.Text;
    private String mText = "";

    public ContactInfoDialog() {
    }

    public void set(Type type, String text) {
        mType = type;
        mText = text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The type is restored by ordinal, so the saved value depends on the declaration order
            // of Type. Reordering the constants would change what a saved state restores to.
            mType = Type.values()[savedInstanceState.getInt("type")];
            mText = savedInstanceState.getString("text");
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setCancelable(true);

        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_contact_info, null);
        final View phoneAppCallItem = view.findViewById(R.id.contact_info_phone_app_call);
        final View phoneCallItem = view.findViewById(R.id.contact_info_phone_call);
        final View phoneSmsItem = view.findViewById(R.id.contact_info_phone_send_sms);
        final View emailItem = view.findViewById(R.id.contact_info_send_email);
        final View copyItem = view.findViewById(R.id.contact_info_copy);

        // The in-app call row also needs a current account with SIP enabled. The copy row is never
        // hidden.
        phoneAppCallItem.setVisibility(mType.equals(Type.Phone) &&
                VCAccount.getAccount() != null && VCAccount.getAccount().isSipEnabled ? View.VISIBLE : View.GONE);
        phoneCallItem.setVisibility(mType.equals(Type.Phone) ? View.VISIBLE : View.GONE);
        phoneSmsItem.setVisibility(mType.equals(Type.Phone) ? View.VISIBLE : View.GONE);
        emailItem.setVisibility(mType.equals(Type.Email) ? View.VISIBLE : View.GONE);

        phoneAppCallItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAppCall(mText);
                dismiss();
            }
        });
        phoneCallItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCall(mText);
                dismiss();
            }
        });

        phoneSmsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSms(mText);
                dismiss();
            }
        });

        emailItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEmail(mText);
                dismiss();
            }
        });

        copyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCopy(mText);
                dismiss();
            }
        });

        dialogBuilder.setView(view);

        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("type", mType.ordinal());
        outState.putString("text", mText);
    }

    /**
     * Without the audio-call permissions, this only requests them and returns, so no call is
     * started. The click handler still dismisses the dialog, and nothing retries the call after
     * permission is granted.
     */
    public void onAppCall(String number) {
        if (!UtilsPermissions.AudioCall.hasAllPermissionsGranted(getActivity())) {
            UtilsPermissions.AudioCall.requestPermissions(getActivity());
            return;
        }

        // Audio routing is called with speaker set to false before a start-phone-call command
        // carrying the number goes through the dispatcher.
        AudioModeProvider.getInstance().routeToSpeaker(getContext(), false);

        Command.VContactListCommand cl = new Command.VContactListCommand(Command.CommandId.ciStartPhoneCall);
        cl.phone = number;
        CommandDispatcher.getInstance().sendCommand(cl);
    }

    public void onCall(String number) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
            // Uri.encode escapes characters such as + and spaces, so "+1 555" becomes %2B1%20555.
            // Any failure, for example no app to handle the intent, is shown as a centered toast.
            Intent dialer = new Intent(Intent.ACTION_DIAL);
            dialer.setData(Uri.parse("tel:" + Uri.encode(number)));
            startActivity(dialer);
        } catch (Exception e) {
            Utils.showToastCentered(getContext(), e.getLocalizedMessage());
        }
    }

    public void onSms(String number) {
        try {
            Intent i = new Intent(Intent.ACTION_SENDTO);
            // The number is URI-encoded for smsto, as for tel: above.
            i.setData(Uri.parse("smsto:" + Uri.encode(number)));
            startActivity(i);
        } catch (Exception e) {
            Utils.showToastCentered(getContext(), e.getLocalizedMessage());
        }
    }

    public void onEmail(String email) {
        try {
            Intent i = new Intent(Intent.ACTION_SENDTO);
            // Uri.fromParts builds the mailto URI from the raw address and encodes it itself.
            // Failures are shown as a toast, as with the other intents.
            i.setData(Uri.fromParts("mailto", email, null));
            startActivity(i);
        } catch (Exception e) {
            Utils.showToastCentered(getContext(), e.getLocalizedMessage());
        }
    }

    public void onCopy(String text) {
        Utils.copyToClipboard(getContext(), text);
    }
}

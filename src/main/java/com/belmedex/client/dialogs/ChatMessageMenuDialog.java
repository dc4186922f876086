/*
 * Shows a context menu for one chat history record: a header with the author and message text, and
 * up to six action rows for quote, info, forward, copy, edit and delete. The caller sets a
 * Listener and calls bind with the contact, record and display text. bind may run before or after
 * the dialog view exists, because onCreateDialog applies the stored values again once the rows are
 * inflated. bind chooses the visible rows from the record's direction, type and bot data and from
 * the contact's forum and news flags. Tapping a row waits 300 ms, dismisses the dialog, then
 * passes the bound record to the matching Listener method.
 */
package com.belmedex.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belmedex.client.App;
import com.belmedex.client.R;
import com.belmedex.client.model.VContactList.ContactItem;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCContactList;

public class ChatMessageMenuDialog extends DialogFragment {
    private static final String LOG_TAG = "ChatMessageMenuDialog";

    private TextView mAuthorView;
    private TextView mMessageView;
    private FrameLayout mQuoteItem;
    private FrameLayout mInfoItem;
    private FrameLayout mForwardItem;
    private FrameLayout mCopyItem;
    private FrameLayout mEditItem;
    private FrameLayout mDeleteItem;

    private VHistoryRecord mRecord;
    private String mRecordText;
    private ContactItem mContact;

    /**
     * Callbacks for the menu rows. Each one receives the record last passed to bind, which is null
     * if bind was never called.
     */
    public interface Listener {
        void quote(VHistoryRecord record);
        void info(VHistoryRecord record);
        void forward(VHistoryRecord record);
        void copy(final VHistoryRecord record);
        void edit(VHistoryRecord record);
        void delete(VHistoryRecord record);
    }
    private Listener mListener;

    /**
     * With no listener set, tapping a row only dismisses the dialog. The listener is held in a
     * plain field and is not written to saved state.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder;
        dialogBuilder = new VAlertDialogBuilder(getActivity());
        dialogBuilder.setCancelable(true);

        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_chat_message_menu, null);
        mAuthorView = view.findViewById(R.id.author);
        mMessageView = view.findViewById(R.id.message);
        mQuoteItem = view.findViewById(R.id.quote_item);
        mInfoItem = view.findViewById(R.id.info_item);
        mForwardItem = view.findViewById(R.id.forward_item);
        mCopyItem = view.findViewById(R.id.copy_item);
        mEditItem = view.findViewById(R.id.edit_item);
        mDeleteItem = view.findViewById(R.id.delete_item);
        dialogBuilder.setView(view);

        // Every row follows the same pattern: the action is posted on the tapped view with a 300
        // ms delay, the dialog is dismissed first, and then the listener is called if one is set,
        // with mRecord as it is when the delay ends.
        mQuoteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        if(mListener != null) {
                            mListener.quote(mRecord);
                        }
                    }
                }, 300);
            }
        });

        mInfoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        if(mListener != null) {
                            mListener.info(mRecord);
                        }
                    }
                }, 300);
            }
        });

        mForwardItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        if(mListener != null) {
                            mListener.forward(mRecord);
                        }
                    }
                }, 300);
            }
        });

        mCopyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        if(mListener != null) {
                            mListener.copy(mRecord);
                        }
                    }
                }, 300);
            }
        });

        mEditItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        if(mListener != null) {
                            mListener.edit(mRecord);
                        }
                    }
                }, 300);
            }
        });

        mDeleteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        if(mListener != null) {
                            mListener.delete(mRecord);
                        }
                    }
                }, 300);
            }
        });

        // When bind ran before the view existed, it only stored its arguments, and this call
        // applies them to the freshly inflated rows. Nothing is read from savedInstanceState, so
        // on a recreated instance these fields are null and the rows keep the visibility set in
        // the layout.
        if(mContact != null && mRecord != null) {
            bind(mContact, mRecord, mRecordText);
        }

        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void bind(ContactItem contact, VHistoryRecord record, String text) {
        mContact = contact;
        mRecord = record;
        mRecordText = text;
        // Bot content overrides the caller's text. An incoming bot message shows its own text. An
        // outgoing reply to a bot shows the localized pressed-the-button string, then a space and
        // the button text in double quotes, so a button labelled Yes ends the text with "Yes".
        if(record.incoming && record.botMessage != null && record.botMessage.message != null) {
            mRecordText = record.botMessage.message.text;
        }
        else if(!record.incoming && record.botMessageReply != null && record.botMessageReply.message != null) {
            mRecordText = App.sApp.get().getApplicationContext().getResources().getString(R.string.you_pressed_the_button)
                    + " \"" + record.botMessageReply.message.button_text + "\"";
        }
        // Until onCreateDialog inflates the view, the row fields are null, so only the stored
        // values are kept for onCreateDialog to apply later.
        if(mQuoteItem == null) {
            return;
        }

        // Every row is hidden first, so a second bind cannot leave rows from an earlier record
        // visible. The checks below then show only the rows that apply.
        mQuoteItem.setVisibility(View.GONE);
        mInfoItem.setVisibility(View.GONE);
        mForwardItem.setVisibility(View.GONE);
        mCopyItem.setVisibility(View.GONE);
        mEditItem.setVisibility(View.GONE);
        mDeleteItem.setVisibility(View.GONE);

        // A deleted record or a null contact leaves all six rows hidden and the header text
        // unchanged.
        if(record == null || record.deleted || contact == null) {
            return;
        }

        if(record.incoming) {
            // For incoming records the author is looked up by created_by. If no contact is found,
            // the raw created_by value is shown, and in both cases a colon is appended.
            ContactItem author = VCContactList.getContact(record.created_by);
            String authorName;
            if(author != null) {
                authorName = author.formatNickName();
            }
            else {
                authorName = record.created_by;
            }
            authorName += ":";
            mAuthorView.setText(authorName);
        }
        else {
            mAuthorView.setText(getContext().getResources().getText(R.string.you) + ":");
        }

        mMessageView.setText(mRecordText);

        // Copy is offered for every record that reaches this point. Quote is offered only for
        // SMS-type records, and info only in forum chats where the account reports that
        // read-confirmation lists are supported.
        mCopyItem.setVisibility(View.VISIBLE);
        if(record.type == VHistoryRecord.VTypeRecord.VSmsRecord) {
            mQuoteItem.setVisibility(View.VISIBLE);
        }
        if(contact.is_forum && VCAccount.isReadConfirmationsListSupported()) {
            mInfoItem.setVisibility(View.VISIBLE);
        }

        // Edit is shown only for outgoing records that are not bot replies and whose type is SMS
        // or Ask. For example, an outgoing Ask record shows it and an incoming SMS record does
        // not.
        int visability = View.VISIBLE;
        if(record.incoming || record.botMessageReply != null ||
                (record.type != VHistoryRecord.VTypeRecord.VSmsRecord && record.type != VHistoryRecord.VTypeRecord.VAskRecord)) {
            visability = View.GONE;
        }
        mEditItem.setVisibility(visability);

        // News contacts get neither delete nor forward. In other chats delete is always shown,
        // while forward also requires that the record has no bot message and no bot reply.
        if(contact.is_news) {
            mDeleteItem.setVisibility(View.GONE);
            mForwardItem.setVisibility(View.GONE);
        }
        else {
            mDeleteItem.setVisibility(View.VISIBLE);
            if(record.botMessage == null && record.botMessageReply == null) {
                mForwardItem.setVisibility(View.VISIBLE);
            }
        }
    }

}

/*
 * Collects one text and sends it to contacts the user picks. Pressing send with non-empty text
 * opens AllContactsActivity for a result; onActivityResult then reads the text again and sends one
 * contact list ciSend command for each returned VID before closing. A cancelled pick or an empty
 * selection keeps the screen open with its text, so send can be pressed again.
 */
package com.belmedex.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;

import java.util.ArrayList;

/**
 * Screen of the core entity "vmultiplesend": one text sent to several contacts. The send button
 * lets the user pick the receivers in AllContactsActivity, which returns them as "VIDS"; the text
 * then goes to each receiver as a contact list send, and the screen closes.
 */
public class MultipleMessageActivity extends BaseActivity {

    /**
     * Lets onActivityResult tell the receiver pick apart from results of any other request.
     */
    private static final int SELECT_RECEIVERS_REQUEST_CODE = 261;

    private EditText mMessageEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_message);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.send_8230);
            toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        mMessageEdit = (EditText) findViewById(R.id.edittext);
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receivers are asked for only when there is text to send.
                if (Utils.checkString(mMessageEdit.getText().toString())) {
                    // Nothing is sent here; sending waits until the picked receivers come back.
                    Intent intent = new Intent(getActivity(), AllContactsActivity.class);
                    startActivityForResult(intent, SELECT_RECEIVERS_REQUEST_CODE);
                }
            }
        });

        if (shouldBeFloatingWindow())
            setupFloatingWindow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with data for this request goes on; anything else leaves the screen as it
        // is.
        if (requestCode == SELECT_RECEIVERS_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> vids = data.getStringArrayListExtra("VIDS");
            if (vids == null || vids.isEmpty())
                return;
            // The text is read when the result arrives, not when send was pressed, and every
            // command carries the same content, so three VIDs give three sends of one text.
            String text = mMessageEdit.getText().toString();
            for (String vid : vids) {
                Command.VContactListCommand command = new Command.VContactListCommand(Command.CommandId.ciSend);
                command.content = text;
                command.vid = vid;
                CommandDispatcher.getInstance().sendCommand(command);
            }
            // Closing comes only after the loop, so each receiver's command has already been
            // handed to CommandDispatcher.
            finish();
        }
    }

    @Override
    public String getBelmedexEntity() {
        return "vmultiplesend";
    }
}

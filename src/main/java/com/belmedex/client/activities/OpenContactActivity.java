/*
 * Handles an incoming URI carrying login and domain query parameters, joined as login@domain into
 * a VID. If the contact list already has that ID and an ActivityController instance exists, the
 * contact page is shown; otherwise an add-contact command is sent. Any exception is logged, and
 * finally always finishes the activity, so it shows no screen of its own.
 */
package com.belmedex.client.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.belmedex.client.ActivityController;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.Logger;

public class OpenContactActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Uri uri = getIntent().getData();
            String login = uri.getQueryParameter("login");
            String domain = uri.getQueryParameter("domain");

            // For example, login=a and domain=b give the ID "a@b".
            VID addContactVID = VID.fromString((login.concat("@").concat(domain)));

            VContactList list = VDataStore.getInstance().obtainObject(VContactList.class);
            if (list.contacts.containsKey(addContactVID.fullID()) && ActivityController.getInstance() != null) {
                ActivityController.getInstance().ShowContactPage(addContactVID.fullID());
            } else {
                Command.VContactListCommand command = new  Command.VContactListCommand(Command.CommandId.ciActivateAddContact);
                command.vid = addContactVID.fullID();
                CommandDispatcher.getInstance().sendCommand(command);
            }
        } catch (Exception ex) {
            Logger.error("OpenContactActivity", "OpenContactActivity.onCreate()", ex);
        } finally {
            finish();
        }
    }
}

/*
 * Drives the password manager screen. onCreate puts the groups list in the container, and choosing
 * a group pushes a records list onto the back stack. The listener callbacks turn record and group
 * actions into clipboard copies, editor launches, confirmation dialogs and commands sent through
 * CommandDispatcher. Sharing is a round trip: onPasswordShare starts the contact picker for a
 * result, and onActivityResult looks the record up again by guid before sending. mCloseFlag links
 * leaving the screen to a ciHide command in onDestroy.
 */
package com.belmedex.client.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.dialogs.SimpleEditTextDialog;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.fragments.OnBackPressed;
import com.belmedex.client.fragments.PasswordEditorFragment;
import com.belmedex.client.fragments.PasswordGroupsFragment;
import com.belmedex.client.fragments.PasswordsFragment;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VPasswordManager;
import com.belmedex.client.utils.Utils;

import java.util.ArrayList;

/**
 * Password manager screen of the core entity "vpasswordmanager". It shows the groups first
 * (PasswordGroupsFragment); choosing a group shows its records (PasswordsFragment) on the back stack.
 * The fragments hand every record and group action to this activity through
 * PasswordsFragment.OnPasswordControlListener.
 */
public class PasswordManagerActivity extends BaseActivity implements PasswordsFragment.OnPasswordControlListener {

    /**
     * Both fragments go into the same container; the records fragment replaces the groups one
     * rather than being added over it.
     */
    private static final String GROUPS_FRAGMENT_TAG = "password_groups_fragment";
    private static final String PASSWORDS_FRAGMENT_TAG = "passwords_fragment";
    /**
     * Only results carrying this request code are handled in onActivityResult.
     */
    private static final int SELECT_PASSWORD_RECEIVER_REQUEST_CODE = 251;

    /**
     * Set only when the user leaves (home or back from the groups list). Only then does onDestroy
     * send ciHide, so recreation does not close the core object.
     */
    private boolean mCloseFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_manager);

        // After recreation the fragment manager restores the fragments and the back stack.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new PasswordGroupsFragment(), GROUPS_FRAGMENT_TAG)
                    .commit();
        }

        // Runs after setContentView, so the floating setup applies to the inflated layout.
        if (shouldBeFloatingWindow())
            setupFloatingWindow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled; every other item returns false without calling super.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Set before finish so that onDestroy sends ciHide.
                mCloseFlag = true;
                finish();
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The shown fragment gets back first (e.g. the search bar of the records list).
        if (fragment instanceof OnBackPressed && ((OnBackPressed) fragment).onFragmentBackPressed()) {
            return;
        }
        // Back from a group's records returns to the groups; back from the groups leaves.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        mCloseFlag = true;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A destroy without the flag, such as recreation after a configuration change, sends
        // nothing to the core.
        if (mCloseFlag) {
            Command.VPasswordManagerCommand command = new Command.VPasswordManagerCommand(Command.CommandId.ciHide);
            CommandDispatcher.getInstance().sendCommand(command);
        }
        super.onDestroy();
    }

    @Override
    public void onPasswordCopyPassword(VPasswordManager.Record record) {
        // The three copy callbacks ignore a null record and otherwise copy one field of it.
        if (record != null)
            Utils.copyToClipboard(this, record.password);
    }

    @Override
    public void onPasswordCopyLogin(VPasswordManager.Record record) {
        if (record != null)
            Utils.copyToClipboard(this, record.login);
    }

    @Override
    public void onPasswordCopyTitle(VPasswordManager.Record record) {
        if (record != null)
            Utils.copyToClipboard(this, record.title);
    }

    /**
     * The editor reads the record guid from the PASSWD_RECORD extra.
     */
    @Override
    public void onPasswordEdit(VPasswordManager.Record record) {
        if (record == null)
            return;
        Intent intent = new Intent(this, PasswordEditorActivity.class);
        // Only the guid is passed, not the record object.
        intent.putExtra(PasswordEditorFragment.ARG_PASSWD_RECORD, record.guid);
        startActivity(intent);
    }

    /**
     * A null group opens the editor without a preselected group.
     */
    @Override
    public void onPasswordAdd(String group) {
        Intent intent = new Intent(this, PasswordEditorActivity.class);
        if (group != null)
            intent.putExtra(PasswordEditorFragment.ARG_PASSWD_GROUP, group);
        startActivity(intent);
    }

    @Override
    public void onPasswordRemove(final VPasswordManager.Record record) {
        if (record == null)
            return;
        // The dialog shows the record title; the remove command is sent only on OK, and cancel
        // just dismisses it.
        VAlertDialogBuilder builder = new VAlertDialogBuilder(this);
        builder.setTitle(R.string.confirmation);
        builder.setMessage(record.title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Command.VPasswordManagerCommand command = new Command.VPasswordManagerCommand(Command.CommandId.ciRemove);
                // The record object given by the fragment is attached to the command as it is.
                command.record = record;
                CommandDispatcher.getInstance().sendCommand(command);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Lets the user pick receivers; AllContactsFragment returns them as "VIDS" together with the
     * "PASSWD_GUID" passed here, and onActivityResult sends the record to each of them.
     */
    @Override
    public void onPasswordShare(VPasswordManager.Record record) {
        if (record == null)
            return;
        Intent intent = new Intent(this, AllContactsActivity.class);
        intent.putExtra("started_for", "select_password_receiver");
        // This guid comes back in the result intent and is the only key used to find the record
        // again.
        intent.putExtra("PASSWD_GUID", record.guid);
        intent.putExtra("PASSWD_TITLE", record.title);
        startActivityForResult(intent, SELECT_PASSWORD_RECEIVER_REQUEST_CODE);
    }

    @Override
    public void onPasswordGroupRename(final VPasswordManager.Directory directory) {
        if (directory == null)
            return;
        // Title and hint both use the enter-group-name text, and the field starts with the current
        // name.
        SimpleEditTextDialog.newInstance(getString(R.string.enter_group_name), getString(R.string.enter_group_name), directory.name,
                new SimpleEditTextDialog.OnAcceptListener() {
                    @Override
                    public String onAccept(String value) {
                        // A value failing Utils.checkString returns the error text and sends no
                        // command; null is returned only after the save is sent.
                        if (!Utils.checkString(value)) {
                            return getString(R.string.group_cannot_be_empty);
                        }
                        Command.VPasswordManagerCommand command = new Command.VPasswordManagerCommand(Command.CommandId.ciSave);
                        // A new Directory with only the guid and new name is sent, so the shown
                        // directory object is not changed here.
                        command.directory = new VPasswordManager.Directory();
                        command.directory.guid = directory.guid;
                        command.directory.name = value;
                        CommandDispatcher.getInstance().sendCommand(command);
                        return null;
                    }
                }).show(getSupportFragmentManager(), "SimpleEditTextDialog");
    }

    @Override
    public void onPasswordGroupDelete(final VPasswordManager.Directory directory) {
        if (directory == null)
            return;
        VAlertDialogBuilder builder = new VAlertDialogBuilder(this);
        builder.setTitle(R.string.confirmation);
        builder.setMessage(directory.name);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Command.VPasswordManagerCommand command = new Command.VPasswordManagerCommand(Command.CommandId.ciRemove);
                // Unlike rename, the directory object shown by the fragment is sent whole.
                command.directory = directory;
                CommandDispatcher.getInstance().sendCommand(command);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Shows the records of one group on top of the groups list.
     */
    @Override
    public void onPasswordGroupSelected(String group) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, PasswordsFragment.newInstance(group), PASSWORDS_FRAGMENT_TAG);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The back stack entry is what lets onBackPressed pop back to the groups list.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data does nothing.
        if (requestCode == SELECT_PASSWORD_RECEIVER_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> vids = data.getStringArrayListExtra("VIDS");
            VPasswordManager pm = VDataStore.getInstance().obtainObject(VPasswordManager.class);
            if (vids == null || pm == null)
                return;
            // The record is read again from the current VPasswordManager, so a record removed
            // meanwhile means nothing is sent.
            VPasswordManager.Record record = pm.recordByGUID(data.getStringExtra("PASSWD_GUID"));
            if (record == null)
                return;
            // One ciSendPasswordRecord goes to each chosen vid; for example, three vids give three
            // commands with the same record, and an empty list sends none.
            for (String vid : vids) {
                Command.VContactCommand command = new Command.VContactCommand(Command.CommandId.ciSendPasswordRecord, vid);
                command.password_record = record;
                CommandDispatcher.getInstance().sendCommand(command);
            }
        }
    }

    @Override
    public String getBelmedexEntity() {
        // The core entity name for this screen, not a class name as in the other activities.
        return "vpasswordmanager";
    }
}

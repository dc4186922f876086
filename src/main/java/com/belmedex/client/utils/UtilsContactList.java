/*
 * Shows confirmation, edit and picker dialogs for contact-list actions and turns the user's
 * confirmed choice into a command sent through the CommandDispatcher singleton. Each method takes
 * a context and a group or contact item from VContactList, builds its text from string resources
 * and the item's fields, and dispatches only once the user accepts, so cancelling sends nothing.
 * The VDataStore singleton supplies the model when the full group list is needed, and renameGroup
 * is the only method that also changes that model before dispatching. Two further helpers choose
 * between a phone activity and ActivityController for navigation, and set context-menu items from
 * contact flags.
 */
package com.belmedex.client.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;

import com.belmedex.client.ActivityController;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.Const.AuthStatuses;
import com.belmedex.client.Const.Visibility;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.activities.ContactSecurityActivity;
import com.belmedex.client.activities.DialogActivity;
import com.belmedex.client.dialogs.SimpleEditTextDialog;
import com.belmedex.client.dialogs.VAlertDialogBuilder;
import com.belmedex.client.dialogs.VMessageBoxDialog;
import com.belmedex.client.dialogs.VisibilityDialog;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;

import java.util.ArrayList;

public class UtilsContactList {

    /**
     * The class only holds static helpers, so it is never instantiated.
     */
    private UtilsContactList(){}

    /**
     * On OK, sends ciRemoveGroup carrying only the group's guid and leaves the local model alone.
     * A null context, group or guid, or an empty guid, returns without showing anything.
     */
    public static void removeGroup(Context context, final VContactList.GroupItem group){
        if (context == null || group == null || group.guid == null || group.guid.length() == 0)
            return;

        AlertDialog.Builder alertDialogBuilder = new VAlertDialogBuilder(context);
        alertDialogBuilder.setTitle(R.string.confirmation);

        String groupName = group.name;
        // Long names are shortened for the prompt: a 25-character name keeps its first 20
        // characters plus "...", giving 23. Names of 20 characters or fewer, and names failing
        // Utils.checkString, pass through unchanged.
        if (Utils.checkString(groupName) && groupName.length() > 20)
            groupName = groupName.substring(0, 20).concat("...");

        // The name is inserted first and the whole string is then parsed as HTML, so markup in the
        // resource renders in the message.
        alertDialogBuilder.setMessage(
                Html.fromHtml(
                        String.format(context.getResources().getString(R.string.are_you_sure_delete_group_s), groupName)
                )
        );
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Command.VContactListCommand cmd = new Command.VContactListCommand(Command.CommandId.ciRemoveGroup);
                cmd.guid = group.guid;

                CommandDispatcher.getInstance().sendCommand(cmd);
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Lets the user pick a new group for the contact and returns the shown dialog. Returns null
     * when the context, the contact, the stored VContactList or its groups map is missing. Rows
     * follow the iteration order of contactList.groups, and the contact's current group is
     * preselected.
     */
    public static AlertDialog moveContactToGroup(Context context, final VContactList.ContactItem contact){
        VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
        if (context == null || contact == null || contactList == null || contactList.groups == null)
            return null;

        final ArrayList<VContactList.GroupItem> groups = new ArrayList<>();
        int selectedIndex = 0;
        String cGroup = null;
        for (VContactList.GroupItem group : contactList.groups.values()){
            // Special groups are left out, except conference groups when the contact is a forum.
            // Groups that are not special always pass this test.
            if (group == null || (group.isSpecialGroup() && (!contact.is_forum || !group.isConferenceGroup())))
                continue;

            // Only groups whose guid also appears in contactList.contactGroups are offered.
            if (contactList.contactGroups.contains(group.guid)) {
                groups.add(group);
                // If several groups hold the contact's vid, the last one wins. Example: listed
                // groups A, B, C with the contact in B give selectedIndex 1 and cGroup B's guid.
                // If no group holds it, row 0 is preselected and cGroup stays null, so any row
                // with a guid counts as a change.
                if (group.vids.contains(contact.vid)) {
                    selectedIndex = groups.size() - 1;
                    cGroup = group.guid;
                }
            }
        }

        final String[] groupNames = new String[groups.size()];
        for (int i = 0; i < groups.size(); i++)
            groupNames[i] = Utils.checkString(groups.get(i).name) ? groups.get(i).name : "";
        final String cGroup2 = cGroup;

        AlertDialog.Builder builder = new VAlertDialogBuilder(context);

        final AlertDialog alertDialog;
        builder.setSingleChoiceItems(groupNames, selectedIndex, null);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNeutralButton(R.string.cancel, null);
        alertDialog = builder.create();
        // The positive button is replaced so the dialog only closes when another group is chosen
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The handler is attached here because AlertDialog creates its buttons only when
                // the dialog is shown.
                Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getCheckedItemPosition gives ListView.INVALID_POSITION (-1) when no row
                        // is checked, and the range test below rejects that.
                        int chosen = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // A group without a guid, the current group or no selection sends nothing.
                        // A different group sends ciMoveContactToGroup with the contact's vid and
                        // the new guid.
                        if (chosen < groups.size() && chosen >= 0 && groups.get(chosen).guid != null && !groups.get(chosen).guid.equals(cGroup2)) {
                            Command.VContactCommand cmd = new Command.VContactCommand(Command.CommandId.ciMoveContactToGroup, contact.vid);
                            cmd.guid = groups.get(chosen).guid;

                            CommandDispatcher.getInstance().sendCommand(cmd);
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Sends ciShowContactSecurity for the contact's vid, then opens ContactSecurityActivity with
     * the vid under the "VID" extra. There is no null check here, so the context and contact must
     * be non-null.
     */
    public static void showContactSecurity(Context context, VContactList.ContactItem contact){
        Command.VContactListCommand cmd = new Command.VContactListCommand(Command.CommandId.ciShowContactSecurity);
        cmd.vid = contact.vid;
        CommandDispatcher.getInstance().sendCommand(cmd);

        Intent i = new Intent(context, ContactSecurityActivity.class);
        i.putExtra("VID", contact.vid);
        context.startActivity(i);
    }

    /**
     * Shows an edit dialog prefilled with the group name. Empty text is refused by returning an
     * error string from onAccept. Special and conference groups accept the input but change
     * nothing. Any other group is renamed in the local VContactList first, and then ciRenameGroup
     * is sent with the guid and the new name.
     */
    public static void renameGroup(final FragmentActivity context, final VContactList.GroupItem group){
        if (context == null || group == null)
            return;

        SimpleEditTextDialog dialog = SimpleEditTextDialog.newInstance(context.getString(R.string.rename_group), context.getString(R.string.enter_group_name), null, new SimpleEditTextDialog.OnAcceptListener() {
            @Override
            public String onAccept(String text) {
                if (!Utils.checkString(text))
                    return context.getResources().getString(R.string.group_cannot_be_empty);

                if (!group.isSpecialGroup() && !group.isConferenceGroup())
                {
                    VContactList contactList = VDataStore.getInstance().obtainObject(VContactList.class);
                    contactList.renameGroup(group.guid, text);

                    Command.VContactListCommand cmd = new Command.VContactListCommand(Command.CommandId.ciRenameGroup);
                    cmd.guid = group.guid;
                    cmd.name = text;

                    CommandDispatcher.getInstance().sendCommand(cmd);
                }
                // null is returned both after a rename and when a special or conference group was
                // skipped.
                return null;
            }
        });
        dialog.setValue(group.name);
        dialog.show(context.getSupportFragmentManager(), "SimpleEditTextDialog");
    }

    public static void removeHistory(FragmentActivity context, final VContactList.ContactItem contact){
        if (context == null || contact == null)
            return;

        // On OK, ciClearHistory is sent for the contact's vid. The prompt names the contact by
        // formatNickName.
        String message = String.format(context.getResources().getString(R.string.are_you_sure_delete_all_history_s), contact.formatNickName());

        VMessageBoxDialog dialog = VMessageBoxDialog.newInstance(context.getResources().getString(R.string.confirmation), message, VMessageBoxDialog.DialogType.QUESTION);
        dialog.setOnOkClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Command.VContactCommand cmd = new Command.VContactCommand(Command.CommandId.ciClearHistory, contact.vid);

                CommandDispatcher.getInstance().sendCommand(cmd);
            }
        });
        dialog.show(context.getSupportFragmentManager(), "MessageDialog");
    }

    public static void removeContact(FragmentActivity context, final VContactList.ContactItem contact){
        if (context == null || contact == null)
            return;

        String message;
        // A forum the user owns gets the delete-group-chat wording and any other forum the
        // leave-group-chat wording. A plain contact gets the delete-contact wording.
        if (contact.is_forum) {
            if (contact.is_forum_owner) {
                message = String.format(context.getResources().getString(R.string.are_you_sure_delete_group_chat_s), contact.formatNickName());
            } else {
                message = String.format(context.getResources().getString(R.string.are_you_sure_leave_group_chat_s), contact.formatNickName());
            }
        }
        else {
            message = String.format(context.getResources().getString(R.string.are_you_sure_delete_contact_s), contact.formatNickName());
        }
        VMessageBoxDialog dialog = VMessageBoxDialog.newInstance(context.getResources().getString(R.string.confirmation), message, VMessageBoxDialog.DialogType.QUESTION);
        dialog.setOnOkClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // All three cases send the same ciDelete command; only the wording differs.
                Command.VContactCommand cmd = new Command.VContactCommand(Command.CommandId.ciDelete, contact.vid);

                CommandDispatcher.getInstance().sendCommand(cmd);
            }
        });
        dialog.show(context.getSupportFragmentManager(), "MessageDialog");
    }

    /**
     * Forums get room wording in the title and prompt, and the field is prefilled with
     * formatNickName. Unlike renameGroup, nothing is changed locally: the new name goes out only
     * as a ciRename command.
     */
    public static void renameContact(final FragmentActivity context, final VContactList.ContactItem contact){
        if (context == null || contact == null)
            return;

        SimpleEditTextDialog dialog = SimpleEditTextDialog.newInstance(context.getString(contact.is_forum ? R.string.rename_room : R.string.rename_contact), context.getString(contact.is_forum ? R.string.enter_new_name_for_group_chat_room : R.string.enter_new_nick_name_for_contact), null, new SimpleEditTextDialog.OnAcceptListener() {
            @Override
            public String onAccept(String text) {
                if (!Utils.checkString(text))
                    return context.getString(R.string.name_cannot_be_empty);

                Command.VContactCommand c = new Command.VContactCommand(Command.CommandId.ciRename, contact.vid);
                c.name = text;
                CommandDispatcher.getInstance().sendCommand(c);

                return null;
            }
        });
        dialog.setValue(contact.formatNickName());
        dialog.show(context.getSupportFragmentManager(), "SimpleEditTextDialog");
    }

    /**
     * On phones this opens DialogActivity with the vid under the lowercase "vid" extra, unlike the
     * "VID" key used by showContactSecurity. Other devices hand the vid to ActivityController.
     */
    public static void openContactPage(Context context, String vid){
        if (VEnvironment.isPhone()) {
            Intent i = new Intent(context, DialogActivity.class);
            i.putExtra("vid", vid);
            context.startActivity(i);
        } else {
            ActivityController.getInstance().ShowContactPage(vid);
        }
    }

    /**
     * Forums, phone contacts and other contacts each inflate their own menu resource, and only the
     * last two adjust items from the contact's state.
     */
    public static void initContextMenuForContact(@NonNull FragmentActivity context, @NonNull ContextMenu contextMenu, @NonNull VContactList.ContactItem contact){
        contextMenu.setHeaderTitle(contact.formatNickName());

        MenuInflater inflater = context.getMenuInflater();
        if (contact.is_forum)
            inflater.inflate(R.menu.contactlist_forum_context, contextMenu);
        else {
            if (contact.is_phone) {
                inflater.inflate(R.menu.contactlist_phone_context, contextMenu);
                // The add-to-phonebook item is hidden once self_auth equals AUTH_ACCEPT.
                contextMenu.findItem(R.id.menu_contactlist_addtophonebook).setVisible(contact.self_auth != AuthStatuses.AUTH_ACCEPT);
            } else {
                inflater.inflate(R.menu.contactlist_context, contextMenu);
                // The call item reads as end call while calling_mode is set.
                contextMenu.findItem(R.id.menu_contactlist_call).setTitle(contact.calling_mode ? R.string.menu_contactlist_end_call : R.string.menu_contactlist_call);
                contextMenu.findItem(R.id.menu_contactlist_blacklist).setChecked(contact.blacklist);
                // Hide-my-IP is checked when direct_tunnel is off. The next line greys it out
                // while the global hide-IP setting is on, so the per-contact choice cannot be
                // changed then.
                contextMenu.findItem(R.id.menu_contactlist_hide_my_ip).setChecked(!contact.direct_tunnel);
                contextMenu.findItem(R.id.menu_contactlist_hide_my_ip).setEnabled(!Utils.isGlobalHideIPEnabled());

                // NORMAL, VISIBLE and INVISIBLE check their items. Any other value
                // leaves all three unchecked.
                if (contact.visibility == Visibility.NORMAL)
                    contextMenu.findItem(R.id.menu_contactlist_normal).setChecked(true);
                else if (contact.visibility == Visibility.VISIBLE)
                    contextMenu.findItem(R.id.menu_contactlist_visible).setChecked(true);
                else if (contact.visibility == Visibility.INVISIBLE)
                    contextMenu.findItem(R.id.menu_contactlist_invisible).setChecked(true);
            }
        }
    }

    /**
     * Opens a VisibilityDialog for the contact and returns it. Each value the dialog reports is
     * sent as ciSetVisibility for the contact's vid, with no local change.
     */
    public static VisibilityDialog showVisibilityDialog(FragmentManager fragmentManager, final VContactList.ContactItem contact){
        VisibilityDialog dialog = new VisibilityDialog();
        dialog.setContact(contact);
        dialog.setListener(new VisibilityDialog.OnVisibilitySetListener() {
            @Override
            public void updateVisibility(Integer visibility) {
                Command.VContactCommand cmd = new Command.VContactCommand(Command.CommandId.ciSetVisibility, contact.vid);
                cmd.visibility = visibility;
                CommandDispatcher.getInstance().sendCommand(cmd);
            }
        });
        dialog.show(fragmentManager, "VisibilityDialog");
        return dialog;
    }
}

/*
 * Static facade over the VAccount object kept in the VDataStore singleton, looked up again on each
 * call. The string and boolean readers return "" or false when the store or account is missing, so
 * their callers need no null checks; getAccount returns null instead. The permission helpers read
 * the "can_keep_secret_phrase_locally" entry of profilePermissions, and checkPermissions applies
 * it to Settings. The other methods forward flags to the account or send a navigation command.
 */
package com.belmedex.client.utils.core;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.dialogs.VMessageBoxDialog;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.Utils;

import java.util.ArrayList;

public class VCAccount {
	private VCAccount(){
		
	}
	
	public static boolean isAccountOk() {
		if (VDataStore.getInstance() == null)
			return false;
		VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
		// An account whose vid is null counts as not ready, the same test the string getters below
		// use before reading vid.
		if (account == null || account.vid == null)
			return false;
		return true;
	}
	
	public static String getVidStr() {
		if (VDataStore.getInstance() == null)
			return "";
		VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
		if (account == null || account.vid == null) {
			return "";
		}
		return account.vid.fullID();
	}

	public static String getLogin() {
		if (VDataStore.getInstance() == null)
			return "";
		VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
		if (account == null || account.vid == null) {
			return "";
		}
		return account.vid.getLogin();
	}

	public static String getNickName() {
		if (VDataStore.getInstance() == null)
			return "";
		VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
		// formatNickName() is called twice; the first result only guards against returning null,
		// so an absent nickname yields "".
		if (account == null || account.formatNickName() == null) {
			return "";
		}
		return account.formatNickName();
	}

	public static void setProfilePermissions(ArrayList<VAccount.ProfilePermission> permissions) {
		VAccount account = VCAccount.getAccount();
		if (account != null) {
			account.setPermissions(permissions);
		}
	}

	public static boolean canKeepSecretPhrase() {
		if (VCAccount.getAccount() != null && VCAccount.getAccount().profilePermissions.containsKey("can_keep_secret_phrase_locally")) {
			VAccount.ProfilePermission permission = VCAccount.getAccount().profilePermissions.get("can_keep_secret_phrase_locally");
			if (permission != null) {
				return permission.enabled;
			}
		}
		// The default is true: with no account, no permission entry, or a null entry, keeping the
		// phrase is allowed.
		return true;
	}

	public static void checkPermissions(Context context, FragmentManager manager) {
		if (context != null && VCAccount.getAccount() != null && VCAccount.getAccount().profilePermissions.containsKey("can_keep_secret_phrase_locally")) {
			VAccount.ProfilePermission permission = VCAccount.getAccount().profilePermissions.get("can_keep_secret_phrase_locally");
			// This acts only while the saved-secret setting is on. Once it is set to false below,
			// later calls do nothing, so the dialog appears at most once each time the setting has
			// been enabled.
			if (permission != null && !permission.enabled && Settings.getInstance().getSaveSecret()) {
				Settings.getInstance().setSaveSecret(false);
				// If Utils.checkString rejects the error text, the setting is still cleared but no
				// dialog is shown.
				if( Utils.checkString(permission.error)) {
					VMessageBoxDialog dlg = VMessageBoxDialog.newInstance(context.getString(R.string.error), permission.error, VMessageBoxDialog.DialogType.ERROR);
					dlg.show(manager, "CAN_KEEP_SECRET");
				}
			}
		}

	}

	public static VAccount getAccount() {
		if (VDataStore.getInstance() == null) {
			// Only this getter logs the missing store; callers get null and must check for it.
			Log.e("VCAccount", "VDataStore.getInstance() == null");
			return null;
		}
		return VDataStore.getInstance().obtainObject(VAccount.class);
	}

	public static void showAccountInfo() {
		Command.VApplicationControllerCommand cmd = new Command.VApplicationControllerCommand(Command.CommandId.ciNavigate);
		cmd.target =  "vaccountinfo";
		CommandDispatcher.getInstance().sendCommand(cmd);
	}

	public static void setSipEnabled(boolean isEnabled){
		final VAccount account = getAccount();
		if (account != null) {
			account.setIsSipEnabled(isEnabled);
		}
	}


	public static boolean isReadConfirmationsListSupported() {
		final VAccount account = getAccount();
		return account != null && account.server_features != null ?
				account.server_features.is_read_confirmations_list_supported :  false;
 	}
}

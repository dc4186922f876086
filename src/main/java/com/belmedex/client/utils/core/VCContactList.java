/*
 * Static helpers over the VContactList and VContactPage objects in VDataStore. The getters return
 * null when the store or list is absent, and the action methods send VContactListCommand objects
 * through the CommandDispatcher singleton. showContactInfo depends on getContact, so it sends
 * nothing for a contact the list does not return.
 */
package com.belmedex.client.utils.core;

import android.support.annotation.NonNull;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataStore;

public class VCContactList {
	
	private VCContactList(){
		
	}
	
	public static VContactList getContactList() {
		if (VDataStore.getInstance() == null)
			return null;
		return VDataStore.getInstance().obtainObject(VContactList.class);		
	}
	
	public static void showContactInfo(@NonNull String vid) {
		// The lookup uses getContact, not getContactWithHidden; when it returns null the method
		// returns without sending.
		VContactList.ContactItem contact = VCContactList.getContact(vid);
		if (contact == null) {
			return;
		}
		Command.VContactListCommand cmd = new Command.VContactListCommand(Command.CommandId.ciShowContactInfo);
		cmd.vid = vid;
		CommandDispatcher.getInstance().sendCommand(cmd);		
	}

	public static void showContactSecurity(@NonNull String vid) {
		// Unlike showContactInfo, there is no contact lookup here; the vid is sent as given.
		Command.VContactListCommand cmd = new Command.VContactListCommand(Command.CommandId.ciShowContactSecurity);
		cmd.vid =  vid;
		CommandDispatcher.getInstance().sendCommand(cmd);		
	}
	
	public static void addToPhoneBook(@NonNull String  phone) {
		Command.VContactListCommand cmd = new Command.VContactListCommand(Command.CommandId.ciAddToPhonebook);
		cmd.phone = phone;
		CommandDispatcher.getInstance().sendCommand(cmd);		
	}
	
	public static void addContact() {
		// Adding a contact sends CiSearchContacts rather than a separate add command.
		Command.VContactListCommand cmd = new Command.VContactListCommand(Command.CommandId.CiSearchContacts);
		CommandDispatcher.getInstance().sendCommand(cmd);		
	}

	public static void showHiddenContacts(String code) {
		Command.VContactListCommand cmd = new Command.VContactListCommand(Command.CommandId.ciShowHiddenContacts);
		cmd.code = code;
		CommandDispatcher.getInstance().sendCommand(cmd);
	}

	public static VContactList.ContactItem getContact(String vid) {
		// The list is fetched twice, once for the null test and once for the lookup.
		if (VDataStore.getInstance() == null || VDataStore.getInstance().obtainObject(VContactList.class) == null) {
			return null;
		}
		return VDataStore.getInstance().obtainObject(VContactList.class).getContact(vid);
	}

	public static VContactList.ContactItem getContactWithHidden(String vid) {
		if (VDataStore.getInstance() == null || VDataStore.getInstance().obtainObject(VContactList.class) == null) {
			return null;
		}
		return VDataStore.getInstance().obtainObject(VContactList.class).getContactWithHidden(vid);
	}

	public static VContactList.ContactItem getContactByHash(String hash) {
		if (VDataStore.getInstance() == null || VDataStore.getInstance().obtainObject(VContactList.class) == null) {
			return null;
		}
		// This reads the list's contactsByHash map directly instead of going through a list
		// method.
		return VDataStore.getInstance().obtainObject(VContactList.class).contactsByHash.get(hash);
	}

	public static VContactPage getContactPage(String vid) {
		// A null vid returns null before the store is touched.
		if (vid == null) {
			return null;
		}
		if (VDataStore.getInstance() != null)
			return VDataStore.getInstance().obtainObject(VContactPage.class, vid);
		return null;
	}

	public static void checkRecentDate() {
		VContactList contactList = getContactList();
		// Does nothing when no contact list is stored.
		if (contactList != null) {
			contactList.checkRecentDate();
		}
	}

	/**
	 * Видна ли вкладка Browse users
	 */
	public static boolean isBrowseUsersVisible() {
		VContactList contactList = getContactList();
		// Returns false when no contact list is stored; otherwise it returns the list's
		// isBrowseUsersVisible field.
		if (contactList != null) {
			return contactList.isBrowseUsersVisible;
		}
		return false;
	}
}

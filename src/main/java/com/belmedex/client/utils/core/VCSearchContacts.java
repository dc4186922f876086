/*
 * Reads and edits the contact-search selection held in VDataStore's VSearchContacts, then sends it
 * as an add-users request. selected_contacts maps a VID to its User, and a User may carry a
 * question that must be answered. setAnswer stores the answer on that same User, and
 * setAuthMessage stores the auth message, before addUsers sends both. Each method does nothing, or
 * returns false, 0 or an empty map, when the store has no VSearchContacts.
 */
package com.belmedex.client.utils.core;

import android.text.TextUtils;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VSearchContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VCSearchContacts {

  private VCSearchContacts() {

  }

  /**
   * Returns true as soon as one selected user has a non-empty question; null and empty questions
   * count as no question.
   */
  public static boolean askQuestionsBeforeAuthMessage() {
    VDataStore dataStore = VDataStore.getInstance();
    VSearchContacts searchContacts = dataStore.obtainObject(VSearchContacts.class);
    if(searchContacts!=null) {
      if(searchContacts.selected_contacts != null && searchContacts.selected_contacts.size()>0) {
        for(Map.Entry<String, VSearchContacts.User> entry: searchContacts.selected_contacts.entrySet()) {
          VSearchContacts.User user = entry.getValue();
          if(!TextUtils.isEmpty(user.question)) {
            return true;
          }
        }
      }
    }
    return false;
  }
  /**
   * Always returns a new map, which is empty if no selected user has a question. The User objects
   * in it are the same ones the store holds.
   */
  public static HashMap<String, VSearchContacts.User> getUsersWithQuestions() {
    HashMap<String, VSearchContacts.User> usersWithQuestions = new HashMap<>();
    VDataStore dataStore = VDataStore.getInstance();
    VSearchContacts searchContacts = dataStore.obtainObject(VSearchContacts.class);
    if(searchContacts!=null) {
      if(searchContacts.selected_contacts != null && searchContacts.selected_contacts.size()>0) {
        for(Map.Entry<String, VSearchContacts.User> entry: searchContacts.selected_contacts.entrySet()) {
          VSearchContacts.User user = entry.getValue();
          if(!TextUtils.isEmpty(user.question)) {
            usersWithQuestions.put(entry.getKey(), entry.getValue());
          }
        }
      }
    }
    return usersWithQuestions;
  }

  public static int getSelectedUsersCount() {
    int userCount = 0;
    VDataStore dataStore = VDataStore.getInstance();
    VSearchContacts searchContacts = dataStore.obtainObject(VSearchContacts.class);
    if(searchContacts!=null) {
      if(searchContacts.selected_contacts != null) {
        userCount = searchContacts.selected_contacts.size();
      }
    }
    return userCount;
  }

  /**
   * Removes by VID key; a VID that is not in the map leaves the map unchanged.
   */
  public static void removeUserFromSelected(String vid) {
    VDataStore dataStore = VDataStore.getInstance();
    VSearchContacts searchContacts = dataStore.obtainObject(VSearchContacts.class);
    if(searchContacts!=null) {
      if(searchContacts.selected_contacts != null && searchContacts.selected_contacts.size()>0) {
        searchContacts.selected_contacts.remove(vid);
      }
    }
  }

  public static void setAuthMessage(String newMessage) {
    VDataStore dataStore = VDataStore.getInstance();
    VSearchContacts searchContacts = dataStore.obtainObject(VSearchContacts.class);
    if(searchContacts!=null) {
      searchContacts.auth_message = newMessage;
    }
  }

  public static void addUsers() {
    VDataStore dataStore = VDataStore.getInstance();
    VSearchContacts searchContacts = dataStore.obtainObject(VSearchContacts.class);
    // selected_contacts is read here without a null check, so it must be non-null whenever the
    // store holds a VSearchContacts.
    if(searchContacts!=null) {
      Command.VSearchContactsCommand command =
          new Command.VSearchContactsCommand(Command.CommandId.CiAddUsers);
      command.users = new ArrayList<>();
      // The command gets its own list of the selected User objects, so adding or removing map
      // entries later does not change who is in it.
      command.users.addAll(searchContacts.selected_contacts.values());
      command.auth_message = searchContacts.auth_message;
      CommandDispatcher.getInstance().sendCommand(command);
    }
  }

  public static void setAnswer(String vid, String answer) {
    VDataStore dataStore = VDataStore.getInstance();
    VSearchContacts searchContacts = dataStore.obtainObject(VSearchContacts.class);
    if(searchContacts!=null) {
      if(searchContacts.selected_contacts!=null) {
        if(searchContacts.selected_contacts.containsKey(vid)) {
          VSearchContacts.User user = searchContacts.selected_contacts.get(vid);
          // The answer is written onto the stored User object in place; VIDs not in the map are
          // ignored.
          user.answer = answer;
        }
      }
    }
  }
}

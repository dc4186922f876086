/*
 * Keeps the client-side contact list: contacts keyed by vid and by hash, groups with a separate
 * display order of their guids, and "recent" buckets that group contacts by the date of their last
 * activity. Commands reach dispatchCommand and change these maps. Contact updates go through
 * doAddContact, which merges counters with the previous copy and then updates group visibility,
 * the recent buckets and FCMMessages. Listeners are told of changes in batches: each contact-list
 * command raises mUpdCount, and while the list is not busy a delayed runnable calls notifyChanged.
 * The recent contact from VCheckNews is added to group "-2" under the vid "News".
 */
package com.belmedex.client.model;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.belmedex.client.App;
import com.belmedex.client.Command.CommandBase;
import com.belmedex.client.Command.CommandId;
import com.belmedex.client.Command.VContactCommand;
import com.belmedex.client.Command.VContactListCommand;
import com.belmedex.client.Command.VProxyServiceCommand;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.NotificationController;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.fcmmessages.FCMMessages;
import com.belmedex.client.utils.DateUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class VContactList extends VObject {

    private final static boolean D = VEnvironment.isDebuggable();
    private final static String LOG_TAG = "MVContactList";
    /**
     * Delay in milliseconds for postDelayed. A burst of commands arriving within this window leads
     * to one notifyChanged when the first posted runnable runs.
     */
    private final static int UPDATE_DELAY = 700;

    /**
     * Maps a RecentGroupType ordinal to the string resource for that bucket's header. It is shared
     * by all instances and filled once in the static block below.
     */
    public static HashMap<Integer, Integer> sRecentGroupTypeNames = new HashMap<>();

    /**
     * The recent-view buckets. handleRecent tests them in declaration order and takes the first
     * match. Their ordinals are the keys of recentGroupsData and sRecentGroupTypeNames.
     */
    public enum RecentGroupType {
        Today,
        Yesterday,
        ThisWeek,
        ThisMonth,
        Early
    }

    static {
        sRecentGroupTypeNames.put(RecentGroupType.Today.ordinal(), R.string.recent_today);
        sRecentGroupTypeNames.put(RecentGroupType.Yesterday.ordinal(), R.string.recent_yesterday);
        sRecentGroupTypeNames.put(RecentGroupType.ThisWeek.ordinal(), R.string.recent_this_week);
        sRecentGroupTypeNames.put(RecentGroupType.ThisMonth.ordinal(), R.string.recent_this_month);
        sRecentGroupTypeNames.put(RecentGroupType.Early.ordinal(), R.string.recent_earlier);
    }

    /**
     * Per-contact counters carried by ciNotifications. dispatchCommand copies each field onto the
     * ContactItem with the same vid.
     */
    public static class ContactNotification {
        @SuppressWarnings("unused")
        public String vid;
        public int last_event_ver;
        public int read_event_ver;
        public int rx_event_seqnum;
        public int rx_event_read_seqnum;
        public int notify_code;
    }

    /**
     * An entry of ciStatuses. Only vid and status are read in this class.
     */
    public static class ContactStatus {
        public String vid;
        public int status;
        public int last_event_ver;
        public int read_event_ver;
    }

    /**
     * One entry of the list: a person, a channel/forum, a phone entry or the news contact. It is
     * stored in contacts under vid and in contactsByHash under hash.
     */
    public static class ContactItem {
        public String vid;
        public String hash;
        public String nick;
        public String name;
        public String login;

        public int index;
        public int status; // 0..3
        public int visibility; // 0..1

        public int self_auth;  // 1 - auth_granted; 2 - .. waiting; 3 auth_required
        public int peer_auth;

        public boolean direct_tunnel;
        public boolean blacklist;

        public int notification_mode; // MODE_MUTED = 1 ; MODE_MENTION = 2; ...
        public int notify_code;
        /**
         * doAddContact always copies this from the stored copy, so an incoming contact update
         * never replaces it. Only ciUpdateLastRec(s) and clearLastHistoryRecord change it.
         */
        public VHistoryRecord last_history_rec;

        public String owner_str;
        public int force_status;
        public boolean force_status_enabled;

        public boolean avatar_exists;
        public int avatar_id;

        public boolean is_read_confirmation_enabled;

        public boolean stick_personal_notification;

        public int who_can_see_group_chat_notifications;

        public boolean is_visible_in_recent_mode;
        /**
         * When false, or when is_contact_visible is false, handleRecent removes the contact from
         * every recent bucket.
         */
        public boolean is_visible_in_recent;

        public boolean burning_mode;
        public int burning_period;

        public boolean global_burning_mode;
        public int global_burning_period;

        public boolean private_avatar_exists;
        public int private_avatar_id;

        public boolean p2p_connected;
        public boolean p2p_connecting;

        public boolean calling_mode;

        public boolean is_media_conference_running;

        public int group_chat_write_permission; //one of(0- all channel participants 1- all channel participants who have follow permission 2- only channel owner 3- only channel subscribed)
        public boolean forum_hide_old_history;

        public int forum_mediaconf_active_mode; //one of(0- only channel owner/participants who can talk 1- all channel participants 2- all channel participants who have follow permission)
        public Date activity_date; //date of last activity
        public boolean forum_invite_by_moder_only; //1- invite to channel authorized only for channel moder
        public int tx_event_seqnum;//seqnum of last message send by contact

        public boolean forum_permission_settings; //1 auth inivete to channel is set by owner
        public int tx_event_read_seqnum;//read seqnum for message send by contact

        public int rx_event_seqnum; //seqnum of last received msg
        public boolean forum_invite_enabled; //1- invite to channel is allowed

        public int last_event_ver;
        public int rx_event_read_seqnum;

        public boolean is_forum; //if this is channel/group
        public int read_event_ver;
        public boolean is_phone;
        /**
         * When false, getContact returns null and checkContactVisibility takes the vid out of each
         * group's vids. ciRemoveContact sets it to false.
         */
        public boolean is_contact_visible;
        public boolean is_contact_hidden;
        public boolean is_forum_owner;

        public boolean is_forum_moderator;

        public boolean is_news = false;

        /**
         * Any non-zero notify_code counts as unread. handleRecent uses this to place unread
         * contacts before read ones in a bucket.
         */
        public boolean hasUnreadEvents() {
            return notify_code != 0;
        }

        /**
         * Prefers the datetime of the last history record and falls back to activity_date. It
         * returns null when neither is set.
         */
        public Date getLastActivityDate() {
            if (last_history_rec == null) {
                return activity_date;
            }
            return last_history_rec.datetime;
        }

        /**
         * Returns nick when Utils.checkString accepts it, otherwise login, which may be null. The
         * contact comparator sorts by this value.
         */
        public String formatNickName() {
            if (Utils.checkString(this.nick)) return this.nick;
            return this.login;
        }

        @NonNull
        public String getLogin() {
            return (login == null)? "" : login;
        }

        /**
         * True only for plain contacts: not a forum/channel, not a phone entry, and not the news
         * contact.
         */
        public boolean isSimpleContact() {
            return !is_forum && !is_phone && !is_news;
        }
    }

    /**
     * allcontacts holds every member vid. vids holds only the members currently shown, is kept
     * sorted by nickSortContactWithStatusComparator, and is what visibility changes edit.
     */
    public static class GroupItem {
        public int index;
        public String guid;
        public String name;
        public ArrayList<String> allcontacts;
        public ArrayList<String> vids;
        public boolean enable;
        public int contacts_count;
        public int onlineCnt;

        public boolean expanded;

        /**
         * Groups start expanded. enable stays false unless the guid constructor or a command sets
         * it.
         */
        public GroupItem() {
            allcontacts = new ArrayList<>();
            vids = new ArrayList<>();
            expanded = true;
        }

        public GroupItem(String _guid) {
            this();
            guid = _guid;
            enable = true;
        }


        /**
         * A guid that parses to a number below 256 is special. A non-numeric guid gets the default
         * 256 and counts as an ordinary group. For example, "3" gives 3, which is special; "abc"
         * gives 256, which is not.
         */
        public boolean isSpecialGroup() {
            return Utils.strToInt(guid, 256) < 256;
        }

        /**
         * This check and the ones below use the default -3, which matches none of 0, 1, 2, 3, 4 or
         * -2, so a non-numeric guid never counts as any special group.
         */
        public boolean isConferenceGroup() {
            return Utils.strToInt(guid, -3) == 0;
        }

        public boolean isAuthRequestsGroup() {
            return Utils.strToInt(guid, -3) == 3;
        }

        public boolean isPhoneBookGroup() {
            return Utils.strToInt(guid, -3) == 4;
        }

        public boolean isNotInListGroup() {
            return Utils.strToInt(guid, -3) == 2;
        }

        public boolean isNewEventsGroup() {
            return Utils.strToInt(guid, -3) == -2;
        }

        public boolean isBlackListGroup() {
            return Utils.strToInt(guid, -3) == 1;
        }
    }

    /**
     * Holds the same ContactItem objects as contacts, keyed by hash. It also holds the news
     * contact, which addNewsToEvents adds.
     */
    public HashMap<String, ContactItem> contactsByHash;
    /**
     * Keyed by vid. It includes contacts hidden by ciRemoveContact; getContact filters those out.
     */
    public HashMap<String, ContactItem> contacts;
    public HashMap<String, GroupItem> groups;
    /**
     * Display order of group guids, kept apart from the groups map. CiAddGroups, ciCreateGroup,
     * ciInsGroup and doSorting change it.
     */
    public ArrayList<String> contactGroups;
    public  String mode;
    public  String lastOpenedContactPage;
    public boolean isBrowseUsersVisible;

    /**
     * Set by the ciBusy proxy command. While it is true, mUpdCount keeps growing and no update is
     * posted.
     */
    private boolean mBusy;
    /**
     * Number of contact-list commands handled since the last update was posted.
     */
    private int mUpdCount;
    private boolean mIsAllContactsLoaded;

    private Handler mNotifyChangedHandler;
    private Runnable mNotifyChangedRunnable;

    public ArrayList<Integer> mCollapsedRecentGroups;
    /**
     * Maps a RecentGroupType ordinal to its contacts. Within a bucket, unread contacts come first,
     * then contacts are ordered newest activity first.
     */
    public HashMap<Integer, ArrayList<ContactItem>> recentGroupsData;
    /**
     * Day on which the buckets were last computed. checkRecentDate rebuilds them when the day
     * changes.
     */
    private Date mRecentDate;

    /**
     * new Handler() binds to the Looper of the constructing thread, so the list must be built on a
     * thread that has one. The runnable removes any queued copies of itself before calling
     * doUpdate.
     */
    public VContactList() {
        isBrowseUsersVisible = false;
        contactsByHash = new HashMap<>();
        contacts = new HashMap<>();
        groups = new HashMap<>();
        contactGroups = new ArrayList<>();

        mBusy = false;
        mUpdCount = 0;

        mIsAllContactsLoaded = false;

        mNotifyChangedRunnable = new Runnable() {
            public void run() {
                VContactList.this.mNotifyChangedHandler.removeCallbacks(VContactList.this.mNotifyChangedRunnable);
                VContactList.this.doUpdate();
            }
        };
        mNotifyChangedHandler = new Handler();

        mCollapsedRecentGroups = new ArrayList<>();
        recentGroupsData = new HashMap<>();
        mRecentDate = new Date();

        // If VCheckNews already exists, it is hooked up here and its recent contact is placed in
        // the buckets and in group "-2".
        addNews();
    }

    /**
     * Creates events group "-2" when it is missing, indexes the news contact by hash, and shows
     * the "News" entry only while news is not active and has unread messages. For example,
     * rx_event_seqnum 10 with rx_event_read_seqnum 8 gives 2, which is above 0, so the entry is
     * added.
     */
    private void addNewsToEvents(ContactItem contact) {
        if (VDataStore.getInstance() == null ||
                (VDataStore.getInstance().obtainObject(VCheckNews.class) == null)) {
            return;
        }


        GroupItem eventsGroup = groups.get("-2");

        if (eventsGroup == null) {
            eventsGroup = new GroupItem();
            eventsGroup.enable = true;
            eventsGroup.guid = "-2";
            groups.put("-2", eventsGroup);
        }

        contactsByHash.put(contact.hash, contact);

        // Removing first means "News" appears at most once, and disappears once the condition
        // below stops holding.
        eventsGroup.allcontacts.remove("News");
        eventsGroup.vids.remove("News");

        if (!VDataStore.getInstance().obtainObject(VCheckNews.class).isActive()) {
            if (contact.rx_event_seqnum - contact.rx_event_read_seqnum > 0) {
                eventsGroup.allcontacts.add("News");
                eventsGroup.vids.add("News");
            }
        }
    }

    /**
     * Returns without doing anything when the data store or VCheckNews is not available yet.
     */
    private void addNews() {
        if (VDataStore.getInstance() == null ||
                (VDataStore.getInstance().obtainObject(VCheckNews.class) == null)) {
            return;
        }

        addNews(VDataStore.getInstance().obtainObject(VCheckNews.class));
    }

    /**
     * Called again after groups are cleared or added, so group "-2" is rebuilt. The listener is
     * registered on every call with a non-null news object.
     */
    public void addNews(VCheckNews news){
        if (news != null) {
            news.addListener(mNewsListener);

            if (news.getRecentContact() != null) {
                handleRecent(news.getRecentContact());
                addNewsToEvents(news.getRecentContact());
                notifyChanged();
            }
        }
    }

    /**
     * Only changes to the recent contact affect this list; received news records are ignored here.
     */
    private VCheckNews.Listener mNewsListener = new VCheckNews.Listener() {
        @Override
        public void onNewsReceived(VHistoryRecord record) {

        }

        @Override
        public void onRecentContactChanged(ContactItem contact) {
            addNewsToEvents(contact);
            handleRecent(contact);
            notifyChanged();
        }
    };

    /**
     * "News" resolves to the current VCheckNews recent contact. Otherwise a hidden contact yields
     * null, the same as an unknown vid; use getContactWithHidden to reach hidden contacts.
     */
    public ContactItem getContact(String vid) {
        if ("News".equals(vid) &&
                VDataStore.getInstance().obtainObject(VCheckNews.class) != null) {
            return VDataStore.getInstance().obtainObject(VCheckNews.class).getRecentContact();
        }

        ContactItem contact = contacts.get(vid);

        if (contact != null && !contact.is_contact_visible) return null;

        return contact;
    }

    public ContactItem getContactWithHidden(String vid) {
        return contacts.get(vid);
    }

    /**
     * Goes through getContact, so a hidden contact keeps its record. The vid is still removed from
     * every recent bucket.
     */
    public void clearLastHistoryRecord(String vid) {
        ContactItem contact = getContact(vid);
        if (contact != null) {
            contact.last_history_rec = null;
        }
        removeFromRecent(vid);
    }

    /**
     * An invisible contact is dropped from vids of every group with a guid, but stays in
     * allcontacts so it can come back. A visible contact is re-added to vids of each group whose
     * allcontacts lists it, and that group is re-sorted.
     */
    private void checkContactVisibility(ContactItem contact) {
        if (contact == null) return;
        if (contact.is_contact_visible == false) {
            Iterator<GroupItem> i = groups.values().iterator();
            while (i.hasNext()) {
                GroupItem item = i.next();
                if (item != null && item.guid != null) {
                    item.vids.remove(contact.vid);
                }
            }
        } else {
            Iterator<GroupItem> i = groups.values().iterator();
            while (i.hasNext()) {
                GroupItem item = i.next();
                if (item != null) {
                    if (item.allcontacts.contains(contact.vid)) {
                        if (!item.vids.contains(contact.vid)) {
                            item.vids.add(contact.vid);
                            Collections.sort(item.vids, nickSortContactWithStatusComparator);
                        }
                    }
                }
            }
        }
    }


    public boolean isAllContactsLoaded() {
        return mIsAllContactsLoaded;
    }

    /**
     * Each VContactListCommand raises mUpdCount before its branch runs. The block at the end posts
     * the delayed notification.
     */
    @Override
    public void dispatchCommand(CommandBase command) {
        if (command instanceof VContactListCommand) {
            mUpdCount++;

            VContactListCommand c = (VContactListCommand)command;

            // The initial load is complete: the notification controller, VCheckNews and
            // FCMMessages are told so that they can act on the full list.
            if (c.commandId == CommandId.CiAllContactsLoaded) {


                if (NotificationController.getLastController() != null &&
                        NotificationController.getLastController().get() != null) {
                    NotificationController.getLastController().get().allContactsLoaded();
                }

                mIsAllContactsLoaded = true;

                if (VDataStore.getInstance() != null &&
                        (VDataStore.getInstance().obtainObject(VCheckNews.class) != null)) {
                    VDataStore.getInstance().obtainObject(VCheckNews.class).allNewsLoaded();
                }

                FCMMessages.getInstance().allContactsLoaded();

            } else if (c.commandId == CommandId.CiClearGroupsAndContacts) {

                contacts.clear();
                groups.clear();
                contactGroups.clear();

                // Groups were just cleared, so this puts events group "-2" and the news entry
                // back.
                addNews();

            } else if (c.commandId == CommandId.CiAddGroups) {
                // Each group with a guid is enabled, stored under its guid, and has its guid
                // appended to contactGroups.
                if (c.groups != null) {
                    Iterator<GroupItem> i = c.groups.iterator();
                    while (i.hasNext()) {
                        GroupItem item = i.next();
                        if (item == null || item.guid == null) continue;
                        item.enable = true;
                        groups.put(item.guid, item);
                        contactGroups.add(item.guid);
                    }
                }

                addNews();
            } else if (c.commandId == CommandId.CiAddContacts) {
                if (c.contacts != null) {
                    Iterator<ContactItem> i = c.contacts.iterator();
                    while (i.hasNext()) {
                        ContactItem contact = i.next();
                        doAddContact(contact);
                    }
                }

            } else if (c.commandId == CommandId.ciDoSorting) {
                doSorting();
            } else if (c.commandId == CommandId.ciCreateGroup) {

                // Any group with the same guid is replaced by a new empty, enabled group. The guid
                // is added to contactGroups only if it is not already there.
                if (groups.containsKey(c.guid)) {
                    groups.remove(c.guid);
                }

                GroupItem group = new GroupItem(c.guid);
                group.name = c.name;
                group.enable = true;
                groups.remove(group.guid);
                groups.put(group.guid, group);
                if (!contactGroups.contains(group.guid)) {
                    contactGroups.add(group.guid);
                }

            } else if (c.commandId == CommandId.ciRemoveGroup) {

                GroupItem group = groups.get(c.guid);
                if (group != null) {
                    groups.remove(c.guid);
                    contactGroups.remove(c.guid);
                }
            } else if (c.commandId == CommandId.ciUpdateGroup) {

                // Only the name and the two counters change; membership lists are left as they
                // are.
                GroupItem group = groups.get(c.guid);
                if (group != null) {
                    group.name = c.name;
                    group.contacts_count = c.contacts_count;
                    group.onlineCnt = c.online_count;
                }
            } else if (c.commandId == CommandId.ciHideGroup) {
                // Removes the group from the map only. groupsComparator orders a guid that has no
                // group first.
                groups.remove(c.guid);
            } else if (c.commandId == CommandId.ciInsGroup) {
                // Moves the guid to c.index, or to the end when the index is past the end. For
                // example, [a,b,c] with "a" at 5 becomes [b,c] after removal; 5 >= 2, so the
                // result is [b,c,a].
                contactGroups.remove(c.guid);
                if (c.index >= contactGroups.size()) {
                    contactGroups.add(c.guid);
                } else {
                    contactGroups.add(c.index, c.guid);
                }

            } else if (c.commandId == CommandId.ciShowGroup) {
                GroupItem group = groups.get(c.guid);
                if (group != null) {
                    group.enable = c.enable;
                }
            } else if (command.commandId == CommandId.ciContactImage) {

                ContactItem contact = contacts.get(c.vid);
                if (contact != null) {
                    contact.avatar_exists = c.avatar_exists;
                    contact.avatar_id = c.avatar_id;
                }
            } else if (command.commandId == CommandId.ciPrivateContactImage) {
                ContactItem contact = contacts.get(c.vid);
                if (contact != null) {
                    contact.private_avatar_exists = c.private_avatar_exists;
                    contact.private_avatar_id = c.private_avatar_id;
                }
            } else if (c.commandId == CommandId.ciCreateContact ||
                    c.commandId == CommandId.ciUpdateContact) {

                // Only entries with a non-empty vid are merged.
                if (c.contact != null && c.contact.vid != null && !c.contact.vid.isEmpty()) {
                    doAddContact(c.contact);
                }
            } else if (c.commandId == CommandId.ciUpdateContacts) {
                if (c.contacts_to_update != null && c.contacts_to_update.size() > 0) {
                    for (ContactItem ct : c.contacts_to_update) {
                        if ((ct != null) && (ct.vid != null) && !ct.vid.isEmpty()) {

                            // The old self_auth is read before doAddContact replaces the entry.
                            // This lets an open contact page be told when authorization changed.
                            ContactItem oldC = contacts.get(ct.vid);
                            boolean isContactAuthChange = (oldC != null && oldC.self_auth != ct.self_auth);

                            doAddContact(ct);

                            if (isContactAuthChange) {
                                VContactPage page = VCContactList.getContactPage(ct.vid);
                                if (page != null) {
                                    page.contactAuthChaged();
                                }
                            }
                        }
                    }
                }
            } else if (c.commandId == CommandId.ciAddContact) {
                // Remove-then-add puts the vid at the end of both lists with no duplicate. The
                // list is not re-sorted here.
                GroupItem group = groups.get(c.guid);
                if (group != null) {
                    group.allcontacts.remove(c.vid);
                    group.allcontacts.add(c.vid);

                    group.vids.remove(c.vid);
                    group.vids.add(c.vid);
                }
            } else if (c.commandId == CommandId.ciInsContact) {
                GroupItem group = groups.get(c.guid);
            } else if (c.commandId == CommandId.ciRemoveContact) {

                // The contact stays in contacts and in its groups; only the flags change, so
                // getContact returns null for it from now on.
                if (contacts.containsKey(c.vid)) {

                    ContactItem contact = contacts.get(c.vid);

                    if (contact != null) {
                        contact.is_contact_visible = false;
                        contact.is_contact_hidden = true;
                    }
                }
            } else if (c.commandId == CommandId.ciRemoveContactFromGroup) {

                GroupItem group = groups.get(c.guid);

                if (group != null) {
                    group.vids.remove(c.vid);
                    group.allcontacts.remove(c.vid);
                }
            } else if (c.commandId == CommandId.ciUpdateLastRecs) {
                // Skips entries whose contact is unknown or whose stored record is dated later
                // than the incoming one. rx_event_seqnum is only ever raised.
                if (c.last_records != null) {
                    Iterator<VHistoryRecordContainer> i = c.last_records.iterator();
                    while (i.hasNext()) {
                        VHistoryRecordContainer rec = i.next();
                        if (rec == null || rec.last_history_rec == null) {
                            continue;
                        }

                        VHistoryRecord lastRec = rec.last_history_rec;
                        ContactItem contact = contacts.get(rec.vid);

                        if (contact == null ||
                                (contact.last_history_rec != null && contact.last_history_rec.date.getTime() > lastRec.date.getTime())) {

                            continue;
                        }

                        if (lastRec != null && contact.rx_event_seqnum < lastRec.rx_seqnum) {
                            contact.rx_event_seqnum = lastRec.rx_seqnum;
                        }

                        contact.last_history_rec = lastRec;
                        // Trims the text, moves the contact to its bucket by the new date, and
                        // tells FCMMessages.
                        checkRecent(contact.last_history_rec);
                        handleRecent(contact);
                        FCMMessages.getInstance().handleContact(contact, true);
                    }
                }
            } else if (c.commandId == CommandId.ciResortAllRecent) {
                // no action for this command
            } else if (command.commandId == CommandId.CiClearRecent) {
                // The next handleRecent call recreates the five empty buckets.
                recentGroupsData.clear();
            } else if (c.commandId == CommandId.ciUpdateLastRec) {
                ContactItem contact = contacts.get(c.vid);
                if (contact != null) {
                    // True when the stored record is dated after the incoming one. In that case
                    // the stored record is kept, but the seqnum raise and the FCM call below still
                    // happen.
                    boolean isNewer = contact.last_history_rec != null && c.last_history_rec != null
                            && contact.last_history_rec.date.getTime() > c.last_history_rec.date.getTime();

                    if (c.last_history_rec != null && contact.rx_event_seqnum < c.last_history_rec.rx_seqnum) {
                        contact.rx_event_seqnum = c.last_history_rec.rx_seqnum;
                    }

                    FCMMessages.getInstance().handleContact(contact, true);

                    if (!isNewer) {
                        contact.last_history_rec = c.last_history_rec;
                        checkRecent(contact.last_history_rec);
                        handleRecent(contact);
                    }
                }
            } else if (c.commandId == CommandId.ciSetStatus) {
                ContactItem contact = contacts.get(c.vid);
                if (contact != null) {
                    contact.status = c.status;
                }
            } else if (c.commandId == CommandId.ciStatuses) {

                // Groups are re-sorted only when at least one status arrived, because status is
                // the second sort key.
                if (c.statuses != null) {
                    Iterator<ContactStatus> i = c.statuses.iterator();

                    while (i.hasNext()) {
                        ContactStatus status = i.next();
                        if (status != null) {
                            ContactItem contact = contacts.get(status.vid);
                            if (contact != null) {
                                contact.status = status.status;
                            }
                        }
                    }

                    if (c.statuses.size() > 0) {
                        doSorting();
                    }
                }

            } else if (c.commandId == CommandId.ciNotify) {
                // Counters are overwritten here, unlike doAddContact, which keeps the larger of
                // old and new.
                ContactItem contact = contacts.get(c.vid);
                if (contact != null) {
                    contact.notify_code = c.notify_code;
                    contact.rx_event_seqnum = c.rx_event_seqnum;
                    contact.rx_event_read_seqnum = c.rx_event_read_seqnum;
                    contact.last_event_ver = c.last_event_ver;
                    contact.read_event_ver = c.read_event_ver;
                    FCMMessages.getInstance().handleContact(contact, true);
                }
            } else if (c.commandId == CommandId.ciNotifications) {
                // Same copy as ciNotify for each entry, and each contact is also re-bucketed
                // because unread state affects its place in a bucket.
                if (c.notifications != null) {
                    Iterator<ContactNotification> i = c.notifications.iterator();
                    while (i.hasNext()) {
                        ContactNotification notification = i.next();
                        if (notification == null) {
                            continue;
                        }

                        ContactItem contact = contacts.get(notification.vid);

                        if (contact != null) {
                            contact.notify_code = notification.notify_code;
                            contact.last_event_ver = notification.last_event_ver;
                            contact.read_event_ver = notification.read_event_ver;
                            contact.rx_event_seqnum = notification.rx_event_seqnum;
                            contact.rx_event_read_seqnum = notification.rx_event_read_seqnum;

                            handleRecent(contact);
                            FCMMessages.getInstance().handleContact(contact, true);

                        }
                    }
                }
            } else if (c.commandId == CommandId.ciGroupDoSorting) {
                GroupItem group = groups.get(c.guid);
                if (!(group == null)) {
                    Collections.sort(group.vids, nickSortContactWithStatusComparator);
                }
            } else if (c.commandId == CommandId.ciClearLastRecord) {
                this.clearLastHistoryRecord(c.vid);

            } else if (c.commandId == CommandId.CiUpdatePersonalNotificationSticked) {
                ContactItem contact = contacts.get(c.vid);
                if (contact != null) {
                    contact.stick_personal_notification = c.stick_personal_notification;
                }
            } else if (c.commandId == CommandId.CiSetBrowseUsersVisible) {
                isBrowseUsersVisible = c.enable;
            }
        } else if (command instanceof VProxyServiceCommand) {
            // A ciBusy false arriving while mUpdCount > 0 lets the block below post the update
            // that was held back.
            VProxyServiceCommand c = (VProxyServiceCommand) command;
            if (c.commandId == CommandId.ciBusy) {
                mBusy = c.busy;
            }
        }

        // Posts only when there were contact-list commands and the list is not busy; otherwise the
        // count carries over to a later command.
        if (mUpdCount > 0) {
            if (!mBusy) {
                mNotifyChangedHandler.postDelayed(mNotifyChangedRunnable, UPDATE_DELAY);
                mUpdCount = 0;
                mBusy = false;
            }
        }

    }

    /**
     * Runs the bot-message check on the record, then edits the first content item in place when it
     * is text.
     */
    private void checkRecent(VHistoryRecord rec) {
        if (rec != null && rec.content != null && rec.content.size() > 0) {
            VHistoryRecord.VRecordContentItem item = rec.content.get(0);
            ChatUtils.checkForBotMessage(App.sApp.get().getApplicationContext(), rec);
            if (item.type == VHistoryRecord.TYPE_CONTENT_TEXT && !TextUtils.isEmpty(item.data)) {
                // a run of three or more leading '=' is shortened to two
                int count = 0;
                for (int i = 0; i < item.data.length(); i++) {
                    if (item.data.charAt(i) == '=') {
                        count++;
                    } else {
                        break;
                    }
                }
                // Keeps the last two of the leading '='. For example, "=====hi" has count 5, so
                // substring(3) gives "==hi".
                if (count >= 3) {
                    item.data = item.data.substring(count - 2);
                }
            }
        }
    }

    /**
     * The incoming object replaces the stored one. It takes last_history_rec, status and
     * notify_code from the old copy, and for each seqnum and version field it keeps the larger
     * value. For example, old rx_event_seqnum 12 and new 10 give 12.
     */
    private void doAddContact(ContactItem contact) {
        if (contact == null || contact.vid == null) return;

        ContactItem old = contacts.get(contact.vid);

        if (old != null) {
            contact.last_history_rec = old.last_history_rec;
            checkRecent(contact.last_history_rec);
            contact.status = old.status;
            contact.notify_code = old.notify_code;
            if (contact.rx_event_seqnum < old.rx_event_seqnum) {
                contact.rx_event_seqnum = old.rx_event_seqnum;
            }

            if (contact.rx_event_read_seqnum < old.rx_event_read_seqnum) {
                contact.rx_event_read_seqnum = old.rx_event_read_seqnum;
            }

            if (contact.tx_event_seqnum < old.tx_event_seqnum) {
                contact.tx_event_seqnum = old.tx_event_seqnum;
            }

            if (contact.tx_event_read_seqnum < old.tx_event_read_seqnum) {
                contact.tx_event_read_seqnum = old.tx_event_read_seqnum;
            }

            if (contact.last_event_ver < old.last_event_ver) {
                contact.last_event_ver = old.last_event_ver;
            }

            if (contact.read_event_ver < old.read_event_ver) {
                contact.read_event_ver = old.read_event_ver;
            }
        }

        contacts.put(contact.vid, contact);

        // A contact with an empty hash is logged and left out of contactsByHash.
        if (!TextUtils.isEmpty(contact.hash)) {
            contactsByHash.put(contact.hash, contact);
        } else {
            Log.e(LOG_TAG, "fcm invalid hash for " + contact.vid);
        }

        // Visibility must be settled before handleRecent, which also drops contacts that are not
        // visible.
        checkContactVisibility(contact);
        handleRecent(contact);
        FCMMessages.getInstance().handleContact(contact, true);
    }

    /**
     * Re-sorts every group's vids, then the group order.
     */
    private void  doSorting() {
        for (GroupItem item : groups.values()) {
            if (item != null) {
                Collections.sort(item.vids, nickSortContactWithStatusComparator);
            }
        }

        Collections.sort(contactGroups, groupsComparator);
    }

    public void doUpdate() {
        notifyChanged();
    }

    /**
     * Asks for a ciUpdateContact only when the vid is not in contacts yet.
     */
    private void updateContact(String vid) {
        ContactItem contact = contacts.get(vid);
        if (contact == null) {
            VContactCommand command = new VContactCommand(CommandId.ciUpdateContact, vid);
            CommandDispatcher.getInstance().sendCommand(command);
        }
    }

    // compare contacts by notify_code or status and  name(nick)
    public Comparator<String> nickSortContactWithStatusComparator = new Comparator<String>() {
        // Higher notify_code comes first, then higher status, then nick without regard to case.
        // For example, notify_code 2 against 0 gives 0 - 2 = -2, so the first contact sorts first.
        // Vids missing from contacts sort before all others.
        @Override
        public int compare(String vid1, String vid2) {
            ContactItem contact1 = contacts.get(vid1);
            ContactItem contact2 = contacts.get(vid2);
            if (contact1 == null && contact2 == null) return 0;
            if (contact1 == null) return -1;
            if (contact2 == null) return 1;
            if (contact1.notify_code != contact2.notify_code) {
                return contact2.notify_code - contact1.notify_code;
            } else if (contact1.status != contact2.status) {
                return contact2.status - contact1.status;
            } else {
                return contact1.formatNickName().compareToIgnoreCase(contact2.formatNickName());
            }
        }
    };


    private Comparator<String> groupsComparator = new Comparator<String>() {
        // Missing or nameless groups come first and ordinary groups come before special ones.
        // Among special groups, auth requests go first unless the other is the new-events group;
        // otherwise the higher guid goes first. For example, "1" against "4" gives 4 - 1 = 3, so
        // "4" comes first.
        @Override
        public int compare(String lhsString, String rhsString) {
            GroupItem lhs = groups.get(lhsString);
            GroupItem rhs = groups.get(rhsString);

            if (lhs == null && rhs == null) return 0;
            if (lhs == null || lhs.name == null) return -1;
            if (rhs == null || rhs.name == null) return 1;

            int lGuid = Utils.strToInt(lhs.guid, 257);
            int rGuid = Utils.strToInt(rhs.guid, 257);

            if (lhs.isSpecialGroup() && !rhs.isSpecialGroup()) return 1;
            if (!lhs.isSpecialGroup() && rhs.isSpecialGroup()) return -1;

            if (lhs.isSpecialGroup() && rhs.isSpecialGroup()) {
                if (lhs.isAuthRequestsGroup() && !rhs.isNewEventsGroup()) return -1;
                if (rhs.isAuthRequestsGroup() && !lhs.isNewEventsGroup()) return 1;

                return rGuid - lGuid;
            }

            return lhs.name.compareToIgnoreCase(rhs.name);
        }
    };

    /**
     * When the day has changed, a fresh map is swapped in and each contact is re-bucketed, since
     * dates that were "Today" become "Yesterday". Contacts past the 62-day limit are not placed
     * again.
     */
    public void checkRecentDate() {
        Date now = new Date();
        if (!DateUtils.isOneDay(mRecentDate, now)) {
            mRecentDate = now;
            HashMap<Integer, ArrayList<ContactItem>> tempRecent = recentGroupsData;
            recentGroupsData = new HashMap<>();

            Iterator<Integer> i = tempRecent.keySet().iterator();
            while (i.hasNext()) {
                ArrayList<ContactItem> contacts = tempRecent.get(i.next());
                Iterator<ContactItem> j = contacts.iterator();
                while (j.hasNext()) {
                    ContactItem item = j.next();
                    handleRecent(item);
                }
            }

            notifyChanged();
        }
    }

    /**
     * Makes sure the five buckets exist, removes contacts that are hidden or not meant for recent,
     * and otherwise moves the contact to the bucket for its activity date. A contact with no
     * activity date and no record is left as it is.
     */
    public void handleRecent(ContactItem contact) {
        synchronized (recentGroupsData) {
            if (recentGroupsData.isEmpty()) {
                recentGroupsData.put(RecentGroupType.Today.ordinal(), new ArrayList<ContactItem>());
                recentGroupsData.put(RecentGroupType.Yesterday.ordinal(), new ArrayList<ContactItem>());
                recentGroupsData.put(RecentGroupType.ThisWeek.ordinal(), new ArrayList<ContactItem>());
                recentGroupsData.put(RecentGroupType.ThisMonth.ordinal(), new ArrayList<ContactItem>());
                recentGroupsData.put(RecentGroupType.Early.ordinal(), new ArrayList<ContactItem>());
            }

            if (contact != null && (!contact.is_contact_visible || !contact.is_visible_in_recent)) {
                Iterator<Integer> iter = recentGroupsData.keySet().iterator();

                while (iter.hasNext()) {

                    ArrayList<ContactItem> contacts = recentGroupsData.get(iter.next());
                    Iterator<ContactItem> i = contacts.iterator();

                    while (i.hasNext()) {
                        ContactItem item = i.next();
                        if (item.vid.equals(contact.vid)) {
                            contacts.remove(item);
                            break;
                        }
                    }
                }
                return;
            }
            if (contact != null && (contact.activity_date != null || contact.last_history_rec != null)) {
                Date activityDate = contact.getLastActivityDate();

                if(activityDate==null) return;
                Date now = new Date();
                long interval = now.getTime() - activityDate.getTime();
                // 86400000 is milliseconds per day, and integer division rounds down. An activity
                // 61.9 days old gives 61 and is kept; 62 or more is skipped.
                long daysFromActivity = interval / 86400000;

                if (daysFromActivity >= 62) {
                    return;
                }

                // Removes any earlier placement so the contact appears in only one bucket.
                Iterator<Integer> iter = recentGroupsData.keySet().iterator();

                while (iter.hasNext()) {

                    ArrayList<ContactItem> contacts = recentGroupsData.get(iter.next());
                    Iterator<ContactItem> i = contacts.iterator();

                    while (i.hasNext()) {
                        ContactItem item = i.next();
                        if (item.vid.equals(contact.vid)) {
                            contacts.remove(item);
                            break;
                        }
                    }
                }

                Integer itemGroupType;
                if (DateUtils.isNowDate(activityDate)) {
                    itemGroupType = RecentGroupType.Today.ordinal();
                } else if (DateUtils.isYesterday(activityDate)) {
                    itemGroupType = RecentGroupType.Yesterday.ordinal();
                } else if (DateUtils.isDateInThisWeek(activityDate)) {
                    itemGroupType = RecentGroupType.ThisWeek.ordinal();
                } else if (DateUtils.isDateInThisMonth(activityDate)) {
                    itemGroupType = RecentGroupType.ThisMonth.ordinal();
                } else {
                    itemGroupType = RecentGroupType.Early.ordinal();
                }

                ArrayList<ContactItem> contacts = recentGroupsData.get(itemGroupType);

                // Inserts before the first item that has the same unread state and older activity,
                // or that is read while the contact is unread. For example, with [unread A, read B
                // at 10:00] and a read contact at 11:00, A gives index 1, then B matches, so the
                // contact goes at 1.
                Iterator<ContactItem> i = contacts.iterator();
                int indexToAdd = 0;
                while (i.hasNext()) {
                    ContactItem item = i.next();

                    Date activityDate1 = contact.last_history_rec == null ? contact.activity_date : contact.last_history_rec.datetime;
                    Date activityDate2 = item.last_history_rec == null ? item.activity_date : item.last_history_rec.datetime;

                    if ((contact.hasUnreadEvents() == item.hasUnreadEvents() &&
                            activityDate1.getTime() > activityDate2.getTime()) ||
                            (contact.hasUnreadEvents() && !item.hasUnreadEvents())) {
                        indexToAdd = contacts.indexOf(item);
                        break;
                    } else {
                        indexToAdd = contacts.indexOf(item) + 1;
                    }
                }

                contacts.add(indexToAdd, contact);
            }
        }
    }

    /**
     * Removes the first entry with this vid from each bucket; a null vid does nothing.
     */
    private void removeFromRecent(String vid) {
        if (vid == null) {
            return;
        }

        Iterator<Integer> iter = recentGroupsData.keySet().iterator();

        while (iter.hasNext()) {

            ArrayList<ContactItem> contacts = recentGroupsData.get(iter.next());
            Iterator<ContactItem> i = contacts.iterator();

            while (i.hasNext()) {
                ContactItem item = i.next();
                if (item.vid.equals(vid)) {
                    contacts.remove(item);
                    break;
                }
            }
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class<?>[]{VContactListCommand.class, VProxyServiceCommand.class};
    }

    @Override
    public void construct(VProxyServiceCommand command) {

    }

    /**
     * Unlike the commands, this notifies at once instead of after UPDATE_DELAY. An unknown guid
     * does nothing.
     */
    public  void renameGroup(String guid, String newName){
        if(this.groups.containsKey(guid)){
            GroupItem item = this.groups.get(guid);
            item.name = newName;
            this.notifyChanged();
        }
    }

}

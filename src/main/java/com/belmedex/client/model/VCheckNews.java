/*
 * Tracks news items keyed by numeric id, the highest known id and the highest read id, which is
 * persisted in Settings. It presents the news as a synthetic "News" contact with its own contact
 * page of history records. The constructor requests all news. dispatchCommand rebuilds the map
 * from the reply and calls allNewsLoaded, which waits until the contact list is loaded and then
 * builds the contact, the page and notifications. addNews merges single items the same way, and
 * setActive(false) marks everything read. Listeners are held weakly and receive new records and
 * contact changes.
 */
package com.belmedex.client.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.belmedex.client.App;
import com.belmedex.client.Command.CommandBase;
import com.belmedex.client.Command.CommandId;
import com.belmedex.client.Command.VCheckNewsCommand;
import com.belmedex.client.Command.VProxyServiceCommand;
import com.belmedex.client.Command.VSystemIconCommand;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.NotificationController;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.activities.NewsActivity;
import com.belmedex.client.model.VContactList.ContactItem;
import com.belmedex.client.model.VHistoryRecord.VRecordContentItem;
import com.belmedex.client.model.VHistoryRecord.VTypeRecord;
import com.belmedex.client.utils.core.VCContactList;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class VCheckNews extends VObject {
    private static final String LOG_TAG = "VCheckNews";

    /**
     * Used as the contact's hash, vid and login, as the notification group and as the creator and
     * receiver of each record.
     */
    public static final String VID = "News";
    private static final String LAST_NEWS_READ_ID = "last_news_read_id";

    /**
     * Sorted by id, so firstKey is the lowest id and values() runs from oldest to newest.
     */
    public TreeMap<Integer, VNewsInfo> all_news = new TreeMap<Integer, VNewsInfo>();
    public ArrayList<VNewsInfo> news = new ArrayList<VNewsInfo>();



    private ArrayList<WeakReference<Listener>> mListeners = new ArrayList<WeakReference<Listener>>();
    private boolean mIsActive = false;

    /**
     * -1 means nothing has been read yet, which is the default when the Settings key is absent.
     */
    private int mLastReadNewsId;
    private int mLastNewsId;

    private VNewsInfo mNewsInfo;

    private VContactList.ContactItem mNewsContact;
    private VContactPage mNewsContactPage;

    public VCheckNews() {
        VCheckNewsCommand command = new VCheckNewsCommand(CommandId.CiGetAllNews);
        CommandDispatcher.getInstance().sendCommand(command);
        // The last known id starts equal to the read id, so nothing counts as unread until news
        // arrives.
        mLastReadNewsId = Settings.getInstance().getInt(LAST_NEWS_READ_ID, -1);
        mLastNewsId = mLastReadNewsId;
    }



    @Override
    public void dispatchCommand(CommandBase command) {
        // Only full news lists are handled, and they replace the map entirely rather than merging
        // into it.
        VCheckNewsCommand nc = (VCheckNewsCommand) command;
        if (nc.commandId == CommandId.CiNewsAppearsNew || nc.commandId == CommandId.CiAllNews) {
            all_news.clear();
            for(Map.Entry<String, VNewsInfo> item : nc.news_all.entrySet()) {
                try{
                    if (!TextUtils.isEmpty(item.getKey())) {
                        // The parsed key overwrites the item's id, so the map key and the id
                        // always agree; for example, key "42" gives id 42.
                        int guid = Integer.parseInt(item.getKey());
                        item.getValue().id = guid;
                        all_news.put(guid, item.getValue());
                    }
                } catch (Exception e) {
                    // entries with a non-numeric key are skipped
                }
            }
            allNewsLoaded();
        }
    }

    @Override
    public Class<?>[] getCommandsSubscribe() {
        return new Class[]{ VCheckNewsCommand.class };
    }

    public interface Listener {
        void onNewsReceived(VHistoryRecord historyRecord);

        void onRecentContactChanged(ContactItem contactItem);
    }

    /**
     * Persists the read position, rebuilds the contact so read_event_ver matches, pushes it to
     * listeners and tells the service.
     */
    public void markAllRead() {
        mLastReadNewsId = mLastNewsId;
        Settings.getInstance().setInt(LAST_NEWS_READ_ID, mLastReadNewsId);
        initNewsContact();
        updateRecentContact();
        VCheckNewsCommand command = new VCheckNewsCommand(CommandId.CiNewsMarkRead);
        CommandDispatcher.getInstance().sendCommand(command);
    }

    /**
     * Recomputes the notify code and then passes the same mNewsContact to each live listener;
     * collected references are skipped but not removed. It relies on initNewsContact having built
     * mNewsContact.
     */
    private void updateRecentContact() {
        updateNotifyCode();
        for (WeakReference<Listener> wr : mListeners) {
            if (wr != null && wr.get() != null) {
                wr.get().onRecentContactChanged(mNewsContact);
            }
        }
    }

    public void setActive(boolean active) {
        // Only a change from active to inactive marks everything read.
        if (active != mIsActive && !active) {
            markAllRead();
        }
        mIsActive = active;
        // Activating clears pending news notifications and refreshes the contact, whose notify
        // code is then 0.
        if (mIsActive) {
            NotificationController nc = NotificationController.getLastController().get();
            nc.cancelNotifications(VID);
            updateRecentContact();
        }
    }

    public void addListener(Listener listener) {
        mListeners.add(new WeakReference<Listener>(listener));
    }

    /**
     * Builds a new list that drops both the given listener and any collected references.
     */
    public void removeListener(Listener listener) {
        ArrayList<WeakReference<Listener>> listeners = new ArrayList<WeakReference<Listener>>();
        for (WeakReference<Listener> wr : mListeners) {
            if (wr == null || wr.get() == null || wr.get() == listener) {
                continue;
            }
            listeners.add(wr);
        }
        mListeners = listeners;
    }

    public ContactItem getRecentContact() {
        return mNewsContact;
    }



    /**
     * Rejects null or an item whose title, teaser and url are all empty. A missing date becomes
     * the current time.
     */
    public void addNews(VNewsInfo newsInfo) {

        if (newsInfo == null || (TextUtils.isEmpty(newsInfo.title) && TextUtils.isEmpty(newsInfo.teaser) && TextUtils.isEmpty(newsInfo.url))) {
            Log.e(LOG_TAG, "news_view invalid newsInfo");
            return;
        }
        if (newsInfo.date == null) {
            newsInfo.date = new Date();
        }
        all_news.put(newsInfo.id, newsInfo);
        // The last id only grows, so adding an older item does not move it back.
        if (newsInfo.id > mLastNewsId) {
            mLastNewsId = newsInfo.id;
        }
        // While the news screen is active, new items count as read at once.
        if (mIsActive) {
            mLastReadNewsId = mLastNewsId;
        }



        for (WeakReference<Listener> wr : mListeners) {
            if (wr != null && wr.get() != null) {
                // Each listener gets its own freshly built history record.
                VHistoryRecord hr = getHistoryRecord(newsInfo);
                wr.get().onNewsReceived(hr);
            }
        }
        initNewsContact();
        initContactPage();
        updateRecentContact();
        // Cancels and re-posts notifications for every unread item, not just this one.
        notifyAboutNews();
    }

    public boolean isActive() {
        return mIsActive;
    }

    /**
     * Builds one system-icon notification per item; it needs mNewsContact to exist because its
     * nick is the sender and creator.
     */
    private void notifyAboutNews(VNewsInfo newsInfo) {
        VSystemIconCommand cmd = new VSystemIconCommand();
        cmd.vid = VCheckNews.VID;
        cmd.guid = String.valueOf(newsInfo.id);
        cmd.title = newsInfo.title;
        cmd.sender = mNewsContact.nick;
        cmd.time = new Date();
        cmd.code = 1;
        cmd.creator = mNewsContact.nick;
        cmd.content = newsInfo.title + " - " + newsInfo.teaser;
        NotificationController nc = NotificationController.getLastController().get();
        nc.addChatMessage(cmd);
    }

    /**
     * Returns early until the contact list has finished loading, and is called again from
     * dispatchCommand on the next news reply.
     */
    public void allNewsLoaded() {
        VContactList cl = VCContactList.getContactList();
        if (cl== null || !cl.isAllContactsLoaded()) {
            return;
        }

        // On first run the read id is set one below the lowest id, so every item counts as unread.
        // For example, ids 5, 7 and 9 give read 4 and last 9, leaving three unread.
        if (mLastReadNewsId == -1) {
            if (all_news.size() > 0) {
                mLastReadNewsId = all_news.firstKey() - 1;
            }
        }
        for (Integer item : all_news.keySet()) {
            if (mLastNewsId < item) {
                mLastNewsId = item;
            }
        }
        // The contact is built before notifyAboutNews because notifications read its nick.
        initNewsContact();
        initContactPage();
        notifyAboutNews();
        updateRecentContact();

        for (VNewsInfo ni: news) {
            addNews(ni);
        }

        // Registers this object with the contact list, when one exists in the store, so the News
        // contact can be shown there.
        if (VDataStore.getInstance().obtainObject(VContactList.class) != null) {
            VDataStore.getInstance().obtainObject(VContactList.class).addNews(this);
        }

    }

    private void notifyAboutNews() {
        NotificationController nc = NotificationController.getLastController().get();
        // Cancelling first keeps the loop below from adding duplicate notifications.
        nc.cancelNotifications(VCheckNews.VID);

        // While active, no notifications are posted; otherwise there is one per item with an id
        // above the read id.
        if (!mIsActive) {
            for (VNewsInfo item : all_news.values()) {
                if (item != null && item.id > mLastReadNewsId) {
                    notifyAboutNews(item);
                }
            }
        }
    }

    /**
     * Rebuilds the page from scratch, with records in ascending id order.
     */
    private void initContactPage() {
        mNewsContactPage = new VContactPage();
        mNewsContactPage.vid = VCheckNews.VID;
        mNewsContactPage.showShowHistoryButton = false;
        mNewsContactPage.records = new ArrayList<VHistoryRecord>();
        for (VNewsInfo newsInfo : all_news.values()) {
            mNewsContactPage.records.add(getHistoryRecord(newsInfo));
        }
    }

    /**
     * date is datetime truncated to local midnight through Calendar. content and text are built
     * the same way, joining the title, teaser and url with "<br/>" only between parts that are
     * present. For example, a title and url alone give [title, "<br/>", url].
     */
    private VHistoryRecord getHistoryRecord(VNewsInfo news_info) {
        VHistoryRecord hr = new VHistoryRecord();
        hr.type = VTypeRecord.NewsRecord;
        hr.datetime = news_info.date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(hr.datetime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        hr.date = calendar.getTime();
        hr.guid = String.valueOf(news_info.id);
        hr.news_info = news_info;
        hr.content = new ArrayList<VRecordContentItem>();
        if (!TextUtils.isEmpty(news_info.title)) {
            hr.content.add(new VRecordContentItem(news_info.title, VHistoryRecord.TYPE_CONTENT_TEXT));
        }
        if (!TextUtils.isEmpty(news_info.teaser)) {
            if (hr.content.size() > 0) {
                hr.content.add(new VRecordContentItem("<br/>",VHistoryRecord.TYPE_CONTENT_TEXT));
            }
            hr.content.add(new VRecordContentItem(news_info.teaser,VHistoryRecord.TYPE_CONTENT_TEXT));
        }
        if (!TextUtils.isEmpty(news_info.url)) {
            if (hr.content.size() > 0) {
                hr.content.add(new VRecordContentItem("<br/>",VHistoryRecord.TYPE_CONTENT_TEXT));
            }
            hr.content.add(new VRecordContentItem(news_info.url, VHistoryRecord.TYPE_CONTENT_TEXT));
        }

        // Day, full month name and year in the device locale.
        final SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        hr.date_dd_mm_y = format.format(hr.datetime);

        hr.incoming = true;
        hr.created_by = VCheckNews.VID;
        hr.receiver = VCheckNews.VID;
        // The news id acts as the event version, in the same scale as the contact's last_event_ver
        // and read_event_ver.
        hr.contact_event_version = news_info.id;
        hr.text = new ArrayList<VRecordContentItem>();
        if (!TextUtils.isEmpty(news_info.title)) {
            hr.text.add(new VRecordContentItem(news_info.title, VHistoryRecord.TYPE_CONTENT_TEXT));
        }
        if (!TextUtils.isEmpty(news_info.teaser)) {
            if (hr.text.size() > 0) {
                hr.text.add(new VRecordContentItem("<br/>",VHistoryRecord.TYPE_CONTENT_TEXT));
            }
            hr.text.add(new VRecordContentItem(news_info.teaser,VHistoryRecord.TYPE_CONTENT_TEXT));
        }
        if (!TextUtils.isEmpty(news_info.url)) {
            if (hr.text.size() > 0) {
                hr.text.add(new VRecordContentItem("<br/>",VHistoryRecord.TYPE_CONTENT_TEXT));
            }
            hr.text.add(new VRecordContentItem(news_info.url, VHistoryRecord.TYPE_CONTENT_TEXT));
        }

        return hr;
    }

    /**
     * The contact's event counters mirror the ids: last and rx seqnum take mLastNewsId, and read
     * and read seqnum take mLastReadNewsId. Its activity date and last record come from the newest
     * item when that id is present in the map. It ends by notifying listeners.
     */
    private void initNewsContact() {
        mNewsContact = new ContactItem();
        mNewsContact.hash = VCheckNews.VID;
        mNewsContact.is_news = true;
        mNewsContact.is_contact_hidden = false;
        mNewsContact.is_contact_visible = true;
        mNewsContact.vid = VCheckNews.VID;
        mNewsContact.login= VCheckNews.VID;
        mNewsContact.nick = App.sApp.get().getString(R.string.app_name) + " " + App.sApp.get().getString(R.string.news_title);
        mNewsContact.avatar_exists = false;
        mNewsContact.last_event_ver = mLastNewsId;
        mNewsContact.read_event_ver = mLastReadNewsId;
        mNewsContact.rx_event_seqnum = mNewsContact.last_event_ver;
        mNewsContact.rx_event_read_seqnum = mNewsContact.read_event_ver;
        updateNotifyCode();
        if (all_news.size() > 0) {
            VNewsInfo ni = all_news.get(mLastNewsId);
            if (ni != null) {
                mNewsContact.activity_date = ni.date;
                mNewsContact.last_history_rec = getHistoryRecord(ni);
            }
        }
        mNewsContact.is_contact_visible = true;
        mNewsContact.is_visible_in_recent = true;
        updateRecentContact();
    }

    /**
     * Unread is last seqnum minus read seqnum. For example, 9 - 4 = 5 gives code 1 when inactive,
     * while being active always gives 0.
     */
    private void updateNotifyCode() {
        if (!mIsActive && (mNewsContact.rx_event_seqnum - mNewsContact.rx_event_read_seqnum) > 0) {
            mNewsContact.notify_code = 1;
        } else {
            mNewsContact.notify_code = 0;
        }
    }

    public VContactPage getContactPage() {
        return mNewsContactPage;
    }

    /**
     * Returns null for an unknown id.
     */
    public VNewsInfo getNewsById(int newsId) {
        if (all_news.containsKey(newsId)) {
            return all_news.get(newsId);
        }
        return null;
    }

    @Override
    protected void construct(VProxyServiceCommand s) {

    }

    /**
     * A null context is ignored; the id reaches the activity as the int extra "news_id".
     */
    public static void showNews(Context context, int newsId) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra("news_id", newsId);

        context.startActivity(intent);
    }
}

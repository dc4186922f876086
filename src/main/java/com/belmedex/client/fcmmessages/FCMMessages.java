/*
 * Tracks, per profile and channel, the highest push sequence number that the matching contact has
 * not yet received, and keeps SyncNotificationsService bound while the current profile has any
 * such entry. A single background thread with its own Looper loads the stored entries from
 * FCMMessagesDatabase, passes them to the main thread, and then runs every database save and
 * delete posted to it, in order. Saves that arrive before that load finishes are buffered and
 * replayed once it lands. Callers report contact updates through handleContact and the end of
 * contact loading through onSyncEnd or allContactsLoaded. Entries the contact has caught up with
 * are removed, and the icon is recomputed by binding or unbinding the service.
 */
package com.belmedex.client.fcmmessages;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.belmedex.client.App;
import com.belmedex.client.Settings;
import com.belmedex.client.SyncNotificationsService;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VPushNotifications;
import com.belmedex.client.utils.core.VCContactList;

import java.util.ArrayList;
import java.util.HashMap;

public class FCMMessages extends Thread {
    /**
     * Not final: every constructor call rebuilds it, so all instances log under the tag built
     * last.
     */
    public static String LOG_TAG = "FCMMessages";
    /**
     * Set only by init.
     */
    private static FCMMessages sInstance;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; hideIcon needs it to end
     * the sync and unbind.
     */
    private SyncNotificationsService mBoundService;
    /**
     * Set when the bind is requested, not when the connection arrives, so a second showIcon during
     * a pending bind does not bind again.
     */
    private boolean mIsBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (isLogEnabled()) {
                Log.d(LOG_TAG, "onServiceConnected");
            }
            // The bind may have been requested while entries existed and completed after they were
            // cleared, so the state is checked again before the sync starts.
            mBoundService = ((SyncNotificationsService.LocalBinder) iBinder).getService();
            if (!canShowIcon()) {
                if (isLogEnabled()) {
                    Log.d(LOG_TAG, "onServiceConnected stopping ");
                }
                // mBoundService is set by now, so hideIcon ends the sync and unbinds instead of
                // only logging.
                hideIcon();
                return;
            }

            if (isLogEnabled()) {
                Log.d(LOG_TAG, "onServiceConnected onBeginSync");
            }

            mBoundService.onBeginSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (isLogEnabled()) {
                Log.d(LOG_TAG, "onServiceDisconnected");
            }
            // Clearing both lets the next showIcon bind afresh.
            mBoundService = null;
            mIsBound = false;
        }
    };

    /**
     * Main-thread handler; its only use here is cancelling pending posts of mShowIconRunnable in
     * updateIcon.
     */
    private Handler mShowIconHandler = new Handler(Looper.getMainLooper());
    private Runnable mShowIconRunnable = new Runnable() {
        @Override
        public void run() {
            if (canShowIcon()) {
                showIcon();
            } else {
                hideIcon();
            }
        }
    };

    /**
     * Saves received before the initial load finishes, replayed in arrival order by the
     * MessagesLoaded handler.
     */
    ArrayList<FCMSeqnumInfo> mNewMessages = new ArrayList<>();
    /**
     * Set on the main thread once stored entries are loaded; until then handleContact ignores
     * contacts and saveMessage only buffers.
     */
    private boolean mInicialized = false;
    /**
     * Once true, addMessage checks incoming entries against the contact list and each accepted
     * save runs checkAll; it is never reset to false.
     */
    private boolean mAllContactsLoaded = false;
    /**
     * profile -> channel (contact hash) -> pending entry, with at most one entry per channel,
     * holding the highest accepted seqnum.
     */
    private HashMap<String, HashMap<String, FCMSeqnumInfo>> mMessages = new HashMap<>();
    private Context mContext;
    /**
     * Bound to the worker thread's Looper; every database write goes through it, so writes run off
     * the main thread and in posting order.
     */
    private Handler mThreadMessagesHandler;
    /**
     * Profile whose entries drive the icon; checks read it at call time, so a change takes effect
     * at the next handleContact, checkAll or updateIcon.
     */
    private String mCurrentProfile;

    private FCMMessagesDatabase mFCMMessagesDatabase;
    /**
     * Receives the loaded map from the worker thread so that mMessages is replaced and marked
     * initialized on the main thread.
     */
    private Handler mMainLooperHandler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (isLogEnabled()) {
                Log.d(LOG_TAG, "handleMessage " + msg.what);
            }
            if (msg.what == What.MessagesLoaded.ordinal()) {
                HashMap<String, HashMap<String, FCMSeqnumInfo>> msgs = (HashMap<String, HashMap<String, FCMSeqnumInfo>>) msg.obj;
                // The loaded map replaces the current one as a whole.
                mMessages = msgs;
                mInicialized = true;
                // Replayed after mInicialized is set, so saveMessage applies them instead of
                // buffering them again.
                for (FCMSeqnumInfo info : mNewMessages) {
                    saveMessage(info);
                }

                if (isLogEnabled()) {
                    int channls = 0;
                    Log.d(LOG_TAG, "MessagesLoaded, profiles - " + mMessages.keySet());
                    for (HashMap<String, FCMSeqnumInfo> map : mMessages.values()) {
                        Log.d(LOG_TAG, "MessagesLoaded, channels - " + map.keySet());
                        channls += map.size();
                    }

                    Log.d(LOG_TAG, "MessagesLoaded, profiles - " + mMessages.size() + "; total - " + channls);
                }
            }
        }
    };

    /**
     * Returns null until init has run.
     */
    public static FCMMessages getInstance() {
        return sInstance;
    }

    /**
     * Creates the singleton and starts its worker thread; the database load then happens
     * asynchronously, so mInicialized may stay false for a while after this returns.
     */
    public static void init(Context context) {
        sInstance = new FCMMessages(context);
        sInstance.start();
    }

    public FCMMessages(Context context) {
        super();
        mContext = context;
        LOG_TAG = FCMMessages.class.getSimpleName() + "_";
        try {
            String type = "release";
            // Appends the first letter of the build type string and, via the index just after the
            // last dot, the first letter of the last package segment, giving FCMMessages_r_c.
            LOG_TAG += type.substring(0, 1) + "_";
            int index = "com.belmedex.client".lastIndexOf(".") + 1;
            LOG_TAG += "com.belmedex.client".substring(index, index + 1);
        } catch (Exception e) {
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed, and the result arrives later in mConnection.
     * If bindService throws, the exception is swallowed and mIsBound stays false.
     */
    void doBindService() {
        try {
            if (isLogEnabled()) {
                Log.d(LOG_TAG, "doBindService " + mIsBound);
            }
            if (mIsBound)
                return;
            App.sApp.get().bindService(new Intent(App.sApp.get(), SyncNotificationsService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * mIsBound is cleared here because Android does not call onServiceDisconnected for an explicit
     * unbind.
     */
    void doUnbindService() {
        try {
            if (mIsBound) {
                App.sApp.get().unbindService(mConnection);
                mIsBound = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Debug logging follows the fcm_log setting and is on by default while Settings has no
     * instance yet.
     */
    private boolean isLogEnabled() {
        Settings settings = Settings.getInstance();
        if (settings != null)
            return settings.getBoolean("fcm_log", false);
        return true;
    }

    @Override
    @SuppressLint("HandlerLeak")
    public void run() {
        if (isLogEnabled()) {
            Log.d(LOG_TAG, "run " + mContext.getExternalCacheDir());
        }
        // Everything from here to Looper.loop, including the database read, runs on this
        // background thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Gives this thread a Looper so that mThreadMessagesHandler can be bound to it.
        Looper.prepare();

        mFCMMessagesDatabase = new FCMMessagesDatabase(mContext);
        HashMap<String, HashMap<String, FCMSeqnumInfo>> msgs = mFCMMessagesDatabase.getMessages();

        // This handler is assigned before the load is posted, so the saves replayed in
        // MessagesLoaded, and the deletes of their recheck, find it.
        mThreadMessagesHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                FCMMessages.this.handleMessage(msg);
            }
        };
        // The loaded map travels as msg.obj and is adopted on the main thread by
        // mMainLooperHandler.
        mMainLooperHandler.obtainMessage(What.MessagesLoaded.ordinal(), msgs).sendToTarget();
        // Blocks here handling SaveMessage and DeleteMessage until the Looper quits, and only then
        // logs.
        Looper.loop();
        if (isLogEnabled()) {
            Log.d(LOG_TAG, "after loop");
        }
    }

    /**
     * Only records the profile; the icon is not recomputed until the next checkAll, or a
     * handleContact call with updateIcon true.
     */
    public void updateCurrentProfile(String profile) {
        if (isLogEnabled()) {
            Log.d(LOG_TAG, "updateCurrentProfile " + profile);
        }
        mCurrentProfile = profile;
    }

    /**
     * Drops the current profile's entry for this contact once the contact's rx_event_seqnum has
     * caught up. Example: pending seqnum 7 with rx_event_seqnum 5 keeps the entry, and when
     * updateIcon is false it logs that messages are still awaited; rx_event_seqnum 7 or more
     * removes the entry from memory and from the database.
     */
    public void handleContact(VContactList.ContactItem contact, boolean updateIcon) {
        if (contact == null) {
            if (isLogEnabled()) {
                Log.d(LOG_TAG, "contact == null");
            }
            return;
        }

        // Before the stored entries load there is nothing to match, so nothing is removed.
        if (!mInicialized) {
            if (isLogEnabled()) {
                Log.d(LOG_TAG, "!mInicialized" + " handleContact " + contact.hash);
            }
            return;
        }

        if (!mMessages.containsKey(mCurrentProfile) || mMessages.get(mCurrentProfile) == null) {
            return;
        }

        if (mMessages.get(mCurrentProfile).containsKey(contact.hash)) {
            FCMSeqnumInfo info = mMessages.get(mCurrentProfile).get(contact.hash);
            if (isLogEnabled()) {
                Log.e(LOG_TAG, "handleContact seqnum " + info.seqnum + " <> rx_event_seqnum " + contact.rx_event_seqnum + ", tx_event_seqnum - " + contact.tx_event_seqnum);
            }

            if (info.seqnum > contact.rx_event_seqnum) {
                // checkAll passes false, so the waiting line is reported during a full check
                // rather than on each single contact update.
                if (!updateIcon) {
                    String log = "waiting for new messages from '" + contact.formatNickName() + "'" + " fcm seqnum - " + info.seqnum + "; rx_event_seqnum - " + contact.rx_event_seqnum;
                    VPushNotifications.onNewFCMMessagesLogLine(log);
                    if (isLogEnabled()) {
                        Log.e(LOG_TAG, log);
                    }
                }
                return;
            }

            // The entry is keyed by its channel, which equals contact.hash because the lookup
            // above found it.
            mMessages.get(mCurrentProfile).remove(info.channel);
            deleteMessage(info);
            // Callers that check many contacts pass false and update the icon once afterwards.
            if (updateIcon) {
                updateIcon();
            }
        }
    }

    /**
     * Applies the icon state now, and first cancels any posted mShowIconRunnable so that a stale
     * run cannot reverse it.
     */
    private void updateIcon() {
        boolean show = canShowIcon();
        if (isLogEnabled()) {
            Log.e(LOG_TAG, "updateIcon " + show);
        }
        mShowIconHandler.removeCallbacks(mShowIconRunnable);
        if (show) {
            mShowIconRunnable.run();
        } else {
            hideIcon();
        }
    }

    /**
     * True only when the current profile has at least one pending entry.
     */
    private boolean canShowIcon() {
        if (mMessages.containsKey(mCurrentProfile)) {
            if (isLogEnabled()) {
                Log.d(LOG_TAG, "canShowIcon " + mMessages.get(mCurrentProfile).keySet());
            }
        }

        return mMessages.containsKey(mCurrentProfile) && mMessages.get(mCurrentProfile) != null && mMessages.get(mCurrentProfile).size() > 0;
    }

    /**
     * With no connected service nothing is ended here; a bind still in progress is settled by the
     * recheck in onServiceConnected.
     */
    private void hideIcon() {
        if (isLogEnabled()) {
            Log.d(LOG_TAG, "hideIcon");
        }
        if (mBoundService != null) {
            mBoundService.onEndOfSync();
            doUnbindService();
        } else {
            if (isLogEnabled()) {
                Log.d(LOG_TAG, "mBoundService is null");
            }
        }
    }

    /**
     * Binding is the whole effect; the sync starts in onServiceConnected when the connection
     * arrives.
     */
    private void showIcon() {
        doBindService();
    }

    public void onSyncEnd() {
        if (isLogEnabled()) {
            Log.d(LOG_TAG, "onSyncEnd");
        }
        mAllContactsLoaded = true;
        checkAll();
    }

    /**
     * Does the same as onSyncEnd: marks contacts as loaded and runs a full check.
     */
    public void allContactsLoaded() {
        if (isLogEnabled()) {
            Log.d(LOG_TAG, "allContactsLoaded");
        }
        mAllContactsLoaded = true;
        checkAll();
    }

    /**
     * Reconciles every pending entry of the current profile with the contact list, then updates
     * the icon once. It does nothing until contacts are loaded, and a missing profile map only
     * hides the icon.
     */
    private void checkAll() {
        if (!mAllContactsLoaded)
            return;

        if (!mMessages.containsKey(mCurrentProfile)) {
            if (isLogEnabled()) {
                Log.d(LOG_TAG, "checkAll hideIcon");
            }
            hideIcon();
            return;
        } else {
            if (isLogEnabled()) {
                Log.d(LOG_TAG, "checkAll " + mMessages.get(mCurrentProfile).keySet());
            }
        }

        HashMap<String, FCMSeqnumInfo> messages = mMessages.get(mCurrentProfile);
        // iterate over a copy: entries are removed from the map inside the loop
        for (FCMSeqnumInfo info : new ArrayList<>(messages.values())) {
            VContactList.ContactItem contact = VCContactList.getContactByHash(info.channel);
            // An entry whose channel matches no contact could never be cleared by handleContact,
            // so it is dropped from memory and from the database.
            if (contact == null) {
                Log.e(LOG_TAG, "contact not found " + info.channel);
                messages.remove(info.channel);
                deleteMessage(info);
                continue;
            }
            // Passing false leaves the icon to the single update after the loop.
            handleContact(contact, false);
        }
        updateIcon();
    }

    /**
     * Ordinals serve as Message.what for both handlers; the main handler acts only on
     * MessagesLoaded and the worker only on the other two.
     */
    enum What {
        SaveMessage,
        DeleteMessage,
        MessagesLoaded
    }

    /**
     * Queued on the worker thread, so it runs after any save posted earlier for the same channel.
     */
    private void deleteMessage(FCMSeqnumInfo info) {
        mThreadMessagesHandler.obtainMessage(What.DeleteMessage.ordinal(), info).sendToTarget();
    }

    /**
     * Runs on the worker thread, one message at a time in posting order; it performs every
     * database write.
     */
    private void handleMessage(Message msg) {
        if (isLogEnabled()) {
            Log.d(LOG_TAG, "handleMessage");
        }
        if (isLogEnabled()) {
            Log.d(LOG_TAG, "handleMessage " + msg.what);
        }
        if (msg.what == What.SaveMessage.ordinal()) {
            FCMSeqnumInfo info = (FCMSeqnumInfo) msg.obj;
            mFCMMessagesDatabase.saveMessage(info);
        } else if (msg.what == What.DeleteMessage.ordinal()) {
            FCMSeqnumInfo info = (FCMSeqnumInfo) msg.obj;
            mFCMMessagesDatabase.deleteChannelFromProfile(info);
        }
    }

    /**
     * Stores an entry only if it is newer than the stored one for its profile and channel and,
     * once contacts are loaded, only if the contact has not already received it. Example: with
     * stored 4, an incoming 6 and rx_event_seqnum 5 replace it with 6; with rx_event_seqnum 6 the
     * entry is rejected and 4 stays; an incoming 4 is rejected as not newer. Returns whether it
     * was stored.
     */
    private boolean addMessage(FCMSeqnumInfo message) {
        if (!mMessages.containsKey(message.profile)) {
            // The profile map is created even when the entry is then rejected, so an empty map can
            // remain; canShowIcon treats it as nothing pending.
            mMessages.put(message.profile, new HashMap<String, FCMSeqnumInfo>());
        }

        FCMSeqnumInfo info = null;
        if (mMessages.get(message.profile).containsKey(message.channel)) {
            info = mMessages.get(message.profile).get(message.channel);
        }

        boolean show = true;
        if (info == null || info.seqnum < message.seqnum) {
            if (mAllContactsLoaded) {
                VContactList.ContactItem contact = VCContactList.getContactByHash(message.channel);
                if (contact != null && contact.rx_event_seqnum >= message.seqnum) {
                    show = false;
                    if (isLogEnabled()) {
                        Log.e(LOG_TAG, "addMessage cancelled");
                    }
                }
            }

            if (show) {
                mMessages.get(message.profile).put(message.channel, message);
            }
        } else {
            show = false;
        }

        if (isLogEnabled()) {
            Log.d(LOG_TAG, "addMessage " + show);
        }

        return show;
    }

    /**
     * Before initialisation the entry is only buffered. Afterwards an accepted entry is persisted
     * on the worker thread and, if contacts are loaded, checkAll runs, which may remove the entry
     * at once and updates the icon.
     */
    public void saveMessage(FCMSeqnumInfo info) {
        if (!mInicialized) {
            Log.e(LOG_TAG, "!mInicialized");
            mNewMessages.add(info);
            return;
        }

        if (addMessage(info)) {
            if (mThreadMessagesHandler != null) {
                if (isLogEnabled()) {
                    Log.d(LOG_TAG, "saveMessage " + info.seqnum + " " + info.profile + " " + info.channel);
                }
                mThreadMessagesHandler.obtainMessage(What.SaveMessage.ordinal(), info).sendToTarget();
            } else {
                Log.e(LOG_TAG, "invalid thread messages handler");
            }

            if (mAllContactsLoaded) {
                checkAll();
            }
        }
    }
}

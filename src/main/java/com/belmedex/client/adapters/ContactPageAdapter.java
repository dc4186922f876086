package com.belmedex.client.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VPasswordManager;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.views.custom.chat.ChatFileView;
import com.belmedex.client.views.custom.chat.ChatFilesView;
import com.belmedex.client.views.custom.chat.ChatImageView;
import com.belmedex.client.views.custom.chat.ChatTypingView;
import com.belmedex.client.views.custom.chat.ChatView;
import com.belmedex.client.views.custom.chat.ChatViewFactory;
import com.belmedex.client.views.custom.chat.bchat.BChat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Chat and history record list. Adapter positions are one ahead of record indexes: position 0 is
 * a leading item (in a chat: the load progress or the "history" button), positions 1..n are the
 * records shown and the last position is a trailing item (the typing line), unless hideFooter was
 * called. Each record is drawn by the chat view that the ChatViewFactory builds for its type.
 *
 * The records shown are the records set, without deleted ones unless setCanShowDeleted(true), and
 * in a chat with an "unread records" marker record before the first record that arrived after the
 * contact's read event version (captured from the contact list when the chat opens, or restored
 * by the caller through mContactReadEventVer / mContactLastEventVer).
 */
public class ContactPageAdapter extends RecyclerView.Adapter<ContactPageAdapter.ViewHolder> {

    /**
     * Actions of the chat rows, implemented by the screen that shows the list.
     */
    public interface ContactPageAdapterListener {
        void showNews(int newsId);

        void openUrl(String url);

        void copyToClipboard(String text);

        void addPasswordRecord(VPasswordManager.Record record);

        void forwardFile(String fileName, String recordGuid, String serverId);

        void onForumOpen(String vid, String id, String key, String name);

        void avatarClicked(String vid);

        void forwardAllClickListener(String recordGuid);

        void onRecordClicked(VHistoryRecord record);

        void requestAuthorisationClicked(VHistoryRecord record);

        void loadMore();

        void resendClicked(VHistoryRecord record);

        void showHistory();

        void askClickListener(String recordGuid, int answer);

        void authClickListener(String recordGuid, int auth);

        void downloadClickListener(String fileGuid, String fsManagerForEncryptedGuid, String serverId, boolean downloadAll);

        void pauseDownloadClickListener(String fileGuid, String fsManagerForEncryptedGuid, String serverId);

        void continueDownloadClickListener(String fileGuid, String fsManagerForEncryptedGuid, String serverId);

        void cancelDownloadClickListener(String fileGuid, String fsManagerForEncryptedGuid, String serverId);

        void callClickListener(String recordGuid, int commandCode);

        void onFileSend(String serverId, String path, String recordGuid, boolean wasEncrypted);

        void onFileSaveToGallery(String serverId, String path, String recordGuid, boolean wasEncrypted);

        void onFileRemove(String path, String recordGuid);

        void onFileSaveAs(String serverId, String path, String recordGuid, boolean wasEncrypted);

        void onForumJoin(String vid, String id, String key, String name);

        void showPasswordContextMenu(VHistoryRecord record);

        void showFileContextMenu(String recordGuid, String path, String serverId, boolean wasEncrypted, boolean imageForGallery);

        void handleLink(String url);

        void handleSelfProtocolLink(String url);

        void handleVMLink(String url);

        void fileClickListener(VHistoryRecord record, String creatorFsGuid, String path, String recordGuid, String creatorFsId, boolean wasEncrypted);
    }

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    /**
     * Record view types start here: (kind << 1 | useAvatars) + VIEW_TYPE_RECORD, so a change of the
     * avatar mode builds new views instead of reusing ones made for the other mode.
     */
    private static final int VIEW_TYPE_RECORD = 2;

    private static final int KIND_SMS = 0;
    private static final int KIND_ASK = 1;
    private static final int KIND_AUTH = 2;
    private static final int KIND_GROUP_CHAT_AUTH = 3;
    private static final int KIND_CALL = 4;
    private static final int KIND_TASK = 5;
    private static final int KIND_FILE = 6;
    private static final int KIND_FILES = 7;
    private static final int KIND_IMAGE = 8;
    private static final int KIND_GROUP_CHAT = 9;
    private static final int KIND_NOTE = 10;
    private static final int KIND_PASSWORD = 11;
    private static final int KIND_UNREAD = 12;
    private static final int KIND_NEWS = 13;

    /**
     * Event versions of the contact when the chat was opened; -1 until the first setData takes
     * them from the contact list. Callers save and restore them across recreation.
     */
    public int mContactReadEventVer = -1;
    public int mContactLastEventVer = -1;

    private final Context mContext;
    private final String mVid;
    private boolean mIsGroupChat;
    /**
     * History pages and the record info screen: no load-more/history button, no unread marker and
     * no typing line.
     */
    private final boolean mIsHistoryMode;
    private boolean mIsAllHistory;
    private boolean mShowLogins;
    private boolean mCanShowDeleted = true;
    private boolean mShowFooter = true;
    private boolean mCabMode;
    private boolean mLoading;
    private boolean mLoadMorePending;
    private boolean mTyping;
    private String mTypingText = "";

    private final ChatViewFactory mChatViewFactory;
    private ImageLoader mImageLoader;
    private ImageLoader mChatAvatarLoader;
    private ContactPageAdapterListener mListener;

    /**
     * Every record set, in order; mItems is what is shown.
     */
    private ArrayList<VHistoryRecord> mRecords = new ArrayList<>();
    private final ArrayList<VHistoryRecord> mItems = new ArrayList<>();
    private int mUnreadMarkerIndex = -1;
    private final LinkedHashMap<String, VHistoryRecord> mSelected = new LinkedHashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ContactPageAdapter(Context context, String vid, boolean isGroupChat, boolean isHistoryMode,
                              boolean isAllHistory, boolean oldSchoolChatStyle) {
        mContext = context;
        mVid = vid;
        mIsGroupChat = isGroupChat;
        mIsHistoryMode = isHistoryMode;
        mIsAllHistory = isAllHistory;
        mChatViewFactory = createChatViewFactory(oldSchoolChatStyle);
    }

    /**
     * The old-school style is the bubble chat (BChat); the plain text style would be the tchat
     * views, which have no factory yet, so both styles use BChat for now.
     */
    private static ChatViewFactory createChatViewFactory(boolean oldSchoolChatStyle) {
        return new BChat();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar mProgressBar;
        final TextView mHistoryButton;

        ViewHolder(View itemView) {
            super(itemView);
            mProgressBar = null;
            mHistoryButton = null;
        }

        ViewHolder(View itemView, ProgressBar progressBar, TextView historyButton) {
            super(itemView);
            mProgressBar = progressBar;
            mHistoryButton = historyButton;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Settings

    public void setListener(ContactPageAdapterListener listener) {
        mListener = listener;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
        notifyDataSetChanged();
    }

    public void setChatAvatarLoader(ImageLoader chatAvatarLoader) {
        mChatAvatarLoader = chatAvatarLoader;
        notifyDataSetChanged();
    }

    public void setIsGroupChat(boolean isGroupChat) {
        if (mIsGroupChat != isGroupChat) {
            mIsGroupChat = isGroupChat;
            notifyDataSetChanged();
        }
    }

    public void setIsAllHistory(boolean isAllHistory) {
        if (mIsAllHistory != isAllHistory) {
            mIsAllHistory = isAllHistory;
            notifyDataSetChanged();
        }
    }

    public void setShowLogins(boolean showLogins) {
        if (mShowLogins != showLogins) {
            mShowLogins = showLogins;
            notifyDataSetChanged();
        }
    }

    /**
     * Deleted records are left out of the list unless this is true.
     */
    public void setCanShowDeleted(boolean canShowDeleted) {
        if (mCanShowDeleted != canShowDeleted) {
            mCanShowDeleted = canShowDeleted;
            rebuildItems();
            notifyDataSetChanged();
        }
    }

    public void hideFooter() {
        if (mShowFooter) {
            mShowFooter = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Selection mode: a tap on a row toggles it (the host handles the taps), and back leaves the
     * mode first.
     */
    public void setCabMode(boolean cabMode) {
        mCabMode = cabMode;
    }

    public boolean isEditingMode() {
        return mCabMode;
    }

    /**
     * While loading, the leading item shows a progress bar. A load-more that the leading item asked
     * for during a load is requested once the load ends, unless ignorePending is set.
     */
    public void setLoading(boolean isLoading, boolean ignorePending) {
        mLoading = isLoading;
        boolean requestMore = !isLoading && mLoadMorePending && !ignorePending;
        if (!isLoading) {
            mLoadMorePending = false;
        }
        notifyItemChanged(0);
        if (requestMore) {
            postLoadMore();
        }
    }

    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Shows or hides the typing line at the end of a chat.
     */
    public void setTyping(boolean typing, String text) {
        String newText = text != null ? text : "";
        if (mTyping != typing || !mTypingText.equals(newText)) {
            mTyping = typing;
            mTypingText = newText;
            if (mShowFooter) {
                notifyItemChanged(getItemCount() - 1);
            }
        }
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
        mImageLoader = null;
        mChatAvatarLoader = null;
        mRecords = new ArrayList<>();
        mItems.clear();
        mSelected.clear();
    }

    // ---------------------------------------------------------------------------------------
    // Data

    /**
     * Replaces every record; null empties the list. In a chat the first call captures the
     * contact's event versions for the unread marker unless they were set before.
     */
    public void setData(ArrayList<VHistoryRecord> records) {
        mRecords = records != null ? new ArrayList<>(records) : new ArrayList<VHistoryRecord>();
        captureEventVersions();
        prepareRecords(mRecords);
        rebuildItems();
        notifyDataSetChanged();
    }

    /**
     * Older records loaded on top.
     */
    public void prepend(ArrayList<VHistoryRecord> records) {
        if (records == null || records.isEmpty())
            return;
        ArrayList<VHistoryRecord> newRecords = new ArrayList<>();
        for (VHistoryRecord record : records) {
            if (record != null && indexOfRecord(mRecords, record.guid) < 0) {
                newRecords.add(record);
            }
        }
        prepareRecords(newRecords);
        mRecords.addAll(0, newRecords);
        rebuildItems();
        notifyDataSetChanged();
    }

    /**
     * A new record at the end; a record whose guid is already there is updated instead.
     */
    public void addRecord(VHistoryRecord record) {
        if (record == null)
            return;
        if (indexOfRecord(mRecords, record.guid) >= 0) {
            updateRecord(record);
            return;
        }
        prepareRecord(record);
        mRecords.add(record);
        rebuildItems();
        notifyDataSetChanged();
    }

    public void updateRecord(VHistoryRecord record) {
        if (record == null)
            return;
        int index = indexOfRecord(mRecords, record.guid);
        if (index < 0)
            return;
        prepareRecord(record);
        mRecords.set(index, record);
        if (mSelected.containsKey(record.guid)) {
            mSelected.put(record.guid, record);
        }
        rebuildItems();
        notifyDataSetChanged();
    }

    public void updateRecordsFlags(ArrayList<VHistoryRecord.VRecordFlagsInfo> recordsFlags) {
        if (recordsFlags == null)
            return;
        for (VHistoryRecord.VRecordFlagsInfo flags : recordsFlags) {
            if (flags == null)
                continue;
            int index = indexOfRecord(mItems, flags.guid);
            if (index >= 0) {
                mItems.get(index).updateReadFlags(flags);
                notifyItemChanged(index + 1);
            }
        }
    }

    /**
     * Stores the decrypted copy of a file of a record and redraws that record.
     */
    public void fileDecrypted(String historyRecordGuid, String fileGuid, String decryptedFile) {
        int index = indexOfRecord(mItems, historyRecordGuid);
        if (index < 0)
            return;
        VHistoryRecord record = mItems.get(index);
        if (record.files != null) {
            for (VHistoryRecord.VFileTransferRecord file : record.files) {
                if (file != null && file.fsItem != null && file.fsItem.guid != null && file.fsItem.guid.equals(fileGuid)) {
                    file.fsItem.decrypted_file = decryptedFile;
                }
            }
        }
        notifyItemChanged(index + 1);
    }

    /**
     * Stores the content preview file that the core saved for a file of a record and redraws it.
     */
    public void contentPreviewLoaded(String recordGuid, String creatorFsGuid, String fileName) {
        int index = indexOfRecord(mItems, recordGuid);
        if (index < 0)
            return;
        VHistoryRecord record = mItems.get(index);
        if (record.files != null) {
            for (VHistoryRecord.VFileTransferRecord file : record.files) {
                if (file != null && creatorFsGuid != null && creatorFsGuid.equals(file.creatorFsGuid)) {
                    file.content_preview_file = fileName;
                    file.content_preview_status = VHistoryRecord.ContentPreviewStatus.LOADED;
                }
            }
        }
        notifyItemChanged(index + 1);
    }

    public VHistoryRecord getRecordByGuid(String guid) {
        int index = indexOfRecord(mRecords, guid);
        return index >= 0 ? mRecords.get(index) : null;
    }

    /**
     * Record index = adapter position - 1; null outside the records.
     */
    public VHistoryRecord getRecordByIndex(int index) {
        if (index < 0 || index >= mItems.size())
            return null;
        return mItems.get(index);
    }

    public int getRecordIndexByGuid(String guid) {
        return indexOfRecord(mItems, guid);
    }

    /**
     * The record at an adapter position, or null for the leading and trailing items.
     */
    public Object getItem(int position) {
        return getRecordByIndex(position - 1);
    }

    public VHistoryRecord getLastRecord() {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).type != VHistoryRecord.VTypeRecord.UnreadRecordsTitle)
                return mItems.get(i);
        }
        return null;
    }

    public String getLastGuid() {
        VHistoryRecord record = getLastRecord();
        return record != null ? record.guid : null;
    }

    /**
     * Adapter position of the unread marker, or -1 when there is none.
     */
    public int unreadMessagesIndex() {
        return mUnreadMarkerIndex >= 0 ? mUnreadMarkerIndex + 1 : -1;
    }

    // ---------------------------------------------------------------------------------------
    // Selection

    /**
     * Toggles the record at an adapter position; the leading/trailing items and the unread marker
     * are not selectable.
     */
    public void toggleSelection(int position) {
        VHistoryRecord record = getRecordByIndex(position - 1);
        if (record == null || record.guid == null || record.type == VHistoryRecord.VTypeRecord.UnreadRecordsTitle)
            return;
        if (mSelected.containsKey(record.guid)) {
            mSelected.remove(record.guid);
        } else {
            mSelected.put(record.guid, record);
        }
        notifyItemChanged(position);
    }

    public void clearSelections() {
        mSelected.clear();
        mCabMode = false;
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return mSelected.size();
    }

    /**
     * Selected records in the order they are shown.
     */
    public Collection<VHistoryRecord> getSelectedRecords() {
        ArrayList<VHistoryRecord> records = new ArrayList<>();
        for (VHistoryRecord record : mItems) {
            if (record.guid != null && mSelected.containsKey(record.guid)) {
                records.add(record);
            }
        }
        return records;
    }

    // ---------------------------------------------------------------------------------------
    // Text

    /**
     * Formats record.date as kept in VHistoryRecord.date_dd_mm_y.
     */
    public static String dateToString(Date date) {
        if (date == null)
            return null;
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(date);
    }

    public static String dateTimeToString(Date date) {
        if (date == null)
            return "";
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * Plain text of a record for the clipboard and quotes. With withHeader the text is preceded by
     * "[date time] sender:", as when several records are copied together.
     */
    public String recordToText(Context context, VHistoryRecord record, boolean withHeader) {
        if (record == null)
            return "";
        String text = record.getClearTextContent(context);
        if (text == null || text.length() == 0) {
            text = record.getTitle(context);
        }
        if (text == null)
            text = "";
        if (!withHeader)
            return text;
        return "[" + dateTimeToString(record.datetime) + "] " + senderName(record) + ": " + text;
    }

    private static String senderName(VHistoryRecord record) {
        if (!record.incoming) {
            VAccount account = VDataStore.getInstance() != null ? VDataStore.getInstance().obtainObject(VAccount.class) : null;
            if (account != null && account.nickname != null && account.nickname.length() > 0)
                return account.nickname;
        }
        VContactList.ContactItem contact = record.created_by != null ? VCContactList.getContact(record.created_by) : null;
        if (contact != null)
            return contact.formatNickName();
        return record.created_by != null ? record.created_by : "";
    }

    // ---------------------------------------------------------------------------------------
    // RecyclerView.Adapter

    @Override
    public int getItemCount() {
        return mItems.size() + 1 + (mShowFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return VIEW_TYPE_HEADER;
        VHistoryRecord record = getRecordByIndex(position - 1);
        if (record == null)
            return VIEW_TYPE_FOOTER;
        return VIEW_TYPE_RECORD + ((kindOf(record) << 1) | (useAvatars() ? 1 : 0));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType == VIEW_TYPE_HEADER) {
            FrameLayout layout = new FrameLayout(context);
            layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ProgressBar progressBar = new ProgressBar(context);
            layout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            TextView historyButton = new TextView(context);
            historyButton.setText(R.string.history);
            historyButton.setGravity(Gravity.CENTER);
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            historyButton.setPadding(padding, padding, padding, padding);
            layout.addView(historyButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            historyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.showHistory();
                }
            });
            return new ViewHolder(layout, progressBar, historyButton);
        }
        if (viewType == VIEW_TYPE_FOOTER) {
            View view = (View) mChatViewFactory.getChatTypingView(context);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ViewHolder(view);
        }
        int code = viewType - VIEW_TYPE_RECORD;
        View view = (View) createChatView(context, code >> 1, (code & 1) != 0);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType == VIEW_TYPE_HEADER) {
            bindHeader(holder);
            return;
        }
        if (viewType == VIEW_TYPE_FOOTER) {
            ChatTypingView typingView = (ChatTypingView) holder.itemView;
            boolean visible = mTyping && !mIsHistoryMode;
            typingView.setText(!visible || mTypingText.length() == 0, visible ? mTypingText : "");
            // A hidden typing line takes no room but its one pixel (BChatTypingView).
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            lp.height = visible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            holder.itemView.setLayoutParams(lp);
            holder.itemView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        int index = position - 1;
        VHistoryRecord record = mItems.get(index);
        VHistoryRecord previous = previousRecord(index);

        boolean withDate = previous == null || record.date_dd_mm_y == null || !record.date_dd_mm_y.equals(previous.date_dd_mm_y);
        boolean sameGroup = !withDate && mChatViewFactory.isSameGroup(record, previous);
        boolean withNames = !sameGroup;
        boolean useAvatars = useAvatars();

        int kind = (viewType - VIEW_TYPE_RECORD) >> 1;
        ChatView chatView = (ChatView) holder.itemView;
        switch (kind) {
            case KIND_FILE:
                ((ChatFileView) chatView).bind(mListener, sameGroup, withDate, withNames, useAvatars, mIsAllHistory, mShowLogins,
                        record, firstFile(record));
                break;
            case KIND_IMAGE:
                ((ChatImageView) chatView).bind(mListener, sameGroup, withDate, withNames, useAvatars, mIsAllHistory, mShowLogins,
                        record, mImageLoader, mVid, firstFile(record));
                break;
            case KIND_FILES:
                ((ChatFilesView) chatView).bind(mListener, sameGroup, withDate, withNames, useAvatars, mIsAllHistory, mShowLogins,
                        record, mImageLoader, mVid);
                break;
            default:
                chatView.bind(mListener, sameGroup, withDate, withNames, useAvatars, mIsAllHistory, mShowLogins, record);
                break;
        }
        chatView.setChatViewSelected(record.guid != null && mSelected.containsKey(record.guid));
    }

    /**
     * In a chat the leading item offers the history button when the contact page asks for it,
     * shows progress while loading, and otherwise, once scrolled into view, asks for older records.
     */
    private void bindHeader(ViewHolder holder) {
        if (mIsHistoryMode) {
            holder.mProgressBar.setVisibility(View.GONE);
            holder.mHistoryButton.setVisibility(View.GONE);
            return;
        }
        VContactPage page = mVid != null && VDataStore.getInstance() != null ?
                VDataStore.getInstance().obtainObject(VContactPage.class, mVid) : null;
        boolean showHistoryButton = page != null && page.showShowHistoryButton;
        holder.mHistoryButton.setVisibility(showHistoryButton && !mLoading ? View.VISIBLE : View.GONE);
        holder.mProgressBar.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        if (!showHistoryButton && !mItems.isEmpty()) {
            if (mLoading) {
                mLoadMorePending = true;
            } else {
                postLoadMore();
            }
        }
    }

    /**
     * Posted, because the list must not change while it is being laid out.
     */
    private void postLoadMore() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.loadMore();
            }
        });
    }

    private ChatView createChatView(Context context, int kind, boolean useAvatars) {
        switch (kind) {
            case KIND_ASK:
                return mChatViewFactory.getChatAskView(context, useAvatars, mChatAvatarLoader);
            case KIND_AUTH:
                return mChatViewFactory.getChatAuthView(context, useAvatars, mChatAvatarLoader);
            case KIND_GROUP_CHAT_AUTH:
                return mChatViewFactory.getGroupChatAuthView(context);
            case KIND_CALL:
                return mChatViewFactory.getChatCallView(context, useAvatars, mChatAvatarLoader);
            case KIND_TASK:
                return mChatViewFactory.getChatTaskView(context, useAvatars, mChatAvatarLoader);
            case KIND_FILE:
                return mChatViewFactory.getChatFileView(context, useAvatars, mChatAvatarLoader);
            case KIND_FILES:
                return mChatViewFactory.getChatFilesView(context, useAvatars, mChatAvatarLoader);
            case KIND_IMAGE:
                return mChatViewFactory.getChatImageView(context, useAvatars, mChatAvatarLoader);
            case KIND_GROUP_CHAT:
                return mChatViewFactory.getChatGroupChatView(context, useAvatars, mChatAvatarLoader);
            case KIND_NOTE:
                return mChatViewFactory.getChatNoteView(context, useAvatars, mChatAvatarLoader);
            case KIND_PASSWORD:
                return mChatViewFactory.getChatPasswordView(context, useAvatars, mChatAvatarLoader);
            case KIND_UNREAD:
                return mChatViewFactory.getChatUnreadRecordsView(context);
            case KIND_NEWS:
                return mChatViewFactory.getChatNewsView(context, useAvatars, mChatAvatarLoader);
            case KIND_SMS:
            default:
                return mChatViewFactory.getChatSmsView(context, useAvatars, mChatAvatarLoader);
        }
    }

    /**
     * One file with a picture to show is drawn as an image, one other file as a file row, and
     * several files as a file list.
     */
    private static int kindOf(VHistoryRecord record) {
        if (record.type == null)
            return KIND_SMS;
        switch (record.type) {
            case VAskRecord:
                return KIND_ASK;
            case VAuthRecord:
                return record.receiver_is_group_chat ? KIND_GROUP_CHAT_AUTH : KIND_AUTH;
            case VCallRecord:
                return KIND_CALL;
            case VTaskEventRecord:
            case VTaskRecord:
            case VReminderRecord:
                return KIND_TASK;
            case VFileRecord:
                if (record.files != null && record.files.size() > 1)
                    return KIND_FILES;
                VHistoryRecord.VFileTransferRecord file = firstFile(record);
                return file != null && file.fsItemWithContentPreview ? KIND_IMAGE : KIND_FILE;
            case VForumInvitationRecord:
                return KIND_GROUP_CHAT;
            case VMemoryRecord:
                return KIND_NOTE;
            case VPasswordRecord:
                return KIND_PASSWORD;
            case UnreadRecordsTitle:
                return KIND_UNREAD;
            case NewsRecord:
                return KIND_NEWS;
            case VSmsRecord:
            default:
                return KIND_SMS;
        }
    }

    private static VHistoryRecord.VFileTransferRecord firstFile(VHistoryRecord record) {
        return record.files != null && !record.files.isEmpty() ? record.files.get(0) : null;
    }

    private boolean useAvatars() {
        return mIsGroupChat || mIsAllHistory;
    }

    /**
     * The record shown before index, skipping the unread marker.
     */
    private VHistoryRecord previousRecord(int index) {
        for (int i = index - 1; i >= 0; i--) {
            VHistoryRecord record = mItems.get(i);
            if (record.type != VHistoryRecord.VTypeRecord.UnreadRecordsTitle)
                return record;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private void captureEventVersions() {
        if (mIsHistoryMode || mContactReadEventVer >= 0 || mVid == null)
            return;
        VContactList.ContactItem contact = VCContactList.getContact(mVid);
        if (contact != null) {
            mContactReadEventVer = contact.read_event_ver;
            mContactLastEventVer = contact.last_event_ver;
        }
    }

    private static void prepareRecords(ArrayList<VHistoryRecord> records) {
        for (VHistoryRecord record : records) {
            prepareRecord(record);
        }
    }

    /**
     * The date header compares date_dd_mm_y, so every record gets one.
     */
    private static void prepareRecord(VHistoryRecord record) {
        if (record != null && record.date_dd_mm_y == null) {
            record.date_dd_mm_y = dateToString(record.date != null ? record.date : record.datetime);
        }
    }

    /**
     * Rebuilds the shown list from the records: deleted ones are left out unless allowed, and in a
     * chat the unread marker goes before the first incoming record newer than the read version.
     */
    private void rebuildItems() {
        mItems.clear();
        mUnreadMarkerIndex = -1;
        int unreadCount = 0;
        int firstUnread = -1;
        boolean withUnread = !mIsHistoryMode && mContactReadEventVer >= 0 && mContactLastEventVer > mContactReadEventVer;
        for (VHistoryRecord record : mRecords) {
            if (record == null)
                continue;
            if (record.deleted && !mCanShowDeleted)
                continue;
            if (withUnread && record.incoming && record.contact_event_version > mContactReadEventVer) {
                if (firstUnread < 0)
                    firstUnread = mItems.size();
                unreadCount++;
            }
            mItems.add(record);
        }
        if (firstUnread >= 0) {
            VHistoryRecord marker = new VHistoryRecord();
            marker.type = VHistoryRecord.VTypeRecord.UnreadRecordsTitle;
            marker.unread_count = unreadCount;
            marker.incoming = true;
            VHistoryRecord next = mItems.get(firstUnread);
            marker.datetime = next.datetime;
            marker.date = next.date;
            marker.date_dd_mm_y = next.date_dd_mm_y;
            mItems.add(firstUnread, marker);
            mUnreadMarkerIndex = firstUnread;
        }
        // Selections of records no longer shown are dropped.
        ArrayList<String> gone = new ArrayList<>();
        for (String guid : mSelected.keySet()) {
            if (indexOfRecord(mItems, guid) < 0)
                gone.add(guid);
        }
        for (String guid : gone) {
            mSelected.remove(guid);
        }
    }

    private static int indexOfRecord(ArrayList<VHistoryRecord> records, String guid) {
        if (guid == null)
            return -1;
        for (int i = 0; i < records.size(); i++) {
            VHistoryRecord record = records.get(i);
            if (record != null && guid.equals(record.guid))
                return i;
        }
        return -1;
    }
}

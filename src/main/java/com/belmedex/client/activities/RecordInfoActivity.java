/*
 * Shows one chat history record and the list of participants who have read it, using a sequence
 * number, a contact page id and a record guid from the launching intent. onCreate checks those
 * extras and finishes if any is missing, then builds two lists: the record list fed by
 * ContactPageAdapter and the read-by list fed by the inner ContactsAdapter. bindRecord and
 * bindContacts look up the contact page from VDataStore on every call. They run at the end of
 * onCreate and again from onDataChange while the activity is registered with the store between
 * onStart and onStop. The three image loaders are resumed, paused and destroyed in step with the
 * activity lifecycle.
 */
package com.belmedex.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VCheckNews;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VID;
import com.belmedex.client.model.VPasswordManager;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.views.custom.ForumUserGroupView;
import com.belmedex.client.views.custom.ForumUserView;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecordInfoActivity extends BaseActivity implements VDataChangeListener {

    private final static String LOG_TAG = RecordInfoActivity.class.getSimpleName();

    /**
     * Intent extra keys the launcher must supply; onCreate finishes the activity when the seqnum
     * is absent (left at -1) or when either string is absent or empty.
     */
    public static final String RECORD_SEQNUM = "record_seqnum";
    public static final String RECORD_GUID = "record_guid";
    public static final String CONTACT_PAGE_VID = "vid";

    private ContactPageAdapter mContactPageAdapter;
    private ImageLoader mAvatarLoader;
    private ImageLoader mChatAvatarLoader;
    private ImageLoader mFilePreviewLoader;

    /**
     * Key into the contact page's readConfirmationDetails map; -1 means no valid value was passed.
     */
    private int mSeqnum;
    private String mVid;
    private String mRecordGuid;

    /**
     * Callbacks from the record adapter; only showNews has a body, opening the news item through
     * VCheckNews, and every other callback is empty here.
     */
    private ContactPageAdapter.ContactPageAdapterListener mAdapterListener = new ContactPageAdapter.ContactPageAdapterListener() {
        @Override
        public void onRecordClicked(VHistoryRecord record) {

        }

        @Override
        public void resendClicked(VHistoryRecord record) {

        }

        @Override
        public void loadMore() {

        }

        @Override
        public void handleLink(String url) {

        }

        @Override
        public void handleVMLink(String url) {

        }

        @Override
        public void handleSelfProtocolLink(String url) {

        }

        @Override
        public void onFileSend(String transId, String srcFile, String name, boolean withDialog) {

        }

        @Override
        public void avatarClicked(String vid) {

        }

        @Override
        public void addPasswordRecord(VPasswordManager.Record record) {

        }

        @Override
        public void fileClickListener(VHistoryRecord record, String tid, String srcFile, String fname, String url, boolean isPreview) {

        }

        @Override
        public void showFileContextMenu(String tid, String srcFile, String url, boolean isPreview, boolean isFullShow) {

        }

        @Override
        public void showNews(int newsId) {
            VCheckNews.showNews(RecordInfoActivity.this.getActivity(), newsId);
        }

        @Override
        public void openUrl(String url) {

        }

        @Override
        public void copyToClipboard(String text) {

        }

        @Override
        public void showHistory() {

        }

        @Override
        public void onFileSaveAs(String tid, String name, String srcFile, boolean isPreview) {

        }

        @Override
        public void onFileSaveToGallery(String tid, String name, String srcFile, boolean isPreview) {

        }

        @Override
        public void downloadClickListener(String tid, String fname, String url, boolean isPreview) {

        }

        @Override
        public void continueDownloadClickListener(String tid, String fname, String url) {

        }

        @Override
        public void pauseDownloadClickListener(String fname, String url, String tid) {

        }

        @Override
        public void cancelDownloadClickListener(String fname, String url, String tid) {

        }

        @Override
        public void onFileRemove(String tid, String srcFile) {

        }

        @Override
        public void forwardFile(String tid, String fileurl, String filename) {

        }

        @Override
        public void onForumOpen(String vid, String sourceVid, String sourceGuid, String sourceId) {

        }

        @Override
        public void onForumJoin(String vid, String sourceVid, String sourceGuid, String sourceId) {

        }

        @Override
        public void callClickListener(String vid, int type) {

        }

        @Override
        public void authClickListener(String vid, int type) {

        }

        @Override
        public void askClickListener(String vid, int type) {

        }

        @Override
        public void forwardAllClickListener(String messageText) {

        }

        @Override
        public void requestAuthorisationClicked(VHistoryRecord record) {

        }

        @Override
        public void showPasswordContextMenu(VHistoryRecord record) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before reading the extras, so a missing key leaves the -1 value that the check below
        // rejects.
        mSeqnum = -1;

        Intent intent = getIntent();
        // Each extra is read only when its key is present; the empty-string defaults then fail the
        // TextUtils.isEmpty checks just as a missing key would.
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey(RECORD_SEQNUM)) {
                mSeqnum = intent.getExtras().getInt(RECORD_SEQNUM, -1);
            }
            if( intent.getExtras().containsKey(CONTACT_PAGE_VID) ) {
                mVid = intent.getExtras().getString(CONTACT_PAGE_VID, "");
            }
            if (intent.getExtras().containsKey(RECORD_GUID)) {
                mRecordGuid = intent.getExtras().getString(RECORD_GUID, "");
            }
        }
        // Each failed check finishes and returns before setContentView, so no views, loaders or
        // adapters exist on this path; onDestroy null-checks the adapter for that reason.
        if (mSeqnum == -1) {
            Log.e(LOG_TAG,"invalid seqnum");
            finish();
            return;
        }
        if (TextUtils.isEmpty(mVid)) {
            Log.e(LOG_TAG, "invalid vid");
            finish();
            return;
        }
        if (TextUtils.isEmpty(mRecordGuid)) {
            Log.e(LOG_TAG,"invalid record guid");
            finish();
            return;
        }
        setContentView(R.layout.activity_record_info);

        if (!VEnvironment.isPhone()) {
            setupFloatingWindow();
        }
        RecyclerView recordRecyclerView = (RecyclerView) findViewById(R.id.record_recycler_view);
        RecyclerView contactsRecyclerView = (RecyclerView) findViewById(R.id.contacts_recycler_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        ChatUtils.setChatBackground(findViewById(R.id.main_content));

        mLoadingView = (ProgressBar) findViewById(R.id.loading_view);

        // The contact avatar loader is not given to ContactPageAdapter; ContactViewHolder uses it
        // to draw the read-by rows. Each loader is null-checked because its create call can return
        // null.
        mAvatarLoader = ImageLoaderUtils.createContactThumbLoader(this, getSupportFragmentManager(),
                "ContactListFragmentCacheTag", R.drawable.vector_profile_contact_outline_bg_48dp,
                getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_contact_avatar_width));
        if (mAvatarLoader != null) {
            mAvatarLoader.setImageFadeIn(true);
        }

        mChatAvatarLoader = ImageLoaderUtils.createChatAvatarThumbLoader(this, getSupportFragmentManager(),
                "ChatAvatarCacheTag", -1, Android.sChatAvatarSize);
        if (mChatAvatarLoader != null) {
            mChatAvatarLoader.setImageFadeIn(true);
        }

        // The preview loader is created with the metrics of the default display.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        mFilePreviewLoader = ImageLoaderUtils.createContactPagePreviewLoader(this, getSupportFragmentManager(),
                "ContactPageFragment", metrics);
        if (mFilePreviewLoader != null) {
            mFilePreviewLoader.setImageFadeIn(true);
        }

        mContactPageAdapter = new ContactPageAdapter(this, mVid, true, true, false, Settings.isOldSchoolChatStyle());

        mContactPageAdapter.setImageLoader(mFilePreviewLoader);
        mContactPageAdapter.setChatAvatarLoader(mChatAvatarLoader);
        mContactPageAdapter.hideFooter();

        recordRecyclerView.setAdapter(mContactPageAdapter);
        recordRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        UIUtils.initRecyclerViewAnimator(recordRecyclerView);
        mContactPageAdapter.setListener(mAdapterListener);

        mContactsAdapter = new ContactsAdapter();
        contactsRecyclerView.setAdapter(mContactsAdapter);
        contactsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        UIUtils.initRecyclerViewAnimator(contactsRecyclerView);

        toolbar.setTitle(R.string.menu_info_text);
        toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Checked after the views are built: if the store has no instance or holds no page for
        // mVid, the activity closes instead of binding.
        if (getContactPage() == null) {
            finish();
            return;
        }
        bindRecord();
        bindContacts();
    }

    /**
     * Wraps the one record that matches mRecordGuid in a single-item list for ContactPageAdapter.
     * A missing or deleted record finishes the activity, which can also happen later when
     * onDataChange rebinds after the record has been removed.
     */
    private void bindRecord() {
        VHistoryRecord record = getContactPage().getRecord(mRecordGuid);
        if (record == null || record.deleted) {
            Log.e(LOG_TAG, "invalid record");
            finish();
            return;
        }
        ArrayList<VHistoryRecord> items = new ArrayList<>();
        items.add(record);
        mContactPageAdapter.setData(items);
    }

    /**
     * Returns null when VDataStore has no instance; otherwise returns whatever obtainObject gives
     * for the page keyed by mVid, which callers must still check.
     */
    private VContactPage getContactPage() {
        if (VDataStore.getInstance() == null) {
            return null;
        }
        return VDataStore.getInstance().obtainObject(VContactPage.class, mVid);
    }

    /**
     * Any VContactPage change triggers a rebind, not only a change to the page for mVid; both bind
     * methods read the page from the store again.
     */
    @Override
    public void onDataChange(Object obj) {
        if (obj instanceof VContactPage) {
            bindRecord();
            bindContacts();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mContactPageAdapter != null) {
            mContactPageAdapter.destroy();
        }
        ImageLoaderUtils.destroy(mFilePreviewLoader);
        ImageLoaderUtils.destroy(mChatAvatarLoader);
        ImageLoaderUtils.destroy(mAvatarLoader);
    }

    /**
     * Paired with onStop, so data change callbacks are registered only while the activity is
     * started.
     */
    @Override
    public void onStart() {
        super.onStart();
        VDataStore.getInstance().setOnDataCacheListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    /**
     * Loaders are resumed here and paused in onPause, matching the time the activity is in the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        ImageLoaderUtils.resume(mFilePreviewLoader);
        ImageLoaderUtils.resume(mChatAvatarLoader);
        ImageLoaderUtils.resume(mAvatarLoader);
    }

    private ContactsAdapter mContactsAdapter;
    private ProgressBar mLoadingView;


    @Override
    public String getBelmedexEntity() {
        return null;
    }

    /**
     * If the page already holds read confirmations for mSeqnum, they are shown and the spinner is
     * hidden. Otherwise the spinner stays visible and the adapter gets an empty list, which still
     * shows a title row with count 0, until a later onDataChange supplies the details.
     */
    private void bindContacts() {
        if (getContactPage() != null && getContactPage().readConfirmationDetails.containsKey(mSeqnum)) {
            mContactsAdapter.setData(getContactPage().readConfirmationDetails.get(mSeqnum));
            mLoadingView.setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
            mContactsAdapter.setData(new ArrayList<VContactPage.Participant>());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoaderUtils.pause(mFilePreviewLoader);
        ImageLoaderUtils.pause(mChatAvatarLoader);
        ImageLoaderUtils.pause(mAvatarLoader);
    }

    /**
     * Only Accepted is used, by the single title row that setData inserts.
     */
    enum Type {
        Accepted,
        NotAccepted
    }

    /**
     * Flat list with one TitleItem at position 0, followed by participants sorted by display name;
     * each row's view type is chosen from the item's class.
     */
    class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

        /**
         * Orders participants by display name, ignoring case, so 'Alice' sorts before 'bob'.
         * Integer.MIN_VALUE marks a pair that is not two participants and is turned into 0, so
         * such pairs compare as equal.
         */
        private Comparator<Object> forumUserComparator = new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                int result = Integer.MIN_VALUE;
                if (o1 instanceof VContactPage.Participant && o2 instanceof VContactPage.Participant) {
                    VContactPage.Participant user1 = (VContactPage.Participant) o1;
                    VContactPage.Participant user2 = (VContactPage.Participant) o2;
                    String name1 = getNickname(user1);
                    String name2 = getNickname(user2);
                    result = name1.compareToIgnoreCase(name2);
                }
                if (result == Integer.MIN_VALUE)
                    result = 0;
                return result;
            }
        };

        private final int USER_VIEW_TYPE = 0;
        private final int TITLE_VIEW_TYPE = 1;

        private ArrayList<Object> mItems = new ArrayList<Object>();

        /**
         * Sorting runs before the title is inserted, so the comparator sees only participants and
         * the title's count equals the number of participants. For example, three participants
         * give four rows: a 'read by' title with count 3, then the three names. A null list gives
         * only the title row.
         */
        public void setData(ArrayList<VContactPage.Participant> items) {
            mItems.clear();
            if (items != null) {
                mItems.addAll(items);
            }
            Collections.sort(mItems, forumUserComparator);
            mItems.add(0, new TitleItem(Type.Accepted, mItems.size(), getString(R.string.read_by)));
            notifyDataSetChanged();
        }

        /**
         * Uses the contact list's formatted nickname and falls back to the login part of the
         * participant's VID when the contact is unknown; a name that fails Utils.checkString is
         * replaced by an empty string.
         */
        private String getNickname(VContactPage.Participant user) {
            VID vid = VID.fromString(user.participant);
            VContactList.ContactItem contact = VCContactList.getContact(user.participant);
            String name = contact == null ? vid.getLogin() : contact.formatNickName();
            if (!Utils.checkString(name)) {
                name = "";
            }
            return name;
        }

        /**
         * Anything that is not a participant maps to the title type, including the null that
         * getItem returns for an out-of-range position.
         */
        @Override
        public int getItemViewType(int position) {
            Object o = getItem(position);
            if (o instanceof VContactPage.Participant) {
                return USER_VIEW_TYPE;
            } else if (o instanceof TitleItem) {
                return TITLE_VIEW_TYPE;
            }
            return TITLE_VIEW_TYPE;
        }

        /**
         * Returns null for any other type; getItemViewType produces only these two.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            if (USER_VIEW_TYPE == type) {
                ForumUserView v = new ForumUserView(RecordInfoActivity.this.getActivity());
                return new ContactViewHolder(v);
            } else if (TITLE_VIEW_TYPE == type) {
                ForumUserGroupView v = new ForumUserGroupView(RecordInfoActivity.this.getActivity());
                return new TitleViewHolder(v);
            }
            return null;
        }

        /**
         * hasTitleNext is true when the next row is a title, and isLast is true for the final row.
         * Because the only title is at position 0, hasTitleNext is always false for participant
         * rows. On the last row, getItem(index + 1) returns null, so the lookahead yields false.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int index) {
            if (holder != null) {
                Object o = getItem(index);
                holder.bind(o, getItem(index + 1) != null && getItem(index + 1) instanceof TitleItem, getItemCount() - 1 == index);
            }
        }

        /**
         * Lookup that returns null outside 0 to size-1; getItemViewType and the lookahead in
         * onBindViewHolder both depend on that null.
         */
        Object getItem(int index) {
            if (index>=0 && index<mItems.size()) {
                return mItems.get(index);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Base holder whose bind does nothing; the two subclasses override it for their own item
         * class and ignore any item of another class.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }

            public void bind(Object item, boolean hasTitleNext, boolean isLast) {

            }
        }

        /**
         * Binds only the title text; the TitleItem's type and count are not passed to the view.
         */
        class TitleViewHolder extends ViewHolder {
            private ForumUserGroupView mView;
            private TitleItem mTitle;

            TitleViewHolder(View itemView) {
                super(itemView);
                if (itemView instanceof ForumUserGroupView) {
                    mView = (ForumUserGroupView) itemView;
                }
            }

            @Override
            public void bind(Object arg,boolean hasTitleNext,boolean isLast) {
                if (arg instanceof TitleItem) {
                    mTitle = (TitleItem) arg;
                    mView.bind(mTitle.title);
                }
            }
        }

        /**
         * Draws a participant row with the activity's contact avatar loader and passes the
         * position flags through to ForumUserView.
         */
        class ContactViewHolder extends ViewHolder {
            private ForumUserView mView;
            private VContactPage.Participant mUser;

            ContactViewHolder(View itemView) {
                super(itemView);
                if (itemView instanceof ForumUserView) {
                    mView = (ForumUserView) itemView;
                }
            }

            @Override
            public void bind(Object arg,boolean hasTitleNext,boolean isLast) {
                if (arg instanceof VContactPage.Participant) {
                    mUser = (VContactPage.Participant) arg;
                    if (mView != null) {
                        mView.bind(mUser, mAvatarLoader, hasTitleNext, isLast);
                    }
                }
            }
        }

        /**
         * Header row data: the group type, the number of participants below it and the text shown.
         */
        private class TitleItem {
            public Type type = Type.Accepted;
            public int count;
            public String title;

            TitleItem(Type type, int count, String text) {
                this.type = type;
                this.count = count;
                this.title = text;
            }
        }
    }
}

/*
 * Shows recent contacts as a scrolling list of collapsible group headers, each followed by its
 * contacts, with one footer row at the end. While the fragment is started, it listens to
 * VDataStore and to the activity's image loader. Any VContactList change rebuilds the adapter from
 * the list's recentGroupsData, and a newly cached avatar rebinds the rows with that vid.
 * RecentAdapter turns the map keyed by recent group ordinal into flat rows, applying collapsed
 * groups, hidden flags and the text filter. The call methods remember the contact, so the
 * permission result can repeat the same action once access is granted.
 */
package com.belmedex.client.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsContactList;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCContact;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.utils.core.VCVideoCall;
import com.belmedex.client.utils.core.VCVideoConference;
import com.belmedex.client.views.custom.ContactListGroupView;
import com.belmedex.client.views.custom.ContactListRecentContactView;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactListRecentFragment extends Fragment implements VDataChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {
    public final static String LOG_TAG = "ContactListRecent";
    private final static boolean D = VEnvironment.isDebuggable();

    private ImageLoader mImageLoader;
    private ImageLoader.OnImageLoadedListener mListener;
    private RecyclerView mRecyclerView;

    /**
     * Conference request codes; onRequestPermissionsResult matches them alongside the audio and
     * video call codes from UtilsPermissions.
     */
    private final int REQUEST_FOR_AUDIO_CONF_PERMISSIONS = 10;
    private final int REQUEST_FOR_VIDEO_CONF_PERMISSIONS = 11;

    private RecentAdapter mRecentAdapter;

    private VID mSelfVid;
    private boolean mNeedRestoreListState;

    private OnRecentContactClickListener mOnContactListener;
    private VMessengerFragment.OnListScrollListener mOnScrollListener;
    /**
     * When true, contact rows are bound 32 dp narrower than the contact list width.
     */
    private boolean mInSlidingPane = false;
    /**
     * Contact of the latest call or conference request, kept so onRequestPermissionsResult can
     * retry that action after a grant.
     */
    private VContactList.ContactItem mActiveContact;

    public void setInSlidingPane(boolean show) {
        mInSlidingPane = show;
    }

    public static ContactListRecentFragment newInstance() {
        ContactListRecentFragment fragment = new ContactListRecentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnRecentContactClickListener(OnRecentContactClickListener listener) {
        mOnContactListener = listener;
    }

    public void setOnScrollListener(VMessengerFragment.OnListScrollListener listener) {
        if (D) Log.d(LOG_TAG, ">>> setOnScrollListener " + (listener == null));
        mOnScrollListener = listener;
    }

    /**
     * The avatar listener is built once, added to the image loader in onStart and removed in
     * onStop. It checks the adapter for null because onCreateView may not have run yet.
     */
    public ContactListRecentFragment() {
        mListener = new ImageLoader.OnImageLoadedListener() {
            @Override
            public void imageAddedToCache(String vid) {
                if (mRecentAdapter != null) {
                    mRecentAdapter.avatarChanged(vid);
                }
            }
        };
    }

    /**
     * The own vid is passed to every contact row bind; it stays null when no account exists at
     * creation.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mNeedRestoreListState = true;
            if (D) Log.d(LOG_TAG, ">>> contacts savedInstanceState not null");
        }
        if (VCAccount.getAccount() != null) {
            mSelfVid = VCAccount.getAccount().vid;
        }
    }

    /**
     * Ignored until onCreateView has created the adapter.
     */
    public void setContactsFilter(String query) {
        if (mRecentAdapter != null) {
            mRecentAdapter.setContactsFilter(query);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is created here but attached in onViewCreated; onStart relies on it existing
        // before it fills it.
        mRecyclerView = new RecyclerView(getContext());
        mRecentAdapter = new RecentAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (mOnScrollListener != null) {
                    // A positive dy means the content moved up, so the user is scrolling down; a
                    // dy of zero is reported as scrolling up.
                    if (dy > 0) {
                        mOnScrollListener.scrollingDown(dy);
                    } else {
                        mOnScrollListener.scrollingUp(dy);
                    }
                }
            }
        });
        return mRecyclerView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView.setAdapter(mRecentAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mOnContactListener = null;
        mOnScrollListener = null;

        if (mMoveToGroupDialog != null) {
            mMoveToGroupDialog.dismiss();
            mMoveToGroupDialog = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // On non-phone layouts a parent fragment implementing the interface replaces any listener
        // set earlier. With no listener, contact clicks open the contact page instead.
        if (!VEnvironment.isPhone()) {
            if (getParentFragment() instanceof OnRecentContactClickListener) {
                mOnContactListener = (OnRecentContactClickListener) getParentFragment();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Order: register for data changes, hook the avatar listener, fill the list, then ask
        // VCContactList to check recent dates.
        VDataStore.getInstance().setOnDataCacheListener(this);
        // check if we can get image loader
        if (getActivity() instanceof ImageLoader.ImageLoaderControlListener) {
            mImageLoader = ((ImageLoader.ImageLoaderControlListener) getActivity()).getImageLoader();
            if (mImageLoader != null) {
                mImageLoader.addListener(mListener);
            }
        }

        setAdapterData();
        VCContactList.checkRecentDate();
    }

    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
        // The list is emptied while stopped (only the footer remains) and rebuilt in onStart.
        mRecentAdapter.setData(null);

        if (mImageLoader != null) {
            mImageLoader.removeListener(mListener);
        }
    }

    @Override
    public void onDataChange(Object object) {
        // Only contact list changes rebuild the rows; other cached objects are ignored.
        if (object instanceof VContactList) {
            setAdapterData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Adapter positions 0 to mItems.size()-1 map to mItems; the position equal to mItems.size() is
     * the footer.
     */
    class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.ViewHolder> {
        private static final String TAG = "ContactsAdapter";

        private final int HEADER_VIEW_TYPE = 0;
        private final int CONTACT_VIEW_TYPE = 1;
        private final int GROUP_VIEW_TYPE = 2;
        private final int FOOTER_VIEW_TYPE = 3;
        private String mContactsFilter;

        /**
         * Last map given to setData, reused when the filter or a group's collapsed state changes.
         */
        private HashMap<Integer, ArrayList<VContactList.ContactItem>> mData = new HashMap<>();

        /**
         * Flattened rows: each has either group (header) or contact set, and type holds the group
         * ordinal.
         */
        private ArrayList<ContactsAdapterItem> mItems = new ArrayList<>();

        RecentAdapter() {
        }

        void setContactsFilter(String filter) {
            mContactsFilter = filter;
            setData(mData);
        }

        @Override
        public int getItemCount() {
            // "1" - for footer view (ex. "end of list")
            return mItems.size() + 1;
        }

        /**
         * Rows are scanned in full, so a contact shown under several groups gets every matching
         * row refreshed.
         */
        void avatarChanged(String vid) {
            if (mItems != null && vid != null) {
                for (ContactsAdapterItem item : mItems) {
                    if (item.contact != null) {
                        if (vid.equals(item.contact.vid)) {
                            notifyItemChanged(mItems.indexOf(item));
                        }
                    }
                }
            }
        }

        boolean isContactsFilterSet() {
            return Utils.checkString(mContactsFilter);
        }

        /**
         * The groups are built in ordinal order 0 to RecentGroupType count minus one, and map keys
         * outside that range are never shown. A group with no items gets no header. A collapsed
         * group shows its header alone, with no contacts and no filtering. A null map or missing
         * contact list leaves only the footer.
         */
        public void setData(HashMap<Integer, ArrayList<VContactList.ContactItem>> data) {

            String group_name;
            // data may be the current mData (from setContactsFilter or a header click); it still
            // refers to the old map after this reassignment, so its entries are copied, not lost.
            mData = new HashMap<>();
            mItems.clear();
            VContactList cl = VDataStore.getInstance().obtainObject(VContactList.class);
            if (data != null) {
                mData.putAll(data);
            }
            if (data == null || cl == null) {
                notifyDataSetChanged();
                return;
            }

            for (int key = 0; key < VContactList.RecentGroupType.values().length; key++) {
                VContactList.GroupItem groupItem = new VContactList.GroupItem();

                // The header label is the string resource stored at this ordinal in
                // sRecentGroupTypeNames; getContext() must be non-null, so this runs only while
                // attached.
                group_name = getContext().getResources().getString(VContactList.sRecentGroupTypeNames.get(key));
                groupItem.name = group_name;
                ArrayList<VContactList.ContactItem> items = data.get(key);
                if (items != null && items.size() > 0) {
                    ContactsAdapterItem groupEntry = new ContactsAdapterItem();
                    groupEntry.group = groupItem;
                    groupEntry.type = key;
                    mItems.add(groupEntry);
                    if (!cl.mCollapsedRecentGroups.contains(key)) {
                        int group = 0;
                        for (VContactList.ContactItem item : items) {
                            // Hidden contacts are skipped unless they are also flagged visible.
                            if (item.is_contact_hidden && !item.is_contact_visible) continue;
                            boolean shouldAdd = true;
                            if (isContactsFilterSet()) {
                                // Case-insensitive substring match on the formatted nickname or
                                // the login; either match keeps the contact, e.g. filter "ANN"
                                // keeps login "joanna".
                                boolean isNickNameContains = item.formatNickName() != null && item.formatNickName().toLowerCase().contains(mContactsFilter.toLowerCase());
                                boolean isLoginContains = item.login != null && item.login.toLowerCase().contains(mContactsFilter.toLowerCase());
                                if (!isNickNameContains && !isLoginContains) {
                                    shouldAdd = false;
                                }
                            }
                            if (shouldAdd) {
                                ContactsAdapterItem entry = new ContactsAdapterItem();
                                entry.contact = item;
                                entry.type = key;
                                mItems.add(entry);
                                group++;
                            }
                        }
                        // drop the group header when none of its contacts are shown
                        if (group == 0 && mItems.size() > 0) {
                            // No contact was added after the header, so the last element is that
                            // header; e.g. an expanded group of three contacts that match no
                            // filter ends with no rows at all.
                            mItems.remove(mItems.size() - 1);
                        }
                    }

                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns null for any position outside mItems, including the footer position.
         */
        private ContactsAdapterItem getItem(int position) {
            if (mItems != null && position >= 0 && position < mItems.size()) {
                return mItems.get(position);
            } else {
                return null;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A null item at exactly mItems.size() is the footer; any other out-of-range position
            // falls back to a group header.
            ContactsAdapterItem item = getItem(position);

            if (item != null) {
                if (item.group != null) {
                    return GROUP_VIEW_TYPE;
                } else {
                    return CONTACT_VIEW_TYPE;
                }
            } else if (position == mItems.size()) {
                return FOOTER_VIEW_TYPE;
            } else {
                return GROUP_VIEW_TYPE;
            }
        }

        public abstract class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }
            /**
             * groupFollows is true when the next row is a header; isLast is true for the last row
             * before the footer.
             */
            public abstract void bind(ContactsAdapterItem item, boolean groupFollows, boolean isLast);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            if (holder == null) return;
            if (mItems == null) return;

            ContactsAdapterItem currentItem;
            currentItem = getItem(position);
            ContactsAdapterItem nextItem = getItem(position + 1);
            // At the last real row, getItem(position + 1) is the footer position and returns null,
            // so groupFollows is false.
            boolean groupFollows = (nextItem != null && getItem(position + 1).group != null);
            // The footer position has no item, so the footer holder is never bound.
            if (currentItem != null) {
                holder.bind(currentItem, groupFollows, position >= mItems.size() - 1);
            }
        }

        @Override
        public RecentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecentAdapter.ViewHolder holder = null;
            if (GROUP_VIEW_TYPE == viewType) {
                ContactListGroupView groupView = new ContactListGroupView(getContext());
                holder = new RecentAdapter.GroupViewHolder(groupView);
            } else if (CONTACT_VIEW_TYPE == viewType) {
                ContactListRecentContactView contactView = new ContactListRecentContactView(getContext());
                holder = new RecentAdapter.RecentContactViewHolder(contactView);
                contactView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v instanceof ContactListRecentContactView) {
                            String vid = ((ContactListRecentContactView) v).getVid();
                            if (D) Log.d(LOG_TAG, "onClick " + vid);
                            VContactList.ContactItem contact = VCContactList.getContactList().getContact(vid);
                            // Only vids found in the contact list, or the special "News" vid,
                            // react to a tap.
                            if (contact != null || "News".equals(vid)) {
                                if (mOnContactListener == null) {
                                    if (D) Log.d(LOG_TAG, "onClick openContactPage " + vid);
                                    UtilsContactList.openContactPage(getActivity(), vid);
                                } else {
                                    if (D) Log.d(LOG_TAG, "onClick onContactClick " + vid);
                                    mOnContactListener.onContactClick(vid);
                                }
                            }
                        }
                    }
                });
                contactView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long press works only with a listener set; "News" gets no context menu,
                        // and returning true consumes the press.
                        if (mOnContactListener != null && v instanceof ContactListRecentContactView) {
                            ContactListRecentContactView view = (ContactListRecentContactView) v;
                            if ("News".equals(view.getVid())) {
                                return false;
                            }
                            mOnContactListener.showContactContextMenu(view.getVid());
                            return true;
                        }
                        return false;
                    }
                });
            } else if (FOOTER_VIEW_TYPE == viewType) {
                View footer = getActivity().getLayoutInflater().inflate(R.layout.include_listview_footer, parent, false);
                holder = new RecentAdapter.FooterViewHolder(footer);
            }
            return holder;
        }
        class GroupViewHolder extends RecentAdapter.ViewHolder {
            private ContactListGroupView mView;
            private ContactsAdapterItem mItem;

            GroupViewHolder(View itemView) {
                super(itemView);
                if (itemView instanceof ContactListGroupView) {
                    mView = (ContactListGroupView) itemView;
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Collapsed state lives in the contact list's mCollapsedRecentGroups
                            // set, not in the adapter. Toggling this group's ordinal and
                            // rebuilding from mData shows or hides its contacts.
                            if (mItem == null) return;
                            VContactList cl = VCContactList.getContactList();
                            Integer type = mItem.type;
                            if (cl.mCollapsedRecentGroups.contains(type)) {
                                cl.mCollapsedRecentGroups.remove(type);
                            } else {
                                cl.mCollapsedRecentGroups.add(type);
                            }
                            setData(mData);
                        }
                    });
                }
            }

            @Override
            public void bind(final ContactsAdapterItem entry, boolean groupFollows, boolean isLast) {
                mItem = entry;
                if (mItem == null || mView == null || mItem.group == null) {
                    return;
                }
                Integer type = mItem.type;
                // setData creates new GroupItem objects on every rebuild, so expanded is
                // recomputed from the collapsed set on each bind.
                entry.group.expanded = !VCContactList.getContactList().mCollapsedRecentGroups.contains(type);
                mView.bind(entry.group, false);
            }
        }

        /**
         * setData sets exactly one of contact or group; type defaults to the Today ordinal until
         * setData assigns the group key.
         */
        private class ContactsAdapterItem {
            public VContactList.ContactItem contact;
            public VContactList.GroupItem group;
            public int type = VContactList.RecentGroupType.Today.ordinal();
        }

        class RecentContactViewHolder extends RecentAdapter.ViewHolder {

            private ContactListRecentContactView mView;
            private ContactsAdapterItem mItem;

            RecentContactViewHolder(View itemView) {
                super(itemView);
                if (itemView instanceof ContactListRecentContactView) {
                    mView = (ContactListRecentContactView) itemView;
                }
            }
            @Override
            public void bind(final ContactsAdapterItem entry, boolean groupFollows, boolean isLast) {
                mItem = entry;
                if (mItem == null || mView == null || mItem.contact == null) {
                    return;
                }
                // The row width is the contact list width, reduced by 32 dp converted with dpToSz
                // when the list is in a sliding pane.
                mView.bind(Android.getContactListWidth() - Android.dpToSz(mInSlidingPane ? 32 : 0), entry.contact, mSelfVid, mImageLoader, groupFollows, isLast, mItem.type);
            }
        }

        class FooterViewHolder extends RecentAdapter.ViewHolder {
            /**
             * The footer row is a fixed layout and has nothing to bind.
             */
            FooterViewHolder(View itemView) {
                super(itemView);
            }
            @Override
            public void bind(ContactsAdapterItem entry, boolean groupFollows, boolean isLast) {
            }
        }
    }
    /**
     * Dismissed and cleared in onDestroy if it is showing.
     */
    private Dialog mMoveToGroupDialog;
    public interface OnRecentContactClickListener {
        void onContactClick(String vid);
        void showContactContextMenu(String vid);
    }
    /**
     * In calling mode the call proceeds without a permission check; otherwise a missing permission
     * triggers a request with no explicit code, and the call is retried from
     * onRequestPermissionsResult.
     */
    void audioCall(VContactList.ContactItem contact) {
        if(contact == null) {
            return;
        }
        mActiveContact  = contact;
        if (contact.calling_mode || UtilsPermissions.AudioCall.hasAllPermissionsGranted(getActivity())) {
            VCContact.audioCall(getContext(), contact);
        } else {
            UtilsPermissions.AudioCall.requestPermissions(getActivity());
        }
    }

    /**
     * Uses its own request code so the result handler can tell a conference from a plain audio
     * call.
     */
    void audioConference(VContactList.ContactItem contact) {
        if(contact == null){
            return;
        }
        mActiveContact  = contact;

        if (contact.calling_mode || UtilsPermissions.AudioCall.hasAllPermissionsGranted(getActivity())) {
            VCContact.audioConference(getContext(), contact);
        } else {
            UtilsPermissions.AudioCall.requestPermissions(getActivity(),REQUEST_FOR_AUDIO_CONF_PERMISSIONS);
        }
    }

    /**
     * In calling mode this shows the conference UI instead of starting a new conference; otherwise
     * it checks the video permissions first.
     */
    void videoConference(VContactList.ContactItem contact) {
        if(contact == null){
            return;
        }
        mActiveContact = contact;
        if(contact.calling_mode){
            VCVideoConference.showUI();
        }else {
            boolean hasPermission = UtilsPermissions.VideoCall.hasAllPermissionsGranted(getActivity());
            if (hasPermission) {
                VCContact.videoConference(getContext(), contact.vid);
            } else {
                UtilsPermissions.VideoCall.requestPermissions(getActivity(), REQUEST_FOR_VIDEO_CONF_PERMISSIONS);
            }
        }
    }

    /**
     * In calling mode this shows the call UI for the contact; otherwise it places the call only if
     * the video permissions are granted.
     */
    void videoCall(VContactList.ContactItem contact) {
        if(contact == null){
            return;
        }
        mActiveContact = contact;
        if(contact.calling_mode){
            VCVideoCall.showVideoCallUI(contact);
        }else {
            boolean hasPermission = UtilsPermissions.VideoCall.hasAllPermissionsGranted(getActivity());
            if (hasPermission) {
                VCContact.videoCall(getContext(), contact.vid);
            } else {
                UtilsPermissions.VideoCall.requestPermissions(getActivity());
            }
        }
    }

    /**
     * Reads recentGroupsData from the cached contact list; with no list cached, the adapter is
     * cleared.
     */
    private void setAdapterData() {
        if (mRecentAdapter != null) {
            final VContactList cl = VDataStore.getInstance().obtainObject(VContactList.class);
            mRecentAdapter.setData(cl != null ? cl.recentGroupsData : null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // On a grant, the matching action runs again with mActiveContact and checks permissions
        // anew; if no contact was stored, the retry returns at once. On a denial, an error naming
        // the missing permission is shown.
        if(requestCode == UtilsPermissions.REQUEST_AUDIO_CALL_PERMISSIONS) {
            if(UtilsPermissions.isAllPermissionsGranted(grantResults)) {
                audioCall(mActiveContact);
            } else {
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(),R.string.request_audio_call_permission);
            }
        }else if(requestCode == UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS) {
            if(UtilsPermissions.isAllPermissionsGranted(grantResults)) {
                videoCall(mActiveContact);
            } else {
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(),R.string.request_video_call_permission);
            }
        }else if(requestCode == REQUEST_FOR_AUDIO_CONF_PERMISSIONS) {
            if(UtilsPermissions.isAllPermissionsGranted(grantResults)) {
                audioConference(mActiveContact);
            } else {
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(),R.string.request_audio_conference_permission);
            }
        }else if(requestCode == REQUEST_FOR_VIDEO_CONF_PERMISSIONS) {
            if(UtilsPermissions.isAllPermissionsGranted(grantResults)) {
                videoConference(mActiveContact);
            } else {
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(),R.string.request_video_conference_permission);
            }
        } else {
            // Codes not raised by this fragment go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}

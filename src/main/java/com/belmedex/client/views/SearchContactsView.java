/*
 * Shows a searchable contact list: text typed into the toolbar's filter field goes to
 * ContactsAdapter, which rebuilds its rows from a snapshot of the shared contact list.
 * updateContacts copies every contact from VCContactList into mAllData. Each filter change selects
 * the contacts whose nickname or login contains the filter and splits them into a recent section
 * (contacts with a history record) and a contacts section, each headed by a group row.
 * onFinishInflate wires the views and must run before updateContacts, or any other call that
 * reaches the adapter. set supplies the image loader and the Listener that receives open,
 * context-menu and close requests.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belmedex.client.R;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.views.custom.ContactListContactView;
import com.belmedex.client.views.custom.ContactListGroupView;
import com.belmedex.client.views.custom.ContactListRecentContactView;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects child views with ids search_toolbar and recycler_view in its inflated layout; the
 * toolbar must hold the clear_places button and the contact_filter field looked up in
 * onFinishInflate.
 */
public class SearchContactsView extends LinearLayout {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = SearchContactsView.class.getSimpleName();

    /**
     * Receives user actions; every call site null-checks it, so until set is called, taps, long
     * taps and the back icon do nothing.
     */
    private Listener mListener;
    private VID mSelfVid;

    private android.support.v7.widget.Toolbar mSearchToolbar;
    private ImageView mClearSearchStringButton;
    private EditText mFilterEditText;

    private RecyclerView mRecyclerView;
    private ContactsAdapter mContactsAdapter;
    /**
     * Single footer view inflated once in onFinishInflate and handed to each footer view holder
     * the adapter creates.
     */
    private View mListViewFooter;

    /**
     * Unfiltered snapshot of the shared contact list; the adapter filters from this copy, so
     * contacts added to VCContactList later stay out of results until updateContacts runs again.
     */
    private List<ContactsAdapterItem> mAllData = new ArrayList<>();

    private ImageLoader mImageLoader;

    /**
     * Runs the focus request and keyboard display 200 ms later on the Looper of the calling
     * thread, so it must be called from a thread with a Looper, normally the UI thread.
     */
    public void showKeyboard() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mFilterEditText.requestFocus();
                Utils.showInputMethod(mFilterEditText);
            }
        }, 200L);
    }

    /**
     * Acts at once, unlike showKeyboard; a showKeyboard run still pending from the last 200 ms
     * fires afterwards and reopens the keyboard.
     */
    public void hideKeyboard() {
        mFilterEditText.clearFocus();
        Utils.hideInputMethod(mFilterEditText);
    }

    /* *** CONTACTS *** */
    public void updateContacts() {
        // Cleared first so repeated calls replace the snapshot instead of appending duplicates;
        // each contact gets a fresh wrapper.
        mAllData.clear();
        for (VContactList.ContactItem contact : VCContactList.getContactList().contacts.values()) {
            ContactsAdapterItem cai = new ContactsAdapterItem();
            cai.contact = contact;
            mAllData.add(cai);
        }
        // Re-applies the current filter to the new snapshot and refreshes the list.
        mContactsAdapter.setData();
    }

    /**
     * Returns an empty string before onFinishInflate has found the field, and always in edit mode.
     */
    public String getSearchFilter() {
        if (mFilterEditText == null) {
            return "";
        }
        return mFilterEditText.getText().toString();
    }

    /**
     * Null or empty filters are ignored, so this method cannot clear an existing search.
     */
    public void setFilter(String filter) {
        if (TextUtils.isEmpty(filter)) {
            return;
        }
        if (mFilterEditText != null) {
            // setText fires the TextWatcher added in onFinishInflate, which updates the clear
            // button and filters the adapter.
            mFilterEditText.setText(filter);
            // Places the cursor after the last character.
            mFilterEditText.setSelection(filter.length());
        }
    }

    /* ************************************************************* INNER */

    public interface Listener {
        /**
         * Called with the contact's vid on a tap, and only if that vid is still found in the
         * shared contact list.
         */
        public void openContactPage(String vid);

        /**
         * Called on a long tap; unlike openContactPage, no lookup in the shared list happens
         * first.
         */
        public void showContactContextMenu(String vid);

        /**
         * Called when the toolbar's back navigation icon is tapped.
         */
        public void close();

    }

    /**
     * One list row holding a contact, a group header or the footer flag; getItemViewType checks
     * isFooter first, then group, then contact.
     */
    private class ContactsAdapterItem {
        public VContactList.ContactItem contact;
        public VContactList.GroupItem group;

        public boolean isFooter = false;
    }

    /**
     * Holds the visible rows in mData and rebuilds them from the outer mAllData whenever the
     * filter or the snapshot changes.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
        private static final String TAG = "ContactsAdapter";

        // Here define your types synchronized with your getItemViewType() overridden method
        private final int CONTACT_VIEW_TYPE = 0;
        private final int RECENT_VIEW_TYPE = 1;
        private final int FOOTER_VIEW_TYPE = 2;
        private final int GROUP_VIEW_TYPE = 3;

        /**
         * Visible rows in display order; setData replaces it with a new list rather than editing
         * it.
         */
        private ArrayList<ContactsAdapterItem> mData = new ArrayList<>();

        /**
         * Current filter text; null until the first text change reaches setContactsFilter.
         */
        private String mContactsFilter;

        /**
         * Rows are built only when Utils.checkString accepts the filter; otherwise setData leaves
         * the list empty.
         */
        boolean isContactsFilterSet() {
            return Utils.checkString(mContactsFilter);
        }

        /**
         * Called from the TextWatcher on every edit, so each keystroke rebuilds the whole row
         * list.
         */
        void setContactsFilter(String filter) {
            mContactsFilter = filter;
            setData();
        }

        /**
         * Builds rows as a Recent header followed by matches with a history record, then a
         * Contacts header followed by the other matches, leaving out a section with no matches.
         * Example: filter "an", contact "Anna" with history and contact with login "ivan" without
         * history give [Recent header, Anna, Contacts header, ivan].
         */
        public void setData() {
            ArrayList<ContactsAdapterItem> matched_recent = new ArrayList<>();
            ArrayList<ContactsAdapterItem> matched_other = new ArrayList<>();

            mData = new ArrayList<>();

            if (isContactsFilterSet()) {
                for (ContactsAdapterItem record : mAllData) {
                    // Both sides are lower-cased and only the filter is trimmed, so " AN " matches
                    // the nickname "Anna"; a null nickname just fails this test.
                    boolean nameFilterMatched = record.contact.formatNickName() != null && record.contact.formatNickName().toLowerCase().contains(mContactsFilter.toLowerCase().trim());
                    // forums are never matched by login
                    boolean loginFilterMatched = !record.contact.is_forum && record.contact.login != null && record.contact.login.toLowerCase().contains(mContactsFilter.toLowerCase().trim());
                    boolean needAdd = nameFilterMatched || loginFilterMatched;
                    if (needAdd) {
                        // A non-null last_history_rec puts the match in the recent section;
                        // getItemViewType uses the same test to choose the recent row layout.
                        if (record.contact.last_history_rec != null) {
                            matched_recent.add(record);
                        } else {
                            matched_other.add(record);
                        }
                    }
                }

                if (matched_recent.size() > 0) {
                    String str = SearchContactsView.this.getContext().getString(R.string.recent);
                    // Keeps the first character as it is and lower-cases the rest, so a resource
                    // reading "RECENT" becomes "Recent".
                    str = str.charAt(0) + str.substring(1).toLowerCase();
                    // The header is a new GroupItem that exists only in this row list, not in the
                    // shared contact list.
                    VContactList.GroupItem groupItem = new VContactList.GroupItem();
                    groupItem.name = str;
                    ContactsAdapterItem ciw = new ContactsAdapterItem();
                    ciw.group = groupItem;
                    mData.add(ciw);
                    mData.addAll(matched_recent);
                }
                if (matched_other.size() > 0) {
                    String str = SearchContactsView.this.getContext().getString(R.string.contacts);
                    // Same capitalisation as the recent header, e.g. "CONTACTS" becomes
                    // "Contacts".
                    str = str.charAt(0) + str.substring(1).toLowerCase();
                    VContactList.GroupItem groupItem = new VContactList.GroupItem();
                    groupItem.name = str;
                    ContactsAdapterItem ciw = new ContactsAdapterItem();
                    ciw.group = groupItem;
                    mData.add(ciw);
                    mData.addAll(matched_other);
                }
            }
            // Full refresh, since the row list may have changed completely.
            notifyDataSetChanged();
        }


        /* ******************************************************************************** METHODS */
        /* Methods - Public */

        public void avatarChanged(String vid) {
            // Redraws each row whose contact has this vid; header rows have no contact and are
            // skipped, and a null vid changes nothing.
            if (mData != null) {
                if (vid != null) {
                    for (ContactsAdapterItem ci : mData) {
                        if (ci.contact != null) {
                            String ciVid = ci.contact.vid;
                            if (ciVid != null && vid.equals(ciVid)) {
                                // indexOf finds this same wrapper object, since
                                // ContactsAdapterItem keeps Object equality.
                                notifyItemChanged(mData.indexOf(ci));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns null for any out-of-range position instead of throwing.
         */
        private ContactsAdapterItem getItem(int position) {
            if (mData != null) {
                if (position >= 0 && position < mData.size()) {
                    return mData.get(position);
                }
            }
            return null;
        }

        /* Methods - Overrides (RecyclerView.Adapter<>) */

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A null item, from an out-of-range position, falls back to the footer type.
            ContactsAdapterItem ci = getItem(position);
            if (ci != null) {
                if (ci.isFooter) return FOOTER_VIEW_TYPE;
                if (ci.group != null) return GROUP_VIEW_TYPE;
                if (ci.contact != null) {
                    // Contacts with a history record use the recent row layout, matching the
                    // section setData put them in.
                    if (ci.contact.last_history_rec != null) return RECENT_VIEW_TYPE;
                    return CONTACT_VIEW_TYPE;
                }
            }
            return FOOTER_VIEW_TYPE;
        }

        /**
         * Works out two layout hints for the row: whether the next row is a group header and
         * whether this row counts as last.
         */
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            if (viewHolder == null) return;
            if (mData == null) return;

            ContactsAdapterItem item = getItem(position);

            int sz = mData.size();

            // Looks ahead only while position + 1 is before the final row, which keeps
            // getItem(position + 1) non-null; with 5 rows, positions 0 to 2 look ahead and
            // position 3 is never told a header follows.
            boolean hasGroup = position < sz - 2;
            boolean isNextGroup = hasGroup && getItem(position + 1).group != null;

            // isLast covers only the final position when a filter is set, otherwise the last two;
            // with 5 rows and a filter, only position 4 is last.
            if (item != null)
                viewHolder.bind(item,
                        isNextGroup,
                        position >= mData.size() - (isContactsFilterSet() ? 1 : 2));
        }

        /**
         * Creates one view per type: contact and recent rows get tap and long-tap handlers, group
         * rows a plain header view, footer rows the shared footer view; any other type yields
         * null.
         */
        @Override
        public ContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder viewHolder;
            View view;

            if (viewType == CONTACT_VIEW_TYPE) {
                view = new ContactListContactView(getContext());
                // Only the plain contact row is explicitly made long-clickable here.
                view.setLongClickable(true);
                viewHolder = new ContactViewHolder(view);

                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks the vid up again in the shared list when tapped, so a contact
                        // removed since the last setData opens nothing.
                        if (v instanceof ContactListContactView) {
                            VContactList contactList = VCContactList.getContactList();
                            ContactListContactView contactView = (ContactListContactView) v;
                            VContactList.ContactItem ci = contactList.getContact(contactView.getVid());
                            if (ci != null) {
                                if (mListener != null) {
                                    mListener.openContactPage(contactView.getVid());
                                }
                            }
                        }
                    }
                });

                view.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mListener != null) {
                            ContactListContactView contactView = (ContactListContactView) v;
                            mListener.showContactContextMenu(contactView.getVid());
                            // Returning true consumes the long press; without a listener, false
                            // lets the default handling run.
                            return true;
                        }
                        return false;
                    }
                });
            } else if (RECENT_VIEW_TYPE == viewType) {
                view = new ContactListRecentContactView(getContext());
                viewHolder = new RecentContactViewHolder(view);
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        VContactList contactList = VCContactList.getContactList();
                        ContactListRecentContactView contactView = (ContactListRecentContactView) v;
                        // Same lookup as for plain contact rows: a vid no longer in the shared
                        // list opens nothing.
                        VContactList.ContactItem ci = contactList.getContact(contactView.getVid());
                        if (ci != null && mListener != null) {
                            mListener.openContactPage(contactView.getVid());
                        }
                    }
                });
                view.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mListener != null) {
                            ContactListRecentContactView contactView = (ContactListRecentContactView) v;
                            mListener.showContactContextMenu(contactView.getVid());
                            return true;
                        }
                        return false;
                    }
                });
            } else if (FOOTER_VIEW_TYPE == viewType) {
                // Every footer holder wraps this one instance rather than a new view.
                view = mListViewFooter;
                viewHolder = new HFViewHolder(view);
            } else if (GROUP_VIEW_TYPE == viewType) {
                view = new ContactListGroupView(getContext());
                viewHolder = new GroupViewHolder(view);
            } else {
                viewHolder = null;
            }
            return viewHolder;
        }

        /* *** ViewHolder *** */
        public abstract class ViewHolder extends RecyclerView.ViewHolder {
            protected ContactsAdapterItem mItem;

            public ViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Subclasses must call this first, as CallSuper requires, so mItem always holds the
             * row last bound.
             */
            @CallSuper
            public void bind(ContactsAdapterItem item, boolean nextIsGroup, boolean isLast) {
                mItem = item;
            }
        }

        class GroupViewHolder extends ViewHolder {
            private ContactListGroupView mView;

            /**
             * Shadows the base mItem; bind sets both fields to the same item.
             */
            @SuppressWarnings("unused")
            private ContactsAdapterItem mItem;

            GroupViewHolder(View itemView) {
                super(itemView);
                if (itemView instanceof ContactListGroupView) {
                    mView = (ContactListGroupView) itemView;
                }
            }

            @Override
            public void bind(ContactsAdapterItem item, boolean nextIsGroup, boolean isLast) {
                super.bind(item, nextIsGroup, isLast);
                mItem = item;
                if (item != null && mView != null) {
                    if (item.group != null) {
                        // Search headers never show the less/more control; it is hidden after the
                        // group view's own bind on every bind.
                        mView.bind(item.group, false);
                        mView.mLessMoreView.setVisibility(View.GONE);
                    }
                }
            }

        }

        class RecentContactViewHolder extends ViewHolder {
            private ContactListRecentContactView mView;

            @SuppressWarnings("unused")
            private ContactsAdapterItem mItem;

            RecentContactViewHolder(View itemView) {
                super(itemView);
                if (itemView instanceof ContactListRecentContactView) {
                    mView = (ContactListRecentContactView) itemView;
                }
            }

            @Override
            public void bind(ContactsAdapterItem item, boolean nextIsGroup, boolean isLast) {
                super.bind(item, nextIsGroup, isLast);
                mItem = item;
                if (item != null && mView != null) {
                    VContactList.ContactItem ci = item.contact;
                    if (ci != null) {
                        // Every recent row passes the Today ordinal as its group type, whatever
                        // the contact's history record holds.
                        mView.bind(Android.getContactListWidth() - Android.dpToSz(0),
                                item.contact,
                                mSelfVid,
                                mImageLoader,
                                nextIsGroup,
                                isLast,
                                VContactList.RecentGroupType.Today.ordinal());
                    }
                }
            }
        }

        public class ContactViewHolder extends ViewHolder {
            private ContactListContactView mView;

            public ContactViewHolder(View itemView) {
                super(itemView);
                if (itemView instanceof ContactListContactView) {
                    mView = (ContactListContactView) itemView;
                }
            }

            @Override
            public void bind(ContactsAdapterItem item, boolean nextIsGroup, boolean isLast) {
                super.bind(item, nextIsGroup, isLast);
                mItem = item;
                if (item != null && mView != null) {
                    VContactList.ContactItem ci = item.contact;
                    if (ci != null) {
                        mView.bind(Android.getContactListWidth(),
                                item.contact,
                                mSelfVid,
                                mImageLoader,
                                nextIsGroup,
                                isLast);
                        // Called after bind so the call button ends up hidden whatever bind set.
                        mView.hideCallButton();
                    }
                }
            }
        }

        /**
         * Wraps the shared footer view and binds nothing beyond the base item.
         */
        public class HFViewHolder extends ViewHolder {
            public HFViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void bind(ContactsAdapterItem item, boolean nextIsGroup, boolean isLast) {
                super.bind(item, nextIsGroup, isLast);
            }
        }
    }

    /* *************************************************************** CONSTRUCTORS */

    public SearchContactsView(Context context) {
        super(context);
    }

    public SearchContactsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchContactsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SearchContactsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Does nothing until onFinishInflate has created the adapter.
     */
    public void avatarChanged(String vid) {
        if (mContactsAdapter != null) mContactsAdapter.avatarChanged(vid);
    }

    /**
     * Both values are read when rows bind and when taps arrive, so rows bound before this call get
     * whatever image loader was set then.
     */
    public void set(ImageLoader imageLoader, Listener listener) {
        mImageLoader = imageLoader;
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In edit mode nothing is wired and every view field and the adapter stay null.
        if (!(isInEditMode())) {
            mSearchToolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.search_toolbar);
            mSearchToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
            mSearchToolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.close();
                    }
                }
            });
            mClearSearchStringButton = (ImageView) mSearchToolbar.findViewById(R.id.clear_places);
            mClearSearchStringButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setText fires the TextWatcher, which also hides this button and passes the
                    // empty text to the adapter; the explicit hide repeats that.
                    mFilterEditText.setText("");
                    mClearSearchStringButton.setVisibility(View.GONE);
                }
            });
            // Hidden until the TextWatcher sees text in the field.
            mClearSearchStringButton.setVisibility(GONE);
            mFilterEditText = (EditText) mSearchToolbar.findViewById(R.id.contact_filter);
            mFilterEditText.setHint(R.string.hint_find_contact);
            // The watcher uses mContactsAdapter, which is created further down; it works only
            // because text changes arrive after this method has finished.
            mFilterEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable value) {
                    // The clear button shows only while the field holds text.
                    mClearSearchStringButton.setVisibility((mFilterEditText.getText().toString().length() == 0) ? View.GONE : View.VISIBLE);
                    // Every edit, including ones from setFilter and the clear button, refilters
                    // the adapter.
                    mContactsAdapter.setContactsFilter(mFilterEditText.getText().toString());
                }
            });

            mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mContactsAdapter = new ContactsAdapter();
            mRecyclerView.setAdapter(mContactsAdapter);

            // Inflated without a parent so the RecyclerView can attach it later as a row.
            mListViewFooter = LayoutInflater.from(getContext()).inflate(R.layout.include_listview_footer, null, false);

            // Runs last because it needs mContactsAdapter to exist.
            updateContacts();
        }

    }

    /* *********************************************************************************** VIEW */
    /* Methods - Public */


    public boolean onBackPressed() {
        // Never consumes the back press, leaving it to the caller.
        return false;
    }

}

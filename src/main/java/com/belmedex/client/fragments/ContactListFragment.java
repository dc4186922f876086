/*
 * Shows the signed-in account's contact list as a RecyclerView of group rows and contact rows,
 * with a header that may hold a storage-encryption notice, an optional search sub-header and a
 * footer with add-contact and tell-a-friend actions. From onStart to onStop the fragment is
 * registered with VDataStore; each VContactList change goes through setAdapterData, which picks
 * and orders the visible groups, and the nested ContactsAdapter then flattens them into rows
 * according to expanded state and a text filter. The call helpers record the chosen contact in
 * mActiveContact and request permissions when needed, and onRequestPermissionsResult retries the
 * same action for that contact once everything is granted. Avatar updates from the activity's
 * ImageLoader rebind only the rows whose contact vid matches.
 */
package com.belmedex.client.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.belmedex.client.AppService;
import com.belmedex.client.Const;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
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
import com.belmedex.client.utils.core.VCApplicationController;
import com.belmedex.client.utils.core.VCContact;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.utils.core.VCVideoCall;
import com.belmedex.client.utils.core.VCVideoConference;
import com.belmedex.client.views.FSEncryptedView;
import com.belmedex.client.views.custom.ContactListContactView;
import com.belmedex.client.views.custom.ContactListGroupView;
import com.belmedex.client.views.custom.SearchForUsersView;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives VContactList changes through onDataChange, runtime-permission results through
 * onRequestPermissionsResult, and back presses through onFragmentBackPressed, which never consumes
 * them.
 */
public class ContactListFragment extends Fragment implements VDataChangeListener, OnBackPressed,
    ActivityCompat.OnRequestPermissionsResultCallback {

	private static final String LOG_TAG = "ContactListFragment";
	/**
	 * Read once when the class loads; every debug log below except the one in
	 * onRequestPermissionsResult is gated on it.
	 */
	private static final boolean D = VEnvironment.isDebuggable();

	/**
	 * Built in code in onCreateView and returned as the whole content view; the adapter is
	 * attached later, in onViewCreated.
	 */
	private RecyclerView mRecyclerView;
	private ContactsAdapter mContactsAdapter;
	/**
	 * The footer and header are single view instances created in onCreateView and wrapped by
	 * HFViewHolder, so at most one footer row and one header row exist in the adapter's items.
	 */
	private View mListViewFooter;
    /**
     * setData sets the visibility of these two footer rows without a null check, so adapter data
     * is only filled after onCreateView has looked them up.
     */
    private View mAddContact;
    private View mTellAbout;
    private FrameLayout mListViewHeader;

	private OnContactClickListener mOnContactListener;
	private ImageLoader mImageLoader;

	private VMessengerFragment.OnListScrollListener mOnScrollListener;

    /**
     * Bundle keys whose values onCreate reads back into the list-state fields below.
     */
    private static final String KEY_CONTACTLIST_STATE = "listState";
    private static final String KEY_CONTACTLIST_POS = "listPos";
    private static final String KEY_CONTACTLIST_POSTOP = "listPosTop";
    /**
     * Set to true in onCreate whenever a saved state bundle exists, together with the three values
     * read under the keys above.
     */
    private boolean mNeedRestoreListState;
    private Parcelable mListState;
    private int mListPos;
    private int mListPosTop;
    /**
     * The current account's vid, captured once in onCreate and passed to every contact row bind;
     * it stays null when no account exists at that point.
     */
    private VID mSelfVid;
    private EditText mSearchView;

	/**
	 * Registered with the activity's ImageLoader in onStart and removed in onStop; when an avatar
	 * reaches the cache it asks the adapter to rebind the rows for that vid, and it does nothing
	 * while no adapter exists.
	 */
	private ImageLoader.OnImageLoadedListener mListener = new ImageLoader.OnImageLoadedListener() {

		public void imageAddedToCache(String vid) {
			if (D) {
				Log.d(LOG_TAG, "_avatar changed for " + vid);
			}
			if (mContactsAdapter != null) {
				if (D) {
					Log.d(LOG_TAG, "avatar changed for " + vid);
				}
				mContactsAdapter.avatarChanged(vid);
			}
		}
	};

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return A new instance of fragment {@link ContactListFragment}.
	 */
	public static ContactListFragment newInstance() {
		// The arguments bundle stays empty, because the fragment reads nothing from its arguments.
		ContactListFragment fragment = new ContactListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Receives the vid of a tapped contact row; when no listener is set, a tap opens the contact
	 * page instead.
	 */
	public interface OnContactClickListener {
		public void onContactClick(String vid);
	}
	/**
	 * onAttach can replace this value with the parent fragment on non-phone devices.
	 */
	public void setOnContactClickListener(OnContactClickListener listener) {
		mOnContactListener = listener;
	}

	/**
	 * Gets the scroll direction from the RecyclerView's scroll listener; onDestroy clears it.
	 */
	public void setOnScrollListener(VMessengerFragment.OnListScrollListener listener) {
		if (D) {
		}
		mOnScrollListener = listener;
	}

	public ContactListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (D)
			Log.d(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Without a retained instance the fragment is rebuilt on configuration changes, so
		// whatever it keeps has to come back through savedInstanceState.
		setRetainInstance(false);
        if (savedInstanceState != null) {
            mNeedRestoreListState = true;
            mListState = savedInstanceState.getParcelable(KEY_CONTACTLIST_STATE);
            mListPos = savedInstanceState.getInt(KEY_CONTACTLIST_POS);
            mListPosTop = savedInstanceState.getInt(KEY_CONTACTLIST_POSTOP);
        }

        // The account is read only here, so mSelfVid does not follow an account that appears or
        // changes after creation.
        if (VCAccount.getAccount() != null) {
        	mSelfVid = VCAccount.getAccount().vid;
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		if (D) {
			Log.d(LOG_TAG, "onCreateView");
		}
		mRecyclerView = new RecyclerView(getContext());

        // Restores the filter flag only when the saved bundle actually contains the key; otherwise
        // the field keeps its default of false.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_IS_CONTACTS_FILTER_SET)) {
            isContactsFilterSet = savedInstanceState.getBoolean(KEY_IS_CONTACTS_FILTER_SET, false);
        }

		// A new adapter is made for each view; it gets its rows only when onStart calls
		// setAdapterData.
		mContactsAdapter = new ContactsAdapter();

		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// Any dy above zero counts as scrolling down, and zero or below as scrolling up; for
		// example dy = 12 calls scrollingDown(12), and dy = 0 or dy = -5 calls scrollingUp.
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if (mOnScrollListener != null) {
					if (dy > 0)
						mOnScrollListener.scrollingDown(dy);
					else
						mOnScrollListener.scrollingUp(dy);
				}
			}
		});

		// Inflated with container for layout parameters but not attached to it, so the
		// RecyclerView can attach it later as the footer row.
		mListViewFooter = inflater.inflate(R.layout.include_contactlist_footer, container, false);
		mAddContact = mListViewFooter.findViewById(R.id.add_contact_layout);
		if (mAddContact != null) {
			mAddContact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					VCContactList.addContact();
				}
			});
		}
        mTellAbout = mListViewFooter.findViewById(R.id.tell_about_layout);
        if (mTellAbout != null) {
            mTellAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.tellAFriend(getActivity());
                }
            });
        }

        // Holds the encryption notice or stays empty; either way it is used as the list's first
        // row when no filter is set.
        mListViewHeader = new FrameLayout(getContext());
        // The notice appears only on an encrypted file system and only while this account's
        // dismissal flag is false; both buttons set that flag, so later views skip the notice for
        // the same account.
        if (AppService.IS_FS_ENCRYPTED && !Settings.getInstance().getBoolean(cacheNotEncryptedKey(), false)) {
            FSEncryptedView fsEncryptedView = (FSEncryptedView) LayoutInflater.from(getActivity())
                    .inflate(R.layout.view_fs_encrypted_but, null);
            mListViewHeader.addView(fsEncryptedView);
            fsEncryptedView.setListener(new FSEncryptedView.FSEncryptedViewListener() {
                @Override
                public void onOptionsClicked() {
                    // The static flag is set before showOptions is called, so it is already in
                    // place when the options are shown.
                    VCApplicationController.showFileStorageOptions = true;
                    VCApplicationController.showOptions();
                    hideMessageView();
                    Settings.getInstance().setBoolean(cacheNotEncryptedKey(), true);
                }

                @Override
                public void onCloseViewClicked() {
                    hideMessageView();
                    Settings.getInstance().setBoolean(cacheNotEncryptedKey(), true);
                }
            });
        } else {
            // The header row still exists in the adapter but is an empty FrameLayout.
            hideMessageView();
        }

		return mRecyclerView;
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching here means the view already exists; the rows still come from setAdapterData in
        // onStart.
        mRecyclerView.setAdapter(mContactsAdapter);
    }

    /**
     * The per-account key is the prefix followed by the hashCode of the vid string, or 0 when
     * there is no vid; for a vid "abc" the key ends in 96354.
     */
    private String cacheNotEncryptedKey() {
        return "hide_cache_not_encrypted_message" +
                (VCAccount.getVidStr() != null ? VCAccount.getVidStr().hashCode() : 0);
    }

    /**
     * Only the notice is removed; the header row stays in the list, empty.
     */
    private void hideMessageView() {
        mListViewHeader.removeAllViews();
    }

    /**
     * setData changes only the visibility of the two child rows, so once hidden the footer stays
     * hidden for the rest of this view's life.
     */
    public void removeFooter() {
		if (mListViewFooter != null) {
			mListViewFooter.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// On non-phone devices a parent fragment that implements OnContactClickListener becomes
		// the tap target and replaces any listener set before attach.
		if (!VEnvironment.isPhone() && getParentFragment() instanceof OnContactClickListener) {
			mOnContactListener = (OnContactClickListener) getParentFragment();
		}
	}

	public void setContactsFilter(String contactsFilter) {
		// Has no effect before onCreateView, because the adapter is created there.
		if (mContactsAdapter != null)
			mContactsAdapter.setContactsFilter(contactsFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops both external listeners and dismisses the move-to-group dialog if one is held, so
		// none of them outlive the fragment.
		mOnContactListener = null;
		mOnScrollListener = null;
		if (mMoveToGroupDialog != null) {
			mMoveToGroupDialog.dismiss();
			mMoveToGroupDialog = null;
		}
		if (D) {
			Log.d(LOG_TAG, "onDestroy " + this);
		}
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		// An exception from the superclass save is printed and swallowed instead of being thrown
		// from the lifecycle callback.
		try {
			super.onSaveInstanceState(outState);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering before setAdapterData means contact-list changes that arrive after this
		// point trigger a rebuild; onStop removes the registration.
		VDataStore.getInstance().setOnDataCacheListener(this);
		if (D) {
			Log.d(LOG_TAG, "onStart " + this + " " + getActivity());
		}
		// The loader comes from the activity only when the activity implements the control
		// interface; otherwise mImageLoader keeps its earlier value, which is null on a first
		// start, and contact rows bind without it.
		if (getActivity() instanceof ImageLoader.ImageLoaderControlListener) {
			mImageLoader = ((ImageLoader.ImageLoaderControlListener) getActivity()).getImageLoader();
			if (mImageLoader != null) {
				mImageLoader.addListener(mListener);
			}
		}

		setAdapterData();
	}

	@Override
	public void onStop() {
		super.onStop();
		VDataStore.getInstance().removeOnDataCacheListener(this);

		if (D) {
			Log.d(LOG_TAG, "onStop " + this);
		}

		// Passing null leaves only the fixed rows; for example, with no filter and user browsing
		// hidden, just the header and the footer remain.
		mContactsAdapter.setData(null);

		if (mImageLoader != null) {
			mImageLoader.removeListener(mListener);
		}
	}

	// =============data===================================

	public void onDataChange(Object obj) {
		if (obj instanceof VContactList) {
            setAdapterData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (D)
			Log.d(LOG_TAG, "onPause " + this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (D)
			Log.d(LOG_TAG, "onResume " + this);
	}

    /**
     * The contact of the latest call request, which onRequestPermissionsResult uses to repeat the
     * same action after a grant.
     */
    private VContactList.ContactItem mActiveContact;

    /**
     * Request codes for the two conference requests; audioCall and videoCall request without a
     * code, and their results are matched against UtilsPermissions' own audio and video call
     * codes.
     */
    private final int REQUEST_FOR_AUDIO_CONF_PERMISSIONS = 10;
    private final int REQUEST_FOR_VIDEO_CONF_PERMISSIONS = 11;

    /**
     * A null contact is ignored; when calling_mode is true or every audio permission is granted
     * the call starts at once, and otherwise the contact is kept and permissions are requested.
     */
    void audioCall(VContactList.ContactItem contact) {
        if (contact == null) {
            return;
        }
        mActiveContact = contact;
        if (contact.calling_mode || UtilsPermissions.AudioCall.hasAllPermissionsGranted(getActivity())) {
            VCContact.audioCall(getContext(), contact);
            return;
        }
        UtilsPermissions.AudioCall.requestPermissions(getActivity());
    }

    /**
     * Same flow as audioCall but with its own request code, so the result can be told apart and
     * routed back to the conference.
     */
    void audioConference(VContactList.ContactItem contact) {
        if (contact == null) {
            return;
        }
        mActiveContact = contact;
        if (contact.calling_mode || UtilsPermissions.AudioCall.hasAllPermissionsGranted(getActivity())) {
            VCContact.audioConference(getContext(), contact);
            return;
        }
        UtilsPermissions.AudioCall.requestPermissions(getActivity(), REQUEST_FOR_AUDIO_CONF_PERMISSIONS);
    }

    /**
     * When calling_mode is true, the conference UI is shown instead of starting anything, and no
     * permission check is made.
     */
    void videoConference(VContactList.ContactItem contact) {
        if (contact == null) {
            return;
        }
        mActiveContact = contact;
        if (contact.calling_mode) {
            VCVideoConference.showUI();
            return;
        }
        // Uses mActiveContact.vid, which was set to this contact a few steps above.
        if (UtilsPermissions.VideoCall.hasAllPermissionsGranted(getActivity())) {
            VCContact.videoConference(getContext(), mActiveContact.vid);
            return;
        }
        UtilsPermissions.VideoCall.requestPermissions(getActivity(), REQUEST_FOR_VIDEO_CONF_PERMISSIONS);
    }

    /**
     * When calling_mode is true, the video-call UI for this contact is shown; otherwise a new call
     * needs every video permission.
     */
    void videoCall(VContactList.ContactItem contact) {
        if (contact == null) {
            return;
        }
        mActiveContact = contact;
        if (contact.calling_mode) {
            VCVideoCall.showVideoCallUI(contact);
            return;
        }
        if (UtilsPermissions.VideoCall.hasAllPermissionsGranted(getActivity())) {
            VCContact.videoCall(getContext(), mActiveContact.vid);
            return;
        }
        UtilsPermissions.VideoCall.requestPermissions(getActivity());
    }

	//========================context menu==========================================
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // Context item selections can reach more than one fragment, so only the fragment visible
        // to the user handles them, and returning false leaves the item to other fragments.
        if (!getUserVisibleHint()) {
            return false;
        }
        // Acts only when the latest context-menu target recorded by GroupViewHolder is a group;
        // long presses on contacts go to VMessengerFragment instead.
        if (mContactsAdapter != null && mContactsAdapter.mItemForContextMenu != null
                && mContactsAdapter.mItemForContextMenu.group != null)
        {
            switch (item.getItemId()) {
                case R.id.menu_contactlist_remove_group:
                    UtilsContactList.removeGroup(getActivity(), mContactsAdapter.mItemForContextMenu.group);
                    return true;
                case R.id.menu_contactlist_rename_group:
                    UtilsContactList.renameGroup(getActivity(), mContactsAdapter.mItemForContextMenu.group);
                    return true;
                default:
                    return false;
            }
        }
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// This log is not gated on D.
		Log.d(LOG_TAG, "onRequestPermissionsResult " + requestCode);
		// For each known code, a full grant repeats the matching action for mActiveContact, and a
		// denial shows the matching missing-permission message; any other code is passed to the
		// superclass.
		if (requestCode == UtilsPermissions.REQUEST_AUDIO_CALL_PERMISSIONS) {
			if (UtilsPermissions.isAllPermissionsGranted(grantResults)) {
				audioCall(mActiveContact);
			} else {
				UtilsPermissions.Permissions.showMissingPermissionError(getActivity(),
						R.string.request_audio_call_permission);
			}
		} else if (requestCode == UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS) {
			if (UtilsPermissions.isAllPermissionsGranted(grantResults)) {
				videoCall(mActiveContact);
			} else {
				UtilsPermissions.Permissions.showMissingPermissionError(getActivity(),
						R.string.request_video_call_permission);
			}
        } else if (requestCode == REQUEST_FOR_AUDIO_CONF_PERMISSIONS) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults)) {
                audioConference(mActiveContact);
            } else {
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(),
                        R.string.request_audio_conference_permission);
            }
        } else if (requestCode == REQUEST_FOR_VIDEO_CONF_PERMISSIONS) {
            if (UtilsPermissions.isAllPermissionsGranted(grantResults)) {
                videoConference(mActiveContact);
            } else {
                UtilsPermissions.Permissions.showMissingPermissionError(getActivity(),
                        R.string.request_video_conference_permission);
            }
        } else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

    /**
     * Turns the ordered group guids into rows in this order: the header when no filter is set, the
     * sub-header when user browsing is visible, then for each group its group row (unfiltered
     * only) followed by its contacts, and finally the footer when no filter is set.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

        private static final String TAG = "ContactsAdapter";

        /**
         * getItemViewType returns GROUP_VIEW_TYPE for any position it cannot resolve, so
         * onCreateViewHolder always gets one of these five values.
         */
        private final int HEADER_VIEW_TYPE = 0;
        private final int SUB_HEADER_VIEW_TYPE = 1;
        private final int CONTACT_VIEW_TYPE = 2;
        private final int GROUP_VIEW_TYPE = 3;
        private final int FOOTER_VIEW_TYPE = 4;

        /**
         * Counts as set when Utils.checkString accepts it, and that check decides whether header,
         * footer and group rows appear.
         */
        private String mContactsFilter;

        /**
         * The adapter's own copy of the group guids in display order, kept so that filter changes
         * and expand toggles can rebuild with setData(mData).
         */
        private List<String> mData = new ArrayList<>();
        private ArrayList<ContactsAdapterItem> mItems = new ArrayList<>();
        /**
         * Written by GroupViewHolder when a group's context menu is built and read by the
         * fragment's onContextItemSelected.
         */
        ContactsAdapterItem mItemForContextMenu;

        boolean isContactsFilterSet() {
            return Utils.checkString(mContactsFilter);
        }

        void setContactsFilter(String contactsFilter) {
            mContactsFilter = contactsFilter;
            setData(mData);
        }

        public void setData(List<String> data) {
            // mData becomes a new list before anything is read, while the loop below walks the
            // argument, so calling setData(mData) still reads the old guids.
            mData = new ArrayList<>();
            if (data != null) {
                mData.addAll(data);
            }
            mItems.clear();
            if (!isContactsFilterSet()) {
                ContactsAdapterItem header = new ContactsAdapterItem();
                header.isHeader = true;
                mItems.add(header);
            }
            // The add-contact and tell-about rows are shown only while user browsing is hidden,
            // and the sub-header row is added only while it is shown.
            mAddContact.setVisibility(VCContactList.isBrowseUsersVisible() ? View.GONE : View.VISIBLE);
            mTellAbout.setVisibility(VCContactList.isBrowseUsersVisible() ? View.GONE : View.VISIBLE);
            if (VCContactList.isBrowseUsersVisible()) {
                ContactsAdapterItem subHeader = new ContactsAdapterItem();
                subHeader.isSubHeader = true;
                mItems.add(subHeader);
            }
            if (data != null) {
                for (String guid : data) {
                    // Guids that no longer resolve to a group in the current contact list are
                    // skipped.
                    VContactList.GroupItem group = VCContactList.getContactList().groups.get(guid);
                    if (group == null) {
                        continue;
                    }
                    ContactsAdapterItem groupItem = new ContactsAdapterItem();
                    groupItem.group = group;
                    // Without a filter the group row is always added and its contacts only when it
                    // is expanded; with a filter, group rows are left out and every group is
                    // searched whether expanded or not.
                    if (!isContactsFilterSet()) {
                        mItems.add(groupItem);
                        if (groupItem.group.vids == null || !groupItem.group.expanded) {
                            continue;
                        }
                    } else {
                        if (groupItem.group.vids == null) {
                            continue;
                        }
                    }
                    for (String vid: groupItem.group.vids) {
                        if (vid == null) {
                            continue;
                        }
                        VContactList.ContactItem contact = VCContactList.getContactList().getContact(vid);
                        if (contact == null) {
                            continue;
                        }
                        // The match is a case-insensitive substring test on the formatted nickname
                        // or the login; for example the filter "an" matches the login "Anna". A
                        // contact found in two groups is added once under each.
                        boolean isMatched = true;
                        if (isContactsFilterSet()) {
                            boolean isNickNameMatched = contact.formatNickName() != null
                                    && contact.formatNickName().toLowerCase().contains(mContactsFilter.toLowerCase());
                            boolean isLoginMatched = contact.login != null
                                    && contact.login.toLowerCase().contains(mContactsFilter.toLowerCase());
                            isMatched = isNickNameMatched || isLoginMatched;
                        }
                        if (isMatched) {
                            ContactsAdapterItem contactItem = new ContactsAdapterItem();
                            contactItem.contact = contact;
                            mItems.add(contactItem);
                        }
                    }
                }
            }
            if (!isContactsFilterSet()) {
                ContactsAdapterItem footer = new ContactsAdapterItem();
                footer.isFooter = true;
                mItems.add(footer);
            }
            // The whole list is redrawn; there is no diff between the old rows and the new ones.
            notifyDataSetChanged();
        }

        /**
         * Every row for that vid is refreshed, so a contact listed under two groups gets both rows
         * rebound.
         */
        public void avatarChanged(String vid) {
            if (mItems == null || vid == null) {
                return;
            }
            for (ContactsAdapterItem item : mItems) {
                if (item.contact != null && vid.equals(item.contact.vid)) {
                    notifyItemChanged(mItems.indexOf(item));
                }
            }
        }

        private ContactsAdapterItem getItem(int position) {
            // Returns null for a position outside the current rows, which callers treat as no
            // item.
            if (mItems == null || (position < 0) || position >= mItems.size()) {
                return null;
            }
            return mItems.get(position);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            ContactsAdapterItem item = getItem(position);
            if (item != null) {
                if (item.isHeader) {
                    return HEADER_VIEW_TYPE;
                }
                if (item.isSubHeader) {
                    return SUB_HEADER_VIEW_TYPE;
                }
                if (item.isFooter) {
                    return FOOTER_VIEW_TYPE;
                }
                if (item.group != null) {
                    return GROUP_VIEW_TYPE;
                }
                if (item.contact != null) {
                    return CONTACT_VIEW_TYPE;
                }
            }
            return GROUP_VIEW_TYPE;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder == null) {
                return;
            }

            if (mItems == null) return;

            ContactsAdapterItem item = getItem(position);
            // Gives false on the last row, where getItem returns null for the next position.
            ContactsAdapterItem nextItem = getItem(position + 1);
            boolean nextIsGroup = nextItem != null && getItem(position + 1).group != null;

            if (item != null) {
                // isLast counts the footer: without a filter the last two positions are flagged,
                // with a filter only the final one; for 6 unfiltered rows positions 4 and 5 get
                // true, and for 3 filtered rows only position 2 does.
                holder.bind(item, nextIsGroup, position >= mItems.size() - (isContactsFilterSet() ? 1 : 2));
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = null;
            // Tapping a group flips expanded on the shared GroupItem and rebuilds from mData, so
            // the state lives in the model and survives later rebuilds.
            if (GROUP_VIEW_TYPE == viewType) {
                ContactListGroupView groupView = new ContactListGroupView(getContext());
                holder = new GroupViewHolder(groupView);
                groupView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view instanceof ContactListGroupView) {
                            String guid = ((ContactListGroupView) view).getGuid();
                            if (guid == null || !VCContactList.getContactList().groups.containsKey(guid)) {
                                return;
                            }
                            VContactList.GroupItem group = VCContactList.getContactList().groups.get(guid);
                            if (group != null) {
                                group.expanded = !group.expanded;
                                setData(mData);
                            }
                        }
                    }
                });
            } else if (CONTACT_VIEW_TYPE == viewType) {
                // A tap resolves the row's vid against the current contact list and does nothing
                // if the contact is gone.
                ContactListContactView contactView = new ContactListContactView(getContext());
                contactView.setLongClickable(true);
                holder = new ContactViewHolder(contactView);
                contactView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view instanceof ContactListContactView) {

                            VContactList.ContactItem item = VCContactList.getContactList()
                                    .getContact(((ContactListContactView) view).getVid());

                            if (item == null) {
                                return;
                            }

                            if (mOnContactListener == null) {
                                UtilsContactList.openContactPage(getActivity(), item.vid);
                            } else {
                                mOnContactListener.onContactClick(item.vid);
                            }
                        }
                    }
                });
                // Only a VMessengerFragment parent shows a contact menu, and the vid "News" never
                // gets one; returning false lets the normal long-press handling go on.
                contactView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        if (getParentFragment() instanceof VMessengerFragment) {
                            ContactListContactView contactView = (ContactListContactView) view;
                            if (!"News".equals(contactView.getVid())) {
                                ((VMessengerFragment) getParentFragment())
                                        .showContactContextMenu(contactView.getVid());
                                return true;
                            }
                        }
                        return false;
                    }
                });
            } else if (FOOTER_VIEW_TYPE == viewType) {
                // Header and footer holders wrap the fragment's single header and footer views
                // instead of inflating new ones.
                holder = new HFViewHolder(mListViewFooter);
            } else if (viewType == HEADER_VIEW_TYPE) {
                holder = new HFViewHolder(mListViewHeader);
            } else if (SUB_HEADER_VIEW_TYPE == viewType) {
                // Each sub-header holder gets its own new SearchForUsersView.
                SearchForUsersView searchForUsersView = new SearchForUsersView(getContext());
                holder = new SubHeaderViewHolder(searchForUsersView);
            }

            return holder;
        }

        /**
         * setData sets exactly one of the three flags, the group or the contact on each item, and
         * getItemViewType checks them in that order.
         */
        private class ContactsAdapterItem {
            public boolean isHeader = false;
            public boolean isSubHeader = false;
            public boolean isFooter = false;
            public VContactList.GroupItem group;
            public VContactList.ContactItem contact;
        }

        public abstract class ViewHolder extends RecyclerView.ViewHolder {

            protected ContactsAdapterItem mItem;

            public ViewHolder(View view) {
                super(view);
            }

            @CallSuper
            public void bind(ContactsAdapterItem item, boolean nextGroup, boolean isLast) {
                mItem = item;
            }
        }

        /**
         * Registers itself as the view's context-menu creator, so the menu is built from whatever
         * item this holder was last bound to.
         */
        public class GroupViewHolder extends ViewHolder implements View.OnCreateContextMenuListener {

            private ContactListGroupView mView;

            public GroupViewHolder(View view) {
                super(view);
                view.setOnCreateContextMenuListener(this);
                if (view instanceof ContactListGroupView) {
                    mView = (ContactListGroupView) view;
                }
            }

            @Override
            public void bind(ContactsAdapterItem item, boolean nextIsGroup, boolean isLast) {
                super.bind(item, nextIsGroup, isLast);
                if (item != null && mView != null && item.group != null) {
                    mView.bind(item.group, true);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                if (mItem == null || mItem.group == null) {
                    return;
                }
                VContactList.GroupItem group = mItem.group;
                if (!group.isSpecialGroup()) {
                    getActivity().getMenuInflater().inflate(R.menu.contactlist_group_context, menu);
                    menu.setHeaderTitle(group.name);
                    // The group guid is read as a number, and the remove entry is hidden for the
                    // default group. Special groups get no menu entries, but they are still recorded
                    // below as the context-menu target.
                    int id = Utils.strToInt(group.guid, 0);
                    MenuItem removeItem = menu.findItem(R.id.menu_contactlist_remove_group);
                    removeItem.setVisible(id != Const.GROUP_ID_DEFAULT);
                }
                mItemForContextMenu = mItem;
            }
        }

        public class ContactViewHolder extends ViewHolder {

            private ContactListContactView mView;

            public ContactViewHolder(View view) {
                super(view);
                if (view instanceof ContactListContactView) {
                    mView = (ContactListContactView) view;
                }
            }

            @Override
            public void bind(ContactsAdapterItem item, boolean nextIsGroup, boolean isLast) {
                super.bind(item, nextIsGroup, isLast);
                if (item != null && mView != null && item.contact != null) {
                    // Binds with the list width from Android.getContactListWidth, the own vid, the
                    // image loader, which may be null, and the two position flags.
                    mView.bind(Android.getContactListWidth(), item.contact, mSelfVid, mImageLoader, nextIsGroup, isLast);
                }
            }
        }

        public class HFViewHolder extends ViewHolder {

            public HFViewHolder(View view) {
                super(view);
            }

            @Override
            public void bind(ContactsAdapterItem item, boolean nextIsGroup, boolean isLast) {
                super.bind(item, nextIsGroup, isLast);
            }
        }

        public class SubHeaderViewHolder extends ViewHolder {

            private SearchForUsersView mView;

            public SubHeaderViewHolder(View view) {
                super(view);
                // The cast holds because onCreateViewHolder only ever passes a SearchForUsersView
                // here.
                mView = (SearchForUsersView) view;
            }

            @Override
            public void bind(ContactsAdapterItem item, boolean nextIsGroup, boolean isLast) {
                super.bind(item, nextIsGroup, isLast);
                mView.bind();
                // A new click listener replaces the old one on every bind.
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VCContactList.addContact();
                    }
                });
            }
        }
    }

    /**
     * Dismissed and cleared in onDestroy.
     */
    private Dialog mMoveToGroupDialog;

    boolean isContactsFilterSet = false;
	private static final String KEY_CONTACTS_FILTER = "contacts_filter";
    private static final String KEY_IS_CONTACTS_FILTER_SET = "is_contacts_filter_set";

    /**
     * Only special groups can be left out: a special group is kept when enable is true and it has
     * at least one vid, while a non-special group is kept whatever its enable value; a repeated
     * guid keeps its first position. For example, [A normal with enable false, S special and
     * empty, A] gives [A].
     */
    private void setAdapterData() {
        if (mContactsAdapter != null) {
            VContactList vContactList = VDataStore.getInstance().obtainObject(VContactList.class);
            // With no VContactList in the store the list is empty, so the loop never reads
            // vContactList and the adapter is left with only its fixed rows.
            List objects = vContactList != null ? vContactList.contactGroups : new ArrayList<String>();
            List<String> orderedGuids = new ArrayList<>();
            for (int i = 0; i < objects.size(); i++) {
                VContactList.GroupItem g = vContactList.groups.get(objects.get(i));
                if (g != null) {
                    boolean isVisible = g.enable;
                    if (g.isSpecialGroup()) {
                        isVisible = isVisible && g.vids != null && g.vids.size() > 0;
                    }
                    if (g.isBlackListGroup() && (g.vids == null || g.vids.size() == 0)) {
                        isVisible = false;
                    }
                    if ((isVisible || !g.isSpecialGroup()) && !orderedGuids.contains(g.guid)) {
                        orderedGuids.add(g.guid);
                    }
                }
            }
            mContactsAdapter.setData(orderedGuids);
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Never handles back presses, so the host keeps its default back behaviour.
        return false;
    }
}

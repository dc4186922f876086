/*
 * Shows the members of one group chat, whose vid comes from the launching intent, as a
 * RecyclerView list with a header row for joined members and another for members who have not yet
 * accepted. The list can be narrowed with a search bar. In mention mode, tapping members builds a
 * selection that is returned to the caller as a list of vids. Otherwise, tapping a member opens a
 * bottom sheet whose actions send VContactPageCommand requests through CommandDispatcher. The
 * filter and the selection live in a ChatInfoState object that is handed to a StateFragment in
 * onSaveInstanceState and read back in onCreate, so they survive recreation. VDataStore change
 * callbacks for this chat's page trigger a delayed rebuild of the list.
 */
package com.belmedex.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.ActivityController;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.dialogs.PermissionToSendMessagesDialog;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VForumUser;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.views.StateFragment;
import com.belmedex.client.views.custom.BTCoordinatorLayout;
import com.belmedex.client.views.custom.ForumUserGroupView;
import com.belmedex.client.views.custom.ForumUserView;
import com.belmedex.client.views.custom.GroupChatContactsBottomSheetView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

public class GroupChatInfoActivity extends BaseActivity implements VDataChangeListener {

	/**
	 * Request code passed to startActivityForResult in inviteToChat and matched again in
	 * onActivityResult.
	 */
	private static final int INVITE_TO_CHAT             = 160;
	/**
	 * Intent extra key for the group chat's vid; if it is absent, or the contact or its page
	 * cannot be found, onCreate finishes the activity.
	 */
	public static final String GROUP_CHAT_VID           = "group_chat_vid";


	/**
	 * Only the presence of this extra key is checked, never its value. It turns on mention mode:
	 * row taps toggle a selection instead of opening the action sheet, and the invite menu item is
	 * hidden.
	 */
	public static final String MENTION_MEMBER           = "mention_member";
	/**
	 * Result extras set by the bottom sheet's mentionContact action when a single member is picked
	 * for mentioning.
	 */
	public static final String ADD_NAME_TO_MESSAGE_VID       = "add_name_to_message_vid";
	public static final String ADD_NAME_TO_MESSAGE_NICKNAME  = "add_name_to_message_nickname";

	/**
	 * Set once in onCreate; read when the menu is set up and on every contact row click.
	 */
	private boolean                mMentionMember = false;

	private FrameLayout                 mMainLayout;
	/**
	 * Row of chips, one TextView per selected member, each tagged with its vid so it can be found
	 * and removed later; addToList inserts new chips at the front.
	 */
	private LinearLayout                mSelectedcontactView;
	/**
	 * Non-null only while a bottom sheet is on screen; its onHide callback resets it to null, and
	 * onBackPressed relies on that to decide what back does.
	 */
	private BTCoordinatorLayout         mCoordinatorLayout;
	private GroupChatContactsBottomSheetView mGroupChatContactsBottomSheetView;
	/**
	 * Kept so that an open dialog can be dismissed before a new one is shown, and again in
	 * onDestroy.
	 */
	private PermissionToSendMessagesDialog   mPermissionToSendMessagesDialog;
	private RecyclerView                  mRecyclerView;
	private FloatingActionButton          mSendButton;
	private TextView                      mReceiverCounterView;

	private Toolbar mToolbar;
	private Toolbar mSearchToolbar;
	private ImageView                  mClearSearchStringButton;

	private static final String STATE_TAG = "chat_info_state";

	/**
	 * Carries mState across activity recreation: onSaveInstanceState stores it here and onCreate
	 * reads it back.
	 */
	private StateFragment             mStateFragment;
	private ChatInfoState             mState;
	private GroupChatContactsAdapter  mGroupChatContactsAdapter;

	private ImageLoader               mImageLoader;
	private String                    mVid;
	private VContactList.ContactItem  mContact;
	private VContactPage              mContactPage;
	/**
	 * Vids returned by the invite picker; onActivityResult only stores them, and onResume sends
	 * the invite and then clears this field.
	 */
	private ArrayList<String>         mContactsToInvite;
	private EditText                  mFilterEditText;

	/**
	 * Debug logging is only done when this is true.
	 */
	private static final boolean D = VEnvironment.isDebuggable();
	private static final String LOG_TAG = GroupChatInfoActivity.class.getSimpleName();


	// //////////////////////////////////////////
	// POJO Objects
	// //////////////////////////////////////////

	private class ChatInfoState {
		/**
		 * Last filter text. The adapter writes it on every filter change, and onStart reopens the
		 * search bar with it when it is non-empty.
		 */
		private String mContactsFilter;
		/**
		 * Selected members keyed by vid, so each vid can appear only once. Chips and the returned
		 * result follow the TreeMap's vid string order.
		 */
		private TreeMap<String, VForumUser> mSelectedContacts = new TreeMap<>();
	}

	// //////////////////////////////////////////
	// Lifecycle
	// //////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reuse the state left by a previous instance when the fragment holds one; otherwise start
		// with an empty filter and no selection.
		mStateFragment = StateFragment.findOrCreateRetainFragment(getSupportFragmentManager(), STATE_TAG);

		if (mStateFragment.mObject instanceof ChatInfoState) {
			mState = (ChatInfoState) mStateFragment.mObject;

			if (D) Log.d(LOG_TAG, "Saved state found " + mState.mContactsFilter);
		}
		else
			mState = new ChatInfoState();

		if (getIntent() != null && getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey(GROUP_CHAT_VID)) {
				mVid = getIntent().getExtras().getString(GROUP_CHAT_VID);
				mContact = VCContactList.getContact(mVid);
				mContactPage = VCContactList.getContactPage(mVid);

			}

			if (getIntent().getExtras().containsKey(MENTION_MEMBER)) {
				mMentionMember = true;
			}
		}

		// The toolbar title and the adapter both need the contact entry and its page, so without
		// either one the activity finishes and returns before any view is created.
		if (mContact == null || mContactPage == null) {
			getActivity().finish();
			return;
		}

		setContentView(R.layout.activity_groupchatinfo);

		mMainLayout = (FrameLayout) findViewById(R.id.main_layout);

		if (!VEnvironment.isPhone())
			setupFloatingWindow();

		mRecyclerView = (RecyclerView) findViewById(R.id.contacts_list);
		UIUtils.initRecyclerViewAnimator(mRecyclerView);
		// The adapter is built with the retained filter so the list comes back already filtered;
		// it is attached to the RecyclerView later, in onPostCreate.
		mGroupChatContactsAdapter = new GroupChatContactsAdapter();
		mGroupChatContactsAdapter.setFilterForItems(mState.mContactsFilter);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(mContact.formatNickName());
		mToolbar.setPadding(0, 0, 0, 0);
		mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mToolbar.inflateMenu(R.menu.options_groupchatinfo);
		MenuItem menuItem = mToolbar.getMenu().findItem(R.id.menu_group_chat_invite);
		// Inviting is not offered while picking members to mention.
		menuItem.setVisible(!mMentionMember);
		mToolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);

		mSearchToolbar = (Toolbar) findViewById(R.id.search_toolbar);
		// The left inset matches the contact name margin, so the typed search text lines up with
		// the names in the list.
		mSearchToolbar.setContentInsetsAbsolute(
				(int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left), 0);
		mSearchToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
		mSearchToolbar.setVisibility(View.GONE);
		mSearchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				hideSearchToolbar();
			}
		});

		mClearSearchStringButton = (ImageView) mSearchToolbar.findViewById(R.id.clear_places);
		mClearSearchStringButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which resets the filter while the
				// search bar is visible and hides this button again.
				mFilterEditText.setText("");
				mClearSearchStringButton.setVisibility(View.GONE);
			}
		});

		mClearSearchStringButton.setVisibility(View.GONE);

		mFilterEditText = (EditText) mSearchToolbar.findViewById(R.id.contact_filter);
		mFilterEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// The filter is only applied while the search bar is visible. For this reason
				// hideSearchToolbar clears the text before hiding the bar, so the empty filter
				// still reaches the adapter.
				if (mGroupChatContactsAdapter != null && mSearchToolbar.getVisibility() == View.VISIBLE)
					mGroupChatContactsAdapter.setFilterForItems(s.toString());

				mClearSearchStringButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
			}
		});

		// Avatar thumbnail loader sized to the contact avatar width. It is paused in onPause,
		// resumed in onResume and destroyed in onDestroy.
		mImageLoader = ImageLoaderUtils.createContactThumbLoader(
				this,
				getSupportFragmentManager(),
				"GroupChatInfoCacheTag",
				R.drawable.vector_profile_contact_outline_bg_48dp,
				getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_contact_avatar_width));

		mReceiverCounterView = (TextView) findViewById(R.id.receiver_counter);
		mReceiverCounterView.setText(String.valueOf(0));

		mSelectedcontactView = (LinearLayout) findViewById(R.id.receivers_container);

		mSendButton = (FloatingActionButton) findViewById(R.id.send_button);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling and hiding the button together keeps a second tap from producing a
				// second result before finish takes effect.
				mSendButton.setEnabled(false);
				mSendButton.setVisibility(View.GONE);

				mReceiverCounterView.setVisibility(View.GONE);

				// Collects the selected vids in the map's key order; for example, selecting "b"
				// and then "a" returns ["a", "b"].
				ArrayList<String> to = new ArrayList<String>();
				Iterator<VForumUser> it = mState.mSelectedContacts.values().iterator();
				while (it.hasNext()) {
					VForumUser forumUser = it.next();
					to.add(forumUser.vid);
				}

				// Copies the launching intent so that its extras go back with the result, then
				// adds the selection under "VIDS".
				Intent intent = new Intent(getActivity().getIntent());
				intent.putStringArrayListExtra("VIDS", to);
				getActivity().setResult(RESULT_OK, intent);
				getActivity().finish();
			}
		});

		// Sets the counter, the chips and the send button from the selection, which may be a
		// retained one.
		updateCABTitle();
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mRecyclerView.setAdapter(mGroupChatContactsAdapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Hands the live state to the fragment so the next onCreate can pick it up.
		mStateFragment.mObject = mState;
	}

	public void showSearch() {
		mToolbar.setVisibility(View.GONE);
		mSearchToolbar.setVisibility(View.VISIBLE);

		mFilterEditText.requestFocus();
		Utils.showInputMethod(mFilterEditText);
	}

	public void hideSearchToolbar() {
		// The text is cleared while the search bar is still visible, so the TextWatcher passes the
		// empty filter to the adapter; hiding the bar first would leave the list filtered.
		mFilterEditText.setText("");
		mToolbar.setVisibility(View.VISIBLE);
		mSearchToolbar.setVisibility(View.GONE);
		Utils.hideInputMethod(mFilterEditText);
	}

	// ///////////////////
	// Options menu
	// ///////////////////////

	Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
		// Returns true for the two handled items, and false so other handlers can see any other
		// item.
		public boolean onMenuItemClick(MenuItem item) {
			int itemId = item.getItemId();

			switch (itemId) {
			case R.id.menu_contacts_search:
				showSearch();
				return true;

			case R.id.menu_group_chat_invite:
				inviteToChat();
				return true;
			}

			return false;
		}
	};

	// ///////////////////////////////////////////////////
	// UI logic
	// ///////////////////////////////////////////////////

	private void inviteToChat() {
		// Opens the contact picker in invite mode. The extras ask for simple contacts only, pass
		// this chat's vid and request check icons; the picker's "VIDS" result is handled in
		// onActivityResult.
		Intent intent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
		intent.putExtra("ACTIVITY_LABEL", getActivity().getResources().getString(R.string.invite_users_to_chat));
		// only simple contacts
		intent.putExtra("only_simple_contacts", "only_simple_contacts"); // to display contact list with simple contacts
		intent.putExtra("group_chat", mVid); // Invite mode
		intent.putExtra("USE_CHECK_ICON", true);
		startActivityForResult(intent, INVITE_TO_CHAT);
	}


	// ///////////////////////////////////////////////////
	// Lifecycle
	// ///////////////////////////////////////////////////

	@Override
	public void onStart() {
		super.onStart();

		// Listens for data changes only while the activity is started; onStop removes the
		// listener.
		VDataStore.getInstance().setOnDataCacheListener(this);

		// Adds a chip for each retained selection that does not have one yet.
		Iterator<VForumUser> it = mState.mSelectedContacts.values().iterator();
		while(it.hasNext()) {
			VForumUser user = it.next();
			if (mSelectedcontactView.findViewWithTag(user.vid) == null)
				addToList(user.vid, user.nickname);
		}

		// A retained non-empty filter reopens the search bar first, so that setText reaches the
		// adapter through the TextWatcher and filters the list again.
		if (Utils.checkString(mState.mContactsFilter)) {
			showSearch();
			mFilterEditText.setText(mState.mContactsFilter);
		}
	};

	@Override
	public void onStop() {
		super.onStop();

		VDataStore.getInstance().removeOnDataCacheListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mPermissionToSendMessagesDialog != null)
			mPermissionToSendMessagesDialog.dismiss();

		ImageLoaderUtils.destroy(mImageLoader);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The image listener is removed while paused so cache updates do not trigger
		// notifyDataSetChanged; onResume sets it again.
		ImageLoaderUtils.pause(mImageLoader);
		if (mImageLoader != null)
			mImageLoader.setListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sends the invites that onActivityResult queued. When the activity comes back from the
		// picker, onActivityResult runs before onResume.
		if (mContactsToInvite != null) {
			inviteUserToForum(mContactsToInvite);
			mContactsToInvite = null;
		}

		ImageLoaderUtils.resume(mImageLoader);
		if (mImageLoader != null)
			mImageLoader.setListener(mImageAddedToCache);

		// Refreshes only the contact and page references; the adapter's items are not rebuilt
		// here.
		updateContact();
	}

	/**
	 * Rebinds every row when an avatar arrives in the cache, so the new image is shown.
	 */
	private ImageLoader.OnImageLoadedListener mImageAddedToCache = new ImageLoader.OnImageLoadedListener() {
		@Override
		public void imageAddedToCache(String url) {
			if (mGroupChatContactsAdapter != null)
				mGroupChatContactsAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onBackPressed() {
		// Back closes the search bar first, then an open bottom sheet, and only after that leaves
		// the activity.
		if (mSearchToolbar.getVisibility() == View.VISIBLE)
			hideSearchToolbar();
		else if (mCoordinatorLayout != null)
			mCoordinatorLayout.hideWithAlpha();
		else
			super.onBackPressed();
	}

	// ///////////////////////
	// RecyclerView
	// ///////////////////////

	private void updateContact() {
		mContact = VCContactList.getContact(mVid);
		mContactPage = VCContactList.getContactPage(mVid);
	}

	/**
	 * Tells the header of the joined section apart from the header of the not-yet-accepted
	 * section.
	 */
	enum Type {
		Accepted, NotAccepted
	}

	/**
	 * Header row in the adapter's mixed item list, holding its section type, the member count and
	 * the formatted title.
	 */
	private class TitleItem {
		public Type     type = Type.Accepted;
		public int      count;
		public String   title;

		TitleItem(Type type, int count, String title) {
			this.type = type;
			this.count = count;
			this.title = title;
		}
	}

	/**
	 * Backs the list with one flat ArrayList that mixes TitleItem headers and VForumUser rows;
	 * setFilterForItems rebuilds it completely each time.
	 */
	class GroupChatContactsAdapter extends RecyclerView.Adapter<GroupChatContactsAdapter.ViewHolder> {
		final private int USER_VIEW_TYPE  = 0;
		final private int TITLE_VIEW_TYPE = 1;
		private String                        mItemsFilter;
		private ArrayList<Object>             mItems = new ArrayList<>();
		/**
		 * Puts joined members before members who have not joined, then orders by display name
		 * ignoring case. The value -2 means "not decided yet", and pairs that are not both users
		 * compare as equal. Example: joined "zed" against non-joined "amy" gives -1; two joined
		 * members "Bob" and "alice" give 1.
		 */
		private Comparator<Object>            forumUserComparator = new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				int result = -2;

				if (lhs instanceof  VForumUser && rhs instanceof VForumUser) {
					VForumUser lhsUser = (VForumUser) lhs;
					VForumUser rhsUser = (VForumUser) rhs;

					if (lhsUser.is_joined != rhsUser.is_joined) {
						if (lhsUser.is_joined)
							result = -1;
						else
							result = 1;
					}

					if (result == -2) {
						String lhsNickname = getNickname(lhsUser);
						String rhsNickname = getNickname(rhsUser);

						result = Integer.signum(lhsNickname.compareToIgnoreCase(rhsNickname));
					}
				}

				if (result == -2)
					result = 0;

				if (result < 0)
					result = -1;
				else if (result > 0)
					result = 1;

				return result;
			}
		};

		/**
		 * Rebuilds the items with the current filter; the delayed data-change runnable uses this
		 * after refreshing the page.
		 */
		void resetData() {
			setFilterForItems(mItemsFilter);
		}

		/**
		 * Prefers the name from the contact list and falls back to the forum nickname. An empty or
		 * null result becomes "", so the comparator never calls compareToIgnoreCase on null.
		 */
		private String getNickname(VForumUser forumUser) {
			VContactList.ContactItem contact = VCContactList.getContact(forumUser.vid);
			String nickName;

			if (contact == null)
				nickName = forumUser.nickname;
			else
				nickName = contact.formatNickName();

			if (!Utils.checkString(nickName))
				nickName = "";

			return nickName;
		}

		/**
		 * Saves the filter in both the state and the adapter, keeps the non-null matching members
		 * while counting joined and not joined, sorts them and then inserts the headers. Example:
		 * 3 joined and 2 not joined sort to [J,J,J,N,N]; the joined header at index 0 makes the
		 * size 6, and the second header goes at 6-2=4, giving [H,J,J,J,H2,N,N].
		 */
		void setFilterForItems(String filter) {
			mState.mContactsFilter = filter;
			mItemsFilter = filter;

			mItems = new ArrayList<>();

			if (mContactPage.forumUsers != null) {
				ArrayList<VForumUser> forumUsers = new ArrayList<>();
				// Iterates over a copy of the page's member list instead of the list itself.
				forumUsers.addAll(mContactPage.forumUsers);

				int forumUsersCount = 0;
				int notAcceptedForumUsersCount = 0;

				for (VForumUser forumUser : forumUsers) {
					if (forumUser == null)  continue;

					if (isItemMatchToFilter(forumUser)) {
						mItems.add(forumUser);

						if (forumUser.is_joined)
							forumUsersCount++;
						else
							notAcceptedForumUsersCount++;
					}
				}

				// If sorting throws, the exception is swallowed and the members stay in page
				// order.
				try {
					Collections.sort(mItems, forumUserComparator);
				} catch (Exception ignored) { }

				// The joined header is added whenever the page has a member list, even when no
				// joined member matches, in which case it shows a count of 0.
				mItems.add(0, new TitleItem(
						Type.Accepted,
						forumUsersCount,
						String.format(
								Locale.getDefault(),
								getString(R.string.chat_members_title_d), forumUsersCount)
						));

				// This header is only added when at least one matching member has not joined; its
				// position depends on the sort having moved those members to the end.
				if (notAcceptedForumUsersCount > 0) {
					int position = mItems.size() - notAcceptedForumUsersCount;
					if (position >= 0) {
						mItems.add(position, new TitleItem(
								Type.NotAccepted,
								notAcceptedForumUsersCount,
								String.format(
										Locale.getDefault(),
										getString(R.string.the_invitation_is_send_but_not_accepted_d),
										notAcceptedForumUsersCount)
						));
					}
				}
			}

			notifyDataSetChanged();
		}

		/**
		 * A null or empty filter, or a null user, matches everything. Otherwise it does a
		 * case-insensitive substring test on the login part of the vid or on the nickname; for
		 * example, filter "an" matches the nickname "Anna".
		 */
		boolean isItemMatchToFilter(VForumUser forumUser) {
			if (!Utils.checkString(mItemsFilter) || forumUser == null)
				return true;

			VID vid = VID.fromString(forumUser.vid);

			return (vid.getLogin().toLowerCase(Locale.getDefault()).contains(mItemsFilter.toLowerCase(Locale.getDefault()))) ||
					(forumUser.nickname != null
					&& forumUser.nickname.toLowerCase(Locale.getDefault()).contains(mItemsFilter.toLowerCase(Locale.getDefault())));
		}

		@Override
		public int getItemViewType(int position) {
			// A null item from an out-of-range position falls back to the title view type.
			Object item = getItem(position);

			if (item instanceof VForumUser)
				return USER_VIEW_TYPE;

			if (item instanceof TitleItem)
				return TITLE_VIEW_TYPE;

			return TITLE_VIEW_TYPE;
		}

		@Override
		public GroupChatContactsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (USER_VIEW_TYPE == viewType) {
				ForumUserView view = new ForumUserView(getActivity());
				return new ContactViewHolder(view);
			}
			else if (TITLE_VIEW_TYPE == viewType) {
				ForumUserGroupView view = new ForumUserGroupView(getActivity());
				return new TitleViewHolder(view);
			}

			return null;
		}

		@Override
		public void onBindViewHolder(GroupChatContactsAdapter.ViewHolder holder, int position) {
			if (holder == null) {
				return;
			}

			if (mContactPage == null)
				return;

			Object object = getItem(position);
			// Looks at the next item: when it is a header, this row is the last in its section.
			// getItem returns null past the end, so the final row gets isLast instead.
			Object nextObject = getItem(position + 1);

			holder.bind(object,
					nextObject != null && nextObject instanceof TitleItem,
					getItemCount() - 1 == position
			);
		}

		/**
		 * Returns null when there is no page or the position is out of range; onBindViewHolder
		 * uses this to detect that there is no next item.
		 */
		Object getItem(int position) {
			if (mContactPage == null) return null;
			if (position < 0 || position >= mItems.size()) return null;

			return mItems.get(position);
		}

		/**
		 * Base holder with an empty bind; the contact and title holders override it.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {
			public ViewHolder(View view) {
				super(view);
			}

			public void bind(Object object, boolean lastRowInGroup, boolean isLast) {

			}
		}

		class ContactViewHolder extends ViewHolder {
			private ForumUserView mView;
			private VForumUser    mUser;

			ContactViewHolder(View view) {
				super(view);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// In mention mode a tap toggles the member in the selection map and adds
						// or removes the chip found by its vid tag. It then updates the counter
						// and redraws this row so its selected state shows.
						if (mMentionMember) {
							if (mState.mSelectedContacts.containsKey(mUser.vid)) {
								mState.mSelectedContacts.remove(mUser.vid);
								mSelectedcontactView.removeView(mSelectedcontactView.findViewWithTag(mUser.vid));
							} else {
								mState.mSelectedContacts.put(mUser.vid, mUser);
								addToList(mUser.vid, mUser.nickname);
							}

							updateCABTitle();
							notifyItemChanged(getAdapterPosition());
						}
						else {
							showBottomSheetMenu(mUser);
						}
					}
				});

				if (view instanceof ForumUserView)
					mView = (ForumUserView) view;
			}

			@Override
			public void bind(Object object, boolean lastRowInGroup, boolean isLast) {
				if (object instanceof VForumUser) {
					mUser = (VForumUser) object;

					// Passes the chat owner string and whether this member is selected, so the row
					// can show both.
					if (mView != null)
						mView.bind(mContact.owner_str,
								mUser,
								mImageLoader,
								lastRowInGroup, isLast, mState.mSelectedContacts.containsKey(mUser.vid));
				}
			}
		}

		class TitleViewHolder extends ViewHolder {
			private ForumUserGroupView mView;
			private TitleItem            mTitle;

			TitleViewHolder(View view) {
				super(view);

				if (view instanceof ForumUserGroupView)
					mView = (ForumUserGroupView) view;
			}

			@Override
			public void bind(Object object, boolean lastRowInGroup, boolean isLast) {
				if (object instanceof TitleItem) {
					mTitle = (TitleItem) object;
					mView.bind(mTitle.title);
				}
			}
		}

		@Override
		public int getItemCount() {
			if (mContactPage == null) return 0;
			if (mItems == null) return 0;

			return mItems.size();
		}
	}

	// ///////////////////////////////////////////////////////
	// Data update logic
	// ///////////////////////////////////////////////////////

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if (mGroupChatContactsAdapter != null) {
				updateContact();
				mGroupChatContactsAdapter.resetData();
			}
		}
	};

	/**
	 * Runs the delayed rebuild in mRunnable; created when the activity is constructed.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onDataChange(Object object) {
		// Only updates to this chat's page count. Removing the pending runnable before posting it
		// again debounces bursts: updates at 0, 200 and 400 ms produce a single rebuild at about
		// 900 ms.
		if (object instanceof VContactPage) {
			VContactPage page = (VContactPage) object;

			if (page.vid != null && page.vid.equals(mVid) && mGroupChatContactsAdapter != null) {
				mHandler.removeCallbacks(mRunnable);
				mHandler.postDelayed(mRunnable, 500);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case INVITE_TO_CHAT:
			// Any result except cancel is accepted. If "VIDS" is missing, an empty list is still
			// queued and its command sent in onResume.
			if(resultCode != RESULT_CANCELED)
			{
				ArrayList<String> vids = new ArrayList<String>();
				if (data.getExtras().containsKey("VIDS"))
					vids.addAll(data.getStringArrayListExtra("VIDS"));

				mContactsToInvite = vids;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// /////////////////////////////////////
	// Activity logic
	// /////////////////////////////////////

	protected void inviteUserToForum(ArrayList<String> vids) {
		if (vids != null && mContact != null) {
			if (vids.size() == 1) {
				VDataStore store = VDataStore.getInstance();
				VContactList list = store.obtainObject(VContactList.class);
				VContactList.ContactItem item = null;

				if (list != null) {
					item = list.getContact(vids.get(0));

					if (item != null) {
						list.getContact(vids.get(0));
					}
				}
			}

			// Sends one invite command for this chat that carries all the given vids.
			Command.VContactPageCommand command = new Command.VContactPageCommand(Command.CommandId.ciInviteToForum, mVid);
			command.vids = new ArrayList<String>();
			command.vids.addAll(vids);
			CommandDispatcher.getInstance().sendCommand(command);
		}
	}

	// //////////////////////
	// Helper
	// /////////////////////////
	
	private void addToList(String vid, String nickname) {
		// The chip text prefers the name from the contact list and falls back to the given
		// nickname; the vid tag lets the click handler find and remove this chip later.
		VContactList.ContactItem contact = VCContactList.getContact(vid);

		TextView textView = new TextView(this);
		textView.setMaxLines(1);
		textView.setTextColor(Android.getColor(this, R.color.window_background));
		textView.setPadding(0, 0, Android.dpToSz(8), 0);
		textView.setText(contact != null ? contact.formatNickName() : nickname);
		textView.setTag(vid);

		mSelectedcontactView.addView(textView, 0);
	}

	private void updateCABTitle() {
		// Chips, counter and send button are shown only while at least one member is selected.
		mSelectedcontactView.setVisibility(mState.mSelectedContacts.size() > 0 ? View.VISIBLE : View.GONE);
		mReceiverCounterView.setVisibility(mState.mSelectedContacts.size() > 0 ? View.VISIBLE : View.GONE);
		mSendButton.setVisibility(mState.mSelectedContacts.size() > 0 ? View.VISIBLE : View.GONE);

		mReceiverCounterView.setText(String.valueOf(mState.mSelectedContacts.size()));
	}

	public void showBottomSheetMenu(VForumUser forumUser) {
		// Removes any previous sheet container before a new one is built.
		mMainLayout.removeView(mCoordinatorLayout);
		// Each callback handles one action chosen in the sheet; most of them send a
		// VContactPageCommand for this chat.
		mGroupChatContactsBottomSheetView = new GroupChatContactsBottomSheetView(this, new GroupChatContactsBottomSheetView.Listener() {
			@Override
			public void mentionContact(VForumUser user) {
				Intent intent = new Intent();
				intent.putExtra(ADD_NAME_TO_MESSAGE_VID, user.vid);
				intent.putExtra(ADD_NAME_TO_MESSAGE_NICKNAME, user.nickname);
				getActivity().setResult(RESULT_OK, intent);
				getActivity().finish();
			}

			@Override
			public void openContactPage(VForumUser user) {
				ActivityController.getInstance().ShowContactPage(user.vid);
			}

			@Override
			public void permissionToSendMessages(final VForumUser forumUser) {
				if (mPermissionToSendMessagesDialog != null)
					mPermissionToSendMessagesDialog.dismiss();

				mPermissionToSendMessagesDialog = new PermissionToSendMessagesDialog();
				mPermissionToSendMessagesDialog.setForumUser(forumUser);
				mPermissionToSendMessagesDialog.setListener(new PermissionToSendMessagesDialog.OnWriteToChatModeSetListener() {
					@Override
					public void updateWriteToChatMode(VForumUser forumUser, Integer write_permission) {
						// The local member is updated right away, then the new permission is sent
						// to the server as a command.
						forumUser.write_permission = write_permission;

						Command.VContactPageCommand command = new Command.VContactPageCommand(Command.CommandId.CiSetWritePermission, mVid);
						command.user_id                     = forumUser.userId;
						command.write_permission            = forumUser.write_permission;

						CommandDispatcher.getInstance().sendCommand(command);
					}
				});
				mPermissionToSendMessagesDialog.show(getSupportFragmentManager(), "PermissionToSendMessagesDialog");
			}

			@Override
			public void openContactProfile(VForumUser user) {
				VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
				if (account != null) {
					// The user's own entry opens the account info and any other member opens
					// contact info; nothing happens when no account is stored.
					if (account.vid.fullID().equals(user.vid))
						VCAccount.showAccountInfo();
					else
						VCContactList.showContactInfo(user.vid);
				}
			}

			@Override
			public void toggleModerator(VForumUser forumUser) {
				Command.VContactPageCommand command = new Command.VContactPageCommand(
						Command.CommandId.CiSetModerator,
						mVid);

				command.user_id   = forumUser.userId;
				// The command carries the inverted flag, and the local flag is then flipped so the
				// row can redraw the new state at once.
				command.moderator = !forumUser.is_moderator;

				CommandDispatcher.getInstance().sendCommand(command);

				forumUser.is_moderator = !forumUser.is_moderator;

				// Notify UI level
				int position = 0;
				// Walks the items counting headers as well, so the position found matches the
				// adapter index for notifyItemChanged.
				for(Object object : mGroupChatContactsAdapter.mItems) {
					if(object instanceof VForumUser) {
						VForumUser user = (VForumUser)object;

						if(user.vid.equals(forumUser.vid)) {
							mGroupChatContactsAdapter.notifyItemChanged(position);
							break;
						}
					}

					position++;
				}
			}

			@Override
			public void canStartConference(VForumUser forumUser) {
				Command.VContactPageCommand command = new Command.VContactPageCommand(
						Command.CommandId.CiSetCanStartAConference,
						mVid);

				command.user_id   = forumUser.userId;
				command.moderator = !forumUser.can_start_a_conference;

				CommandDispatcher.getInstance().sendCommand(command);

				// The local flag is flipped after sending, so the redrawn row reflects the
				// requested state.
				forumUser.can_start_a_conference = !forumUser.can_start_a_conference;

				// Notify UI level
				int position = 0;
				for(Object object : mGroupChatContactsAdapter.mItems) {
					if(object instanceof VForumUser) {
						VForumUser user = (VForumUser)object;

						if(user.vid.equals(forumUser.vid)) {
							mGroupChatContactsAdapter.notifyItemChanged(position);
							break;
						}
					}

					position++;
				}
			}

			@Override
			public void inviteToChat(VForumUser forumUser) {
				ArrayList<String> vids = new ArrayList<>();
				vids.add(forumUser.vid);
				inviteUserToForum(vids);
			}

			@Override
			public void removeUserFromGroupChat(VForumUser forumUser) {
				Command.VContactPageCommand command = new Command.VContactPageCommand(
						Command.CommandId.ciRemoveUserFromForum,
						mVid);

				command.vid     = forumUser.vid;
				command.user_id = forumUser.userId;

				CommandDispatcher.getInstance().sendCommand(command);
			}

			@Override
			public void transferOwnershipOfThisChat(VForumUser forumUser) {
				Command.VContactPageCommand command = new Command.VContactPageCommand(
						Command.CommandId.CiTransferOwnership,
						mVid);

				command.vid     = forumUser.vid;
				command.user_id = forumUser.userId;

				CommandDispatcher.getInstance().sendCommand(command);
			}
		});
		mGroupChatContactsBottomSheetView.bind(mContact, forumUser);

		doShowBottomSheet(mGroupChatContactsBottomSheetView);
	}

	/**
	 * Wraps the sheet in a full-size coordinator added on top of the main layout; its onHide
	 * removes the container and clears the reference that onBackPressed checks.
	 */
	private void doShowBottomSheet(BTCoordinatorLayout.BTChildView bottomSheetView) {
		mCoordinatorLayout = new BTCoordinatorLayout(this, new BTCoordinatorLayout.Listener() {
			@Override
			public void onHide() {
				mMainLayout.removeView(mCoordinatorLayout);
				mCoordinatorLayout = null;
			}
		});

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mCoordinatorLayout.setLayoutParams(lp);
		mMainLayout.addView(mCoordinatorLayout);

		mCoordinatorLayout.setChild(bottomSheetView);
	}

	@Override
	public String getBelmedexEntity() {
		return null;
	}
}

/*
 * Builds a bottom-sheet menu of actions for one group-chat participant. The constructor creates a
 * title row and one 48dp row per action, and keeps each row keyed by its Type in mItems. bind must
 * run before any row is clicked: it stores the participant, writes the title and shows or hides
 * each row from the participant's menu_items bit flags and whether the entry is the own account. A
 * row click hides the sheet (except for the two switch rows), then after 300 ms processItem calls
 * the matching Listener method. The switch rows then re-read the participant's flags to set their
 * switch state.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.Const.GroupChatParticipantMenuItems;
import com.belmedex.client.R;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VForumUser;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContactList;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class GroupChatContactsBottomSheetView extends LinearLayout implements BTCoordinatorLayout.BTChildView {
	
	/**
	 * Sheet host given by setBTCoordinatorLayout, held weakly so this view does not keep it
	 * reachable; while it is null or cleared, clicks simply do not hide the sheet.
	 */
	WeakReference<BTCoordinatorLayout> mBottomSheetLayout;
	private TextView mTitleView;
	/**
	 * Switches and rows of the two switch rows, assigned by createItemView while the constructor
	 * builds the rows.
	 */
	private SwitchCompat mToggleModeratorSwitch;
	private FrameLayout mToggleModeratorLayout;
	private SwitchCompat mCanStartConferenceSwitch;
	private FrameLayout mCanStartConferenceLayout;

	/**
	 * One action per menu row; processItem maps each constant to exactly one Listener method.
	 */
	private enum Type {
		MENTION_CONTACT,
		OPEN_CONTACT_PAGE,
		OPEN_CONTACT_PROFILE,
		PERMISSION_TO_SEND_MESSAGES,
		CAN_START_A_CONFERENCE,
		INVITE_TO_CHAT,
		TOGGLE_MODERATOR,
		TRANSFER_OWNERSHIP_OF_THIS_CHAT,
		REMOVE_USER_FROM_GROUP_CHAT
	}

	/**
	 * Pairs an action with the drawable and string resource ids of its row.
	 */
	private class Item {
		Type type;
		int icon;
		int title;

		Item(Type type, int icon, int title) {
			this.type = type;
			this.icon = icon;
			this.title = title;
		}
	}

	/**
	 * Every callback receives the participant stored by the last successful bind.
	 */
	public interface Listener {
		void mentionContact(VForumUser forumUser);
		void openContactPage(VForumUser forumUser);
		void openContactProfile(VForumUser forumUser);
		void permissionToSendMessages(VForumUser forumUser);
		void canStartConference(VForumUser forumUser);
		void inviteToChat(VForumUser forumUser);
		void toggleModerator(VForumUser forumUser);
		void transferOwnershipOfThisChat(VForumUser forumUser);
		void removeUserFromGroupChat(VForumUser forumUser);
	}

	/**
	 * Participant from the last bind that passed its early checks; null before that.
	 */
	private VForumUser mForumUser;

	private ArrayList<Item> mItemsData = new ArrayList<>();

	/**
	 * One row per Type, nine in all, so bind can toggle visibility by action.
	 */
	private HashMap<Type, FrameLayout> mItems = new HashMap<>();

	/**
	 * While null, row clicks do nothing at all.
	 */
	private Listener mViewListener = null;

	public GroupChatContactsBottomSheetView(final Context context, Listener viewListener) {
		super(context);
		setPadding(0, Android.dpToSz(8), 0, Android.dpToSz(8));
		mViewListener = viewListener;
		setOrientation(VERTICAL);

		// The order of these adds is the on-screen order, which differs from the enum order
		// (invite comes third here).
		mItemsData.add(new Item(Type.MENTION_CONTACT, R.drawable.vector_baseline_alternate_email_24px, R.string.menu_contact_add_name_to_message));
        mItemsData.add(new Item(Type.OPEN_CONTACT_PAGE, R.drawable.vector_ic_forum_black_24dp, R.string.menu_contact_page));
		mItemsData.add(new Item(Type.INVITE_TO_CHAT, R.drawable.vector_user_plus_outline, R.string.invite_to_chat));
		mItemsData.add(new Item(Type.OPEN_CONTACT_PROFILE, R.drawable.vector_profile_contact_outline, R.string.menu_contactlist_profile));
		mItemsData.add(new Item(Type.PERMISSION_TO_SEND_MESSAGES, R.drawable.vector_rate_review_black_24dp, R.string.permission_to_send_messages));
		mItemsData.add(new Item(Type.CAN_START_A_CONFERENCE, R.drawable.vector_call_outline, R.string.menu_can_start_a_conference));
		mItemsData.add(new Item(Type.TOGGLE_MODERATOR, R.drawable.account_outline, R.string.menu_contact_toggle_moderator));
		mItemsData.add(new Item(Type.TRANSFER_OWNERSHIP_OF_THIS_CHAT, R.drawable.vector_perm_identity_black_24dp, R.string.transfer_ownership_of_this_chat));
		mItemsData.add(new Item(Type.REMOVE_USER_FROM_GROUP_CHAT, R.drawable.vector_delete_outline, R.string.menu_remove));

		createTitleView();
		addView(mTitleView);
		FrameLayout itemLayout = null;
		for (Item item : mItemsData) {
			// Only the conference and moderator rows get a trailing switch.
			itemLayout = createItemView(item.type, item.icon, getContext().getString(item.title), item.type == Type.CAN_START_A_CONFERENCE || item.type == Type.TOGGLE_MODERATOR);
			itemLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(48)));
			// The tag carries the action so one shared click listener can serve every row.
			itemLayout.setTag(item.type);
			itemLayout.setOnClickListener(mOnItemClickListener);
			addView(itemLayout);
			mItems.put(item.type, itemLayout);
		}

		// A tap on a switch is routed through its row, so it takes the same delayed path; the
		// switch flips itself at once, but processItem then resets it from the participant's flag.
		mToggleModeratorSwitch.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				mToggleModeratorLayout.performClick();
			}
		});
		mCanStartConferenceSwitch.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				mCanStartConferenceLayout.performClick();
			}
		});
		// Solid background so the sheet is opaque over the content behind it.
		setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background));
	}

	/**
	 * Shared by every row; reads the action back from the view tag.
	 */
	private final OnClickListener mOnItemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mViewListener != null) {
				final Type type = (Type) v.getTag();
				// Switch rows leave the sheet open so the updated switch stays visible; all other
				// rows fade it out.
				if (!(type == Type.CAN_START_A_CONFERENCE || type == Type.TOGGLE_MODERATOR) && mBottomSheetLayout != null && mBottomSheetLayout.get() != null)
					mBottomSheetLayout.get().hideWithAlpha();
				// Dispatch waits 300 ms whether or not the sheet was hidden; it is posted on this
				// view, so it runs on the UI thread.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						processItem(type);
					}
				}, 300);
			}
		}
	};

	/**
	 * Title row, 56dp high with 16dp side padding; its text is filled in by bind.
	 */
	private void createTitleView() {
		mTitleView = new TextView(getContext());
		mTitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_secondary));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(56));
		lp.gravity = Gravity.CENTER_VERTICAL;
		mTitleView.setLayoutParams(lp);
		mTitleView.setGravity(Gravity.CENTER_VERTICAL);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mTitleView.setPadding(Android.dpToSz(16), 0, Android.dpToSz(16), 0);
	}

	/**
	 * Lays out one row: a 24dp icon at 16dp from the left edge and text starting at 80dp. With a
	 * switch, the text keeps an 80dp right margin so it does not run under the switch. For the two
	 * switch actions, it also records the row and switch in their fields.
	 */
	private FrameLayout createItemView(Type type, int icon, String title, boolean hasSwitch) {
		FrameLayout layout = new FrameLayout(getContext());
		layout.setClickable(true);
		layout.setBackgroundResource(Android.sSelectableItemBackground);


		ImageView imageView = new ImageView(getContext());
		imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.tint_757575));
		imageView.setImageResource(icon);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Android.dpToSz(24), Android.dpToSz(24));
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = Android.dpToSz(16);
        lp.rightMargin = Android.dpToSz(16);
		imageView.setLayoutParams(lp);
		layout.addView(imageView);

		TextView textView = new TextView(getContext());
		textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
		lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.leftMargin = Android.dpToSz(80);
		lp.rightMargin = Android.dpToSz(hasSwitch ? 80 : 16);
		textView.setLayoutParams(lp);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setText(title);
		layout.addView(textView);
		if (hasSwitch) {
			if (type == Type.TOGGLE_MODERATOR) {
				mToggleModeratorLayout = layout;
			} else if (type == Type.CAN_START_A_CONFERENCE) {
				mCanStartConferenceLayout = layout;
			}
			SwitchCompat switchView = new SwitchCompat(getContext());
			lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
			lp.rightMargin = Android.dpToSz(16);
			switchView.setLayoutParams(lp);
			layout.addView(switchView);
			if (type == Type.TOGGLE_MODERATOR) {
				mToggleModeratorSwitch = switchView;
			} else if (type == Type.CAN_START_A_CONFERENCE) {
				mCanStartConferenceSwitch = switchView;
			}
		}
		return layout;
	}

	/**
	 * Calls the Listener for the action. For the two switch actions, it then sets the switch from
	 * mForumUser, so the switch shows whatever the listener has written into the participant by
	 * the time it returns.
	 */
	private void processItem(final Type type) {
		switch (type) {
			case MENTION_CONTACT:
				mViewListener.mentionContact(mForumUser);
				break;
			case OPEN_CONTACT_PAGE:
				mViewListener.openContactPage(mForumUser);
				break;
			case INVITE_TO_CHAT:
				mViewListener.inviteToChat(mForumUser);
				break;
			case OPEN_CONTACT_PROFILE:
				mViewListener.openContactProfile(mForumUser);
				break;
			case PERMISSION_TO_SEND_MESSAGES:
				mViewListener.permissionToSendMessages(mForumUser);
				break;
			case CAN_START_A_CONFERENCE:
				mViewListener.canStartConference(mForumUser);
				mCanStartConferenceSwitch.setChecked(mForumUser.can_start_a_conference);
				break;
			case TOGGLE_MODERATOR:
				mViewListener.toggleModerator(mForumUser);
				mToggleModeratorSwitch.setChecked(mForumUser.is_moderator);
                // A moderator never sees the conference row, the same rule bind applies.
                if (mForumUser.is_moderator) {
                    mItems.get(Type.CAN_START_A_CONFERENCE).setVisibility(View.GONE);
                } else {
                    mItems.get(Type.CAN_START_A_CONFERENCE).setVisibility(View.VISIBLE);
                }
				break;
			case TRANSFER_OWNERSHIP_OF_THIS_CHAT:
				mViewListener.transferOwnershipOfThisChat(mForumUser);
				break;
			case REMOVE_USER_FROM_GROUP_CHAT:
				mViewListener.removeUserFromGroupChat(mForumUser);
				break;
		}
	}

	/**
	 * Sets the title and row visibility for one participant. It returns without changing anything
	 * if forumUser is null or the account has no vid, leaving the previous participant and rows in
	 * place. Example: for another user whose menu_items holds only Invite and Delete, just the
	 * invite and remove rows stay visible, and the title is the nickname.
	 */
	public void bind(VContactList.ContactItem contact, VForumUser forumUser) {
		VDataStore ds = VDataStore.getInstance();
		VAccount account = ds.obtainObject(VAccount.class);
		if (forumUser == null || account.vid == null) return;
		mForumUser = forumUser;
		String title = mForumUser.nickname;
		// Four-digit year, dot-separated month and day, then 24-hour time, in the default locale.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault());
		// ShowCreated shows the creation time and takes precedence over ShowInvited, which shows
		// who invited the user; with neither, the title is the nickname.
		if ((mForumUser.menu_items & GroupChatParticipantMenuItems.ShowCreated) != 0 || (mForumUser.menu_items & GroupChatParticipantMenuItems.ShowInvited) != 0) {
	        if ((mForumUser.menu_items & GroupChatParticipantMenuItems.ShowCreated) != 0) {
	            // If ShowCreated is set but there is no creation time, the title stays the
	            // nickname; it does not fall back to the invitation text.
	            if (mForumUser.forum_created_time != null)  {
	                title = String.format(Locale.getDefault(), getContext().getString(R.string.created_this_chat_s), formatter.format(mForumUser.forum_created_time));
	            }
	        } else {
	            // The invitation text needs both an invitation time and a non-empty inviter id; if
	            // the inviter id parses to a null VID, the nickname is kept.
	            if (mForumUser.invitation_time != null && Utils.checkString(mForumUser.invited_by)) {
	                VID vid = VID.fromString(mForumUser.invited_by);
	                if (!vid.isNull()) {
	                    VContactList.ContactItem contactItem = VCContactList.getContact(mForumUser.invited_by);
	                    String nickname = null;
	                    // The inviter's name comes from their contact entry if there is one,
	                    // otherwise from the own account when the own account invited them,
	                    // otherwise from the login part of the VID.
	                    if (contactItem == null) {
	                        if (account.vid.fullID().equals(mForumUser.invited_by)) {
	                            nickname = account.formatNickName();
	                        } else {
	                            nickname = vid.getLogin();
	                        }
	                    } else {
	                        nickname = contactItem.formatNickName();
	                    }
	                    title = String.format(Locale.getDefault(), getContext().getString(R.string.invited_by_s_s), nickname,formatter.format(mForumUser.invitation_time));
	                }
	            }
	        }
		}
		mTitleView.setText(title);
		// The own entry always offers the profile and never the contact page; for others, the page
		// row depends on Open.
		if (account.vid.fullID().equals(mForumUser.vid)) {
			mItems.get(Type.OPEN_CONTACT_PROFILE).setVisibility(View.VISIBLE);
			mItems.get(Type.OPEN_CONTACT_PAGE).setVisibility(View.GONE);
		} else {
			mItems.get(Type.OPEN_CONTACT_PROFILE).setVisibility(View.GONE);
			if ((mForumUser.menu_items & GroupChatParticipantMenuItems.Open) != 0) {
				mItems.get(Type.OPEN_CONTACT_PAGE).setVisibility(View.VISIBLE);
			} else {
				mItems.get(Type.OPEN_CONTACT_PAGE).setVisibility(View.GONE);
			}
		}
		// Each remaining row is shown exactly when its flag bit is set. Every branch sets the
		// visibility explicitly, so a rebind for another participant clears rows left visible by
		// the previous one.
		if ((mForumUser.menu_items & GroupChatParticipantMenuItems.InsertToEditor) != 0) {
			mItems.get(Type.MENTION_CONTACT).setVisibility(View.VISIBLE);
		} else {
			mItems.get(Type.MENTION_CONTACT).setVisibility(View.GONE);
		}
		if ((mForumUser.menu_items & GroupChatParticipantMenuItems.Invite) != 0) {
			mItems.get(Type.INVITE_TO_CHAT).setVisibility(View.VISIBLE);
		} else {
			mItems.get(Type.INVITE_TO_CHAT).setVisibility(View.GONE);
		}
		if ((mForumUser.menu_items & GroupChatParticipantMenuItems.WriteToChatMode) != 0) {
			mItems.get(Type.PERMISSION_TO_SEND_MESSAGES).setVisibility(View.VISIBLE);
		} else {
			mItems.get(Type.PERMISSION_TO_SEND_MESSAGES).setVisibility(View.GONE);
		}
		// ToggleModerator governs both switch rows, and the conference row appears only while the
		// user is not a moderator.
		if ((mForumUser.menu_items & GroupChatParticipantMenuItems.ToggleModerator) != 0) {
			mItems.get(Type.TOGGLE_MODERATOR).setVisibility(View.VISIBLE);
			mToggleModeratorSwitch.setChecked(mForumUser.is_moderator);
			// Set even when the conference row ends up hidden, so it is already right if the
			// moderator flag is later cleared.
			mCanStartConferenceSwitch.setChecked(mForumUser.can_start_a_conference);
            if (mForumUser.is_moderator) {
                mItems.get(Type.CAN_START_A_CONFERENCE).setVisibility(View.GONE);
            } else {
                mItems.get(Type.CAN_START_A_CONFERENCE).setVisibility(View.VISIBLE);
            }
		} else {
			mItems.get(Type.CAN_START_A_CONFERENCE).setVisibility(View.GONE);
			mItems.get(Type.TOGGLE_MODERATOR).setVisibility(View.GONE);
		}
		if ((mForumUser.menu_items & GroupChatParticipantMenuItems.TransferOwnership) != 0) {
			mItems.get(Type.TRANSFER_OWNERSHIP_OF_THIS_CHAT).setVisibility(View.VISIBLE);
		} else {
			mItems.get(Type.TRANSFER_OWNERSHIP_OF_THIS_CHAT).setVisibility(View.GONE);
		}
		if ((mForumUser.menu_items & GroupChatParticipantMenuItems.Delete) != 0) {
			mItems.get(Type.REMOVE_USER_FROM_GROUP_CHAT).setVisibility(View.VISIBLE);
		} else {
			mItems.get(Type.REMOVE_USER_FROM_GROUP_CHAT).setVisibility(View.GONE);
		}
	}

	/**
	 * Holds nothing that needs releasing.
	 */
	@Override
	public void doDestroy() {

	}

	@Override
	public void setBTCoordinatorLayout(BTCoordinatorLayout sheetLayout) {
		// Replaces any earlier host; only the latest one is hidden on click.
		mBottomSheetLayout = new WeakReference<>(sheetLayout);
	}

	@Override
	public int getMaxChildHeight() {
		return 0;
	}

	@Override public View getView() {
		return this;
	}

	/**
	 * Counts all nine rows at 48dp each (432dp), including hidden rows, but not the 56dp title or
	 * the 8dp top and bottom padding.
	 */
	public int getMaxHeight() {
		return mItems.size() * Android.dpToSz(48);
	}

	@Override public boolean isCollapsible() {
		return false;
	}
}

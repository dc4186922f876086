/*
 * A bottom-sheet menu of actions for one contact, built in code as a vertical column with a title
 * row and one 48-high row per action. The constructor creates every row once and keeps it in a map
 * by action type. bind(vid) then shows or hides rows for that contact's kind and sets the two
 * switch states. A row tap hides the hosting sheet and, 300 ms later, forwards the stored vid to
 * the matching Listener callback.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.utils.core.VCContactList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ContactBottomSheetView extends LinearLayout implements BTCoordinatorLayout.BTChildView {
    private TextView mTitleView;
    /**
     * Fixed row order used by the constructor; rows are added to the layout in this order, under
     * the title.
     */
    private ArrayList<Item> mItemsData = new ArrayList<>();
    /**
     * Each action type mapped to the row built for it, so bind can change visibility by type
     * without searching the children.
     */
    private HashMap<Type, FrameLayout> mItems = new HashMap<>();
    private Listener mViewListener;
    /**
     * Contact id set by bind and passed to every Listener callback; it stays null until bind has
     * run.
     */
    private String mVid;
    /**
     * Held weakly so the sheet does not keep the coordinator alive; click handling checks both the
     * reference and its target for null.
     */
    WeakReference<BTCoordinatorLayout> mBottomSheetLayout;
    private int mMaxChildHeight = 0;

    private SwitchCompat mBlackListSwitch;
    private SwitchCompat mVisibleInRecentSwitch;
    /**
     * Rows that own the two switches, kept so that a tap on a switch can be forwarded to its row's
     * click path.
     */
    private FrameLayout mBlackListLayout;
    private FrameLayout mVisibleInRecentLayout;

    /**
     * Static description of one menu row: its action type plus the drawable and string resource
     * ids used to build it.
     */
    private class Item {
        Type type;
        int  icon;
        int  title;

        Item(Type type, int icon, int title) {
            this.type = type;
            this.icon = icon;
            this.title = title;
        }
    }

    private enum Type {
        SET_NOTIFICATIONS,
        SET_CONTACT_VISIBILITY,
        RENAME,
        MOVE_TO_GROUP,
        SHOW_INFORMATION,
        SHOW_SECURITY,
        REMOVE_FROM_RECENT,
        TOGGLE_VISIBLE_IN_RECENT,
        TOGGLE_BLACKLIST,
        REMOVE_CONTACT,
        LEAVE_GROUP_CHAT,
        LINE,
        REMOVE_GROUP_CHAT,
    }

    public interface Listener {
        void setNotifications(String vid);
        void setContactVisibility(String vid);
        void rename(String vid);
        void moveToGroup(String vid);
        void showInformation(String vid);
        void showSecurity(String vid);
        void removeFromRecent(String vid);
        void toggleNeverShowInRecent(String vid);
        void toggleBlacklist(String vid);
        void removeContact(String vid);
    }

    /**
     * Shared by every action row; the row's tag holds its Type, which is how one listener tells
     * rows apart. With no Listener set, a tap does nothing, not even hide the sheet.
     */
    private final View.OnClickListener mOnItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mViewListener != null) {
                // Read before the delay and captured as final, so the Runnable acts on the row
                // that was tapped.
                final Type type = (Type) v.getTag();
                if (mBottomSheetLayout != null && mBottomSheetLayout.get() != null) {
                    mBottomSheetLayout.get().hideWithAlpha();
                }

                // The callback is delayed so the sheet's hide animation starts first; the action
                // then runs after 300 ms, by which time mVid may have been changed by a new bind.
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
     * Builds all twelve rows up front; which ones are visible is decided later in bind, so this
     * has to run before bind.
     */
    public ContactBottomSheetView(Context context, Listener viewListener) {
        super(context);
        setPadding(0, Android.dpToSz(8), 0, Android.dpToSz(8));
        mViewListener = viewListener;

        setOrientation(LinearLayout.VERTICAL);
        mItemsData.add(new Item(Type.SET_NOTIFICATIONS, R.drawable.ic_notifications, R.string.contact_notifications));
        mItemsData.add(new Item(Type.SET_CONTACT_VISIBILITY, R.drawable.eye_outline, R.string.menu_contactlist_visibility));
        mItemsData.add(new Item(Type.RENAME, R.drawable.vector_edit_outline, R.string.menu_contactlist_rename_contact));
        mItemsData.add(new Item(Type.MOVE_TO_GROUP, R.drawable.vector_users_outline, R.string.menu_contactlist_move_to_group));
        mItemsData.add(new Item(Type.SHOW_INFORMATION, R.drawable.vector_profile_contact_outline, R.string.menu_contactlist_info));
        mItemsData.add(new Item(Type.SHOW_SECURITY, R.drawable.vector_security_outline, R.string.menu_contactlist_security));
        mItemsData.add(new Item(Type.REMOVE_FROM_RECENT, R.drawable.vector_clear_recent_24dp, R.string.remove_from_recent));
        mItemsData.add(new Item(Type.TOGGLE_VISIBLE_IN_RECENT, R.drawable.vector_ic_forum_black_24dp, R.string.visible_in_recent));
        mItemsData.add(new Item(Type.TOGGLE_BLACKLIST, R.drawable.vector_ic_block_black_24dp, R.string.menu_contactlist_blacklist));
        mItemsData.add(new Item(Type.REMOVE_CONTACT, R.drawable.vector_delete_outline, R.string.menu_contactlist_remove_contact));
        mItemsData.add(new Item(Type.LEAVE_GROUP_CHAT, R.drawable.vector_exit_to_app, R.string.menu_contactlist_leave_group_chat));
        mItemsData.add(new Item(Type.REMOVE_GROUP_CHAT, R.drawable.vector_delete_outline, R.string.menu_contactlist_remove_group_chat));
        createTitleView();
        addView(mTitleView);

        for (Item item : mItemsData) {
            if (item.type == Type.LINE) {
                FrameLayout item_content_layout = new FrameLayout(getContext());
                LinearLayout.LayoutParams item_layout_lp = new LayoutParams(LayoutParams.MATCH_PARENT, Android.dpToSz(16));
                item_content_layout.setLayoutParams(item_layout_lp);
                addView(item_content_layout);

                View view = new View(getContext());
                view.setBackgroundColor(ContextCompat.getColor(getContext(), (R.color.divider)));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
                lp.setMargins(0, Android.dpToSz(7), 0, 0);
                view.setLayoutParams(lp);
                item_content_layout.addView(view);
                mItems.put(item.type, item_content_layout);
            } else {
                // item content layout
                FrameLayout item_content_layout = createItemView(
                        item.type,
                        item.icon,
                        getContext().getString(item.title),
                        item.type == Type.TOGGLE_BLACKLIST || item.type == Type.TOGGLE_VISIBLE_IN_RECENT);
                LinearLayout.LayoutParams item_layout_lp = new LayoutParams(LayoutParams.MATCH_PARENT, Android.dpToSz(48));
                item_content_layout.setLayoutParams(item_layout_lp);
                item_content_layout.setTag(item.type);
                item_content_layout.setOnClickListener(mOnItemClickListener);

                addView(item_content_layout);
                mItems.put(item.type, item_content_layout);
            }
        }

        // These two switches are only assigned inside createItemView during the loop above, so the
        // listeners must be attached after it. Forwarding a switch tap to its row sends it through
        // the same hide-then-callback path as a tap elsewhere on the row.
        mBlackListSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBlackListLayout.performClick();
            }
        });

        mVisibleInRecentSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mVisibleInRecentLayout.performClick();
            }
        });

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background));
    }

    /**
     * Builds the 56-high header that bind fills with the contact's formatted nickname; text is
     * inset 16 on each side.
     */
    private void createTitleView() {
        mTitleView = new TextView(getContext());
        mTitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_secondary));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, Android.dpToSz(56));
        lp.gravity = Gravity.CENTER_VERTICAL;

        mTitleView.setLayoutParams(lp);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        mTitleView.setPadding(Android.dpToSz(16), 0, Android.dpToSz(16), 0);
    }

    /**
     * Builds one clickable row: a 24x24 tinted icon inset 16 from the left, then the title text
     * starting at 80 from the left. When is_button is true a switch is pinned to the end, the
     * text's right margin grows from 16 to 80 to leave room for it, and the row and switch are
     * stored in the blacklist or visible-in-recent fields by type.
     */
    private FrameLayout createItemView(
            Type type,
            int icon_resource,
            String title,
            boolean is_button) {

        FrameLayout item_content_layout = new FrameLayout(getContext());
        item_content_layout.setClickable(true);
        item_content_layout.setBackgroundResource(Android.sSelectableItemBackground);
        final int icon_h_margin = 16;

        ImageView icon = new ImageView(getContext());
        icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.tint_757575));
        icon.setImageResource(icon_resource);
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(Android.dpToSz(24), Android.dpToSz(24));
        lp1.gravity = Gravity.CENTER_VERTICAL;
        lp1.leftMargin = Android.dpToSz(icon_h_margin);
        lp1.rightMargin = Android.dpToSz(icon_h_margin);
        icon.setLayoutParams(lp1);
        item_content_layout.addView(icon);

        TextView text = new TextView(getContext());
        text.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER_VERTICAL;
        lp2.leftMargin = Android.dpToSz(80);
        lp2.rightMargin = Android.dpToSz(is_button ? 80 : 16);
        text.setLayoutParams(lp2);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        text.setText(title);
        item_content_layout.addView(text);

        if (is_button) {
            if (type == Type.TOGGLE_BLACKLIST) {
                mBlackListLayout = item_content_layout;
            } else if (type == Type.TOGGLE_VISIBLE_IN_RECENT) {
                mVisibleInRecentLayout = item_content_layout;
            }
            SwitchCompat switch_btn = new SwitchCompat(getContext());
            FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp3.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            lp3.rightMargin = Android.dpToSz(icon_h_margin);
            switch_btn.setLayoutParams(lp3);
            item_content_layout.addView(switch_btn);
            if (type == Type.TOGGLE_BLACKLIST) {
                mBlackListSwitch = switch_btn;
            } else if (type == Type.TOGGLE_VISIBLE_IN_RECENT) {
                mVisibleInRecentSwitch = switch_btn;
            }
        }

        return item_content_layout;
    }


    /**
     * Maps a row type to its Listener call. LEAVE_GROUP_CHAT and REMOVE_GROUP_CHAT both go to
     * removeContact, so the listener receives the same call for all three. Types not listed, such
     * as LINE, do nothing.
     */
    private void processItem(Type type) {
        switch (type) {
            case SET_NOTIFICATIONS:
                mViewListener.setNotifications(mVid);
                break;
            case SET_CONTACT_VISIBILITY:
                mViewListener.setContactVisibility(mVid);
                break;
            case RENAME:
                mViewListener.rename(mVid);
                break;
            case MOVE_TO_GROUP:
                mViewListener.moveToGroup(mVid);
                break;
            case SHOW_INFORMATION:
                mViewListener.showInformation(mVid);
                break;
            case SHOW_SECURITY:
                mViewListener.showSecurity(mVid);
                break;
            case REMOVE_FROM_RECENT:
                mViewListener.removeFromRecent(mVid);
                break;
            case TOGGLE_VISIBLE_IN_RECENT:
                mViewListener.toggleNeverShowInRecent(mVid);
                break;
            case TOGGLE_BLACKLIST:
                mViewListener.toggleBlacklist(mVid);
                break;
            case REMOVE_CONTACT:
                mViewListener.removeContact(mVid);
                break;
            case LEAVE_GROUP_CHAT:
                mViewListener.removeContact(mVid);
                break;
            case REMOVE_GROUP_CHAT:
                mViewListener.removeContact(mVid);
                break;
        }
    }

    /**
     * Sets rows for one contact and returns the height of its action rows. For a null contact the
     * title and the per-kind rows keep their previous state and 0 is returned. The recent-related
     * rows are still updated from the account.
     */
    public int bind(String vid) {
        mVid = vid;
        int item_height = 0;
        int bottom_padding_height = 0;
        VContactList.ContactItem contact = VCContactList.getContact(vid);

        // Exactly one branch runs, checked in order: simple contact, then forum, then phone. A
        // contact matching none keeps the row visibility left from the previous bind.
        if (contact != null) {
            mTitleView.setText(contact.formatNickName());

            if (contact.isSimpleContact()) {
                mItems.get(Type.SET_NOTIFICATIONS).setVisibility(VISIBLE);
                mItems.get(Type.SET_CONTACT_VISIBILITY).setVisibility(VISIBLE);
                mItems.get(Type.RENAME).setVisibility(VISIBLE);
                mItems.get(Type.MOVE_TO_GROUP).setVisibility(VISIBLE);
                mItems.get(Type.SHOW_INFORMATION).setVisibility(VISIBLE);
                mItems.get(Type.SHOW_SECURITY).setVisibility(VISIBLE);
                mItems.get(Type.TOGGLE_BLACKLIST).setVisibility(VISIBLE);
                mItems.get(Type.REMOVE_CONTACT).setVisibility(VISIBLE);
                mItems.get(Type.LEAVE_GROUP_CHAT).setVisibility(GONE);
                mItems.get(Type.REMOVE_GROUP_CHAT).setVisibility(GONE);
                // Only simple contacts update the blacklist switch; for other kinds its row is
                // hidden, so a stale state is not seen.
                if (mBlackListSwitch != null)
                    mBlackListSwitch.setChecked(contact.blacklist);
                // Height is the row height times a fixed count per kind: 7 here, 6 for forums, 2
                // for phone contacts. With Android.dpToSz(48) = 144, a simple contact returns
                // 1008.
                item_height = Android.dpToSz(48) * 7;
            }
            else if (contact.is_forum) {
                mItems.get(Type.SET_NOTIFICATIONS).setVisibility(VISIBLE);
                mItems.get(Type.SET_CONTACT_VISIBILITY).setVisibility(GONE);
                mItems.get(Type.RENAME).setVisibility(VISIBLE);
                mItems.get(Type.MOVE_TO_GROUP).setVisibility(VISIBLE);
                mItems.get(Type.SHOW_INFORMATION).setVisibility(VISIBLE);
                mItems.get(Type.SHOW_SECURITY).setVisibility(VISIBLE);
                mItems.get(Type.TOGGLE_BLACKLIST).setVisibility(GONE);

                // Forum owners get the remove-group-chat row; other members get leave-group-chat.
                // Both kinds hide the plain remove-contact row.
                if (contact.is_forum_owner) {
                    mItems.get(Type.REMOVE_CONTACT).setVisibility(GONE);
                    mItems.get(Type.LEAVE_GROUP_CHAT).setVisibility(GONE);
                    mItems.get(Type.REMOVE_GROUP_CHAT).setVisibility(VISIBLE);
                }
                else {
                    mItems.get(Type.REMOVE_CONTACT).setVisibility(GONE);
                    mItems.get(Type.LEAVE_GROUP_CHAT).setVisibility(VISIBLE);
                    mItems.get(Type.REMOVE_GROUP_CHAT).setVisibility(GONE);
                }

                item_height = Android.dpToSz(48) * 6;
            }
            else if (contact.is_phone) {
                mItems.get(Type.SET_NOTIFICATIONS).setVisibility(GONE);
                mItems.get(Type.SET_CONTACT_VISIBILITY).setVisibility(GONE);
                mItems.get(Type.RENAME).setVisibility(VISIBLE);
                mItems.get(Type.MOVE_TO_GROUP).setVisibility(GONE);
                mItems.get(Type.SHOW_INFORMATION).setVisibility(GONE);
                mItems.get(Type.SHOW_SECURITY).setVisibility(GONE);
                mItems.get(Type.TOGGLE_BLACKLIST).setVisibility(GONE);
                mItems.get(Type.REMOVE_CONTACT).setVisibility(VISIBLE);
                mItems.get(Type.LEAVE_GROUP_CHAT).setVisibility(GONE);
                mItems.get(Type.REMOVE_GROUP_CHAT).setVisibility(GONE);
                item_height = Android.dpToSz(48) * 2;
            }
            // Set for any non-null contact, whatever its kind, because this row's visibility
            // depends on the account and not on the contact.
            if (mVisibleInRecentSwitch != null) {
                mVisibleInRecentSwitch.setChecked(contact.is_visible_in_recent_mode);
            }
        }

        VAccount me = VCAccount.getAccount();
        // Defaults to false, so when the account or its server features are missing both recent
        // rows are hidden.
        boolean is_dont_show_in_recent_supported = false;
        if (me != null && me.server_features != null) {
            is_dont_show_in_recent_supported = me.server_features.is_dont_show_in_recent_supported;
        }
        mItems.get(Type.REMOVE_FROM_RECENT).setVisibility(is_dont_show_in_recent_supported ? VISIBLE : GONE);
        mItems.get(Type.TOGGLE_VISIBLE_IN_RECENT).setVisibility(is_dont_show_in_recent_supported ? VISIBLE : GONE);

        // The extra height adds the top and bottom padding of 8 each and the 56-high title.
        // Example: with dpToSz(8) = 24 and dpToSz(56) = 168, a simple contact gets 1008 + 48 + 168
        // = 1224.
        bottom_padding_height += Android.dpToSz(8) * 2;
        bottom_padding_height += Android.dpToSz(56);
        mMaxChildHeight = item_height + bottom_padding_height;
        return item_height;
    }

    @Override
    public int getMaxChildHeight() {
        return 0;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    /**
     * Called by the coordinator to register itself; the stored reference is what the row click
     * uses to hide the sheet.
     */
    @Override
    public void setBTCoordinatorLayout(BTCoordinatorLayout btCoordinatorLayout) {
        mBottomSheetLayout = new WeakReference<>(btCoordinatorLayout);
    }

    @Override
    public void doDestroy() {
    }

    /**
     * Counts every row in the map, visible or not, so with the twelve rows from the constructor it
     * is always twelve times dpToSz(48).
     */
    public int getMaxHeight() {
        return mItems.size() * Android.dpToSz(48);
    }
}

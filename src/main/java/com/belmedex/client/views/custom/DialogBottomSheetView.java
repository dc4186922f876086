/*
 * Builds a vertical menu of eight tappable rows, each an icon and a label, and hands the tapped
 * action to a Listener. The constructor creates every row once and keeps it in mItems keyed by
 * Type. bind then shows or hides rows depending on whether the contact is simple and works out the
 * height that getMaxChildHeight later reports. A tap hides the enclosing BTCoordinatorLayout, if
 * one was set and is still reachable, and 300 ms later calls the matching Listener method through
 * processItem.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContactList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class DialogBottomSheetView extends LinearLayout implements BTCoordinatorLayout.BTChildView {

    /**
     * Rows are added as children in this list's order, so it fixes their top-to-bottom order.
     */
    private ArrayList<Item> mItemsData = new ArrayList<>();
    /**
     * Filled in the constructor with all eight types and never cleared, so bind's lookups find a
     * view for each type.
     */
    private HashMap<Type, FrameLayout> mItems = new HashMap<>();
    private Listener mViewListener;
    /**
     * A weak reference does not keep the layout reachable; get() may return null, which onClick
     * checks.
     */
    WeakReference<BTCoordinatorLayout> mBottomSheetLayout;
    /**
     * Height from the last bind, padding included; 0 before bind is called.
     */
    private int mMaxChildHeight = 0;

    public DialogBottomSheetView(Context context, Listener listener) {
        super(context);
        // This 8 dp top and bottom padding is the 2*dpToSz(8) that bind adds to mMaxChildHeight.
        setPadding(0, Android.dpToSz(8), 0, Android.dpToSz(8));

        mViewListener = listener;
        setOrientation(VERTICAL);

        mItemsData.add(new Item(Type.INVITE_TO_CHAT, R.drawable.vector_user_plus_outline, R.string.invite_users_to_chat));
        mItemsData.add(new Item(Type.MENTION_MEMBER, R.drawable.vector_baseline_alternate_email_24px, R.string.mention_member));
        mItemsData.add(new Item(Type.SHOW_USERS_LIST, R.drawable.vector_group_chat_outline, R.string.user_list));
        mItemsData.add(new Item(Type.ASK_QUESTION, R.drawable.vector_ask_question_outline, R.string.contactpage_ask_question));
        mItemsData.add(new Item(Type.SEND_PHONE_CONTACTS, R.drawable.contacts_outline, R.string.contactpage_send_phone_contact));
        mItemsData.add(new Item(Type.SEND_CONTACT, R.drawable.vector_profile_contact_outline, R.string.contactpage_send_contact));
        mItemsData.add(new Item(Type.SHOW_FILES, R.drawable.vector_folder_outline, R.string.contactpage_show_files));
        mItemsData.add(new Item(Type.AUTO_DELETE_MESSAGES, R.drawable.vector_burning_outline, R.string.menu_auto_delete_messages));

        FrameLayout itemView;
        // Each row is full width and 48 dp tall, tagged with its Type so the one shared click
        // listener can tell rows apart.
        for (Item item:mItemsData) {
            itemView = createItemView(item.icon, getContext().getString(item.title));
            itemView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(48)));
            itemView.setTag(item.type);
            itemView.setOnClickListener(mOnItemClickListener);
            addView(itemView);
            mItems.put(item.type, itemView);
        }
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.window_background));
    }

    /**
     * A row is a 24 dp tinted icon 16 dp from the left and a 16 sp label starting 72 dp from the
     * left, both centered vertically; the caller sets the row height.
     */
    private FrameLayout createItemView(int drawableId, String text){
        FrameLayout itemView = new FrameLayout(getContext());
        itemView.setClickable(true);
        itemView.setBackgroundResource(Android.sSelectableItemBackground);
        ImageView imageView = new ImageView(getContext());
        imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.tint_757575));
        imageView.setImageResource(drawableId);
        FrameLayout.LayoutParams lpImage = new FrameLayout.LayoutParams(Android.dpToSz(24), Android.dpToSz(24));
        lpImage.gravity = Gravity.CENTER_VERTICAL;
        lpImage.leftMargin = Android.dpToSz(16);
        lpImage.rightMargin = Android.dpToSz(16);
        imageView.setLayoutParams(lpImage);
        itemView.addView(imageView);

        TextView textView = new TextView(getContext());
        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_primary));
        FrameLayout.LayoutParams lpText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpText.gravity = Gravity.CENTER_VERTICAL;
        lpText.leftMargin = Android.dpToSz(72);
        lpText.rightMargin = Android.dpToSz(16);
        textView.setLayoutParams(lpText);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setText(text);
        itemView.addView(textView);
        return itemView;
    }

    private enum Type{
        INVITE_TO_CHAT, MENTION_MEMBER, SHOW_USERS_LIST, ASK_QUESTION, SEND_PHONE_CONTACTS, SEND_CONTACT, SHOW_FILES, AUTO_DELETE_MESSAGES
    }

    /**
     * Returns the height of the visible rows without padding and stores the padded height in
     * mMaxChildHeight. An unknown contact ID leaves every row's visibility as it was and returns
     * 0, so mMaxChildHeight becomes just the 16 dp of padding. SHOW_FILES is not toggled here and
     * keeps whatever visibility it had.
     */
    public int bind(String contactID){
        int height = 0;
        VContactList.ContactItem contactItem = VCContactList.getContact(contactID);
        if (contactItem != null){
            if (contactItem.isSimpleContact()){
                mItems.get(Type.INVITE_TO_CHAT).setVisibility(GONE);
                mItems.get(Type.MENTION_MEMBER).setVisibility(GONE);
                mItems.get(Type.SHOW_USERS_LIST).setVisibility(GONE);
                mItems.get(Type.ASK_QUESTION).setVisibility(VISIBLE);
                mItems.get(Type.SEND_PHONE_CONTACTS).setVisibility(VISIBLE);
                mItems.get(Type.SEND_CONTACT).setVisibility(VISIBLE);
                mItems.get(Type.AUTO_DELETE_MESSAGES).setVisibility(VISIBLE);
                // Row counts are written by hand, not counted from the calls above: the four rows
                // made visible here plus SHOW_FILES. Example: if dpToSz(48) is 96 and dpToSz(8) is
                // 16, this gives 480 and mMaxChildHeight 512.
                height = 5*Android.dpToSz(48);
            } else {
                // Non-simple contacts get the three group rows and lose ASK_QUESTION; the six rows
                // shown here plus SHOW_FILES give the 7 below.
                mItems.get(Type.INVITE_TO_CHAT).setVisibility(VISIBLE);
                mItems.get(Type.MENTION_MEMBER).setVisibility(VISIBLE);
                mItems.get(Type.SHOW_USERS_LIST).setVisibility(VISIBLE);
                mItems.get(Type.ASK_QUESTION).setVisibility(GONE);
                mItems.get(Type.SEND_PHONE_CONTACTS).setVisibility(VISIBLE);
                mItems.get(Type.SEND_CONTACT).setVisibility(VISIBLE);
                mItems.get(Type.AUTO_DELETE_MESSAGES).setVisibility(VISIBLE);
                height = 7*Android.dpToSz(48);
            }
        }
        mMaxChildHeight = 2*Android.dpToSz(8) + height;
        return height;
    }

    @Override
    public int getMaxChildHeight() {
        return mMaxChildHeight;
    }

    /**
     * Height of all eight rows, 8 × 48 dp, without padding; unlike getMaxChildHeight it does not
     * depend on bind.
     */
    public int getMaxHeight(){
        return mItems.size()*Android.dpToSz(48);
    }

    @Override
    public void setBTCoordinatorLayout(BTCoordinatorLayout layout) {
        mBottomSheetLayout = new WeakReference<>(layout);
    }

    @Override
    public void doDestroy() {

    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    public interface Listener{
        void inviteUsersToChat();
        void mentionMember();
        void showUsersList();
        void askQuestion();
        void sendPhoneContact();
        void sendContact();
        void showFiles();
        void autoDeleteMessages();
    }

    private class Item{
        Type type;
        int icon;
        int title;

        Item(Type type, int icon, int title) {
            this.type = type;
            this.icon = icon;
            this.title = title;
        }
    }

    private final OnClickListener mOnItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a listener the tap is ignored and the sheet stays open.
            if (mViewListener == null) return;
            // Only rows built in the constructor use this listener, and each has a Type tag, so
            // the cast holds.
            final Type type = (Type)v.getTag();
            if (mBottomSheetLayout != null && mBottomSheetLayout.get() != null){
                mBottomSheetLayout.get().hideWithAlpha();
            }
            // The action is posted 300 ms later on this view's queue, so the hide call above runs
            // first and the listener is called afterwards.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    processItem(type);
                }
            }, 300);
        }
    };

    /**
     * Maps each Type to one Listener method; mViewListener was checked in onClick and is never
     * reassigned after the constructor.
     */
    private void processItem(Type type){
        switch (type){
            case INVITE_TO_CHAT:
                mViewListener.inviteUsersToChat();
                break;
            case MENTION_MEMBER:
                mViewListener.mentionMember();
                break;
            case SHOW_USERS_LIST:
                mViewListener.showUsersList();
                break;
            case ASK_QUESTION:
                mViewListener.askQuestion();
                break;
            case SEND_PHONE_CONTACTS:
                mViewListener.sendPhoneContact();
                break;
            case SEND_CONTACT:
                mViewListener.sendContact();
                break;
            case SHOW_FILES:
                mViewListener.showFiles();
                break;
            case AUTO_DELETE_MESSAGES:
                mViewListener.autoDeleteMessages();
                break;
            default: break;
        }
    }
}

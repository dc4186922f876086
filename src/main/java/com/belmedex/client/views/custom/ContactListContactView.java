/*
 * Binding, measuring, layout and drawing form one chain here. bind fills the parts for a contact
 * (or clears them for a null one) and requests a layout. onMeasure sizes every part and fixes the
 * row at mItemHeight. onLayout places the parts, computes the status dot's bounds and sets
 * mAfterLayout. onDraw paints everything in order, but only once mAfterLayout is set. onTouchEvent
 * keeps a gesture that starts on the call button away from the row's own click. Subclasses change
 * the second line and the right side through getDetailsText, getRightColumnWidth and
 * layoutRightColumn.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belmedex.client.R;
import com.belmedex.client.StatusInformation;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContact;

/**
 * Contact list row: avatar with a status dot, the contact's name over a second line (its status,
 * or its login for phone contacts), a new-events counter and a call button at the right, and a
 * divider along the bottom. The parts are measured, laid out and drawn by hand. A tap on the call
 * button starts (or ends) an audio call; any other tap is the row's own click.
 */
public class ContactListContactView extends CustomView {

    /**
     * Built once in init and reused for every contact bound to this row; none is drawn except
     * through drawChild in onDraw.
     */
    protected RoundedRectImageView mAvatarView;
    protected TextLayoutView mNickNameView;
    protected TextLayoutView mDetailsView;
    protected TextLayoutView mNewEventsView;
    protected ImageView mCallView;
    protected View mBottomLineView;

    /**
     * Rebuilt in bind for each contact that has a known status; mStatusRect is computed in
     * onLayout and applied as the drawable's bounds in every onDraw.
     */
    private GradientDrawable mStatusDrawable;
    private final Rect mStatusRect = new Rect();
    private boolean mIsStatusVisible;

    /**
     * mItemHeight is the row height onMeasure always reports; mAvatarSize is the square avatar
     * side in pixels; mTextWidth is the width limit the name and details are truncated to.
     */
    protected int mItemHeight;
    protected int mAvatarSize;
    protected int mTextWidth;

    /**
     * mIsCallButtonHidden outlives rebinds; mCallPressed marks a gesture that began on the call
     * button; mAfterLayout holds back drawing until a layout has placed the parts.
     */
    private boolean mIsCallButtonHidden = false;
    private boolean mCallPressed = false;
    private boolean mAfterLayout = false;

    /**
     * Null after a bind with no contact; the call button then does nothing, because onTouchEvent
     * checks it before callClicked.
     */
    protected VContactList.ContactItem mContact;
    private String mVid;

    public ContactListContactView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public ContactListContactView(Context context, AttributeSet attrs) {
        super(context);
        init(attrs, 0, 0);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super.init(attrs, defStyleAttr, defStyleRes);
        // mMarginLeftRight must be set before the avatar's params below, which use it as the
        // avatar's left margin.
        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        // The height spec passed to onMeasure is ignored; every row is 72dp high.
        mItemHeight = Android.dpToSz(72);
        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);

        mAvatarView = new RoundedRectImageView(getContext(), false);
        mAvatarView.setCornerRadius(Android.dpToSz(6), false);
        // The avatar is not a real child, so its redraws are forwarded here.
        mAvatarView.setListener(new ListenerForNonViewGroup() {
            @Override
            public void invalidate() {
                ContactListContactView.this.invalidate();
            }
        });
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 47.6 becomes 48 rather
        // than 47.
        mAvatarSize = (int) (getContext().getResources().getDimension(R.dimen.list_item_contact_avatar_width) + 0.5);
        mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        CoordinateLayoutParams avatarParams = new CoordinateLayoutParams(mAvatarSize, mAvatarSize);
        avatarParams.setMargins(mMarginLeftRight, 0, 0, 0);
        mAvatarView.setLayoutParams(avatarParams);

        // Name, details and divider share this left margin, so all three start past the avatar
        // column.
        int textMarginStart = (int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left);

        mNickNameView = new TextLayoutView(getContext());
        mNickNameView.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
        mNickNameView.setTextSize(getResources().getInteger(R.integer.list_item_contact_name_text_size_int));
        CoordinateLayoutParams nickParams = new CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nickParams.setMargins(textMarginStart, 0, Android.dpToSz(8), 0);
        mNickNameView.setLayoutParams(nickParams);

        mDetailsView = new TextLayoutView(getContext());
        mDetailsView.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        mDetailsView.setTextSize(14);
        CoordinateLayoutParams detailsParams = new CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailsParams.setMargins(textMarginStart, Android.dpToSz(2), Android.dpToSz(8), 0);
        mDetailsView.setLayoutParams(detailsParams);

        mNewEventsView = new TextLayoutView(getContext());
        mNewEventsView.setTextColor(Android.getColor(getContext(), R.color.window_background));
        mNewEventsView.setTextSize(12);
        UIUtils.setBold(mNewEventsView);
        mNewEventsView.setBackgroundResource(R.drawable.contactlist_new_events_gb);
        mNewEventsView.setPadding(Android.dpToSz(6), Android.dpToSz(3), Android.dpToSz(6), Android.dpToSz(3));
        CoordinateLayoutParams eventsParams = new CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        eventsParams.setMargins(Android.dpToSz(4), 0, Android.dpToSz(4), 0);
        mNewEventsView.setLayoutParams(eventsParams);
        // Hidden until bindNewEvents finds unread events.
        mNewEventsView.setVisibility(GONE);

        mCallView = new ImageView(getContext());
        int callPadding = Android.dpToSz(10);
        mCallView.setPadding(callPadding, callPadding, callPadding, callPadding);
        mCallView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mCallView.setImageResource(R.drawable.vector_call_outline);
        mCallView.setColorFilter(Android.getColor(getContext(), R.color.tint_757575));
        // A 44dp square with 10dp padding on every side leaves 24dp for the icon itself.
        CoordinateLayoutParams callParams = new CoordinateLayoutParams(Android.dpToSz(44), Android.dpToSz(44));
        callParams.setMargins(0, 0, Android.dpToSz(6), 0);
        mCallView.setLayoutParams(callParams);

        mBottomLineView = new View(getContext());
        mBottomLineView.setBackgroundColor(Android.getColor(getContext(), R.color.divider));
        CoordinateLayoutParams lineParams = new CoordinateLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
        lineParams.setMargins(textMarginStart, 0, 0, 0);
        mBottomLineView.setLayoutParams(lineParams);
    }

    public String getVid() {
        return mVid;
    }

    /**
     * Search results offer no call button.
     */
    public void hideCallButton() {
        // Once set, later binds keep the button hidden, because bind ORs this flag into the call
        // button's visibility.
        mIsCallButtonHidden = true;
        mCallView.setVisibility(GONE);
        requestLayout();
    }

    /**
     * width is the row width the texts are fitted into; the divider is hidden above a group header
     * (nextIsGroup) and under the last row.
     */
    public void bind(int width, VContactList.ContactItem contact, VID selfVid, ImageLoader imageLoader,
                     boolean nextIsGroup, boolean isLast) {
        // The divider is decided before the null check, so it also applies to an empty row.
        mContact = contact;
        mVid = contact != null ? contact.vid : null;
        mBottomLineView.setVisibility(nextIsGroup || isLast ? GONE : VISIBLE);
        // An empty row clears the texts, the counter and the dot and shows a placeholder avatar;
        // the call button and mTextWidth keep the values from the previous bind.
        if (contact == null) {
            mNickNameView.setText("");
            mDetailsView.setText("");
            mNewEventsView.setVisibility(GONE);
            mIsStatusVisible = false;
            mAvatarView.setImageResource(R.drawable.vector_profile_contact_outline_bg_48dp);
            requestLayout();
            return;
        }

        // News items never get a call button.
        mCallView.setVisibility(mIsCallButtonHidden || contact.is_news ? GONE : VISIBLE);
        bindNewEvents(contact);

        // Room for the text: the row less what sits at the right of the row; the texts take their
        // own margins (the avatar column at the left) off it.
        mTextWidth = width - getRightColumnWidth();

        // This condition also decides the counter's visibility, so a bold name and a visible
        // counter always go together.
        if (contact.hasUnreadEvents()) {
            mNickNameView.setBold();
        } else {
            mNickNameView.setNormal();
        }
        mNickNameView.setText(contact.formatNickName(), mTextWidth, TextUtils.TruncateAt.END);

        CharSequence details = getDetailsText(contact);
        // A null or empty second line hides the view, and null is turned into "" before setText.
        mDetailsView.setVisibility(TextUtils.isEmpty(details) ? GONE : VISIBLE);
        mDetailsView.setText(details == null ? "" : details, mTextWidth, TextUtils.TruncateAt.END);

        // Only people have a presence status; channels, phone numbers and news do not.
        StatusInformation statusInfo = StatusInformation.getStatusInfo(contact.status);
        // When the dot is hidden, mStatusDrawable keeps the drawable from an earlier contact;
        // onDraw checks mIsStatusVisible first, so that drawable is never drawn.
        mIsStatusVisible = contact.isSimpleContact() && statusInfo != null;
        if (mIsStatusVisible) {
            mStatusDrawable = UIUtils.getStatusDrawable(ContextCompat.getColor(getContext(), statusInfo.getColorResId()),
                    Android.getColor(getContext(), R.color.window_background));
        }

        // The contact is the user's own entry when its vid equals the full ID of selfVid.
        boolean isMe = selfVid != null && selfVid.fullID().equals(contact.vid);
        // The letter or phone tile is set first as a placeholder, and a loaded picture replaces
        // it. Phone contacts never load a picture, and other contacts load one only if the contact
        // is the user or reports an avatar.
        LetterTileDrawable.setLetterTileDrawable(getContext(), mAvatarView, contact.formatNickName(),
                VID.fromString(contact.vid), contact, false, null, mAvatarSize,
                contact.is_phone ? LetterTileDrawable.Type.Phone : LetterTileDrawable.Type.Letter);
        if (imageLoader != null && !contact.is_phone) {
            if (isMe) {
                imageLoader.loadSelfImage(mAvatarView);
            } else if (contact.avatar_exists || contact.private_avatar_exists) {
                imageLoader.loadContactImage("contactlist", contact, mAvatarView, contact.private_avatar_exists);
            }
        }
        requestLayout();
        invalidate();
    }

    /**
     * Second line of the row: the login for phone contacts and channels, the status text for
     * people.
     */
    protected CharSequence getDetailsText(VContactList.ContactItem contact) {
        // News items return null, so the second line is hidden; other non-person contacts show
        // their login.
        if (!contact.isSimpleContact()) {
            return contact.is_news ? null : contact.getLogin();
        }
        StatusInformation statusInfo = StatusInformation.getStatusInfo(contact.status);
        // A person whose status has no StatusInformation falls back to the login.
        return statusInfo != null ? getContext().getString(statusInfo.getTextResId()) : contact.getLogin();
    }

    /**
     * Width kept free at the right of the texts: the call button and the counter.
     */
    protected int getRightColumnWidth() {
        // The 40dp is the space kept for the counter left of the call button.
        return getWidthInLayout(mCallView) + Android.dpToSz(40);
    }

    private void bindNewEvents(VContactList.ContactItem contact) {
        // The counter shows how many events came after the last one read; at least 1 while the
        // contact is marked as having news.
        int count = Math.max(1, contact.last_event_ver - contact.read_event_ver);
        mNewEventsView.setVisibility(contact.hasUnreadEvents() ? VISIBLE : GONE);
        // Counts above 999 are written as "999+".
        mNewEventsView.setText(count > 999 ? "999+" : String.valueOf(count));
    }

    /**
     * A gesture that starts on the call button is consumed in full and never reaches super, so the
     * row neither clicks nor stays pressed. The call starts only if the finger lifts while still
     * over the button and a contact is bound.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // This is recomputed on every down event, so a flag left over from an earlier
                // gesture cannot leak into this one.
                mCallPressed = isViewInEvent(mCallView, event);
                if (mCallPressed) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mCallPressed) {
                    mCallPressed = false;
                    if (isViewInEvent(mCallView, event) && mContact != null) {
                        callClicked();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mCallPressed) {
                    mCallPressed = false;
                    return true;
                }
                break;
            // Moves during a call button press are swallowed as well, so the row does not
            // highlight while the finger moves.
            default:
                if (mCallPressed) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void callClicked() {
        // Forum contacts get an audio conference; every other contact gets an audio call.
        if (mContact.is_forum) {
            VCContact.audioConference(getContext(), mContact);
        } else {
            VCContact.audioCall(getContext(), mContact);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first. Its result is then replaced by the spec's width and the
        // fixed mItemHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int xPadding = getPaddingLeft() + getPaddingRight();
        // The row's horizontal padding is passed as used width for the content parts. The divider
        // gets none, so it can span the full row.
        measureChildWithMargins(mAvatarView, widthMeasureSpec, xPadding, heightMeasureSpec, 0);
        measureChildWithMargins(mCallView, widthMeasureSpec, xPadding, heightMeasureSpec, 0);
        measureChildWithMargins(mNewEventsView, widthMeasureSpec, xPadding, heightMeasureSpec, 0);
        measureChildWithMargins(mNickNameView, widthMeasureSpec, xPadding, heightMeasureSpec, 0);
        measureChildWithMargins(mDetailsView, widthMeasureSpec, xPadding, heightMeasureSpec, 0);
        measureChildWithMargins(mBottomLineView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mItemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The flag is set only by a layout whose frame changed and is never cleared.
        if (changed) {
            mAfterLayout = true;
        }
        int width = right - left;
        int height = getMeasuredHeight();

        // The avatar is centred vertically; the x given here is before its left margin.
        layoutChild(mAvatarView, 0, (height - getHeightInLayout(mAvatarView)) / 2);
        // The status dot sits on the avatar's bottom right corner.
        int dot = Android.dpToSz(14);
        int avatarRight = getRight(mAvatarView);
        int avatarBottom = getBottom(mAvatarView);
        // The 14dp dot is moved 2dp outwards, so it overhangs the avatar's right and bottom edges
        // by 2dp and covers 12dp of the avatar on each axis.
        mStatusRect.set(avatarRight - dot + Android.dpToSz(2), avatarBottom - dot + Android.dpToSz(2),
                avatarRight + Android.dpToSz(2), avatarBottom + Android.dpToSz(2));

        // Name and second line are centred together.
        int textHeight = getHeightInLayout(mNickNameView) + getHeightInLayout(mDetailsView);
        // For a 72dp row and 40dp of text, y is 16dp.
        int y = (height - textHeight) / 2;
        layoutChild(mNickNameView, 0, y);
        layoutChild(mDetailsView, 0, y + getHeightInLayout(mNickNameView));

        int x = width - getWidthInLayout(mCallView);
        layoutChild(mCallView, x, (height - getHeightInLayout(mCallView)) / 2);
        // This must come after the call button is placed, because the right column is positioned
        // from the call button's width.
        layoutRightColumn(width, height);

        // The divider's bottom edge sits on the row's bottom edge.
        layoutChild(mBottomLineView, 0, height - getHeightInLayout(mBottomLineView));
    }

    /**
     * Places the counter left of the call button, centred on the row.
     */
    protected void layoutRightColumn(int width, int height) {
        // The counter's right edge meets the call button's left edge.
        int x = width - getWidthInLayout(mCallView) - getWidthInLayout(mNewEventsView);
        layoutChild(mNewEventsView, x, (height - getHeightInLayout(mNewEventsView)) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first changed layout the parts have no positions, so nothing is drawn; only
        // another layout is requested.
        if (!mAfterLayout) {
            requestLayout();
            return;
        }
        super.onDraw(canvas);
        drawChild(mAvatarView, canvas);
        // The dot is drawn after the avatar so that it sits on top of it.
        if (mIsStatusVisible && mStatusDrawable != null) {
            Drawable status = mStatusDrawable;
            status.setBounds(mStatusRect);
            status.draw(canvas);
        }
        drawChild(mNickNameView, canvas);
        drawChild(mDetailsView, canvas);
        drawChild(mNewEventsView, canvas);
        drawChild(mCallView, canvas);
        drawChild(mBottomLineView, canvas);
    }
}

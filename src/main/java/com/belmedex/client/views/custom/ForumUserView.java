/*
 * Draws one row of a forum member or page participant list without adding child views. init builds
 * a selection overlay, a rounded avatar, two text lines, a check badge and a divider. onMeasure,
 * onLayout and onDraw then size, place and paint these by hand through CustomView's helpers, at a
 * fixed 72dp row height. Each bind method fills the row from its source: it picks the nickname
 * from the own account, the contact list or the login, starts avatar loading and requests a new
 * layout. onDraw paints nothing until a layout with changed bounds has run.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belmedex.client.R;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VContactList.ContactItem;
import com.belmedex.client.model.VContactPage;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VForumUser;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.widgets.BezelImageView;

public class ForumUserView extends CustomView {
    private View mBottomLineView;

    private View mSelectedView;

    private TextLayoutView mNickNameView;

    private TextLayoutView mLoginTextView;

    private RoundedRectImageView mAvatarView;

    private BezelImageView mIsCheckedImageView;

    private int mItemHeight;

    private int mAvatarSize;

    private VForumUser mUser;

    /**
     * Set the first time onLayout runs with changed bounds and never reset. Until then readyToDraw
     * keeps requesting layout and onDraw returns early.
     */
    private boolean mAfterLayout = false;

    public ForumUserView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super.init(attrs, defStyleAttr, defStyleRes);

        mMarginLeftRight =
                (int) getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        mItemHeight = Android.dpToSz(72);

        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);

        mSelectedView = new View(getContext());
        int selectedColor = ContextCompat.getColor(getContext(), R.color.paper_white);
        int semiTransparentColor = 0xaaffffff;
        // ANDing with 0xaaffffff keeps the red, green and blue bytes of the color and masks its
        // alpha with 0xaa. A fully opaque color (alpha 0xff) therefore ends with alpha 0xaa,
        // giving a translucent overlay.
        int resultColor = selectedColor & semiTransparentColor;
        mSelectedView.setBackgroundColor(resultColor);

        CoordinateLayoutParams selectedLayoutParams =
                new CoordinateLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
        mSelectedView.setLayoutParams(selectedLayoutParams);

        mAvatarView = new RoundedRectImageView(getContext(), false);
        mAvatarView.setCornerRadius(Android.dpToSz(6), false);
        // The avatar is not attached as a child, so this listener forwards its invalidate requests
        // to the host view, which then redraws it in onDraw, e.g. after an image arrives.
        mAvatarView.setListener(new ListenerForNonViewGroup() {
            @Override
            public void invalidate() {
                doInvalidate();
            }
        });
        mAvatarSize = (int) (getContext().getResources()
                .getDimension(R.dimen.list_item_contact_avatar_width) + 0.5);
        mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        CoordinateLayoutParams avatarLayoutParams =
                new CoordinateLayoutParams(mAvatarSize, mAvatarSize);
        avatarLayoutParams.setMargins(mMarginLeftRight, 0, 0, 0);
        mAvatarView.setLayoutParams(avatarLayoutParams);

        mBottomLineView = new View(getContext());
        mBottomLineView.setBackgroundColor(Android.getColor(getContext(), R.color.divider));
        CoordinateLayoutParams bottomLineViewParams =
                new CoordinateLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
        int marginStart = (int) (getResources().getDimension(R.dimen.list_item_contact_name_margin_left));
        // Default divider inset, matching the text lines; bind replaces these params with either
        // this inset or 0.
        bottomLineViewParams.setMargins(marginStart, 0, 0, 0);
        mBottomLineView.setLayoutParams(bottomLineViewParams);

        Drawable maskDrawable = getContext().getResources().getDrawable(R.drawable.circle_mask);
        Drawable borderDrawable = getContext().getResources().getDrawable(R.drawable.circle_border);
        mIsCheckedImageView =
                new BezelImageView(getContext(), maskDrawable, borderDrawable, false);
        mIsCheckedImageView.setBackgroundResource(R.drawable.circle_border_normal);
        mIsCheckedImageView.setImageResource(R.drawable.vector_ic_check_circle_primary_48dp);
        mIsCheckedImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mIsCheckedImageView.setColorFilter(getResources().getColor(R.color.avatar_tint));
        CoordinateLayoutParams isCheckedImageViewParams =
                new CoordinateLayoutParams(Android.dpToSz(20), Android.dpToSz(20));
        // onLayout places the badge at 0,0, so these two margins are the only offsets it gets
        // within the row.
        isCheckedImageViewParams.setMargins(Android.dpToSz(50), Android.dpToSz(45), 0, 0);
        mIsCheckedImageView.setLayoutParams(isCheckedImageViewParams);

        // These only create and configure the two text views; like the other parts, they are never
        // added as children and are painted in onDraw.
        addNickNameView();
        addLoginView();
    }

    private void addNickNameView() {
        mNickNameView = new TextLayoutView(getContext());
        mNickNameView.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
        mNickNameView.setTextSize(getResources().getInteger(R.integer.list_item_contact_name_text_size_int));
        CoordinateLayoutParams nickNameLayoutParams =
                new CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int marginStart = (int) (getResources().getDimension(R.dimen.list_item_contact_name_margin_left));
        nickNameLayoutParams.setMargins(marginStart, Android.dpToSz(12), 0, 0);
        mNickNameView.setLayoutParams(nickNameLayoutParams);
    }

    private void addLoginView() {
        mLoginTextView = new TextLayoutView(getContext());
        mLoginTextView.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        mLoginTextView.setTextSize(16);
        CoordinateLayoutParams loginTextLayoutParams =
                new CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginStart = (int) (getResources().getDimension(R.dimen.list_item_contact_name_margin_left));
        loginTextLayoutParams.setMargins(marginStart, Android.dpToSz(2), 0, 0);
        mLoginTextView.setLayoutParams(loginTextLayoutParams);
    }

    private void doInvalidate() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int xPadding = getPaddingLeft() + getPaddingRight();
        measureChildWithMargins(mBottomLineView, widthMeasureSpec, xPadding, heightMeasureSpec,
                mItemHeight);
        measureChildWithMargins(mAvatarView, widthMeasureSpec, xPadding, heightMeasureSpec, mItemHeight);
        measureChildWithMargins(mNickNameView, widthMeasureSpec, xPadding, heightMeasureSpec, mItemHeight);
        measureChildWithMargins(mIsCheckedImageView, widthMeasureSpec, xPadding, heightMeasureSpec,
                mItemHeight);
        // The overlay is measured with no used width, so it can span the whole spec width. The
        // login line counts mMarginLeftRight as used width instead of the padding.
        measureChildWithMargins(mSelectedView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mLoginTextView, widthMeasureSpec, mMarginLeftRight, heightMeasureSpec, mItemHeight);
        // The row height is always mItemHeight (72dp), whatever heights the children measured.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mItemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int t, int right, int bottom) {
        // Only a layout with changed bounds unlocks drawing; a layout pass with unchanged bounds
        // leaves the flag as it was.
        if (changed) {
            mAfterLayout = true;
        }
        int top;

        top = (getMeasuredHeight() - getHeightInLayout(mAvatarView)) / 2;
        layoutChild(mAvatarView, 0, top);

        // When getHeightInLayout gives 0 for the login line, the nickname is centered alone and
        // raised by 8dp; e.g. a 72dp row and a 20dp nickname give top = (72 - 20) / 2 - 8 = 18dp.
        // Otherwise the nickname starts at 0 and the login line stacks under it.
        if (getHeightInLayout(mLoginTextView)==0){
            top = (mItemHeight - getHeightInLayout(mNickNameView)) / 2 - Android.dpToSz(8);
        } else {
            top =0;
        }
        layoutChild(mNickNameView, 0, top);
        top = getMeasuredHeight() - getHeightInLayout(mBottomLineView);
        layoutChild(mBottomLineView, 0, top);
        // The login line starts exactly at the nickname's bottom, so its 2dp top margin is the
        // only gap between the two lines.
        top = getBottomInLayout(mNickNameView);
        layoutChild(mLoginTextView, 0, top);

        // The overlay is laid out directly over the whole row in local coordinates, without going
        // through layoutChild or its params.
        mSelectedView.layout(0, 0, right - left, bottom - t);
        layoutChild(mIsCheckedImageView, 0, 0);
    }

    /**
     * Returns false and schedules another layout until mAfterLayout is set, so children are never
     * painted before they have positions.
     */
    protected boolean readyToDraw() {
        if (!mAfterLayout) {
            requestLayout();
        }
        return mAfterLayout;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!readyToDraw())
            return;
        super.onDraw(canvas);
        // Painting order decides stacking: the overlay sits under everything, and the badge is
        // drawn after the avatar so it covers part of it.
        drawChild(mSelectedView, canvas);
        drawChild(mAvatarView, canvas);
        drawChild(mBottomLineView, canvas);
        drawChild(mIsCheckedImageView, canvas);
        drawChild(mNickNameView, canvas);
        drawChild(mLoginTextView, canvas);
    }

    public VForumUser getUser() {
        return mUser;
    }

    public void bind(
            String vid,
            final VForumUser argUser,
            ImageLoader imageLoader,
            boolean fullWidthSeparator,
            boolean isLast,
            boolean isChecked) {
        String nickName;
        // Visibilities are set on every call because bind can run again on the same view for
        // another user; a stale checked state would otherwise remain.
        mBottomLineView.setVisibility(isLast ? GONE : VISIBLE);
        mSelectedView.setVisibility(isChecked ? VISIBLE : GONE);
        mIsCheckedImageView.setVisibility(isChecked ? VISIBLE : GONE);
        // A null user clears both lines and shows a placeholder avatar, then returns before mUser
        // or the styles are touched.
        if (argUser == null) {
            mNickNameView.setText("");
            mLoginTextView.setText("");
            mAvatarView.setImageResource(R.drawable.vector_profile_contact_outline_bg_48dp);
            return;
        }

        // A match between the vid argument and the user's vid counts as moderator just like the
        // user's own is_moderator flag. Only this match also underlines the nickname.
        boolean isModerator = Utils.isStringsEquals(vid, argUser.vid);


        VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
        final boolean isMe = account.vid.fullID().equals(argUser.vid);
        mUser = argUser;

        ContactItem item = VCContactList.getContact(argUser.vid);
        // The nickname comes from the own account for the current user, otherwise from the contact
        // list entry, and otherwise from the nickname carried by the user object.
        if (isMe) {
            nickName = account.formatNickName();
        } else {
            if (item == null) {
                nickName = mUser.nickname;
            } else {
                nickName = item.formatNickName();
            }
        }


        mNickNameView.setText(nickName);
        // The chosen nickname is written back into the passed VForumUser, so getUser and any other
        // holder of that object see the formatted name.
        mUser.nickname=nickName;
        mLoginTextView.setText(VID.fromString(mUser.vid).getLogin());
        // The login line is hidden when it would repeat the nickname, e.g. a non-contact whose
        // nickname equals the login part of the vid.
        if (nickName.equals(VID.fromString(mUser.vid).getLogin())){
            mLoginTextView.setVisibility(GONE);
        } else {
            mLoginTextView.setVisibility(VISIBLE);
        }

        if (argUser.is_moderator || isModerator) {
            mNickNameView.setBold();
            mLoginTextView.setBold();

            if (isModerator) {
                // Every branch sets or clears the underline flag on the text paint, because the
                // flag stays on that paint across binds.
                mNickNameView.mTextPaint.setFlags(mNickNameView.mTextPaint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                mNickNameView.mTextPaint.setFlags(mNickNameView.mTextPaint.getFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }
        } else {
            mNickNameView.setNormal();
            mLoginTextView.setNormal();
            mNickNameView.mTextPaint.setFlags(mNickNameView.mTextPaint.getFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }

        VID userVid = VID.fromString(mUser.vid);
        ContactItem contactItem = VCContactList.getContact(mUser.vid);

        // A letter tile is set first. The loader may then replace it for the own account or for a
        // contact that has a public or private avatar; anyone else keeps the tile.
        LetterTileDrawable.setLetterTileDrawable(getContext(), mAvatarView, mUser.vid, userVid, contactItem, isMe, account, mAvatarSize, LetterTileDrawable.Type.Letter);

        if (imageLoader != null) {
            if (!isMe && contactItem != null
                    && (contactItem.avatar_exists || contactItem.private_avatar_exists)) {
                imageLoader.loadContactImage("forumusers", contactItem, mAvatarView, contactItem.private_avatar_exists);
            } else if (isMe) {
                imageLoader.loadSelfImage(mAvatarView);
            }
        }

        CoordinateLayoutParams params =
                new CoordinateLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
        // The params are rebuilt on each bind, so the divider's left margin switches between 0 for
        // a full-width separator and the name inset.
        int marginStart = fullWidthSeparator
                ? 0 : (int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left);
        params.setMargins(marginStart, 0, 0, 0);
        mBottomLineView.setLayoutParams(params);

        mAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // mUser is read when the click happens, so it opens the user bound at that moment,
                // not the one at listener creation.
                VCContactList.showContactInfo(mUser.vid);
            }
        });
        // The text, visibilities and divider params have changed, so a new measure and layout pass
        // is needed before drawing.
        requestLayout();
    }

    public void bind(
            final VContactPage.Participant argUser,
            ImageLoader imageLoader,
            boolean fullWidthSeparator,
            boolean isLast
    ) {
        String nickName;
        mBottomLineView.setVisibility(isLast ? GONE : VISIBLE);
        // Participants carry no checked state, so the overlay and badge are always hidden here.
        mSelectedView.setVisibility(GONE);
        mIsCheckedImageView.setVisibility(GONE);
        if (argUser == null) {
            mNickNameView.setText("");
            mLoginTextView.setText("");
            mAvatarView.setImageResource(R.drawable.vector_profile_contact_outline_bg_48dp);
            return;
        }

        VID participantVid = VID.fromString(argUser.participant);
        ContactItem contactItem = VCContactList.getContact(argUser.participant);

        // Without a contact entry, the login part of the participant's vid is shown. For the own
        // account this text is then replaced with the account's nickname.
        if (contactItem == null) {
            nickName = participantVid.getLogin();
        } else {
            nickName = contactItem.formatNickName();
        }

        mNickNameView.setText(nickName);

        final VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
        boolean isMe = account.vid.fullID().equals(argUser.participant);

        if (isMe) {
            mNickNameView.setText(account.formatNickName());
        }

        // The login line is always hidden for participants, which makes onLayout center the
        // nickname on its own.
        mLoginTextView.setVisibility(GONE);
        LetterTileDrawable.setLetterTileDrawable(getContext(), mAvatarView, participantVid.fullID(), participantVid, contactItem, isMe, account, mAvatarSize, LetterTileDrawable.Type.Letter);

        // This repeats the lookup stored in contactItem above, and the result feeds only the
        // avatar loading decision.
        ContactItem item = VCContactList.getContact(argUser.participant);
        if (imageLoader != null) {
            if (!isMe && item != null && (item.avatar_exists || item.private_avatar_exists)) {
                imageLoader.loadContactImage("forumusers", item, mAvatarView, item.private_avatar_exists);
            } else if (isMe) {
                imageLoader.loadSelfImage(mAvatarView);
            }
        }

        CoordinateLayoutParams params =
                new CoordinateLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
        int marginStart = fullWidthSeparator
                ? 0 : (int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left);
        params.setMargins(marginStart, 0, 0, 0);
        // As in the other bind, the divider params are replaced each time, so fullWidthSeparator
        // takes effect on the next layout.
        mBottomLineView.setLayoutParams(params);

        requestLayout();
    }
}

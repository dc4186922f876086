/*
 * Builds a fixed-height row in code with a rounded avatar, a nickname line, an optional second
 * line showing the login, and a bottom divider. The constructor calls init, which creates the four
 * children and adds them in order. onMeasure sizes them against a fixed 72dp height, and onLayout
 * places each one at a hand-computed offset. bind fills the row from a contact item and switches
 * the login line and the divider on or off, so the same row can be bound again and again to
 * different items.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomViewGroup;
import com.belmedex.client.views.custom.RoundedRectImageView;

public class CheckCertificatesUserView extends CustomViewGroup {

    private ImageView mAvatarView;
    /**
     * Square side of the avatar in pixels. It is also passed as the width and height of the letter
     * tile in bind, so the tile matches the view.
     */
    private int mAvatarSize;
    /**
     * Fixed row height in pixels (72dp). It is used as the measured height and as the height
     * already taken up when children are measured.
     */
    private int mItemHeight;

    private TextView mLoginTextView;
    private TextView mNickNameView;
    private VContactList.ContactItem mContact;
    private View mBottomLineView;

    public CheckCertificatesUserView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super.init(attrs, defStyleAttr, defStyleRes);

        // Inherited field, set here before the avatar's layout params below read it as the
        // avatar's left margin.
        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        mItemHeight = Android.dpToSz(72);

        // Sets the default selectable background for the item
        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);

        mAvatarView = new RoundedRectImageView(getContext(),false);
        ((RoundedRectImageView)mAvatarView).setCornerRadius(Android.dpToSz(6),false);
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating; for
        // example, 47.6 becomes 48 rather than 47.
        mAvatarSize = (int) (getContext().getResources().getDimension(R.dimen.list_item_contact_avatar_width) + 0.5);
        mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        MarginLayoutParams avatarParams = new MarginLayoutParams(mAvatarSize, mAvatarSize);
        avatarParams.setMargins(this.mMarginLeftRight, 0, 0, 0);

        mAvatarView.setLayoutParams(avatarParams);
        addView(mAvatarView);

        // Both text views take the attrs and style passed into init; from the only constructor
        // these are null and 0.
        mNickNameView = new AppCompatTextView(getContext(), attrs, defStyleAttr);
        mNickNameView.setSingleLine();
        mNickNameView.setEllipsize(TextUtils.TruncateAt.END);
        mNickNameView.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
        mNickNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);

        MarginLayoutParams textViewParams = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The nickname starts at the shared text indent with a 16dp top margin, so it sits in the
        // upper half of the row when the login line is shown.
        textViewParams.setMargins((int)getResources().getDimension(R.dimen.list_item_contact_name_margin_left), Android.dpToSz(16), 0, 0);
        mNickNameView.setLayoutParams(textViewParams);
        addView(mNickNameView);

        mLoginTextView = new AppCompatTextView(getContext(), attrs, defStyleAttr);
        mLoginTextView.setSingleLine();
        mLoginTextView.setEllipsize(TextUtils.TruncateAt.END);
        mLoginTextView.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        mLoginTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);

        MarginLayoutParams secondaryTextViewParams = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 16dp right margin keeps the ellipsized login text clear of the row's right edge.
        secondaryTextViewParams.setMargins((int)getResources().getDimension(R.dimen.list_item_contact_name_margin_left), 0, Android.dpToSz(16), 0);
        mLoginTextView.setLayoutParams(secondaryTextViewParams);
        addView(mLoginTextView);

        mBottomLineView = new View(getContext());
        mBottomLineView.setBackgroundColor(Android.getColor(getContext(), R.color.divider));

        // A 1dp full-width divider, indented by the same left margin as the text so it starts
        // under the names, not under the avatar.
        MarginLayoutParams bottomLineLayoutParams = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
        bottomLineLayoutParams.setMargins((int)getResources().getDimension(R.dimen.list_item_contact_name_margin_left), 0, 0, 0);
        mBottomLineView.setLayoutParams(bottomLineLayoutParams);
        addView(mBottomLineView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int usedWidth = horizontalPadding;
        // Children are measured against the row width minus the padding and a 16dp reserve; with
        // zero padding, each may take the full width less 16dp.
        usedWidth += Android.dpToSz(16);

        // The divider is measured with no width used, so its MATCH_PARENT width spans the whole
        // row, and only its left margin indents it.
        measureChildWithMargins(mBottomLineView, widthMeasureSpec, 0, heightMeasureSpec, mItemHeight);
        measureChildWithMargins(mAvatarView, widthMeasureSpec, usedWidth, heightMeasureSpec, mItemHeight);
        measureChildWithMargins(mNickNameView, widthMeasureSpec, usedWidth, heightMeasureSpec, mItemHeight);
        measureChildWithMargins(mLoginTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, mItemHeight);
        // The row's height is always mItemHeight, whatever the children measured; its width is the
        // size from the incoming spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mItemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Centres the avatar vertically; for example, a 72-unit row and a 48-unit avatar give an
        // offset of (72 - 48) / 2 = 12.
        int topOffset = (getMeasuredHeight() - getHeightInLayout(mAvatarView)) / 2;
        layoutChild(mAvatarView, left, topOffset);

        // If the login line has zero layout height, the nickname is centred and then lifted 8dp;
        // for example, (72 - 24) / 2 - 8 = 16. Otherwise it starts at offset 0, and the login line
        // goes under it.
        topOffset = getHeightInLayout(mLoginTextView) == 0 ? (mItemHeight - getHeightInLayout(mNickNameView)) / 2 - Android.dpToSz(8) : 0;
        layoutChild(mNickNameView, left, topOffset);

        // Places the divider flush with the bottom edge: measured height minus the divider's own
        // height.
        layoutChild(mBottomLineView, left, getMeasuredHeight() - getHeightInLayout(mBottomLineView));

        // The login line always starts 36dp from the top, whatever the nickname's height.
        topOffset = Android.dpToSz(36);
        layoutChild(mLoginTextView, left, topOffset);
    }

    public void bind(VContactList.ContactItem item, boolean isTheLast) {
        this.mContact = item;
        // isTheLast removes the divider (GONE) on the final row; every other row shows it.
        mBottomLineView.setVisibility(isTheLast ? View.GONE : View.VISIBLE);
        if (mContact == null) {
            // With no contact, the typeface is set back to normal and the underline paint flag is
            // cleared, which undoes any style applied to these views earlier.
            mNickNameView.setTypeface(null, Typeface.NORMAL);
            mLoginTextView.setTypeface(null, Typeface.NORMAL);
            mNickNameView.setPaintFlags(mNickNameView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

            mNickNameView.setText("");
            mLoginTextView.setText("");
            mAvatarView.setImageResource(R.drawable.vector_profile_contact_outline_bg_48dp);
        } else {
            String nickName = mContact.formatNickName();
            String login = mContact.login;
            // The login line is shown only when it differs from the formatted nickname. When they
            // match, the line becomes GONE, and onLayout then centres the nickname on its own.
            mLoginTextView.setVisibility(login.equals(nickName) ? View.GONE : View.VISIBLE);

            mNickNameView.setText(nickName);
            mLoginTextView.setText(login);
            // The tile's text source is the formatted nickname, or the login if that is empty. The
            // login is also passed as the second argument, and the tile is sized to the avatar.
            mAvatarView.setImageDrawable(
                    LetterTileDrawable.createLetterTileDrawable(
                            this.getContext(),
                            TextUtils.isEmpty(mContact.formatNickName()) ? mContact.login : mContact.formatNickName(),
                            mContact.login,
                            mAvatarSize,
                            mAvatarSize,
                            LetterTileDrawable.Type.Letter));
            // Asks for a new layout pass so onLayout picks a nickname offset that fits the login
            // line's new visibility.
            requestLayout();
        }
    }
}

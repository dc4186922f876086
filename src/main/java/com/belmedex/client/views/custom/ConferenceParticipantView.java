/*
 * Builds a fixed-height list row for a conference participant: a rounded avatar, a nickname line,
 * a status line below it and a bottom divider. init creates the four children with margin layout
 * params, and it runs once from the constructor. onMeasure measures each child against the row
 * width and sets the row height from a list dimension. onLayout centers the avatar vertically,
 * puts the name at the top, the status directly under the name and the divider on the bottom edge.
 * bind fills the children from one participant and can be called again to reuse the row.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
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
import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContactList;

public class ConferenceParticipantView extends CustomViewGroup {
    private static final String KEY_VID = "KEY_VID";

    /**
     * Row height in pixels, read once in init and always used as the measured height.
     */
    private int mItemHeight;
    private ImageView mAvatarView;
    private TextView mNickNameView;
    private TextView mStateTextView;
    private View mBottomLineView;
    /**
     * Avatar width and height in pixels. It is also passed to the letter tile so the placeholder
     * matches the image size.
     */
    private int mAvatarSize;

    public ConferenceParticipantView(Context context) {
        super(context);
        init(null, 0, 0);
    }


    @Override
    protected void init(AttributeSet set, int defStyleAttr, int defStyleRes) {
        super.init(set, defStyleAttr, defStyleRes);
        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        // Adding .5 before the cast rounds to the nearest pixel, so 72.4 becomes 72 and 72.6
        // becomes 73.
        mItemHeight = (int) (getContext().getResources().getDimension(R.dimen.list_two_line_item_height) + .5);

        // A clickable view with the selectable background gives the row touch feedback.
        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);

        mAvatarView = new RoundedRectImageView(getContext(), false) ;
        ((RoundedRectImageView)mAvatarView).setCornerRadius(Android.dpToSz(6), false);
        mAvatarSize = (int) (getContext().getResources().getDimension(R.dimen.list_item_contact_avatar_width) + .5);
        mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mAvatarView.setColorFilter(Android.getColor(getContext(), R.color.avatar_tint));

        // The avatar is square, and its only margin is mMarginLeftRight on the left.
        MarginLayoutParams layoutParams = new MarginLayoutParams(mAvatarSize, mAvatarSize);
        layoutParams.setMargins(mMarginLeftRight, 0, 0, 0);
        mAvatarView.setLayoutParams(layoutParams);
        addView(mAvatarView);

        // Both text views receive the attribute set and style passed to init.
        mNickNameView = new AppCompatTextView(getContext(), set, defStyleAttr);
        mNickNameView.setSingleLine();
        mNickNameView.setEllipsize(TextUtils.TruncateAt.END);
        mNickNameView.setTextColor(getContext().getResources().getColor(R.color.text_color_primary));
        mNickNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.list_item_contact_name_text_size_int));
        MarginLayoutParams nameTxtLayoutParams = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The name, status and divider share the same left margin, so their left edges line up.
        nameTxtLayoutParams.setMargins((int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left), Android.dpToSz(8), Android.dpToSz(16), 0);
        mNickNameView.setLayoutParams(nameTxtLayoutParams);
        addView(mNickNameView);

        mStateTextView = new AppCompatTextView(getContext(), set, defStyleAttr);
        mStateTextView.setSingleLine();
        mStateTextView.setEllipsize(TextUtils.TruncateAt.END);
        mStateTextView.setTextColor(getContext().getResources().getColor(R.color.text_color_secondary));
        mStateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mStateTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        MarginLayoutParams statusTxtLayoutParams = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusTxtLayoutParams.setMargins((int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left), Android.dpToSz(2), 0, 0);
        mStateTextView.setLayoutParams(statusTxtLayoutParams);
        addView(mStateTextView);

        mBottomLineView = new View(getContext());
        mBottomLineView.setBackgroundColor(getContext().getResources().getColor(R.color.divider) );
        // The divider is 1 dp tall and spans the full width.
        MarginLayoutParams separatorLayoutParams = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
        separatorLayoutParams.setMargins((int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left), 0, 0, 0);
        mBottomLineView.setLayoutParams(separatorLayoutParams);
        addView(mBottomLineView);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size measured by super is overwritten by setMeasuredDimension below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //Account for padding
        int ignorePad = getPaddingLeft() + getPaddingRight();

        // No height is passed to the children as already used, so each child gets the full
        // height spec.
        int heightUsed = 0;

        measureChildWithMargins(mBottomLineView,
                widthMeasureSpec, ignorePad,
                heightMeasureSpec, heightUsed);

        measureChildWithMargins(mAvatarView,
                widthMeasureSpec, ignorePad,
                heightMeasureSpec, heightUsed);

        measureChildWithMargins(mNickNameView,
                widthMeasureSpec, ignorePad,
                heightMeasureSpec, heightUsed);

        measureChildWithMargins(mStateTextView,
                widthMeasureSpec, 0,
                heightMeasureSpec, heightUsed);


        // The children's heights do not change the row height; it is always mItemHeight, and the
        // width is the size from the spec.
        int finalHeight = mItemHeight ;
        int finalWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(finalWidth,
                finalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int xPos = 0;

        // Centers the avatar vertically: a 72 px row with a 40 px avatar leaves 32 px, so the
        // avatar's top is at 16.
        final int remainingHeight = getMeasuredHeight() - getHeightInLayout(mAvatarView);
        final int verticalTranslation = remainingHeight/2;
        layoutChild(mAvatarView, l + xPos, verticalTranslation);

        layoutChild(mNickNameView, l + xPos, 0);

        // The divider's top is the row height minus its own height, so it sits on the bottom edge.
        layoutChild(mBottomLineView,
                l + xPos,
                getMeasuredHeight() - getHeightInLayout(mBottomLineView));

        // The status starts at the nickname's bottom, so a taller name pushes the status down.
        layoutChild(mStateTextView, l + xPos, getBottomInLayout(mNickNameView));
    }

    public void bind(final VCalls.VCallsParticipant participant, ImageLoader imageLoader, boolean hideDivider) {
        // A null participant leaves the row's previous contents unchanged.
        if (participant == null) {
            return ;
        }
        mNickNameView.setText(participant.nickName);

        VID peer = participant.peer;
        // The contact lookup can return null, and then only the letter tile is shown.
        VContactList.ContactItem item = VCContactList.getContact(participant.peer.fullID());
        // The letter tile is set first as a placeholder, and the image loader below, when it runs,
        // loads the real picture into the same view.
        LetterTileDrawable.setLetterTileDrawable(getContext(), mAvatarView, participant.peer.fullID(), peer, item, false, null, mAvatarSize, LetterTileDrawable.Type.Letter);
        // Loading is attempted only when the contact has a public or a private avatar, and the
        // private flag is passed on to the loader.
        if (imageLoader != null && item != null && (item.avatar_exists || item.private_avatar_exists)) {
            imageLoader.loadContactImage("conferenceparticipant", item, mAvatarView, item.private_avatar_exists);
        }
        String status = participant.status;
        // For a held participant, a status "S" becomes "S - " followed by the holding string.
        if (participant.holding) {
            status = status + " - " + getResources().getString(R.string.holding);
        }

        mStateTextView.setText(status);
        // GONE removes the divider from the row, while VISIBLE shows it again when the row is
        // reused.
        mBottomLineView.setVisibility(hideDivider ? GONE : VISIBLE);
        // Keeps the sans-serif-light typeface set in init.
        mStateTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // The secondary text colour is applied again on each bind.
        mStateTextView.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
    }

}

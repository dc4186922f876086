/*
 * Draws one fixed-height list row for a VCCalls.AnotherCallItem: a rounded avatar, a name line, an
 * optional details line beneath it and a bottom divider. init creates the four children once, and
 * bind fills them from an item, so the same row can be bound again to another item. onMeasure
 * forces the row height to mItemHeight. onLayout centres the avatar and the name-plus-details
 * block vertically, and it places the name before the details because the details line is
 * positioned from the name's bottom.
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
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCCalls;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class AnotherCallView extends CustomViewGroup {

    private static final String KEY_VID = "KEY_VID";

    private View mBottomLineView;
    private ImageView mAvatarView;
    private TextView mNickNameView;
    private TextView mStateTextView;
    private int mItemHeight;
    private int mAvatarSize;

    private VCCalls.AnotherCallItem mItem;


    public AnotherCallView(Context context) {
        super(context);
        // init gets no attributes, so both text views are built with a null AttributeSet and
        // default style 0.
        init(null, 0, 0);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle, int defStyleRes) {
        super.init(attrs, defStyle, defStyleRes);
        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        // The dimension getters return float pixels, and adding 0.5 before the int cast rounds to
        // the nearest pixel: 71.6 becomes 72 instead of 71.
        mItemHeight = (int) (getContext().getResources().getDimension(R.dimen.list_two_line_item_height) + 0.5);

        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);

        // The avatar is a square of mAvatarSize with 4 dp rounded corners, and CENTER_CROP makes
        // non-square images fill it.
        mAvatarView = new RoundedRectImageView(getContext(), false);
        ((RoundedRectImageView) mAvatarView).setCornerRadius(Android.dpToSz(4), false);
        mAvatarSize = (int) (getContext().getResources().getDimension(R.dimen.list_item_contact_avatar_width) + 0.5);
        mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mAvatarView.setColorFilter(Android.getColor(getContext(), R.color.avatar_tint));
        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(mAvatarSize, mAvatarSize);
        marginParams.setMargins(mMarginLeftRight, 0, 0, 0);
        mAvatarView.setLayoutParams(marginParams);
        addView(mAvatarView);


        mNickNameView = new AppCompatTextView(getContext(), attrs, defStyle);
        mNickNameView.setSingleLine();
        mNickNameView.setEllipsize(TextUtils.TruncateAt.END);
        mNickNameView.setTextColor(getContext().getResources().getColor(R.color.text_color_primary));
        mNickNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.list_item_contact_name_text_size_int));
        marginParams = new ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The name, the details and the divider all start at this same left margin, so the divider
        // does not run under the avatar.
        marginParams.setMargins((int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left),
                0,
                Android.dpToSz(16),
                0);
        mNickNameView.setLayoutParams(marginParams);
        addView(mNickNameView);

        mStateTextView = new AppCompatTextView(getContext(), attrs, defStyle);
        mStateTextView.setSingleLine();
        mStateTextView.setEllipsize(TextUtils.TruncateAt.END);
        mStateTextView.setTextColor(getContext().getResources().getColor(R.color.text_color_secondary));
        mStateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mStateTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        marginParams = new ViewGroup.MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        marginParams.setMargins((int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left),
                Android.dpToSz(2),
                0,
                0);
        mStateTextView.setLayoutParams(marginParams);
        addView(mStateTextView);

        mBottomLineView = new View(getContext());
        mBottomLineView.setBackgroundColor(getContext().getResources().getColor(R.color.divider));
        marginParams = new ViewGroup.MarginLayoutParams(
                LayoutParams.MATCH_PARENT,
                Android.dpToSz(1));
        marginParams.setMargins(
                (int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left),
                0, 0, 0);
        mBottomLineView.setLayoutParams(marginParams);
        addView(mBottomLineView);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured with mItemHeight counted as height already used. The row then
        // reports the full width spec size and exactly mItemHeight, whatever its children request.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentPadding = getPaddingLeft() + getPaddingRight();
        measureChildWithMargins(mBottomLineView, widthMeasureSpec, parentPadding, heightMeasureSpec, mItemHeight);
        measureChildWithMargins(mAvatarView, widthMeasureSpec, parentPadding, heightMeasureSpec, mItemHeight);
        measureChildWithMargins(mNickNameView, widthMeasureSpec, parentPadding, heightMeasureSpec, mItemHeight);
        measureChildWithMargins(mStateTextView, widthMeasureSpec, 0, heightMeasureSpec, mItemHeight);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mItemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // For example, a 72 px row with a 48 px avatar gives top = (72 - 48) / 2 = 12.
        int top = (getMeasuredHeight() - getHeightInLayout(mAvatarView)) / 2;
        layoutChild(mAvatarView, l, top);

        // The name and details are centred as one block. A 72 px row with a 24 px name and 20 px
        // of details puts the name at (72 - 44) / 2 = 14.
        top = (getMeasuredHeight() - (getHeightInLayout(mNickNameView) + getHeightInLayout(mStateTextView))) / 2;
        layoutChild(mNickNameView, l, top);

        top = getMeasuredHeight() - getHeightInLayout(mBottomLineView);
        layoutChild(mBottomLineView, l, top);

        // This must follow the name's layout, because the details line starts at the name's bottom
        // edge.
        top = getBottomInLayout(mNickNameView);
        layoutChild(mStateTextView, l, top);
    }

    public VCCalls.AnotherCallItem getItem() {
        return mItem;
    }

    // The item is stored before the null check, so a null item makes getItem return null while
    // every view keeps the previous content.
    public void bind(VCCalls.AnotherCallItem item, boolean isLast, ImageLoader imageLoader) {
        mItem = item;
        if (item == null) return;

        mNickNameView.setText(item.title);

        // Conferences pass a fixed string where other items pass item.id, and both pass
        // item.title.
        if (item.type == VCCalls.Type.Conference) {
            mAvatarView.setImageDrawable(LetterTileDrawable.createLetterTileDrawable(
                    getContext(),
                    item.title,
                    "conference",
                    mAvatarSize,
                    mAvatarSize,
                    LetterTileDrawable.Type.Letter));
        } else {
            mAvatarView.setImageDrawable(LetterTileDrawable.createLetterTileDrawable(
                    getContext(),
                    item.title,
                    item.id,
                    mAvatarSize,
                    mAvatarSize,
                    LetterTileDrawable.Type.Letter));
        }

        // The letter tile stays unless a contact with a public or private avatar is present and a
        // loader is given. The last argument tells the loader whether a private avatar exists.
        if (item.contact != null && imageLoader != null) {
            if (item.contact.avatar_exists || item.contact.private_avatar_exists) {
                imageLoader.loadContactImage("contactlist", item.contact, mAvatarView, item.contact.private_avatar_exists);
            }
        }
        // The details line becomes GONE when Utils.checkString rejects item.details, though its
        // text is still set.
        mStateTextView.setVisibility(Utils.checkString(item.details) ? View.VISIBLE : View.GONE);
        mStateTextView.setText(item.details);


        // The last row in a list gets no bottom divider.
        mBottomLineView.setVisibility(isLast ? View.GONE : View.VISIBLE);
        // The same typeface and colour that init used are applied again on every bind.
        mStateTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        mStateTextView.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
    }
}

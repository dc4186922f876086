/*
 * Draws one organisational-unit row: a folder icon in a rounded grey tile, a name that may wrap
 * onto several lines, and a 1dp divider along the bottom. init builds the three children once in a
 * fixed order. onMeasure grows the row past its 72dp base height when the name is taller than
 * that. onLayout then centres the icon and name, or pins them 8dp from the top when the name is
 * tall, and puts the divider on the bottom edge. bind is called again for each recycled row and
 * resets only the text, the divider visibility and the divider params.
 */
package com.belmedex.client.views.usersbrowser;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VUsersBrowser;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.cache.Drawables;
import com.belmedex.client.views.custom.CustomViewGroup;

public class UsersBrowserOUItemView extends CustomViewGroup {

    private ImageView mAvatarView;
    private TextView mDirectoryNameView;
    private View mBottomLineView;
    private int mAvatarSize;
    private int mItemHeight;

    public UsersBrowserOUItemView(Context context)
    {
        super(context);
        init(null, 0, 0);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super.init(attrs, defStyleAttr, defStyleRes);
        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        // Base row height in pixels. onMeasure and onLayout both compare the name's height against
        // it to choose between centred and top-pinned placement.
        mItemHeight = Android.dpToSz(72);
        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);

        mAvatarView = new ImageView(getContext());
        ShapeDrawable oval = Drawables.getRoundedCornersRectN(6);
        // The tile colour depends on the theme. The icon is then tinted with the window background
        // colour, so the folder shows as a cut-out on the tile.
        oval.getPaint().setColor(Android.sIsDarkTheme ? 0xFFA3A3A3 : 0xFFBDBDBD);
        mAvatarView.setBackgroundDrawable(oval);
        mAvatarView.setColorFilter(ContextCompat.getColor(getContext(), R.color.window_background));
        mAvatarSize = Android.dpToSz(48);
        mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        MarginLayoutParams lp = new MarginLayoutParams(mAvatarSize, mAvatarSize);
        lp.setMargins(Android.dpToSz(16), 0, 0, 0);
        // 12dp padding on every side of a 48dp square leaves a 24dp area for the folder icon.
        mAvatarView.setPadding(Android.dpToSz(12), Android.dpToSz(12), Android.dpToSz(12), Android.dpToSz(12));
        mAvatarView.setLayoutParams(lp);
        addView(mAvatarView);

        mDirectoryNameView = new AppCompatTextView(getContext(), attrs, defStyleAttr);
        mDirectoryNameView.setSingleLine(false);
        mDirectoryNameView.setEllipsize(TextUtils.TruncateAt.END);
        mDirectoryNameView.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
        mDirectoryNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lp = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int marginLeft = (int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left);
        lp.setMargins(marginLeft, Android.dpToSz(0), Android.dpToSz(16), Android.dpToSz(0));
        mDirectoryNameView.setLayoutParams(lp);
        addView(mDirectoryNameView);

        mBottomLineView = new View(getContext());
        mBottomLineView.setBackgroundColor(Android.getColor(getContext(), R.color.divider));
        lp = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
        // Same left margin as the name text, so the divider starts under the text, not under the
        // icon.
        lp.setMargins(marginLeft, 0, 0, 0);
        mBottomLineView.setLayoutParams(lp);
        addView(mBottomLineView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int gaps = getPaddingLeft() + getPaddingRight();
        int heightUsed = mItemHeight;
        // mItemHeight is passed as the used height, so each child is measured against the parent
        // height minus 72dp.
        measureChildWithMargins(mBottomLineView, widthMeasureSpec, gaps, heightMeasureSpec, heightUsed);
        measureChildWithMargins(mAvatarView, widthMeasureSpec, gaps, heightMeasureSpec, heightUsed);
        measureChildWithMargins(mDirectoryNameView, widthMeasureSpec, gaps, heightMeasureSpec, heightUsed);
        // A name taller than the base height sets the row height to the name height plus 16dp, an
        // 8dp gap above and below. For example, at density 1 a 90px name gives 106px instead of
        // 72px.
        heightUsed = getHeightInLayout(mDirectoryNameView) > heightUsed ? getHeightInLayout(mDirectoryNameView) + Android.dpToSz(16) : heightUsed;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), heightUsed);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The icon is centred in the full measured height, except when the name overflows. In that
        // case it lines up with the name 8dp from the top.
        int avatar_top = (getMeasuredHeight() - getHeightInLayout(mAvatarView)) / 2;
        if (getHeightInLayout(mDirectoryNameView) > mItemHeight) avatar_top = Android.dpToSz(8);
        layoutChild(mAvatarView, l, avatar_top);
        // The name is centred within the 72dp base height, not the measured height. For example, a
        // 24px name at density 1 gets top (72-24)/2 = 24.
        int top = (mItemHeight - getHeightInLayout(mDirectoryNameView)) / 2;
        if (getHeightInLayout(mDirectoryNameView) > mItemHeight) top = Android.dpToSz(8);
        layoutChild(mDirectoryNameView, l, top);
        // The divider always sits flush with the bottom, whatever height onMeasure chose.
        top = getMeasuredHeight() - getHeightInLayout(mBottomLineView);
        layoutChild(mBottomLineView, l, top);
    }

    public void bind(VUsersBrowser.OU ou, boolean isLastItem)
    {
        // The divider is hidden on the last row so no line is drawn under the final item.
        mBottomLineView.setVisibility(isLastItem ? View.GONE : View.VISIBLE);
        mAvatarView.setImageResource(R.drawable.vector_folder_outline);
        if (ou == null)
        {
            // A null unit clears the text and restores a normal, non-underlined typeface, so a
            // recycled view carries no leftover styling.
            mDirectoryNameView.setTypeface(null, Typeface.NORMAL);
            mDirectoryNameView.setPaintFlags(mDirectoryNameView.getPaintFlags() & (~ Paint.UNDERLINE_TEXT_FLAG));
            mDirectoryNameView.setText("");
        }
        else
        {
            mDirectoryNameView.setText(ou.name);
            MarginLayoutParams lp;
            // Rebuilds the divider params with the same values init used.
            lp = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
            int marginLeft = (int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left);
            lp.setMargins(marginLeft, 0, 0, 0);
            mBottomLineView.setLayoutParams(lp);
        }
    }
}

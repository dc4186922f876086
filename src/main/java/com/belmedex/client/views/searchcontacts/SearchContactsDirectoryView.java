/*
 * Draws one fixed-height row for a contact directory: a folder icon on a rounded grey square, the
 * directory name, and a bottom divider. The children are created in code in init. onMeasure sizes
 * them inside a 72dp row, and onLayout centres the icon and name vertically and puts the divider
 * at the bottom. bind sets the name and decides whether the divider is shown.
 */
package com.belmedex.client.views.searchcontacts;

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
import com.belmedex.client.model.VSearchContacts;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.cache.Drawables;
import com.belmedex.client.views.custom.CustomViewGroup;

public class SearchContactsDirectoryView extends CustomViewGroup {
    private TextView mDirectoryNameView;
    private View mBottomLineView;
    /**
     * mAvatarSize is the icon's square side in pixels (48dp), and mItemHeight is the fixed row
     * height (72dp).
     */
    private int mAvatarSize;
    private ImageView mAvatarView;
    private int mItemHeight;

    public SearchContactsDirectoryView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle, int defStyleRes) {
        super.init(attrs, defStyle, defStyleRes);

        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        mItemHeight = Android.dpToSz(72);

        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);

        mAvatarView = new ImageView(getContext());

        // The grey rounded shape is the icon's background, with a lighter or darker grey chosen by
        // theme. The window-background colour filter then tints the folder glyph so it shows as a
        // cut-out on that square.
        final ShapeDrawable s = Drawables.getRoundedCornersRectN(6);
        s.getPaint().setColor(Android.sIsDarkTheme ? 0xFFA3A3A3 : 0xFFBDBDBD);

        mAvatarView.setBackgroundDrawable(s);
        mAvatarView.setColorFilter(ContextCompat.getColor(getContext(), R.color.window_background));

        // A 48dp box with 12dp padding on every side leaves 24dp for the glyph, and CENTER_CROP
        // scales it into that space.
        mAvatarSize = Android.dpToSz(48);
        mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ViewGroup.MarginLayoutParams divider = new ViewGroup.MarginLayoutParams(mAvatarSize, mAvatarSize);
        divider.setMargins(Android.dpToSz(16), 0, 0, 0);
        mAvatarView.setPadding(Android.dpToSz(12), Android.dpToSz(12), Android.dpToSz(12), Android.dpToSz(12));
        mAvatarView.setLayoutParams(divider);
        addView(mAvatarView);

        // The row's attrs and defStyle are passed on so the name can take styling from them; it is
        // single-line and ellipsized at the end to fit the row.
        mDirectoryNameView = new AppCompatTextView(getContext(), attrs, defStyle);
        mDirectoryNameView.setSingleLine();
        mDirectoryNameView.setEllipsize(TextUtils.TruncateAt.END);
        mDirectoryNameView.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
        mDirectoryNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ViewGroup.MarginLayoutParams directoryNameParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        directoryNameParams.setMargins((int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left), 0,
                0, 0);
        mDirectoryNameView.setLayoutParams(directoryNameParams);
        addView(mDirectoryNameView);

        mBottomLineView = new View(getContext());
        mBottomLineView.setBackgroundColor(Android.getColor(getContext(), R.color.divider));
        // The divider starts at the same left margin as the name, so it runs under the text but
        // not under the icon.
        ViewGroup.MarginLayoutParams b = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Android.dpToSz(1));
        b.setMargins((int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left), 0, 0, 0);
        mBottomLineView.setLayoutParams(b);
        addView(mBottomLineView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // selfWidth is the horizontal padding already used, so children get only the inner width.
        // The height passed to children is always the fixed 72dp row, never the parent's spec.
        final int selfWidth = getPaddingLeft() + getPaddingRight();
        final int selfHeight = mItemHeight;

        // All three children must be measured here, because onLayout reads their measured heights.
        measureChildWithMargins(mBottomLineView, widthMeasureSpec, selfWidth, heightMeasureSpec, selfHeight);
        measureChildWithMargins(mAvatarView, widthMeasureSpec, selfWidth, heightMeasureSpec, selfHeight);
        measureChildWithMargins(mDirectoryNameView, widthMeasureSpec, selfWidth, heightMeasureSpec, selfHeight);

        // The width is taken from the spec whatever it is, and the height never depends on the
        // content.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), selfHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Vertical centring as (row height − child height) / 2. For example, with the 48dp icon in
        // a 72dp row, it starts 12dp from the top.
        layoutChild(mAvatarView, l, (getMeasuredHeight() - getHeightInLayout(mAvatarView)) / 2);
        layoutChild(mDirectoryNameView, l, (mItemHeight - getHeightInLayout(mDirectoryNameView)) / 2);
        // The divider's top is the row height minus its own height, so it sits flush with the
        // bottom edge.
        layoutChild(mBottomLineView, l, getMeasuredHeight() - getHeightInLayout(mBottomLineView));
    }

    public void bind(final VSearchContacts.Directory directory, boolean isLast) {
        // The last row hides its divider so no line shows below the list.
        mBottomLineView.setVisibility(isLast ? GONE : VISIBLE);
        mAvatarView.setImageResource(R.drawable.vector_folder_outline);

        // A null directory leaves a blank row. The typeface is set to normal, and only the
        // underline bit is cleared by the AND with its complement, so other paint flags stay as
        // they were.
        if (directory == null) {
            mDirectoryNameView.setTypeface(null, Typeface.NORMAL);
            mDirectoryNameView.setPaintFlags(mDirectoryNameView.getPaintFlags()&(~ Paint.UNDERLINE_TEXT_FLAG));
            mDirectoryNameView.setText("");
            return;
        }

        mDirectoryNameView.setText(directory.name);

        // The divider's layout params are rebuilt with the same 1dp height and left margin as in
        // init.
        ViewGroup.MarginLayoutParams b = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Android.dpToSz(1));
        b.setMargins((int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left), 0, 0, 0);
        mBottomLineView.setLayoutParams(b);
    }
}

/*
 * Shows one user as a fixed-height list row with a rounded letter-tile avatar, a name line, an
 * optional job-title line and a bottom divider. init creates and styles the four children once.
 * onMeasure fixes the row at 72dp and measures each child against it. onLayout places the avatar
 * centred vertically, the name either at the top or nudged toward the middle, the job title at
 * 36dp and the divider on the bottom edge. bind refills the same children for each user, so a
 * reused row must be rebound to clear or replace what the previous user left.
 */
package com.belmedex.client.views.usersbrowser;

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
import com.belmedex.client.model.VID;
import com.belmedex.client.model.VUsersBrowser;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomViewGroup;
import com.belmedex.client.views.custom.RoundedRectImageView;

public class UsersBrowserUserView extends CustomViewGroup {
    private VUsersBrowser.User mUser;
    private View mBottomLineView;
    /**
     * Row height in pixels from 72dp; it is both the measured height and the base for centring the
     * name.
     */
    private int mItemHeight;
    private TextView mNameView;
    private TextView mJobTitleTextView;
    private ImageView mAvatarView;
    /**
     * Avatar side in pixels, used for the layout params and as the size of the generated letter
     * tile.
     */
    private int mAvatarSize;

    public UsersBrowserUserView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle, int themeId) {
        super.init(attrs, defStyle, themeId);
        // Inherited field that sets the avatar's left margin.
        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        mItemHeight = Android.dpToSz(72);

        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);

        mAvatarView = new RoundedRectImageView(this.getContext(), false);
        ((RoundedRectImageView)mAvatarView).setCornerRadius(Android.dpToSz(6), false);
        // Adding 0.5 before the int cast rounds to nearest, e.g. 40.6 becomes 41.1 and then 41.
        mAvatarSize = (int) (this.getContext().getResources().getDimension(R.dimen.list_item_contact_avatar_width) + 0.5);

        mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(mAvatarSize, mAvatarSize);
        lp.setMargins(mMarginLeftRight, 0, 0, 0);
        mAvatarView.setLayoutParams(lp);
        this.addView(mAvatarView);

        // With the one-argument constructor, attrs is null and defStyle is 0, so the text views
        // get default styling.
        mNameView = new AppCompatTextView(this.getContext(), attrs, defStyle);
        mNameView.setSingleLine();
        mNameView.setEllipsize(TextUtils.TruncateAt.END);
        mNameView.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
        mNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins((int) this.getResources().getDimension(R.dimen.list_item_contact_name_margin_left), Android.dpToSz(16), 0, 0);
        mNameView.setLayoutParams(lp);
        this.addView(mNameView);

        mJobTitleTextView = new AppCompatTextView(this.getContext(), attrs, defStyle);
        mJobTitleTextView.setSingleLine();
        mJobTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
        mJobTitleTextView.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        mJobTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 16dp right margin keeps the ellipsised job title away from the row's right edge.
        lp.setMargins((int) this.getResources().getDimension(R.dimen.list_item_contact_name_margin_left), 0, Android.dpToSz(16), 0);
        mJobTitleTextView.setLayoutParams(lp);
        this.addView(mJobTitleTextView);

        mBottomLineView = new View(this.getContext());
        mBottomLineView.setBackgroundColor(Android.getColor(getContext(), R.color.divider));
        lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
        lp.setMargins((int) this.getResources().getDimension(R.dimen.list_item_contact_name_margin_left), 0, 0, 0);
        mBottomLineView.setLayoutParams(lp);
        this.addView(mBottomLineView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int fillWidth = getPaddingLeft() + getPaddingRight();
        final int fillHeight = mItemHeight;
        // Width taken by padding plus 16dp; at density 2 with no padding this is 32px.
        final int nextUsedWidth = fillWidth +  Android.dpToSz(16);

        // A used width of 0 lets the divider span the full row width, less its own margins.
        measureChildWithMargins(mBottomLineView, widthMeasureSpec, 0, heightMeasureSpec, fillHeight);

        measureChildWithMargins(mAvatarView, widthMeasureSpec, nextUsedWidth, heightMeasureSpec, fillHeight);
        measureChildWithMargins(mNameView, widthMeasureSpec, nextUsedWidth, heightMeasureSpec, fillHeight);
        measureChildWithMargins(mJobTitleTextView, widthMeasureSpec, nextUsedWidth, heightMeasureSpec, fillHeight);

        // The requested height is ignored, so every row is exactly mItemHeight tall.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), fillHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centres the avatar, e.g. a 144px row with an 80px avatar gives t = (144 - 80) / 2 = 32.
        t = (getMeasuredHeight() - getHeightInLayout(mAvatarView)) / 2;
        layoutChild(mAvatarView, l, t);

        // Center the name vertically when there is no job title line
        t = 0;
        if(getHeightInLayout(mJobTitleTextView) == 0){
            // In a 144px row (density 2) with a 48px name, t = (144 - 48) / 2 - 16 = 32.
            t = (mItemHeight - getHeightInLayout(mNameView))/2 - Android.dpToSz(8);
        }
        layoutChild(mNameView, l, t);

        // Places the divider on the bottom edge, so its one-pixel-dp line ends where the row ends.
        t = getMeasuredHeight() - getHeightInLayout(mBottomLineView);
        layoutChild(mBottomLineView, l, t);

        // The job title uses a fixed 36dp top, so it sits below the name whatever the name's top
        // ends up as.
        t = Android.dpToSz(36);
        layoutChild(mJobTitleTextView, l, t);
    }

    public void bind(VUsersBrowser.User user, boolean last) {
        mUser = user;
        // The last row in the list shows no divider.
        mBottomLineView.setVisibility(last ? View.GONE : View.VISIBLE);

        // A null user clears the typefaces, the underline flag and the text, and shows a
        // placeholder avatar instead of a letter tile.
        if(user == null) {
            mNameView.setTypeface(null, Typeface.NORMAL);
            mJobTitleTextView.setTypeface(null, Typeface.NORMAL);
            mNameView.setPaintFlags(mNameView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            mNameView.setText("");
            mJobTitleTextView.setText("");

            mAvatarView.setImageResource(R.drawable.vector_profile_contact_outline_bg_48dp);
        } else {
            mNameView.setText(user.name);
            // An empty job title hides the line with GONE, which triggers the name-centring branch
            // in onLayout.
            if(TextUtils.isEmpty(user.job_title)){
                mJobTitleTextView.setVisibility(View.GONE);
            } else {
                mJobTitleTextView.setText(user.job_title);
                mJobTitleTextView.setVisibility(View.VISIBLE);
            }

            // The login parsed from vid keys the letter tile and labels it when the name is empty.
            VID vid = VID.fromString(user.vid);
            mAvatarView.setImageDrawable(LetterTileDrawable.createLetterTileDrawable(
                    getContext(),
                    TextUtils.isEmpty(user.name) ? vid.getLogin() : user.name,
                    vid.getLogin(),
                    mAvatarSize, mAvatarSize,
                    LetterTileDrawable.Type.Letter));

            // A layout pass is needed because changing the job title's visibility changes where
            // onLayout places the name.
            requestLayout();
        }
    }
}

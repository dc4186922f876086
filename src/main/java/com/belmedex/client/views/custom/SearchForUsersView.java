/*
 * Lays out and draws one fixed-height list row for adding a contact: a title text and an avatar
 * area in which onDraw paints a primary-colour circle with a tinted user-plus icon, plus a one-dp
 * divider at the bottom. init builds both child views and positions them with
 * CoordinateLayoutParams margins; onMeasure and onLayout then size and place them, and onLayout
 * also computes the avatar and icon rectangles that onDraw uses. Nothing is drawn until a changed
 * layout has happened, and the avatar view's redraw requests are redirected to invalidate this
 * row.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.utils.cache.Android;

public class SearchForUsersView extends CustomView {
    @SuppressWarnings("unused")
    public static final String LOG_TAG = "ContactView";
    private ImageView mAvatarView;
    private TextLayoutView mTitleView;
    private Rect mIconRect = new Rect();
    private Rect mBottomLineViewRect = new Rect();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG); //paint for bottom line
    private Paint mNewEventsBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Paint for "new events" background
    /**
     * Row height in pixels, 64dp; onMeasure forces it as the measured height regardless of the
     * height spec.
     */
    private int mItemHeight;
    /**
     * Left margin of the title, set in addNickNameView.
     */
    private int mLeftMargin;
    private int mAvatarSize;
    /**
     * Avatar square in the coordinates onDraw paints in, rebuilt on every onLayout.
     */
    private Rect mAvatarRect = new Rect();

    /**
     * Set once a layout pass reports a change and never cleared; readyToDraw blocks drawing until
     * then.
     */
    private boolean mAfterLayout = false;

    public SearchForUsersView(final Context context) {
        super(context);
        init(null, 0, 0);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle, int defStyleRes) {
        super.init(attrs, defStyle, defStyleRes);
        mPaint.setColor(Android.getColor(getContext(), R.color.window_background_45));
        mLinePaint.setColor(Android.getColor(getContext(), R.color.divider));
        mLinePaint.setStrokeWidth(Android.dpToSz(1));
        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        mItemHeight = Android.dpToSz(64);
        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);
        mAvatarView = new RoundedRectImageView(getContext(), false);
        ((RoundedRectImageView) mAvatarView).setCornerRadius(Android.dpToSz(6), false);
        ((RoundedRectImageView) mAvatarView).setListener(new ListenerForNonViewGroup() {
            @Override
            public void invalidate() {
                invalidateAvatar();
            }
        });
        mAvatarSize = Android.dpToSz(48);
        mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        CoordinateLayoutParams avaLP = new CoordinateLayoutParams(mAvatarSize, mAvatarSize);
        avaLP.setMargins(mMarginLeftRight, 0, 0, 0);
        mAvatarView.setLayoutParams(avaLP);

        mNewEventsBgPaint.setColor(ContextCompat.getColor(getContext(), R.color.primary_color));
        addNickNameView();
    }

    private void invalidateAvatar() {
        invalidate();
    }

    private void addNickNameView() {
        mTitleView = new TextLayoutView(getContext());
        mTitleView.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
        mTitleView.setTextSize(getResources().getInteger(R.integer.list_item_contact_name_text_size_int));
        CoordinateLayoutParams lp = new CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 80dp clears the 48dp avatar and its left margin; tablets in portrait use 88dp.
        mLeftMargin = Android.dpToSz(80);
        if (VEnvironment.isTablet()) {
            if (!Android.isLandscape()) {
                mLeftMargin = Android.dpToSz(88);
            }
        }
        lp.setMargins(mLeftMargin, 0, Android.dpToSz(4), 0);
        mTitleView.setLayoutParams(lp);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width already used grows from padding to padding plus the avatar's width in layout, so
        // the title is measured against only what remains to the avatar's right.
        int paddingHV = getPaddingLeft() + getPaddingRight();
        measureChildWithMargins(mAvatarView, widthMeasureSpec, paddingHV, heightMeasureSpec, mItemHeight);
        paddingHV += getWidthInLayout(mAvatarView);
        measureChildWithMargins(mTitleView, widthMeasureSpec, paddingHV, heightMeasureSpec, mItemHeight);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mItemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only a layout with changed bounds unlocks drawing; an unchanged relayout leaves the flag
        // as it was.
        if (changed) {
            mAfterLayout = true;
        }
        // Centres the avatar vertically, e.g. a 64dp row and a 48dp avatar give a top of 8dp.
        int top = (getMeasuredHeight() - getHeightInLayout(mAvatarView)) / 2;
        layoutChild(mAvatarView, l, top);

        mAvatarRect.set(mMarginLeftRight + l, top, mAvatarSize + l + mMarginLeftRight, mAvatarSize + top);

        // Icon bounds are the avatar square inset by 12dp on each side, so a 48dp avatar holds a
        // 24dp icon.
        mIconRect.set(mAvatarRect);
        mIconRect.left = mIconRect.left + Android.dpToSz(12);
        mIconRect.top = mIconRect.top + Android.dpToSz(12);
        mIconRect.right = mIconRect.right - Android.dpToSz(12);
        mIconRect.bottom = mIconRect.bottom - Android.dpToSz(12);

        // layout title
        top = (getMeasuredHeight() - getHeightInLayout(mTitleView)) / 2;
        layoutChild(mTitleView, l, top);

        // The divider occupies the last dp of the row and spans from 0 to r.
        int y = getMeasuredHeight() - Android.dpToSz(1);
        mBottomLineViewRect.set(0, y, r, y + Android.dpToSz(1));
    }

    /**
     * requestLayout is needed because the new title text changes the title's measured width.
     */
    public void bind() {
        mTitleView.setNormal();
        mTitleView.setText(getContext().getString(R.string.menu_add_contact));
        mAvatarView.setImageResource(R.drawable.vector_user_plus_outline);
        requestLayout();
    }

    /**
     * Requests a layout while none has yet reported a change, so a draw that comes before layout
     * is skipped instead of painting stale rectangles.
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

        Drawable avaIcon = getContext().getResources().getDrawable(R.drawable.vector_user_plus_outline);

        // The filled circle's diameter is the avatar rectangle's height and it is centred in that
        // rectangle, so it fills the 48dp square; the icon is then drawn over it, tinted by
        // SRC_IN.
        canvas.drawCircle(mAvatarRect.left + mAvatarRect.width() / 2, mAvatarRect.top + mAvatarRect.height() / 2, mAvatarRect.height() / 2, mNewEventsBgPaint);

        if (avaIcon != null) {
            avaIcon.setBounds(mIconRect.left, mIconRect.top, mIconRect.right, mIconRect.bottom);
            avaIcon.setColorFilter(Android.getColor(getContext(), R.color.window_background), PorterDuff.Mode.SRC_IN);
            avaIcon.draw(canvas);
        }

        drawChild(mTitleView, canvas);
        // draw separator line
        mBottomLineViewRect.left = 0;
        canvas.drawLine(mBottomLineViewRect.left, mBottomLineViewRect.top, mBottomLineViewRect.right, mBottomLineViewRect.bottom, mLinePaint);
    }
}

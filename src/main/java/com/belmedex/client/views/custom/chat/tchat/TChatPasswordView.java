/*
 * Draws a stored-password message as a 56dp key icon with a title and description beside it and a
 * small actions glyph at the top right. bind creates both text views anew on each call, then hands
 * them with the record and a wrap width to ChatPasswordUtils.bind, which fills them. Layout sets
 * the icon and actions rectangles first, then centers the two text lines vertically against the
 * icon. A completed press near the actions glyph asks the listener for the password context menu.
 */
package com.belmedex.client.views.custom.chat.tchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatPasswordView;
import com.belmedex.client.views.custom.chat.utils.ChatPasswordUtils;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

class TChatPasswordView extends TChatView implements ChatPasswordView {

    private static final String LOG_TAG = "TChatPasswordView";

    private TextLayoutView mTitleView;

    private TextLayoutView mDescriptionView;

    /**
     * Key icon square, set in onLayout and used both for drawing and to place the text.
     */
    private Rect mIconRect = new Rect();

    /**
     * A 24dp actions square that serves as both the drawn glyph area and the touch target for the
     * context menu.
     */
    private Rect mActionsRect = new Rect();

    /**
     * Set through setActionsVisible; only drawing checks it, and the touch target stays active
     * either way.
     */
    private boolean mIsActionsVisible = true;

    public TChatPasswordView(Context context, boolean isOutgoing, ImageLoader imageLoader) {
        super(context, isOutgoing, imageLoader);
    }


    @Override
    protected void viewPressed(MotionEvent event) {
        super.viewPressed(event);
        // The actions rect is tested with an extra 8dp delta passed to isViewInEventWithDelta, and
        // the menu also needs a live listener target.
        if (event != null && isViewInEventWithDelta(mActionsRect, event, Android.dpToSz(8)) && mListener != null && mListener.get() != null) {
            mListener.get().showPasswordContextMenu(getRecord());
        }
    }

    private void addTitle() {

        mTitleView = new TextLayoutView(getContext());
        mTitleView.setTextSize(Android.sChatMessagesTextSize);

        styleChatTextLayout(mTitleView);
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), Android.dpToSz(8), 0, 0);
        mTitleView.setLayoutParams(params);
    }

    private void addDescription() {

        mDescriptionView = new TextLayoutView(getContext());
        mDescriptionView.setTextSize(Android.sChatMessagesTextSize - 2);

        mDescriptionView.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), Android.dpToSz(8), 0, 0);
        mDescriptionView.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int baseWidth = getBaseWidth();
        int height = getBaseHeight();
        // Horizontal space taken by everything except text: the base width plus the 56dp icon plus
        // 24dp for the actions.
        int textWidth = baseWidth + Android.dpToSz(56) + Android.dpToSz(24);

        measureChildWithMargins(mTitleView, widthMeasureSpec, textWidth, heightMeasureSpec, height);
        measureChildWithMargins(mDescriptionView, widthMeasureSpec, textWidth, heightMeasureSpec, height);

        // Height is fixed at the base height plus the icon size and 4dp, whatever the text
        // measures.
        height += Android.dpToSz(56) + Android.dpToSz(4);

        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(measureWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        mIconRect.set(l + getLRPadding() + getAvatarWidth(),
                getBaseHeight(),
                l + getLRPadding() + getAvatarWidth() + Android.dpToSz(56),
                getBaseHeight() + Android.dpToSz(56));


        // Places the 24dp actions square so its right edge sits 8dp past the right padding line;
        // e.g. r 1080, padding 32 and 1 px per dp gives 1032 to 1056.
        int left = r - getLRPadding() - Android.dpToSz(24) + Android.dpToSz(8);
        int top = getBaseHeight();
        int right = left + Android.dpToSz(24);
        int bottom = top + Android.dpToSz(24);
        mActionsRect.set(left, top, right, bottom);

        // Centers title plus description inside the icon's height; e.g. 20 and 16 px of text
        // beside a 56 px icon start 10 px below the icon top.
        int topOffset = mIconRect.top + (Android.dpToSz(56) - getHeightInLayout(mTitleView) - getHeightInLayout(mDescriptionView)) / 2;

        layoutChild(mTitleView, mIconRect.right, topOffset);
        // The description starts 4dp above the title's bottom in layout, pulling the two lines
        // closer together.
        layoutChild(mDescriptionView, mIconRect.right, getBottomInLayout(mTitleView) - Android.dpToSz(4));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!readyToDraw()) {
            return;
        }
        super.onDraw(canvas);
        drawIcon(canvas, mIconRect, R.drawable.vector_key_outline);
        if (mIsActionsVisible) {
            ChatUtils.drawActions(getContext(), canvas, mActionsRect);
        }
        drawChild(mTitleView, canvas);
        drawChild(mDescriptionView, canvas);
    }

    @Override
    public TextLayoutView getTitleView() {
        return mTitleView;
    }

    @Override
    public void setActionsVisible(boolean isVisible) {
        mIsActionsVisible = isVisible;
    }

    @Override
    public TextLayoutView getDescriptionView() {
        return mDescriptionView;
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        super.setChatViewSelected(selected);
    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean isSelectable, boolean checked,
                     boolean isAnimatePosition, boolean isForwarding, boolean animateDownload,
                     boolean showDate, VHistoryRecord aRecord) {
        // Wrap width is the content width of the chat width minus the icon width in layout, taken
        // before super.bind runs.
        int textOuterWidth = getContentWidth(Android.getChatWidth()) - getIconWidthInLayout();
        super.bind(listener, isSelectable, checked, isAnimatePosition, isForwarding, animateDownload, showDate, aRecord);
        // Both views are rebuilt on every bind, so they are null until the first bind, and
        // measuring, layout and drawing need bind to run first.
        addTitle();
        addDescription();
        ChatPasswordUtils.bind(this, getRecord(), textOuterWidth);
        requestLayout();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}

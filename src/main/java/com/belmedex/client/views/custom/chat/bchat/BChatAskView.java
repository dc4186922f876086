/*
 * Shows an ask message: a 64dp question icon with the question text beside it, a strip of status
 * icons, a horizontal divider, an answer text and three yes / no / don't-know buttons with
 * vertical separators between them. bind works out the text width, runs the base bind, then
 * bindContent creates new question and answer views and hands them to ChatAskUtils along with the
 * three click listeners. onMeasure and onLayout then size and place the children, and onDraw
 * paints the icon, lines and children. Touches arrive through the base class hooks and are routed
 * here to the buttons by performClick or to the question text by onTouchEvent.
 */
package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.UIUtils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatAskView;
import com.belmedex.client.views.custom.chat.utils.ChatAskUtils;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

class BChatAskView extends BChatView implements ChatAskView {

    /**
     * The answer and question views are recreated on every bind and stay null until the first
     * bind; the other children are built once in the constructor.
     */
    private TextLayoutView mAnswerView;
    private TextLayoutView mQuestionView;
    private BChatIconsView mIconsView;
    private TextLayoutView mYesView;
    private TextLayoutView mNoView;
    private TextLayoutView mDontKnowView;
    private Rect mIconRect = new Rect();
    private Rect mLineRect = new Rect();
    private Rect mYesLineRect = new Rect();
    private Rect mNoLineRect = new Rect();
    /**
     * Gap between the lower of the icon and the icons strip and the horizontal divider.
     */
    private final int mLineTopMargin = Android.dpToSz(4);

    /**
     * Also controls whether the vertical separators between buttons are drawn; it is set only by
     * setButtonsVisible.
     */
    private boolean mIsButtonsVisible = true;

    /**
     * Computed in bind before the base bind runs and passed to ChatAskUtils.bind as the width
     * available for text.
     */
    private int mTextOuterWidth = 0;

    public BChatAskView(Context context, boolean isIncoming,
                        ImageLoader imageLoader) {
        super(context, isIncoming, imageLoader);

        mYesView = new TextLayoutView(getContext());
        mYesView.setAlignCenter();
        ChatUtils.initTextLayoutButton(mYesView, R.string.yes);
        UIUtils.setLightBold(mYesView);
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, Android.dpToSz(0), 0, 0);
        mYesView.setLayoutParams(params);

        mNoView = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutButton(mNoView, R.string.no);
        UIUtils.setLightBold(mNoView);
        params = new CustomView.CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, Android.dpToSz(0), 0, 0);
        mNoView.setLayoutParams(params);

        mDontKnowView = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutButton(mDontKnowView, R.string.dontknow);
        UIUtils.setLightBold(mDontKnowView);
        params = new CustomView.CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, Android.dpToSz(0), 0, 0);
        mDontKnowView.setLayoutParams(params);

        mIconsView = new BChatIconsView(context);
        mIconsView.setLayoutParams(new CustomView.CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * True when the touch lands on the answer text or on any of the three buttons; touches on the
     * question text or icon return false.
     */
    @Override
    protected boolean ignoreUpdateBg(MotionEvent event) {
        return isViewInEvent(mAnswerView, event) || isViewInEvent(mYesView, event)
                || isViewInEvent(mNoView, event) || isViewInEvent(mDontKnowView, event);
    }

    /**
     * Checks yes, no, don't-know and then the question text in that order, and only the first hit
     * is handled. result tells the base class whether a child took the press; a null event passes
     * false.
     */
    @Override
    protected void viewPressed(MotionEvent event) {
        boolean result = false;
        if (event != null) {
            if (isViewInEvent(mYesView, event)) {
                mYesView.performClick();
                result = true;
            } else if (isViewInEvent(mNoView, event)) {
                mNoView.performClick();
                result = true;
            } else if (isViewInEvent(mDontKnowView, event)) {
                mDontKnowView.performClick();
                result = true;
            } else if (isViewInEvent(mQuestionView, event)) {
                mQuestionView.onTouchEvent(event);
                result = true;
            }
        }
        super.viewPressed(event, result);
    }

    /**
     * Keeps the base result unless the touch is on the question text, in which case the question
     * view's own onTouchEvent result replaces it.
     */
    @Override
    protected boolean viewBeforePressed(MotionEvent event) {
        boolean result = super.viewBeforePressed(event);
        if (event != null && isViewInEvent(mQuestionView, event)) {
            result = mQuestionView.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Forwards the cancel to the question view wherever the touch is, so a press that began there
     * gets the cancel even after the finger has moved off.
     */
    @Override
    protected void viewBeforePressCancelled(MotionEvent event) {
        super.viewBeforePressCancelled(event);
        if (event != null) {
            mQuestionView.onTouchEvent(event);
        }
    }

    /**
     * Builds a new answer view on each bind, with text two units smaller than chat messages and
     * 8dp above and below.
     */
    private void addAnswerView() {
        mAnswerView = new TextLayoutView(getContext());
        mAnswerView.setTextSize(Android.sChatMessagesTextSize - 2);
        mAnswerView.setBold();

        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, Android.dpToSz(8), 0, Android.dpToSz(8));
        mAnswerView.setLayoutParams(params);
    }

    /**
     * The question view is neither clickable nor long-clickable, so its touches come only from the
     * forwarding in viewPressed and viewBeforePressed.
     */
    private void addQuestionView() {
        mQuestionView = new TextLayoutView(getContext());
        mQuestionView.setTextSize(Android.sChatMessagesTextSize);
        mQuestionView.setLongClickable(false);
        mQuestionView.setClickable(false);
        styleChatTextLayout(mQuestionView);

        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), Android.dpToSz(2), Android.dpToSz(4), Android.dpToSz(4));
        mQuestionView.setLayoutParams(params);
        handleSelfProtocolLinks(mQuestionView);
    }

    /**
     * Each listener reads mListener and getRecord at click time, so after a rebind it acts on the
     * newly bound record.
     */
    private OnClickListener mYesClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatAskUtils.yesClicked(mListener, getRecord());
        }
    };

    private OnClickListener mNoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatAskUtils.noClicked(mListener, getRecord());
        }
    };

    private OnClickListener mDontNoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatAskUtils.dontnoClicked(mListener, getRecord());
        }
    };

    /**
     * w and h count the space already used by padding, base content and nickname.
     * measureChildWithMargins treats them as used space, so the text children are limited to what
     * is left after a further 64dp for the icon. The icons strip is measured with no used space.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getBaseWidth() + getErrorHeight() + mSpaceLR + getLOPadding() + getROPadding();
        int h = getBaseHeight() + mBTBPadding * 2 + getTOPadding() + getBOPadding();
        w += mBLRPadding * 2;
        h += getHeightInLayout(mNickNameTextLayoutView);
        int textWidth = w + Android.dpToSz(64);

        measureChildWithMargins(mIconsView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mQuestionView, widthMeasureSpec, textWidth, heightMeasureSpec, h);
        measureChildWithMargins(mAnswerView, widthMeasureSpec, textWidth, heightMeasureSpec, h);
        measureChildWithMargins(mYesView, widthMeasureSpec, textWidth, heightMeasureSpec, h);
        measureChildWithMargins(mNoView, widthMeasureSpec, textWidth, heightMeasureSpec, h);
        measureChildWithMargins(mDontKnowView, widthMeasureSpec, textWidth, heightMeasureSpec, h);

        // The top block is the taller of the icon and the question plus icons. For example, at 2x
        // density the icon is 128px, so a 150px question with a 30px strip adds 180px.
        h += Math.max(Android.dpToSz(64), getHeightInLayout(mQuestionView) + getHeightInLayout(mIconsView));
        h += mLineWidth + mLineTopMargin;
        h += getHeightInLayout(mAnswerView);
        h += Math.max(Math.max(
                getHeightInLayout(mYesView), getHeightInLayout(mNoView)),
                getHeightInLayout(mDontKnowView)
        );

        // Measured width is always the full width from the spec; only the height depends on
        // content.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Shrinks the bounds by the outer paddings and the avatar width before the base layout
        // runs.
        left += getLOPadding() + getAvatarWidth();
        top += getTOPadding();
        right -= getROPadding();
        bottom -= getBOPadding();

        super.onLayout(changed, left, top, right, bottom);

        // The content width is the largest of: the three button widths summed, three times the
        // don't-know width, 64dp plus the wider of the question and 8dp plus the icons strip, and
        // the nickname width.
        int w = Math.max(Math.max(Math.max(
                getWidthInLayout(mYesView) + getWidthInLayout(mNoView) + getWidthInLayout(mDontKnowView),
                getWidthInLayout(mDontKnowView) * 3),
                Android.dpToSz(64) + Math.max(getWidthInLayout(mQuestionView), Android.dpToSz(8) + getWidthInLayout(mIconsView))),
                getWidthInLayout(mNickNameTextLayoutView));

        // Incoming messages are aligned to the left edge and outgoing ones to the right edge.
        int x = 0;
        if (mIsIncoming) {
            x = left + getPaddingLeft() + mBLRPadding;
        } else {
            x = right - mBLRPadding - w;
        }
        correctNickname(x);
        // Content starts below the base height, top padding, bubble padding and nickname.
        int y = getBaseHeight() + getTOPadding() + mBTBPadding + getHeightInLayout(mNickNameTextLayoutView);

        mIconRect.set(x, y, x + Android.dpToSz(64), y + Android.dpToSz(64));
        // vertically center the question next to the icon when it is shorter than the icon
        if (Android.dpToSz(64) > getHeightInLayout(mQuestionView) + getHeightInLayout(mIconsView)) {
            // For example, with a 128px icon and a question plus strip of 80px, y moves down by
            // 24px.
            y += (Android.dpToSz(64) - getHeightInLayout(mQuestionView) - getHeightInLayout(mIconsView)) / 2;
        }
        layoutChild(mQuestionView, mIconRect.right, y);

        // layoutTime runs here so the strip's bottom is known for the divider below. It runs again
        // after the buttons because it also aligns to the don't-know button's right edge.
        layoutTime();

        // The divider sits below the lower of the icon and the strip, and spans the content width
        // plus the bubble padding on both sides.
        y = Math.max(mIconRect.bottom, getBottomInLayout(mIconsView)) + mLineTopMargin;
        mLineRect.set(x - mBLRPadding, y, x + w + mBLRPadding, y + mLineWidth);

        y = mLineRect.bottom;
        // The answer is centered horizontally and given the same top y as the buttons.
        layoutChild(mAnswerView, x + (w - getWidthInLayout(mAnswerView)) / 2, y);

        // three buttons share the content width equally
        int buttonWidth = w / 3;
        // Each button is centered in its third; for example, with w = 300 each third is 100px, and
        // a 60px yes button starts at x + 20.
        layoutChild(mYesView, x + (buttonWidth - getWidthInLayout(mYesView)) / 2, y, buttonWidth, y + getHeightInLayout(mYesView));
        int noX = x + buttonWidth;
        layoutChild(mNoView, noX + (buttonWidth - getWidthInLayout(mNoView)) / 2, y, buttonWidth, y + getHeightInLayout(mNoView));
        int dontKnowX = x + w * 2 / 3;
        layoutChild(mDontKnowView, dontKnowX + (buttonWidth - getWidthInLayout(mDontKnowView)) / 2, y, buttonWidth, y + getHeightInLayout(mDontKnowView));

        // The separators are vertical lines at the left edges of the no and don't-know thirds.
        // Each runs from the button row's top to the button bottom plus the bubble padding.
        mYesLineRect.set(noX, y, noX + mLineWidth, getBottomInLayout(mYesView) + mBTBPadding);
        mNoLineRect.set(dontKnowX, y, dontKnowX + mLineWidth, getBottomInLayout(mNoView) + mBTBPadding);

        layoutTime();

        // The background spans from the icon's left edge to the rightmost of nickname, answer,
        // don't-know and strip, and down to the lower of don't-know and answer, with padding added
        // on every side.
        right = Math.max(Math.max(Math.max(Math.max(
                0, getRightInLayout(mNickNameTextLayoutView)),
                getRightInLayout(mAnswerView)),
                getRightInLayout(mDontKnowView)),
                getRightInLayout(mIconsView)
        );
        bottom = Math.max(getBottomInLayout(mDontKnowView), getBottomInLayout(mAnswerView));
        setBgBounds(mIconRect.left - mBLRPadding + getBgLeftAdditionalPadding(), getBaseHeight() + getTOPadding() + getBgTopAdditionalPadding(),
                right + mBLRPadding + getBgRightAdditionalPadding(), bottom + mBTBPadding + getBgBottomAdditionalPadding());

        childOnLayoutEnd();
    }

    /**
     * Right-aligns the icons strip with the rightmost of question, don't-know and nickname, but
     * never closer than 8dp to the icon. Its bottom goes to the lower of the icon bottom and the
     * question bottom plus the strip height. For example, with the icon ending at 228 and the
     * question at 200 with a 30px strip, the strip ends at 230.
     */
    private void layoutTime() {
        int x = Math.max(Math.max(getRightInLayout(mQuestionView),
                getRightInLayout(mDontKnowView)), getRightInLayout(mNickNameTextLayoutView)) - getWidthInLayout(mIconsView);
        x = Math.max(mIconRect.right + Android.dpToSz(8), x);
        int bottom = mIconRect.bottom > getBottomInLayout(mQuestionView) + getHeightInLayout(mIconsView) ? mIconRect.bottom
                : getBottomInLayout(mQuestionView) + getHeightInLayout(mIconsView);
        layoutChild(mIconsView, x, bottom - getHeightInLayout(mIconsView));
    }

    /**
     * Nothing is drawn until readyToDraw is true. After that the background comes first, then the
     * icon tinted with the icon background color, the divider along its top edge, the separators
     * if buttons are visible, and the children.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        if (!readyToDraw()) return;
        super.onDraw(canvas);
        drawIcon(canvas, mIconRect, getIconBackgroundColor(), R.drawable.vector_ask_question_outline);
        canvas.drawLine(mLineRect.left, mLineRect.top, mLineRect.right, mLineRect.top, mLinePaint);
        if (mIsButtonsVisible) {
            canvas.drawLine(mYesLineRect.left, mYesLineRect.top, mYesLineRect.left, mYesLineRect.bottom, mLinePaint);
            canvas.drawLine(mNoLineRect.left, mNoLineRect.top, mNoLineRect.left, mNoLineRect.bottom, mLinePaint);
        }
        drawChild(mQuestionView, canvas);
        drawChild(mAnswerView, canvas);
        drawChild(mYesView, canvas);
        drawChild(mNoView, canvas);
        drawChild(mDontKnowView, canvas);
        drawChild(mIconsView, canvas);
    }

    @Override
    public TextLayoutView getQuestionLayout() {
        return mQuestionView;
    }

    @Override
    public TextLayoutView getAnswerLayout() {
        return mAnswerView;

    }

    @Override
    public View getYesView() {
        return mYesView;
    }

    @Override
    public View getNoView() {
        return mNoView;
    }

    @Override
    public View getDontKnowNoView() {
        return mDontKnowView;
    }

    /**
     * Hidden buttons become GONE, and the flag also stops the separators being drawn.
     */
    @Override
    public void setButtonsVisible(boolean isVisible) {
        mIsButtonsVisible = isVisible;
        mYesView.setVisibility(isVisible ? VISIBLE : GONE);
        mNoView.setVisibility(isVisible ? VISIBLE : GONE);
        mDontKnowView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    @Override
    public void setChatViewSelected(boolean isSelected) {
        super.setViewSelected(isSelected);
    }

    @Override
    public TextLayoutView getNickNameView() {
        return mNickNameTextLayoutView;
    }

    /**
     * Computes the text width from the chat width minus the icon before the base bind. bindContent
     * then reads the record through getRecord, and requestLayout follows because the question and
     * answer views have just been replaced.
     */
    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean isLastIncoming, boolean isLastInGroup,
                     boolean selectMode, boolean manageMode, boolean interactMode, boolean checked, VHistoryRecord rec) {
        mTextOuterWidth = getContentWidth(Android.getChatWidth()) - getIconWidthInLayout();
        super.bind(listener, isLastIncoming, isLastInGroup, selectMode, manageMode, interactMode, checked, rec);
        bindContent();
        requestLayout();
    }

    /**
     * Replaces the answer and question views, binds the icons strip with its edited marker hidden,
     * and then lets ChatAskUtils fill the texts and attach the three click listeners.
     */
    protected void bindContent() {
        addAnswerView();
        addQuestionView();
        mIconsView.bind(getRecord());
        mIconsView.hideEdited();
        ChatAskUtils.bind(this, getRecord(), mTextOuterWidth, mYesClickListener, mNoClickListener, mDontNoClickListener);
    }
}

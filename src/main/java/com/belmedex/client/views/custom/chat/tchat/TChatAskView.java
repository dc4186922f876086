/*
 * Shows a chat bubble for a question: a 56dp icon, the question text to its right, and below it a
 * row of yes, no and don't-know outline buttons, with an answer label placed at the same spot as
 * the first button. bind works out the text width, runs the base bind, builds fresh question and
 * answer views, then hands everything plus the three click listeners to ChatAskUtils.bind. The
 * children are measured, laid out and drawn by hand, and taps are routed to them by hit-testing.
 * The question and answer views exist only after bind, so bind must run before measuring, layout,
 * drawing or touch handling.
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
import com.belmedex.client.views.custom.chat.ChatAskView;
import com.belmedex.client.views.custom.chat.utils.ChatAskUtils;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

class TChatAskView extends TChatView implements ChatAskView {

    private TextLayoutView mQuestionView;
    private TextLayoutView mAnswerView;

    private TextLayoutView mYesView;
    private TextLayoutView mNoView;
    private TextLayoutView mDontKnowView;

    private Rect mIconRect = new Rect();

    private int mTextOuterWidth = 0;

    /**
     * getRecord() is read when the click happens, so the listener reports whichever record was
     * bound last and needs no rebuilding on rebind.
     */
    private View.OnClickListener mYesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ChatAskUtils.yesClicked(mListener, getRecord());
        }
    };

    private View.OnClickListener mNoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ChatAskUtils.noClicked(mListener, getRecord());
        }
    };

    private View.OnClickListener mDontNoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ChatAskUtils.dontnoClicked(mListener, getRecord());
        }
    };

    /**
     * The three buttons are built once and reused across binds. Only the first has no left margin,
     * and the other two take 8dp, which spaces the row once onLayout chains them left to right.
     */
    public TChatAskView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        super(context, isIncoming, imageLoader);
        mYesView = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutOutlineButtonBChat(mYesView, R.string.yes);
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        mYesView.setLayoutParams(params);

        mNoView = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutOutlineButtonBChat(mNoView, R.string.no);
        params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), 0, 0, 0);
        mNoView.setLayoutParams(params);

        mDontKnowView = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutOutlineButtonBChat(mDontKnowView, R.string.dontknow);
        params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), 0, 0, 0);
        mDontKnowView.setLayoutParams(params);

    }

    /**
     * Each call makes a new question view and drops the one from the last bind. It gets an 8dp
     * right padding plus margins of 8dp left, 4dp top, 8dp right and 8dp bottom.
     */
    private void addQuestionView() {
        mQuestionView = new TextLayoutView(getContext());
        int padding = Android.dpToSz(8);
        mQuestionView.setPadding(0, 0, padding, 0);
        mQuestionView.setTextSize(Android.sChatMessagesTextSize);
        styleChatTextLayout(mQuestionView);

        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), Android.dpToSz(4), Android.dpToSz(8), Android.dpToSz(8));
        mQuestionView.setLayoutParams(params);
        handleSelfProtocolLinks(mQuestionView);
    }

    /**
     * Like the question view, this is rebuilt on every bind. It is bold and has only an 8dp bottom
     * margin, so it sits flush with the left edge of the question.
     */
    private void addAnswerView() {
        mAnswerView = new TextLayoutView(getContext());
        int padding = Android.dpToSz(8);
        mAnswerView.setPadding(0, 0, padding, 0);
        mAnswerView.setTextSize(Android.sChatMessagesTextSize);
        mAnswerView.setBold();


        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(0), 0, 0, Android.dpToSz(8));
        mAnswerView.setLayoutParams(params);
    }

    /**
     * The hit tests run in a fixed order and only the first match acts, so a tap inside a button
     * never reaches the question view. The question view gets the raw event, which lets its own
     * touch handling deal with links in the text.
     */
    @Override
    protected void viewPressed(MotionEvent event) {
        super.viewPressed(event);
        if (event != null) {
            if (isViewInEvent(mYesView, event)) {
                mYesView.performClick();
            } else if (isViewInEvent(mNoView, event)) {
                mNoView.performClick();
            } else if (isViewInEvent(mDontKnowView, event)) {
                mDontKnowView.performClick();
            } else if (isViewInEvent(mQuestionView, event)) {
                mQuestionView.onTouchEvent(event);
            }
        }
        invalidate();
    }

    /**
     * The question view's touch result replaces the base result only when the event lands inside
     * it. Otherwise the base press decision is returned unchanged.
     */
    @Override
    protected boolean viewBeforePressed(MotionEvent event) {
        boolean press = super.viewBeforePressed(event);
        if (event != null) {
            if (isViewInEvent(mQuestionView, event)) {
                press = mQuestionView.onTouchEvent(event);
            }
        }
        invalidate();
        return press;
    }

    /**
     * The cancel goes to the question view wherever the event lies, so it reaches the same view
     * that may have taken the earlier press.
     */
    @Override
    protected void viewBeforePressCancelled(MotionEvent event) {
        super.viewBeforePressCancelled(event);
        if (event != null) {
            mQuestionView.onTouchEvent(event);
        }
        invalidate();
    }

    // #measurements
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getBaseWidth();
        int height = getBaseHeight();
        // The icon column is 56dp wide, so it is counted as used width and the children are
        // measured only against the space to its right.
        width += Android.dpToSz(56);
        measureChildWithMargins(mQuestionView, widthMeasureSpec, width, heightMeasureSpec, height);
        measureChildWithMargins(mAnswerView, widthMeasureSpec, width, heightMeasureSpec, height);

        measureChildWithMargins(mYesView, widthMeasureSpec, width, heightMeasureSpec, height);
        measureChildWithMargins(mNoView, widthMeasureSpec, width, heightMeasureSpec, height);
        measureChildWithMargins(mDontKnowView, widthMeasureSpec, width, heightMeasureSpec, height);

        // The question row is at least 56dp tall, matching the icon. For example, with 56dp =
        // 112px and a 40px question, it adds 112px. The row below adds only the tallest of the
        // three buttons and the answer, because they share one line. The measured width always
        // takes the size from the spec.
        height += Math.max(Android.dpToSz(56), getHeightInLayout(mQuestionView));
        height += Math.max(Math.max(getHeightInLayout(mYesView), getHeightInLayout(mNoView)),
                Math.max(getHeightInLayout(mAnswerView), getHeightInLayout(mDontKnowView)));

        height += getPaddingBottom();
        height += Android.dpToSz(4);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The icon rectangle is a 56dp square that starts right after the padding and avatar, at
        // the base content height.
        mIconRect.set(l + getLRPadding() + getAvatarWidth(), getBaseHeight(),
                l + getLRPadding() + getAvatarWidth() + Android.dpToSz(56), getBaseHeight() + Android.dpToSz(56));

        int top = getBaseHeight();
        // A question shorter than the icon is centred on it vertically. For example, with 56dp =
        // 112px and an 80px question, top moves down (112 - 80) / 2 = 16px.
        if (getHeightInLayout(mQuestionView) < Android.dpToSz(56)) {
            top += (Android.dpToSz(56) - getHeightInLayout(mQuestionView)) / 2;
        }

        layoutChild(mQuestionView, l + getLRPadding() + Android.dpToSz(56) + getAvatarWidth(), top);

        // top is reset so the second row starts below the taller of the icon and the question, the
        // same amount onMeasure added.
        top = getBaseHeight();
        top += Math.max(Android.dpToSz(56), getHeightInLayout(mQuestionView));

        // No and don't-know start where the previous button ends and reuse the yes button's top,
        // which keeps all three on one line.
        layoutChild(mYesView, getLeft(mQuestionView), top);
        layoutChild(mNoView, getRightInLayout(mYesView), getTop(mYesView));
        layoutChild(mDontKnowView, getRightInLayout(mNoView), getTop(mYesView));
        // The answer takes the same left and top as the yes button, so the two overlap.
        // setButtonsVisible decides whether the buttons take up that spot.
        layoutChild(mAnswerView, getLeft(mQuestionView), top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn, not even the base bubble, until readyToDraw allows it.
        if (!readyToDraw())
            return;
        super.onDraw(canvas);
        drawIcon(canvas, mIconRect, R.drawable.vector_ask_question_outline);
        drawChild(mQuestionView, canvas);
        drawChild(mAnswerView, canvas);

        drawChild(mYesView, canvas);
        drawChild(mNoView, canvas);
        drawChild(mDontKnowView, canvas);
    }

    // #getters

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


    // #setters

    @Override
    public void setButtonsVisible(boolean visible) {
        // GONE rather than INVISIBLE, and all three buttons are always switched together.
        mYesView.setVisibility(visible ? View.VISIBLE : View.GONE);
        mNoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        mDontKnowView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        super.setChatViewSelected(selected);
    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean showAvatar, boolean showName,
                     boolean showTime, boolean isOutgoing, boolean read, boolean editingAllowed, VHistoryRecord record) {
        // The width is computed before bindContent, because ChatAskUtils.bind receives it. It is
        // the content width for the chat width, minus the icon's width.
        mTextOuterWidth = getContentWidth(Android.getChatWidth()) - getIconWidthInLayout();
        super.bind(listener, showAvatar, showName, showTime, isOutgoing, read, editingAllowed, record);
        bindContent();
        requestLayout();
    }

    private void bindContent() {
        // The answer and question views are recreated before ChatAskUtils.bind, so it always fills
        // and wires the views belonging to this record.
        addAnswerView();
        addQuestionView();
        ChatAskUtils.bind(this, getRecord(), mTextOuterWidth, mYesClickListener, mNoClickListener, mDontNoClickListener);
    }
}

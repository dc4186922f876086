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
import com.belmedex.client.views.custom.chat.ChatAuthView;
import com.belmedex.client.views.custom.chat.utils.ChatAuthUtils;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

/**
 * Chat row for an authorization request: title and message beside a 56dp icon, then a two-by-two
 * grid of Accept / Decline above Ignore / Black list.
 */
class TChatAuthView extends TChatView implements ChatAuthView {


    private TextLayoutView mAuthAccept;
    private TextLayoutView mAuthIgnore;
    private TextLayoutView mAuthDecline;
    private TextLayoutView mAuthBlacklist;

    private TextLayoutView mAuthTitle;
    private TextLayoutView mAuthMsg;

    private Rect mIconRect = new Rect();

    private int mTextOuterWidth = 0;

    /**
     * Each listener reads getRecord() when clicked, so a reused row acts on the record bound last.
     */
    private View.OnClickListener mAcceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatAuthUtils.acceptClicked(mListener, getRecord());
        }
    };

    private View.OnClickListener mDeclineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatAuthUtils.declineClicked(mListener, getRecord());
        }
    };

    private View.OnClickListener mIgnoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatAuthUtils.ignoreClicked(mListener, getRecord());
        }
    };

    private View.OnClickListener mBlackListListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatAuthUtils.blacklistClicked(mListener, getRecord());
        }
    };


    /**
     * Accept and Ignore start a row and have no left margin; Decline and Black list get 8dp. Black
     * list also gets an 8dp bottom margin.
     */
    private void init() {
        mAuthAccept = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutOutlineButtonBChat(mAuthAccept, R.string.accept);
        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        mAuthAccept.setLayoutParams(params);

        mAuthDecline = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutOutlineButtonBChat(mAuthDecline, R.string.decline);
        params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), 0, 0, 0);
        mAuthDecline.setLayoutParams(params);

        mAuthIgnore = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutOutlineButtonBChat(mAuthIgnore, R.string.ignore);
        params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        mAuthIgnore.setLayoutParams(params);

        mAuthBlacklist = new TextLayoutView(getContext());
        ChatUtils.initTextLayoutOutlineButtonBChat(mAuthBlacklist, R.string.black_list);
        params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), 0, 0, Android.dpToSz(8));
        mAuthBlacklist.setLayoutParams(params);
    }

    public TChatAuthView(Context context, boolean isIncoming, ImageLoader imageLoader) {
        super(context, isIncoming, imageLoader);
        init();
    }

    private void addAuthTitle() {
        mAuthTitle = new TextLayoutView(getContext());
        int padding = Android.dpToSz(8);
        mAuthTitle.setPadding(0, 0, padding, 0);
        mAuthTitle.setTextSize(Android.sChatMessagesTextSize);
        styleChatTextLayout(mAuthTitle);

        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), Android.dpToSz(0), Android.dpToSz(8), 0);
        mAuthTitle.setLayoutParams(params);
    }

    /**
     * Only the four buttons react to a tap. If hit areas overlap, the first match in Accept,
     * Decline, Ignore, Black list order wins.
     */
    @Override
    protected void viewPressed(MotionEvent event) {
        super.viewPressed(event);
        if (event != null) {
            if (isViewInEvent(mAuthAccept, event)) {
                mAuthAccept.performClick();
            } else if (isViewInEvent(mAuthDecline, event)) {
                mAuthDecline.performClick();
            } else if (isViewInEvent(mAuthIgnore, event)) {
                mAuthIgnore.performClick();
            } else if (isViewInEvent(mAuthBlacklist, event)) {
                mAuthBlacklist.performClick();
            }
        }
    }

    private void addAuthMsg() {
        mAuthMsg = new TextLayoutView(getContext());
        int padding = Android.dpToSz(8);
        mAuthMsg.setPadding(0, 0, padding, 0);
        mAuthMsg.setTextSize(Android.sChatMessagesTextSize);
        styleChatTextLayout(mAuthMsg);


        CustomView.CoordinateLayoutParams params = new CustomView.CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Android.dpToSz(8), 0, 0, Android.dpToSz(8));
        mAuthMsg.setLayoutParams(params);
    }


    // #measurements
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getBaseWidth();
        int height = getBaseHeight();
        width += Android.dpToSz(56);

        measureChildWithMargins(mAuthTitle, widthMeasureSpec, width, heightMeasureSpec, height);
        measureChildWithMargins(mAuthMsg, widthMeasureSpec, width, heightMeasureSpec, height);

        measureChildWithMargins(mAuthAccept, widthMeasureSpec, width, heightMeasureSpec, height);
        measureChildWithMargins(mAuthIgnore, widthMeasureSpec, width, heightMeasureSpec, height);
        measureChildWithMargins(mAuthDecline, widthMeasureSpec, width, heightMeasureSpec, height);
        measureChildWithMargins(mAuthBlacklist, widthMeasureSpec, width, heightMeasureSpec, height);

        height = getBaseHeight();
        // Title and message stack, and the pair is never shorter than the icon. Each button row
        // then adds the taller of its two buttons.
        height += Math.max(Android.dpToSz(56), getHeightInLayout(mAuthTitle) + getHeightInLayout(mAuthMsg));
        height += Math.max(getHeightInLayout(mAuthAccept), getHeightInLayout(mAuthDecline));
        height += Math.max(getHeightInLayout(mAuthIgnore), getHeightInLayout(mAuthBlacklist));
        height += getPaddingBottom();
        height += Android.dpToSz(4);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int padding = Android.dpToSz(8);

        mIconRect.set(l + getLRPadding() + getAvatarWidth(), getBaseHeight(),
                l + getLRPadding() + getAvatarWidth() + Android.dpToSz(56), getBaseHeight() + Android.dpToSz(56));

        // A title and message pair shorter than 56dp moves the title down by half the gap.
        // Example: a 40dp pair gives an offset of 8dp.
        int top = mIconRect.top;
        int h = getHeightInLayout(mAuthTitle) + getHeightInLayout(mAuthMsg);

        if (Android.dpToSz(56) > h) {
            top += (Android.dpToSz(56) - getHeightInLayout(mAuthTitle) - getHeightInLayout(mAuthMsg)) / 2;
        }

        layoutChild(mAuthTitle, getLRPadding() + l + Android.dpToSz(56) + getAvatarWidth(), top);


        layoutChild(mAuthMsg, getLRPadding() + l + Android.dpToSz(56) + getAvatarWidth(),
                getBaseHeight() + getHeightInLayout(mAuthTitle));

        int left = getLRPadding() + l + Android.dpToSz(56) + getAvatarWidth();
        top = getBaseHeight();
        top += Math.max(Android.dpToSz(56), getHeightInLayout(mAuthTitle) + getHeightInLayout(mAuthMsg));

        // Width left for the button grid: the row width minus the left and right padding on both
        // sides, the icon column, and 8dp on each side. Example: with 400px, 16px padding, 56px
        // icon and 8px pad, w = 400 - 32 - 56 - 16 = 296, so each button is 148px.
        int w = ((r - getLRPadding()) - l - getLRPadding() - Android.dpToSz(56)) - padding * 2;


        // The grid uses explicit bounds, so each button fills exactly half of w whatever width it
        // measured. Height still comes from its measured height.
        layoutChild(mAuthAccept, left + padding, top, left + padding + w / 2,
                top + mAuthAccept.getMeasuredHeight());
        layoutChild(mAuthDecline, left + padding + w / 2, top, left + padding + w,
                top + mAuthDecline.getMeasuredHeight());

        // The second row starts below the first row, plus an 8dp gap.
        top = getBaseHeight();
        top += Math.max(Android.dpToSz(56), getHeightInLayout(mAuthTitle) + getHeightInLayout(mAuthMsg));
        top += Math.max(getHeightInLayout(mAuthAccept), getHeightInLayout(mAuthDecline));
        top += padding;

        layoutChild(mAuthIgnore, left + padding, top, left + padding + w / 2,
                top + mAuthIgnore.getMeasuredHeight());
        layoutChild(mAuthBlacklist, left + padding + w / 2, top, left + padding + w,
                top + mAuthBlacklist.getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!readyToDraw())
            return;
        super.onDraw(canvas);
        drawIcon(canvas, mIconRect, R.drawable.vector_user_plus_outline);
        drawChild(mAuthTitle, canvas);
        drawChild(mAuthMsg, canvas);
        drawChild(mAuthAccept, canvas);
        drawChild(mAuthDecline, canvas);
        drawChild(mAuthIgnore, canvas);
        drawChild(mAuthBlacklist, canvas);
    }

    // #getters

    @Override
    public void setButtonsVisibility(int visibility) {
        mAuthAccept.setVisibility(visibility);
        mAuthDecline.setVisibility(visibility);
        mAuthIgnore.setVisibility(visibility);
        mAuthBlacklist.setVisibility(visibility);
    }

    @Override
    public TextLayoutView getAuthTitle() {
        return mAuthTitle;
    }

    @Override
    public TextLayoutView getAuthMsg() {
        return mAuthMsg;
    }

    @Override
    public TextLayoutView getAuthAccept() {
        return mAuthAccept;
    }

    @Override
    public TextLayoutView getAuthIgnore() {
        return mAuthIgnore;
    }

    @Override
    public TextLayoutView getAuthDecline() {
        return mAuthDecline;
    }

    @Override
    public TextLayoutView getAuthBlacklist() {
        return mAuthBlacklist;
    }

    @Override
    public void setChatViewSelected(boolean selected) {
        super.setChatViewSelected(selected);
    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean showAvatar, boolean showName,
                     boolean showTime, boolean isOutgoing, boolean read, boolean editingAllowed, final VHistoryRecord record) {
        // Must be set before bindContent(), which hands it to ChatAuthUtils.bind. It is the
        // content width minus the icon column.
        mTextOuterWidth = getContentWidth(Android.getChatWidth()) - getIconWidthInLayout();
        super.bind(listener, showAvatar, showName, showTime, isOutgoing, read, editingAllowed, record);
        bindContent();
        requestLayout();
    }

    /**
     * Title and message views are recreated on every bind, before ChatAuthUtils.bind fills them
     * through the getters.
     */
    protected void bindContent() {
        addAuthMsg();
        addAuthTitle();

        ChatAuthUtils.bind(getContext(), this, getRecord(), mTextOuterWidth, mAcceptListener,
                mDeclineListener, mIgnoreListener, mBlackListListener);
    }
}

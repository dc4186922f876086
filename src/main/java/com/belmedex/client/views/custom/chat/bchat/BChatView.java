/*
 * Abstract base for one chat history row, drawn as a custom view that holds an optional avatar, a
 * date header, a sender nickname, an error line with request-authorisation and retry buttons, and
 * a message bubble background. bind() takes a history record and display flags, sets direction and
 * grouping, creates the nickname, date and error child views as needed, and hands nickname and
 * avatar filling to ChatUtils. The touch listener toggles a pressed state that swaps the bubble
 * drawable, and on ACTION_UP calls the abstract viewPressed. Subclasses can route that through
 * viewPressed(event, flag) to send avatar, authorisation, retry or record clicks to the weakly
 * held listener. Bubble bounds come from setBgBounds, and childOnLayoutEnd places the error views
 * under mBgRect.bottom, so the bubble must be laid out before it runs.
 */
package com.belmedex.client.views.custom.chat.bchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.CallSuper;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VErrorCode;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.theme.Theme;
import com.belmedex.client.utils.DateUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.cache.ChatResources;
import com.belmedex.client.utils.cache.Drawables;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.RoundedRectImageView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

import java.lang.ref.WeakReference;

public abstract class BChatView extends CustomView {
    protected static final boolean D = false;
    /**
     * Icon tile side in dp, read by getIconWidthInLayout.
     */
    protected static final int ITEM_WITH_ICON_SIZE = 64;
    /**
     * Inset in dp on every side of the glyph inside an icon tile in drawIcon; a 64dp tile leaves
     * 64 - 2*20 = 24dp for the glyph.
     */
    protected static final int ITEM_WITH_ICON_PADDING = 20;


    /**
     * Set by setIsIncoming; picks the bubble drawable family, the bubble offsets, whether an
     * avatar column is reserved, and whether the nickname and avatar may show.
     */
    protected boolean mIsIncoming;
    /**
     * When true, onDraw paints the selection overlay and viewPressed no longer reports plain
     * record clicks.
     */
    protected boolean mIsSelected = false;

    protected ImageLoader mChatAvatarLoader;

    /**
     * Weak so this row does not keep the listener alive; every callback checks both the reference
     * and get() and silently drops the event if either is null.
     */
    protected WeakReference<ContactPageAdapter.ContactPageAdapterListener> mListener;

    protected TextLayoutView mNickNameTextLayoutView;
    protected TextLayoutView mDateView;
    protected TextLayoutView mErrorView;
    protected TextLayoutView mRequestAuthorisationView;
    protected TextLayoutView mRetryView;
    protected ImageView mAvatarView;
    protected int mLeftRightPadding;
    protected int mBLRPadding;
    protected int mBTBPadding;
    /**
     * Chat width minus mSpaceLR, computed once in init; getNicknameWidth derives from it.
     */
    protected int mMaxWidth;
    /**
     * Horizontal gap kept free beside a bubble, from getSpaceLR in init.
     */
    protected int mSpaceLR;
    /**
     * Line thickness of 0.8dp rounded to whole pixels: density 2 gives (int)(1.6 + 0.5) = 2,
     * density 1 gives (int)1.3 = 1.
     */
    protected int mLineWidth;
    protected Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Gap above a row that starts a new sender group (4dp); rows in the same group use the 1dp
     * value below, chosen by getTOPadding.
     */
    private int mTOPadding;
    private int mTOPaddingSameGroup;

    /**
     * Full-width tint drawn over the row while mIsSelected is true.
     */
    protected ColorDrawable mSelectableBgView;

    protected boolean mShowLogins;
    protected boolean mWithNames = false;
    protected boolean mUseAvatars;
    protected boolean mIsAllHistory;
    protected int mBgViewAdditionalPadding;

    /**
     * Becomes true on the first onLayout with changed set and is never reset; readyToDraw relies
     * on it.
     */
    private boolean mAfterLayout = false;

    private boolean mIsSameGroup;

    protected Rect mBgRect = new Rect();

    /**
     * Pressed state from the touch listener; getBgResId gives it the highest priority.
     */
    private boolean mIsPressed = false;

    /**
     * Reset to false at the start of every bind and set again only when the record carries a
     * describable error.
     */
    private boolean mWithError = false;
    /**
     * Band behind the error views, filled in childOnLayoutEnd; its colour is mPaint, set in
     * addError.
     */
    private Rect mErrorBgRect = new Rect();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);



    /**
     * The parameter shadows the field of the same name; it must be stored before init() runs
     * because init decides from it whether to build the avatar view.
     */
    public BChatView(Context context, boolean mUseAvatars, ImageLoader avatarLoader) {
        super(context);
        mLineWidth = (int) (0.8 * Android.sDensity + 0.5);
        mLinePaint.setColor(Android.getColor(getContext(), R.color.tint_757575_35));
        mLinePaint.setStrokeWidth(mLineWidth);
        this.mUseAvatars = mUseAvatars;
        mChatAvatarLoader = avatarLoader;
        init();

        // Selection colour is built after init; it is used only in onDraw.
        mSelectableBgView = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.chat_selected));
    }

    /**
     * Switches horizontal padding between mLeftRightPadding and 0 while always keeping 2dp top and
     * bottom.
     */
    public void setLRPaddingsEnabled(boolean enabled) {
        setPadding(
                enabled ? mLeftRightPadding : 0,
                Android.dpToSz(2),
                enabled ? mLeftRightPadding : 0,
                Android.dpToSz(2));
    }

    /**
     * Dark theme gets a light typeface and bright text, light theme only the primary colour;
     * styleChatTextLayout2 below does the same but leaves light-theme text untouched.
     */
    protected void styleChatTextLayout(TextLayoutView bodyTextLayout) {
        if (Android.sIsDarkTheme) {
            bodyTextLayout.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            bodyTextLayout.setTextColor(Android.getColor(getContext(), R.color.text_color_primary_bright));
        } else {
            bodyTextLayout.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
        }
    }

    /**
     * Forwards both in-app protocol links and ordinary links from the text to the row listener,
     * ignoring them once the listener is gone.
     */
    protected void handleSelfProtocolLinks(TextLayoutView textLayoutView) {
        textLayoutView.setListener(new TextLayoutView.OnTextLayoutViewListener() {
            @Override
            public void handleSelfProtocolLink(String link) {
                if (mListener != null && mListener.get() != null) {
                    mListener.get().handleSelfProtocolLink(link);
                }
            }

            @Override
            public void handleLink(String link) {
                if (mListener != null && mListener.get() != null) {
                    mListener.get().handleLink(link);
                }
            }
        });
    }

    protected void styleChatTextLayout2(TextLayoutView bodyTextLayout) {
        if (Android.sIsDarkTheme) {
            bodyTextLayout.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            bodyTextLayout.setTextColor(Android.getColor(getContext(), R.color.text_color_primary_bright));
        }
    }

    /**
     * With avatars the left padding is 4dp smaller, matching the avatar's left margin set in init;
     * on a phone 12dp becomes 8dp.
     */
    public int getLOPadding() {
        return mLeftRightPadding - (mUseAvatars ? Android.dpToSz(4) : 0);
    }

    public int getROPadding() {
        return mLeftRightPadding;
    }

    /**
     * Rows continuing the same sender group sit 1dp below the previous row, others 4dp.
     */
    protected int getTOPadding() {
        return mIsSameGroup ? mTOPaddingSameGroup : mTOPadding;
    }

    protected int getBOPadding() {
        return Android.dpToSz(2);
    }



    private void init() {

        mTOPadding = Android.dpToSz(4);
        mTOPaddingSameGroup = Android.dpToSz(1);

        mBLRPadding = Android.dpToSz(4);
        mBTBPadding = Android.dpToSz(4);

        // Computed from the full chat width; mMaxWidth is the rest, so the two always add up to
        // the chat width.
        mSpaceLR = getSpaceLR(Android.getChatWidth());
        mMaxWidth = Android.getChatWidth() - mSpaceLR;

        // Tablets get 16dp of side padding, other devices 12dp.
        mLeftRightPadding = Android.dpToSz(VEnvironment.isTablet() ? 16 : 12);

        mBgViewAdditionalPadding = Android.dpToSz(10);

        // Clickable so the view keeps receiving the touch events handled by the listener below.
        setClickable(true);

        if (mUseAvatars) {
            mAvatarView = new RoundedRectImageView(getContext(), false);
            ((RoundedRectImageView) mAvatarView).setCornerRadius(Android.dpToSz(4), false);
            ((RoundedRectImageView) mAvatarView).setListener(new ListenerForNonViewGroup() {
                @Override
                public void invalidate() {
                    invalidateView(mAvatarView);
                }
            });
            mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            CoordinateLayoutParams lp = new CoordinateLayoutParams(Android.sChatAvatarSize, Android.sChatAvatarSize);
            // Left margin equals getLOPadding when avatars are on, so the avatar lines up with the
            // row's left padding.
            lp.setMargins(mLeftRightPadding - Android.dpToSz(4), 0, 0, 0);
            mAvatarView.setLayoutParams(lp);
            // hidden until bind() decides whether to show it
            mAvatarView.setVisibility(GONE);
        }

        // Tracks press feedback and dispatches taps; DOWN, UP and CANCEL return true so the
        // gesture keeps coming here, while MOVE returns false and changes nothing.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean result = false;
                // Local to each event, so a press found on ACTION_DOWN is not remembered for
                // ACTION_UP.
                boolean viewBeforePressed = false;

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // The subclass hook runs first; only if it declines and an error row is
                        // shown are the error text, authorisation and retry views checked. The
                        // inner if has an empty body and is there only for its assignments, which
                        // leave the flag true when the touch lands on any of those views.
                        if(!(viewBeforePressed = viewBeforePressed(event)) && mWithError){
                            if(!(viewBeforePressed = isViewInEvent(mErrorView, event)) && !(viewBeforePressed = isViewInEvent(mRequestAuthorisationView, event))
                                && !(viewBeforePressed = isViewInEvent(mRetryView, event))){
                            }
                        }
                        // A press on a child control clears the bubble highlight instead of
                        // setting it, so only presses on the message itself light the bubble.
                        if(viewBeforePressed) {
                            result = true;
                            updateBackground(false);
                        }
                        else {
                            result = true;
                            // Subclasses can veto the highlight for a given touch through
                            // ignoreUpdateBg.
                            if(!ignoreUpdateBg(event))
                                updateBackground(true);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        break;

                    // The tap is dispatched on release with no check that the finger stayed on the
                    // same spot as on ACTION_DOWN.
                    case MotionEvent.ACTION_UP:
                        result = true;
                        viewPressed(event);
                        updateBackground(false);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        result = true;
                        viewBeforePressCancelled(event);
                        updateBackground(false);
                        break;

                }

                return result;
            }
        });
    }

    /**
     * Hook returning true for touches that should not highlight the bubble.
     */
    protected boolean ignoreUpdateBg(MotionEvent event) {
        return false;
    }

    /**
     * Last event passed to the hooks below, kept for subclasses.
     */
    protected MotionEvent mLastEvent;
    /**
     * Hook for subclasses to claim a touch on ACTION_DOWN; the default records the event and
     * claims nothing.
     */
    protected boolean viewBeforePressed(MotionEvent event) {
        mLastEvent = event;
        return false;
    }

    protected void viewBeforePressCancelled(MotionEvent event) {
        mLastEvent = event;
    }

    /**
     * Called on every ACTION_UP; subclasses decide what the tap means, usually through the
     * two-argument overload.
     */
    protected abstract void viewPressed(MotionEvent event);

    /**
     * Checks targets in a fixed order: avatar, then request-authorisation, then retry, then the
     * body. Each callback also needs a bound record and a live listener. A body tap is dropped
     * when disableRecordClick is set or the row is selected; a null event does nothing.
     */
    protected void viewPressed(MotionEvent event, boolean disableRecordClick) {
        mLastEvent = event;
        if(event != null){
            if(isViewInEvent(mAvatarView, event)){
                if(mListener != null && mListener.get() != null && mRecord != null) {
                    // The avatar click reports the record's creator rather than the record itself.
                    mListener.get().avatarClicked(mRecord.created_by);
                }
            }
            else if(isViewInEvent(mRequestAuthorisationView, event)){
                if(mListener != null && mListener.get() != null && mRecord != null) {
                    mListener.get().requestAuthorisationClicked(mRecord);
                }
            }
            else if(isViewInEvent(mRetryView, event)){
                if(mListener != null && mListener.get() != null && mRecord != null) {
                    mListener.get().resendClicked(mRecord);
                }
            }else {
                if (!disableRecordClick && !mIsSelected){
                    if(mListener != null && mListener.get() != null && mRecord != null) {
                        mListener.get().onRecordClicked(mRecord);
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh nickname view on every call, replacing any earlier one; bind calls it
     * whenever names are shown.
     */
    private void addNickName(){
        mNickNameTextLayoutView = createNickNameTextLayout(getContext());
        mNickNameTextLayoutView.setBold();
    }

    /**
     * Bubble offsets depend on direction: incoming gives -10dp left and +2dp right, outgoing -2dp
     * left and +10dp right.
     */
    protected int getBgLeftAdditionalPadding(){
        return -Android.dpToSz(mIsIncoming ? 10 : 2);
    }

    protected int getBgRightAdditionalPadding(){
        return Android.dpToSz(mIsIncoming ? 2 : 10);
    }

    protected int getBgBottomAdditionalPadding(){
        return Android.dpToSz(2);
    }
    protected int getBgTopAdditionalPadding(){
        return -Android.dpToSz(2);
    }

    public void setViewSelected(boolean selected) {
        mIsSelected = selected;
    }

    /**
     * Height of the date header; the avatar and nickname are laid out below it.
     */
    protected int getBaseHeight(){
        return getHeightInLayout(mDateView);
    }
    /**
     * Error text height plus the taller of the two buttons, because childOnLayoutEnd puts both
     * buttons side by side on one line under the error text.
     */
    protected int getErrorHeight(){
        if(!mWithError)
            return 0;
        else
            return getHeightInLayout(mErrorView) + Math.max(getHeightInLayout(mRequestAuthorisationView), getHeightInLayout(mRetryView));
    }

    /**
     * Only incoming rows reserve an avatar column, and they do so in all-history mode even when
     * avatars are off.
     */
    protected int getAvatarWidth(){
        return (mUseAvatars || mIsAllHistory) && mIsIncoming ? getAvatarWidthValue() : 0;
    }

    /**
     * Side padding plus avatar size; the dpToSz(0) term subtracts nothing.
     */
    protected int getAvatarWidthValue() {
        return mLeftRightPadding - Android.dpToSz(0) + Android.sChatAvatarSize;
    }

    /**
     * Reserves one eighth of the width on phones and one sixth otherwise, but never less than the
     * avatar column plus 8dp. At 1080px on a phone that is 135px; if the avatar column plus 8dp
     * were 180px, 180 would be returned.
     */
    public int getSpaceLR(int maxWidth){
        int requiredSpace = VEnvironment.isPhone() ? (maxWidth/8) : maxWidth/6;
        return requiredSpace < (getAvatarWidthValue() + Android.dpToSz(8)) ? (getAvatarWidthValue() + Android.dpToSz(8)) : requiredSpace;
    }

    /**
     * Width left for message content after the side gap, subclass base width and both paddings;
     * without avatars 4dp is added back.
     */
    public int getContentWidth(int maxWidth) {
        return maxWidth - getSpaceLR(maxWidth) - getBaseWidth() - getLOPadding() - getROPadding() + (mUseAvatars ? 0 : Android.dpToSz(4));
    }

    protected int getBaseWidth() {
        return 0;
    }

    @Override
    @CallSuper
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with no width already used, except the nickname below.
        if(mAvatarView!=null)
            measureChildWithMargins(mAvatarView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        if(mDateView!=null)
            measureChildWithMargins(mDateView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        if(mErrorView!=null)
            measureChildWithMargins(mErrorView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        if(mRequestAuthorisationView!=null)
            measureChildWithMargins(mRequestAuthorisationView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        if(mRetryView!=null)
            measureChildWithMargins(mRetryView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // The nickname is measured as if the side gap, base width and both paddings were already
        // taken, so it cannot span the full row.
        if(mNickNameTextLayoutView!=null)
            measureChildWithMargins(mNickNameTextLayoutView, widthMeasureSpec, (getBaseWidth() + mSpaceLR + getLOPadding() + getROPadding()), heightMeasureSpec, 0);

    }

    @Override
    @CallSuper
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Only marks that a real layout happened; readyToDraw reads this.
        if (changed) {
            mAfterLayout = true;
        }
        // The avatar sits below the date header plus the group-dependent top gap.
        layoutChild(mAvatarView, 0, getBaseHeight() + getTOPadding());

        int paddingTop = getPaddingTop();
        if(mDateView != null) {
            // Centres the date header using r and the right padding: with r = 1080, a 36px padding
            // and a 300px header, x = (36 + 1080 - 300) / 2 = 408.
            layoutChild(mDateView, (getROPadding() + r - getWidthInLayout(mDateView)) / 2, paddingTop);
        }

        // Incoming names start at the left padding plus the bubble padding; outgoing names are
        // right-aligned against the right padding.
        if (getHeightInLayout(mNickNameTextLayoutView) != 0) {
            int left = l + getPaddingLeft() + mBLRPadding;
            if (mRecord != null && !mRecord.incoming) {
                left = r - getPaddingRight() - mBLRPadding - getWidthInLayout(mNickNameTextLayoutView);
            }
            layoutChild(mNickNameTextLayoutView, left, getBaseHeight() + mBTBPadding);
        }
    }

    /**
     * Not called from onLayout here; subclasses call it after setting mBgRect, since the error
     * text is placed at mBgRect.bottom. The band covers everything from below the date header to
     * the bottom, retry is right-aligned, and request-authorisation sits just left of retry.
     */
    protected void childOnLayoutEnd() {
        if(mWithError) {
            mErrorBgRect.set(0, getBaseHeight(),
                    getMeasuredWidth(), getMeasuredHeight());

            layoutChild(mErrorView, getROPadding(), mBgRect.bottom);
            layoutChild(mRetryView, getMeasuredWidth()  - getROPadding() - getWidthInLayout(mRetryView), getBottomInLayout(mErrorView));
            layoutChild(mRequestAuthorisationView, getMeasuredWidth() - getROPadding() - getWidthInLayout(mRetryView) - getWidthInLayout(mRequestAuthorisationView), getBottomInLayout(mErrorView));
        }
    }

    /**
     * Picks one of four bubbles by direction and grouping, then overrides with the selected
     * variant and finally the pressed variant, so pressed wins over selected. The selected variant
     * is only used when the bound record is incoming and flagged select.
     */
    private int getBgResId(){
        int result = mIsIncoming ? (mIsSameGroup ? R.drawable.msg_bubble_incoming_same_group : R.drawable.msg_bubble_incoming) :
                (mIsSameGroup ? R.drawable.msg_bubble_outgoing_same_group : R.drawable.msg_bubble_outgoing);

        if(mRecord != null && mRecord.incoming && mRecord.select){
            result = mIsIncoming ? (mIsSameGroup ? R.drawable.msg_bubble_incoming_same_group_selected : R.drawable.msg_bubble_incoming_selected) :
                    (mIsSameGroup ? R.drawable.msg_bubble_outgoing_same_group_selected : R.drawable.msg_bubble_outgoing_selected);
        }

        if(mIsPressed)
            result =  mIsIncoming ? (mIsSameGroup ? R.drawable.msg_bubble_incoming_same_group_pressed : R.drawable.msg_bubble_incoming_pressed) :
                    (mIsSameGroup ? R.drawable.msg_bubble_outgoing_same_group_pressed : R.drawable.msg_bubble_outgoing_pressed);

        return result;

    }

    /**
     * Bubble bounds used by onDraw, the selection overlay, the error band top and
     * childOnLayoutEnd.
     */
    protected void setBgBounds(int l, int t, int r , int b){
        mBgRect.set(l, t, r, b);
    }

    /**
     * Paint order: error band, bubble, selection tint over the bubble, then the child views, so
     * text stays above both backgrounds.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if(mWithError){
            // The band starts one top gap above the bubble and stops 2dp short of the bottom so it
            // lines up with the row gaps.
            canvas.drawRect(mErrorBgRect.left, mBgRect.top - getTOPadding(),
                            mErrorBgRect.right, mErrorBgRect.bottom - getBOPadding(), mPaint);
        }

        // A zero-width rectangle means bubble bounds were never set, so neither bubble nor
        // selection tint is drawn.
        if(mBgRect.width() != 0) {
            Drawable bgResId = ChatResources.getDrawable(getBgResId());
            if (bgResId != null) {
                bgResId.setBounds(mBgRect);
                bgResId.draw(canvas);
            }
        }

        if(mIsSelected) {
            if(mBgRect.width() != 0) {
                mSelectableBgView.setBounds(0, mBgRect.top - getTOPadding(), getMeasuredWidth(), mBgRect.bottom + getBOPadding());
                mSelectableBgView.draw(canvas);
            }
        }

        drawChild(mAvatarView, canvas);

        if (mDateView != null) {
            // The date background's bounds are reset to the header's current size on every draw,
            // so it follows size changes.
            Drawable backgroundDrawable = ChatResources.getDrawable(R.drawable.item_history_date_background);
            backgroundDrawable.setBounds(0, 0, mDateView.getWidth(), mDateView.getHeight());
            mDateView.setBackgroundDrawable(backgroundDrawable);
            drawChild(mDateView, canvas);
        }

        drawChild(mNickNameTextLayoutView, canvas);
        if(mWithError) {
            drawChild(mErrorView, canvas);
            drawChild(mRequestAuthorisationView, canvas);
            drawChild(mRetryView, canvas);
        }
    }

    /**
     * Before the first changed layout it asks for a layout and returns the flag, which stays false
     * unless a layout pass has set it in the meantime.
     */
    protected boolean readyToDraw(){
        if (!mAfterLayout) {
            requestLayout();
            return mAfterLayout;
        } else {
            return true;
        }
    }

    /**
     * Only ever moves the nickname left, to the given x, and only when it currently starts to the
     * right of it.
     */
    protected void correctNickname(int fileNameBounds) {
        if (mNickNameTextLayoutView != null && getLeft(mNickNameTextLayoutView) > fileNameBounds) {
            layoutChild(mNickNameTextLayoutView, fileNameBounds, getBaseHeight()+ mBTBPadding);
        }
    }

    public void setDateViewVisible(boolean visible){
        if(mDateView != null)
            mDateView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Nickname and avatar only show on incoming rows; the avatar additionally needs avatars
     * enabled.
     */
    public void setTitleViewVisible(boolean visible){
        if(mNickNameTextLayoutView != null)
            mNickNameTextLayoutView.setVisibility(visible && mIsIncoming ? VISIBLE : GONE);
        if(mAvatarView != null)
            mAvatarView.setVisibility(mUseAvatars && visible && mIsIncoming ? VISIBLE : GONE);
    }

    public void hideBase() {
        setTitleViewVisible(false);
        setDateViewVisible(false);
    }

    public void showBase() {
        setTitleViewVisible(true);
        setDateViewVisible(true);
    }

    protected int getActionsWidth() {
        return Android.dpToSz(40);
    }

    /**
     * Nickname text is 2 units smaller than message text and bold light, with 6dp left and 8dp
     * right padding.
     */
    protected TextLayoutView createNickNameTextLayout(Context context) {
        TextLayoutView view = new TextLayoutView(context);
        view.setPadding(Android.dpToSz(6), Android.dpToSz(4), Android.dpToSz(8), Android.dpToSz(0));
        view.setTextSize(Android.sChatMessagesTextSize - 2);
        view.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        view.setLayoutParams(new CoordinateLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Also clears any pressed state and redraws, so a reused row never keeps a stale highlight.
     */
    public void setIsIncoming(boolean isIncoming, boolean fromSelfGroup){
        mIsIncoming = isIncoming;
        mIsSameGroup = fromSelfGroup;
        updateBackground(false);
    }

    /**
     * Keeps the hue of color, forces saturation to 0.68 and uses factor as lightness in the 0..1
     * range; darker does the same with saturation 0.24. A factor of 0.9 gives a pale tint of the
     * same hue.
     */
    public static int lighter(int color, float factor) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[1] = 0.68f;
        hsl[2] = factor;
        return ColorUtils.HSLToColor(hsl);
    }

    public static int darker(int color, float factor) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[1] = 0.24f;
        hsl[2] = factor;
        return ColorUtils.HSLToColor(hsl);
    }


    /**
     * Only stores the flag and invalidates; getBgResId turns it into a drawable on the next draw.
     */
    private void updateBackground(boolean isPressed) {
            mIsPressed = isPressed;
            invalidate();
    }

    protected TextLayoutView createTitleTextLayout(){
        TextLayoutView view = new TextLayoutView(getContext());
        view.setPadding(0, 0, 0, 0);
        view.setTextSize(Android.sChatMessagesTextSize);
        CoordinateLayoutParams layoutParams = new CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Android.dpToSz(8), Android.dpToSz(0), Android.dpToSz(8), 0);
        view.setLayoutParams(layoutParams);
        return view;
    }

    /**
     * Secondary-coloured text 2 units smaller than message text, with 8dp side margins and a 2dp
     * top margin.
     */
    protected TextLayoutView createDetailsTextLayout(){
        TextLayoutView textView = new TextLayoutView(getContext());
        textView.setPadding(0, 0, 0, 0);
        textView.setTextSize(Android.sChatMessagesTextSize - 2);
        textView.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        CoordinateLayoutParams layoutParams = new CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(Android.dpToSz(8), Android.dpToSz(2), Android.dpToSz(8), 0);
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * True once addDate has run; bind then keeps updating the header even when no date is
     * requested.
     */
    protected boolean isHeaderCreated(){
        return mDateView != null;
    }

    /**
     * Creates a new date view on every call, replacing the earlier one; text uses the window
     * background colour over the date background.
     */
    public void addDate(){
        mDateView = new TextLayoutView(getContext());
        mDateView.setBackgroundDrawable(ChatResources.getDrawable(R.drawable.item_history_date_background));
        int hPadding = Android.dpToSz(8);
        int vPadding = Android.dpToSz(4);
        mDateView.setPadding(hPadding, vPadding, hPadding, vPadding);
        mDateView.setTextColor(Android.getColor(getContext(), R.color.window_background));
        mDateView.setTextSize(Android.sChatMessagesTextSize - 2);
        CoordinateLayoutParams layoutParams = new CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, Android.dpToSz(8), 0, Android.dpToSz(8));
        mDateView.setLayoutParams(layoutParams);
    }

    public void addError(int errorResId, boolean withAuth) {
        // Once all three error views exist they are reused across rebinds, with the text and
        // button visibility updated for the new errorResId and withAuth.
        if(mErrorView != null && mRequestAuthorisationView != null && mRetryView != null) {
            mErrorView.setTextR(getContext().getText(errorResId), Android.getChatWidth() - getROPadding() * 2);
            mRequestAuthorisationView.setVisibility(withAuth && !mIsAllHistory ? VISIBLE : GONE);
            mRetryView.setVisibility(mIsAllHistory ? GONE : VISIBLE);
            return;
        }

        // First call only: builds the error text in red, wrapped to the chat width minus both side
        // paddings.
        mErrorView = new TextLayoutView(getContext());
        mErrorView.setPadding(Android.dpToSz(0), Android.dpToSz(0), Android
                .dpToSz(0), Android.dpToSz(0));
        mErrorView.setTextColor(Android.getColor(getContext(), R.color.primary_color_red));
        mErrorView.setTextSize(Android.sChatMessagesTextSize - 2);
        CoordinateLayoutParams errorLP = new CoordinateLayoutParams(LayoutParams
                .WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        errorLP.setMargins(0, Android.dpToSz(8), 0, Android.dpToSz(8));
        mErrorView.setLayoutParams(errorLP);
        mErrorView.setTextR(getContext().getText(errorResId), Android.getChatWidth() - getROPadding() * 2);

        mRequestAuthorisationView = new TextLayoutView(getContext());
        mRequestAuthorisationView.setBackgroundResource(R.drawable.button_gray_solid);
        mRequestAuthorisationView.setPadding(Android.dpToSz(12), Android
                .dpToSz(8), Android.dpToSz(12), Android.dpToSz(8));
        mRequestAuthorisationView.setTextColor(0xFF303030);
        mRequestAuthorisationView.setTextSize(Android.sChatMessagesTextSize - 4);
        mRequestAuthorisationView.setClickable(true);
        mRequestAuthorisationView.setBold();
        CoordinateLayoutParams digLetterLayoutParams = new CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        digLetterLayoutParams.setMargins(Android.dpToSz(0), Android.dpToSz(4), getROPadding(), Android.dpToSz(8));
        mRequestAuthorisationView.setText(getContext().getResources().getString(R.string.request_authorisation).toUpperCase());
        mRequestAuthorisationView.setLayoutParams(digLetterLayoutParams);
        // On creation the authorisation button follows withAuth and retry is visible; in
        // all-history mode both buttons are then hidden.
        mRequestAuthorisationView.setVisibility(withAuth ? VISIBLE : GONE);


        mRetryView = new TextLayoutView(getContext());
        mRetryView.setBackgroundResource(R.drawable.button_gray_solid);
        mRetryView.setPadding(Android.dpToSz(12), Android
                .dpToSz(8), Android.dpToSz(12), Android.dpToSz(8));
        mRetryView.setTextColor(0xFF303030);
        mRetryView.setTextSize(Android.sChatMessagesTextSize - 4);
        mRetryView.setClickable(true);
        mRetryView.setBold();
        digLetterLayoutParams = new CoordinateLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        digLetterLayoutParams.setMargins(Android.dpToSz(0), Android.dpToSz(4), Android.dpToSz(0), Android.dpToSz(8));
        mRetryView.setText(getContext().getResources().getString(R.string.retry).toUpperCase());
        mRetryView.setLayoutParams(digLetterLayoutParams);

        if (mIsAllHistory) {
            mRequestAuthorisationView.setVisibility(GONE);
            mRetryView.setVisibility(GONE);
        }

        // Error band colour is translucent white, fainter in the dark theme; the reuse path above
        // does not change it.
        if(Android.sIsDarkTheme){
            mPaint.setColor(0x2AFFFFFF);
        } else {
            mPaint.setColor(0x88FFFFFF);
        }
    }

    public TextLayoutView getDateView(){
        return mDateView;
    }

    public TextLayoutView getNickNameView(){return mNickNameTextLayoutView;}

    private ImageView getAvatarView(){return mAvatarView;}

    private VHistoryRecord mRecord;

    protected void setRecord(VHistoryRecord record){
        mRecord = record;
    }

    protected VHistoryRecord getRecord(){
        return mRecord;
    }

    /**
     * Rebinds a reused row. It stores the flags and a weak listener, then sets direction and
     * grouping, which also clears the pressed state. Next it decides nickname and avatar
     * visibility, fills the time text and error line, and finally updates the header and nickname.
     * The record is read before the later null check, so it must not be null.
     */
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean fromSelfGroup, boolean withDate, boolean withNames, boolean useAvatars, boolean isAllHistory, boolean showLogins, VHistoryRecord record){
        setRecord(record);
        mWithError = false;

        mUseAvatars = useAvatars;
        mShowLogins = showLogins;
        mIsAllHistory = isAllHistory;
        mUseAvatars = useAvatars;
        this.mRecord = record;
        mListener = new WeakReference<ContactPageAdapter.ContactPageAdapterListener>(listener);
        setIsIncoming(record.incoming, fromSelfGroup);

        // Names show for incoming rows with avatars, or in all-history mode in any direction;
        // withNames=true, useAvatars=false, isAllHistory=false gives no names.
        mWithNames = (withNames && useAvatars && mIsIncoming) || (withNames && isAllHistory);
        if(mWithNames) {
            addNickName();
        }

        if(mNickNameTextLayoutView != null){
            mNickNameTextLayoutView.setVisibility(mWithNames ? VISIBLE : GONE);
        }

        if(mAvatarView != null) {
            mAvatarView.setVisibility((mWithNames && record.incoming ? VISIBLE : GONE));
        }

        boolean needDate = withDate;

        // The formatted time is cached on the record, so later binds of the same record skip
        // formatting.
        if(record.datetimeString == null)
            record.datetimeString = DateUtils.timeToStringForRecord(record.datetime);

        String  recordTimeString = record.datetimeString;
        if(getTimeView() != null) {
            getTimeView().setText(recordTimeString);
        }

        // Only outgoing, undeleted records with a non-zero error that has a description get the
        // error line; error code 5 is the one that shows the request-authorisation button.
        if(record != null && !record.incoming && !record.deleted && record.error != 0 && VErrorCode.getDescriptionResId(record.error) != -1) {
            mWithError = true;
            addError(VErrorCode.getDescriptionResId(record.error), 5 == record.error);
        }

        // The header block also runs when a date view exists from an earlier bind, so stale
        // headers get hidden.
        if(isHeaderCreated() || needDate || withNames) {
            if(needDate) {
                addDate();
            }


            if(record == null)
                return;

            // The date is hidden first and shown again only when names, a date and a date string
            // are all present; a date requested without names stays hidden.
            setDateViewVisible(false);

            if(withNames) {
                if(getDateView() != null){
                        getDateView().setVisibility((needDate && record.date_dd_mm_y != null) ? VISIBLE : GONE);
                        getDateView().setText(record.date_dd_mm_y);
                }
            }

            // Nickname and avatar content are filled only when the nickname view exists and is
            // visible.
            if(getNickNameView() == null || getNickNameView().getVisibility() == GONE){
                return;
            }

            getNickNameView().setTextColor(Android.getColor(getContext(), R.color.cHistorySenderNameBChat));
            ChatUtils.bindNickname(getContext(), getRecord(), mUseAvatars, mIsIncoming, mShowLogins, mIsAllHistory, getNickNameView(), getNicknameWidth(), getAvatarView(), mChatAvatarLoader);
        }

    }

    /**
     * Widest the nickname may be: the max bubble width minus both row paddings and the bubble
     * padding on each side.
     */
    protected int getNicknameWidth() {
        return mMaxWidth - getLOPadding() - getROPadding() - mBLRPadding * 2;
    }

    /**
     * Default has no time view; subclasses override it so bind can fill in the time.
     */
    public TextLayoutView getTimeView(){return null;}

    protected int getIconWidthInLayout() {
        return Android.dpToSz(ITEM_WITH_ICON_SIZE );
    }

    /**
     * Needs a bound record; outgoing icons use the theme colour, incoming ones the chat icon tint.
     */
    protected int getIconBackgroundColor(){
        if (!getRecord().incoming) {
            return Theme.chat.outgoing_message_icon_background_color;
        } else {
            return Android.getColor(getContext(), R.color.chat_icon_tint);
        }
    }

    /**
     * The radii array holds x and y pairs for four corners, all set to the same dp radius; each
     * call builds a new drawable.
     */
    public Drawable getRoundedCornersRect(int roundSize, int color){
        final float r0 = Android.dpToSz(roundSize);
        final float r1 = Android.dpToSz(roundSize);
        final float r2 = Android.dpToSz(roundSize);
        final float r3 = Android.dpToSz(roundSize);

        final float radii[] = {r0, r0, r1, r1, r2, r2, r3, r3};
        RoundRectShape rr = new RoundRectShape(radii, null, null);
        ShapeDrawable rrdBackground = new ShapeDrawable();
        rrdBackground.setShape(rr);
        rrdBackground.getPaint().setColor(color);
        return rrdBackground;
    }

    protected void drawIcon(Canvas canvas, Rect rect, int color, int resId) {
        // The rounded tile drawable is shared, so its paint colour is overwritten on every call.
        ShapeDrawable rrdBackground = Drawables.getRoundedCornersRect4();
        rrdBackground.getPaint().setColor(color);
        rrdBackground.setBounds(rect);
        rrdBackground.draw(canvas);
        Drawable drawable = ChatResources.getDrawable(resId);
        if (drawable != null) {
            // mutate keeps the tint from reaching other users of the cached drawable; the glyph is
            // inset 20dp on every side, tinted with SRC_IN, and the filter is cleared after
            // drawing.
            drawable = drawable.mutate();
            drawable.setBounds(rect.left + Android.dpToSz(ITEM_WITH_ICON_PADDING), rect.top + Android
                    .dpToSz(ITEM_WITH_ICON_PADDING), rect.right - Android.dpToSz(ITEM_WITH_ICON_PADDING), rect
                    .bottom - Android.dpToSz(ITEM_WITH_ICON_PADDING));
            drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.tint_757575), PorterDuff.Mode.SRC_IN);
            drawable.draw(canvas);
            drawable.clearColorFilter();
        }
    }
}

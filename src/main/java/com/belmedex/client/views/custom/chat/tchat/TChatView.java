/*
 * Base chat-row view that builds its own child views (a full-size background, an optional avatar,
 * a burning icon, a sending icon and, on demand, a date badge, nickname and time) and measures,
 * lays out and draws them by hand rather than through a view hierarchy. bind() takes a history
 * record and a listener, sets which icons show, picks the background, and creates the header views
 * only when a date or sender name must be shown. A row-level touch listener drives the
 * background's pressed state and calls the overridable viewBeforePressed, viewPressed and
 * viewBeforePressCancelled hooks; viewPressed reports avatar taps to the weakly held listener.
 * Drawing is meant to wait for the first changed layout, tracked by mAfterLayout and checked
 * through readyToDraw.
 */
package com.belmedex.client.views.custom.chat.tchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belmedex.client.R;
import com.belmedex.client.adapters.ContactPageAdapter;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.utils.DateUtils;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.cache.ChatResources;
import com.belmedex.client.utils.cache.Drawables;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.RoundedRectImageView;
import com.belmedex.client.views.custom.TextLayoutView;
import com.belmedex.client.views.custom.chat.ChatView;
import com.belmedex.client.views.custom.chat.utils.ChatUtils;

import java.lang.ref.WeakReference;

public class TChatView extends CustomView implements ChatView {
    protected static final boolean D = false;

    /**
     * Record from the last bind or setRecord call; it stays null until then, so viewPressed,
     * setChatViewSelected and bind check it before use.
     */
    private VHistoryRecord mRecord;

    /**
     * Both values are in dp and go through Android.dpToSz before use, for the icon square, the
     * nickname width and the icon width in layout.
     */
    protected static final int ITEM_WITH_ICON_SIZE = 56;
    protected static final int ITEM_WITH_ICON_PADDING = 16;

    protected TextLayoutView mDateView;
    protected TextLayoutView mTimeTextLayoutView;
    protected TextLayoutView mNickNameTextLayoutView;
    /**
     * Read once in init and used directly for the avatar margin and the nickname and time
     * paddings; only getLRPadding respects the enabled flag.
     */
    private int mLeftRightPadding;
    private boolean mLeftRightPaddingEnabled;
    protected ImageView mBurningView;
    protected ImageView mSendingMsgView;
    protected ImageView mAvatarView;
    protected View mBackgroundView;
    /**
     * Held weakly so the row does not keep the listener alive; every use checks that get() is
     * still non-null.
     */
    protected WeakReference<ContactPageAdapter.ContactPageAdapterListener> mListener;
    protected boolean mIsIncoming;
    protected boolean mIsAllHistory;
    protected MotionEvent mLastEvent;


    /**
     * When true, bind skips setBg entirely, and setBg itself no longer splits incoming and
     * outgoing backgrounds.
     */
    public void setBackgroundIgnored(boolean backgroundIgnored) {
        this.mIsBackgroundIgnored = backgroundIgnored;
    }
    protected boolean mIsBackgroundIgnored = false;
    protected boolean mUseAvatars;
    protected ImageLoader mChatAvatarLoader;


    /**
     * The flags are assigned before init because init reads mUseAvatars to decide whether an
     * avatar view exists at all.
     */
    public TChatView(Context context, boolean useAvatars, ImageLoader chatAvatarLoader) {
        super(context);
        this.mUseAvatars = useAvatars;
        this.mChatAvatarLoader = chatAvatarLoader;
        init();
    }

    int getTBPadding() {
        return Android.dpToSz(4);
    }

    protected int getLRPadding() {
        return mLeftRightPaddingEnabled ? mLeftRightPadding : 0;
    }

    void setLRPaddingsEnabled(boolean value) {
        mLeftRightPaddingEnabled = value;
    }

    private void init() {
        // getDimension returns pixels as a float, truncated here to int.
        mLeftRightPadding = (int) getContext().getResources().getDimension(R.dimen.item_history_left_right_padding);
        setLRPaddingsEnabled(true);
        mBackgroundView = new View(getContext());
        mBackgroundView.setClickable(true);
        // Sized to fill the parent; onLayout later places it from the bottom of the date badge to
        // the row's full height.
        CoordinateLayoutParams lp = new CoordinateLayoutParams(CoordinateLayoutParams.FILL_PARENT, CoordinateLayoutParams.FILL_PARENT);
        mBackgroundView.setLayoutParams(lp);

        if (mUseAvatars) {
            mAvatarView = new RoundedRectImageView(getContext(), false);
            ((RoundedRectImageView)mAvatarView).setCornerRadius(Android.dpToSz(4), false);
            ((RoundedRectImageView)mAvatarView).setListener(mDrawAvatarListener);
            mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            lp = new CoordinateLayoutParams(Android.sChatAvatarSize, Android.sChatAvatarSize);
            // Left margin of padding minus 8dp matches getAvatarWidthValue, so the nickname placed
            // at getAvatarWidth starts just after the avatar; with 16dp padding the margin is 8dp.
            lp.setMargins(mLeftRightPadding - Android.dpToSz(8), 0, 0, 0);
            mAvatarView.setLayoutParams(lp);
            // Hidden until setTitleViewVisible shows it together with the time and nickname.
            mAvatarView.setVisibility(GONE);
        }


        // Burning icon, 16dp square and tinted grey; bind shows it when the record has burning
        // enabled and is not deleted.
        mBurningView = new ImageView(getContext());
        mBurningView.setColorFilter(Android.getColor(getContext(), R.color.tint_757575));
        mBurningView.setScaleType(ImageView.ScaleType.FIT_XY);
        mBurningView.setImageResource(R.drawable.vector_burning_outline);

        lp = new CoordinateLayoutParams(Android.dpToSz(16), Android.dpToSz(16));
        lp.setMargins(Android.dpToSz(8), Android.dpToSz(2), 0, Android.dpToSz(8));
        mBurningView.setLayoutParams(lp);


        // Sending icon of the same size; bind shows it for outgoing records that are neither sent
        // nor deleted.
        mSendingMsgView = new ImageView(getContext());
        mSendingMsgView.setColorFilter(Android.getColor(getContext(), R.color.tint_757575));
        mSendingMsgView.setScaleType(ImageView.ScaleType.FIT_XY);
        mSendingMsgView.setImageResource(R.drawable.time_small);

        lp = new CoordinateLayoutParams(Android.dpToSz(16), Android.dpToSz(16));
        lp.setMargins(Android.dpToSz(8), Android.dpToSz(2), 0, Android.dpToSz(2));
        mSendingMsgView.setLayoutParams(lp);


        // Down, up and cancel are consumed; the background shows the pressed state in between
        setOnTouchListener(new OnTouchListener(){
            // Returning true on down keeps up and cancel flowing to this listener; any other
            // action, such as a move, returns false and changes nothing.
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                boolean showFeedBack = true;
               if (action == MotionEvent.ACTION_DOWN) {
                   // A hook returning true on down suppresses the pressed highlight for this
                   // gesture.
                   if (!viewBeforePressed(event)) {
                       mBackgroundView.setPressed(true);
                   } else {
                       mBackgroundView.setPressed(false);
                   }
                   invalidate();
                } else if (action == MotionEvent.ACTION_UP) {
                   // The hook runs before the highlight is cleared, so overrides still see the
                   // pressed state.
                   viewPressed(event);
                    mBackgroundView.setPressed(false);
                    invalidate();
                } else if (action == MotionEvent.ACTION_CANCEL) {
                   viewBeforePressCancelled(event);
                   mBackgroundView.setPressed(false);
                   invalidate();
                } else {
                   showFeedBack = false;
                }
                return showFeedBack;
            }
        });
    }

    /**
     * Default records the event and returns false, which lets the pressed highlight show.
     */
    protected boolean viewBeforePressed(MotionEvent event){
        mLastEvent = event;
        return false;
    }

    protected void viewBeforePressCancelled(MotionEvent event) {
        mLastEvent = event;
    }

    /**
     * Fires avatarClicked with the record's created_by only when isViewInEvent places the up event
     * over the avatar, the listener is still alive and a record is bound.
     */
    protected void viewPressed(MotionEvent event) {
        mLastEvent = event;
        if (event != null) {
            if (isViewInEvent(mAvatarView, event) && mListener != null && mListener.get() != null && mRecord != null) {
                mListener.get().avatarClicked(mRecord.created_by);
            }
        }
    }

    /**
     * Creates the date badge, nickname and time views on every call; once it has run,
     * isHeaderCreated reports true because mDateView is set.
     */
    protected void createHeaderIfNeeded() {
        mDateView = new TextLayoutView(getContext());
        mDateView.setBackgroundResource(R.drawable.item_history_date_background);
        int hp = Android.dpToSz(8);
        int vp = Android.dpToSz(4);
        mDateView.setPadding(hp, vp, hp, vp);
        mDateView.setTextColor(Android.getColor(getContext(), R.color.window_background));
        // Date text is 2 units smaller than chat message text, and the time view in createTime is
        // 4 units smaller.
        mDateView.setTextSize(Android.sChatMessagesTextSize - 2);
        CoordinateLayoutParams lp = new CoordinateLayoutParams(CoordinateLayoutParams.WRAP_CONTENT, CoordinateLayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Android.dpToSz(8), 0, Android.dpToSz(8));
        mDateView.setLayoutParams(lp);

        mNickNameTextLayoutView = new TextLayoutView(getContext());
        mNickNameTextLayoutView.setPadding(mLeftRightPadding, 0, Android.dpToSz(2), Android.dpToSz(4));
	    mNickNameTextLayoutView.setTextSize(Android.sChatMessagesTextSize);
        mNickNameTextLayoutView.setLayoutParams(lp);
        lp = new CoordinateLayoutParams(CoordinateLayoutParams.WRAP_CONTENT, CoordinateLayoutParams.WRAP_CONTENT);
        mNickNameTextLayoutView.setLayoutParams(lp);

        createTime();
    }

    protected void createTime(){
        mTimeTextLayoutView = new TextLayoutView(getContext());
        mTimeTextLayoutView.setTextColor(Android.getColor(getContext(), R.color.tint_757575));
        // Dark theme switches the time to a light sans-serif face, matching styleChatTextLayout.
        if (Android.sIsDarkTheme){
            mTimeTextLayoutView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }
        mTimeTextLayoutView.setPadding(Android.dpToSz(2), 0, mLeftRightPadding, Android.dpToSz(6));
        mTimeTextLayoutView.setTextSize(Android.sChatMessagesTextSize - 4);
        CoordinateLayoutParams lp = new CoordinateLayoutParams(CoordinateLayoutParams.WRAP_CONTENT, CoordinateLayoutParams.WRAP_CONTENT);
        mTimeTextLayoutView.setLayoutParams(lp);
    }

    /**
     * Without a header only the 4dp top padding counts; with one, the nickname and date heights
     * are added to it.
     */
    protected int getBaseHeight() {
        if (!isHeaderCreated())
            return getTBPadding();
        else
            return getHeightInLayout(mNickNameTextLayoutView) + getHeightInLayout(mDateView) + getTBPadding();
    }

    /**
     * Without a header only both side paddings count; with one, the wider of the two status icons
     * is added.
     */
    protected int getBaseWidth() {
        if (!isHeaderCreated())
            return getLRPadding() * 2;
        else
            return Math.max(getWidthInLayout(mBurningView), getWidthInLayout(mSendingMsgView)) + getLRPadding() * 2;
    }

    /**
     * Zero when avatars are disabled, so nickname and content widths do not reserve avatar space.
     */
    protected int getAvatarWidth(){
        return mUseAvatars ? getAvatarWidthValue() : 0;
    }

    /**
     * Avatar left margin plus avatar size, the same margin set in init.
     */
    protected int getAvatarWidthValue(){
        return mLeftRightPadding - Android.dpToSz(8) + Android.sChatAvatarSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAvatarView != null)
            measureChildWithMargins(mAvatarView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mBurningView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mSendingMsgView, widthMeasureSpec, 0, heightMeasureSpec, 0);

        int topOffset = 0;
        if (mDateView != null){
            measureChildWithMargins(mDateView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            topOffset += getHeightInLayout(mDateView);
        }

        int leftOffset = 0;
        if (mTimeTextLayoutView != null){
            measureChildWithMargins(mTimeTextLayoutView, widthMeasureSpec, leftOffset, heightMeasureSpec, topOffset);
            leftOffset += getWidthInLayout(mTimeTextLayoutView);
        }
        if (mNickNameTextLayoutView != null){
            measureChildWithMargins(mNickNameTextLayoutView, widthMeasureSpec, leftOffset, heightMeasureSpec, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // mAfterLayout turns true on the first changed layout and is never reset, which is what
        // readyToDraw waits for.
        if (changed)
            mAfterLayout = true;
        int ch = r - l;
        int topOffset = getTBPadding();
        if (mDateView != null && getHeightInLayout(mDateView) != 0){
            // Date badge is centred horizontally: a 300px row with a 100px badge places it at
            // x=100.
            layoutChild(mDateView, (ch - mDateView.getMeasuredWidth())/2, topOffset);
            topOffset += getHeightInLayout(mDateView);
        }
        // Avatar sits 4dp below the date badge, or below the top padding when there is no badge.
        layoutChild(mAvatarView, l, topOffset + Android.dpToSz(4));
        if (mTimeTextLayoutView != null && mNickNameTextLayoutView != null && getHeightInLayout(mTimeTextLayoutView) != 0) {
            // Time is right-aligned and bottom-aligned with the nickname: a 40px nickname and a
            // 30px time put the time 10px below topOffset.
            layoutChild(mTimeTextLayoutView, r - mTimeTextLayoutView.getMeasuredWidth(), topOffset + getHeightInLayout(mNickNameTextLayoutView) - getHeightInLayout(mTimeTextLayoutView));
            // Nickname starts after the avatar width, which is zero when avatars are off.
            layoutChild(mNickNameTextLayoutView, getAvatarWidth(), topOffset);
            topOffset += getHeightInLayout(mNickNameTextLayoutView);
        }
        // Sending icon is right-aligned inside the side padding, and the burning icon is stacked
        // directly below it.
        layoutChild(mSendingMsgView, r - getWidthInLayout(mSendingMsgView) - getLRPadding(), topOffset);
        topOffset += getHeightInLayout(mSendingMsgView);

        layoutChild(mBurningView, r - getWidthInLayout(mBurningView) - getLRPadding(), topOffset);

        // Background starts at the date badge's bottom, so the badge stays outside the pressed and
        // selected highlight.
        layoutChild(mBackgroundView, 0, isHeaderCreated() ? getBottomInLayout(mDateView) : 0, getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Requests a layout while none has happened yet and reports whether drawing can proceed.
     */
    protected boolean readyToDraw(){
        if (!mAfterLayout) {
            requestLayout();
        }
        return mAfterLayout;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Background is drawn first so every other child paints over it.
        drawChild(mBackgroundView, canvas);
        drawChild(mDateView, canvas);
        drawChild(mNickNameTextLayoutView, canvas);
        drawChild(mTimeTextLayoutView, canvas);
        drawChild(mBurningView, canvas);
        drawChild(mSendingMsgView, canvas);
        drawChild(mAvatarView, canvas);
        drawChild(mSendingMsgView, canvas);
    }

    private boolean mAfterLayout = false;

    /**
     * The avatar is not attached as a real child, so its redraw requests are routed through
     * invalidateView on this row.
     */
    private ListenerForNonViewGroup mDrawAvatarListener = new ListenerForNonViewGroup() {
        @Override
        public void invalidate() {
            invalidateView(mAvatarView);
        }
    };


    protected boolean mIsViewSelected = false;
    @Override
    public void setChatViewSelected(boolean b) {
        mIsViewSelected = b;
        if (mRecord != null)
            setBg(mRecord);
    }

    protected ImageView getSendingMsgView(){
        return mSendingMsgView;
    }

    private void setDateViewVisible(boolean visible){
        if (mDateView != null)
            mDateView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Time, nickname and avatar are shown or hidden together as the sender title.
     */
    private void setTitleViewVisible(boolean visible){
        if (mTimeTextLayoutView != null){
            mTimeTextLayoutView.setVisibility(visible ? VISIBLE : GONE);
        }
        if (mNickNameTextLayoutView != null){
            mNickNameTextLayoutView.setVisibility(visible ? VISIBLE: GONE);
        }
        if (mAvatarView != null){
            mAvatarView.setVisibility(visible ? VISIBLE: GONE);
        }
    }

    private void setBurningVisible(boolean visible){
        if (mBurningView != null){
            mBurningView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    private void setMessageNotSentVisible(boolean visible){
        if (mSendingMsgView != null){
            mSendingMsgView.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    @Override
    public void hideBase(){
        setBurningVisible(false);
        setMessageNotSentVisible(false);
        setTitleViewVisible(false);
        setDateViewVisible(false);
    }

    /**
     * Besides theme styling, the touch listener mirrors the gesture onto the background's pressed
     * state and returns false so the text view still handles the touch, including links.
     */
    protected void styleChatTextLayout(TextLayoutView textLayoutView){
        if (Android.sIsDarkTheme) {
            textLayoutView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            textLayoutView.setTextColor(Android.getColor(getContext(), R.color.text_color_primary_bright));
        }
        textLayoutView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mBackgroundView != null){
                    mBackgroundView.setPressed(event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL);
                }
                return false;
            }
        });
    }

    protected TextLayoutView getDateView() {
        return mDateView;
    }

    public TextLayoutView getTimeView(){
        return mTimeTextLayoutView;
    }

    public ImageView getAvatarView(){
        return mAvatarView;
    }

    public TextLayoutView getNickNameView(){
        return mNickNameTextLayoutView;
    }

    /**
     * Priority: an incoming selected record gets the selected background; otherwise, without
     * avatars and not ignored, incoming and outgoing differ; all other cases use the incoming
     * background.
     */
    protected void setBg(VHistoryRecord record){
        if (mBackgroundView != null){
            mBackgroundView.setSelected(mIsViewSelected);
            if (record.incoming && record.select){
                mBackgroundView.setBackgroundResource(R.drawable.history_incoming_background_selected);
            } else if (!mUseAvatars && !mIsBackgroundIgnored) {
                mBackgroundView.setBackgroundResource(!record.incoming ? R.drawable.history_outgoing_background : R.drawable.history_incoming_background);
            } else {
                mBackgroundView.setBackgroundResource(R.drawable.history_incoming_background);
            }
        }
    }

    /**
     * Forwards both link kinds to the listener, dropping them silently once the listener has been
     * collected.
     */
    protected void handleSelfProtocolLinks(TextLayoutView textLayoutView){
        textLayoutView.setListener(new TextLayoutView.OnTextLayoutViewListener() {
            @Override
            public void handleSelfProtocolLink(String link) {
                if (mListener != null && mListener.get() != null)
                    mListener.get().handleSelfProtocolLink(link);
            }

            @Override
            public void handleLink(String link) {
                if (mListener != null && mListener.get() != null)
                    mListener.get().handleLink(link);
            }
        });
    }

    protected void setRecord(VHistoryRecord record){
        mRecord = record;
    }

    public VHistoryRecord getRecord(){
        return mRecord;
    }

    protected boolean isHeaderCreated(){
        return mDateView != null;
    }

    @Override
    public void bind(ContactPageAdapter.ContactPageAdapterListener listener, boolean isLastInGroup, boolean displayDateOrUnread, boolean displaySenderName, boolean displayNickname, boolean isAllHistory, boolean isImportant, VHistoryRecord record) {
        mIsAllHistory = isAllHistory;
        mRecord = record;
        // Listener and record are replaced on each bind; a null record returns after storing them,
        // leaving the views as they were.
        mListener = new WeakReference<>(listener);
        if (mRecord == null){
            return;
        }
        mIsIncoming = mRecord.incoming;

        setBurningVisible(mRecord.burning_enabled && !mRecord.deleted);

        setMessageNotSentVisible(!mRecord.sent && !mRecord.incoming && !mRecord.deleted);

        if (!mIsBackgroundIgnored)
            setBg(record);

        // Once a header exists this guard no longer returns early, so later binds always reach the
        // header code.
        if (!isHeaderCreated() && !displayDateOrUnread && !displaySenderName){
            return;
        }

        createHeaderIfNeeded();

        setTitleViewVisible(displaySenderName);
        // Date is hidden first and shown again only when the sender name is displayed, a date is
        // requested and the record has a date string.
        setDateViewVisible(false);
        if (displaySenderName){
            getDateView().setVisibility(displayDateOrUnread && record.date_dd_mm_y != null ? VISIBLE : GONE);
            getDateView().setText(record.date_dd_mm_y);
        }

        // Formatted time is cached on the record, so later binds of the same record skip
        // formatting.
        if (record.datetimeString == null) {
            record.datetimeString = DateUtils.timeToStringForRecord(record.datetime);
        }

        String time = record.datetimeString;
        getTimeView().setText(time);

        getNickNameView().setTextColor(Android.getColor(getContext(), R.color.cHistorySenderName));
        // Nickname width is passed in so the nickname text fits beside the icon space and avatar.
        ChatUtils.bindNickname(getContext(), getRecord(), displayNickname, record.incoming, isImportant, mIsAllHistory, getNickNameView(), getNicknameWidth(), getAvatarView(), mChatAvatarLoader);
    }

    private int getNicknameWidth(){
        // Chat width minus the 56dp icon size and the avatar width; without avatars only the 56dp
        // is removed.
        return Android.getChatWidth() - Android.dpToSz(ITEM_WITH_ICON_SIZE) - getAvatarWidth();
    }

    /**
     * Builds a 56dp rounded square with 16dp padding on each side, leaving a 24dp area for the
     * tinted icon image.
     */
    protected ImageView createIcon(int icon){
        ImageView imageView = new ImageView(getContext());
        int padding = Android.dpToSz(ITEM_WITH_ICON_PADDING);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundDrawable(getRoundedCornersRect(4, Android.getColor(getContext(), R.color.chat_icon_tint)));
        imageView.setImageResource(icon);
        imageView.setColorFilter(Android.getColor(getContext(), R.color.tint_757575));

        int mIconSize = Android.dpToSz(ITEM_WITH_ICON_SIZE);

        CustomView.CoordinateLayoutParams lp = new CustomView.CoordinateLayoutParams(mIconSize, mIconSize);
        lp.setMargins(0, Android.dpToSz(4), Android.dpToSz(4), Android.dpToSz(4));
        imageView.setLayoutParams(lp);

        return imageView;
    }

    protected void drawIcon(Canvas canvas, Rect bounds, int icon){
        // Shared rounded rectangle; its paint colour is set on every call, since other callers use
        // the same drawable.
        ShapeDrawable drawable = Drawables.getRoundedCornersRect4();
        drawable.getPaint().setColor(ContextCompat.getColor(getContext(), R.color.chat_icon_tint));
        drawable.setBounds(bounds);
        drawable.draw(canvas);
        Drawable d = ChatResources.getDrawable(icon);
        if (d != null){
            // mutate gives this drawable its own state, so the colour filter does not spread to
            // other users of the same resource; it is cleared again after drawing.
            Drawable wrapped = d.mutate();
            wrapped.setBounds(bounds.left + Android.dpToSz(ITEM_WITH_ICON_PADDING), bounds.top + Android.dpToSz(ITEM_WITH_ICON_PADDING), bounds.right - Android.dpToSz(ITEM_WITH_ICON_PADDING), bounds.bottom - Android.dpToSz(ITEM_WITH_ICON_PADDING));
            wrapped.setColorFilter(ContextCompat.getColor(getContext(), R.color.tint_757575), PorterDuff.Mode.SRC_IN);
            wrapped.draw(canvas);
            wrapped.clearColorFilter();
        }
    }

    public Drawable getRoundedCornersRect(int radiusDb, int color){
        // Eight values are the x and y radii of the four corners, all the same converted dp
        // radius.
        float[] mRadii = new float[] {Android.dpToSz(radiusDb), Android.dpToSz(radiusDb), Android.dpToSz(radiusDb), Android.dpToSz(radiusDb), Android.dpToSz(radiusDb), Android.dpToSz(radiusDb), Android.dpToSz(radiusDb), Android.dpToSz(radiusDb)};
        // No inset or inner radii, so the shape is a filled rounded rectangle.
        RoundRectShape shape = new RoundRectShape(mRadii, null, null);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setShape(shape);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /**
     * Width left for content: a 400px row with 16px padding and no avatar leaves 368px.
     */
    protected int getContentWidth(int w) {
        return w - getLRPadding() * 2 - getAvatarWidth();
    }

    protected int getIconWidthInLayout() {
        // Icon square plus its padding counted twice: 56dp + 32dp = 88dp.
        return Android.dpToSz(ITEM_WITH_ICON_SIZE) + Android.dpToSz(ITEM_WITH_ICON_PADDING) * 2;
    }
}

/*
 * Shows a full-screen incoming-call screen: a coloured top band holding the caller's nick, an
 * incoming-call title and a hide-IP switch, with the caller's avatar below it under a gesture
 * surface. The caller supplies the peer with setPeer and the listener with setViewListener, and
 * bind fills in the avatar, nick and switch. onMeasure splits the height into the band (a third of
 * the height plus 36dp) and the area below it, and onLayout places the children in those two
 * regions. The inner CallButtonsView turns a press-and-drag from the central call button into a
 * decline, voice-accept or video-accept callback, and reads the switch to choose direct mode.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.viewmodel.IncomingCallViewModel;
import com.belmedex.client.views.custom.CustomView;
import com.belmedex.client.views.custom.CustomViewGroup;

public class IncomingCallView extends CustomViewGroup {
    private static final String LOG_TAG = "IncomingCallView";

    private TextView mTitleView;
    private TextView mCallRequestNick;
    private CallButtonsView mButtonsView;
    /**
     * Size of the top band, set to the full width and one third of the height plus 36dp. It is
     * recomputed on every measure and read by onLayout, so layout relies on measure having run
     * first.
     */
    private Rect mTitleRect = new Rect();
    /**
     * Peer passed to every listener callback. Only setPeer assigns it; bind does not.
     */
    private VID mPeer;

    private ViewListener mViewListener;

    private ImageView mAvatarImageView;
    private View mPrimaryColorView;
    private SwitchCompat mHideIpView;

    private IncomingCallViewModel mModelRef;

    public IncomingCallView(@NonNull Context context, IncomingCallViewModel modelRef) {
        super(context);
        this.mModelRef = modelRef;

        // Children are added in drawing order: the band, the avatar, the switch, the two texts and
        // finally the buttons view. The buttons view is therefore painted last, and its dim
        // overlay covers the avatar.
        this.mPrimaryColorView = new View(getContext());
        this.mPrimaryColorView.setLayoutParams(new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT));
        this.mPrimaryColorView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary_color));
        addView(this.mPrimaryColorView);

        this.mAvatarImageView = new ImageView(getContext());

        MarginLayoutParams avatarImageViewLp = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
        avatarImageViewLp.setMargins(0, 0, 0, 0);
        this.mAvatarImageView.setLayoutParams(avatarImageViewLp);
        this.mAvatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(this.mAvatarImageView);

        // The switch is built through a themed wrapper, so its styling comes from the
        // FloatingActionButton_White style.
        this.mHideIpView = new SwitchCompat(new ContextThemeWrapper(getContext(), R.style.FloatingActionButton_White));
        this.mHideIpView.setText(getContext().getResources().getString(R.string.hide_my_ip));
        this.mHideIpView.setTextColor(ContextCompat.getColor(getContext(), R.color.window_background));
        MarginLayoutParams hideIpLp = new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
        this.mHideIpView.setLayoutParams(hideIpLp);
        addView(this.mHideIpView);

        mCallRequestNick = new TextView(getContext());
        MarginLayoutParams textViewNickMarginLayoutParams = new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
        textViewNickMarginLayoutParams.leftMargin = Android.dpToSz(16);
        textViewNickMarginLayoutParams.rightMargin = Android.dpToSz(16);
        mCallRequestNick.setLayoutParams(textViewNickMarginLayoutParams);
        mCallRequestNick.setTextColor(ContextCompat.getColor(getContext(), R.color.window_background));
        mCallRequestNick.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38);
        mCallRequestNick.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        addView(mCallRequestNick);

        mTitleView = new TextView(getContext());
        MarginLayoutParams textViewTitleMarginLayoutParams = new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
        textViewTitleMarginLayoutParams.leftMargin = Android.dpToSz(16);
        textViewTitleMarginLayoutParams.rightMargin = Android.dpToSz(16);
        textViewTitleMarginLayoutParams.bottomMargin = Android.dpToSz(16);
        mTitleView.setLayoutParams(textViewTitleMarginLayoutParams);
        mTitleView.setText(getContext().getResources().getString(R.string.incoming_call));
        mTitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.window_background));
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        addView(mTitleView);

        // MATCH_PARENT is cut down in onMeasure to the area under the band, as for the avatar.
        mButtonsView = new CallButtonsView(getContext());
        MarginLayoutParams buttonsMarginLayoutParams = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT);
        buttonsMarginLayoutParams.setMargins(0, 0, 0, 0);
        mButtonsView.setLayoutParams(buttonsMarginLayoutParams);
        addView(mButtonsView);
    }

    public void setPeer(VID peer) {
        this.mPeer = peer;
    }

    public void setViewListener(ViewListener viewListener) {
        this.mViewListener = viewListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The band is one third of the height plus 36dp. On an 1800px-tall view at density 3 that
        // is 600 + 108 = 708px.
        mTitleRect.set(0, 0, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec) / 3 + Android.dpToSz(36));

        int topWithoutTitle = mTitleRect.height();

        // The texts and the switch are measured with no space used, so they size to their own
        // content.
        measureChildWithMargins(mCallRequestNick, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mTitleView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // Passing the total height minus the band height as used space leaves MATCH_PARENT with
        // exactly the band height, 708px in the example.
        measureChildWithMargins(mPrimaryColorView, widthMeasureSpec, 0, heightMeasureSpec, MeasureSpec.getSize(heightMeasureSpec) - mTitleRect.height());
        // Passing the band height as used space gives the avatar and the buttons view the rest of
        // the height, 1800 - 708 = 1092px in the example.
        measureChildWithMargins(mAvatarImageView, widthMeasureSpec, 0, heightMeasureSpec, topWithoutTitle);
        measureChildWithMargins(mButtonsView, widthMeasureSpec, 0, heightMeasureSpec, topWithoutTitle);
        measureChildWithMargins(mHideIpView, widthMeasureSpec, 0, heightMeasureSpec, 0);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The band starts at the top. The avatar and the buttons view start right under the band,
        // at the band height.
        layoutChild(mPrimaryColorView, 0, 0);
        layoutChild(mAvatarImageView, 0, mTitleRect.height());
        layoutChild(mButtonsView, 0, mTitleRect.height());
        // The switch sits 16dp in from r, with its bottom 16dp above the lower edge of the band.
        layoutChild(mHideIpView, (r - Android.dpToSz(16)) - getWidthInLayout(mHideIpView), mTitleRect.height() - Android.dpToSz(16) - getHeightInLayout(mHideIpView));

        // The nick is centred horizontally between l and r and vertically within the band height,
        // offset by t.
        layoutChild(mCallRequestNick, l + (r - l - getWidthInLayout(mCallRequestNick)) / 2, t + (mTitleRect.height() - getHeightInLayout(mCallRequestNick)) / 2);
        // The title is centred horizontally and stacked directly on top of the nick. This reads
        // the nick's laid-out top, so the nick must be laid out first.
        layoutChild(mTitleView, l + (r - l - getWidthInLayout(mTitleView)) / 2, getTopInLayout(mCallRequestNick) - getHeightInLayout(mTitleView));
    }

    /**
     * Does nothing for a null peer. The contact is looked up including hidden contacts. When it is
     * found, a 256dp letter tile of the nick is shown at once, the nick text is set, and the
     * switch is checked when the contact has no direct tunnel. The image loader, if given, is then
     * asked to load the avatar into the same ImageView using a repeated lookup, and is told
     * whether a private avatar exists. The flag stays false when no contact was found.
     */
    public void bind(VID peer, ImageLoader imageLoader) {
        if (peer != null) {

            boolean hasPrivateAvatar = false;

            VContactList.ContactItem contactItem = VCContactList.getContactWithHidden(peer.fullID());
            if (contactItem != null) {
                int sz = Android.dpToSz(256);
                LetterTileDrawable letterTileDrawable = LetterTileDrawable.createLetterTileDrawable(
                        getContext(),
                        contactItem.formatNickName(),
                        contactItem.getLogin(),
                        sz, sz,
                        LetterTileDrawable.Type.Letter
                );
                // The letters take 0.3 of the tile size.
                letterTileDrawable.setLetterToTileRatio(0.3f);
                mAvatarImageView.setImageDrawable(letterTileDrawable);
                hasPrivateAvatar = contactItem.private_avatar_exists;
                mCallRequestNick.setText(contactItem.formatNickName());
                mHideIpView.setChecked(!contactItem.direct_tunnel);
            }

            if (imageLoader != null) {
                imageLoader.loadContactImage("callincomingui", VCContactList.getContactWithHidden(peer.fullID()), mAvatarImageView, hasPrivateAvatar);
            }
        }
    }

    /**
     * Hit test against the rectangle grown by paddingThreshold on every side, with inclusive
     * bounds. With left 100, right 200 and a threshold of 48, any x from 52 to 248 passes.
     */
    public static boolean isEventIn(MotionEvent event, Rect rect, int paddingThreshold) {
        return event.getX() >= rect.left - paddingThreshold &&
                event.getX() <= rect.right + paddingThreshold &&
                event.getY() >= rect.top - paddingThreshold &&
                event.getY() <= rect.bottom + paddingThreshold;
    }

    /**
     * Outcomes of the call screen. Inside this view only onDecline and onAccept are invoked, and
     * direct is passed as the inverse of the hide-IP switch.
     */
    public interface ViewListener {
        void onDecline(VID peer);

        void onIgnore(VID peer);

        void onAccept(VID peer, boolean video, boolean direct);

        void onMessage(VID peer);
    }

    /**
     * Draws the call controls and interprets a drag: the user presses the central call button,
     * slides onto decline (left), accept (right) or video accept (above), then lifts. Each target
     * has three rects: an icon rect, a background rect 12dp larger on every side used for its
     * circle, and a larger active rect used for hit testing during the drag.
     */
    private class CallButtonsView extends CustomView {
        private Rect mCallRect = new Rect();
        private Rect mCallBackgroundRect = new Rect();

        private Rect mDeclineRect = new Rect();
        private Rect mDeclineBackgroundRect = new Rect();
        private Rect mDeclineActiveRect = new Rect();

        private Rect mAcceptRect = new Rect();
        private Rect mAcceptBackgroundRect = new Rect();
        private Rect mAcceptActiveRect = new Rect();

        private Rect mAcceptWithVideoRect = new Rect();
        private Rect mAcceptWithVideoBackgroundRect = new Rect();
        private Rect mAcceptWithVideoActiveRect = new Rect();

        private Drawable mCallDrawable;
        private Drawable mAcceptWhiteDrawable;
        private Drawable mAcceptWithVideoWhiteDrawable;
        private Drawable mDeclineWhiteDrawable;

        private ColorDrawable mBackgroundDrawable;
        private Paint mCircleLinePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        private Paint mCirclePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);

        private static final int COLOR_GREEN = 0xbb00771e;
        private static final int COLOR_RED = 0xfff44336;

        /**
         * Set once a decision has been reported. Nothing in this class clears it, so later presses
         * are ignored and the pressed drawing stays on screen.
         */
        private boolean mAnswered = false;
        /**
         * True while a gesture that began on the call button is in progress. It switches onDraw
         * from the idle button to the three targets.
         */
        private boolean mIsPressed = false;
        /**
         * These target flags are refreshed on every move. The hit test adds 16dp of slack, so
         * neighbouring active rects can match together; ACTION_UP resolves them in the order
         * decline, accept, video.
         */
        private boolean mIsInDecline = false;
        private boolean mIsInAccept = false;
        private boolean mIsInAcceptWithVideo = false;

        protected CallButtonsView(Context context) {
            super(context);
            setOnTouchListener(mOnTouchListener);

            // Outline for targets the finger is not over: near-white with a 3px stroke.
            mCircleLinePaint.setColor(0xd3ffffff);
            mCircleLinePaint.setStyle(Paint.Style.STROKE);
            mCircleLinePaint.setStrokeWidth(3);

            mCirclePaint.setStyle(Paint.Style.FILL);

            // Translucent black laid over the whole buttons area, which dims the avatar beneath.
            mBackgroundDrawable = new ColorDrawable();
            mBackgroundDrawable.setColor(0x77000000);

            mCallDrawable = getContext().getResources().getDrawable(R.drawable.call);
            mCallDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.primary_color), PorterDuff.Mode.SRC_IN);

            // mutate() gives this drawable its own state, so the white filter does not tint other
            // uses of the same resource.
            mAcceptWhiteDrawable = getContext().getResources().getDrawable(R.drawable.call_green).mutate();
            mAcceptWhiteDrawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

            mAcceptWithVideoWhiteDrawable = getContext().getResources().getDrawable(R.drawable.video_call_green).mutate();
            mAcceptWithVideoWhiteDrawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

            mDeclineWhiteDrawable = getContext().getResources().getDrawable(R.drawable.finish_call_red).mutate();
            mDeclineWhiteDrawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        }

        private OnTouchListener mOnTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean performClick = false;

                switch (event.getAction()) {
                    // A gesture starts only on the call button's background rect plus 16dp, and
                    // haptic feedback fires once per press. Returning true claims the gesture so
                    // that move and up events follow. A touch elsewhere returns false and is left
                    // to the view's own handling.
                    case MotionEvent.ACTION_DOWN:
                        if (!mAnswered) {
                            if (isEventIn(event, mCallBackgroundRect, Android.dpToSz(16))) {
                                performClick = true;
                                if (!mIsPressed) {
                                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                }
                                mIsPressed = true;
                            }
                        }
                        Log.d("CallButtons", "MotionEvent.ACTION_DOWN " + mIsPressed + " " + mAnswered);
                        invalidate();

                        return performClick;
                    // Every move recomputes which active rects hold the finger. Without a press
                    // all three flags are cleared.
                    case MotionEvent.ACTION_MOVE:
                        if (mIsPressed) {
                            mIsInAccept = isEventIn(event, mAcceptActiveRect, Android.dpToSz(16));
                            mIsInDecline = isEventIn(event, mDeclineActiveRect, Android.dpToSz(16));
                            mIsInAcceptWithVideo = isEventIn(event, mAcceptWithVideoActiveRect, Android.dpToSz(16));
                        } else {
                            mIsInDecline = false;
                            mIsInAccept = false;
                            mIsInAcceptWithVideo = false;
                        }

                        performClick = true;
                        invalidate();

                        return performClick;
                    // Only the first decision of a pressed, unanswered gesture is reported, and a
                    // release over no target reports nothing. The video target requests video;
                    // direct is the inverse of the hide-IP switch.
                    case MotionEvent.ACTION_UP:
                        if (!mAnswered && mIsPressed && mViewListener != null) {
                            if (mIsInDecline) {
                                mViewListener.onDecline(mPeer);
                                mAnswered = true;
                            } else if (mIsInAccept) {
                                mViewListener.onAccept(mPeer, false, !mHideIpView.isChecked());
                                mAnswered = true;
                            } else if (mIsInAcceptWithVideo) {
                                mViewListener.onAccept(mPeer, true, !mHideIpView.isChecked());
                                mAnswered = true;
                            }
                        }
                    // Reached on cancel and also by falling through from ACTION_UP. Unless an
                    // answer has been given, the press and target flags reset and the idle button
                    // returns. After an answer they stay set, which freezes the highlighted
                    // target.
                    case MotionEvent.ACTION_CANCEL:
                        performClick = false;
                        if (!mAnswered) {
                            mIsPressed = false;
                            mIsInDecline = false;
                            mIsInAccept = false;
                            mIsInAcceptWithVideo = false;
                        }
                        invalidate();

                        return performClick;
                }

                // Any other action is not consumed.
                performClick = false;
                invalidate();

                return performClick;
            }
        };

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            // The call icon is 48dp square and centred. On a 1080px-wide view at density 3, x =
            // (1080 - 144) / 2 = 468, so the icon spans 468 to 612.
            int x = (getMeasuredWidth() - Android.dpToSz(48)) / 2;
            int y = b - Android.dpToSz(192);
            mCallDrawable.setBounds(x, y, x + Android.dpToSz(48), y + Android.dpToSz(48));
            // The hit and drawing rect is anchored at t. onDraw re-bounds mCallDrawable to this
            // rect before drawing it.
            mCallRect.set(x, t, x + Android.dpToSz(48), t + Android.dpToSz(48));
            setBackgroundRect(mCallRect, mCallBackgroundRect);

            // Decline is the call rect moved 128dp left, to 84 through 228 in the example. Its
            // active rect extends to l on the left and down to b.
            mDeclineRect.set(mCallRect);
            mDeclineRect.left -= Android.dpToSz(128);
            mDeclineRect.right -= Android.dpToSz(128);
            setBackgroundRect(mDeclineRect, mDeclineBackgroundRect);
            mDeclineActiveRect.set(mDeclineBackgroundRect);
            mDeclineActiveRect.left = l;
            mDeclineActiveRect.bottom = b;

            // Accept is the call rect moved 128dp right, to 852 through 996 in the example. Its
            // active rect runs from the top to r and b.
            mAcceptRect.set(mCallRect);
            mAcceptRect.left += Android.dpToSz(128);
            mAcceptRect.right += Android.dpToSz(128);
            setBackgroundRect(mAcceptRect, mAcceptBackgroundRect);
            mAcceptActiveRect.set(mAcceptBackgroundRect);
            mAcceptActiveRect.top = 0;
            mAcceptActiveRect.right = r;
            mAcceptActiveRect.bottom = b;

            // Video accept is the call rect moved 112dp up. Its active rect runs from the top down
            // to its background bottom, and from the decline active rect's right edge to its own
            // background right edge.
            mAcceptWithVideoRect.set(mCallRect);
            mAcceptWithVideoRect.top -= Android.dpToSz(112);
            mAcceptWithVideoRect.bottom -= Android.dpToSz(112);
            setBackgroundRect(mAcceptWithVideoRect, mAcceptWithVideoBackgroundRect);
            mAcceptWithVideoActiveRect.set(mAcceptWithVideoBackgroundRect);
            mAcceptWithVideoActiveRect.top = 0;
            mAcceptWithVideoActiveRect.left = mDeclineActiveRect.right;
        }

        /**
         * Grows source by 12dp on each side into target. A 48dp icon thus gets a 72dp square, and
         * half its width is the circle radius used in onDraw.
         */
        private void setBackgroundRect(Rect source, Rect target) {
            int BACKGROUND_PADDING = Android.dpToSz(12);

            target.set(source);
            target.left -= BACKGROUND_PADDING;
            target.right += BACKGROUND_PADDING;
            target.top -= BACKGROUND_PADDING;
            target.bottom += BACKGROUND_PADDING;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The dim overlay is redrawn over the whole view on every frame.
            mBackgroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            mBackgroundDrawable.draw(canvas);

            // Idle state: a white disc with the call icon tinted in the primary colour.
            if (!mIsPressed) {
                mCirclePaint.setColor(0xffffffff);
                canvas.drawCircle((float) (mCallBackgroundRect.left + mCallBackgroundRect.width() / 2),
                        (float) (mCallBackgroundRect.top + mCallBackgroundRect.height() / 2),
                        (float) (mCallBackgroundRect.width() / 2),
                        mCirclePaint);
                mCallDrawable.setBounds(mCallRect);
                mCallDrawable.draw(canvas);
            }

            // Pressed state: the call button is hidden. Each target shows a filled disc while the
            // finger is in its active rect, green for both accepts and red for decline, and an
            // outline otherwise. Its white icon is drawn on top either way.
            if (mIsPressed) {

                if (mIsInAccept) {
                    mCirclePaint.setColor(COLOR_GREEN);
                    canvas.drawCircle((float) (mAcceptBackgroundRect.left + mAcceptBackgroundRect.width() / 2),
                            (float) (mAcceptBackgroundRect.top + mAcceptBackgroundRect.height() / 2),
                            (float) (mAcceptBackgroundRect.width() / 2),
                            mCirclePaint);
                } else {
                    canvas.drawCircle((float) (mAcceptBackgroundRect.left + mAcceptBackgroundRect.width() / 2),
                            (float) (mAcceptBackgroundRect.top + mAcceptBackgroundRect.height() / 2),
                            (float) (mAcceptBackgroundRect.width() / 2),
                            mCircleLinePaint);
                }
                mAcceptWhiteDrawable.setBounds(mAcceptRect);
                mAcceptWhiteDrawable.draw(canvas);

                if (mIsInAcceptWithVideo) {
                    mCirclePaint.setColor(COLOR_GREEN);
                    canvas.drawCircle((float) (mAcceptWithVideoBackgroundRect.left + mAcceptWithVideoBackgroundRect.width() / 2),
                            (float) (mAcceptWithVideoBackgroundRect.top + mAcceptWithVideoBackgroundRect.height() / 2),
                            (float) (mAcceptWithVideoBackgroundRect.width() / 2),
                            mCirclePaint);
                } else {
                    canvas.drawCircle((float) (mAcceptWithVideoBackgroundRect.left + mAcceptWithVideoBackgroundRect.width() / 2),
                            (float) (mAcceptWithVideoBackgroundRect.top + mAcceptWithVideoBackgroundRect.height() / 2),
                            (float) (mAcceptWithVideoBackgroundRect.width() / 2),
                            mCircleLinePaint);
                }
                mAcceptWithVideoWhiteDrawable.setBounds(mAcceptWithVideoRect);
                mAcceptWithVideoWhiteDrawable.draw(canvas);

                if (mIsInDecline) {
                    mCirclePaint.setColor(COLOR_RED);
                    canvas.drawCircle((float) (mDeclineBackgroundRect.left + mDeclineBackgroundRect.width() / 2),
                            (float) (mDeclineBackgroundRect.top + mDeclineBackgroundRect.height() / 2),
                            (float) (mDeclineBackgroundRect.width() / 2),
                            mCirclePaint);
                } else {
                    canvas.drawCircle((float) (mDeclineBackgroundRect.left + mDeclineBackgroundRect.width() / 2),
                            (float) (mDeclineBackgroundRect.top + mDeclineBackgroundRect.height() / 2),
                            (float) (mDeclineBackgroundRect.width() / 2),
                            mCircleLinePaint);
                }
                mDeclineWhiteDrawable.setBounds(mDeclineRect);
                mDeclineWhiteDrawable.draw(canvas);

            }

        }

    }

}

/*
 * A fixed-height result row for contact search, built entirely in code. It holds a rounded avatar,
 * a nickname line, a login line, a bottom divider and three right-aligned pill labels for add,
 * cancel and "you". init creates and styles the children once. onMeasure sizes the buttons first
 * and reserves the widest button's width before it measures the avatar and text. onLayout places
 * all three buttons at the same spot, and bind decides by visibility which of them appears. The
 * buttons ignore touches themselves. Instead, a touch listener on the row hit-tests them with a
 * slop margin and reports taps to the Listener with the bound user.
 */
package com.belmedex.client.views.searchcontacts;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.model.VSearchContacts;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.views.custom.CustomViewGroup;
import com.belmedex.client.views.custom.RoundedRectImageView;
import com.belmedex.client.views.custom.TextLayoutView;

/**
 * Search result item view with avatar, nickname, login and action buttons.
 */
public class SearchContactsUserView extends CustomViewGroup {

    /**
     * Callbacks receive whatever user was last passed to bind, which is the user stored at tap
     * time rather than at bind of the listener.
     */
    public interface Listener {
        void onAdd(VSearchContacts.User user);

        void onCancelAdd(VSearchContacts.User user);
    }

    private ImageView mAvatarView;
    /**
     * Avatar edge length in pixels, used for both the layout params and the size of the letter
     * tile drawable.
     */
    private int mAvatarSize;
    private TextView mNickNameView;
    private TextView mLoginTextView;
    private View mBottomLineView;
    private TextLayoutView mConfirmButton;
    private TextLayoutView mDeleteButton;
    private TextLayoutView mYouButton;

    private VSearchContacts.User mUser;
    private Listener mListener;

    /**
     * Fixed row height. onMeasure always reports it as the measured height, and the nickname
     * centring in onLayout uses it.
     */
    private int mItemHeight;

    public SearchContactsUserView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle, int style) {
        super.init(attrs, defStyle, style);

        // The avatar's left margin comes from this value, which is stored in a field inherited
        // from the base class.
        mMarginLeftRight = (int) getContext().getResources().getDimension(R.dimen.contactlist_avatar_margin_left);
        mItemHeight = Android.dpToSz(72);

        setBackgroundResource(Android.sSelectableItemBackground);
        setClickable(true);

        mAvatarView = new RoundedRectImageView(getContext(), false);
        ((RoundedRectImageView) mAvatarView).setCornerRadius(Android.dpToSz(6), false);
        // Adding 0.5 before the int cast rounds to the nearest pixel, so a dimension of 47.6
        // becomes 48 rather than 47.
        mAvatarSize = (int) (getContext().getResources().getDimension(R.dimen.list_item_contact_avatar_width) + 0.5);
        mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(mAvatarSize, mAvatarSize);
        layoutParams.setMargins(mMarginLeftRight, 0, 0, 0);
        mAvatarView.setLayoutParams(layoutParams);
        addView(mAvatarView);

        // Uses the attrs and defStyle given to init. The public constructor passes null and 0, so
        // the text views get the default style.
        mNickNameView = new AppCompatTextView(getContext(), attrs, defStyle);
        mNickNameView.setSingleLine();
        mNickNameView.setEllipsize(TextUtils.TruncateAt.END);
        mNickNameView.setTextColor(Android.getColor(getContext(), R.color.text_color_primary));
        mNickNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left),
                Android.dpToSz(16), 0, 0);
        mNickNameView.setLayoutParams(layoutParams);
        addView(mNickNameView);

        mLoginTextView = new AppCompatTextView(getContext(), attrs, defStyle);
        mLoginTextView.setSingleLine();
        mLoginTextView.setEllipsize(TextUtils.TruncateAt.END);
        mLoginTextView.setTextColor(Android.getColor(getContext(), R.color.text_color_secondary));
        mLoginTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left),
                0, Android.dpToSz(16), 0);
        mLoginTextView.setLayoutParams(layoutParams);
        addView(mLoginTextView);

        mBottomLineView = new View(getContext());
        mBottomLineView.setBackgroundColor(Android.getColor(getContext(), R.color.divider));
        layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.list_item_contact_name_margin_left), 0, 0, 0);
        mBottomLineView.setLayoutParams(layoutParams);
        addView(mBottomLineView);

        mConfirmButton = new TextLayoutView(getContext());
        mConfirmButton.setTextColor(ContextCompat.getColor(getContext(), R.color.window_background));
        mConfirmButton.setTextSize(12);
        mConfirmButton.setText(getResources().getString(R.string.search_contacts_add).toUpperCase());
        mConfirmButton.setBold();
        layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        mConfirmButton.setPadding(Android.dpToSz(16), Android.dpToSz(6), Android.dpToSz(16), Android.dpToSz(6));
        // With its own touches ignored, the add button is driven only by the row's touch listener
        // below.
        mConfirmButton.setIgnoreTouchEvents(true);
        mConfirmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_blue_solid));
        mConfirmButton.setLayoutParams(layoutParams);
        addView(mConfirmButton);

        mDeleteButton = new TextLayoutView(getContext());
        mDeleteButton.setTextColor(0xff212121);
        mDeleteButton.setTextSize(12);
        mDeleteButton.setBold();
        mDeleteButton.setText(getResources().getString(R.string.search_contacts_cancel).toUpperCase());
        layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        mDeleteButton.setPadding(Android.dpToSz(16), Android.dpToSz(6), Android.dpToSz(16), Android.dpToSz(6));
        // Like the add button, the cancel button relies on the row listener for taps.
        mDeleteButton.setIgnoreTouchEvents(true);
        mDeleteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_solid));
        mDeleteButton.setLayoutParams(layoutParams);
        addView(mDeleteButton);

        mYouButton = new TextLayoutView(getContext());
        mYouButton.setTextColor(0xff212121);
        mYouButton.setTextSize(12);
        mYouButton.setBold();
        mYouButton.setText(getResources().getString(R.string.search_contacts_you).toUpperCase());
        layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        mYouButton.setPadding(Android.dpToSz(16), Android.dpToSz(6), Android.dpToSz(16), Android.dpToSz(6));
        mYouButton.setIgnoreTouchEvents(true);
        mYouButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_gray_solid));
        mYouButton.setLayoutParams(layoutParams);
        // The touch listener never tests this label, so a tap on it falls through to the row's
        // normal click handling.
        mYouButton.setClickable(false);
        addView(mYouButton);

        // Touches on the add/cancel buttons (with a slop area) trigger the listener instead of the item click.
        setOnTouchListener(new OnTouchListener() {
            // Remembers whether the press began inside a button zone, so a finger that lands
            // elsewhere and slides onto a button does not fire a callback on release.
            private boolean mDownOnButton;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Widens each button's hit box by 24dp on every side, which makes the small pills
                // easier to hit.
                int slope = Android.dpToSz(24);

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mDownOnButton = isViewInEvent(mConfirmButton, motionEvent, slope)
                                || isViewInEvent(mDeleteButton, motionEvent, slope);
                        // Returning true on a down inside a zone means the row's onTouchEvent
                        // never sees it, so the row does not start its own press or click for a
                        // button tap.
                        if (isViewInEvent(mConfirmButton, motionEvent, slope)) {
                            return true;
                        }
                        if (isViewInEvent(mDeleteButton, motionEvent, slope)) {
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The release must also fall inside a zone. If both zones match, the add
                        // action wins because it is checked first.
                        if (mDownOnButton && (isViewInEvent(mConfirmButton, motionEvent, slope) || isViewInEvent(mDeleteButton, motionEvent, slope))) {
                            if (isViewInEvent(mConfirmButton, motionEvent, slope)) {
                                addClicked();
                            } else {
                                cancelAddClicked();
                            }
                            return true;
                        }
                        break;
                }

                // Moves, cancels and touches outside the zones fall through, so the row's normal
                // click and pressed-state handling still run.
                return false;
            }
        });
    }

    /**
     * Event coordinates are relative to this row, so they compare directly with the child bounds.
     * A hidden or null view never matches. For example, a button spanning x 300 to 380 with a 48px
     * slop accepts any x from 252 to 428.
     */
    private boolean isViewInEvent(View view, MotionEvent motionEvent, int slope) {
        if (view != null && motionEvent != null && view.getVisibility() == VISIBLE) {
            float x = motionEvent.getX();

            float y = motionEvent.getY();

            if (x >= getLeftInLayout(view) - slope && x <= getRightInLayout(view) + slope
                    && y >= getTopInLayout(view) - slope && y <= getBottomInLayout(view) + slope) {
                return true;
            }
        }

        return false;
    }

    private void addClicked() {
        if (mListener != null) {
            mListener.onAdd(mUser);
        }
    }

    private void cancelAddClicked() {
        if (mListener != null) {
            mListener.onCancelAdd(mUser);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The call to super is kept, but its result is replaced by the setMeasuredDimension call
        // at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Accumulates the horizontal space already taken, which is then passed as widthUsed so the
        // avatar and text are measured in what is left.
        int needW = getPaddingLeft() + getPaddingRight();
        int needH = mItemHeight;

        // --------------------------------------------------------------------------------
        // action buttons

        measureChildWithMargins(mConfirmButton, widthMeasureSpec, needW, heightMeasureSpec, needH);
        measureChildWithMargins(mDeleteButton, widthMeasureSpec, needW, heightMeasureSpec, needH);
        measureChildWithMargins(mYouButton, widthMeasureSpec, needW, heightMeasureSpec, needH);

        // The buttons share one position, so only the widest is reserved, plus 24dp. For widths of
        // 80, 60 and 0 pixels, the reserve is 80 pixels plus 24dp.
        int maxW = Math.max(getWidthInLayout(mConfirmButton),
                Math.max(getWidthInLayout(mYouButton), getWidthInLayout(mDeleteButton)));
        // If every button reports zero width, only a 16dp gap is kept at the right.
        if (maxW > 0) {
            needW += maxW + Android.dpToSz(24);
        } else {
            needW += Android.dpToSz(16);
        }

        // ================================================================================
        // bottom Line View

        measureChildWithMargins(mBottomLineView, widthMeasureSpec, 0, heightMeasureSpec, needH);

        // ================================================================================
        // Avatar View

        measureChildWithMargins(mAvatarView, widthMeasureSpec, needW, heightMeasureSpec, needH);

        // ================================================================================
        // Nickname TextView

        measureChildWithMargins(mNickNameView, widthMeasureSpec, needW, heightMeasureSpec, needH);

        // ================================================================================
        // Login TextView

        measureChildWithMargins(mLoginTextView, widthMeasureSpec, needW, heightMeasureSpec, needH);

        // Width is taken from the spec size whatever its mode, and height is always the fixed item
        // height, not the children's content.
        setMeasuredDimension(width, needH);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // ================================================================================
        // Avatar View

        int y = (getMeasuredHeight() - getHeightInLayout(mAvatarView)) / 2;
        // Centres the avatar vertically in the measured row height.
        layoutChild(mAvatarView, 0, y);

        // ================================================================================
        // Nickname TextView

        if (getHeightInLayout(mLoginTextView) == 0) {
            // If the login line has no height, the nickname is centred and then raised 8dp. With a
            // 72dp row and a 24dp nickname, that gives (72 - 24) / 2 - 8 = 16dp. Otherwise the
            // nickname is placed at 0.
            y = (mItemHeight - getHeightInLayout(mNickNameView)) / 2 - Android.dpToSz(8);
        } else {
            y = 0;
        }
        layoutChild(mNickNameView, 0, y);

        // ================================================================================
        // bottom line View

        y = getMeasuredHeight() - getHeightInLayout(mBottomLineView);
        // Places the divider so that its bottom touches the row's bottom edge.
        layoutChild(mBottomLineView, 0, y);

        // ================================================================================
        // Login TextView

        y = Android.dpToSz(36);
        // The login line sits at a fixed 36dp from the top, below the nickname.
        layoutChild(mLoginTextView, 0, y);


        // ================================================================================
        // Delete

        int dX = (right - left) - Android.dpToSz(16) - getWidthInLayout(mDeleteButton);
        // Each button is right-aligned 16dp from the row's right edge and centred vertically. With
        // 16dp at 32px, a 400px row and a 100px button give an x of 268. All three overlap, and
        // the visibility set in bind decides which one shows.
        int dY = (getMeasuredHeight() - getHeightInLayout(mDeleteButton)) / 2;
        layoutChild(mDeleteButton, dX, dY);

        // ================================================================================
        // You Button

        dX = (right - left) - Android.dpToSz(16) - getWidthInLayout(mYouButton);
        dY = (getMeasuredHeight() - getHeightInLayout(mYouButton)) / 2;
        layoutChild(mYouButton, dX, dY);

        // ================================================================================
        // Add

        dX = (right - left) - Android.dpToSz(16) - getWidthInLayout(mConfirmButton);
        dY = (getMeasuredHeight() - getHeightInLayout(mConfirmButton)) / 2;
        layoutChild(mConfirmButton, dX, dY);
    }

    /**
     * Stores the user and listener for later taps and hides the divider on the last row. A null
     * user clears the text, resets the typeface and underline and sets a placeholder avatar, but
     * leaves button visibility and layout as they were.
     */
    public void bind(VSearchContacts.User user, boolean addPending, boolean isLastItem, Listener listener) {
        mUser = user;
        mListener = listener;
        mBottomLineView.setVisibility(isLastItem ? GONE : VISIBLE);
        if (user == null) {
            mNickNameView.setTypeface(null, Typeface.NORMAL);
            mLoginTextView.setTypeface(null, Typeface.NORMAL);
            mNickNameView.setPaintFlags(mNickNameView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));

            mNickNameView.setText("");
            mLoginTextView.setText("");

            mAvatarView.setImageResource(R.drawable.vector_profile_contact_outline_bg_48dp);
        } else {
            // Users already in the list show no button at all. The account's own login shows only
            // the "you" label. Any other user shows add, or cancel when an add is pending.
            if (user.alreadyInList) {
                mYouButton.setVisibility(GONE);
                mConfirmButton.setVisibility(GONE);
                mDeleteButton.setVisibility(GONE);
            } else if (VCAccount.getLogin() != null && VCAccount.getLogin().equals(user.login)) {
                mYouButton.setVisibility(VISIBLE);
                mConfirmButton.setVisibility(GONE);
                mDeleteButton.setVisibility(GONE);
            } else {
                mYouButton.setVisibility(GONE);
                mConfirmButton.setVisibility(addPending ? GONE : VISIBLE);
                mDeleteButton.setVisibility(addPending ? VISIBLE : GONE);
            }

            // The nickname line falls back to the login when no nickname is set. The same fallback
            // supplies the name for the letter tile below.
            if (TextUtils.isEmpty(user.nickname)) {
                mNickNameView.setText(user.login);
            } else {
                mNickNameView.setText(user.nickname);
            }

            mLoginTextView.setText(user.login);

            mAvatarView.setImageDrawable(
                    LetterTileDrawable.createLetterTileDrawable(
                            getContext(),
                            TextUtils.isEmpty(user.nickname) ? user.login : user.nickname,
                            user.login,
                            mAvatarSize,
                            mAvatarSize,
                            LetterTileDrawable.Type.Letter
                    )
            );

            // New text and button visibility can change the sizes of the children, so the row is
            // measured and laid out again.
            requestLayout();
        }
    }
}

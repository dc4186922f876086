/*
 * Renders one participant row of a media conference list as a fixed-height two-line item with a
 * rounded avatar, the display name, a state line, an optional video icon and a bottom divider.
 * init builds and adds all child views once. onMeasure forces the row to the full available width
 * and the configured two-line height, and onLayout places the children relative to one another.
 * bind fills the row from a participant, can be called again on the same view to reuse it for
 * another participant, and ties the avatar's click to whichever participant was bound last.
 */
package com.belmedex.client.views.custom;

import android.content.Context;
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
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.model.VMediaConference;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCContactList;

public class MediaConferenceParticipantView extends CustomViewGroup {
    public final static String LOG_TAG = "MCParticipantView";

    private ImageView mAvatarView;
    private ImageView mVideoIconView;
    private TextView mNickNameView;
    private TextView mStateTextView;

    /**
     * Last participant passed to bind; the avatar click listener reads it at click time rather
     * than capturing the argument.
     */
    private VMediaConference.VMediaConferenceParticipant mParticipant;

    /**
     * Fixed row height taken from a dimension resource; onMeasure always reports this height
     * whatever the children need.
     */
    private int mItemHeight; // Item height in px

    private View mBottomLineView;
    private int mAvatarSize; // in px

    public MediaConferenceParticipantView(Context context) {
        super(context);
        // The constructor passes null attributes and zero styles, so the text views below are
        // created with no XML attributes.
        init(null, 0, 0);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle, int defStyleRes) {
        super.init(attrs, defStyle, defStyleRes);
        mMarginLeftRight = Android.dpToSz(16);
        // getDimension returns a float, and adding 0.5 before the int cast rounds to the nearest
        // pixel, e.g. 72.6 becomes 73 and 72.4 becomes 72.
        mItemHeight = (int) (getContext().getResources().getDimension(R.dimen.list_two_line_item_height) + 0.5);

        // Set background
        setBackgroundResource(Android.sSelectableItemBackground);

        // Set clickable
        setClickable(true);

        // Avatar
        mAvatarView = new RoundedRectImageView(getContext(), false);
        ((RoundedRectImageView) mAvatarView).setCornerRadius(Android.dpToSz(6), false);
        mAvatarSize = (int) (getContext().getResources().getDimension(R.dimen.list_item_contact_avatar_width) + 0.5);
        mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mAvatarView.setColorFilter(Android.getColor(getContext(), R.color.avatar_tint));
        MarginLayoutParams lp = new MarginLayoutParams(mAvatarSize, mAvatarSize);
        lp.setMargins(mMarginLeftRight, 0, 0, 0);
        mAvatarView.setLayoutParams(lp);
        addView(mAvatarView);

        // Video Icon
        mVideoIconView = new ImageView(getContext());
        mVideoIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mVideoIconView.setImageResource(R.drawable.vector_video_call_outline);
        mVideoIconView.setColorFilter(Android.getColor(getContext(), R.color.tint_757575));
        lp = new MarginLayoutParams(Android.dpToSz(14), Android.dpToSz(14));
        // The 2dp bottom margin lifts the icon slightly, since onLayout aligns its bottom with the
        // bottom of the state text.
        lp.setMargins(Android.dpToSz(8), 0, 0, Android.dpToSz(2));
        mVideoIconView.setLayoutParams(lp);
        // Hidden until bind sees a participant with a positive width.
        mVideoIconView.setVisibility(View.GONE);
        addView(mVideoIconView);

        // Nick Name
        mNickNameView = new AppCompatTextView(getContext(), attrs, defStyle);

        mNickNameView.setSingleLine();
        mNickNameView.setEllipsize(TextUtils.TruncateAt.END);
        mNickNameView.setTextColor(getContext().getResources().getColor(R.color.text_color_primary));
        mNickNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                getResources().getInteger(R.integer.list_item_contact_name_text_size_int));
        lp = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins((int) (getResources().getDimension(R.dimen.list_item_contact_name_margin_left)),
                Android.dpToSz(8), Android.dpToSz(16), 0);
        mNickNameView.setLayoutParams(lp);
        addView(mNickNameView);

        // State text
        mStateTextView = new AppCompatTextView(getContext(), attrs, defStyle);
        mStateTextView.setSingleLine();
        mStateTextView.setEllipsize(TextUtils.TruncateAt.END);
        mStateTextView.setTextColor(getContext().getResources().getColor(R.color.text_color_secondary));
        mStateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // This light typeface is replaced the first time bind calls setTypeface with a null
        // family.
        mStateTextView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        lp = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins((int) (getResources().getDimension(R.dimen.list_item_contact_name_margin_left)),
                Android.dpToSz(2), 0, 0);
        mStateTextView.setLayoutParams(lp);
        addView(mStateTextView);

        // Divider
        mBottomLineView = new View(getContext());
        mBottomLineView.setBackgroundColor(getContext().getResources().getColor(R.color.divider));
        lp = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.dpToSz(1));
        // Starting the divider at the name margin makes it begin under the text column rather than
        // under the avatar.
        lp.setMargins((int) (getResources().getDimension(R.dimen.list_item_contact_name_margin_left)),
                0, 0, 0);
        mBottomLineView.setLayoutParams(lp);
        addView(mBottomLineView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentHorizontalPadding = getPaddingLeft() + getPaddingRight();

        // Every child gets the same parent specs, with the row height passed as the height already
        // used; all but the state text also have the row's horizontal padding deducted.
        measureChildWithMargins(
                mBottomLineView, widthMeasureSpec, parentHorizontalPadding,
                heightMeasureSpec, mItemHeight);
        measureChildWithMargins(
                mAvatarView, widthMeasureSpec, parentHorizontalPadding,
                heightMeasureSpec, mItemHeight);
        measureChildWithMargins(
                mVideoIconView, widthMeasureSpec, parentHorizontalPadding,
                heightMeasureSpec, mItemHeight);
        measureChildWithMargins(
                mNickNameView, widthMeasureSpec, parentHorizontalPadding,
                heightMeasureSpec, mItemHeight);
        // The state text is measured with no horizontal padding deducted, unlike the other
        // children.
        measureChildWithMargins(
                mStateTextView, widthMeasureSpec, 0,
                heightMeasureSpec, mItemHeight);

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The height ignores the children's measured heights, so every row is exactly mItemHeight
        // tall. Under an UNSPECIFIED width spec getSize can be 0.
        setMeasuredDimension(measuredWidth, mItemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centres the avatar vertically; for a 72px row and a 40px avatar the top is (72 - 40) / 2
        // = 16.
        int top = (getMeasuredHeight() - getHeightInLayout(mAvatarView)) / 2;
        layoutChild(mAvatarView, l, top);
        layoutChild(mNickNameView, l, 0);
        // Places the divider so its bottom edge sits on the bottom of the row.
        layoutChild(mBottomLineView, l, getMeasuredHeight() - getHeightInLayout(mBottomLineView));
        // The state line starts where the name ends, so the name has to be laid out first.
        layoutChild(mStateTextView, l, getBottomInLayout(mNickNameView));

        int left = getRightInLayout(mStateTextView);
        // Puts the video icon directly to the right of the state text with both bottoms aligned,
        // so the state text must be laid out before this line.
        top = getBottomInLayout(mStateTextView) - getHeightInLayout(mVideoIconView);
        layoutChild(mVideoIconView, left, top);
    }

    public void bind(VMediaConference.VMediaConferenceParticipant participant, ImageLoader imageLoader, boolean last) {
        // A null participant leaves the previous binding and all displayed values untouched.
        if (participant == null)
            return;

        mParticipant = participant;
        VAccount account = VDataStore.getInstance().obtainObject(VAccount.class);
        // Compares the current account's full ID with the participant's user string to decide if
        // the row shows the local user.
        boolean isSelf = account.vid.fullID().equals(participant.user);

        // A positive width is what marks the participant as sending video here.
        mVideoIconView.setVisibility(mParticipant.width > 0 ? View.VISIBLE : View.GONE);

        mNickNameView.setText(participant.display_name);

        VID vid = VID.fromString(participant.user);
        VContactList.ContactItem contact = VCContactList.getContact(participant.user);
        // A letter tile is always set first so the avatar has content even if no image loader is
        // given or no image exists.
        LetterTileDrawable.setLetterTileDrawable(getContext(), mAvatarView, participant.user,
                vid, contact, isSelf, account, mAvatarSize, LetterTileDrawable.Type.Letter);

        // Only with a loader is the tile replaced by a real image: the own picture for the local
        // user, otherwise the contact's public or private avatar, and only when the contact is
        // known and has one.
        if (imageLoader != null) {
            if (isSelf) {
                imageLoader.loadSelfImage(mAvatarView);
            } else if (contact != null && (contact.avatar_exists || contact.private_avatar_exists)) {
                imageLoader.loadContactImage("mediaconferenceparticipant", contact, mAvatarView,
                        contact.private_avatar_exists);
            }
        }

        // Click listeners
        mAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VCContactList.showContactInfo(mParticipant.user);
            }
        });

        mStateTextView.setText(VMediaConference.getStateName(participant.state));
        // The last row in the list gets no divider.
        mBottomLineView.setVisibility(last ? View.GONE : View.VISIBLE);

        int colorRes = R.color.text_color_secondary;
        int style = Typeface.NORMAL;
        // Only the active state is drawn bold in green; every other state uses the normal
        // secondary text colour, which also resets a row reused from an active participant.
        if (mParticipant.state == VMediaConference.MediaConferenceParticipantState.StateActive) {
            colorRes = R.color.primary_dark_color_green;
            style = Typeface.BOLD;
        }
        // Passing null as the family with a style makes Android fall back to its default typeface
        // for that style.
        mStateTextView.setTypeface(null, style);
        mStateTextView.setTextColor(Android.getColor(getContext(), colorRes));
    }
}

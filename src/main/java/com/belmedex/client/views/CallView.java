/*
 * Builds a call screen in code. A primary-colored top block holds the toolbar, the called number,
 * a voice spinner, a status line and a duration label. An avatar image fills the space below it,
 * and two floating buttons at the bottom right are for ending the call and for video. The view
 * only lays these out; callers set their content and handlers through the getters. Dialer presses
 * and the detach event go to the CallViewModel given to the constructor; after detach that
 * reference is dropped and later presses are ignored.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.viewmodel.CallViewModel;

@SuppressWarnings("ALL")
public class CallView extends RelativeLayout {

    /**
     * Set to null in onDetachedFromWindow; every use checks for null.
     */
    private CallViewModel mModelRef;
    private TextView mDuration;
    private TextView mCallNumber;
    private TextView mStatus;
    private FloatingActionButton mDecline;
    private FloatingActionButton mShowVideoView;
    private Toolbar mToolbar;
    private Spinner mVoiceSpinner;
    private ImageView mAvatarView;

    /**
     * Views get fixed ids 1024 to 1030 because RelativeLayout rules such as BELOW, LEFT_OF and
     * ABOVE find siblings by id, so the ids must differ within each layout.
     */
    public CallView(@NonNull Context context, CallViewModel modelRef) {
        super(context);
        mModelRef = modelRef;

        // The top block is pinned to the top and wraps its content; the avatar is placed below it,
        // so this block's height decides where the avatar starts.
        RelativeLayout topLayout = new RelativeLayout(getContext());
        topLayout.setId(1024);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(ALIGN_PARENT_TOP);
        topLayout.setLayoutParams(layoutParams);
        topLayout.setBackgroundColor(
                ContextCompat.getColor(
                        getContext(), R.color.primary_color
                )
        );
        addView(topLayout);

        mToolbar = new Toolbar(getContext());
        mToolbar.setId(1025);
        mToolbar.setTitleTextColor(
                ContextCompat.getColor(getContext(), R.color.window_background)
        );
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        RelativeLayout.LayoutParams toolBarLayoutParams
                = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Android.sActionBarSize);
        toolBarLayoutParams.addRule(ALIGN_PARENT_TOP);
        mToolbar.setLayoutParams(toolBarLayoutParams);
        topLayout.addView(mToolbar);

        // The number is centered under the toolbar at 32sp, with 16dp above and below, and is
        // ellipsized at the end after two lines.
        mCallNumber = new TextView(getContext());
        mCallNumber.setId(1026);
        mCallNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        mCallNumber.setTextColor(
                ContextCompat.getColor(getContext(), R.color.window_background)
        );
        mCallNumber.setPadding(Android.dpToSz(24), 0, Android.dpToSz(24), 0);
        mCallNumber.setMaxLines(2);
        mCallNumber.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams callNumberLayoutParams
                = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
        callNumberLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        callNumberLayoutParams.addRule(RelativeLayout.BELOW, mToolbar.getId());
        callNumberLayoutParams.bottomMargin = Android.dpToSz(16);
        callNumberLayoutParams.topMargin = Android.dpToSz(16);
        mCallNumber.setLayoutParams(callNumberLayoutParams);
        topLayout.addView(mCallNumber);

        mVoiceSpinner = new Spinner(getContext());
        // The background is mutated before tinting, so the color filter changes only this
        // spinner's background and not other drawables that share the same state.
        mVoiceSpinner.getBackground().mutate().setColorFilter(ContextCompat.getColor(getContext(),
                        R.color.window_background
                ),
                PorterDuff.Mode.SRC_ATOP);
        mVoiceSpinner.setId(1027);
        mVoiceSpinner.setPadding(0, Android.dpToSz(8), 0, Android.dpToSz(8));
        RelativeLayout.LayoutParams layoutParamsSpinner
                = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
        layoutParamsSpinner.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParamsSpinner.addRule(BELOW, mCallNumber.getId());
        // The 16dp right margin is added only below API 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            layoutParamsSpinner.rightMargin = Android.dpToSz(16);
        }
        layoutParamsSpinner.topMargin = Android.dpToSz(12);
        mVoiceSpinner.setLayoutParams(layoutParamsSpinner);
        topLayout.addView(mVoiceSpinner);

        // The status line sits below the number and left of the spinner, so its text is bounded by
        // the spinner and is cut to two lines with an ellipsis.
        mStatus = new TextView(getContext());
        mStatus.setId(1028);
        mStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mStatus.setTextColor(
                ContextCompat.getColor(getContext(), R.color.window_background)
        );
        mStatus.setPadding(Android.dpToSz(0), 0, 0, Android.dpToSz(8));
        mStatus.setMaxLines(2);
        mStatus.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams statusLayoutParams
                = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
        statusLayoutParams.addRule(ALIGN_PARENT_LEFT);
        statusLayoutParams.addRule(CENTER_HORIZONTAL);
        statusLayoutParams.addRule(BELOW, mCallNumber.getId());
        statusLayoutParams.addRule(LEFT_OF, mVoiceSpinner.getId());
        statusLayoutParams.topMargin = Android.dpToSz(18);
        statusLayoutParams.leftMargin = Android.dpToSz(24);
        statusLayoutParams.rightMargin = Android.dpToSz(16);
        statusLayoutParams.bottomMargin = Android.dpToSz(8);
        mStatus.setLayoutParams(statusLayoutParams);
        topLayout.addView(mStatus);

        // Duration is aligned to the top right of the top block, the corner the toolbar also
        // spans; it is added after the toolbar, so it draws over it.
        mDuration = new TextView(getContext());
        mDuration.setId(1029);
        mDuration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mDuration.setTextColor(
                ContextCompat.getColor(getContext(), R.color.window_background)
        );
        RelativeLayout.LayoutParams layoutParamsDuration
                = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParamsDuration.topMargin = Android.dpToSz(12);
        layoutParamsDuration.rightMargin = Android.dpToSz(16);
        layoutParamsDuration.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParamsDuration.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mDuration.setLayoutParams(layoutParamsDuration);
        topLayout.addView(mDuration);

        // The avatar fills from under the top block to the bottom of this view, cropped to fill;
        // the buttons are added after it so they draw on top.
        mAvatarView = new ImageView(getContext());
        mAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams layoutParamsAvatar
                = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParamsAvatar.addRule(ALIGN_PARENT_RIGHT);
        layoutParamsAvatar.addRule(ALIGN_PARENT_LEFT);
        layoutParamsAvatar.addRule(ALIGN_PARENT_BOTTOM);
        layoutParamsAvatar.addRule(BELOW, topLayout.getId());
        mAvatarView.setLayoutParams(layoutParamsAvatar);
        addView(mAvatarView);

        // The red style reaches the button through a ContextThemeWrapper around the context; the
        // color filter below tints the image with window_background.
        mDecline = new FloatingActionButton(
                new ContextThemeWrapper(getContext(),
                        R.style.FloatingActionButton_Red), null, 0
        );
        mDecline.setId(1030);
        mDecline.setImageResource(R.drawable.finish_call_outline);
        mDecline.setColorFilter(
                ContextCompat.getColor(getContext(), R.color.window_background)
        );
        // Unscaled, so the word on the image keeps its size instead of being fitted into 24dp.
        mDecline.setScaleType(ImageView.ScaleType.CENTER);
        mDecline.setSize(FloatingActionButton.SIZE_NORMAL);
        RelativeLayout.LayoutParams layoutParamsDeclineBtn
                = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
        layoutParamsDeclineBtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParamsDeclineBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Compat padding adds room for the shadow on every API level, and the 4dp right margin is
        // on top of that padding.
        layoutParamsDeclineBtn.setMargins(0, 0, Android.dpToSz(4), 0);
        mDecline.setLayoutParams(layoutParamsDeclineBtn);
        mDecline.setUseCompatPadding(true);
        addView(mDecline);

        // The video button has no id because no layout rule refers to it.
        mShowVideoView = new FloatingActionButton(
                new ContextThemeWrapper(getContext(),
                        R.style.FloatingActionButton_Green), null, 0
        );
        mShowVideoView.setImageResource(R.drawable.vector_video_call_outline);
        mShowVideoView.setColorFilter(
                ContextCompat.getColor(getContext(), R.color.window_background)
        );
        mShowVideoView.setScaleType(ImageView.ScaleType.CENTER);
        mShowVideoView.setSize(FloatingActionButton.SIZE_NORMAL);
        RelativeLayout.LayoutParams layoutParamsShowVideoBtn
                = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
        layoutParamsShowVideoBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The button is placed above the end-call button, then pulled 20dp lower by the negative
        // bottom margin, which shrinks the gap between the two buttons by 20dp.
        layoutParamsShowVideoBtn.addRule(RelativeLayout.ABOVE, mDecline.getId());
        layoutParamsShowVideoBtn.setMargins(0, 0, Android.dpToSz(4), -Android.dpToSz(20));
        mShowVideoView.setLayoutParams(layoutParamsShowVideoBtn);
        mShowVideoView.setUseCompatPadding(true);
        addView(mShowVideoView);
    }

    /**
     * Passes the pressed button's code to the model; the press is ignored once the view has been
     * detached.
     */
    public void onDialerBtnPress(String buttonCode) {
        if (mModelRef != null) {
            mModelRef.onDialerBtnPress(buttonCode);
        }
    }

    /**
     * Tells the model once that the view has left the window, then drops the reference, so this
     * view no longer holds the model and a later reattach doesn't restore it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mModelRef != null) {
            mModelRef.onDetachedFromWindow();
            mModelRef = null;
        }
    }

    /**
     * These getters hand out the child views so callers can fill in text, images and handlers.
     */
    public TextView getDuration() {
        return mDuration;
    }

    public TextView getCallNumber() {
        return mCallNumber;
    }

    public TextView getStatus() {
        return mStatus;
    }

    public View getDeclineView() {
        return mDecline;
    }

    public View getShowVideoView() {
        return mShowVideoView;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public ImageView getAvatarView() {
        return mAvatarView;
    }

    public Spinner getVoiceSpinner() {
        return mVoiceSpinner;
    }
}

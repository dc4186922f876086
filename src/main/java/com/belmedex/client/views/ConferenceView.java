/*
 * Builds a conference screen entirely in code. A coloured header holds a toolbar, a status text
 * and a voice spinner; a participant list fills the space below the header; and two floating
 * buttons are stacked at the bottom right. Siblings find each other through fixed numeric ids in
 * RelativeLayout rules, and these ids are assigned before the rules that name them are resolved at
 * layout time. The class attaches no listeners, adapters or text; the getters hand those widgets
 * to outside code to set up.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.viewmodel.ConferenceViewModel;

public class ConferenceView extends RelativeLayout {

    private ConferenceViewModel mModelRef;
    private RecyclerView mParticipantsRecyclerView;
    private FloatingActionButton mDeclineView;

    private FloatingActionButton mShowVideoView;
    private TextView mStatus;
    private Toolbar mToolbar;

    public ImageLoader mImageLoader;

    private Spinner mVoiceSpinner;

    public ConferenceView(@NonNull Context context, ConferenceViewModel modelRef) {
        super(context);
        mModelRef = modelRef;
        RelativeLayout.LayoutParams headerParams;
        RelativeLayout.LayoutParams layoutParams;

        RelativeLayout headerContainerLayout = new RelativeLayout(getContext());
        // Ids 4096 to 4100 are assigned by hand. The BELOW, LEFT_OF and ABOVE rules below refer to
        // them, so each must stay unique within this view.
        headerContainerLayout.setId(4096);
        headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.addRule(ALIGN_PARENT_TOP);
        headerContainerLayout.setLayoutParams(headerParams);
        headerContainerLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary_color));

        addView(headerContainerLayout);

        mToolbar = new Toolbar(getContext());
        mToolbar.setId(4097);
        mToolbar.setPadding(0, 0, Android.dpToSz(4), 0);
        mToolbar.setTitleTextColor(ContextCompat.getColor(getContext(), R.color.window_background));
        mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
        // The toolbar is exactly one action bar high and is pinned to the top of the header.
        headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Android.sActionBarSize);
        headerParams.addRule(ALIGN_PARENT_TOP);
        mToolbar.setLayoutParams(headerParams);
        headerContainerLayout.addView(mToolbar);

        mStatus = new TextView(getContext());
        mStatus.setId(4098);
        mStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.window_background));
        mStatus.setPadding(Android.dpToSz(0), 0, 0, Android.dpToSz(8));
        mStatus.setMaxLines(2);
        mStatus.setEllipsize(TextUtils.TruncateAt.END);

        headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        headerParams.addRule(RelativeLayout.BELOW, mToolbar.getId());
        // Uses the literal spinner id because the spinner is not created yet; RelativeLayout
        // resolves the rule during layout, once the spinner with id 4099 has been added.
        headerParams.addRule(RelativeLayout.LEFT_OF, 4099);
        // The status sits 22dp below the toolbar and 24dp from the left, and stops at the
        // spinner's left edge; text longer than two lines is ellipsized.
        headerParams.topMargin = Android.dpToSz(22);
        headerParams.leftMargin = Android.dpToSz(24);
        headerParams.bottomMargin = Android.dpToSz(8);
        mStatus.setLayoutParams(headerParams);
        headerContainerLayout.addView(mStatus);

        mVoiceSpinner = new Spinner(getContext());
        // mutate() gives this spinner its own copy of the background drawable state, so the colour
        // filter does not spread to other views that share that drawable.
        Drawable dw = mVoiceSpinner.getBackground().mutate();
        dw.setColorFilter(ContextCompat.getColor(getContext(), R.color.window_background), PorterDuff.Mode.SRC_ATOP);
        mVoiceSpinner.setId(4099);
        mVoiceSpinner.setPadding(0, Android.dpToSz(8), 0, Android.dpToSz(8));
        headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParams.addRule(ALIGN_PARENT_RIGHT);
        headerParams.addRule(RelativeLayout.BELOW, mToolbar.getId());
        headerParams.topMargin = Android.dpToSz(16);
        headerParams.bottomMargin = Android.dpToSz(8);
        // The extra 16dp right margin is applied only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            headerParams.rightMargin = Android.dpToSz(16);
        }
        mVoiceSpinner.setLayoutParams(headerParams);

        headerContainerLayout.addView(mVoiceSpinner);
        mParticipantsRecyclerView = new RecyclerView(getContext());
        // The list runs from the header's bottom to the parent's bottom. The buttons are added
        // after it, so they draw on top of the list.
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(BELOW, headerContainerLayout.getId());
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        mParticipantsRecyclerView.setLayoutParams(layoutParams);
        addView(mParticipantsRecyclerView);

        // The theme wrapper applies the red button style to this floating button; no attrs or
        // default style are passed.
        mDeclineView = new FloatingActionButton(new ContextThemeWrapper(getContext(), R.style.FloatingActionButton_Red), null, 0);
        mDeclineView.setId(4100);
        mDeclineView.setImageResource(R.drawable.finish_call_outline);
        mDeclineView.setColorFilter(ContextCompat.getColor(getContext(), R.color.window_background));
        // Unscaled, so the word on the image keeps its size instead of being fitted into 24dp.
        mDeclineView.setScaleType(ImageView.ScaleType.CENTER);
        mDeclineView.setSize(FloatingActionButton.SIZE_NORMAL);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(0, 0, Android.dpToSz(4), 0);
        mDeclineView.setLayoutParams(layoutParams);
        // Compat padding adds room around the button for its shadow, which also widens the gap
        // between the two stacked buttons.
        mDeclineView.setUseCompatPadding(true);
        addView(mDeclineView);

        mShowVideoView = new FloatingActionButton(new ContextThemeWrapper(getContext(), R.style.FloatingActionButton_Green), null, 0);
        mShowVideoView.setImageResource(R.drawable.vector_video_call_outline);
        mShowVideoView.setColorFilter(ContextCompat.getColor(getContext(), R.color.window_background));
        mShowVideoView.setScaleType(ImageView.ScaleType.CENTER);
        mShowVideoView.setSize(FloatingActionButton.SIZE_NORMAL);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ABOVE, mDeclineView.getId());
        // The negative 20dp bottom margin pulls the video button down towards the decline button,
        // closing up part of that padding gap.
        layoutParams.setMargins(0, 0, Android.dpToSz(4), -Android.dpToSz(20));
        mShowVideoView.setLayoutParams(layoutParams);
        mShowVideoView.setUseCompatPadding(true);
        addView(mShowVideoView);

    }
    /**
     * The decline and show-video buttons are returned as plain View, which is enough for callers
     * to attach click handling.
     */
    public View getDeclineView() {
        return mDeclineView;
    }

    public RecyclerView getParticipantsRecyclerView() {
        return mParticipantsRecyclerView;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public View getShowVideoView() {
        return mShowVideoView;
    }

    public Spinner getVoiceSpinner() {
        return mVoiceSpinner;
    }

    public TextView getStatus() {
        return mStatus;
    }
}

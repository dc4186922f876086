/*
 * Builds a call/conference screen entirely in code, with no layout XML. A colored header block is
 * pinned to the top and holds the toolbar, a duration text at the top right, a clickable outlined
 * self-status chip (a microphone icon plus a state text), a voice spinner aligned with that chip,
 * and a tab strip. Below the header a ViewPager fills the remaining height, and two floating
 * buttons are stacked at the bottom right. The class attaches no listeners, texts or adapters
 * beyond the initial duration; callers wire behaviour through the getters.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.viewmodel.MediaConferenceViewModel;

public class MediaConferenceView extends RelativeLayout {

	private TextView mDuration;
	private TextView mMediaConferenceState;
	private RelativeLayout mConferenceSelfStatusLayout;

	private TabLayout mTabLayout;

	private ViewPager mViewPager;
	private FloatingActionButton mShowVideoView;
	private FloatingActionButton mDeclineView;
	private Toolbar mToolbar;
	private Spinner mVoiceSpinner;
	private ImageView mSelfStatusView;
	private MediaConferenceViewModel mModelRef;

	public MediaConferenceView(@NonNull Context context, MediaConferenceViewModel owner) {
		super(context);

		mModelRef = owner;
		// The header needs an explicit id because the pager's BELOW rule anchors to it; without an
		// id that rule would have nothing to refer to.
		RelativeLayout toolbarLayout = new RelativeLayout(getContext());
		toolbarLayout.setId(2048);
		LayoutParams toolbarLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		toolbarLayout.setLayoutParams(toolbarLayoutParams);
		toolbarLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary_color));
		addView(toolbarLayout);

		mToolbar = new Toolbar(getContext());
		mToolbar.setId(2049);
		mToolbar.setTitleTextColor(ContextCompat.getColor(getContext(), R.color.window_background));
		mToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
		// The height comes from the cached Android.sActionBarSize, so the toolbar matches the
		// platform action bar height.
		LayoutParams toolParams = new LayoutParams(LayoutParams.MATCH_PARENT, Android.sActionBarSize);
		toolParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mToolbar.setLayoutParams(toolParams);
		// The start inset is kept, and the end inset is widened to 80dp so the toolbar content
		// leaves room at the right edge, where mDuration sits in the same header.
		mToolbar.setContentInsetsAbsolute(mToolbar.getContentInsetLeft(), Android.dpToSz(80));
		toolbarLayout.addView(mToolbar);

		mDuration = new TextView(getContext());
		mDuration.setId(2050);
		mDuration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		mDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.window_background));
		LayoutParams durationParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		durationParams.topMargin = Android.dpToSz(12);
		durationParams.rightMargin = Android.dpToSz(16);
		durationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		durationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mDuration.setLayoutParams(durationParams);
		toolbarLayout.addView(mDuration);

		mConferenceSelfStatusLayout = new RelativeLayout(getContext());
		mConferenceSelfStatusLayout.setId(2051);
		mConferenceSelfStatusLayout.setClickable(true);
		mConferenceSelfStatusLayout.setBackgroundResource(R.drawable.button_white_outline_bg);
		mConferenceSelfStatusLayout.setPadding(Android.dpToSz(12), Android.dpToSz(4), Android.dpToSz(12), Android.dpToSz(4));
		LayoutParams conferenceSelfLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		conferenceSelfLayoutParams.topMargin = Android.dpToSz(16);
		conferenceSelfLayoutParams.bottomMargin = Android.dpToSz(8);
		conferenceSelfLayoutParams.leftMargin = Android.dpToSz(20);
		// This works only because the toolbar and the chip share the header as parent and the
		// toolbar already has its id.
		conferenceSelfLayoutParams.addRule(RelativeLayout.BELOW, mToolbar.getId());
		conferenceSelfLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mConferenceSelfStatusLayout.setLayoutParams(conferenceSelfLayoutParams);
		toolbarLayout.addView(mConferenceSelfStatusLayout);

		mSelfStatusView = new ImageView(getContext());
		mSelfStatusView.setId(2052);
		mSelfStatusView.setClickable(false);
		mSelfStatusView.setImageResource(R.drawable.vector_microphone_outline);
		mSelfStatusView.setColorFilter(ContextCompat.getColor(getContext(), R.color.window_background));
		// The icon is a fixed 24dp square, and the state text beside it aligns to its bottom edge.
		RelativeLayout.LayoutParams selfStatusParams = new RelativeLayout.LayoutParams(Android.dpToSz(24), Android.dpToSz(24));
		selfStatusParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mSelfStatusView.setLayoutParams(selfStatusParams);
		mConferenceSelfStatusLayout.addView(mSelfStatusView);

		mMediaConferenceState = new TextView(getContext());
		mMediaConferenceState.setClickable(false);
		mMediaConferenceState.setId(2053);
		mMediaConferenceState.setTextColor(ContextCompat.getColor(getContext(), R.color.window_background));
		mMediaConferenceState.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Both rules depend on the icon's id being set beforehand; the text sits to the right of
		// the icon with their bottoms aligned.
		textParams.addRule(RelativeLayout.ALIGN_BOTTOM, mSelfStatusView.getId());
		textParams.addRule(RelativeLayout.RIGHT_OF, mSelfStatusView.getId());
		mMediaConferenceState.setLayoutParams(textParams);
		mConferenceSelfStatusLayout.addView(mMediaConferenceState);

		mVoiceSpinner = new Spinner(getContext());
		mVoiceSpinner.setId(2054);
		// mutate() gives this spinner its own drawable state, so the tint below changes only this
		// background and not other views built from the same resource.
		Drawable background = mVoiceSpinner.getBackground().mutate();
		background.setColorFilter(ContextCompat.getColor(getContext(), R.color.window_background), PorterDuff.Mode.SRC_ATOP);
		mVoiceSpinner.setId(2055);
		mVoiceSpinner.setPadding(0, Android.dpToSz(8), 0, Android.dpToSz(8));
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The spinner's bottom lines up with the status chip on the same row, pushed to the right
		// edge.
		param.addRule(RelativeLayout.ALIGN_BOTTOM, mConferenceSelfStatusLayout.getId());
		// The extra 16dp right margin is applied only on pre-Lollipop devices.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			param.rightMargin = Android.dpToSz(16);
		}
		mVoiceSpinner.setLayoutParams(param);

		toolbarLayout.addView(mVoiceSpinner);

		// The tab layout is created through a themed context so the MessengerTabLayout style
		// attributes apply to it.
		ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), R.style.MessengerTabLayout);
		mTabLayout = new TabLayout(wrapper, null, 0);
		// The first color is for normal tabs and the second for the selected tab. In dark theme
		// both are replaced at the next step, but the indicator color below stays the same in both
		// themes.
		mTabLayout.setTabTextColors(0xb3ffffff,  0xd9ffffff);

		if (Android.sIsDarkTheme) {
			mTabLayout.setTabTextColors(0x8a000000,  0xf2000000);
		}

		mTabLayout.setSelectedTabIndicatorColor(0xd9ffffff);

		RelativeLayout.LayoutParams tabLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Placing the tabs below the spinner makes them the bottom row of the header, which sets
		// the header's height.
		tabLayoutParams.addRule(RelativeLayout.BELOW, mVoiceSpinner.getId());
		tabLayoutParams.topMargin = Android.dpToSz(16);
		mTabLayout.setLayoutParams(tabLayoutParams);
		toolbarLayout.addView(mTabLayout);

		mViewPager = new ViewPager(getContext());

		LayoutParams pagerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The pager stretches from under the whole header down to the bottom of this view.
		pagerParams.addRule(RelativeLayout.BELOW, toolbarLayout.getId());
		pagerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		mViewPager.setLayoutParams(pagerParams);
		addView(mViewPager);
		// The tabs are tied to the pager, so they follow its adapter pages and its current
		// selection.
		mTabLayout.setupWithViewPager(mViewPager);
		mTabLayout.setVisibility(VISIBLE);

		// The red style is applied through a theme wrapper. The id matters because the video
		// button is positioned relative to this button.
		mDeclineView = new FloatingActionButton(new ContextThemeWrapper(getContext(), R.style.FloatingActionButton_Red), null, 0);
		mDeclineView.setId(2056);
		mDeclineView.setImageResource(R.drawable.finish_call_outline);
		mDeclineView.setColorFilter(ContextCompat.getColor(getContext(), R.color.window_background));
		// Unscaled, so the word on the image keeps its size instead of being fitted into 24dp.
		mDeclineView.setScaleType(ImageView.ScaleType.CENTER);
		mDeclineView.setSize(FloatingActionButton.SIZE_NORMAL);
		LayoutParams declineParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		declineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		declineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		declineParams.setMargins(0, 0, Android.dpToSz(4), 0);
		mDeclineView.setLayoutParams(declineParams);
		mDeclineView.setUseCompatPadding(true);
		addView(mDeclineView);

		mShowVideoView = new FloatingActionButton(new ContextThemeWrapper(getContext(), R.style.FloatingActionButton_Green), null, 0);
		mShowVideoView.setImageResource(R.drawable.vector_video_call_outline);
		mShowVideoView.setColorFilter(ContextCompat.getColor(getContext(), R.color.window_background));
		mShowVideoView.setScaleType(ImageView.ScaleType.CENTER);
		mShowVideoView.setSize(FloatingActionButton.SIZE_NORMAL);
		LayoutParams switchParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		switchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		switchParams.addRule(RelativeLayout.ABOVE, mDeclineView.getId());
		// The negative bottom margin pulls the video button 20dp down toward the decline button,
		// closer than the ABOVE rule alone would place it.
		switchParams.setMargins(0, 0, Android.dpToSz(4), -Android.dpToSz(20));

		mShowVideoView.setLayoutParams(switchParams);
		mShowVideoView.setUseCompatPadding(true);
		addView(mShowVideoView);
		// The duration starts as 00:00 until it is updated through getDuration().
		mDuration.setText("00:00");
	}

	/**
	 * The getters expose the built widgets so outside code can set the pager adapter, the spinner
	 * items, texts and click handlers.
	 */
	public ViewPager getViewPager() {
		return mViewPager;
	}

	public View getShowVideoView() {
		return mShowVideoView;
	}

	public Spinner getVoiceSpinner() {
		return mVoiceSpinner;
	}

	public Toolbar getToolbar() {
		return mToolbar;
	}

	public TextView getDuration() {
		return mDuration;
	}

	public TextView getMediaConferenceState() {
		return mMediaConferenceState;
	}

	public View getConferenceSelfStatusLayout() {
		return mConferenceSelfStatusLayout;
	}

	public View getDeclineView() {
		return mDeclineView;
	}

	public ImageView getSelfStatusView() {
		return mSelfStatusView;
	}
}

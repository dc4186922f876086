/*
 * Builds a full-screen video editor overlay in code on a FrameLayout: a TextureView for playback,
 * a toolbar, a thumbnail strip with a trim control over it, a playback progress bar, and play,
 * quality, size, volume, rotate and send controls. The host supplies media info, video size,
 * thumbnails and playback position, and receives mute, quality and save taps through
 * OnVideoEditorViewListener. Moving a trim handle fades the controls out, releasing it fades them
 * back, and the trimmed range and the size estimate are updated. onMeasure and onLayout place
 * every child by hand relative to the texture and the send button. onSaveInstanceState writes into
 * the same Bundle that the constructor later reads back.
 */
package com.belmedex.client.video.views.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.TextureView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmedex.client.R;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.video.MediaProfile;
import com.belmedex.client.video.VideoProcessor;
import com.belmedex.client.video.views.ProgressView;
import com.belmedex.client.video.views.VideoThumbnails;
import com.belmedex.client.video.views.VideoTrim;
import com.belmedex.client.video.views.ViewHelper;
import com.belmedex.client.views.custom.CircularProgressBar;

import java.util.ArrayList;

public class VideoEditorView extends FrameLayout{

    private static final String LOG_TAG = "VideoEditorView";
    /**
     * Интерфейс доступа к событиям View:
     */
    public interface OnVideoEditorViewListener {
        /**
         * Receives true when the volume button has just been switched to its selected (muted)
         * state, false when sound was switched back on.
         */
        void onMuteClicked(boolean mute);
        /**
         * Fired when the quality label is tapped; the label itself only changes through
         * setMediaProfile.
         */
        void selectVideoQuality();
        /**
         * Fired by the send button, but not once beginProcessVideo has set the processing flag.
         */
        void onSaveClicked();
    }

    private Toolbar mToolbar;
    private ImageView mRotateView;
    private ImageView mVolumeView;
    private TextView mHdView;
    private TextView mSizeView;
    private ProgressView mProgressView;
    private FloatingActionButton mSendButton;
    private TextureView mVideoTextureView;
    private CircularProgressBar mProcessVideoProgress;
    private VideoProcessor.MediaInfo mInfo;
    private OnVideoEditorViewListener mListener;
    private VideoTrim.VideoTrimListener mActivityTrimListener;
    private VideoTrim mVideoTrimView;
    /**
     * Starts at V360p to match the "360p" text that init puts on the quality label.
     */
    private MediaProfile.VideoType mTargetType = MediaProfile.VideoType.V360p;
    private View mControlBackgroundView;
    private ImageView mBeginPlayImageView;
    private VideoThumbnails mThumbnailsView;
    /**
     * Set by beginProcessVideo and never cleared here; while true, send taps are ignored.
     */
    private boolean mIsInProcess = false;
    private View mBottomBgView;

    /**
     * True when the view was rebuilt from a saved Bundle, so setMediaInfo keeps the restored
     * progress range instead of resetting it to the whole clip.
     */
    private boolean mIsStateRestored = false;

    /**
     * Internal trim listener: first forwards every event to the host's listener, then reacts only
     * when the drag state of either handle changes.
     */
    private VideoTrim.VideoTrimListener mVideoTrimListener = new VideoTrim.VideoTrimListener() {
        @Override
        public void onVideoTrim(boolean isLeft, boolean isRight, int left, int right, int duration) {
            if (mActivityTrimListener != null) mActivityTrimListener.onVideoTrim(isLeft, isRight, left, right, duration);

            // Compares with the last reported drag state, so repeated events during one drag leave
            // the animations alone and only the start or end of a drag triggers a fade.
            if (mLeftSideMoved != isLeft || mRightSideMoved != isRight) {
                mLeftSideMoved = isLeft;
                mRightSideMoved = isRight;
            } else return;

            // While either handle is being dragged the controls fade out and become INVISIBLE when
            // the fade ends, leaving the trim strip clear.
            if (isLeft || isRight) {
                animateHide(mProgressView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(View.INVISIBLE);
                    }
                });
                animateHide(mRotateView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mRotateView.setVisibility(View.INVISIBLE);
                    }
                });
                animateHide(mHdView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mHdView.setVisibility(View.INVISIBLE);
                    }
                });
                animateHide(mSizeView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mSizeView.setVisibility(View.INVISIBLE);
                    }
                });
                animateHide(mVolumeView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mVolumeView.setVisibility(View.INVISIBLE);
                    }
                });

                animateHide(mSendButton, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mSendButton.setVisibility(View.INVISIBLE);
                    }
                });

                animateHide(mBeginPlayImageView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mBeginPlayImageView.setVisibility(View.INVISIBLE);
                    }
                });

                animateHide(mBottomBgView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mBottomBgView.setVisibility(View.INVISIBLE);
                    }
                });

            } else {
                // Both handles released: fade the controls back in and make them VISIBLE.
                animateShow(mProgressView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(View.VISIBLE);
                    }
                });
                animateShow(mHdView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mHdView.setVisibility(View.VISIBLE);
                    }
                });
                animateShow(mSizeView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mSizeView.setVisibility(View.VISIBLE);
                    }
                });
                animateShow(mVolumeView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mVolumeView.setVisibility(View.VISIBLE);
                    }
                });
                animateShow(mSendButton, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mSendButton.setVisibility(View.VISIBLE);
                    }
                });
                animateShow(mBeginPlayImageView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mBeginPlayImageView.setVisibility(View.VISIBLE);
                    }
                });

                animateShow(mBottomBgView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mBottomBgView.setVisibility(View.VISIBLE);
                    }
                });
            }

            // Narrows the progress bar to the trimmed range and recomputes the size estimate for
            // the new duration; this runs only when the drag state changed, because the unchanged
            // case returned early.
            mProgressView.setDuration(getTrimLeft(), getTrimRight());
            bindSize();
        }
    };
    private boolean mLeftSideMoved = false;
    private boolean mRightSideMoved = false;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;


    /**
     * init must run first, because the restore steps below use the child views it creates; the
     * same Bundle is passed into the trim and progress views so they can restore themselves.
     */
    public VideoEditorView(Context context, Bundle savedInstanceState) {
        super(context);
        init(savedInstanceState);

        if (savedInstanceState != null) {
            mIsStateRestored = true;
            // The trim view has already restored its handles from the Bundle, so its times are
            // copied into the progress bar.
            mProgressView.setDuration(mVideoTrimView.getTimeLeft(), mVideoTrimView.getTimeRight());
            mVolumeView.setSelected(savedInstanceState.getBoolean("is_volume_off"));
            bindVolumeIcon();
            // The keys read here are the ones written in onSaveInstanceState; the type name from
            // Enum.toString round-trips through valueOf.
            setMediaProfile(MediaProfile.VideoType.valueOf(savedInstanceState.getString("target_type")));
        }
    }

    public MediaProfile.VideoType getTargetType() {
        return mTargetType;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Stores the target quality, shows its label and recomputes the size estimate, because
     * MediaProfile.getVideoSize depends on the type.
     */
    public void setMediaProfile(MediaProfile.VideoType type) {
        switch (type) {
            case V360p: mTargetType = MediaProfile.VideoType.V360p; mHdView.setText("360p"); break;
            case V480p: mTargetType = MediaProfile.VideoType.V480p; mHdView.setText("480p"); break;
            case V720p: mTargetType = MediaProfile.VideoType.V720p; mHdView.setText("720p"); break;
            case V1080p: mTargetType = MediaProfile.VideoType.V1080p; mHdView.setText("1080p"); break;
        }
        bindSize();
    }

    /**
     * Returns the same labels that setMediaProfile shows; "invalid_type" is returned only for an
     * enum constant that none of the four cases cover.
     */
    public String getTargetTypeStr() {
        switch (mTargetType) {
            case V360p: return "360p";
            case V480p: return "480p";
            case V720p: return "720p";
            case V1080p: return "1080p";
        }
        return "invalid_type";
    }

    /**
     * Switches the screen into processing mode: the editing controls are hidden, texture taps are
     * disabled and the circular progress, created indeterminate in init, is shown.
     */
    public void beginProcessVideo() {
        mIsInProcess = true;
        mBeginPlayImageView.setVisibility(View.INVISIBLE);
        mThumbnailsView.setVisibility(View.INVISIBLE);
        mVideoTrimView.setVisibility(View.INVISIBLE);
        mControlBackgroundView.setVisibility(View.INVISIBLE);
        mRotateView.setVisibility(View.INVISIBLE);
        mHdView.setVisibility(View.INVISIBLE);
        mVolumeView.setVisibility(View.INVISIBLE);
        mSendButton.setVisibility(View.INVISIBLE);
        mBottomBgView.setVisibility(View.INVISIBLE);
        mProgressView.setVisibility(View.INVISIBLE);
        mVideoTextureView.setClickable(false);
        mProcessVideoProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Only values in (1, 100] make the spinner determinate; 0 or 1 leave it spinning, so 1 keeps
     * the indeterminate look and 50 shows half a circle.
     */
    public void updateProgress(int progress) {
        if (progress > 1 && progress <= 100) {
            mProcessVideoProgress.setIndeterminate(false);
            mProcessVideoProgress.setProgress(progress);
        }
    }

    /**
     * The volume state and target type go under the keys the constructor reads; the trim and
     * progress views add their own entries to the same Bundle.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("is_volume_off", mVolumeView.isSelected());
        savedInstanceState.putString("target_type", mTargetType.toString());
        mVideoTrimView.saveInstanceState(savedInstanceState);
        mProgressView.saveInstanceState(savedInstanceState);
    }

    private void init(Bundle savedInstanceState) {
        // FrameLayout skips onDraw by default; this turns drawing back on for the container.
        setWillNotDraw(false);


        // Children are added in drawing order, so the texture is lowest and every later control
        // draws above it.
        mVideoTextureView = new TextureView(getContext());
        MarginLayoutParams layoutParams = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT,
                MarginLayoutParams.MATCH_PARENT);
        mVideoTextureView.setLayoutParams(layoutParams);
        addView(mVideoTextureView);

        mToolbar = new Toolbar(getContext());
        mToolbar.setSubtitleTextColor(Color.WHITE);
        mToolbar.setNavigationIcon(R.drawable.vector_ic_close_white_24dp);
        mToolbar.setBackgroundResource(R.drawable.top_to_bottom_gradient);
        layoutParams = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT,
                MarginLayoutParams.WRAP_CONTENT);
        mToolbar.setLayoutParams(layoutParams);
        addView(mToolbar);

        mBottomBgView = new View(getContext());
        layoutParams = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT,
                MarginLayoutParams.WRAP_CONTENT);
        mBottomBgView.setLayoutParams(layoutParams);
        // Semi-transparent black band behind the bottom controls; being clickable, it takes
        // touches that land on it instead of letting them reach the texture.
        mBottomBgView.setBackgroundColor(0x66000000);
        mBottomBgView.setClickable(true);
        addView(mBottomBgView);

        mControlBackgroundView = new View(getContext());
        layoutParams = new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT,
                MarginLayoutParams.WRAP_CONTENT);
        mControlBackgroundView.setLayoutParams(layoutParams);
        mControlBackgroundView.setClickable(true);
        mControlBackgroundView.setBackgroundResource(R.drawable.bottom_to_top_gradient);
        addView(mControlBackgroundView);


        // Height is 64 + 40 + 16 = 120 dp, the same as the trim view below, so the trim control
        // sits exactly on top of the thumbnail strip.
        mThumbnailsView = new VideoThumbnails(getContext());
        layoutParams = new MarginLayoutParams(
                MarginLayoutParams.MATCH_PARENT,
                Android.dpToSz(64) + Android.dpToSz(40) + Android.dpToSz(16)
        );
        mThumbnailsView.setLayoutParams(layoutParams);
        addView(mThumbnailsView);

        mVideoTrimView = new VideoTrim(getContext(), savedInstanceState);
        layoutParams = new MarginLayoutParams(
                MarginLayoutParams.MATCH_PARENT,
                Android.dpToSz(64) + Android.dpToSz(40) + Android.dpToSz(16)
        );
        mVideoTrimView.setLayoutParams(layoutParams);
        mVideoTrimView.setListener(mVideoTrimListener);
        addView(mVideoTrimView);

        // A 32 dp bar with 8 dp side margins; it receives the Bundle so it can restore its own
        // position state.
        mProgressView = new ProgressView(getContext(), savedInstanceState);
        layoutParams = new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, Android.dpToSz(32));
        layoutParams.setMargins(Android.dpToSz(8), Android.dpToSz(0), Android.dpToSz(8), Android.dpToSz(0));
        mProgressView.setLayoutParams(layoutParams);
        addView(mProgressView);


        mBeginPlayImageView = new ImageView(getContext());
        layoutParams = new MarginLayoutParams(Android.dpToSz(60), Android.dpToSz(60));
        mBeginPlayImageView.setPadding(
                Android.dpToSz(12),
                Android.dpToSz(12),
                Android.dpToSz(12),
                Android.dpToSz(12));
        mBeginPlayImageView.setImageResource(R.drawable.vector_ic_play_arrow_white_24dp);
        mBeginPlayImageView.setLayoutParams(layoutParams);
        mBeginPlayImageView.setBackgroundResource(R.drawable.circular_gray_bg);
        mBeginPlayImageView.bringToFront();
        addView(mBeginPlayImageView);


        // Processing indicator: hidden (GONE) and indeterminate until beginProcessVideo shows it
        // and updateProgress gives it a value.
        mProcessVideoProgress = new CircularProgressBar(getContext());
        mProcessVideoProgress.setBackgroundDrawable(
                ContextCompat.getDrawable(getContext(), R.drawable.circular_gray_bg));
        int padding = Android.dpToSz(4);
        mProcessVideoProgress.setPadding(padding, padding, padding, padding);
        layoutParams = new MarginLayoutParams(Android.dpToSz(60), Android.dpToSz(60));
        mProcessVideoProgress.setLayoutParams(layoutParams);
        mProcessVideoProgress.bringToFront();
        mProcessVideoProgress.setIndeterminate(true);
        mProcessVideoProgress.setVisibility(View.GONE);
        mProcessVideoProgress.setProgressColor(Color.WHITE);
        addView(mProcessVideoProgress);


        mRotateView = new ImageView(getContext());
        layoutParams = new MarginLayoutParams(Android.dpToSz(48), Android.dpToSz(48));
        mRotateView.setPadding(
                Android.dpToSz(4),
                Android.dpToSz(12),
                Android.dpToSz(4),
                Android.dpToSz(12));
        mRotateView.setImageResource(R.drawable.vector_ic_rotate_right_black_24dp);
        mRotateView.setColorFilter(Color.WHITE);
        mRotateView.setLayoutParams(layoutParams);
        mRotateView.bringToFront();
        // Starts INVISIBLE; only the trim listener's hide path and beginProcessVideo touch its
        // visibility afterwards.
        mRotateView.setVisibility(View.INVISIBLE);
        addView(mRotateView);

        mSizeView = new TextView(getContext());
        layoutParams = new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT,
                MarginLayoutParams.WRAP_CONTENT);
        mSizeView.setPadding(
                Android.dpToSz(8),
                Android.dpToSz(4),
                Android.dpToSz(8),
                Android.dpToSz(4));
        mSizeView.setTextColor(Color.WHITE);
        mSizeView.setLayoutParams(layoutParams);
        // "~" marks the text as an estimate; bindSize replaces it once a duration is known.
        mSizeView.setText("~");
        mSizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mSizeView.setTypeface(null, Typeface.BOLD);
        mSizeView.bringToFront();
        addView(mSizeView);

        mHdView = new TextView(getContext());
        layoutParams = new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT,
                MarginLayoutParams.WRAP_CONTENT);
        mHdView.setPadding(
                Android.dpToSz(8),
                Android.dpToSz(4),
                Android.dpToSz(8),
                Android.dpToSz(4));
        mHdView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_background));
        mHdView.setTextColor(Color.WHITE);
        mHdView.setLayoutParams(layoutParams);
        mHdView.setText("360p");
        mHdView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mHdView.setTypeface(null, Typeface.BOLD);
        mHdView.bringToFront();
        mHdView.setClickable(true);
        addView(mHdView);
        mHdView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.selectVideoQuality();
            }
        });

        mVolumeView = new ImageView(getContext());
        layoutParams = new MarginLayoutParams(Android.dpToSz(48), Android.dpToSz(48));
        mVolumeView.setPadding(
                Android.dpToSz(4),
                Android.dpToSz(12),
                Android.dpToSz(4),
                Android.dpToSz(12));
        // The selected state stands for muted; withAudio and the mute callback both derive from
        // it.
        mVolumeView.setSelected(false);
        bindVolumeIcon();
        mVolumeView.setLayoutParams(layoutParams);
        mVolumeView.bringToFront();
        addView(mVolumeView);

        // The theme wrapper applies the button style before the FloatingActionButton reads its
        // attributes, which a plain setter later could not do.
        mSendButton = new FloatingActionButton(new ContextThemeWrapper(getContext(), R.style.FloatingActionButton_AlwaysWhite));
        mSendButton.setImageResource(R.drawable.vector_send_outline);
        mSendButton.setBackgroundColor(Color.WHITE);
        mSendButton.setColorFilter(Color.BLACK);
        mSendButton.setSize(FloatingActionButton.SIZE_NORMAL);
        layoutParams = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mSendButton.setLayoutParams(layoutParams);
        mSendButton.setClickable(true);
        mSendButton.setEnabled(true);
        addView(mSendButton);
        mSendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsInProcess)
                    return;
                if (mListener != null)
                    mListener.onSaveClicked();
            }
        });


        mVolumeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips mute, redraws the icon, notifies the host, then recomputes the size
                // because the estimate depends on withAudio.
                mVolumeView.setSelected(!mVolumeView.isSelected());
                bindVolumeIcon();
                if (mListener != null)
                    mListener.onMuteClicked(mVolumeView.isSelected());

                bindSize();
            }
        });

        mRotateView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button stays disabled until the rotation animation ends, so quick taps
                // cannot start a rotation from a half-finished angle.
                mRotateView.setEnabled(false);
                int rotate = (int)mVideoTextureView.getRotation();

                // Angles cycle 90, 180, 270, 360; at 360 the texture is reset to 0 without
                // animation so the next tap animates 0 to 90 instead of 360 to 450.
                if (rotate == 360) {
                    mVideoTextureView.setRotation(0);
                    rotate = 0;
                }

                rotate += 90;

                float scale = 1;
                // At 90 or 270 degrees the texture's long side lies across the container, so it is
                // scaled to fit: a texture 1080 wide and 1920 high in a 1080 wide container gives
                // 1080 / 1920 = 0.5625; at 180 and 360 the scale returns to 1, and a square
                // texture keeps scale 1.
                if (rotate == 90 || rotate == 270) {
                    if (mVideoTextureView.getWidth() < mVideoTextureView.getHeight()) {
                        scale = getWidth() / (float)mVideoTextureView.getHeight();
                    } else if (mVideoTextureView.getWidth() > mVideoTextureView.getHeight()) {
                        scale = getHeight() / (float)mVideoTextureView.getWidth();
                    }
                }

                ViewCompat.animate(mVideoTextureView)
                        .rotation(rotate)
                        .withLayer()
                        .setDuration(100)
                        .setInterpolator(new LinearInterpolator())
                        .scaleX(scale)
                        .scaleY(scale)
                        .setListener(new ViewPropertyAnimatorListener() {
                            @Override
                            public void onAnimationStart(View view) {

                            }

                            @Override
                            public void onAnimationEnd(View view) {
                                mRotateView.setEnabled(true);
                            }

                            @Override
                            public void onAnimationCancel(View view) {

                            }
                        })
                        .start();
            }
        });
    }

    /**
     * Audio is kept unless the volume button is selected.
     */
    public boolean withAudio() {
        return !mVolumeView.isSelected();
    }

    private void bindVolumeIcon() {
        // Picks the icon from the selected state, then tints it white, since both drawables are
        // black.
        mVolumeView.setImageResource(mVolumeView.isSelected()
                ? R.drawable.vector_ic_volume_off_black_24dp
                : R.drawable.vector_ic_volume_up_black_24dp);
        mVolumeView.setColorFilter(Color.WHITE);
    }
    /**
     * Подключение обработчика интерфейса:
     *
     * @param listener -- обработчик
     */
    public void setListener(OnVideoEditorViewListener listener) {
        mListener = listener;
    }

    public void setProgressListener(ProgressView.OnProgressStateListener listener) {
        mProgressView.setListener(listener);
    }

    /**
     * A null info is stored but changes nothing else; otherwise the progress range is reset to the
     * whole clip only on a fresh start, while the trim view always gets the duration.
     */
    public void setMediaInfo(VideoProcessor.MediaInfo info) {
        mInfo = info;

        if (mInfo != null) {
            if (!mIsStateRestored) {
                mProgressView.setDuration(0, mInfo.duration);
            }
            mVideoTrimView.setDuration(mInfo.duration);
            bindSize();
        }
    }

    /**
     * Makes the view VISIBLE at alpha 0 and fades it in over 200 ms; the ViewPropertyAnimator
     * starts on its own, and the caller's listener runs at the end.
     */
    private void animateShow(View v, AnimatorListenerAdapter listenerAdapter) {
        if (v == null) return;
        v.clearAnimation();
        v.setAlpha(0.0f);
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(1.0f).setDuration(200).setListener(listenerAdapter);
    }

    /**
     * Fades to alpha 0 over 100 ms; the view stays VISIBLE and keeps receiving touches until the
     * caller's listener sets it INVISIBLE.
     */
    private void animateHide(View v, AnimatorListenerAdapter listenerAdapter) {
        if (v == null) return;
        v.clearAnimation();
        v.setAlpha(1.0f);
        v.animate().alpha(0.0f).setDuration(100).setListener(listenerAdapter);
    }

    /**
     * Stores the decoded video dimensions and asks for a new layout, so layoutTexture can fit the
     * texture to the new aspect ratio.
     */
    public void setVideoSize(int width, int height) {
        Log.d("VideoEditor", "onVideoSizeChanged " + width + "x" + height);
        mVideoWidth = width;
        mVideoHeight = height;

        requestLayout();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured against the full parent specs with no space used up by siblings,
        // since positions are computed later in onLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureChildWithMargins(mBottomBgView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mBeginPlayImageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mProcessVideoProgress, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mBeginPlayImageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mToolbar, widthMeasureSpec, 0, heightMeasureSpec, 0);

        measureChildWithMargins(mSendButton, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mControlBackgroundView, widthMeasureSpec, 0, heightMeasureSpec, 0);

        measureChildWithMargins(mRotateView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mSizeView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mHdView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(mVolumeView, widthMeasureSpec, 0, heightMeasureSpec, 0);

        measureChildWithMargins(mProgressView,
                widthMeasureSpec,
                Android.isLandscape() ? Android.dpToSz(0) : 0,
                heightMeasureSpec, 0);
        measureChildWithMargins(mThumbnailsView,
                widthMeasureSpec,
                Android.isLandscape() ? Android.dpToSz(0) : 0,
                heightMeasureSpec, 0);
        measureChildWithMargins(mVideoTrimView,
                widthMeasureSpec,
                Android.isLandscape() ? Android.dpToSz(0) : 0,
                heightMeasureSpec, 0);

        measureChildWithMargins(mVideoTextureView,
                widthMeasureSpec,
                0,
                heightMeasureSpec, 0);
        // The container always takes the full size offered by its parent, whatever its children
        // measured.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int statusBarHeight = Android.sStatusBarHeight;

        // The texture is placed first because the play and processing indicators are centred on
        // its bounds below.
        layoutTexture(l, t, r, b);

        if (Android.isLandscape()) {
        }

        // The toolbar starts below the status bar.
        ViewHelper.layoutView(mToolbar, l, statusBarHeight);

        // In portrait the bottom 48 dp is left free, so everything anchored to b below moves up by
        // that much.
        if (!Android.isLandscape()) b -= Android.dpToSz(48);

        // Send button: 16 dp from the right edge and 12 dp above the (possibly reduced) bottom;
        // the other bottom controls are placed relative to it.
        ViewHelper.layoutView(mSendButton, r - Android.dpToSz(16) - ViewHelper.getWidthInLayout(mSendButton),
                b - Android.dpToSz(12) - ViewHelper.getHeightInLayout(mSendButton));

        // Places the quality label at r / 2 minus its width, so its right edge meets the
        // horizontal centre when l is 0; with r = 1080 and a label 100 wide, left = 880 and x =
        // 440.
        int left = r - ViewHelper.getWidthInLayout(mHdView)*2;
        ViewHelper.layoutView(mHdView, left/2,
                ViewHelper.getBottomInLayout(mSendButton) - ViewHelper.getHeightInLayout(mHdView) - Android.dpToSz(8));

        // The size text goes left of the quality label with a 12 dp gap, bottom-aligned 8 dp above
        // the send button's bottom.
        ViewHelper.layoutView(mSizeView, ViewHelper.getLeftInLayout(mHdView) - ViewHelper.getWidthInLayout(mSizeView) - Android.dpToSz(12),
                ViewHelper.getBottomInLayout(mSendButton) - ViewHelper.getHeightInLayout(mSizeView) - Android.dpToSz(8));

        // Volume sits 8 dp right of the quality label and 4 dp below the line of the text labels;
        // rotate follows 8 dp further right, top-aligned with the send button.
        ViewHelper.layoutView(mVolumeView, ViewHelper.getRightInLayout(mHdView) + Android.dpToSz(8),
                ViewHelper.getBottomInLayout(mSendButton) - ViewHelper.getHeightInLayout(mVolumeView) + Android.dpToSz(4));

        ViewHelper.layoutView(mRotateView, ViewHelper.getRightInLayout(mVolumeView) + Android.dpToSz(8),
                ViewHelper.getTopInLayout(mSendButton));

        // Thumbnails and trim share one rectangle whose bottom meets the top of the send button.
        int top = ViewHelper.getTopInLayout(mSendButton) - ViewHelper.getHeightInLayout(mThumbnailsView);
        ViewHelper.layoutView(mThumbnailsView, l, top);
        ViewHelper.layoutView(mVideoTrimView, l, top);
        // The offsets total 116 dp, so against the 120 dp strip the progress bar's top is 4 dp
        // below the top of the thumbnails.
        ViewHelper.layoutView(mProgressView, l, ViewHelper.getBottomInLayout(mThumbnailsView) - Android.dpToSz(16) - Android.dpToSz(64) - Android.dpToSz(36) );

        int centerX = (r-l)/2;
        {

            // Centres the play button vertically on the texture's laid-out bounds.
            int top0 = ViewHelper.getTopInLayout(mVideoTextureView) +
                    (ViewHelper.getBottomInLayout(mVideoTextureView) - ViewHelper.getTopInLayout(mVideoTextureView)) / 2 -
                    ViewHelper.getHeightInLayout(mBeginPlayImageView)/2;
            int left0 = centerX - ViewHelper.getWidthInLayout(mBeginPlayImageView)/2;

            // In landscape the play button is kept above the 196 dp bottom block plus 24 dp, so it
            // cannot overlap the controls.
            if (Android.isLandscape()) {
                int maxTop = b - Android.dpToSz(196) - Android.dpToSz(24) - ViewHelper.getHeightInLayout(mBeginPlayImageView);

                top0 = Math.min(top0, maxTop);
            }

            mBeginPlayImageView.layout(left0, top0, left0 + ViewHelper.getWidthInLayout(mBeginPlayImageView),
                    top0 + ViewHelper.getHeightInLayout(mBeginPlayImageView));
        }

        {
            int left0 = centerX - ViewHelper.getWidthInLayout(mProcessVideoProgress)/2;
            int top0 = ViewHelper.getTopInLayout(mVideoTextureView) +
                    (ViewHelper.getBottomInLayout(mVideoTextureView) - ViewHelper.getTopInLayout(mVideoTextureView)) / 2 -
                    ViewHelper.getHeightInLayout(mProcessVideoProgress)/2;

            mProcessVideoProgress.layout(left0, top0, left0 + ViewHelper.getWidthInLayout(mProcessVideoProgress),
                    top0 + ViewHelper.getHeightInLayout(mProcessVideoProgress));

            // The gradient covers the bottom 196 dp; the dark band runs from 8 dp above the
            // progress bar down to b.
            mControlBackgroundView.layout(l, b - Android.dpToSz(196), r, b);

            mBottomBgView.layout(l, ViewHelper.getTopInLayout(mProgressView) - Android.dpToSz(8), r, b);
        }
    }

    /**
     * Letterboxes the texture inside the given bounds; with an unknown (0) or square video size it
     * fills the whole area.
     */
    private void layoutTexture(int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        int videoHeight = h;
        int videoWidth = w;
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // A wide video keeps the full width and scales its height: a 1080 x 1920 container and
            // 1920 x 1080 video give height 607 and a top gap of (1920 - 607) / 2 = 656.
            if (mVideoWidth > mVideoHeight) {
                videoHeight = (int) ((w / (float) mVideoWidth) * mVideoHeight);
            } else if (mVideoWidth < mVideoHeight) {
                videoWidth = (int) ((h / (float) mVideoHeight) * mVideoWidth);
            }
        }
        int leftGap = (w - videoWidth)/2;
        int topGap = (h - videoHeight)/2;
        // The same gap is cut from both sides, which centres the texture.
        mVideoTextureView.layout(l + leftGap, t + topGap, r - leftGap, b - topGap);
    }

    public TextureView getTextureView(){
        return mVideoTextureView;
    }

    /**
     * The timeline spans the display width minus 16 dp on each side.
     */
    public int getTimeLineWidth() {
        return Android.sDisplayWidth - Android.dpToSz(16)*2;
    }

    public void setThumbnails(int thumbnailWidth, int thumbnailHeight, ArrayList<Bitmap> thumbnails) {
        mThumbnailsView.setThumbnails(thumbnailWidth, thumbnailHeight, thumbnails);
    }

    public void updateCurrentPosition(int positionMs) {
        mProgressView.setProgress(positionMs);
    }

    public void setOnVideoTrimListener(VideoTrim.VideoTrimListener listener) {
        mActivityTrimListener = listener;
    }

    /**
     * Play icon is VISIBLE when stopped and GONE while playing, so it takes no touches during
     * playback.
     */
    public void onPlayStop() {
        mBeginPlayImageView.setVisibility(View.VISIBLE);
    }

    public void onPlayStart() {
        mBeginPlayImageView.setVisibility(View.GONE);
    }

    /**
     * Trim bounds and duration come from the trim view, which owns the handle positions.
     */
    public int getTrimLeft() {
        return mVideoTrimView.getTimeLeft();
    }

    public int getTrimRight() {
        return mVideoTrimView.getTimeRight();
    }

    public int getDuration() {
        return mVideoTrimView.getDuration();
    }

    /**
     * Estimates the output size for the trimmed span, target quality and audio flag; the "~"
     * prefix marks it as approximate.
     */
    private void bindSize() {
        long duration = getTrimRight() - getTrimLeft();
        mSizeView.setText("~" + Utils.formatSize(MediaProfile.getVideoSize(mTargetType, duration, withAudio())));
    }
}

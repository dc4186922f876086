/*
 * Lets the user preview a video file named in the launching intent, trim it, pick an output
 * profile and audio on or off, then hands the chosen range to VideoProcessor for encoding.
 * onCreate checks the intent extras, reads the media info, asks for thumbnails (these arrive later
 * through the main-thread handler) and wires the view's listeners. The MediaPlayer is built when
 * the TextureView's surface becomes available, or in onStart if it already is, and is released in
 * onStop. Trim handle moves and progress taps seek the player. Each rendered frame enforces the
 * right trim bound and applies any deferred seek.
 */
package com.belmedex.client.activities;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.belmedex.client.dialogs.MediaProfileDialog;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.video.MediaProfile;
import com.belmedex.client.video.VideoProcessor;
import com.belmedex.client.video.views.ProgressView;
import com.belmedex.client.video.views.VideoTrim;
import com.belmedex.client.video.views.activities.VideoEditorView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoEditorActivity extends BaseActivity implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener {

    private static final boolean D = false;
    private static final String LOG_TAG = VideoEditorActivity.class.getSimpleName();

    private TextureView mVideoTextureView;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;

    /**
     * Intent extra keys. The path must name an existing file and the receiver must be non-empty,
     * or the activity finishes during creation.
     */
    public static final String VIDEO_FILE_PATH = "video_file_path";
    public static final String VIDEO_RECEIVER = "video_receiver";

    private VideoEditorView mVideoEditorView;
    private VideoProcessor.MediaInfo mInfo;
    /**
     * Thumbnail size in pixels, set in getThumbnails and read by the handler when the thumbnails
     * arrive.
     */
    int mThumbnailWidth;
    int mThumbnailHeight;
    private String mFilePath;
    private String mVideoReceiver;

    private MediaProfileDialog mDialog;

    MediaProfileDialog.Listener mMediaProfileDialogListener = new MediaProfileDialog.Listener() {
        @Override
        public void onMediaProfileSelected(MediaProfile.VideoType type) {
            mVideoEditorView.setMediaProfile(type);
        }
    };

    /**
     * Pauses playback, then seeks the player to whichever trim edge moved. If the player still
     * reports playing, the seek is deferred to the next onSurfaceTextureUpdated through
     * mSeekAfterTextureUpdate and mSeekToTs.
     */
    private VideoTrim.VideoTrimListener mVideoTrimListener = new VideoTrim.VideoTrimListener() {

        @Override
        public void onVideoTrim(boolean updateLeft, boolean updateRight, int leftTs, int rightTs, int leftThumbX) {
            if (updateLeft || updateRight) {
                // mMediaPlayer may be null before the surface exists or after onStop; the catch
                // also absorbs that.
                try {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        mVideoEditorView.onPlayStop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // When both edges moved, only the left timestamp is used.
                    if (updateLeft) {
                        if (mMediaPlayer.isPlaying()) {
                            mSeekAfterTextureUpdate = true;
                            mSeekToTs = leftTs;
                        } else
                            mMediaPlayer.seekTo(leftTs);
                    } else if (updateRight) {
                        if (mMediaPlayer.isPlaying()) {
                            mSeekAfterTextureUpdate = true;
                            mSeekToTs = rightTs;
                        }
                        else
                            mMediaPlayer.seekTo(rightTs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    ProgressView.OnProgressStateListener mProgressListener = new ProgressView.OnProgressStateListener() {
        @Override
        public void onProgressSet(int from, int to, float range) {
            Log.d(LOG_TAG, "onProgressSet " + range);
            try {
                // Maps the fraction onto the interval. For example, from=1000, to=5000 and
                // range=0.25 gives 1000 + (int)(4000 * 0.25) = 2000 ms.
                mMediaPlayer.seekTo(from + (int) ((to - from) * range));
            } catch (Exception e) {
                Log.e(LOG_TAG, "seekTo " + e.getMessage());
            }
        }
    };


    /**
     * Bound to the main looper so thumbnail results posted by VideoProcessor reach the view on the
     * UI thread; other messages fall through to the default handling.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof VideoProcessor.VideoThumbnailsMessage) {
                VideoProcessor.VideoThumbnailsMessage message = (VideoProcessor.VideoThumbnailsMessage) msg.obj;
                mVideoEditorView.setThumbnails(mThumbnailWidth, mThumbnailHeight, message.mThumbnails);
            } else
                super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoEditorView = new VideoEditorView(this, savedInstanceState);
        setContentView(mVideoEditorView);

        getWindow().setNavigationBarColor(0x66000000);

        mVideoTextureView = mVideoEditorView.getTextureView();
        mVideoTextureView.setSurfaceTextureListener(this);

        mVideoTextureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaPlayer != null) {
                    try {
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                            mVideoEditorView.onPlayStop();
                        } else {
                            mMediaPlayer.start();
                            mVideoEditorView.onPlayStart();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Stays false unless there is an intent, the file exists and the receiver is non-empty. A
        // null path becomes "" because the File constructor throws on null.
        boolean ok = false;

        Intent intent = getIntent();
        if (intent != null) {
            mFilePath = getIntent().getStringExtra(VIDEO_FILE_PATH);
            mVideoReceiver = getIntent().getStringExtra(VIDEO_RECEIVER);
            File file = new File(mFilePath == null ? "" : mFilePath);
            ok = file.exists() && !TextUtils.isEmpty(mVideoReceiver);
        }

        if (!ok) {
            Log.e(LOG_TAG, "check " + VIDEO_FILE_PATH + " in extra(" + mFilePath + ")");
            Log.e(LOG_TAG, "check " + VIDEO_RECEIVER + " in extra(" + mVideoReceiver + ")");

            // Returning here leaves mInfo null and no view listeners set.
            finish();
            return;
        }

        mInfo = VideoProcessor.getMediaInfo(mFilePath);

        mVideoEditorView.setMediaInfo(mInfo);

        getThumbnails();

        mVideoEditorView.setProgressListener(mProgressListener);
        mVideoEditorView.setOnVideoTrimListener(mVideoTrimListener);
        mVideoEditorView.setListener(new VideoEditorView.OnVideoEditorViewListener() {
            @Override
            public void onSaveClicked() {
                save();
            }

            @Override
            public void onMuteClicked(boolean muted) {
                try {
                    if (mMediaPlayer !=null) {
                        mMediaPlayer.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void selectVideoQuality() {
                mDialog = new MediaProfileDialog();
                // The dialog gets the long side, the short side, the trimmed duration and the
                // audio flag. A 1080x1920 video passes 1920 and then 1080.
                mDialog.set(Math.max(mInfo.width, mInfo.height),
                        Math.min(mInfo.width, mInfo.height),
                        getTimeTo() - getTimeFrom(),
                        mVideoEditorView.withAudio());
                mDialog.setListener(mMediaProfileDialogListener);
                mDialog.show(getSupportFragmentManager(), "MediaProfileDialog");
            }
        });

        // On recreation the fragment manager restores the dialog, so the listener is attached
        // again to route selections to this activity's view.
        if (savedInstanceState != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("MediaProfileDialog");
            if (fragment instanceof MediaProfileDialog) {
                mDialog = (MediaProfileDialog) fragment;
                mDialog.setListener(mMediaProfileDialogListener);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mVideoEditorView.onSaveInstanceState(outState);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    }

    /**
     * Finishes the activity on every path, even when the source file no longer exists and nothing
     * is processed.
     */
    private void save() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            mMediaPlayer.stop();

        File file = new File(mFilePath);
        if (file.exists()) {
            mVideoEditorView.beginProcessVideo();

            boolean withAudio = mVideoEditorView.withAudio();

            // The timestamp gives names such as VID_<yyyyMMdd_HHmmss>_<type>_a.mp4, with "s" in
            // place of "a" when audio is dropped.
            String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String outputPath = getExternalCacheDir() + "/VID_" + date + "_" + mVideoEditorView.getTargetTypeStr() + "_" + (withAudio ? "a" : "s") +  ".mp4";

            // Removes any file left at the same name, so the encoder writes a fresh output.
            new File(outputPath).delete();

            int from = getTimeFrom();
            int to = getTimeTo();
            // The second argument is true for portrait frames, where the width is less than the
            // height.
            MediaProfile mediaProfile = new MediaProfile(mVideoEditorView.getTargetType(), mVideoEditorView.getVideoWidth() < mVideoEditorView.getVideoHeight());

            VideoProcessor.processVideo(getApplicationContext(),
                    mVideoReceiver,
                    file.getAbsolutePath(),
                    outputPath,
                    from, to,
                    true,
                    withAudio,
                    mediaProfile);
        }

        finish();
    }

    /**
     * Clamps the left trim to the range from 0 to duration-300 ms. With a duration of 10000, a
     * trim of 9900 becomes 9700 and a trim of -50 becomes 0.
     */
    private int getTimeFrom() {
        int from = mVideoEditorView.getTrimLeft();
        from = from > 0 ? from : 0;
        from = from > mVideoEditorView.getDuration() - 300 ? mVideoEditorView.getDuration() - 300 :from;

        return from;
    }

    /**
     * A non-positive right trim means the whole duration, and larger values are capped at the
     * duration. A trim of 0 with a duration of 8000 gives 8000.
     */
    private int getTimeTo() {
        int to = mVideoEditorView.getTrimRight();
        to = to > 0 ? to : mVideoEditorView.getDuration();
        to = to > mVideoEditorView.getDuration() ? mVideoEditorView.getDuration() : to;

        return to;
    }

    private void dumpMediaData() {

        if (mInfo != null) {
            String duration;

            if (mInfo.hours > 0)
                duration = String.format(Locale.getDefault(), "%02d:%02d:%02d", mInfo.hours, mInfo.minutes, mInfo.seconds);
            else
                duration = String.format(Locale.getDefault(), "%02d:%02d", mInfo.minutes, mInfo.seconds);

            Log.d(LOG_TAG, "Video - " + mInfo.width + "x" + mInfo.height + "; " + "duration - " + duration);
        }
    }


    @Override
    protected void onDestroy() {
        // Dismissal allows state loss because destruction can come after the state has been saved;
        // clearing the reference keeps the dead dialog from being reused.
        super.onDestroy();

        if (mDialog != null) {
            mDialog.dismissAllowingStateLoss();
            mDialog = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // After onStop has released the player, the texture can still be available, and then its
        // availability callback does not fire again. Calling it directly rebuilds the player.
        if (mMediaPlayer == null && mVideoTextureView.isAvailable()) {
            onSurfaceTextureAvailable(mVideoTextureView.getSurfaceTexture(),
                    mVideoTextureView.getWidth(), mVideoTextureView.getHeight());
        }
    }

    @Override
    public String getBelmedexEntity() {
        return null;
    }

    private void getThumbnails() {
        if (mInfo != null) {

            // Thumbnails are 64dp high. Their width uses the shorter side, so landscape frames
            // give squares. For 1920x1080 with h=128: r≈0.1185, width=128, height=128. For
            // 1080x1920: r≈0.0667, width=72, height=128.
            int h = Android.dpToSz(64);
            float r = (float)h / mInfo.height;

            int thumbnailsCount;

            mThumbnailWidth = (int) ((mInfo.width > mInfo.height ? mInfo.height : mInfo.width) * r);
            mThumbnailHeight = (int) (mInfo.height * r);

            // A zero width would divide by zero below, so no thumbnails are requested. Otherwise
            // two more than fill the timeline are requested.
            if (mThumbnailWidth == 0) {
                thumbnailsCount = 0;
            } else
                thumbnailsCount = mVideoEditorView.getTimeLineWidth() / mThumbnailWidth + 2;

            VideoProcessor.getThumbnailsPreviews(thumbnailsCount, mFilePath, mHandler);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Exceptions are swallowed, including the NullPointerException thrown when no player was
        // ever created.
        try {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mVideoEditorView.onPlayStop();
        } catch (Exception e) {
        }
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Any earlier Surface wrapper is released before being replaced.
        Surface surface = new Surface(surfaceTexture);
        if (mSurface != null)
            mSurface.release();
        mSurface = surface;
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mFilePath);
            mMediaPlayer.setSurface(surface);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            // Start followed at once by pause leaves the player paused at the beginning. The seek
            // to 1 ms then triggers onSeekComplete, which pushes the position to the view.
            mMediaPlayer.start();
            mMediaPlayer.pause();
            mMediaPlayer.seekTo(1);
        } catch (IOException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mVideoEditorView.setVideoSize(width, height);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Keeps the view's position indicator in step with every completed seek.
        mVideoEditorView.updateCurrentPosition(mMediaPlayer.getCurrentPosition());
    }

    /**
     * Deferred seek set by the trim listener and consumed in onSurfaceTextureUpdated once the
     * player is not playing.
     */
    private boolean mSeekAfterTextureUpdate = false;
    private int mSeekToTs = -1;

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture.
        return true;
    }

    /**
     * Runs for each new frame. While playing, it reapplies the volume from the audio toggle and
     * enforces the right trim. Otherwise it applies any pending seek and marks playback stopped.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        try {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.setVolume(mVideoEditorView.withAudio() ? 1f : 0f, mVideoEditorView.withAudio() ? 1f : 0f);

                // With trimRight=5000, a position of 5020 pauses the player and rewinds it to the
                // left trim.
                if (mMediaPlayer.getCurrentPosition() > mVideoEditorView.getTrimRight()) {
                    mMediaPlayer.pause();
                    mMediaPlayer.seekTo(mVideoEditorView.getTrimLeft());
                    mVideoEditorView.onPlayStop();;
                } else {
                    mVideoEditorView.updateCurrentPosition(mMediaPlayer.getCurrentPosition());
                    mVideoEditorView.onPlayStart();
                }
            } else {

                if (mSeekAfterTextureUpdate) {
                    mMediaPlayer.seekTo(mSeekToTs);
                    mSeekAfterTextureUpdate = false;
                }

                mVideoEditorView.onPlayStop();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "onSurfaceTextureUpdated " + e.getMessage());

        }
    }
}

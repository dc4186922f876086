/*
 * Runs the video call screen, with conference mode turned off. A device camera sends NV21 preview
 * frames to native code under the mixer id learned from the VVideoCall data. A GLSurfaceView
 * renderer draws frames when a timer asks it to. Buttons and menu items send commands through
 * CommandDispatcher: mute toggles, finish, resolution reports and stop notices. Capture starts in
 * checkAndStartCamera only when three things hold: a surface holder is stored, mStartVideoCapture
 * is true and no camera is open. So it runs from surfaceCreated or onResume, whichever comes last.
 * onPause saves settings and then stops capture, and onResume restores them.
 */
package com.belmedex.client.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belmedex.client.AudioModeProvider;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.ProximitySensorManager;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.model.VVideoCall;
import com.belmedex.client.utils.BitmapUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsVideo;
import com.belmedex.client.widgets.VideoFramesRenderer;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class VideoCallActivity extends BaseActivity implements VDataChangeListener,
        SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String LOG_TAG = VideoCallActivity.class.getSimpleName();
    private static final boolean D = false;

    protected static final int MAX_FPS_CAPTURE = 20;
    protected static final int MIN_FPS_CAPTURE = 10;

    /**
     * Taken only around one native send in onPreviewFrame. Because that uses tryLock, a frame that
     * finds the lock held is dropped rather than waited on.
     */
    public ReentrantLock mPreviewBufferLock = new ReentrantLock();
    /**
     * Parsed from the "vid" extra; its fullID keys the VVideoCall in the data store and every
     * command this activity sends.
     */
    protected VID mVid;
    /**
     * Stays -1 until onDataChange delivers a VVideoCall. Frames are sent and renders requested
     * only while it is above 0, and finishVideoCall sets it back to -1.
     */
    protected int mMixerId = -1;

    private Toolbar mActionBarToolbar;
    private ImageView mFinishCallImageView;
    private ImageView mCameraControlImageView;
    private ImageView mMicrophoneMuteView;
    private ImageView mSpeakerMuteView;

    /**
     * mCameraId is -1 and the size is 0x0 whenever no camera is open; getCamera sets the id and
     * openCamera and setCameraPreviewDisplay set the size.
     */
    protected int mCameraId = -1, mVideoWidth = 0, mVideoHeight = 0;
    /**
     * Whether checkAndStartCamera may open a camera; it comes from saved settings or from the
     * intent's "flag" extra.
     */
    protected boolean mStartVideoCapture = false;
    /**
     * Facing of the camera last opened, recomputed from mCameraId in startVideoCapture, so a
     * fallback to the other facing is reflected here.
     */
    protected boolean mIsFrontCamera = true;
    protected int mPeerVideoWidth = 0, mPeerVideoHeight = 0;
    protected Timer mTimer = null;
    protected Camera mCamera = null;
    protected SurfaceView mCameraSurfaceView = null;
    /**
     * Set only by back or home navigation; onDestroy sends ciHide only when it is true.
     */
    private boolean mCloseFlag;
    /**
     * Size kept by the camera button before stopping, because closeCamera zeroes mVideoWidth and
     * mVideoHeight.
     */
    private int mLastVideoWidth = 0, mLastVideoHeight = 0;

    protected int mCapturedFramesCounter = 0;
    protected boolean mSurfaceChanged = false;

    /**
     * Three preview buffers of one NV21 frame each, handed to the camera in
     * setCameraPreviewDisplay and returned after each callback.
     */
    protected byte[] mVideoFrameBuffer = null;
    protected byte[] mVideoFrameBuffer1 = null;
    protected byte[] mVideoFrameBuffer2 = null;

    protected int counter = 0;
    protected int pixelFormat = -1;

    protected RelativeLayout mMainLayout = null;
    protected GLSurfaceView mGLSurfaceView = null;
    protected VideoFramesRenderer mRenderer = null;
    protected SurfaceHolder mSurfaceHolder = null;

    /**
     * Set by updateSupportedPreviewSizesInfo and read by updateOptionsMenu to show or hide the LD,
     * SD and HD menu items.
     */
    protected boolean mLdQualityCamSupport = false;
    protected boolean mSdQualityCamSupport = false;
    protected boolean mHdQualityCamSupport = false;

    // capture
    protected int mCurrentOrientation;
    /**
     * The rotation in degrees passed to native code with each captured frame.
     */
    protected OrientationEventListener mOrientationListener;
    protected boolean mIsTabletDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fullscreen and keep-screen-on are set on the window before super.onCreate and
        // setContentView run.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().getExtras() != null) {
            mVid = VID.fromString(getIntent().getExtras().getString("vid"));
        }

        setContentView(R.layout.activity_videocall);
        mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);

        mFinishCallImageView = (ImageView) findViewById(R.id.finish_call_button);
        // The timer is cancelled first so doRender stops asking for renders before the activity
        // finishes.
        mFinishCallImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }

                finishVideoCall();
            }
        });

        mMicrophoneMuteView = (ImageView) findViewById(R.id.microphone_mute_view);
        mMicrophoneMuteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Command.VCallsCommand command = new Command.VCallsCommand(
                        Command.CommandId.ciToggleMicrophoneMute);
                CommandDispatcher.getInstance().sendCommand(command);
            }
        });

        mSpeakerMuteView = (ImageView) findViewById(R.id.speaker_mute_view);
        mSpeakerMuteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Command.VCallsCommand command = new Command.VCallsCommand(
                        Command.CommandId.ciToggleSpeakerMute);
                CommandDispatcher.getInstance().sendCommand(command);
            }
        });

        mCameraControlImageView = (ImageView) findViewById(R.id.camera_control_button);
        // Toggles capture: it stops the open camera, or reopens one with the facing and quality
        // that were last used.
        mCameraControlImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera != null) {
                    // Kept here because stopVideoCapture goes through closeCamera, which resets
                    // the size to 0x0.
                    mLastVideoWidth = mVideoWidth;
                    mLastVideoHeight = mVideoHeight;
                    stopVideoCapture();
                } else {
                    boolean front = mIsFrontCamera;
                    // After stopVideoCapture the size is 0x0, so the size kept before stopping
                    // picks the quality.
                    startVideoCapture(front, UtilsVideo.qualityOf(mLastVideoWidth, mLastVideoHeight));
                }
            }
        });

        mGLSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        // The GL view with remote frames goes above the window, and the camera preview surface
        // stays below it.
        mGLSurfaceView.setZOrderOnTop(true);

        mCameraSurfaceView = (SurfaceView) findViewById(R.id.surface_view);
        // Surface callbacks drive capture: surfaceCreated may start the camera, and
        // surfaceDestroyed stops it.
        mCameraSurfaceView.getHolder().addCallback(this);
        mCameraSurfaceView.setZOrderOnTop(false);

        // onResume reuses this timer if it is still set, or makes a new one after onPause
        // cancelled it.
        mTimer = new Timer();
        mIsTabletDevice = VEnvironment.isTablet();

        // Track the display orientation so captured frames are sent with the right rotation
        mOrientationListener = new OrientationEventListener(VideoCallActivity.this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Nothing is computed without an open camera, because getDisplayOrientation needs
                // a valid camera id.
                if (orientation == ORIENTATION_UNKNOWN || mCamera == null || mCameraId < 0) {
                    return;
                }

                int rotation = UtilsVideo.getDisplayRotation(getActivity());
                mCurrentOrientation = UtilsVideo.getDisplayOrientation(rotation, mCameraId);

                // Remaps two cases for a back camera. A 270 result at display rotation 180 is sent
                // as 90, and a 90 result at rotation 0 is sent as 270. Every other combination
                // keeps the value from getDisplayOrientation.
                if (!mIsFrontCamera) {
                    if (mCurrentOrientation == 270 && rotation == 180) {
                        mCurrentOrientation = 90;
                    } else if (mCurrentOrientation == 90 && rotation == 0) {
                        mCurrentOrientation = 270;
                    }
                }
            }
        };
        // Paired with disable in onDestroy.
        mOrientationListener.enable();

        if (mActionBarToolbar != null) {
            mActionBarToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_alwayswhite_24dp);
            mActionBarToolbar.setTitle(R.string.video_videocall_subtitle);
        }
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        setSupportActionBar(mActionBarToolbar);

        // Runs after setContentView because it configures mGLSurfaceView.
        createRenderer();
    }

    @Override
    public void onAttachedToWindow() {
        // Lets the call window show over the lock screen, dismiss the keyguard and turn the screen
        // on when it is attached.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Flips the facing and keeps the quality derived from the current size. startVideoCapture
     * closes the open camera first, and openCamera falls back to the other facing when the
     * requested one fails.
     */
    private void switchCamera() {
        boolean front = mIsFrontCamera ? false : true;

        // Same mapping as the camera button: LD, SD and HD are kept across a switch.
        startVideoCapture(front, UtilsVideo.qualityOf(mVideoWidth, mVideoHeight));
    }

    private void createRenderer() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion packs the major version in its upper 16 bits, so 0x20000 means ES 2.0.
        boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        // Without ES 2.0, mRenderer stays null. videoFrameCaptured then returns 0, doRender
        // returns at once, and onPause and onResume skip the GL view calls.
        if (supportsEs2) {
            // Request an OpenGL ES 2.0 compatible context.
            mRenderer = new VideoFramesRenderer(getApplicationContext(), false);
            mRenderer.mConferenceMode = false;
            mGLSurfaceView.setEGLContextClientVersion(2);
            mGLSurfaceView.setRenderer(mRenderer);
            // In this mode the view draws only on requestRender, which doRender issues from the
            // timer.
            mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
            Utils.showToastCentered(this, "OpenGL Es2 not supported by this device");
            Log.e(LOG_TAG, "Video/ GL Es2 not supported");
        }
    }

    private void updateSpeakerDrawable(boolean isMuted) {
        int resourceId = isMuted ?
                R.drawable.speaker_muted :
                R.drawable.speaker_outline;

        if (mSpeakerMuteView != null) {
            mSpeakerMuteView.setImageResource(resourceId);
        }
    }

    private void updateMicrophoneDrawable(boolean isMuted) {
        int resourceId = isMuted ?
                R.drawable.microphone_off_outline :
                R.drawable.vector_microphone_outline;

        if (mMicrophoneMuteView != null) {
            mMicrophoneMuteView.setImageResource(resourceId);
        }
    }

    private void updateCameraDrawable() {
        // The "off" icon shows whenever no camera is open, including after a failed open.
        int resourceId = mCamera == null ?
                R.drawable.vector_video_call_off_outline :
                R.drawable.vector_video_call_outline;

        mCameraControlImageView.setImageResource(resourceId);
    }

    //native
    private native int sendSelfVideoFrame(int mixerId, int videoWidth, int videoHeight, int rotation, byte[] videoFrame);

    /**
     * Returns the native result, or 0 without sending when there is no valid renderer.
     */
    protected int videoFrameCaptured(int mixerId, int videoWidth, int videoHeight, int rotation, byte[] videoFrame) {
        if (mRenderer != null && mRenderer.isValid())
            return sendSelfVideoFrame(mixerId, videoWidth, videoHeight, rotation, videoFrame);
        else
            return 0;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so that onDestroy later sends ciHide for this call.
        mCloseFlag = true;
    }

    /**
     * Restores the last camera id, size and start flag from the stored VVideoCall. If the store
     * has none, the fields keep their current values.
     */
    protected void readSettings() {
        VVideoCall vcall = VDataStore.getInstance().obtainObject(VVideoCall.class, mVid.fullID());
        if (vcall != null) {
            mCameraId = vcall.m_lastCameraId;
            mVideoWidth = vcall.m_lastVideoWidth;
            mVideoHeight = vcall.m_lastVideoHeight;
            mStartVideoCapture = vcall.m_startVideoCapture;
        }
    }

    /**
     * Records whether a camera is open at this moment, so it must run before stopVideoCapture
     * clears mCamera and the size, as onPause does.
     */
    protected void writeSettings() {
        VVideoCall vcall = VDataStore.getInstance().obtainObject(VVideoCall.class, mVid.fullID());
        if (vcall != null) {
            vcall.m_lastCameraId = mCameraId;
            vcall.m_lastVideoWidth = mVideoWidth;
            vcall.m_lastVideoHeight = mVideoHeight;
            vcall.m_startVideoCapture = mCamera != null ? true : false;
        }
    }

    @Override
    public void onDataChange(Object data) {
        if (data != null && data instanceof VVideoCall) {
            VVideoCall vcall = (VVideoCall) data;
            // Compared with the old mixer id before it is replaced. A new mixer gets the current
            // own resolution, which is 0x0 if no camera is open.
            if (mMixerId != vcall.m_mixerId) {
                selfResolutionChanged(mVideoWidth, mVideoHeight); //mixer changed, report own resolution
            }
            mPeerVideoWidth = vcall.m_width;
            mPeerVideoHeight = vcall.m_height;
            mMixerId = vcall.m_mixerId;
            if (mRenderer != null) {
                mRenderer.setMixerId(mMixerId);
            }
        } else if (data != null && data instanceof VCalls) {
            // VCalls data updates only the two mute icons.
            VCalls vcall = (VCalls) data;
            updateMicrophoneDrawable(vcall.isMicrophoneMuted());
            updateSpeakerDrawable(vcall.isSpeakerMuted());
        }
    }

    /**
     * Sets the quality icon and reports the size. For example, 320x240 gives LD and 480x640 gives
     * SD because the height is 640. Any other size, including 0x0, shows the HD icon.
     */
    protected void selfResolutionChanged(int videoWidth, int videoHeight) {
        // update UI
        if (mActionBarToolbar != null && mActionBarToolbar.getMenu() != null) {
            if (mActionBarToolbar.getMenu().findItem(R.id.video_quality) != null) {
                int resourceId = R.drawable.hd_quality_outline_24dp;
                if (videoWidth == 320 || videoHeight == 320) {
                    resourceId = R.drawable.ld_quality_outline_24dp;
                } else if (videoWidth == 640 || videoHeight == 640) {
                    resourceId = R.drawable.sd_quality_outline_24dp;
                }

                mActionBarToolbar.getMenu().findItem(R.id.video_quality).setIcon(resourceId);
            }
        }

        // The command is sent even when the menu item is missing, so the size always reaches the
        // dispatcher.
        Command.VPVideoCallCommand command = new Command.VPVideoCallCommand(
                Command.CommandId.ciSelfVideoResolutionChanged,
                mVid.fullID());
        command.width = videoWidth;
        command.height = videoHeight;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    protected void finishVideoCall() {
        // Cleared before the finish command so onPreviewFrame stops sending frames right away.
        mMixerId = -1;
        Command.VPVideoCallCommand command = new Command.VPVideoCallCommand(
                Command.CommandId.ciFinishCall,
                mVid.fullID());
        CommandDispatcher.getInstance().sendCommand(command);

        finish();
    }

    /**
     * Visibility changes only when the device has a camera. The flags all stay false until a
     * camera has been opened once.
     */
    public boolean updateOptionsMenu(Menu menu) {
        if (Camera.getNumberOfCameras() > 0) {
            if (menu.findItem(R.id.video_quality_ld) != null)
                menu.findItem(R.id.video_quality_ld).setVisible(mLdQualityCamSupport);
            if (menu.findItem(R.id.video_quality_sd) != null)
                menu.findItem(R.id.video_quality_sd).setVisible(mSdQualityCamSupport);
            if (menu.findItem(R.id.video_quality_hd) != null)
                menu.findItem(R.id.video_quality_hd).setVisible(mHdQualityCamSupport);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.options_videocall, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to be shown, so it reflects the sizes supported by the
        // camera opened last.
        updateOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.camera_switch:
                switchCamera();
                break;
            case R.id.video_quality_ld:
                // The quality menu items reopen a camera with the same facing as the active one.
                startVideoCapture(mIsFrontCamera, UtilsVideo.VIDEO_QUALITY.LD_QUALITY);
                break;
            case R.id.video_quality_sd:
                startVideoCapture(mIsFrontCamera, UtilsVideo.VIDEO_QUALITY.SD_QUALITY);
                break;
            case R.id.video_quality_hd:
                startVideoCapture(mIsFrontCamera, UtilsVideo.VIDEO_QUALITY.HD_QUALITY);
                break;
            case android.R.id.home:
                // Home is treated like back, so onDestroy will send ciHide.
                mCloseFlag = true;
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the facing of one camera index. An id of -1 or out of range matches no index and
     * gives false, so a failed open counts as a back camera.
     */
    protected boolean cameraIsFront(int id) {
        boolean front = false;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (i == id) {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    front = true;
                break;
            }
        }
        return front;
    }

    /**
     * Open a camera, update global vars:
     * mCameraId
     *
     * @param front   if true front camera
     * @param quality see UtilsVideo.VIDEO_QUALITY
     */
    protected void openCamera(boolean front, UtilsVideo.VIDEO_QUALITY quality) {
        // If the requested facing cannot be opened, the other facing is tried once. getCamera
        // resets mCameraId on each try.
        mCamera = getCamera(front);
        if (mCamera == null) {
            Log.e(LOG_TAG, "Camera/ front camera not exists, try to open !front");
            mCamera = getCamera(!front);
        }

        // On failure mCamera is null and mCameraId is -1, and the size stays at the 0x0 left by
        // closeCamera; no resolution is reported.
        if (mCamera == null) {
            Utils.showToastCentered(this, "Failed to open camera");
            Log.e(LOG_TAG, "Camera/ failed to open camera");
            return;
        }

        // The size comes from the quality table in UtilsVideo, and NV21 is the layout that
        // setCameraPreviewDisplay sizes its buffers for.
        mVideoWidth = UtilsVideo.qualityWidth(quality);
        mVideoHeight = UtilsVideo.qualityHeight(quality);
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(mVideoWidth, mVideoHeight);
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parameters);
        mCamera.startPreview();
        // Reports the requested size; setCameraPreviewDisplay then reads back the size the camera
        // actually uses.
        selfResolutionChanged(mVideoWidth, mVideoHeight);
    }

    protected void closeCamera() {
        if (mCamera != null) {
            mVideoWidth = 0;
            mVideoHeight = 0;
            mCameraId = -1;
            // The preview callback is detached before release, so no further frames arrive from
            // this camera.
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.release();
            mCamera = null;
        }

        // Runs even when no camera was open, keeping the button icon in step.
        updateCameraDrawable();
    }

    /**
     * setup and start camera capture (addCallbackBuffer(), setPreviewCallbackWithBuffer(this))
     * set global vars:
     * mCameraId, mVideoWidth, mVideoHeight
     * mCamera
     * update UI to show self preview video frames
     *
     * @param front   if true use front camera
     * @param quality see UtilsVideo.VIDEO_QUALITY
     */
    protected void startVideoCapture(boolean front, UtilsVideo.VIDEO_QUALITY quality) {
        // Order matters: close, open, attach buffers and display, refresh menu support flags, then
        // read the facing from the id of the camera actually opened.
        closeCamera();
        openCamera(front, quality);
        setCameraPreviewDisplay();
        updateSupportedPreviewSizesInfo();
        mIsFrontCamera = cameraIsFront(mCameraId);
        updateCameraDrawable();
        // The value 1 is not ORIENTATION_UNKNOWN, so mCurrentOrientation is computed at once
        // instead of waiting for the next sensor event; the listener ignores the value itself.
        if (mOrientationListener != null) {
            mOrientationListener.onOrientationChanged(1);
        }
    }

    protected void updateSupportedPreviewSizesInfo() {
        mLdQualityCamSupport = false;
        mSdQualityCamSupport = false;
        mHdQualityCamSupport = false;

        if (mCamera != null) {
            List<Camera.Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();
            for (Camera.Size size : sizes) {
                // Only exact matches count: 320x240 for LD, 640x480 for SD and 1280x720 for HD. A
                // camera offering only 480x320 sets none of them.
                if (size.width == 320 && size.height == 240)
                    mLdQualityCamSupport = true;
                else if (size.width == 640 && size.height == 480)
                    mSdQualityCamSupport = true;
                else if (size.width == 1280 && size.height == 720)
                    mHdQualityCamSupport = true;
            }
        }
        Log.e(LOG_TAG, "updateSupportedPreviewSizesInfo " + mLdQualityCamSupport + ";" + mSdQualityCamSupport + ";" + mHdQualityCamSupport);
    }

    /**
     * stop video capturing, release camera
     */
    protected void stopVideoCapture() {
        Log.d(LOG_TAG, "Video - stopVideoCapture");
        closeCamera();

        // Sent even when no camera was open, such as from onPause after a failed open.
        Command.VPVideoCallCommand command = new Command.VPVideoCallCommand(
                Command.CommandId.ciSelfVideoStopped,
                mVid.fullID());
        CommandDispatcher.getInstance().sendCommand(command);
    }

    /**
     * @param front if true then front else back camera
     * @return null return if failed
     */
    protected Camera getCamera(boolean front) {
        int cameraCount = 0;
        Camera kamera = null;
        // Reset first so the id stays -1 when no camera has the requested facing.
        mCameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        Log.e(LOG_TAG, "Camera/ number of cameras " + cameraCount);
        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            // With front false, the first camera not facing front is taken; with front true,
            // the first front-facing one is taken. The loop stops at the first match even if
            // opening it throws, so null means that camera failed rather than none matched.
            if (front == (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                try {
                    mCameraId = camIdx;
                    kamera = Camera.open(camIdx);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "Video/ Failed to open camera: " + e.getLocalizedMessage());
                }
                break;
            }
        }

        return kamera;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames count only if they come from the current camera, the mixer id is known, the data
        // is present and the lock is free. A frame from a released camera is never sent.
        if (camera == mCamera && mMixerId > 0 && data != null && mPreviewBufferLock.tryLock()) {
            mCapturedFramesCounter++;
            videoFrameCaptured(mMixerId, mVideoWidth, mVideoHeight, mCurrentOrientation, data);
            mPreviewBufferLock.unlock();
        }
        // The buffer goes back to the camera in every case. With only three buffers, the camera
        // drops new frames once all of them are held.
        camera.addCallbackBuffer(data);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The timer is cancelled so no render requests arrive while the GL view is paused.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // Saves state before stopping, so writeSettings still sees the open camera and its size.
        writeSettings();
        stopVideoCapture();

        if (mRenderer != null) {
            mGLSurfaceView.onPause();
        }
    }

    protected void setCameraPreviewDisplay() {
        if (mCamera != null) {
            // The size is read back from the camera rather than taken from the request.
            Camera.Size cs = mCamera.getParameters().getPreviewSize();
            mVideoWidth = cs.width;
            mVideoHeight = cs.height;
            // NV21 uses 12 bits per pixel. For 640x480 that is 640*480*3/2 = 460800 bytes per
            // buffer.
            int cbytes = mVideoWidth * mVideoHeight * 3 / 2;
            mVideoFrameBuffer = new byte[cbytes];
            mVideoFrameBuffer1 = new byte[cbytes];
            mVideoFrameBuffer2 = new byte[cbytes];
            // Three buffers let the camera fill one while others are being sent or waiting to be
            // returned.
            mCamera.addCallbackBuffer(mVideoFrameBuffer);
            mCamera.addCallbackBuffer(mVideoFrameBuffer1);
            mCamera.addCallbackBuffer(mVideoFrameBuffer2);
            mCamera.setPreviewCallbackWithBuffer(this);
            try {
                mCamera.setPreviewDisplay(mSurfaceHolder);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Camera/ setCameraPreviewDisplay exception " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder srfh, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder srfh) {
        // The holder is stored first, since checkAndStartCamera and setCameraPreviewDisplay need
        // it.
        mSurfaceHolder = srfh;

        // Asks for the mixer id only while none is known; the reply arrives later through
        // onDataChange.
        if (mMixerId <= 0) {
            Command.VPVideoCallCommand command = new Command.VPVideoCallCommand(
                    Command.CommandId.ciGetVideoMixerID,
                    mVid.fullID());
            CommandDispatcher.getInstance().sendCommand(command);
        }

        // Start capture unless the intent's "flag" extra is false. The extra is taken once, so a
        // surface recreated after a pause keeps the capture choice that onPause saved.
        if (getIntent().getExtras().getBoolean("flag", true)) {
            mStartVideoCapture = true;
            getIntent().putExtra("flag", false);
        }
        checkAndStartCamera();
    }

    private void checkAndStartCamera() {
        //start only when the surface is ready and no camera is open
        if (mSurfaceHolder != null && mStartVideoCapture && mCamera == null) {
            // Defaults to the front camera when no camera id was saved; otherwise the saved
            // camera's facing is reused.
            boolean front = true;

            if (mCameraId >= 0)
                front = cameraIsFront(mCameraId);

            // The quality comes from the saved or current size through qualityOf.
            startVideoCapture(front, UtilsVideo.qualityOf(mVideoWidth, mVideoHeight));
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder srfh) {
        // The timer is cancelled with the surface gone.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        stopVideoCapture();
        // Cleared after stopping so checkAndStartCamera waits for a new surface.
        mSurfaceHolder = null;
    }

    @Override
    public String getBelmedexEntity() {
        return "VCallUI";
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mOrientationListener = null;
        }

        // Removes this activity from the surface callbacks.
        if (mCameraSurfaceView.getHolder() != null) {
            mCameraSurfaceView.getHolder().removeCallback(this);
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // ciHide is sent only when the screen was left by back or home, not when finishVideoCall
        // ended the call.
        if (mCloseFlag) {
            CommandDispatcher.getInstance().sendCommand(new Command.VPVideoCallCommand(
                    Command.CommandId.ciHide, mVid.fullID()));
        }
        mSurfaceHolder = null;
        mRenderer = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so data and headset events arrive only while the
        // activity is started.
        VDataStore.getInstance().setOnDataCacheListener(this);
        AudioModeProvider.getInstance().setOnHeadsetStateListener(mHeadsetStateListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The GL view resumes only if a renderer was created in onCreate.
        if (mRenderer != null) {
            mGLSurfaceView.onResume();
        }

        // Runs before checkAndStartCamera so the saved camera id, size and start flag choose the
        // camera to reopen.
        readSettings();
        ProximitySensorManager.disable();
        AudioModeProvider.getInstance().routeToSpeaker(this, true);

        if (mTimer == null) {
            mTimer = new Timer();
        }
        // The period is 1000 / 20 = 50 ms, which gives 20 render requests a second on the timer
        // thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                doRender();
            }
        }, 0, 1000 / 20);

        // Pulls the current VCalls state so the mute icons are right without waiting for a change.
        onDataChange(VDataStore.getInstance().obtainObject(VCalls.class));
        updateCameraDrawable();

        // Reopens the camera after a pause if a surface is ready and settings asked for capture.
        checkAndStartCamera();
    }

    /**
     * Called on the timer thread. It asks for a frame only when the renderer is valid and the
     * mixer id is known.
     */
    public void doRender() {
        if (mRenderer == null || mRenderer.isValid() == false)
            return;
        if (mMixerId > 0 && mGLSurfaceView != null) {
            if(mRenderer != null && mRenderer.isValid()) {
                mGLSurfaceView.requestRender();
            }
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
        AudioModeProvider.getInstance().setOnHeadsetStateListener(null);
    }

    /**
     * Routes audio by headset state. A Bluetooth headset gets SCO, a wired headset turns the
     * speaker off, and unplugging either routes back to the speaker.
     */
    private AudioModeProvider.OnHeadsetStateListener mHeadsetStateListener = new AudioModeProvider.OnHeadsetStateListener() {
        @Override
        public void onHeadsetConnected() {
            AudioModeProvider.getInstance().startBluetoothSco(getActivity());
        }

        @Override
        public void onHeadsetDisconnected() {
            AudioModeProvider.getInstance().routeToSpeaker(getActivity(), true);
        }

        @Override
        public void onWiredHeadsetPlugged() {
            AudioModeProvider.getInstance().setSpeakerEnabled(getActivity(), false);
        }

        @Override
        public void onWiredHeadsetUnplugged() {
            AudioModeProvider.getInstance().routeToSpeaker(getActivity(), true);
        }
    };
}

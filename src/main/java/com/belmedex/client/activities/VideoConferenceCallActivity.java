/*
 * Runs the video conference screen: it captures the local camera, passes each preview frame to
 * native code under the current mixer id, and has a GL view redraw the mixed video on a timer. The
 * preview surface callbacks and onResume both call checkAndStartCamera, which opens a camera only
 * once a surface exists, capture is wanted and no camera is open. Conference state arrives through
 * onDataChange, which tracks the mixer id, the peer list and the mute icons. Commands go out
 * through the shared dispatcher. onPause saves camera id, frame size and capture state, and
 * onResume reads them back to reopen the same camera.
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
import android.view.MenuInflater;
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
import com.belmedex.client.Command.CommandBase;
import com.belmedex.client.Command.CommandId;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.ProximitySensorManager;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.model.VAccount;
import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.model.VVideoConferenceCall;
import com.belmedex.client.utils.BitmapUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsVideo;
import com.belmedex.client.utils.core.VCAccount;
import com.belmedex.client.widgets.VideoFramesRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as data-store listener, preview surface callback, camera frame callback and command
 * subscriber. The activity registers itself for each role in onCreate, onStart or
 * setCameraPreviewDisplay, so one instance holds all the capture and call state below.
 */
public class VideoConferenceCallActivity extends BaseActivity implements
        VDataChangeListener, SurfaceHolder.Callback, Camera.PreviewCallback, CommandSubscriber {

    private static final String LOG_TAG = "VideoConferenceCall";
    private static final boolean D = VEnvironment.isDebuggable();

    /**
     * First menu item id for peer submenu entries; entry j gets id 2000 + j, and
     * onOptionsItemSelected subtracts this base to get back to j.
     */
    private static final int PEERS_SUBMENU_BASE_ID = 2000;

    /**
     * Held while one preview frame is handed to native code. onPreviewFrame only uses tryLock, so
     * a frame that arrives while the lock is held is skipped, not queued.
     */
    public ReentrantLock mPreviewBufferLock = new ReentrantLock();

    //data
    private boolean mCloseFlag;
    protected int mCameraId;
    /**
     * -1 means no mixer is known. Frames are sent and renders requested only when the value is
     * above zero, and surfaceChanged asks for a mixer id while it is zero or below.
     */
    protected int mMixerId = -1;
    protected VID mVid;

    protected boolean mIsTabletDevice;

    protected boolean mStartVideoCapture;
    protected boolean mIsFrontCamera;
    protected int mVideoWidth;
    protected int mVideoHeight;
    /**
     * Frame size saved by the camera button before it stops capture, so the next press can restart
     * at the same quality after closeCamera has zeroed mVideoWidth and mVideoHeight.
     */
    private int mLastVideoWidth = 0, mLastVideoHeight = 0;
    protected int mPeerVideoWidth;
    protected int mPeerVideoHeight;
    protected Timer mTimer;
    protected Camera mCamera;

    protected SurfaceView mCameraSurfaceView;
    protected OrientationEventListener mOrientationListener;
    /**
     * Rotation in degrees from the orientation listener, passed with each captured frame.
     */
    protected int mCurrentOrientation;

    protected int mCapturedFramesCounter;
    protected boolean mSurfaceChanged;
    /**
     * Three preview buffers of one NV21 frame each, given to the camera in
     * setCameraPreviewDisplay. The camera can fill one while the others are still being handed
     * off.
     */
    protected byte[] mVideoFrameBuffer;
    protected byte[] mVideoFrameBuffer1;
    protected byte[] mVideoFrameBuffer2;
    protected int counter;
    protected int pixelFormat;

    //gl
    protected RelativeLayout mMainLayout;
    protected GLSurfaceView mGLSurfaceView;
    /**
     * Null when the device lacks OpenGL ES 2. Frame sending, rendering and the layout menu entries
     * all go through this renderer.
     */
    protected VideoFramesRenderer mRenderer;

    //peers
    Map<String, String> m_conferencePeers;

    protected SurfaceHolder mSurfaceHolder;
    /**
     * The render timer period is 1000 / 17 = 58 ms in integer division, which is about 17 redraw
     * requests a second.
     */
    protected static final int MAX_FPS_CAPTURE = 17;
    protected static final int MENU_BASE = 1000;


    //UI
    private Toolbar mActionBarToolbar;
    protected boolean mLdQualityCamSupport;
    protected boolean mSdQualityCamSupport;
    protected boolean mHdQualityCamSupport;
    private ImageView mFinishCallImageView;
    private ImageView mCameraControlImageView;
    private ImageView mMicrophoneMuteView;
    private ImageView mSpeakerMuteView;

    /**
     * Moves audio as headsets come and go. A connected Bluetooth headset gets SCO audio, a plugged
     * wired headset turns the speaker off, and either kind leaving sends audio back to the
     * speaker. Set in onStart and cleared in onStop.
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

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window flags are set before super.onCreate and setContentView, so the full-screen,
        // screen-on window is in place before the layout is laid out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        if (D) Log.d(LOG_TAG, "onCreate");

        // Created before any data change can arrive, since onDataChange and the menu code read it
        // without a null check.
        m_conferencePeers = new HashMap<>();

        if (getIntent() != null && getIntent().getExtras() != null) {
            final Bundle extras = getIntent().getExtras();
            String vidStr = extras.getString("vid");
            // The caller passes the conference's id as the "vid" string extra. The id is later
            // used in the resolution, stop, mixer and hide commands.
            mVid = VID.fromString(vidStr);
        }

        setContentView(R.layout.activity_videoconference);

        mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);

        mFinishCallImageView = (ImageView) findViewById(R.id.finish_call_button);
        // The timer is cancelled before finishing, so no render task runs after finishVideoCall
        // has reset the mixer id.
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

        mCameraControlImageView = (ImageView) findViewById(R.id.camera_control_button);
        // Toggles capture. With a camera open, it saves the frame size and stops. Otherwise it
        // reopens with the last facing.
        mCameraControlImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera != null) {
                    mLastVideoWidth = mVideoWidth;
                    mLastVideoHeight = mVideoHeight;
                    stopVideoCapture();
                } else {
                    final boolean isFrontCamera = mIsFrontCamera;
                    // closeCamera zeroed the size, so the size kept before stopping picks the
                    // quality.
                    startVideoCapture(isFrontCamera, UtilsVideo.qualityOf(mLastVideoWidth, mLastVideoHeight));
                }
            }
        });

        mGLSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        // The GL view with the mixed video is drawn above the camera preview surface, which
        // setZOrderOnTop(false) keeps underneath.
        mGLSurfaceView.setZOrderOnTop(true);

        mCameraSurfaceView = (SurfaceView) findViewById(R.id.surface_view);
        // Registering here makes surfaceCreated, surfaceChanged and surfaceDestroyed drive camera
        // start and stop. onDestroy removes the callback.
        mCameraSurfaceView.getHolder().addCallback(this);
        mCameraSurfaceView.setZOrderOnTop(false);

        // Defaults before readSettings runs in onResume. Camera id -1 and size 0x0 mean no camera
        // was chosen yet. With a -1 id, checkAndStartCamera picks the front camera.
        mCameraId = -1;
        mMixerId = -1;
        mVideoWidth = 0;
        mVideoHeight = 0;
        mStartVideoCapture = false;
        mIsFrontCamera = true;
        mPeerVideoWidth = 0;
        mPeerVideoHeight = 0;

        // onResume schedules the render task on this timer. Pause, surface loss and the finish
        // button cancel it, and onResume makes a new one when it is null.
        mTimer = new Timer();

        mCamera = null;
        mCapturedFramesCounter = 0;
        mSurfaceChanged = false;
        mVideoFrameBuffer = null;
        mVideoFrameBuffer1 = null;
        mVideoFrameBuffer2 = null;
        counter = 0;
        pixelFormat = -1;

        mIsTabletDevice = VEnvironment.isTablet();

        // Works out the rotation of outgoing frames. It only acts while a camera is open, and it
        // turns device tilt into display rotation plus camera id via UtilsVideo.
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    if (mCamera != null && mCameraId >= 0) {
                        final int rotation = UtilsVideo.getDisplayRotation(getActivity());
                        mCurrentOrientation = UtilsVideo.getDisplayOrientation(rotation, mCameraId);

                        // For a camera not facing front, the two cases are swapped: 270 at display
                        // rotation 180 becomes 90, and 90 at rotation 0 becomes 270. Other values
                        // pass through.
                        if (!mIsFrontCamera) {
                            if (mCurrentOrientation == 270 && rotation == 180) {
                                mCurrentOrientation = 90;
                            } else if (mCurrentOrientation == 90 && rotation == 0) {
                                mCurrentOrientation = 270;
                            }
                        }
                    }
                }
            }
        };
        // Enabled at once and disabled only in onDestroy, so orientation tracking spans pauses.
        mOrientationListener.enable();

        trySetUpActionBarHeader();
        setSupportActionBar(mActionBarToolbar);

        mMicrophoneMuteView = (ImageView) findViewById(R.id.microphone_mute_view);
        mMicrophoneMuteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons only send toggle commands. The icons change when the new mute state
                // comes back through onDataChange.
                Command.VCallsCommand cmd = new Command.VCallsCommand(CommandId.ciToggleMicrophoneMute);
                CommandDispatcher.getInstance().sendCommand(cmd);
            }
        });

        mSpeakerMuteView = (ImageView) findViewById(R.id.speaker_mute_view);
        mSpeakerMuteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Command.VCallsCommand cmd = new Command.VCallsCommand(CommandId.ciToggleSpeakerMute);
                CommandDispatcher.getInstance().sendCommand(cmd);
            }
        });

        // Done last in onCreate, since it needs mGLSurfaceView from the layout.
        createRenderer();
    }

    @Override
    public void onAttachedToWindow() {
        // Each flag is a single bit, so adding them gives the same mask as OR-ing them. The call
        // then shows over the lock screen, dismisses the keyguard, turns the screen on and keeps
        // it on.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        + WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        + WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        + WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void switchCamera() {
        // Requests the opposite facing at the current frame size. The camera is open here, so
        // mVideoWidth and mVideoHeight still hold that size.
        final boolean isFrontCamera = !mIsFrontCamera;
        startVideoCapture(isFrontCamera, UtilsVideo.qualityOf(mVideoWidth, mVideoHeight));
    }

    private void createRenderer() {
        if (D) Log.d(LOG_TAG, "createRenderer");

        boolean supportsES2 = false;

        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 and above means
        // ES 2.0 or newer.
        supportsES2 = (configurationInfo.reqGlEsVersion >= 0x20000);

        // A renderer is built only once. A second call with mRenderer set shows the not-supported
        // toast.
        if (supportsES2 && mRenderer == null) {
            // Conference mode is set before the renderer goes to the GL view, so the first frame
            // is drawn in that mode.
            mRenderer = new VideoFramesRenderer(this, true);
            mRenderer.mConferenceMode = true;
            mGLSurfaceView.setEGLContextClientVersion(2);
            mGLSurfaceView.setRenderer(mRenderer);
            // Frames are drawn only on requestRender, from the timer task, surface callbacks and
            // layout menu entries, not in a continuous loop.
            mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
            Utils.showToastCentered(this, "OpenGL Es2 not supported by this device");

            Log.e(LOG_TAG, "Video/ GL Es2 not supported");
        }
    }

    private void updateSpeakerDrawable(boolean speakerMuted) {
        int mLastSpeakerResource;

        if (speakerMuted) {
            mLastSpeakerResource = R.drawable.speaker_muted;
        } else {
            mLastSpeakerResource = R.drawable.speaker_outline;
        }

        if (mSpeakerMuteView != null) {
            mSpeakerMuteView.setImageResource(mLastSpeakerResource);
        }
    }

    private void updateMicrophoneDrawable(boolean microphoneMuted) {
        int mLastMicrophoneResource;

        if (microphoneMuted) {
            mLastMicrophoneResource = R.drawable.microphone_off_outline;
        } else {
            mLastMicrophoneResource = R.drawable.vector_microphone_outline;
        }

        if (mMicrophoneMuteView != null) {
            mMicrophoneMuteView.setImageResource(mLastMicrophoneResource);
        }
    }

    private void updateCameraDrawable() {
        int mLastCameraResource;
        // The icon follows only whether a camera is open, so call this after every open or close.
        if (mCamera == null) {
            mLastCameraResource = R.drawable.vector_video_call_off_outline;
        } else {
            mLastCameraResource = R.drawable.vector_video_call_outline;
        }

        mCameraControlImageView.setImageResource(mLastCameraResource);
    }

    /**
     * Does nothing when the layout has no toolbar. Back on the toolbar goes through onBackPressed,
     * which sets the close flag that onDestroy reads.
     */
    private void trySetUpActionBarHeader() {

        if (mActionBarToolbar != null) {
            mActionBarToolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_alwayswhite_24dp);

            mActionBarToolbar.setTitle(R.string.video_videoconference_subtitle);
            mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////


    protected int videoFrameCaptured(int mixerId, int width, int height, int orientation, byte[] buffer) {
        // Returns 0 without sending when there is no renderer or it is not valid. Otherwise it
        // returns what the native sender returns.
        int result = 0;
        if ((mRenderer != null) && mRenderer.isValid()) {

            result = sendSelfVideoFrame(mixerId, width, height, orientation, buffer);

        }
        return result;
    }

    private native int sendSelfVideoFrame(int mixerId, int width, int height, int orientation,
                                          byte[] buffer);

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Set after super.onBackPressed starts finishing. onDestroy reads it to send the hide
        // command, so the back path hides the call instead of only closing the screen.
        mCloseFlag = true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    protected void readSettings() {
        if (D) Log.d(LOG_TAG, "readSettings");

        // Settings come from the shared data store. They hold the last camera id, frame size and
        // whether capture was running.
        VVideoConferenceCall settings = VDataStore.getInstance().obtainObject(VVideoConferenceCall.class);

        if (settings != null) {

            mCameraId = settings.m_lastCameraId;
            mVideoWidth = settings.m_lastVideoWidth;
            mVideoHeight = settings.m_lastVideoHeight;
            mStartVideoCapture = settings.m_startVideoCapture;

            if (D) Log.d(LOG_TAG, "readSettings mStartVideoCapture - " + mStartVideoCapture);
        } else {
            // With no stored settings, capture starts as soon as a surface is ready.
            mStartVideoCapture = true;
        }
    }

    protected void writeSettings() {
        if (D) Log.d(LOG_TAG, "writeSettings");

        VVideoConferenceCall settings = VDataStore.getInstance().obtainObject(VVideoConferenceCall.class);

        if (settings != null) {

            settings.m_lastCameraId = mCameraId;
            settings.m_lastVideoWidth = mVideoWidth;
            settings.m_lastVideoHeight = mVideoHeight;
            // Saves whether capture was running. onPause calls this before stopVideoCapture, so
            // the camera, its id and size are still set here. In the other order, every pause
            // would save capture off and size 0x0.
            settings.m_startVideoCapture = (mCamera != null);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDataChange(Object data) {

        // Called again at the end, so the proximity sensor stays off however the update was
        // handled.
        ProximitySensorManager.disable();

        if (data != null && data instanceof VVideoConferenceCall) {
            VVideoConferenceCall callD = (VVideoConferenceCall) data;

            // Each update carries the id of the command that caused it. Only peer added and peer
            // removed change the peer map.
            if (callD.m_lastCmdId == Command.CommandId.ciVideoConferencePeerAdded) {

                String peer_id = callD.m_peer_id;
                boolean isSelf = false;
                if ((peer_id != null) && peer_id.contains("/")) {
                    // The part before the first "/" is compared with the account's full id. For
                    // example, "abc/phone" gives "abc", and a match marks the peer as this user,
                    // who is kept out of the map. Ids without "/" are always added.
                    String defaultID = peer_id.substring(0, peer_id.indexOf("/"));
                    VAccount account = VCAccount.getAccount();

                    if (account != null) {
                        isSelf = defaultID.equals(account.vidFullId);
                    }
                }
                if (!isSelf) {

                    // A repeated peer id replaces the stored nick instead of adding a second
                    // entry.
                    m_conferencePeers.put(callD.m_peer_id, callD.m_peer_nick);
                }
            }


            if (callD.m_lastCmdId == Command.CommandId.ciVideoConferencePeerRemoved) {
                m_conferencePeers.remove(callD.m_peer_id);

            }

            // A new mixer id means frames have a new target. Our frame size is sent again, and the
            // peer list is asked for under that mixer.
            if (mMixerId != callD.m_mixerId) {
                // mixer id changed
                mMixerId = callD.m_mixerId;
                selfResolutionChanged(mVideoWidth, mVideoHeight);

                // request peers list
                Command.VPVideoConferenceCallCommand cmd = new Command.VPVideoConferenceCallCommand(CommandId.ciGetVideoConferencePeersList,
                        null);
                cmd.mixer_id = mMixerId;
                CommandDispatcher.getInstance().sendCommand(cmd);
            }

            // The renderer gets the mixer id on every update, not only when it changes.
            if (mRenderer != null)
                mRenderer.setMixerId(mMixerId);

            updateMicrophoneDrawable(callD.microphone_muted);
            updateSpeakerDrawable(callD.speaker_muted);
        } else if (data != null && data instanceof VCalls) {
            VCalls callD = (VCalls) data;
            updateMicrophoneDrawable(callD.isMicrophoneMuted());
            updateSpeakerDrawable(callD.isSpeakerMuted());
        }

        ProximitySensorManager.disable();
    }

    protected void selfResolutionChanged(int w, int h) {
        // Tells the other side our capture size. It is called after each camera open and when the
        // mixer id changes.
        Command.VPVideoConferenceCallCommand cmd = new Command.VPVideoConferenceCallCommand(CommandId.ciSelfVideoResolutionChanged,
                mVid.fullID());
        cmd.width = w;
        cmd.height = h;
        CommandDispatcher.getInstance().sendCommand(cmd);
    }


    protected void finishVideoCall() {
        // Reset before leaving, so onPreviewFrame and doRender stop sending or drawing for the old
        // mixer.
        mMixerId = -1;
        Command.VPVideoConferenceCallCommand cmd = new Command.VPVideoConferenceCallCommand(CommandId.ciLeaveConference, null);
        CommandDispatcher.getInstance().sendCommand(cmd);

        finish();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    // call from options menu

    public boolean updateOptionsMenu(Menu menu) {

        // With no camera, the method returns before the quality and peer entries are touched.
        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount <= 0) // nothing to do
            return true;

        // The quality entries show only the preview sizes that updateSupportedPreviewSizesInfo
        // found on the open camera.
        if (menu.findItem(R.id.video_quality_ld) != null)
            menu.findItem(R.id.video_quality_ld).setVisible(mLdQualityCamSupport);

        if (menu.findItem(R.id.video_quality_sd) != null)
            menu.findItem(R.id.video_quality_sd).setVisible(mSdQualityCamSupport);

        if (menu.findItem(R.id.video_quality_hd) != null)
            menu.findItem(R.id.video_quality_hd).setVisible(mHdQualityCamSupport);


        MenuItem peers = menu.findItem(R.id.hide_show_peers);
        // The submenu is cleared and rebuilt on each prepare. With peers p0, p1, p2 in map order,
        // the ids are 2000, 2001 and 2002.
        if ((m_conferencePeers.size() > 0) && (peers != null) && peers.hasSubMenu()) {
            Menu peerMenu = peers.getSubMenu();
            peerMenu.clear();

            int j = 0;
            for (Map.Entry<String, String> entry : m_conferencePeers.entrySet()) {
                peerMenu.add(0, j + PEERS_SUBMENU_BASE_ID, 0, entry.getValue());
                j++;
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.options_videoconference, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case android.R.id.home:
                // Set before finish, like the back button, so onDestroy sends the hide command.
                mCloseFlag = true;
                finish();
                break;

            case R.id.phone_mode:
                // Both layout entries only flip the renderer flag and ask for one redraw. They
                // need a renderer, which createRenderer builds only with GL ES 2.
                mRenderer.mIsTablet = false;
                mGLSurfaceView.requestRender();
                break;

            case R.id.tablet_mode:
                mRenderer.mIsTablet = true;
                mGLSurfaceView.requestRender();
                break;

            // The quality entries request a camera with the same facing as the one open now.
            case R.id.video_quality_ld:
                startVideoCapture(mIsFrontCamera, UtilsVideo.VIDEO_QUALITY.LD_QUALITY);
                break;

            case R.id.video_quality_sd:
                startVideoCapture(mIsFrontCamera, UtilsVideo.VIDEO_QUALITY.SD_QUALITY);
                break;

            case R.id.video_quality_hd:
                startVideoCapture(mIsFrontCamera, UtilsVideo.VIDEO_QUALITY.HD_QUALITY);
                break;

            case R.id.show_hide_self_preview:
                // The "self" id makes native code show or hide our own preview in the mix.
                hideShowPeer(mMixerId, "self");
                break;

            case R.id.camera_switch:
                switchCamera();
                break;

            case R.id.hide_show_peers:

                // do nothing
                return super.onOptionsItemSelected(item);

            default:

                // Maps a submenu id back to its place in the peer map. For example, id 2001 gives
                // index 1, which is the second entry in the same HashMap order the menu was built
                // with. Ids below the base give a negative index and are ignored.
                int peerIndex = item.getItemId() - PEERS_SUBMENU_BASE_ID;
                if ((peerIndex >= 0) && (peerIndex < m_conferencePeers.size())) {

                    String vid = null;
                    int cnt = 0;
                    for (Map.Entry<String, String> entry : m_conferencePeers.entrySet()) {
                        if (cnt == peerIndex) {
                            vid = entry.getKey();
                            break;
                        }
                        cnt++;
                    }

                    if (vid != null)
                        hideShowPeer(mMixerId, vid);
                }

                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    protected native void hideShowPeer(int mixerId, String peer_id);

    protected void openCamera(boolean isFrontCamera, UtilsVideo.VIDEO_QUALITY cameraQuality) {
        // getCamera sets mCameraId to the index it opens, so the id always matches the facing
        // actually used, including after a fallback.
        mCamera = getCamera(isFrontCamera);

        if (mCamera == null) {
            Log.d(LOG_TAG, "Camera/ front camera not exists, try to open !front");

            // Falls back to the other facing.
            mCamera = getCamera(!isFrontCamera);
        }

        if (mCamera == null) {
            Utils.showToastCentered(this, "Failed to open camera");

            Log.d(LOG_TAG, "Camera/ failed to open camera");
            return;
        }

        {
            // The preview size comes from the requested quality. setCameraPreviewDisplay then
            // reads back what the camera accepted.
            mVideoWidth = UtilsVideo.qualityWidth(cameraQuality);
            mVideoHeight = UtilsVideo.qualityHeight(cameraQuality);

            final Camera.Parameters p = mCamera.getParameters();
            p.setPreviewSize(mVideoWidth, mVideoHeight);
            // NV21 fixes the frame layout native code receives and the buffer size in
            // setCameraPreviewDisplay.
            p.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(p);

            // Preview starts here. The frame buffers, callback and display surface are added by
            // setCameraPreviewDisplay, which startVideoCapture calls next.
            mCamera.startPreview();

            // The new size is sent as soon as the camera is configured, before any frame goes out.
            selfResolutionChanged(mVideoWidth, mVideoHeight);
        }
    }

    protected void closeCamera() {
        if (D) Log.d(LOG_TAG, "closeCamera");

        if (mCamera != null) {
            // Size and id are cleared only when a camera was open. The camera button saves the
            // size first for this reason.
            mVideoWidth = 0;
            mVideoHeight = 0;
            mCameraId = -1;

            mCamera.stopPreview();
            // The frame callback is removed before release, so onPreviewFrame gets no further
            // frames from this camera.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.release();
            mCamera = null;
        }

        updateCameraDrawable();
    }

    protected void startVideoCapture(boolean isFrontCamera, UtilsVideo.VIDEO_QUALITY cameraQuality) {
        if (D) Log.d(LOG_TAG, "startVideoCapture");

        // Closing first frees the camera, since Camera.open on a camera still held by this process
        // fails. Switching facing or quality is therefore always close-then-open.
        closeCamera();

        openCamera(isFrontCamera, cameraQuality);

        setCameraPreviewDisplay();

        updateSupportedPreviewSizesInfo();

        // Taken from the camera that opened, so after a fallback to the other facing, the flag
        // describes the real camera.
        mIsFrontCamera = UtilsVideo.cameraIsFront(mCameraId);

        updateCameraDrawable();

        // force an orientation update for the new camera
        if (mOrientationListener != null)
            mOrientationListener.onOrientationChanged(1);
    }

    protected void updateSupportedPreviewSizesInfo() {
        mLdQualityCamSupport = false;
        mSdQualityCamSupport = false;
        mHdQualityCamSupport = false;

        if (mCamera != null) {
            List<Camera.Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();
            for (Camera.Size size : sizes) {
                // Exact matches only. 320x240 shows the LD entry, 640x480 the SD entry and
                // 1280x720 the HD entry. With no camera, all three stay false and are hidden.
                if ((size.width == 320) && (size.height == 240))
                    mLdQualityCamSupport = true;
                else if ((size.width == 640) && (size.height == 480))
                    mSdQualityCamSupport = true;
                else if ((size.width == 1280) && (size.height == 720))
                    mHdQualityCamSupport = true;
            }
        }

        if (D)
            Log.d("Camera/", "updateSupportedPreviewSizesInfo " + mLdQualityCamSupport + ";" + mSdQualityCamSupport + ";" + mHdQualityCamSupport);
    }

    protected void stopVideoCapture() {
        if (D) Log.d(LOG_TAG, "stopVideoCapture");

        // The stop command is sent even when no camera was open, since closeCamera does nothing in
        // that case.
        closeCamera();

        Command.VPVideoConferenceCallCommand cmd = new Command.VPVideoConferenceCallCommand(CommandId.ciSelfVideoStopped,
                mVid.fullID());
        CommandDispatcher.getInstance().sendCommand(cmd);
    }

    ///////////

    protected Camera getCamera(boolean isFrontCamera) {
        // Reset first, so a search that finds no matching camera leaves the id at -1.
        mCameraId = -1;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int cameraCount = Camera.getNumberOfCameras();
        if (D) Log.d(LOG_TAG, "Camera/ number of cameras " + Camera.getNumberOfCameras());

        for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
            Camera.getCameraInfo(camIdx, cameraInfo);

            // A front request takes the first front-facing camera; a non-front request takes the
            // first camera not facing front.
            if (isFrontCamera != (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT))
                continue;

            try {
                mCameraId = camIdx;
                return Camera.open(camIdx);
            } catch (RuntimeException e) {
                // Camera is not available or doesn't exist
                Log.d(LOG_TAG, "Video/ Failed to open camera: " + e.getLocalizedMessage());
                // After a failed open, the loop stops instead of trying a later camera with the
                // same facing.
                break; // cant open camera
            }
        }

        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (D) Log.d(LOG_TAG, "surfaceChanged");

        // Asks for the mixer id until onDataChange brings a positive one. Zero counts as not
        // known.
        if (mMixerId <= 0) {
            Command.VPVideoConferenceCallCommand cmd = new Command.VPVideoConferenceCallCommand(CommandId.ciGetVideoMixerID,
                    mVid.fullID());
            CommandDispatcher.getInstance().sendCommand(cmd);
        }

        final Bundle extras = getIntent().getExtras();
        // A missing "flag" extra counts as true, so capture is requested unless the caller passed
        // false. surfaceCreated takes the extra once, so a later surface keeps the capture choice
        // that onPause saved.
        boolean flag = extras.getBoolean("flag", true);
        if (flag) {
            mStartVideoCapture = true;
        }

        // Redraws once the preview surface has its size, without waiting for the timer.
        mGLSurfaceView.requestRender();


        if (D) Log.e(LOG_TAG, ">>> Video start " + mStartVideoCapture + " m_camera == null " + (mCamera == null));

        checkAndStartCamera();
    }

    private void checkAndStartCamera() {
        // Needs all three: a surface to preview on, capture wanted, and no camera open.
        // surfaceChanged and onResume both call this, so capture starts on whichever comes last.
        if ((mSurfaceHolder != null) && mStartVideoCapture && (mCamera == null)) {
            boolean front = true;
            // Reopens the facing of the saved camera id. With -1, meaning no saved camera, it uses
            // the front camera.
            if (mCameraId >= 0)
                front = UtilsVideo.cameraIsFront(mCameraId);
            startVideoCapture(front, UtilsVideo.qualityOf(mVideoWidth, mVideoHeight));
        }
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // Frames from a camera other than mCamera, frames sent before a mixer id is known, and
        // null data are not sent.
        if ((camera == mCamera) && (mMixerId > 0) && (data != null)) {
            if (mPreviewBufferLock.tryLock()) {
                mCapturedFramesCounter++;
                // The orientation is copied once, so the value sent matches this frame even if the
                // listener changes it during the call.
                int orientation = mCurrentOrientation;
                videoFrameCaptured(mMixerId, mVideoWidth, mVideoHeight, orientation, data);
                mPreviewBufferLock.unlock();
            }
        }

        // Each buffer goes back to the camera whether or not it was sent. Otherwise the three
        // buffers would run out and previewWithBuffer would stop delivering frames.
        camera.addCallbackBuffer(data);
    }

    protected void setCameraPreviewDisplay() {
        if (mCamera != null) {
            final Camera.Parameters params = mCamera.getParameters();

            // The camera may not have taken the requested size, so the real preview size is read
            // back and used for buffers and frames.
            final Camera.Size camSize = mCamera.getParameters().getPreviewSize();
            mVideoWidth = camSize.width;
            mVideoHeight = camSize.height;

            // NV21 uses 12 bits per pixel: a full-size Y plane plus a half-size interleaved VU
            // plane. For example, 640x480 gives 307200 * 3 / 2 = 460800 bytes.
            int szBuff = (mVideoWidth * mVideoHeight * 3) / 2;

            mVideoFrameBuffer = new byte[szBuff];
            mVideoFrameBuffer1 = new byte[szBuff];
            mVideoFrameBuffer2 = new byte[szBuff];

            mCamera.addCallbackBuffer(mVideoFrameBuffer);
            mCamera.addCallbackBuffer(mVideoFrameBuffer1);
            mCamera.addCallbackBuffer(mVideoFrameBuffer2);

            // With buffers queued, frames come to onPreviewFrame only in these three arrays.
            mCamera.setPreviewCallbackWithBuffer(this);

            try {
                // mSurfaceHolder is null until surfaceCreated, which checkAndStartCamera requires
                // before it opens a camera.
                mCamera.setPreviewDisplay(mSurfaceHolder);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Camera/ setCameraPreviewDisplay exception " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (D) Log.d(LOG_TAG, "surfaceCreated");

        final Bundle extras = getIntent().getExtras();
        boolean flag = extras.getBoolean("flag", true);
        if (flag) {
            mStartVideoCapture = true;
            // The extra is turned off after first use, so a surface made again later follows the
            // saved capture choice instead of forcing capture on.
            getIntent().putExtra("flag", false);
        }

        // Stored before surfaceChanged, which calls checkAndStartCamera and needs a holder.
        mSurfaceHolder = holder;
        mGLSurfaceView.requestRender();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (D) Log.d(LOG_TAG, "surfaceDestroyed");

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // The preview needs this surface, so capture stops and the stop command goes out before
        // the surface is torn down.
        stopVideoCapture();

        // Surface will be destroyed when we return.
        mSurfaceHolder = null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (D) Log.d(LOG_TAG, "onDestroy");

        // Disabled and cleared, so startVideoCapture skips its forced orientation update after
        // destroy.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
            mOrientationListener = null;
        }

        if (mCameraSurfaceView.getHolder() != null)
            mCameraSurfaceView.getHolder().removeCallback(this);

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Set only by back press or the home entry. Closing through the finish button or a leave
        // command sends no hide command.
        if (mCloseFlag) {
            Command.VPVideoCallCommand cmd = new Command.VPVideoCallCommand(CommandId.ciHide, mVid.fullID());
            CommandDispatcher.getInstance().sendCommand(cmd);
        }
        mSurfaceHolder = null;
        mRenderer = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (D) Log.d(LOG_TAG, "onStart");

        // Leave and peer-resolution commands reach dispatchCommand only between onStart and
        // onStop.
        CommandDispatcher.getInstance().subscribe(Command.VPVideoConferenceCallCommand.class, this);

        // Data updates go to onDataChange only while started. onResume then pulls the current
        // objects itself.
        VDataStore.getInstance().setOnDataCacheListener(this);

        AudioModeProvider.getInstance().setOnHeadsetStateListener(mHeadsetStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (VEnvironment.isDebuggable()) Log.d(LOG_TAG, "onStop");

        CommandDispatcher.getInstance().unsubscribe(Command.VPVideoConferenceCallCommand.class, this);

        final VDataStore dataStore = VDataStore.getInstance();
        dataStore.removeOnDataCacheListener(this);

        // Clearing the listener stops headset changes from rerouting audio while the screen is
        // stopped.
        AudioModeProvider.getInstance().setOnHeadsetStateListener(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (D) Log.d(LOG_TAG, "onPause");

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // Must run before stopVideoCapture (see writeSettings).
        writeSettings();

        stopVideoCapture();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (D) Log.d(LOG_TAG, "onResume");

        // Restores camera id, size and capture flag before checkAndStartCamera reopens the camera
        // with them.
        readSettings();

        AudioModeProvider.getInstance().routeToSpeaker(this, true);

        if (mTimer == null) {
            mTimer = new Timer();
        }

        // Starts right away and repeats every 58 ms. Each run only asks for a redraw when a mixer
        // is known.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                doRender();
            }
        }, 0, 1000 / MAX_FPS_CAPTURE);

        if ((mRenderer != null) && (mRenderer.isValid()))
            mRenderer.renderFrames();

        final VDataStore dataStore = VDataStore.getInstance();
        // Feeding the current store objects through onDataChange updates mute icons, mixer id and
        // peers after any changes missed while stopped. The conference object is last, so its mute
        // state wins.
        onDataChange(dataStore.obtainObject(VCalls.class));
        onDataChange(dataStore.obtainObject(VVideoConferenceCall.class));
        updateCameraDrawable();

        ProximitySensorManager.disable();

        checkAndStartCamera();
    }

    public void doRender() {
        // Returns early while the renderer is missing or not valid, such as after onDestroy clears
        // it.
        if ((mRenderer == null) || !mRenderer.isValid()) {
            Log.d(LOG_TAG, "dorender cancelled");
            return;
        }

        if (D) {
            if (mMixerId > 0) {
                if (mGLSurfaceView != null) {
                    mGLSurfaceView.requestRender();
                }

            }
        } else {
            if (mMixerId > 0) {

                if (mGLSurfaceView != null)
                    mGLSurfaceView.requestRender();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void dispatchCommand(CommandBase cmd) {
        if (cmd instanceof Command.VPVideoConferenceCallCommand) {
            Command.VPVideoConferenceCallCommand cmdV = (Command.VPVideoConferenceCallCommand) cmd;
            // A leave command from anywhere closes this screen. Unlike finishVideoCall, it sends
            // no command of its own.
            if (cmdV.commandId == Command.CommandId.ciLeaveConference) {
                finish();
            } else if (cmdV.commandId == Command.CommandId.ciPeerVideoResolutionChanged) {
                String peerVid = cmdV.peer_id;
                int vw = cmdV.width;
                int vh = cmdV.height;

            }
        }
    }

    @Override
    public String getBelmedexEntity() {
        // Returns a fixed name that identifies this screen.
        return "VConferenceCallUI";
    }
}

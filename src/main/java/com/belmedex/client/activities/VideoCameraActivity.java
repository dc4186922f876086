/*
 * Shows the camera preview on a SurfaceView with a GLSurfaceView layered above it, and passes each
 * captured NV21 preview frame, with an orientation value, to videoFrameCaptured. onCreate builds
 * both views and an orientation listener that keeps m_currentOrientation snapped to a right angle.
 * The camera surface callbacks drive capture: surfaceChanged opens the camera when
 * m_startVideoCapture is set and none is open, and surfaceDestroyed and onPause close it. Three
 * preview buffers circulate between the camera and onPreviewFrame. A timer requests GL redraws
 * every 50 ms once m_mixerId is positive, and several protected hooks are empty in this class.
 */
package com.belmedex.client.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.widgets.VideoFramesRenderer;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class VideoCameraActivity extends BaseActivity implements VDataChangeListener,
                   SurfaceHolder.Callback, Camera.PreviewCallback {
	
	/**
	 * Quality levels that qualityWidth and qualityHeight map to preview sizes: LD is 320x240, SD
	 * is 640x480 and HD is 1280x720.
	 */
	public enum VIDEO_QUALITY {
		LD_QUALITY,
		SD_QUALITY,
		HD_QUALITY,
	}	
		
	/**
	 * Menu ids are offsets from MENU_BASE, so START_FRONT_CAMERA is 1001 and FINISH_CALL is 1008.
	 */
	protected final static int MENU_BASE = 1000;
	protected final static int START_FRONT_CAMERA = MENU_BASE+1;
	protected final static int START_BACK_CAMERA  = MENU_BASE+2;
	protected final static int STOP_SELF_VIDEO    = MENU_BASE+3;
	protected final static int SET_SVQ_TO_LD      = MENU_BASE+4;
	protected final static int SET_SVQ_TO_SD      = MENU_BASE+5;
	protected final static int SET_SVQ_TO_HD      = MENU_BASE+6;
	protected final static int BACK_TO_BELMEDEX     = MENU_BASE+7;
	protected final static int FINISH_CALL        = MENU_BASE+8;
		
	/**
	 * onPreviewFrame takes this lock with tryLock, so a frame that arrives while another hand-off
	 * holds the lock is skipped rather than waited on.
	 */
	public ReentrantLock m_previewBufferLock = new ReentrantLock();
	
	protected VID m_vid;
	/**
	 * Frames are forwarded and redraws requested only while this is above zero.
	 */
	protected int m_mixerId = -1;
	/**
	 * Holds -1 while no camera is open; getCamera sets it and closeCamera resets it.
	 */
	protected int m_cameraId = -1;
	protected int m_videoWidth = 0;
	protected int m_videoHeight = 0;
	/**
	 * When true, surfaceChanged opens a camera if none is open.
	 */
	protected boolean m_startVideoCapture = false;
	protected boolean m_isFrontCamera = false;
	protected OrientationEventListener m_orientationListener;
	
	protected int m_peerVideoWidth = 0;
	protected int m_peerVideoHeight= 0;
	/**
	 * Always one of 0, 90, 180 or 270 once the listener has fired; onPreviewFrame turns it into a
	 * frame rotation.
	 */
	protected int m_currentOrientation;
	protected static final int MAX_FPS_CAPTURE = 20;
	protected static final int MIN_FPS_CAPTURE = 10;

	protected boolean m_isTabletDevice;
	protected Timer      m_timer      = null;	
	
	protected Camera m_camera = null;
	protected SurfaceView m_cameraSurfaceView = null;
	protected SurfaceHolder mHolder = null;
	protected int m_capturedFramesCounter = 0;
	protected boolean m_surfaceChanged = false;
	
	/**
	 * Three equal-sized buffers queued to the camera; the camera fills one per frame, and
	 * onPreviewFrame hands it back.
	 */
	protected byte[] m_videoFrameBuffer = null;
	protected byte[] m_videoFrameBuffer1 = null;
	protected byte[] m_videoFrameBuffer2 = null;
	protected int counter = 0;
	protected int pixelFormat = -1;
	
	protected RelativeLayout m_mainLayout = null;
	
	protected GLSurfaceView	           m_GLSurfaceView = null;
	protected VideoFramesRenderer      m_renderer = null;
	/**
	 * Keeps the renderer so surfaceCreated can restore m_renderer after surfaceDestroyed clears
	 * it.
	 */
	private VideoFramesRenderer m_glRenderer = null;
	protected SurfaceHolder            mSurfaceHolder = null;
	
	/**
	 * Set by updateSupportedPreviewSizesInfo from the open camera's preview sizes.
	 */
	protected boolean m_ldQualityCamSupport = false;
	protected boolean m_sdQualityCamSupport = false;
	protected boolean m_hdQualityCamSupport = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	    Intent intent = getIntent();        
        Bundle extras = intent.getExtras();        
        m_vid = VID.fromString(extras.getString("vid"));
        
        readSettings();
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		m_GLSurfaceView = new GLSurfaceView(this);
		// The GL view is drawn above the camera surface, which is set below it further down.
		m_GLSurfaceView.setZOrderOnTop(true);
		
		// OpenGL ES 2.0 or later is required by the renderer
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means OpenGL ES
		// 2.0.
		boolean supportsEs2 = activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
		if (supportsEs2) {			
			m_renderer = new VideoFramesRenderer(getApplicationContext(), false );
			m_glRenderer = m_renderer;
			m_GLSurfaceView.setEGLContextClientVersion(2);			
	    	m_GLSurfaceView.setRenderer(m_renderer);
	    	m_GLSurfaceView.requestRender();	    	
	    	// In this mode frames are drawn only on requestRender, which the 50 ms timer drives
	    	// through doRender.
	    	m_GLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);						
		} else {
	    	Utils.showToastCentered(this, "OpenGL Es2 not supported by this device");
	    	Log.e("Video/", "Video/ GL Es2 not supported");
	    	// With no GL view, doRender and the surface callbacks skip their render requests.
	    	m_GLSurfaceView = null;
		}		        
				
		m_cameraSurfaceView = new SurfaceView(this);
		m_cameraSurfaceView.setZOrderOnTop(false);        
        mHolder = m_cameraSurfaceView.getHolder();
        // The surface callbacks on this activity start and stop the camera.
        mHolder.addCallback(this);
        
        setContentView(m_cameraSurfaceView);
        if (m_GLSurfaceView != null) {
            addContentView(m_GLSurfaceView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        m_timer = new Timer();
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		m_orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				// A value of -1 means the device lies flat, so the last snapped orientation is
				// kept.
				if (orientation != -1) {
					// Snap the sensor angle to the nearest device rotation for this device type
					VideoCameraActivity.this.m_currentOrientation = orientation;
					// Each branch splits the angle into the bands 45–134, 135–224 and 225–314,
					// with the rest counted as near 0, and each device class maps those bands
					// differently. For example, 100 degrees gives 90 on a phone, 0 on an xlarge
					// tablet and 270 on another tablet.
					if (VEnvironment.isXLargeTablet()) {
						if (m_currentOrientation < 315 && m_currentOrientation >= 45) {
							if (m_currentOrientation >= 225) {
								m_currentOrientation = 180;
							} else if (m_currentOrientation >= 135) {
								m_currentOrientation = 90;
							} else if (m_currentOrientation >= 45) {
								m_currentOrientation = 0;
							}
						} else {
							m_currentOrientation = 270; 
						}
					} else if (VEnvironment.isSW600Tablet()) {
						if (m_currentOrientation < 315 && m_currentOrientation >= 45) {
							if (m_currentOrientation >= 225) {
								m_currentOrientation = 270;
							} else if (m_currentOrientation >= 135) {
								m_currentOrientation = 180;
							} else if (m_currentOrientation >= 45) {
								m_currentOrientation = 90;
							}
						} else {
							m_currentOrientation = 0;
						}
					} else if (m_isTabletDevice) {
						if (m_currentOrientation < 315 && m_currentOrientation >= 45) {
							if (m_currentOrientation >= 225) {
								m_currentOrientation = 90;
							} else if (m_currentOrientation >= 135) {
								m_currentOrientation = 0;
							} else if (m_currentOrientation >= 45) {
								m_currentOrientation = 270;
							}
						} else {
							m_currentOrientation = 180;  
						}
					} else {
						if (m_currentOrientation < 315 && m_currentOrientation >= 45) {
							if (m_currentOrientation >= 225) {
								m_currentOrientation = 270;
							} else if (m_currentOrientation >= 135) {
								m_currentOrientation = 180;
							} else if (m_currentOrientation >= 45) {
								m_currentOrientation = 90;
							}
						} else {
							m_currentOrientation = 0; 
						}
					}
				}
			}
		};
		// Set before enable() so the first orientation callback already sees the tablet flag.
		m_isTabletDevice = deviceIsTablet();
		m_orientationListener.enable();		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	 public boolean deviceIsTablet() {
	     return VEnvironment.isTablet();
	 }
	 
		/**
		 * Clears all three flags and sets only those whose exact size is offered; with no camera
		 * open all three stay false.
		 */
		protected void updateSupportedPreviewSizesInfo() {
			m_ldQualityCamSupport = false;
			m_sdQualityCamSupport = false;
			m_hdQualityCamSupport = false;
			
			if (m_camera != null) {			
				Camera.Parameters params = m_camera.getParameters();			
				List<Camera.Size> sizes = params.getSupportedPreviewSizes();			
				for (Camera.Size size : sizes) {
					if ((size.width == 320) && (size.height == 240)) {
						m_ldQualityCamSupport = true;
					} else		
					if ((size.width == 640) && (size.height == 480)) {
						m_sdQualityCamSupport = true;
					} else		
					if ((size.width == 1280) && (size.height == 720)) {
						m_hdQualityCamSupport = true;
					}
				}
			}
		}	

		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
		}
		
	// called periodically from the timer thread to request a redraw
	public void doRender() {
		// Runs on the timer thread; GLSurfaceView.requestRender may be called from any thread.
		if  (m_mixerId > 0) {
			if ((m_GLSurfaceView != null) && (m_renderer != null)) {
				m_GLSurfaceView.requestRender();
			}
		}
	}
	
	protected void startVideoCapture(boolean aIsFrontCamera, VIDEO_QUALITY vq) {
		// Closing first keeps a single camera handle. Buffers and the display are attached after
		// opening, and the front flag comes from the id actually opened, which may differ from the
		// one asked for after a fallback.
		closeCamera();
		openCamera(aIsFrontCamera, vq);
		setCameraPreviewDisplay();
		updateSupportedPreviewSizesInfo();
		m_isFrontCamera = cameraIsFront(m_cameraId);
	}
	
	protected void stopVideoCapture() {
		Log.e("Video", "Video - stopVideoCapture");
		closeCamera();
		// Reports the stop to the dispatcher even when no camera was open.
		Command.VPVideoCallCommand command = new Command.VPVideoCallCommand(Command.CommandId.ciSelfVideoStopped, m_vid.fullID());
        CommandDispatcher.getInstance().sendCommand(command);
	}	

	/**
	 * Returns the first camera whose facing matches. When lookForFrontCamera is false, camera 0 is
	 * used whatever its facing. The break means only the first matching camera is tried, so a
	 * failed open returns null.
	 */
	protected Camera getCamera(Boolean lookForFrontCamera) {
		m_cameraId = -1;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();
		Log.e("Camera/", "Camera/ number of cameras " + Camera.getNumberOfCameras());
		
		for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {			
			Camera.getCameraInfo(cameraId, cameraInfo);			 
			if (lookForFrontCamera && cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT)
				continue;			
			
		    try {
		    	m_cameraId = cameraId;
		        return Camera.open(cameraId);
		    } catch (RuntimeException e) {
		    	Log.e("VideoCallActivity", "Video/ Failed to open camera: " + e.getLocalizedMessage());
		    }
			break;
		}
		return null;
	}	
	
	protected int qualityHeight(VIDEO_QUALITY videoQuality) {
		// Any value that is not SD or HD, including LD, yields 240; for example, SD yields 480.
		int result = 240;
		if (VIDEO_QUALITY.LD_QUALITY != videoQuality) {
			if (VIDEO_QUALITY.SD_QUALITY == videoQuality) {
				result = 480;
			} else if (VIDEO_QUALITY.HD_QUALITY == videoQuality) {
				result = 720;
			}
		}
		return result;
	}

	protected int qualityWidth(VIDEO_QUALITY videoQuality) {
		int result = 320;
		if (VIDEO_QUALITY.LD_QUALITY != videoQuality) {
			if (VIDEO_QUALITY.SD_QUALITY == videoQuality) {
				result = 640;
			} else if (VIDEO_QUALITY.HD_QUALITY == videoQuality) {
				result = 1280;
			}
		}
		return result;
	}	
	
	/**
	 * Exact width and height match against the camera's offered preview sizes.
	 */
	private boolean previewSizeSupported(Camera.Parameters params, int width, int height) {
		for (Camera.Size size : params.getSupportedPreviewSizes()) {
			if (size.width == width && size.height == height) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false for -1 or any id with no matching camera.
	 */
	protected boolean cameraIsFront(int cameraId) {
		boolean result = false;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int index = 0; index < numberOfCameras; index++) {			
			Camera.getCameraInfo(index, cameraInfo);			 
			if (index == cameraId && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	protected void openCamera(boolean aIsFrontCamera, VIDEO_QUALITY vq) {		
		m_camera = getCamera(aIsFrontCamera);
		
		// If no camera with the requested facing can be opened, a camera with the opposite facing
		// is tried.
		if (m_camera == null) {
			Log.e("Camera/", "Camera/ front camera not exists, try to open !front");
			m_camera = getCamera(!aIsFrontCamera);
		}
		
		if (m_camera == null) {
			Utils.showToastCentered(this, "Failed to open camera");
			Log.e("Camera/", "Camera/ failed to open camera");
		} else {
			m_videoWidth = qualityWidth(vq);
			m_videoHeight = qualityHeight(vq);
			Camera.Parameters parameters = m_camera.getParameters();
			// An unsupported requested size falls back to the camera's current preview size. For
			// example, HD on a camera without 1280x720 whose current size is 640x480 ends up at
			// 640x480.
			if (!previewSizeSupported(parameters, m_videoWidth, m_videoHeight)) {
				Camera.Size currentSize = parameters.getPreviewSize();
				m_videoWidth = currentSize.width;
				m_videoHeight = currentSize.height;
			}
			parameters.setPreviewSize(m_videoWidth, m_videoHeight);
			parameters.setPreviewFormat(ImageFormat.NV21);
			m_camera.setParameters(parameters);
			m_camera.startPreview();
			// Reports the size actually chosen, which may differ from the requested quality.
			selfResolutionChanged(m_videoWidth, m_videoHeight);
		}	
	}
	
	protected void closeCamera() {
	    if (m_camera != null) {
	    	// Zeroing the size and id makes surfaceChanged fall back to the front camera at SD
	    	// quality on the next start.
	    	m_videoWidth = 0;
			m_videoHeight = 0;
			m_cameraId = -1;
	    	m_camera.stopPreview();	    	
	    	// The buffer callback is cleared before release so no frame is delivered for a
	    	// released camera.
	    	m_camera.setPreviewCallbackWithBuffer(null);
	    	m_camera.release();
	    	m_camera = null;	    	
	    }
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    readSettings();
	    VDataStore.getInstance().setOnDataCacheListener(this);
		// surfaceDestroyed cancels and clears the timer, so a new one is made here when needed.
		if(m_timer == null) {
    		m_timer = new Timer();
    	}
		// No delay and a 50 ms period, so up to 20 redraw requests per second.
		m_timer.schedule( new TimerTask() {
            @Override
            public void run() {
            	doRender();            			
			}
	    }, 0, 50);	
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    // Pairs with the registration in onStart.
	    VDataStore.getInstance().removeOnDataCacheListener(this);
	}	
		
	protected void readSettings() {
		
	}
	
	protected void writeSettings() {
		
	}
	
	@Override
	public void onResume() {
		super.onResume();		
	}
	
	@Override
	public void onPause() {	
		writeSettings();
		super.onPause();
		// Releases the camera and reports the stop whenever the activity leaves the foreground.
		stopVideoCapture();		
	}	
	
	@Override
	public String getBelmedexEntity() {
		return "";
    }
	
	/**
	 * The default returns -1; onPreviewFrame ignores the result.
	 */
	protected int videoFrameCaptured(final int mixerId, final int cameraWidth, final int cameraHeight, final int orientation, final byte[] frameBuffer) {
		return -1;
	}
	
	protected void setCameraPreviewDisplay() {	            		  
		if (m_camera != null) {
			Camera.Parameters params = m_camera.getParameters();
			Camera.Size size = m_camera.getParameters().getPreviewSize();
			m_videoWidth = size.width;
			m_videoHeight = size.height;
			// NV21 uses 12 bits per pixel, so a 640x480 preview needs 460800 bytes per buffer.
			int dataBufferSize = (m_videoWidth * m_videoHeight * 3) / 2;
			m_videoFrameBuffer = new byte[dataBufferSize];
			m_videoFrameBuffer1 = new byte[dataBufferSize];
			m_videoFrameBuffer2 = new byte[dataBufferSize];
			m_camera.addCallbackBuffer(m_videoFrameBuffer);
			m_camera.addCallbackBuffer(m_videoFrameBuffer1);
			m_camera.addCallbackBuffer(m_videoFrameBuffer2);	    	
			m_camera.setPreviewCallbackWithBuffer(this);
			try {
				// Uses the holder stored by surfaceCreated.
				m_camera.setPreviewDisplay(mSurfaceHolder);
			} catch(Exception ex) {
				Log.e("Camera /", "Camera/ setCameraPreviewDisplay exception " + ex.getMessage()); 
			}
		}
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;	
		// Restores the renderer cleared by surfaceDestroyed, so doRender can run again.
		m_renderer = m_glRenderer;
		if (m_GLSurfaceView != null) {
			m_GLSurfaceView.requestRender();
		}
		
	} 

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {		
		if (m_GLSurfaceView != null) {
			m_GLSurfaceView.requestRender();
		}
		Log.e("Video", ">>> Video start " + m_startVideoCapture + " m_camera == null " + (m_camera == null));
		// Restarts only if capture is wanted and no camera is open. Facing and quality are taken
		// from the fields left by the last camera, defaulting to front and SD, which is what a
		// normal closeCamera leaves.
		if (m_startVideoCapture && m_camera == null) {
			VIDEO_QUALITY vq = VIDEO_QUALITY.SD_QUALITY;
			boolean isFrontCamera = true; // by default
			if (m_cameraId >= 0) {
				isFrontCamera = cameraIsFront(m_cameraId);
			}
			if (m_videoWidth == 640 && m_videoHeight == 480) {
				vq = VIDEO_QUALITY.SD_QUALITY;
			} else if (m_videoWidth == 1280 && m_videoHeight == 720) {
				vq = VIDEO_QUALITY.HD_QUALITY;
			}
			startVideoCapture(isFrontCamera, vq);
		}
	}	

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops redraw requests while no surface exists; onStart creates a new timer.
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
		mSurfaceHolder = null;
		// Clearing the holder means onDestroy does not try to remove the callback again.
		mHolder = null;
		m_renderer = null;
		stopVideoCapture();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(m_orientationListener != null) {
			m_orientationListener.disable();
			m_orientationListener = null;
		}
		
		if(mHolder != null) {
			mHolder.removeCallback(this);			
		}
		
		// Cancels the timer if surfaceDestroyed has not already done so.
		if(m_timer != null) {
			m_timer.cancel();			
		}		
	}
	
	protected void finishVideoCall() {}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Only frames from the current camera are forwarded, and only while the mixer id is
		// positive; the buffer is still returned below in every case.
		if ((camera == m_camera) && (m_mixerId > 0)) {
			if (data != null) {				
				// Encode frame buffer
				if(m_previewBufferLock.tryLock()){					
					int orientationConst = 0;	
					m_capturedFramesCounter++;					
					// Converts device rotation into the frame rotation sent on. At 0 a front
					// camera gives 90 and a back camera 270; at 90 both give 180; at 270 both give
					// 0.
					switch(m_currentOrientation) {
						case 0:
							orientationConst = (m_isFrontCamera ? 90 : 270);															
						break;
						case 90:
							orientationConst = 180;						
						break;
						case 180:
							orientationConst = (m_isFrontCamera ? 270 : 90);						
						break;
						case 270:
							orientationConst = 0;						
						break;
					}
					videoFrameCaptured(m_mixerId, m_videoWidth, m_videoHeight, orientationConst, data);
					m_previewBufferLock.unlock();
				}
			}
		}
		// The buffer goes back to the camera's queue in every case; otherwise the three buffers
		// would run out and frames would stop arriving.
		camera.addCallbackBuffer(data);
	}		
		
	protected void selfResolutionChanged(int width, int height) {
		
	}
	
	@Override
	public void onDataChange(Object info) {
		
	}
}

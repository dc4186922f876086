/*
 * Connects a GLSurfaceView to native rendering code. The GL thread callbacks drive native init,
 * resize and per-frame drawing, and pass along the conference-mode flag, the mixer id and the
 * tablet flag. mIsValid controls the native calls: it is set only after initRenderer returns and
 * is cleared before deinitRenderer runs, so resizes and frames that arrive outside that window are
 * skipped.
 */
package com.belmedex.client.widgets;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.belmedex.client.VEnvironment;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoFramesRenderer implements GLSurfaceView.Renderer {

    static private final String LOG_TAG = "VideoFramesRenderer";

    private Context mActivityContext;
    private ByteBuffer mBuffer;
    private int mWidth;
    private int mHeight;
    private boolean mIsValid;
    public boolean mConferenceMode;
    public boolean mIsTablet;

    /**
     * Does no native work, so the renderer stays invalid until onSurfaceCreated calls init.
     */
    public VideoFramesRenderer(Context context, boolean conferenceMode) {

            if(VEnvironment.isDebuggable()){
                Log.d(LOG_TAG,"VideoFramesRenderer");
            }
        mConferenceMode = conferenceMode;
        mIsTablet = false;
        mIsValid = false;
    }

    public void deinit() {
        if(VEnvironment.isDebuggable()){
            Log.d(LOG_TAG,"deinit");
        }
        mIsValid = false;
        deinitRenderer(mConferenceMode);
    }

    public void init() {
        if(VEnvironment.isDebuggable()){
            Log.d(LOG_TAG,"init");
        }
        // Calling deinit first makes init repeatable: each new surface releases the previous
        // native state before creating fresh state.
        deinit();
        initRenderer(mConferenceMode);
        mIsValid = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if(VEnvironment.isDebuggable()){
            Log.d(LOG_TAG,"onSurfaceChanged");
        }
        if (!mIsValid) {
            return;
        }
        // Width and height are the new surface size in pixels, and they go straight to native
        // code.
        resizeViewport(mConferenceMode,width, height);
        renderFrames();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if(VEnvironment.isDebuggable()){
            Log.d(LOG_TAG,"onSurfaceCreated");
        }
        // Runs on the GL thread whenever the surface or its EGL context is created, and
        // initialises after tearing down any previous native state.
        init();
        renderFrames();
    }



    public boolean isValid(){
        return mIsValid;
    }


    /**
     * Stays -1 until setMixerId is called. It is read on every onDrawFrame, so a new id takes
     * effect on the next frame.
     */
    private int m_mixerId = -1;

    public void setMixerId(int m_mixerId) {
        if(VEnvironment.isDebuggable()){
            Log.d(LOG_TAG,"setMixerId "+m_mixerId);
        }
        this.m_mixerId = m_mixerId;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        VEnvironment.isDebuggable();
        if(mIsValid){
            renderFrames(mConferenceMode,m_mixerId,mIsTablet);
        }
    }

    /**
     * Only logs; the native overload with arguments is the one that draws.
     */
    public void renderFrames() {
        if(VEnvironment.isDebuggable()){
            Log.d(LOG_TAG,"renderFrames");
        }
    }

    private native void initRenderer(boolean conferenceMode);

    private native void deinitRenderer(boolean conferenceMode);

    private native void resizeViewport(boolean conferenceMode,int width, int height);

    private native void renderFrames(boolean conferenceMode,int mixerId,boolean isTablet);



}

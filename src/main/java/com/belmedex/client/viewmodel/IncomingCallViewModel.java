package com.belmedex.client.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.belmedex.client.ActivityController;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.model.VCallsIncoming;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.views.IncomingCallView;

import java.lang.ref.WeakReference;

/**
 * View model for an incoming call request. It shows the caller in an IncomingCallView and answers
 * through vcallsincomingui commands: accept {peer, withvideo, direct_tunnel}, decline {peer} and
 * ignore {peer}. Accepting first makes sure the audio or video call permissions are granted,
 * asking the activity for them if needed (request codes 6 and 7).
 */
public class IncomingCallViewModel extends ViewModel implements VDataChangeListener {
    private static final String LOG_TAG = IncomingCallViewModel.class.getSimpleName();
    private static boolean DEBUG = VEnvironment.isDebuggable();

    private IncomingCallView mIncomingCallView;
    private ImageLoader mImageLoader;
    private WeakReference<? extends Activity> mActivityRef;
    private VID mPeer;
    /**
     * True when no peer was given: the model then shows the first pending request of
     * VCallsIncoming and follows it as requests come and go.
     */
    private boolean mFollowFirstRequest;
    /**
     * True when the model is one of the call views of the calls screen. That screen forwards
     * permission results without reporting a denial, so the model shows the error itself.
     */
    private boolean mEmbedded;

    /**
     * The accept waiting for the permission result. Null when none is pending.
     */
    private VID mPendingPeer;
    private boolean mPendingDirect;

    public IncomingCallViewModel(Context context) {
        mIncomingCallView = new IncomingCallView(context, this);
        mIncomingCallView.setViewListener(mViewListener);
    }

    @Override
    public View getView() {
        return mIncomingCallView;
    }

    /**
     * peer may be null to show the first pending request. activityRef is used to request the call
     * permissions.
     */
    public void set(VID peer, ImageLoader imageLoader, WeakReference<? extends Activity> activityRef, boolean embedded) {
        mPeer = peer;
        mFollowFirstRequest = peer == null;
        mImageLoader = imageLoader;
        mActivityRef = activityRef;
        mEmbedded = embedded;
        mIncomingCallView.setPeer(mPeer);
    }

    public VID getPeer() {
        return mPeer;
    }

    /**
     * Picks the peer when following the first request, then shows it. A null snapshot changes
     * nothing.
     */
    private void bind(VCallsIncoming calls) {
        if (mFollowFirstRequest && calls != null) {
            if (mPeer == null || calls.getRequest(mPeer) == null) {
                mPeer = calls.requests.size() > 0 ? calls.requests.get(0).peer : null;
            }
        }
        mIncomingCallView.setPeer(mPeer);
        mIncomingCallView.bind(mPeer, mImageLoader);
    }

    @Override
    public void onDataChange(Object data) {
        if (data instanceof VCallsIncoming) {
            bind((VCallsIncoming) data);
        }
    }

    @Override
    public void onStart() {
        VDataStore.getInstance().setOnDataCacheListener(this);
        bind(VDataStore.getInstance().obtainObject(VCallsIncoming.class));
    }

    @Override
    public void onResume() {
        if (mImageLoader != null) {
            mImageLoader.setListener(mImageLoadedListener);
        }
    }

    @Override
    public void onPause() {
        if (mImageLoader != null) {
            mImageLoader.setListener(null);
        }
    }

    @Override
    public void onStop() {
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    /**
     * Called by the standalone incoming calls screen when it is destroyed.
     */
    public void onDestroy() {
        onPause();
        onStop();
        mPendingPeer = null;
    }

    @Override
    public void onDetachedFromWindow() {
        onPause();
        onStop();
    }

    @Override
    public void onContextItemSelected(MenuItem menuItem) {

    }

    @Override
    public void permissionGranted(int requestCode) {
        if (requestCode == UtilsPermissions.REQUEST_AUDIO_CALL_PERMISSIONS) {
            audioCallPermissionsGranted();
        } else if (requestCode == UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS) {
            videoCallPermissionsGranted();
        }
    }

    @Override
    public void permissionDenied(int requestCode) {
        callPermissionsNotGranted();
        if (mEmbedded) {
            if (requestCode == UtilsPermissions.REQUEST_AUDIO_CALL_PERMISSIONS) {
                UtilsPermissions.AudioCall.showMissingPermissionError(mIncomingCallView.getContext());
            } else if (requestCode == UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS) {
                UtilsPermissions.VideoCall.showMissingPermissionError(mIncomingCallView.getContext());
            }
        }
    }

    public void audioCallPermissionsGranted() {
        if (mPendingPeer != null) {
            sendAccept(mPendingPeer, false, mPendingDirect);
        }
    }

    public void videoCallPermissionsGranted() {
        if (mPendingPeer != null) {
            sendAccept(mPendingPeer, true, mPendingDirect);
        }
    }

    /**
     * Drops the pending accept. The request stays with the engine until it is answered or
     * withdrawn.
     */
    public void callPermissionsNotGranted() {
        mPendingPeer = null;
    }

    private void accept(VID peer, boolean video, boolean direct) {
        Context context = mIncomingCallView.getContext();
        boolean granted = video ? UtilsPermissions.VideoCall.hasAllPermissionsGranted(context)
                : UtilsPermissions.AudioCall.hasAllPermissionsGranted(context);
        if (granted) {
            sendAccept(peer, video, direct);
            return;
        }
        Activity activity = mActivityRef != null ? mActivityRef.get() : null;
        if (activity == null) {
            Log.e(LOG_TAG, "accept: no activity to request permissions");
            return;
        }
        mPendingPeer = peer;
        mPendingDirect = direct;
        if (video) {
            UtilsPermissions.VideoCall.requestPermissions(activity);
        } else {
            UtilsPermissions.AudioCall.requestPermissions(activity);
        }
    }

    private void sendAccept(VID peer, boolean video, boolean direct) {
        if (DEBUG) {
            Log.d(LOG_TAG, "accept " + peer.fullID() + " video " + video + " direct " + direct);
        }
        mPendingPeer = null;
        Command.VCallsIncomingCommand command = new Command.VCallsIncomingCommand(Command.CommandId.ciAccept);
        command.peer = peer.fullID();
        command.withvideo = video;
        command.direct_tunnel = direct;
        CommandDispatcher.getInstance().sendCommand(command);
    }

    private void sendAnswer(Command.CommandId commandId, VID peer) {
        Command.VCallsIncomingCommand command = new Command.VCallsIncomingCommand(commandId);
        command.peer = peer.fullID();
        CommandDispatcher.getInstance().sendCommand(command);
    }

    /**
     * Callbacks without a peer are ignored, since the engine could not match them to a request.
     */
    private IncomingCallView.ViewListener mViewListener = new IncomingCallView.ViewListener() {
        @Override
        public void onDecline(VID peer) {
            if (peer != null) {
                sendAnswer(Command.CommandId.ciDecline, peer);
            }
        }

        @Override
        public void onIgnore(VID peer) {
            if (peer != null) {
                sendAnswer(Command.CommandId.ciIgnore, peer);
            }
        }

        @Override
        public void onAccept(VID peer, boolean video, boolean direct) {
            if (peer != null) {
                accept(peer, video, direct);
            }
        }

        /**
         * Declines the call and opens the caller's chat instead.
         */
        @Override
        public void onMessage(VID peer) {
            if (peer != null) {
                sendAnswer(Command.CommandId.ciDecline, peer);
                ActivityController.getInstance().ShowContactPage(peer.fullID());
            }
        }
    };

    /**
     * Rebinds when the caller's avatar reaches the cache, so it replaces the letter tile.
     */
    private ImageLoader.OnImageLoadedListener mImageLoadedListener = new ImageLoader.OnImageLoadedListener() {
        @Override
        public void imageAddedToCache(String fullID) {
            if (mPeer != null && mPeer.fullID().equals(fullID)) {
                mIncomingCallView.bind(mPeer, mImageLoader);
            }
        }
    };
}

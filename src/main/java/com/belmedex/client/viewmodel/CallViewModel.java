package com.belmedex.client.viewmodel;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.belmedex.client.AudioModeProvider;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.ProximitySensorManager;
import com.belmedex.client.R;
import com.belmedex.client.adapters.VoiceAdapter;
import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VContactList;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.LetterTileDrawable;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.utils.core.VCCalls;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.views.CallView;

import java.util.Locale;

/**
 * View model for a one-to-one call screen. It shows the VCalls participant for mVid in a CallView,
 * runs the call-duration timer, and sends call commands through CommandDispatcher.
 */
public class CallViewModel extends ViewModel implements VDataChangeListener {
    private static final String LOG_TAG = CallViewModel.class.getSimpleName();
    private static boolean DEBUG;

    private ImageLoader mImageLoader;
    private CallView mCallView;
    private VoiceAdapter mVoiceAdapter;
    private VID mVid;
    private long mStartTime;
    private String timerPeer;
    private Handler mCallTimeHandler;
    private Listener mViewModelListener;


    @Override
    public View getView() {
        return mCallView;
    }

    public interface Listener {
        public void close();
        public void setHoldSelected(boolean isSelected);
        public void requestVideoPermissions();
        public void showVideoPermissionsDeniedError();
    }

    /**
     * The listener may be null; every use below checks for null before calling it.
     */
    public void set(ImageLoader imageLoader, Listener listener) {
        mImageLoader = imageLoader;
        mViewModelListener = listener;
    }

    /**
     * bind dereferences mVid once the VCalls data holds a call for it, so this must be set before
     * onStart.
     */
    public void setVid(VID vid) {
        mVid = vid;
    }

    public VID getVid() {
        return mVid;
    }

    public CallViewModel(Context context) {
        mCallView = new CallView(context, this);

        mCallView.getDeclineView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DEBUG) {
                    Log.d(LOG_TAG, "declineCall with " + String.valueOf(mVid));
                }
                // Without a peer there is nothing to decline, so the click is ignored.
                if (mVid != null) {
                    Command.VCallsParticipantCommand c = new Command.VCallsParticipantCommand(Command.CommandId.ciDecline,
                            mVid.fullID());
                    CommandDispatcher.getInstance().sendCommand(c);
                }
            }
        });

        mCallView.getShowVideoView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVideo();
            }
        });

        mCallView.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewModelListener != null) {
                    mViewModelListener.close();
                }
            }
        });

        mVoiceAdapter = new VoiceAdapter(context, LayoutInflater.from(context));
        mVoiceAdapter.mTextColorId = R.color.window_background;
        mCallView.getVoiceSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner can report a position outside the adapter's items, so only in-range
                // positions send ciChangeVoice. The adapter's current item is marked after the
                // command is sent.
                if ((position >= 0) && (position < mVoiceAdapter.mVoiceItems.size())) {
                    Command.VCallsCommand c = new Command.VCallsCommand(Command.CommandId.ciChangeVoice);
                    c.voice_mode = mVoiceAdapter.mVoiceItems.get(position).key;
                    CommandDispatcher.getInstance().sendCommand(c);
                    mVoiceAdapter.setCurrentItem(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mCallView.getVoiceSpinner().setAdapter(mVoiceAdapter);
    }

    /**
     * Sends the opposite of the participant's current holding flag. Nothing is sent when there is
     * no peer, no VCalls data, or no call for this peer.
     */
    public void toggleHold() {
        VCalls vCalls = VCCalls.getVCalls();
        if (mVid != null && vCalls != null) {
            VCalls.VCallsParticipant vcParticipant = vCalls.getCall(mVid);
            if (vcParticipant != null) {
                Command.VCallsParticipantCommand c = new Command.VCallsParticipantCommand(Command.CommandId.ciHold, mVid.fullID());
                c.hold = !vcParticipant.holding;
                CommandDispatcher.getInstance().sendCommand(c);
            }
        }
    }

    /**
     * Null data and data of other types are ignored.
     */
    @Override
    public void onDataChange(Object obj) {
        if (obj != null) {
            if (obj instanceof VCalls) {
                bind((VCalls)obj);
            }
        }
    }

    /**
     * Removes the image listener so a finished avatar load does not rebind while paused; onResume
     * attaches it again.
     */
    @Override
    public void onPause() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onPause");
        }
        if (mImageLoader != null) {
            mImageLoader.setListener(null);
        }
    }

    @Override
    public void onResume() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onResume");
        }
        if (mImageLoader != null) {
            mImageLoader.setListener(mListener);
        }
    }

    @Override
    public void onStart() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onStart");
        }
        // Registers for changes first, then binds the current snapshot, so the screen starts
        // filled instead of waiting for the next change.
        VDataStore.getInstance().setOnDataCacheListener(this);
        bind(VDataStore.getInstance().obtainObject(VCalls.class));
    }

    @Override
    public void onStop() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onStop");
        }

        // Stopping the timer here ends the one-second re-posting loop; otherwise it would keep
        // updating a stopped view.
        ProximitySensorManager.setWindow(null);

        stopCallTimer();

        VDataStore.getInstance().removeOnDataCacheListener(this);
        AudioModeProvider.getInstance().setOnHeadsetStateListener(null);
    }

    /**
     * Any previous timer is removed first, so only one runnable chain ever runs. The first tick
     * comes after one second. timerPeer records whose call the timer belongs to, so bind can
     * restart it when the peer changes.
     */
    private void startCallTimer() {
        stopCallTimer();
        mCallTimeHandler = new Handler();
        mCallTimeHandler.postDelayed(mCallTimeRunnable, 1000);
        timerPeer = mVid.fullID();
    }

    private void stopCallTimer() {
        if (mCallTimeHandler != null) {
            mCallTimeHandler.removeCallbacks(mCallTimeRunnable);
        }
        mCallTimeHandler = null;
    }

    /**
     * Shows the time since mStartTime. Under an hour it is MM:SS, e.g. 125000 ms gives "02:05".
     * From one hour on it is HH:MM:SS, e.g. 3725000 ms gives "01:02:05". Hours do not wrap, so 25
     * hours shows "25:...".
     */
    private Runnable mCallTimeRunnable = new Runnable() {
        @Override
        public void run() {
            long mills = System.currentTimeMillis() - mStartTime;
            long seconds = (mills / 1000) % 60;
            long minutes = ((mills / 1000) / 60) % 60;
            long hours =  (mills / 1000) / 3600;
            if (hours != 0) {
                mCallView.getDuration().setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds));
            } else {
                mCallView.getDuration().setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
            }
            // Re-posting itself each tick keeps the timer running until stopCallTimer removes the
            // pending callback.
            mCallTimeHandler.postDelayed(mCallTimeRunnable, 1000);
        }
    };


    /**
     * Redraws the screen from a VCalls snapshot. A null snapshot changes nothing. A snapshot
     * without a call for mVid only stops the timer.
     */
    public void bind(VCalls calls) {
        if (calls == null) {
            return;
        }

        mCallView.getCallNumber().setVisibility(View.VISIBLE);
        VCalls.VCallsParticipant vcParticipant = calls.getCall(mVid);

        if (vcParticipant == null) {
            stopCallTimer();
            return;
        }

        VContactList.ContactItem contactItem = VCContactList.getContact(mVid.fullID());
        // The letter tile is drawn at 256 dp. It uses the raw full ID when the contact is not in
        // the contact list.
        int size = Android.dpToSz(256);
        LetterTileDrawable tileDrawable = LetterTileDrawable.createLetterTileDrawable(mCallView.getContext(),
                contactItem == null ? mVid.fullID() : contactItem.formatNickName(),
                contactItem == null ? mVid.fullID() : contactItem.getLogin(),
                size, size, LetterTileDrawable.Type.Letter);
        tileDrawable.setLetterToTileRatio(0.3f);
        mCallView.getAvatarView().setImageDrawable(tileDrawable);

        if (mVid != null) {
            if (mImageLoader != null) {
                // The real avatar replaces the tile only when the contact list is loaded and the
                // contact has a public or private avatar. private_avatar_exists selects which one
                // is loaded.
                if (VDataStore.getInstance().obtainObjects(VContactList.class) != null) {
                    if (contactItem != null && (contactItem.avatar_exists || contactItem.private_avatar_exists)) {
                        mImageLoader.loadContactImage("callparticipant", contactItem, mCallView.getAvatarView(), contactItem.private_avatar_exists);
                    }
                }
            }
        }
        mCallView.getCallNumber().setText(vcParticipant.nickName);

        String status = vcParticipant.status;
        // A hold from either side adds the holding suffix and marks the hold control as selected.
        if (vcParticipant.holding || vcParticipant.peer_hold) {
            status += " - " + mCallView.getContext().getResources().getString(R.string.holding);
        }
        if (mViewModelListener != null) {
            mViewModelListener.setHoldSelected(vcParticipant.holding || vcParticipant.peer_hold);
        }
        mCallView.getStatus().setText(status);

        if (vcParticipant.accepted) {
            // For an accepted call, the timer restarts when a start time is known and no timer is
            // running, or when the running timer was started for another peer.
            if ((vcParticipant.startTime != 0 && mCallTimeHandler == null) || timerPeer == null || !timerPeer.equals(mVid.fullID())) {
                mStartTime = vcParticipant.startTime;
                startCallTimer();
            }

            showVideoButton(vcParticipant.withVideo);
        } else {
            // Before acceptance, the timer starts only once a start time is known and no timer is
            // already running.
            if (vcParticipant.startTime != 0 && mCallTimeHandler == null) {
                mStartTime = vcParticipant.startTime;
                startCallTimer();
            }

            showVideoButton(vcParticipant.withVideo);
        }
    }

    private void showVideoButton(boolean show) {
        mCallView.getShowVideoView().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void onVideo() {
        // Without the video permissions the listener is asked to request them. A grant comes back
        // through permissionGranted and retries this method.
        if (!UtilsPermissions.VideoCall.hasAllPermissionsGranted(mCallView.getContext())) {
            if (mViewModelListener != null) {
                mViewModelListener.requestVideoPermissions();
            } else {
                Log.e(LOG_TAG, "onVideo listener not set");
            }
        } else {
            Command.VPVideoCallCommand vpc = new Command.VPVideoCallCommand(Command.CommandId.ciShowVideoCallUI, mVid.fullID());
            CommandDispatcher.getInstance().sendCommand(vpc);
        }
    }

    /**
     * When this peer's avatar reaches the cache, the screen is rebound so the image replaces the
     * letter tile. Images for other IDs are ignored.
     */
    private ImageLoader.OnImageLoadedListener mListener = new ImageLoader.OnImageLoadedListener() {
        @Override
        public void imageAddedToCache(String fullID) {
            if (mVid != null && mVid.fullID().equals(fullID)) {
                bind(VCCalls.getVCalls());
            }
        }
    };

    /**
     * The button code is passed through unchanged as a DTMF command for the current peer.
     */
    public void onDialerBtnPress(String s) {
        if (mVid != null) {
            Command.VCallsParticipantCommand vpc = new Command.VCallsParticipantCommand(Command.CommandId.ciSendDTMF, mVid.fullID());
            vpc.dialer_button_code = s;
            CommandDispatcher.getInstance().sendCommand(vpc);
        }
    }

    /**
     * Runs the same teardown as the lifecycle, pause before stop.
     */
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
        if (requestCode == UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS) {
            onVideo();
        }
    }

    @Override
    public void permissionDenied(int requestCode) {
        if (requestCode == UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS) {
            if (mViewModelListener != null) {
                mViewModelListener.showVideoPermissionsDeniedError();
            }
        }
    }
}

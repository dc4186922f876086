/*
 * Hosts the view of an IncomingCallViewModel and closes itself once the data store holds no
 * pending incoming call requests. The view model gets the contact image loader and a weak
 * reference to this activity, and each lifecycle step is forwarded to it. checkCalls runs on start
 * and on resume. It also runs when the store reports a new VCallsIncoming object, while this
 * activity is registered as the store's listener between onStart and onStop. Permission results
 * for audio and video calls go to the view model.
 */
package com.belmedex.client.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.belmedex.client.ActivityController;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.model.VCallsIncoming;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.cache.Android;
import com.belmedex.client.viewmodel.IncomingCallViewModel;

import java.lang.ref.WeakReference;

public class IncomingCallsActivity extends BaseActivity
        implements VDataChangeListener  {
    /**
     * Set when the screen closes by back or because no calls remain. Only then does onDestroy send
     * the hide command, so other destroys send none.
     */
    private boolean mCloseFlag = false;

    private ImageLoader mImageLoader;
    private IncomingCallViewModel mViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incoming_calls);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.container_view);
        mViewModel = new IncomingCallViewModel(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        mViewModel.getView().setLayoutParams(params);
        frameLayout.addView(mViewModel.getView());
        mImageLoader = ImageLoaderUtils.createContactImageLoader(getActivity(), getSupportFragmentManager(),
                "IncomingCallsActivityCacheTag", -1,
                Android.getDisplayWidth());
        // A weak reference lets the view model reach the activity without keeping it alive.
        mViewModel.set(null, mImageLoader, new WeakReference<>(this), false);

        // Portrait is forced only when the screen is not shown as a floating window.
        if(!shouldBeFloatingWindow())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActivityController.checkAndRegisterActivity("vcallsincomingui", this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mCloseFlag = true;
    }
    @Override
    public void doFinishActivity(String intentAction) {
        super.doFinishActivity(intentAction);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mViewModel.onDestroy();

        if(mCloseFlag) {
            Command.VCallsIncomingCommand command = new Command.VCallsIncomingCommand(Command.CommandId.ciHide);
            CommandDispatcher.getInstance().sendCommand(command);
        }
        ImageLoaderUtils.destroy(mImageLoader);
    }

    @Override
    public void onResume() {
        super.onResume();
        ImageLoaderUtils.resume(mImageLoader);
        mViewModel.onResume();
        // Checks again on resume, so the screen closes if the calls ended while it was paused.
        checkCalls();
    }

    @Override
    public void onPause() {
        super.onPause();
        mViewModel.onPause();

        ImageLoaderUtils.pause(mImageLoader);
    }

    @Override
    public void onAttachedToWindow() {
        // Show the call over the lock screen and keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registers for store changes; onStop removes the listener, so onDataChange fires only
        // while started.
        VDataStore.getInstance().setOnDataCacheListener(this);
        mViewModel.onStart();

        checkCalls();
    }

    private void checkCalls() {

        VCallsIncoming calls = VDataStore.getInstance().<VCallsIncoming>obtainObject(VCallsIncoming.class);
        // A null object, a null list and an empty list all count as no call. finish closes the
        // screen, and mCloseFlag makes onDestroy send the ciHide command.
        if(calls == null || calls.requests == null || calls.requests.size() == 0) {
            mCloseFlag = true;

            Log.e("IncomingCalls", "onDataChange - invalid data");

            finish();

            return;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        VDataStore.getInstance().removeOnDataCacheListener(this);
        mViewModel.onStop();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // For audio or video requests, denied permissions tell the view model, show an error and
        // end the screen. Any other request code goes to the base class.
        switch (requestCode) {
            // audio call permissions
            case UtilsPermissions.REQUEST_AUDIO_CALL_PERMISSIONS: {
                if (UtilsPermissions.isAllPermissionsGranted(grantResults)) {
                    mViewModel.audioCallPermissionsGranted();
                } else {
                    mViewModel.callPermissionsNotGranted();
                    UtilsPermissions.AudioCall.showMissingPermissionError(getActivity());
                    getActivity().finish();
                }
                break;
            }
            // video call permissions
            case UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS: {
                if (UtilsPermissions.isAllPermissionsGranted(grantResults)) {
                    mViewModel.videoCallPermissionsGranted();
                } else {
                    mViewModel.callPermissionsNotGranted();
                    UtilsPermissions.VideoCall.showMissingPermissionError(getActivity());
                    getActivity().finish();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }
    @Override
    public void onDataChange(Object o) {
        // Other object types from the store are ignored.
        if (o instanceof VCallsIncoming) {
            checkCalls();
        }
    }

    @Override
    public String getBelmedexEntity() {
        return "vcallsincomingui";
    }
}

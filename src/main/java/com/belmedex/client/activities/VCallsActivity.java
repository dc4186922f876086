/*
 * Runs the in-call screen, which shows one call view model at a time inside the container layout:
 * a single call, an incoming call, a conference or a media conference. showCall chooses which one
 * from the VCalls and VMediaConference objects in VDataStore. While the activity is started it
 * listens for data changes and VProxy service commands. Each change runs bind, then showCall, and
 * the activity finishes once no call remains. Each view model's root view is tagged with the model
 * itself, so lifecycle calls, hold toggles, permission results and contact picks reach it by
 * walking the container's children. Speaker routing is debounced through a Handler, and a
 * RecyclerView lists the other calls when more than one exists.
 */
package com.belmedex.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belmedex.client.AudioModeProvider;
import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.CommandSubscriber;
import com.belmedex.client.ProximitySensorManager;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VID;
import com.belmedex.client.model.VMediaConference;
import com.belmedex.client.utils.ImageLoader;
import com.belmedex.client.utils.ImageLoaderUtils;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.UtilsPermissions;
import com.belmedex.client.utils.core.VCCalls;
import com.belmedex.client.utils.core.VCContactList;
import com.belmedex.client.viewmodel.CallViewModel;
import com.belmedex.client.viewmodel.ConferenceViewModel;
import com.belmedex.client.viewmodel.IncomingCallViewModel;
import com.belmedex.client.viewmodel.MediaConferenceViewModel;
import com.belmedex.client.viewmodel.ViewModel;
import com.belmedex.client.views.CallView;
import com.belmedex.client.views.custom.AnotherCallView;
import com.belmedex.client.views.custom.activity.VCallsActivityView;
import com.belmedex.client.views.custom.activity.VCallsTabletActivityView;
import com.belmedex.client.widgets.DialerPadWidget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Registers itself with VDataStore in onStart and removes itself in onStop, and subscribes to
 * VProxyServiceCommand over the same span, so data changes and proxy commands arrive only while
 * the screen is started.
 */
public class VCallsActivity extends BaseActivity implements VDataChangeListener, CommandSubscriber {

    private static final String LOG_TAG = "VCallsActivity";

    private final boolean D = false;

    /**
     * Bundle key under which onSaveInstanceState stores the id of the shown call; onCreate reads
     * it back into mCurrentCallId so a recreated screen reopens the same call.
     */
    private final static String KEY_CURRENT_CALL = "current_call";

    /**
     * Request code for the contact picker opened from a conference; onActivityResult matches it to
     * pass the picked VIDS to conference view models.
     */
    private final static int USER_FOR_CONFERENCE = 242;

    /**
     * Bar of call controls that showCall hides while an unanswered incoming call is shown and
     * shows in every other case.
     */
    private View mButtonsView;
    private RecyclerView mAnotherCallsRecyclerView;
    private AnotherCallsAdapter mAnotherCallsAdapter;
    private ImageView mKeyBoardButton;
    private ImageView mMicrophoneState;
    private ImageView mSpeakerState;


    private ImageView mHoldButton;
    private ImageView mAudioModeIcon;
    private ImageView mAudioModeView;
    private View mAudioModeWithMenu;
    /**
     * Set only when the user leaves through back or the home button. onDestroy sends ciHide only
     * in that case, so a finish caused by calls ending sends no hide command.
     */
    private boolean mCloseFlag;

    /**
     * Id the user chose in the other-calls list or that was restored from saved state. A value
     * that fails Utils.checkString lets showCall fall back to its default order. showCall clears
     * the id once it no longer matches any call.
     */
    private String mCurrentCallId;

    /**
     * Loader for the large picture of CallViewModel and IncomingCallViewModel; fade-in is enabled
     * only on this loader.
     */
    private ImageLoader mImageLoader;
    //use local cache for display conf pic and conf peers on AnotherCallView
    private ImageLoader mImageLoader48dp;

    /**
     * Opens the dialer pad when it does not exist yet or is GONE, and closes it otherwise. The key
     * listener is attached only if getDialerPadWidget returns a widget after the visibility
     * change.
     */
    private View.OnClickListener mBtNumPadClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mView.setDialerPadWidgetVisible(mView.getDialerPadWidget() == null || mView.getDialerPadWidget().getVisibility() == View.GONE);
            if (mView.getDialerPadWidget() != null)
                mView.getDialerPadWidget().setViewListener(mPadListener);
        }
    };

    private DialerPadWidget.ViewListener mPadListener = new DialerPadWidget.ViewListener() {
        @Override
        public void onValueChange() {
        }

        @Override
        public void onButtonPressed(String value) {
            // Key presses go only to a CallView at child index 0; conference and incoming-call
            // views at that index ignore the dialer.
            if (mView.getContainerLayout().getChildCount() > 0) {
                if (mView.getContainerLayout().getChildAt(0) instanceof CallView) {
                    ((CallView) mView.getContainerLayout().getChildAt(0)).onDialerBtnPress(value);
                }
            }
        }
    };

    private VCallsActivityView mView;

    /**
     * Speaker state that onSpeaker requests and mRunnable applies once it runs.
     */
    boolean mSpeaker = false;

    private Handler mHandler = new Handler();
    /**
     * Applies the requested route after the debounce. It disables the toggle while switching,
     * stops Bluetooth SCO when moving to earpiece with SCO on, then sets the platform speaker flag
     * and the core output through VCCalls.changeOutput. Last it refreshes the icons and proximity
     * handling.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mAudioModeView.setEnabled(false);
            if(!mSpeaker && AudioModeProvider.isBluetoothScoOn(VCallsActivity.this)) {
                AudioModeProvider.getInstance().stopBluetoothSco(getActivity());
            }
            AudioModeProvider.setSpeakerOn(VCallsActivity.this, mSpeaker);
            VCCalls.changeOutput(mSpeaker);
            updateAudioModeIcon();
            updateProximityState();
            mAudioModeView.setEnabled(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Starts with no chosen call so showCall uses its default order unless saved state names a
        // call.
        mCurrentCallId = "";
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CURRENT_CALL))
            mCurrentCallId = savedInstanceState.getString(KEY_CURRENT_CALL);

        // On tablets the calls view sits inside a tablet wrapper, but mView still points at the
        // calls view, so the rest of the setup is the same for both layouts.
        if (VEnvironment.isTablet()) {
            final VCallsTabletActivityView view = new VCallsTabletActivityView(getActivity());
            mView = view.getCallsView();
            setContentView(view);
        } else {
            mView = new VCallsActivityView(getActivity());
            setContentView(mView);
        }

        mButtonsView = mView.getCallButtons();
        mAudioModeIcon = mView.getAudioModeIcon();
        mAudioModeWithMenu = mView.getAudioModeBluetooth();
        // Toggles the audio route menu. Before opening it, the wired headset item is shown only
        // when a wired headset is plugged in, the Bluetooth item only when a headset is connected,
        // and the earpiece item only when no wired headset is plugged in.
        mView.getAudioModeIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mView.getAudioModeLayout().getVisibility() == View.VISIBLE) {
                    mView.getAudioModeLayout().setVisibility(View.GONE);
                } else {
                    mView.getAudioModeWiredHeadsetItem().setVisibility(AudioModeProvider.getInstance().isWiredHeadsetPlugged()?View.VISIBLE:View.GONE);
                    mView.getAudioModeBluetoothItem().setVisibility(AudioModeProvider.getInstance().isHeadsetConnected()?View.VISIBLE:View.GONE);
                    mView.getAudioModeEarpieceItem().setVisibility(AudioModeProvider.getInstance().isWiredHeadsetPlugged()?View.GONE:View.VISIBLE);
                    mView.getAudioModeLayout().setVisibility(View.VISIBLE);
                }
            }
        });

        mKeyBoardButton = mView.getKeyboardButton();

        mKeyBoardButton.setOnClickListener(mBtNumPadClick);

        mMicrophoneState = mView.getMicrophoneButton();
        mMicrophoneState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mute toggles are sent as commands rather than applied here. The icons change
                // later, when bind reads isMicrophoneMuted and isSpeakerMuted from the updated
                // VCalls.
                Command.VCallsCommand command = new Command.VCallsCommand(Command.CommandId.ciToggleMicrophoneMute);
                CommandDispatcher.getInstance().sendCommand(command);

            }
        });
        mSpeakerState = mView.getSpeakerMuteView();
        mSpeakerState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Command.VCallsCommand command = new Command.VCallsCommand(Command.CommandId.ciToggleSpeakerMute);
                CommandDispatcher.getInstance().sendCommand(command);
            }
        });
        mHoldButton = mView.getHoldButton();
        mAudioModeView = mView.getAudioModeView();
        // The single speaker toggle starts visible only on phones, on tablets with an earpiece or
        // with a wired headset plugged in. updateAudioModeIcon later switches visibility between
        // this toggle and the menu icon.
        mAudioModeView.setVisibility( !(VEnvironment.isPhone() ||
                            VEnvironment.isTabletWithEarpiece() ||
                            AudioModeProvider.getInstance().isWiredHeadsetPlugged()) ? View.GONE : View.VISIBLE );
        mAudioModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the speaker state stored in VCalls, not mSpeaker, so a pending debounced
                // change does not affect the direction. Without a VCalls object the tap does
                // nothing.
                VCalls vcalls = VDataStore.getInstance().obtainObject(VCalls.class);
                if (vcalls != null)
                    onSpeaker(!vcalls.getSpeaker());
            }
        });

        mHoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles hold on every tagged view model found and flips the button's selection
                // once per model. With the single view that the show methods keep, that is one
                // flip. The models' setHoldSelected callback can set the selection directly
                // afterwards.
                for (int i = 0; i < mView.getContainerLayout().getChildCount(); i++) {
                    Object tag = mView.getContainerLayout().getChildAt(i).getTag();

                    if (tag instanceof CallViewModel) {
                        ((CallViewModel) tag).toggleHold();
                        mHoldButton.setSelected(!mHoldButton.isSelected());
                    } else if (tag instanceof ConferenceViewModel) {
                        ((ConferenceViewModel) tag).toggleHold();
                        mHoldButton.setSelected(!mHoldButton.isSelected());
                    } else if (tag instanceof MediaConferenceViewModel) {
                        ((MediaConferenceViewModel) tag).toggleHold();
                        mHoldButton.setSelected(!mHoldButton.isSelected());
                    }
                }
            }
        });

        // Starts hidden; setupAnotherCallsListView shows it once more than one call exists.
        mAnotherCallsRecyclerView = mView.getAnotherCallsView();
        mAnotherCallsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAnotherCallsRecyclerView.setVisibility(View.GONE);

        mAnotherCallsAdapter = new AnotherCallsAdapter();
        mAnotherCallsRecyclerView.setAdapter(mAnotherCallsAdapter);

        // Portrait only unless shown as a floating window
        if (!shouldBeFloatingWindow())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //for CallViewModel main image
        mImageLoader = ImageLoaderUtils.createContactImageLoader(getActivity(), getSupportFragmentManager(),
                "CallFragmentCacheTag", -1, 400);

        if (mImageLoader != null)
            mImageLoader.setImageFadeIn(true);

        //use local cache for display conference pic and conference peers on AnotherCallView
        mImageLoader48dp = ImageLoaderUtils.createContactThumbLoader(this, getSupportFragmentManager(),
                "MediaConferenceCacheTag", R.drawable.vector_profile_contact_outline_bg_48dp,
                getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_contact_avatar_width));

        // onSpeaker applies the route only after a 300 ms delay, so this immediate icon update
        // still reflects the old route. mRunnable refreshes the icon again after switching.
        mView.getAudioModeSpeakerItem().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSpeaker(true);
                updateAudioModeIcon();
                mView.getAudioModeLayout().setVisibility(View.GONE);
            }
        });
        mView.getAudioModeEarpieceItem().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSpeaker(false);
                updateAudioModeIcon();
                mView.getAudioModeLayout().setVisibility(View.GONE);
            }
        });
        // A wired headset is reached by turning the speaker off, the same as the earpiece item;
        // the system then routes to the plugged headset.
        mView.getAudioModeWiredHeadsetItem().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSpeaker(false);
                updateAudioModeIcon();
                mView.getAudioModeLayout().setVisibility(View.GONE);
            }
        });
        // Starts Bluetooth SCO directly instead of going through onSpeaker, so mSpeaker and the
        // debounced runnable are not touched.
        mView.getAudioModeBluetoothItem().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioModeProvider.getInstance().startBluetoothSco(getActivity());
                updateAudioModeIcon();
                mView.getAudioModeLayout().setVisibility(View.GONE);
            }
        });
    }

    /**
     * Volume keys adjust the voice-call stream with the system volume UI and consume the event, so
     * call volume changes even when another stream would be the default. All other keys get the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Debounces route changes: each call removes any pending runnable and posts a new one 300 ms
     * later. For example, taps at 0 ms (on) and 100 ms (off) apply only off, at 400 ms.
     */
    private void onSpeaker(boolean on) {
        mSpeaker = on;
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 300);
    }

    /**
     * With a Bluetooth headset connected or a wired headset plugged in, the single toggle is
     * hidden and the menu icon is shown; otherwise the reverse. Icons follow speakerphone first,
     * then wired headset, then the default headphone icon. Active Bluetooth SCO replaces only the
     * menu icon and leaves the toggle's icon unchanged.
     */
    public void updateAudioModeIcon() {
        boolean twoMenuVisible = false;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        twoMenuVisible = (AudioModeProvider.getInstance().isHeadsetConnected()
                || AudioModeProvider.getInstance().isWiredHeadsetPlugged());
        mAudioModeWithMenu.setVisibility(twoMenuVisible ? View.VISIBLE : View.GONE);
        mAudioModeView.setVisibility(twoMenuVisible ? View.GONE : View.VISIBLE);
        if (audioManager.isSpeakerphoneOn()) {
            mAudioModeView.setImageResource(R.drawable.speaker_sound);
            mAudioModeIcon.setImageResource(R.drawable.speaker_sound);
        } else {
            if (AudioModeProvider.getInstance().isWiredHeadsetPlugged()) {
                mAudioModeIcon.setImageResource(R.drawable.vector_ic_headset_mic_black_24dp);
                mAudioModeView.setImageResource(R.drawable.vector_ic_headset_mic_black_24dp);
            } else {
                mAudioModeIcon.setImageResource(R.drawable.headphone_sound);
                mAudioModeView.setImageResource(R.drawable.headphone_sound);
            }
            if (audioManager.isBluetoothScoOn()) {
                mAudioModeIcon.setImageResource(R.drawable.vector_ic_bluetooth_black_24dp);
            }
        }
    }


    /**
     * Speaker changes only need the proximity sensor state refreshed here.
     */
    private void onUpdateSpeaker() {
        updateProximityState();
    }

    private void updateProximityState() {
        ProximitySensorManager.updateState();
    }

    /**
     * Destroys both image loaders. ciHide is sent only when mCloseFlag marks an exit chosen by the
     * user.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ImageLoaderUtils.destroy(mImageLoader);
        ImageLoaderUtils.destroy(mImageLoader48dp);

        if(mCloseFlag)
        {
            Command.VCallsCommand vcmd = new Command.VCallsCommand(Command.CommandId.ciHide);
            CommandDispatcher.getInstance().sendCommand(vcmd);
        }
    }

    /**
     * Resumes the view models already on screen before bind. Any view model that bind's showCall
     * creates gets onStart and onResume from its show method instead.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        for(int i = 0; i < mView.getContainerLayout().getChildCount(); i++)
        {
            if(mView.getContainerLayout().getChildAt(i) != null && mView.getContainerLayout().getChildAt(i).getTag() instanceof ViewModel)
                ((ViewModel)mView.getContainerLayout().getChildAt(i).getTag()).onResume();
        }

        ImageLoaderUtils.resume(mImageLoader);
        ImageLoaderUtils.resume(mImageLoader48dp);

        bind();
    }

    /**
     * Clears the loaders' listeners before pausing them, so no image callback reaches the views
     * while the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        for (int i = 0; i < mView.getContainerLayout().getChildCount(); i++) {
            if(mView.getContainerLayout().getChildAt(i) != null && mView.getContainerLayout().getChildAt(i).getTag() instanceof ViewModel)
                ((ViewModel)mView.getContainerLayout().getChildAt(i).getTag()).onPause();
        }
        if (mImageLoader != null)
            mImageLoader.setListener(null);

        if (mImageLoader48dp != null)
            mImageLoader48dp.setListener(null);

        ImageLoaderUtils.pause(mImageLoader);
        ImageLoaderUtils.pause(mImageLoader48dp);
    }

    /**
     * Registers for data changes and proxy commands before showCall, so updates that arrive after
     * the first layout still trigger bind. Proximity handling is enabled for the whole started
     * span and disabled in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        VDataStore.getInstance().setOnDataCacheListener(this);
        // listening the VProxy events
        CommandDispatcher.getInstance().subscribe(Command.VProxyServiceCommand.class, this);

        ProximitySensorManager.enable();

        showCall();
        updateAudioModeIcon();

        for(int i = 0; i < mView.getContainerLayout().getChildCount(); i++)
        {
            if(mView.getContainerLayout().getChildAt(i) != null && mView.getContainerLayout().getChildAt(i).getTag() instanceof ViewModel)
                ((ViewModel)mView.getContainerLayout().getChildAt(i).getTag()).onStart();
        }
    }

    /**
     * Mirrors onStart: stops the view models, then drops the data listener, the command
     * subscription and proximity handling.
     */
    @Override
    public void onStop() {
        super.onStop();
        for(int i = 0; i < mView.getContainerLayout().getChildCount(); i++)
        {
            if(mView.getContainerLayout().getChildAt(i) != null && mView.getContainerLayout().getChildAt(i).getTag() instanceof ViewModel)
                ((ViewModel)mView.getContainerLayout().getChildAt(i).getTag()).onStop();
        }

        VDataStore.getInstance().removeOnDataCacheListener(this);
        CommandDispatcher.getInstance().unsubscribe(Command.VProxyServiceCommand.class, this);
        ProximitySensorManager.disable();
    }

    /**
     * Picks the view in this order: the conference, the media conference, then a single call. Each
     * of the first two is chosen when no valid current id is set or the id matches it. For
     * example, with an empty id and two conference participants, the conference view wins. With
     * the id of a single call and no media conference, that call is shown. With no calls, no
     * conference and no media conference the activity finishes.
     */
    private void showCall() {
        VCalls vcalls = VDataStore.getInstance().obtainObject(VCalls.class);
        VMediaConference vconference = VDataStore.getInstance().obtainObject(VMediaConference.class);

        boolean buttonsVisible = true;
        if (vcalls != null) {

            // Drops a chosen id whose call has ended, so the default order applies instead of a
            // missing call.
            if(!currentCallExists())
                mCurrentCallId = "";

            onUpdateSpeaker();
            if (vcalls.getConferenceCallsCount() > 0 && (!Utils.checkString(mCurrentCallId) || mCurrentCallId.equals(vcalls.getConferenceCall(0).peer.fullID()))) {
                mKeyBoardButton.setVisibility(View.GONE);
                mView.setDialerPadWidgetVisible(false);

                showConferenceView();
            } else if (vconference != null && (!Utils.checkString(mCurrentCallId) || mCurrentCallId.equals(vconference.conference_id))) {
                mKeyBoardButton.setVisibility(View.GONE);
                mView.setDialerPadWidgetVisible(false);

                showMediaConferenceView();
            } else if (vcalls.getCallsCount() > 0) {
                // An unknown or empty id makes getCall return null, so the first call is shown
                // instead.
                VCalls.VCallsParticipant c = vcalls.getCall(mCurrentCallId);
                if (c == null) {
                    c = vcalls.getCall(0);
                }
                // An incoming call not yet accepted gets the answer screen, with the dialer and
                // the control bar hidden.
                if ( !c.accepted && c.incoming ) {
                    showInComingCallView(c.peer);
                    mView.setDialerPadWidgetVisible(false);
                    buttonsVisible = false;
                } else
                    showCallView(c.peer);
            } else
                finish();
        } else {
            finish();
        }

        mButtonsView.setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks the id of the view now on screen, or mCurrentCallId when nothing is shown, against single calls, the media
     * conference and conference participants. With no VCalls object the result is always false.
     */
    private boolean currentCallExists() {
        // The id of the view on screen takes priority over mCurrentCallId, which is used only when
        // no tagged view gives a usable id.
        String currentCallId = getCurrentCallId();
        if (!Utils.checkString(currentCallId))
            currentCallId = mCurrentCallId;
        VCalls vcalls = VDataStore.getInstance().obtainObject(VCalls.class);
        VMediaConference vconference = VDataStore.getInstance().obtainObject(VMediaConference.class);
        if (vcalls != null) {
            boolean findCall = false;
            for(int i = 0; i < vcalls.getCallsCount(); i++)
            {
                VCalls.VCallsParticipant c = vcalls.getCall(i);
                if(c != null && c.peer != null && c.peer.fullID().equals(currentCallId))
                {
                    findCall = true;
                    break;
                }
            }
            // A single-call match is only remembered while the media conference and conference
            // participants are checked. All three cases give true, so the order changes only how
            // soon the method returns.
            if (vconference != null && vconference.conference_id != null && vconference.conference_id.equals(currentCallId))
                return true;
            for (int j = 0; j < vcalls.getConferenceCallsCount(); j++) {
                VCalls.VCallsParticipant c = vcalls.getConferenceCall(j);
                if(c != null && c.peer != null && c.peer.fullID().equals(currentCallId))
                    return true;
            }
            return findCall;
        }
        return false;
    }

    /**
     * Returns the id of the call shown in the container, or an empty string when no tagged view
     * model is there. The loop does not stop at the first match, so if several children were
     * tagged the last one's id would win.
     */
    private String getCurrentCallId()
    {
        String currentCallId = "";
        for(int i = 0; i < mView.getContainerLayout().getChildCount(); i++)
        {
            Object tag = mView.getContainerLayout().getChildAt(i).getTag();
            if(tag instanceof CallViewModel)
            {
                CallViewModel callViewModel = ((CallViewModel)tag);
                currentCallId = callViewModel.getVid() == null ? "" : callViewModel.getVid().fullID();
            }
            else if(tag instanceof ConferenceViewModel)
            {
                currentCallId = ((ConferenceViewModel)tag).getCallId();
            }
            else if(tag instanceof MediaConferenceViewModel)
            {
                currentCallId = ((MediaConferenceViewModel)tag).getCallId();
            }
            else if(tag instanceof IncomingCallViewModel)
            {
                IncomingCallViewModel incomingCallViewModel = ((IncomingCallViewModel)tag);
                currentCallId = incomingCallViewModel.getPeer() == null ? "" : incomingCallViewModel.getPeer().fullID();
            }
        }

        return currentCallId;
    }

    /**
     * The null check covers calls made before onCreate has assigned the button.
     */
    private void updateMicrophoneDrawable(final boolean mute)
    {
        final int res = mute ? R.drawable.microphone_off_outline : R.drawable.vector_microphone_outline;

        if(mMicrophoneState != null)
            mMicrophoneState.setImageResource(res);
    }

    private void updateSpeakerDrawable(final boolean mute)
    {
        final int res = mute ? R.drawable.speaker_muted : R.drawable.speaker_outline;
        if(mSpeakerState != null)
            mSpeakerState.setImageResource(res);
    }

    /**
     * Runs on every VCalls or VMediaConference change and on resume. It refreshes the mute icons,
     * proximity handling and the other-calls list, then picks the view through showCall. Without a
     * VCalls object finish() is called.
     */
    void bind() {

        VCalls vcalls = VDataStore.getInstance().obtainObject(VCalls.class);
        if (vcalls != null) {
            updateMicrophoneDrawable(vcalls.isMicrophoneMuted());
            updateSpeakerDrawable(vcalls.isSpeakerMuted());

            onUpdateSpeaker();

            setupAnotherCallsListView();
        } else {
            finish();
        }

        showCall();
    }

    /**
     * The list appears only when VCCalls.getCallsCount() is above 1. For example, with one call it
     * stays hidden even though the adapter would hold one item.
     */
    private void setupAnotherCallsListView() {
        if (VCCalls.getCallsCount() > 1) {
            mAnotherCallsRecyclerView.setVisibility(View.VISIBLE);
            mAnotherCallsAdapter.update();
        } else {
            mAnotherCallsRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Lists every call, including the one on screen, so the user can switch between them. The list
     * holds one entry per single call, one entry for the whole conference and one for the media
     * conference.
     */
    class AnotherCallsAdapter extends RecyclerView.Adapter<AnotherCallsAdapter.ViewHolder> {

        private static final String TAG = "AnotherCallsAdapter";
        /**
         * Rebuilt from scratch on each update; positions are valid only until the next update.
         */
        private ArrayList<VCCalls.AnotherCallItem> mItems = new ArrayList<>();
        private final int CALL_VIEW_TYPE = 1;

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Clears the list and refills it from current data, then notifies a full change. If VCalls
         * is missing, only the media conference entry can appear.
         */
        public void update() {
            mItems.clear();
            VCalls vcalls = VDataStore.getInstance().obtainObject(VCalls.class);
            if(vcalls != null) {
                for(int i = 0; i < vcalls.getCallsCount(); i++ )
                {
                    VCalls.VCallsParticipant p = vcalls.getCall(i);
                    if(p != null)
                    {
                        VCCalls.AnotherCallItem a = new VCCalls.AnotherCallItem();
                        a.type = VCCalls.Type.Call;
                        a.title = p.nickName;
                        a.id = p.peer.fullID();
                        a.contact = VCContactList.getContact(p.peer.fullID());
                        // A held call shows the holding text even if it is also incoming;
                        // otherwise an unanswered incoming call shows the incoming text.
                        if (p.holding)
                            a.details = getResources().getString(R.string.holding);
                        else if (!p.accepted && p.incoming)
                            a.details = getResources().getString(R.string.incoming_call);
                        else
                            a.details = "";
                        mItems.add(a);
                    }
                }

                for(int i = 0; i < vcalls.getConferenceCallsCount(); i++ )
                {
                    VCalls.VCallsParticipant p = vcalls.getConferenceCall(i);
                    if(p != null)
                    {
                        VCCalls.AnotherCallItem a = new VCCalls.AnotherCallItem();
                        a.type = VCCalls.Type.Conference;
                        a.title = getString(R.string.conference);
                        // The conference entry carries the first non-null participant's id. When
                        // that is participant 0, tapping it sets the id that showCall compares
                        // against getConferenceCall(0), which selects the conference view.
                        a.id = p.peer.fullID();
                        a.details = "";
                        mItems.add(a);
                        // Stops after the first non-null participant, so the conference appears
                        // once however many participants it has.
                        break;
                    }
                }
            }

            // The media conference comes from VCCalls rather than the VCalls object, so its entry
            // is added even when VCalls is absent.
            VMediaConference vmediaconference = VCCalls.getMediaConference();
            if (vmediaconference != null) {
                VCCalls.AnotherCallItem item = new VCCalls.AnotherCallItem();
                item.type = VCCalls.Type.MediaConference;
                item.title = vmediaconference.title;
                item.id = vmediaconference.conference_id;
                if (vmediaconference.hold) {
                    item.details = getResources().getString(R.string.holding);
                } else {
                    item.details = "";
                }
                mItems.add(item);
            }


            notifyDataSetChanged();
        }

        /**
         * Returns null for any position outside the current list instead of throwing.
         */
        private VCCalls.AnotherCallItem getItem(int position) {
            if (mItems != null && position >= 0 && position < mItems.size())
                return mItems.get(position);
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            if (getItem(position) != null)
                return CALL_VIEW_TYPE;
            else
                return CALL_VIEW_TYPE;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder == null)
                return;

            // last is true only for the final entry; for example, with three items only position 2
            // is bound with last set.
            VCCalls.AnotherCallItem item = getItem(position);
            if (item != null)
                holder.bind(item, position >= mItems.size() - 1);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = null;
            // getItemViewType returns CALL_VIEW_TYPE for every position, so this branch creates
            // every holder the list uses.
            if (CALL_VIEW_TYPE == viewType) {
                AnotherCallView view = new AnotherCallView(parent.getContext());
                holder = new CallViewHolder(view);
            }

            return holder;
        }

        class CallViewHolder extends ViewHolder {

            private VCCalls.AnotherCallItem mItem;
            private AnotherCallView mView;

            CallViewHolder(View itemView) {

                super(itemView);

                // The switch runs 300 ms after the tap and reads mItem at that moment, so it uses
                // whatever item the holder is bound to then.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Makes the tapped call the preferred one and rebuilds the screen.
                                // The id is a peer id, the conference's first participant id or
                                // the media conference id, matching the checks in showCall.
                                mCurrentCallId = mItem.id;
                                showCall();
                            }
                        }, 300);
                    }
                });

                if (itemView instanceof AnotherCallView)
                    mView = (AnotherCallView) itemView;
            }

            @Override
            public void bind(VCCalls.AnotherCallItem item, boolean last) {
                mItem = item;
                if (mItem != null && mView != null) {
                    mView.bind(mItem, last, mImageLoader48dp);
                }
            }
        }

        /**
         * Base holder that lets the adapter bind an item without knowing the concrete view class.
         */
        public abstract class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);
            }

            public abstract void bind(VCCalls.AnotherCallItem item, boolean last);
        }
    }


    /**
     * If a media conference model is already at index 0, it is only rebound. Otherwise a new model
     * is wired, bound, tagged, started and resumed before the old views are removed. It is not in
     * the container during removeAllViews, so it is not paused there.
     */
    private void showMediaConferenceView() {
        mKeyBoardButton.setVisibility(View.GONE);
        if (mView.getContainerLayout().getChildCount() > 0 && mView.getContainerLayout().getChildAt(0).getTag() instanceof MediaConferenceViewModel) {
            MediaConferenceViewModel viewModel = ((MediaConferenceViewModel) mView.getContainerLayout().getChildAt(0).getTag());
            viewModel.bind(VDataStore.getInstance().obtainObject(VMediaConference.class));
            return;
        }
        final MediaConferenceViewModel viewModel = new MediaConferenceViewModel(this);
        viewModel.set(mImageLoader48dp, new MediaConferenceViewModel.Listener() {
            @Override
            public void close() {
                finish();
            }

            @Override
            public void setHoldSelected(boolean selected)
            {
                mHoldButton.setSelected(selected);
            }

        });

        // A weak reference lets the model reach the activity without keeping it alive once the
        // screen is destroyed.
        viewModel.mActivityRef = new WeakReference<>(this);

        viewModel.bind(VDataStore.getInstance().obtainObject(VMediaConference.class));

        viewModel.getView().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        viewModel.getView().setTag(viewModel);
        viewModel.onStart();
        viewModel.onResume();

        removeAllViews();

        mView.getContainerLayout().addView(viewModel.getView());
    }

    /**
     * Pauses and stops each tagged view model and clears its tag before removing the children.
     * This keeps the lifecycle loops elsewhere from reaching a model whose view is gone.
     */
    private void removeAllViews() {
        for(int i = 0; i < mView.getContainerLayout().getChildCount(); i++)
        {
            Object o = mView.getContainerLayout().getChildAt(i).getTag();
            if(o instanceof ViewModel)
            {
                final ViewModel viewModel = (ViewModel)o;
                viewModel.onPause();
                viewModel.onStop();
                mView.getContainerLayout().getChildAt(i).setTag(null);
            }
        }

        mView.getContainerLayout().removeAllViews();
    }

    /**
     * Reuses a conference model at index 0 by rebinding it with fresh VCalls data; otherwise it
     * builds a new one and replaces the container contents.
     */
    private void showConferenceView() {
        mKeyBoardButton.setVisibility(View.GONE);
        if (mView.getContainerLayout().getChildCount() > 0 && mView.getContainerLayout().getChildAt(0).getTag() instanceof ConferenceViewModel) {
            ((ConferenceViewModel)mView.getContainerLayout().getChildAt(0).getTag()).bind(VCCalls.getVCalls());
            return;
        }
        final ConferenceViewModel viewModel = new ConferenceViewModel(this);
        viewModel.getView().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        viewModel.set(mImageLoader48dp, new ConferenceViewModel.Listener() {
            @Override
            public void close() {
                finish();
            }

            @Override
            public void setHoldSelected(boolean selected)
            {
                mHoldButton.setSelected(selected);
            }

            @Override
            public void addUserToConference() {
                // Opens the contact picker with a check icon and a conference title.
                // onActivityResult picks up the result through USER_FOR_CONFERENCE.
                final Intent intent = new Intent(VCallsActivity.this, AllContactsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("USE_CHECK_ICON", true);
                intent.putExtra("ACTIVITY_LABEL", getString(R.string.invite_to_conference));
                intent.putExtra("started_for", "add_to_conference");
                intent.putExtra("only_simple_contacts", "only_simple_contacts");
                startActivityForResult(intent, USER_FOR_CONFERENCE);
            }

            @Override
            public void requestVideoPermissions() {
                doRequestVideoPermissions();
            }

            @Override
            public void showVideoPermissionsDeniedError() {
                doShowVideoPermissionsDeniedError();
            }
        });

        viewModel.bind(VCCalls.getVCalls());

        removeAllViews();

        mView.getContainerLayout().addView(viewModel.getView());
        viewModel.getView().setTag(viewModel);
        viewModel.onStart();
        viewModel.onResume();
    }

    /**
     * Shared by the call and conference listeners. The result comes back through
     * onRequestPermissionsResult, which forwards it to the tagged view models.
     */
    public void doRequestVideoPermissions() {
        UtilsPermissions.VideoCall.requestPermissions(this);
    }

    public void doShowVideoPermissionsDeniedError() {
        UtilsPermissions.Permissions.showMissingPermissionError(this, R.string.request_video_call_permission);
    }

    /**
     * Shows the keyboard button; no other view shows it. A call model at index 0 is reused only
     * for the same peer; for a different peer it is replaced.
     */
    private void showCallView(VID peer) {
        mKeyBoardButton.setVisibility(View.VISIBLE);
        mButtonsView.invalidate();
        if (mView.getContainerLayout().getChildCount() > 0 && mView.getContainerLayout().getChildAt(0).getTag() instanceof CallViewModel) {
            final CallViewModel callViewModel = (CallViewModel) mView.getContainerLayout().getChildAt(0).getTag();
            if (peer.fullID().equals(callViewModel.getVid().fullID())) {
                callViewModel.bind(VCCalls.getVCalls());
                return;
            }
        }
        final CallViewModel viewModel = new CallViewModel(this);
        viewModel.setVid(peer);

        viewModel.set(mImageLoader, new CallViewModel.Listener() {
            @Override
            public void close() {
                finish();
            }

            @Override
            public void setHoldSelected(boolean selected)
            {
                mHoldButton.setSelected(selected);
            }

            @Override
            public void requestVideoPermissions() {
                doRequestVideoPermissions();
            }

            @Override
            public void showVideoPermissionsDeniedError() {
                doShowVideoPermissionsDeniedError();
            }
        });

        viewModel.bind(VCCalls.getVCalls());


        viewModel.getView().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        removeAllViews();

        mView.getContainerLayout().addView(viewModel.getView());
        viewModel.getView().setTag(viewModel);
        viewModel.onStart();
        viewModel.onResume();
    }

    private void showInComingCallView(VID peer) {
        // The answer screen for the same peer is left as it is without rebinding, unlike the other
        // show methods; a different peer replaces it.
        if (mView.getContainerLayout().getChildCount() > 0 && mView.getContainerLayout().getChildAt(0).getTag() instanceof IncomingCallViewModel) {
            final IncomingCallViewModel callViewModel = (IncomingCallViewModel) mView.getContainerLayout().getChildAt(0).getTag();
            if (peer.fullID().equals(callViewModel.getPeer().fullID())) {
                return;
            }
        }
        final IncomingCallViewModel viewModel = new IncomingCallViewModel(this);
        viewModel.getView().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        viewModel.set(peer, mImageLoader, new WeakReference<>(this), true);

        removeAllViews();

        mView.getContainerLayout().addView(viewModel.getView());

        viewModel.getView().setTag(viewModel);
        viewModel.onStart();
        viewModel.onResume();
    }

    /**
     * Both data types lead to the same full bind, so the shown view is recomputed from scratch;
     * other data types are ignored.
     */
    @Override
    public void onDataChange(Object data) {
        if (data instanceof VCalls)
            bind();
        else if(data instanceof VMediaConference)
            bind();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id of the view actually on screen rather than mCurrentCallId, so a default
        // choice is also restored after recreation.
        outState.putString(KEY_CURRENT_CALL, getCurrentCallId());
    }

    /**
     * Back closes the dialer pad first, then the audio route menu. Only with both closed does it
     * mark a user exit, disable proximity handling and finish, so leaving can take up to three
     * presses.
     */
    @Override
    public void onBackPressed() {
        if (mView.getDialerPadWidget() != null && mView.getDialerPadWidget().getVisibility() == View.VISIBLE) {
            mView.setDialerPadWidgetVisible(false);
            return;
        }
        if(mView.getAudioModeLayout().getVisibility() == View.VISIBLE) {
            mView.getAudioModeLayout().setVisibility(View.GONE);
            return;
        }
        mCloseFlag = true;
        ProximitySensorManager.disable();
        finish();
    }

    /**
     * Every tagged view model sees the item, and the base class result is returned whatever they
     * do with it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        for (int i = 0; i < mView.getContainerLayout().getChildCount(); i++) {
            if(mView.getContainerLayout().getChildAt(i) != null && mView.getContainerLayout().getChildAt(i).getTag() instanceof ViewModel)
                ((ViewModel)mView.getContainerLayout().getChildAt(i).getTag()).onContextItemSelected(item);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The home button counts as a user exit like back, so onDestroy sends ciHide.
            mCloseFlag = true;
            finish();
            return true;
        } else if (itemId == R.id.menu_add_user_to_conference) {
            addUserToConference();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Menu route to the contact picker. It uses the application context and leaves out the check
     * icon and title extras that the conference listener adds, but shares the request code, so
     * both results are handled alike.
     */
    private void addUserToConference() {
        Intent intent = new Intent(getActivity().getApplicationContext(), AllContactsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("started_for", "add_to_conference");
        intent.putExtra("only_simple_contacts", "only_simple_contacts");

        startActivityForResult(intent, USER_FOR_CONFERENCE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 0 is RESULT_CANCELED, so a cancelled picker leaves the conference
        // unchanged.
        if (resultCode != 0) {
            switch (requestCode) {

                case USER_FOR_CONFERENCE: {

                    final ArrayList<String> list = new ArrayList<String>();
                    // Without a VIDS extra an empty list is passed on, and each
                    // ConferenceViewModel in the container gets the same list.
                    if (data.getExtras().containsKey("VIDS")) {
                        list.addAll(data.getStringArrayListExtra("VIDS"));
                    }

                    for (int i = 0; i < mView.getContainerLayout().getChildCount(); i++) {
                        if(mView.getContainerLayout().getChildAt(i) != null && mView.getContainerLayout().getChildAt(i).getTag() instanceof ConferenceViewModel)
                            ((ConferenceViewModel)mView.getContainerLayout().getChildAt(i).getTag()).addToConference(list);

                    }
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow() {
        // Lets the call screen turn the display on and appear over the lock screen, and keeps the
        // screen on while the window is attached.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    public void dispatchCommand(Command.CommandBase command) {

        // Acts only on ciDestroy aimed at the "vmediaconferenceui" target, and closes the screen
        // only when VCCalls.getOnlyCallsCount() returns 0. Every other proxy command is ignored.
        if (command instanceof Command.VProxyServiceCommand) {
            Command.VProxyServiceCommand proxyCommand = (Command.VProxyServiceCommand) command;
            if (Command.CommandId.ciDestroy.equals(proxyCommand.commandId)) {
                if ("vmediaconferenceui".equals(proxyCommand.target)) {
                    if (VCCalls.getOnlyCallsCount() == 0)
                        finish();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for the audio and video call requests go to every tagged view model as granted
        // only if all permissions were granted. Any other code goes to the default handling.
        switch (requestCode) {
            case UtilsPermissions.REQUEST_AUDIO_CALL_PERMISSIONS:
            case UtilsPermissions.REQUEST_VIDEO_CALL_PERMISSIONS:
                for (int i = 0; i < mView.getContainerLayout().getChildCount(); i++) {
                    if (mView.getContainerLayout().getChildAt(i) != null && mView.getContainerLayout().getChildAt(i).getTag() instanceof ViewModel) {
                        ViewModel viewModel = (ViewModel) mView.getContainerLayout().getChildAt(i).getTag();

                        // The same overall verdict is given to each model; a single denied
                        // permission makes every model receive permissionDenied.
                        if (UtilsPermissions.isAllPermissionsGranted(grantResults)) {
                            viewModel.permissionGranted(requestCode);
                        } else {
                            viewModel.permissionDenied(requestCode);
                        }
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public String getBelmedexEntity() {
        return "vcallsui";
    }
}

/*
 * Shows an audio player's controls (stop, pause and resume, a seek bar, elapsed and total time,
 * file name) and lets the user choose where sound goes: loudspeaker, earpiece, wired headset or
 * Bluetooth. Playback commands go through static calls on VCAudioPlayer, and routing goes through
 * AudioModeProvider. The chosen route is also saved in the current player's speaker flag, so
 * resuming can restore it. Player state arrives through onDataChange and is drawn by bind, and
 * updateAudioModeIcon re-reads the routing state after each change so the icons match it.
 */
package com.belmedex.client.views;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belmedex.client.AudioModeProvider;
import com.belmedex.client.R;
import com.belmedex.client.VEnvironment;
import com.belmedex.client.model.VAudioPlayer;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.core.VCAudioPlayer;

/**
 * Every view field is filled in onFinishInflate and stays null until then, so bind and
 * updateAudioModeIcon need the layout to be inflated first, and it must contain each id looked up
 * there.
 */
public class AudioPlayerView extends RelativeLayout implements VDataChangeListener {
    private ImageView mStop;
    private ImageView mPause;
    private ImageView mPlay;
    private ImageView mSpeaker;
    private ImageView mHeadPhone;
    private ImageView mAudioModeIcon;
    private TextView mCurrentDuration;
    private TextView mDuration;
    private SeekBar mDurationSlider;
    private TextView mFileName;
    private View mAudioModeBluetooth;
    private PopupMenu mAudioModeMenu;
    /**
     * Each menu choice sets the route, refreshes the icons, and copies the resulting speaker state
     * into the current player if there is one. Returning false reports the click as not consumed.
     */
    private PopupMenu.OnMenuItemClickListener mAudioModeMenuClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.audio_mode_speaker:
                    AudioModeProvider.setSpeakerOn(getContext(), true);
                    updateAudioModeIcon();
                    if (VCAudioPlayer.audioPlayer() != null) {
                        VCAudioPlayer.audioPlayer().speaker = true;
                    }
                    break;
                case R.id.audio_mode_earpiece:
                    AudioModeProvider.setSpeakerOn(getContext(), false);
                    updateAudioModeIcon();
                    if (VCAudioPlayer.audioPlayer() != null) {
                        VCAudioPlayer.audioPlayer().speaker = false;
                    }
                    break;
                // Bluetooth starts SCO instead of the loudspeaker and records speaker as false, so
                // resuming later does not turn the loudspeaker back on.
                case R.id.audio_mode_bluetooth:
                    AudioModeProvider.getInstance().startBluetoothSco(getContext());
                    updateAudioModeIcon();
                    if (VCAudioPlayer.audioPlayer() != null) {
                        VCAudioPlayer.audioPlayer().speaker = false;
                    }
                    break;
                // Acts the same as the earpiece choice; control then runs into default, which only
                // breaks.
                case R.id.audio_mode_wired_headset:
                    AudioModeProvider.setSpeakerOn(getContext(), false);
                    updateAudioModeIcon();
                    if (VCAudioPlayer.audioPlayer() != null) {
                        VCAudioPlayer.audioPlayer().speaker = false;
                    }
                default:
                    break;
            }
            return false;
        }
    };
    /**
     * Connecting a Bluetooth headset opens SCO and disconnecting closes it. Plugging in a wired
     * headset closes SCO and turns the loudspeaker off so sound reaches the headset. Every event
     * refreshes the icons.
     */
    private AudioModeProvider.OnHeadsetStateListener mOnHeadsetStateListener = new AudioModeProvider.OnHeadsetStateListener() {
        @Override
        public void onHeadsetConnected() {
            AudioModeProvider.getInstance().startBluetoothSco(getContext());
            updateAudioModeIcon();
        }

        @Override
        public void onHeadsetDisconnected() {
            AudioModeProvider.getInstance().stopBluetoothSco(getContext());
            updateAudioModeIcon();
        }

        @Override
        public void onWiredHeadsetPlugged() {
            AudioModeProvider.getInstance().stopBluetoothSco(getContext());
            AudioModeProvider.setSpeakerOn(getContext(), false);
            updateAudioModeIcon();
        }
        @Override
        public void onWiredHeadsetUnplugged() {
            updateAudioModeIcon();
        }
    };

    public AudioPlayerView(Context context) {
        super(context);
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In a layout editor preview this returns before touching views or the provider, so every
        // field stays null.
        if (isInEditMode()) return;

        mCurrentDuration = (TextView) findViewById(R.id.current_duration);
        mDuration = (TextView) findViewById(R.id.duration);
        mStop = (ImageView) findViewById(R.id.stop);
        mPlay = (ImageView) findViewById(R.id.resume_playing);
        mPause = (ImageView) findViewById(R.id.pause_playing);
        mAudioModeBluetooth = findViewById(R.id.audio_mode_bluetooth);
        // The Bluetooth button opens the routing menu. The menu is built once, anchored to this
        // button, and reused on later taps.
        mAudioModeBluetooth.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAudioModeMenu == null) {
                    mAudioModeMenu = new PopupMenu(getContext(), v);
                    mAudioModeMenu.getMenuInflater().inflate(R.menu.popup_audio_mode, mAudioModeMenu.getMenu());
                    mAudioModeMenu.setOnMenuItemClickListener(mAudioModeMenuClickListener);
                }
                MenuItem speaker = mAudioModeMenu.getMenu().findItem(R.id.audio_mode_speaker);
                MenuItem earpiece = mAudioModeMenu.getMenu().findItem(R.id.audio_mode_earpiece);
                MenuItem wired = mAudioModeMenu.getMenu().findItem(R.id.audio_mode_wired_headset);
                // The wired and Bluetooth entries are shown again on every open, so they match
                // what is connected at that moment. Speaker and earpiece keep the visibility the
                // menu resource gives them.
                wired.setVisible(AudioModeProvider.getInstance().isWiredHeadsetPlugged());
                MenuItem bluetoothHeadset = mAudioModeMenu.getMenu().findItem(R.id.audio_mode_bluetooth);
                bluetoothHeadset.setVisible(AudioModeProvider.getInstance().isHeadsetConnected());
                mAudioModeMenu.show();
            }
        });
        mAudioModeIcon = (ImageView) findViewById(R.id.audio_mode_icon);
        mSpeaker = (ImageView) findViewById(R.id.speaker);
        mHeadPhone = (ImageView) findViewById(R.id.speaker_muted);
        // Routing controls appear only on phones, tablets with an earpiece, or when a wired
        // headset is plugged in at inflation time. This check does not run again later.
        findViewById(R.id.speaker_layout).setVisibility(VEnvironment.isPhone() || VEnvironment.isTabletWithEarpiece() || AudioModeProvider.getInstance().isWiredHeadsetPlugged() ? View.VISIBLE : View.GONE);
        mDurationSlider = (SeekBar) findViewById(R.id.duration_slider);
        mFileName = (TextView) findViewById(R.id.filename);
        mStop.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                VCAudioPlayer.stop();
            }
        });
        mPlay.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                VCAudioPlayer.play();
            }
        });
        // Shows an empty state until the first bind: play is hidden and times read zero. The
        // speaker toggles are hidden until updateAudioModeIcon runs at the end of this method.
        mPlay.setVisibility(View.GONE);
        mSpeaker.setVisibility(View.GONE);
        mHeadPhone.setVisibility(View.GONE);
        mFileName.setText("");
        mDuration.setText("00:00");
        mCurrentDuration.setText("00:00");
        mDurationSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. Progress set by bind arrives with fromUser false,
                // so refreshing the slider never sends a seek back to the player.
                if (fromUser) VCAudioPlayer.seek(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Pausing turns the loudspeaker off but leaves the player's speaker flag unchanged, so the
        // resume handler can restore the route.
        mPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VCAudioPlayer.pause();
                AudioModeProvider.setSpeakerOn(getContext(), false);
            }
        });

        // Before resuming, this applies the route saved in the speaker flag. For example, a
        // loudspeaker choice made before pausing comes back after resume.
        mPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VCAudioPlayer.audioPlayer() != null) {
                    AudioModeProvider.setSpeakerOn(getContext(), VCAudioPlayer.audioPlayer().speaker);
                }
                VCAudioPlayer.resume();
            }
        });
        // mSpeaker is visible only while the loudspeaker is on, so tapping it switches to the
        // earpiece. The mHeadPhone handler below does the reverse.
        mSpeaker.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioModeProvider.setSpeakerOn(getContext(), false);
                updateAudioModeIcon();
                if (VCAudioPlayer.audioPlayer() != null) {
                    VCAudioPlayer.audioPlayer().speaker = false;
                }
            }
        });

        mHeadPhone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioModeProvider.setSpeakerOn(getContext(), true);
                updateAudioModeIcon();
                if (VCAudioPlayer.audioPlayer() != null) {
                    VCAudioPlayer.audioPlayer().speaker = true;
                }
            }
        });
        // Brings the icons in line with the current route before registering for headset events.
        updateAudioModeIcon();
        AudioModeProvider.getInstance().setOnHeadsetStateListener(mOnHeadsetStateListener);
    }

    /**
     * While a Bluetooth headset is connected, both toggles are hidden and the Bluetooth menu
     * button is shown. Otherwise exactly one toggle shows, matching the speakerphone state. For
     * the icon, speakerphone wins, then Bluetooth SCO, then headphone. For example, with the
     * speaker off and SCO on, the headphone image is set and then replaced by the Bluetooth one.
     */
    public void updateAudioModeIcon() {
        if (AudioModeProvider.getInstance().isHeadsetConnected()) {
            mSpeaker.setVisibility(View.GONE);
            mHeadPhone.setVisibility(View.GONE);
            mAudioModeBluetooth.setVisibility(VISIBLE);
        } else {
            mSpeaker.setVisibility(AudioModeProvider.isSpeakerphoneOn(getContext()) ? View.VISIBLE : View.GONE);
            mHeadPhone.setVisibility(AudioModeProvider.isSpeakerphoneOn(getContext()) ? View.GONE : View.VISIBLE);
            mAudioModeBluetooth.setVisibility(GONE);
        }
        if (AudioModeProvider.isSpeakerphoneOn(getContext())) {
            mAudioModeIcon.setImageResource(R.drawable.speaker_sound);
        } else {
            mAudioModeIcon.setImageResource(R.drawable.headphone_sound);
            if (AudioModeProvider.isBluetoothScoOn(getContext())) {
                mAudioModeIcon.setImageResource(R.drawable.vector_ic_bluetooth_black_24dp);
            }
        }
    }

    /**
     * Only VAudioPlayer data is drawn. Any other object, and null, is ignored and leaves the
     * current display unchanged.
     */
    public void onDataChange(final Object data) {
        if (data instanceof VAudioPlayer) {
            bind((VAudioPlayer) data);
        }
    }

    /**
     * The slider shares the unit of the displayed times, with max set to file_duration and
     * progress to duration. With 30 of 120, the thumb sits a quarter of the way along. Play and
     * pause alternate: a paused player shows play, otherwise pause is shown. Null input leaves the
     * previous values in place.
     */
    public void bind(VAudioPlayer audio_player) {
        if (audio_player != null) {
            mDuration.setText(Utils.secondsToStr(audio_player.file_duration));
            mCurrentDuration.setText(Utils.secondsToStr(audio_player.duration));
            mDurationSlider.setMax(audio_player.file_duration);
            mDurationSlider.setProgress(audio_player.duration);
            mFileName.setText(audio_player.file_name);
            mPlay.setVisibility(audio_player.paused ? View.VISIBLE : View.GONE);
            mPause.setVisibility(audio_player.paused ? View.GONE : View.VISIBLE);
            updateAudioModeIcon();
            // stopPlaying clears the listener, so a playback shown again registers it again.
            AudioModeProvider.getInstance().setOnHeadsetStateListener(mOnHeadsetStateListener);
        }
    }

    /**
     * The speaker flag is cleared before stopping, then the route is reset to the earpiece and SCO
     * is closed. Removing the headset listener last means later headset events no longer change
     * the route or touch this view.
     */
    public void stopPlaying() {
        if (VCAudioPlayer.audioPlayer() != null) {
            VCAudioPlayer.audioPlayer().speaker = false;
        }
        VCAudioPlayer.stop();
        AudioModeProvider.setSpeakerOn(getContext(), false);
        AudioModeProvider.getInstance().stopBluetoothSco(getContext());
        AudioModeProvider.getInstance().setOnHeadsetStateListener(null);
    }
}

/*
 * Plays and stops named sounds and vibration when sound notification commands arrive from the
 * command dispatcher, and turns the speakerphone off when a calls change leaves no calls. init
 * registers the controller and fills mSounds with one entry per raw resource, keyed by resource
 * entry name. dispatchCommand strips the file extension and looks up the entry. A play request
 * either counts a repeat or checks the gates and starts playback. A stop request decrements the
 * count and only really stops on the last one. canPlay, canVibrate and play share the
 * do-not-disturb, call-state and user-setting checks, complete resets per-sound state on finish,
 * error or stop, and deInit removes both registrations.
 */
package com.belmedex.client;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.Logger;
import com.belmedex.client.utils.core.VCCalls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class NotificationSoundController implements CommandSubscriber, VDataChangeListener {

    private final static String TAG = "SOUNDCONTROLLER";
    /**
     * Milliseconds. A play request arriving this soon after the sound last completed is dropped
     * and also restarts the timer, so requests 100 ms apart never start playback until a 300 ms
     * gap occurs.
     */
    private final static int INTERVAL_BETWEEN_RETRIES = 300;

    /**
     * Keyed by resource entry name, which must equal the command filename without its extension;
     * filled in init.
     */
    private HashMap<String, SoundNotification> mSounds = new HashMap<>();

	private Context mContext;
	private SettingsNotifications mSettings;

	private boolean mSpeakerOn;
	
	/**
	 * Tracks whether a looping vibration is running and for which sound, so that only that sound's
	 * stop command cancels it.
	 */
	private static class VSoundVibrator {
		public enum VSoundVibratorMode {NONE, ONCE, REPEAT}
		
		private boolean mRepeating;
		private String mRepeatingSound;
		
		/**
		 * Vibrator patterns alternate off and on durations in ms, starting with a delay: no delay,
		 * buzz 350, pause 100, buzz 350. Repeat index -1 plays it once.
		 */
		private static long[] ONCE_PATTERN = new long[] { 0, 350, 100, 350};
		/**
		 * No delay, then buzz 1 s and pause 1 s; with repeat index 0 it loops from the start until
		 * cancel is called.
		 */
		private static long[] REPEAT_PATTERN = new long[] { 0, 1000, 1000};
		
		public VSoundVibrator() {}
		
		public boolean isRepeating() {
			return mRepeating;
		}
		
		public String getRepeatingSound() {
			return mRepeatingSound;
		}
		
		/**
		 * NONE does nothing, and a silent ringer suppresses all vibration. A ONCE request is
		 * skipped while a repeating vibration runs, so it cannot replace the loop. REPEAT always
		 * starts the loop and records the sound that owns it.
		 */
		public void vibrate(Context ctx, VSoundVibratorMode vibrateMode, String soundName) {
			if (vibrateMode == VSoundVibratorMode.NONE) {
				return;
			}
			Vibrator vibrator = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
			AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE); 
			
	    	boolean canVibrate = audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
	    	if (canVibrate) {
	    		if (vibrateMode == VSoundVibratorMode.ONCE && !mRepeating) {
	    			vibrator.vibrate(ONCE_PATTERN, -1);
	    		} else if (vibrateMode == VSoundVibratorMode.REPEAT) {
	    			vibrator.vibrate(REPEAT_PATTERN, 0);
	        		
	        		mRepeating = true;
	        		mRepeatingSound = soundName;
	    		}
	    	}
	    }
		
	    /**
	     * Stops any vibration through the system service and clears the repeat flag and the
	     * recorded sound, so no later stop command matches it.
	     */
	    public void cancel(Context ctx) {
	    	Vibrator vibrator = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
	    	if (vibrator != null) {
	    		vibrator.cancel();
	    	}
    		mRepeating = false;
    		mRepeatingSound = "";
		}
	}
	
	/**
	 * Mutable per-sound state. playCount counts overlapping play requests, mediaPlayer is the
	 * active player, lastPlayingTime is the last completion or dropped request, and once picks
	 * single play over looping.
	 */
	private class SoundNotification {
		public String soundName;
		public int resId;
		public int streamType;
		public long lastPlayingTime;
		public boolean once;
    	public MediaPlayer mediaPlayer;
    	public int playCount;
    	public boolean vibrating;
    	public boolean isOutgoingNotification;

		public SoundNotification(String name, int resId, int stream, boolean vibrating, boolean isOutgoing) {
			soundName = name;
			this.resId = resId;
			streamType = stream;
			this.vibrating = vibrating;
			isOutgoingNotification = isOutgoing;
		}
		
		/**
		 * Needs both a positive count and a player. After a failed start, complete leaves count 0
		 * and player null, so the sound counts as idle.
		 */
		public boolean isPlaying() {
			return playCount > 0 && mediaPlayer != null;
		}
	}

	private VSoundVibrator mVibrator = new VSoundVibrator();
	/**
	 * Names that may still play or vibrate while calls exist or the audio mode is in-call.
	 */
	private static final ArrayList<String> CALL_SOUNDS;
	
	/**
	 * canPlay and canVibrate reject these names; on API 26 (O) and later, three message sounds are
	 * added.
	 */
	private static final ArrayList<String> SOUNDS_TO_IGNORE;
	
	static {
		CALL_SOUNDS = new ArrayList<>();
		CALL_SOUNDS.add("incoming_call");
		CALL_SOUNDS.add("outgoing_call");
		CALL_SOUNDS.add("hold");
		CALL_SOUNDS.add("start_conversation");
		CALL_SOUNDS.add("end_conversation");
		CALL_SOUNDS.add("mediacall_busy");
		CALL_SOUNDS.add("hold_mono");
		
		SOUNDS_TO_IGNORE = new ArrayList<>();
		SOUNDS_TO_IGNORE.add("welcome");
		SOUNDS_TO_IGNORE.add("shutdown");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SOUNDS_TO_IGNORE.add("incoming_message");
            SOUNDS_TO_IGNORE.add("time_came");
            SOUNDS_TO_IGNORE.add("send_complete");
        }
	}
	
	public NotificationSoundController(Context context) {
		mContext = context;
		mSettings = new SettingsNotifications(mContext);
		init();
	}
	
    /**
     * The settings hold an epoch-ms deadline, with 0 meaning none. While more than a second
     * remains this returns true; otherwise it clears the deadline. Example: deadline now+500 gets
     * cleared and returns false, while now+5000 returns true.
     */
    private boolean dontInterrupt() {
    	if (mSettings != null) {
    		Date now = new Date();
			if (mSettings.getDontInterruptUntil() > 0) {
				if (mSettings.getDontInterruptUntil() - now.getTime() < 1000) {
					//times up
					mSettings.setDontInterruptUntil(0l);
				} else {
					return true;
				}
			}
    	}
    	return false;
    }

	/**
	 * Checks run in order: do-not-disturb, ringer vibrate or normal (in-call mode allows only call
	 * sounds), ignored names, active calls limited to call sounds, the sound's own flag, then
	 * global and per-stream vibrate settings. Other streams fall through to false, so
	 * record_started never vibrates despite its flag.
	 */
	private boolean canVibrate(SoundNotification sound) {
		if (dontInterrupt()) {
			return false;
		}

		// Without an AudioManager, the ringer and mode checks are skipped and vibration stays
		// allowed.
		boolean canVibrate = true;

		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE); 
		if (audioManager != null) {
	    	canVibrate = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
	    			|| audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
	    		&& (audioManager.getMode() != AudioManager.MODE_IN_CALL 
	    			|| CALL_SOUNDS.contains(sound.soundName));
		}
	    if (!canVibrate) {
			return false;
		}
		
		if (SOUNDS_TO_IGNORE.contains(sound.soundName)) {
			return false;
		}
		
		if (VCCalls.getCallsCount() != 0 && !CALL_SOUNDS.contains(sound.soundName)) {
			return false;
		}
		
		if (!sound.vibrating) {
			return false;
		}

		if (mSettings != null && mSettings.isVibrateEnabled()) {
			if (sound.streamType == AudioManager.STREAM_NOTIFICATION) {
				return mSettings.isNotificationsVibrateEnabled();
			} else if (sound.streamType == AudioManager.STREAM_RING) {
				return mSettings.isCallsVibrateEnabled();
			}
		}
		
    	return false;
	}
	
	/**
	 * Voice-call stream sounds skip every check, including do-not-disturb and settings. Other
	 * sounds need sound enabled plus the per-stream setting, and notification sounds pick the
	 * outgoing or incoming setting.
	 */
	private boolean canPlay(SoundNotification sound) {
        if (sound.streamType == AudioManager.STREAM_VOICE_CALL) {
		    return true;
        }

		if(dontInterrupt()) {
			return false;
		}

		if (SOUNDS_TO_IGNORE.contains(sound.soundName)) {
			return false;
		}

		if (VCCalls.getCallsCount() != 0 && !CALL_SOUNDS.contains(sound.soundName)) {
			return false;
		}
		
		if (mSettings != null && mSettings.isSoundEnabled()) {
			if (sound.streamType == AudioManager.STREAM_NOTIFICATION) {
				return (sound.isOutgoingNotification) ? mSettings.isNotificationsOutgoingSoundEnabled() :
					mSettings.isNotificationsSoundEnabled();
			} else if (sound.streamType == AudioManager.STREAM_RING) {
				return mSettings.isCallsSoundEnabled();
			}
		}
		
		return false;
	}
	
	public void dispatchCommand(Command.CommandBase command) {
		Command.VSoundNotificationCommand snCommand = (Command.VSoundNotificationCommand)command;
		
		// The filename must contain a dot, or substring throws; "incoming_call.wav" becomes key
		// "incoming_call". Unknown keys are ignored.
		String soundFilename = snCommand.filename.substring(0, snCommand.filename.lastIndexOf('.'));
		SoundNotification sn = mSounds.get(soundFilename); 
		
		if (sn != null) { 
			if (snCommand.commandId == Command.CommandId.ciPlay) {
				// A play for an already playing sound only bumps playCount, so n plays need n
				// stops before it really stops.
				if (sn.isPlaying()) {
					sn.playCount++;
				} else {
					if (System.currentTimeMillis() - sn.lastPlayingTime < INTERVAL_BETWEEN_RETRIES) {
						sn.lastPlayingTime = System.currentTimeMillis();
						return;
					}
					// Vibration is decided apart from canPlay, so a sound can vibrate while its
					// audio is suppressed, or the reverse.
					if (sn.vibrating && (snCommand.can_vibrate) && canVibrate(sn)) {
						VSoundVibrator.VSoundVibratorMode vibrateMode = snCommand.play_once
								? VSoundVibrator.VSoundVibratorMode.ONCE
								: VSoundVibrator.VSoundVibratorMode.REPEAT;
						mVibrator.vibrate(mContext, vibrateMode, sn.soundName);
					}
					
					// Set before play, because all three player paths read once to choose looping.
					sn.once = snCommand.play_once;
					play(sn);
				}
			} else {
				// Any command other than ciPlay acts as a stop. Only the last outstanding stop
				// (count 1 or 0) stops the sound, and stopping an idle sound still stamps
				// lastPlayingTime, so a play within 300 ms is dropped.
				if (sn.playCount > 1) {
					sn.playCount--;
				} else {
					if (sn.vibrating) {
						// Only a repeating vibration owned by this sound is cancelled; a ONCE
						// pattern ends by itself.
						if (sn.soundName.equals(mVibrator.getRepeatingSound())) {
							mVibrator.cancel(mContext);
						}
					}

					stop(sn);
				}
			}
		}
	}
	
	/**
	 * On a calls change with no calls left, the speakerphone is switched off; any exception, such
	 * as a missing audio service, is caught and printed.
	 */
	public void onDataChange(Object object) {
		if (object instanceof VCalls) {
			try {
				if (VEnvironment.isDebuggable())
					Log.d(TAG, "audioManager.setMode to " + (VCCalls.isActiveCallExists() ?
	                        AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL));
				AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	            if (VCCalls.getCallsCount() == 0) audioManager.setSpeakerphoneOn(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Beyond canPlay, audio needs ringer mode normal, so vibrate and silent modes stay quiet.
	 * Incoming notifications with the system-sound setting use the chosen system sound,
	 * ring-stream sounds with their setting use the system ringtone, and everything else plays the
	 * bundled raw resource.
	 */
	private void play(final SoundNotification sn) {
		if (!canPlay(sn)) {
			return;
		}
		boolean canPlayHere = true;
		
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE); 
		if (audioManager != null) {
	    	canPlayHere = audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
	    		&& (audioManager.getMode() != AudioManager.MODE_IN_CALL 
	    			|| CALL_SOUNDS.contains(sn.soundName));
		}
	    if (!canPlayHere) {
			return;
		}
		
		if (sn.streamType == AudioManager.STREAM_NOTIFICATION && mSettings.isNotificationsSystemSoundEnabled() && !sn.isOutgoingNotification) {
			playSystemNotification(sn);
		} else if (sn.streamType == AudioManager.STREAM_RING && mSettings.isCallsSystemSoundEnabled()) {
			playSystemRingtone(sn);
		} else {
			MediaPlayer mediaPlayer = null;
			try {
				mediaPlayer = new MediaPlayer();
				try {
					// If setting the stream fails, the error is printed and playback goes on.
					mediaPlayer.setAudioStreamType(sn.streamType);
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				setVolume(mediaPlayer, sn);
				
				mediaPlayer.setDataSource(mContext, Uri.parse("android.resource://com.belmedex.client/" + sn.resId));
				// Resets state and releases the player on natural end; a looping player never
				// completes, so only stop releases it.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						complete(sn);
						if (mp != null) {
							mp.release();
						}
					}
				});
				// Count and player are stored before prepare, so if prepare or start throws,
				// complete in the catch resets both.
				++sn.playCount;
				
		    	sn.mediaPlayer = mediaPlayer;
		    	Logger.debug(TAG, "play start " + sn.soundName + "; looping - " + !sn.once);
		    	mediaPlayer.prepare();
		    	mediaPlayer.start();
		    	mediaPlayer.setLooping(!sn.once);
			} catch(Exception e) {
				Logger.error(TAG, "playing error", e);
				complete(sn);
				try {
					if (null != mediaPlayer)
						mediaPlayer.release();
				} catch(Exception e2) {}
			}
		}
	}

	/**
	 * The user-chosen URI from settings wins; null or empty falls back to the device default
	 * notification sound. On failure, state is reset and the player released.
	 */
	private void playSystemNotification(final SoundNotification sound) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);	
			Uri uri = mSettings.getNotificationsSystemSoundUri() != null
				&& !mSettings.getNotificationsSystemSoundUri().isEmpty() ? 
					Uri.parse(mSettings.getNotificationsSystemSoundUri())
					: null;
				if (uri == null) {
					uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
				}
			
			mediaPlayer.setDataSource(mContext, uri);
			mediaPlayer.prepare();
			setVolume(mediaPlayer, sound);
	    	mediaPlayer.setLooping(!sound.once);
	    	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					complete(sound);
					if (mp != null) {
						mp.release();
					}
				}
			}); 
	    	++sound.playCount;
		    sound.mediaPlayer = mediaPlayer;
		    	
		    Logger.debug(TAG, "start " + sound.soundName + "; looping - " + !sound.once);
		    mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			complete(sound);
			mediaPlayer.release();
			if (VEnvironment.isDebuggable()) {
				Log.d(TAG, "trying to play " + mSettings.getNotificationsSystemSoundUri());
			}
		}
	}
	
	/**
	 * Same flow as playSystemNotification, using the calls sound URI and the default ringtone.
	 */
	private void playSystemRingtone(final SoundNotification sound) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);	
			Uri uri = mSettings.getCallsSystemSoundUri() != null
				&& !mSettings.getCallsSystemSoundUri().isEmpty() ? 
					Uri.parse(mSettings.getCallsSystemSoundUri())
					: null;
			if (uri == null) {
				uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
			}
				
			mediaPlayer.setDataSource(mContext, uri);
			mediaPlayer.prepare();
			setVolume(mediaPlayer, sound);
	    	mediaPlayer.setLooping(!sound.once);
	    	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					complete(sound);
					if (mp != null) {
						mp.release();
					}
				}
			}); 
	    	++sound.playCount;
		    sound.mediaPlayer = mediaPlayer;
		    	
		    Logger.debug(TAG, "start " + sound.soundName + "; looping - " + !sound.once);
		    mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			complete(sound);
			mediaPlayer.release();
		}
	}

	/**
	 * Settings store a percentage. Below 100 it scales both channels, so 40 becomes 0.4f; 100 or
	 * more leaves the player at its default, and other streams are untouched.
	 */
	private void setVolume(MediaPlayer mediaPlayer, SoundNotification sn) {
		if (mediaPlayer != null && sn != null && mSettings != null) {
			if (sn.streamType == AudioManager.STREAM_NOTIFICATION) {
				if (mSettings.getNotificationsVolume() < 100) {
					float volume = mSettings.getNotificationsVolume() / 100.f;
					if (VEnvironment.isDebuggable()) {
						Log.d(TAG, "setVolume to " + volume);
					}
					mediaPlayer.setVolume(volume, volume);
				}
			} else if (sn.streamType == AudioManager.STREAM_RING) {
				if (mSettings.getCallsVolume() < 100) {
					float volume = mSettings.getCallsVolume() / 100.f;
					mediaPlayer.setVolume(volume, volume);
				}
			}
		}
	}

	/**
	 * Releases any player, then complete clears the count and player and stamps lastPlayingTime.
	 */
	private void stop(SoundNotification sn) {
		Logger.debug(TAG, "stop " + sn.soundName);
		
			if (sn.mediaPlayer != null) {
				sn.mediaPlayer.stop();
                sn.mediaPlayer.release();
			}
			complete(sn);
	}
	
	/**
	 * Shared by natural completion, errors and stop; the timestamp feeds the retry interval in
	 * dispatchCommand.
	 */
	private void complete(SoundNotification sn) {
		Logger.debug(TAG, "complete " + sn.soundName);
    	
		sn.playCount = 0;
    	sn.mediaPlayer = null;
    	sn.lastPlayingTime = System.currentTimeMillis();
	}

	/**
	 * The key is the resource entry name, so R.raw.hold maps to "hold", matching CALL_SOUNDS. A
	 * later put with the same name replaces the entry.
	 */
	private void putSound(int resId, int streamType, boolean vibrating, boolean isOutgoing) {
		String name = mContext.getResources().getResourceEntryName(resId);
		mSounds.put(name, new SoundNotification(name, resId, streamType, vibrating, isOutgoing));
	}
	
	public void init() {
		CommandDispatcher.getInstance().subscribe(Command.VSoundNotificationCommand.class, this);
		
		VDataStore.getInstance().setOnDataCacheListener(this);

		// Arguments are stream, vibrating flag and outgoing flag. Outgoing sounds follow the
		// outgoing sound setting and never use the system notification sound.
		putSound(R.raw.send_complete, AudioManager.STREAM_NOTIFICATION, false, true);
		putSound(R.raw.send_message, AudioManager.STREAM_NOTIFICATION, false, true);
		
		putSound(R.raw.incoming_message, AudioManager.STREAM_NOTIFICATION, true, false);
		putSound(R.raw.time_came, AudioManager.STREAM_NOTIFICATION, true, false);
		
		putSound(R.raw.advance_notice, AudioManager.STREAM_NOTIFICATION, false, false);
		putSound(R.raw.authorization_request, AudioManager.STREAM_NOTIFICATION, true, false);
		putSound(R.raw.challenge_complete, AudioManager.STREAM_NOTIFICATION, false, false);
		putSound(R.raw.confirm_authorization, AudioManager.STREAM_NOTIFICATION, false, false);
		putSound(R.raw.error, AudioManager.STREAM_NOTIFICATION, false, false);
		putSound(R.raw.file_request, AudioManager.STREAM_NOTIFICATION, true, false);
		putSound(R.raw.filetransfer_error, AudioManager.STREAM_NOTIFICATION, false, false);
		putSound(R.raw.info_message, AudioManager.STREAM_NOTIFICATION, false, false);
		putSound(R.raw.new_challenge, AudioManager.STREAM_NOTIFICATION, true, false);
		putSound(R.raw.question_answer, AudioManager.STREAM_NOTIFICATION, true, false);
		putSound(R.raw.question_message, AudioManager.STREAM_NOTIFICATION, true, false);
		putSound(R.raw.shutdown, AudioManager.STREAM_NOTIFICATION, false, false);
		putSound(R.raw.silence, AudioManager.STREAM_NOTIFICATION, false, false);
		putSound(R.raw.take_complete, AudioManager.STREAM_NOTIFICATION, false, false);
		putSound(R.raw.welcome, AudioManager.STREAM_NOTIFICATION, false, false);

		// Only incoming_call uses the ring stream, so it alone follows the calls sound, ringtone
		// and vibrate settings; voice-call entries always pass canPlay.
		putSound(R.raw.incoming_call, AudioManager.STREAM_RING, true, false);
		putSound(R.raw.outgoing_call, AudioManager.STREAM_VOICE_CALL, false, false);
		putSound(R.raw.hold, AudioManager.STREAM_VOICE_CALL, false, false);
        putSound(R.raw.hold_mono, AudioManager.STREAM_VOICE_CALL, false, false);
        putSound(R.raw.mediacall_busy, AudioManager.STREAM_VOICE_CALL, false, false);
		putSound(R.raw.start_conversation, AudioManager.STREAM_VOICE_CALL, false, false);
		putSound(R.raw.end_conversation, AudioManager.STREAM_VOICE_CALL, false, false);
		
		putSound(R.raw.record_started, AudioManager.STREAM_VOICE_CALL, true, false);
		putSound(R.raw.record_finished, AudioManager.STREAM_VOICE_CALL, false, false);
	}
	
	public void deInit() {
		CommandDispatcher.getInstance().unsubscribe(Command.VSoundNotificationCommand.class, this);
		VDataStore.getInstance().removeOnDataCacheListener(this);
	}

	/**
	 * When the requested state differs from the current one, every playing sound is restarted via
	 * stop and play. That resets playCount to 1 and skips vibration and the retry check.
	 */
	private void setSpeaker(boolean on) {
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		if (on != audioManager.isSpeakerphoneOn()) {
			mSpeakerOn = on;

			for(SoundNotification sn : mSounds.values()) {
				if (sn.isPlaying()) {
					stop(sn);
					play(sn);
				}
			}
		}
	}
}

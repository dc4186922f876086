/*
 * Tracks whether a wired or Bluetooth headset is attached and routes call audio between speaker,
 * wired headset and Bluetooth SCO. A BroadcastReceiver singleton: init seeds the Bluetooth flag
 * with a one-off headset-profile query, then onReceive updates both flags from ACL
 * connect/disconnect and headset-plug broadcasts and notifies a weakly held listener.
 * routeToSpeaker reads those flags to choose an output, and the speaker helpers also tell VCCalls
 * the output changed.
 */
package com.belmedex.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.belmedex.client.utils.core.VCCalls;

import java.lang.ref.WeakReference;

public class AudioModeProvider extends BroadcastReceiver {
	
	private final static String LOG_TAG = "AudioModeProvider";
	/**
	 * Created lazily without synchronization; the Handler made in the constructor binds to the
	 * looper of the thread that first calls getInstance.
	 */
	private static AudioModeProvider sInstance;

	/**
	 * Changed only by ACTION_HEADSET_PLUG broadcasts; false until the first one arrives.
	 */
	private boolean mIsWiredHeadsetPlugged;
	/**
	 * Set by the profile query in init and by ACL broadcasts; read by routeToSpeaker.
	 */
	private boolean mIsHeadsetConnected;

	private Handler mHandler;

	public interface OnHeadsetStateListener {
		void onWiredHeadsetUnplugged();
		void onWiredHeadsetPlugged();
		void onHeadsetConnected();
		void onHeadsetDisconnected();
	}

	/**
	 * Weak so a registered listener can still be collected; every notification checks get() for
	 * null.
	 */
	private WeakReference<OnHeadsetStateListener> mListener;

	private AudioModeProvider() {
		mIsWiredHeadsetPlugged = false;
		mIsHeadsetConnected = false;
		mHandler = new Handler();
	}

	public static AudioModeProvider getInstance() {
		if (sInstance == null) {
			sInstance = new AudioModeProvider();
		}
		return sInstance;
	}

	public void init(final Context context) {
		// Cancels a pending delayed connect notice before re-seeding; the wired flag keeps its
		// value.
		deinit();

		mIsHeadsetConnected = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						if (profile == BluetoothProfile.HEADSET) {
							BluetoothHeadset headset = (BluetoothHeadset) proxy;
							// The proxy arrives asynchronously, so the flag may turn true some
							// time after init returns; the proxy is closed after this scan,
							// leaving later changes to onReceive.
							for (BluetoothDevice device : headset.getConnectedDevices()) {
								if (isHeadset(device)) {
									mIsHeadsetConnected = true;
									break;
								}
							}
							BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
							if (adapter != null) {
								adapter.closeProfileProxy(BluetoothProfile.HEADSET,
										headset);
							}
						}
					}
				}

				@Override
				public void onServiceDisconnected(int profile) {

				}
			};
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				try {
					// Errors from getProfileProxy are swallowed; the flag then stays false until
					// an ACL broadcast.
					adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
				} catch (Exception ignored) {
				}
			}
		}
	}

	public void deinit() {
		mHandler.removeCallbacks(mRunnable);
	}

	/**
	 * Posted 3 seconds after an ACL connect; a disconnect cancels it and each new connect restarts
	 * the delay, so a burst of connects yields one callback 3 seconds after the last.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if (mListener != null && mListener.get() != null) {
				mListener.get().onHeadsetConnected();
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				BluetoothDevice headset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// ACL events for devices isHeadset rejects leave the Bluetooth flag untouched.
				if (isHeadset(headset)) {
					if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
						mIsHeadsetConnected = true;
						mHandler.removeCallbacks(mRunnable);
						// notify the listener after a 3 second delay
						mHandler.postDelayed(mRunnable, 3000);
					}
					if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
						mIsHeadsetConnected = false;
						mHandler.removeCallbacks(mRunnable);

						// On disconnect SCO stops and the listener is told at once, unlike the
						// delayed connect notice.
						stopBluetoothSco(context);

						if (mListener != null && mListener.get() != null) {
							mListener.get().onHeadsetDisconnected();
						}
					}
				}
			}
		}

		if (action.equals(AudioManager.ACTION_HEADSET_PLUG)) {
			// A "state" of 1 means plugged; a missing extra reads as 0, i.e. unplugged.
			mIsWiredHeadsetPlugged = intent.getIntExtra("state", 0) == 1;
			if (mListener != null && mListener.get() != null) {
				if (mIsWiredHeadsetPlugged) {
					mListener.get().onWiredHeadsetPlugged();
				} else {
					mListener.get().onWiredHeadsetUnplugged();
				}
			}

			// Plugging a wired headset during an active call turns the speaker off so audio moves
			// to the headset.
			if (mIsWiredHeadsetPlugged) {
				if (VCCalls.isActiveCallExists()) {
					getInstance().setSpeakerEnabled(context, false);
				}
			}
		}
	}

	public static void setSpeakerOn(Context c, boolean on) {
		if (VEnvironment.isDebuggable()) {
			Log.d(LOG_TAG, "setSpeakerOn to " + on);
		}
		Object audioManager = c.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) {
			return;
		}

		((AudioManager) audioManager).setSpeakerphoneOn(on);
	}

	public static boolean isSpeakerphoneOn(Context c) {
		Object audioManager = c.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) {
			return false;
		}

		return ((AudioManager) audioManager).isSpeakerphoneOn();
	}

	public static boolean isBluetoothScoOn(Context c) {
		Object audioManager = c.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			return ((AudioManager) audioManager).isBluetoothScoOn();
		}
		return false;
	}

	/**
	 * Keeps the system speakerphone and the VCCalls output in step; routeToSpeaker and the
	 * wired-plug path call this rather than setSpeakerOn alone.
	 */
	public void setSpeakerEnabled(Context c, boolean enable) {
		setSpeakerOn(c, enable);
		VCCalls.changeOutput(enable);
	}

	public void startBluetoothSco(Context c) {
		// VCCalls is moved off the speaker output before SCO starts.
		VCCalls.changeOutput(false);
		AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setBluetoothScoOn(true);
		audioManager.startBluetoothSco();
	}

	public void stopBluetoothSco(Context c) {
		AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();
	}

	public void setOnHeadsetStateListener(OnHeadsetStateListener listener) {
		mListener = new WeakReference<>(listener);
	}

	public boolean isWiredHeadsetPlugged() {
		return mIsWiredHeadsetPlugged;
	}

	public boolean isHeadsetConnected() {
		return mIsHeadsetConnected;
	}

	/**
	 * A device counts as a headset if its class offers both render and audio services, or else is
	 * a wearable headset, hands-free or car-audio device; a null device or class gives false.
	 */
	private boolean isHeadset(BluetoothDevice device) {
		if (device != null) {
			if (device.getBluetoothClass() != null) {
				if (device.getBluetoothClass().hasService(BluetoothClass.Service.RENDER)
						&& device.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO)) {
					return true;
				}
				int deviceClass = device.getBluetoothClass().getDeviceClass();
				return deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
						|| deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
						|| deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO;
			}
		}
		return false;
	}

	public void routeToSpeaker(Context context, boolean isSpeakerOn) {
		// When the speakerphone is already on nothing changes; otherwise wired headset wins
		// (speaker off), then Bluetooth (SCO), then the requested isSpeakerOn. Example: no wired
		// headset, Bluetooth connected, isSpeakerOn true, so SCO starts and the speaker request is
		// ignored.
		boolean partnersSpeakerState = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
		if (!partnersSpeakerState) {
			if (getInstance().isWiredHeadsetPlugged()) {
				setSpeakerEnabled(context, false);
			} else {
				if (getInstance().isHeadsetConnected()) {
					startBluetoothSco(context);
				} else {
					setSpeakerEnabled(context, isSpeakerOn);
				}
			}
		}
	}

	public void callsFinished(Context context) {
		stopBluetoothSco(context);
	}

	public void audioPlayerFinished(Context context) {
		stopBluetoothSco(context);
	}

	/**
	 * True on phones, on tablets with an earpiece, or while a wired headset is plugged.
	 */
	public static boolean isEarpieceExists() {
		return VEnvironment.isPhone() || VEnvironment.isTabletWithEarpiece()
				|| getInstance().isWiredHeadsetPlugged();
	}
}

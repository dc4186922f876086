/*
 * Ties the proximity sensor to call state through one shared instance. setUp builds it and
 * subscribes it to VDataStore changes. A change sent by a VCalls object, or a check scheduled five
 * seconds ahead, re-reads VCCalls.getCallsCount and switches everything off once it reaches zero.
 * The inner VProximityScreenWakeLock listens to the proximity sensor and holds a wake lock while
 * something is near. The static enable, disable and updateState calls turn that listening on or
 * off, the last according to the audio route.
 */
package com.belmedex.client;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.belmedex.client.model.VCalls;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.utils.Logger;
import com.belmedex.client.utils.core.VCCalls;

import java.lang.ref.WeakReference;

public class ProximitySensorManager implements VDataChangeListener {
    private static final String LOG_TAG = ProximitySensorManager.class.getSimpleName();
    private static final boolean D = false;

    private static ProximitySensorManager sInstance;

    /**
     * Delay in milliseconds between call-count checks: 5 * 1000 gives 5000, so while calls exist
     * the count is re-read every five seconds.
     */
    private static int CALLS_CHECKS_IN = 5 * 1000;
    private Context mContext;
    private VProximityScreenWakeLock mProximityScreenWakeLock;
    private static String TAG = "Proximity";
    private static String DEFAULT_TAG = "VCallsScreenWakeLock" + ProximitySensorManager.class.getCanonicalName().hashCode();
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * instance, which is the thread calling setUp.
     */
    private Handler mHandler = new Handler();
    /**
     * Held weakly so the shared instance does not keep the window alive; each use re-reads get()
     * and skips the flag changes once the window is gone.
     */
    private WeakReference<Window> mWindow;

    private ProximitySensorManager(Context context) {
        mContext = context;
        mProximityScreenWakeLock = new VProximityScreenWakeLock(context, "proximity_manager");
    }

    private void setupPrivate() {
        VDataStore.getInstance().setOnDataCacheListener(this);
    }

    private void cleanUpPrivate() {
        stopCallsChecks();
        VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            checkCalls();
        }
    };

    private void startCallsChecks() {
        // Cancelling first keeps at most one check pending, however often checks are started.
        stopCallsChecks();
        mHandler.postDelayed(mRunnable, CALLS_CHECKS_IN);
    }

    private void stopCallsChecks() {
        mHandler.removeCallbacks(mRunnable);
    }


    public static void setUp(Context context) {
        // A repeated setUp tears the old instance down first, so its listener registration,
        // pending check and sensor listening do not outlive it.
        if (sInstance != null) {
            cleanUp();
        }

        sInstance = new ProximitySensorManager(context);
        sInstance.setupPrivate();
    }

    public static void cleanUp() {
        // Turns sensor listening off, drops the lock's context, cancels the pending check and
        // unregisters from VDataStore; sInstance keeps pointing at the same instance.
        if (getInstance() != null) {
            if (getInstance().mProximityScreenWakeLock != null) {
                getInstance().mProximityScreenWakeLock.disable();
                getInstance().mProximityScreenWakeLock.destroy();
            }
            getInstance().cleanUpPrivate();
        }
    }

    public static ProximitySensorManager getInstance() {
        return sInstance;
    }

    public static void enable() {
        // Sensor listening starts only when a call exists, but the periodic check is scheduled
        // either way, so a later check that finds zero calls calls disable.
        if (VCCalls.getCallsCount() != 0) {
            if (getInstance() != null && getInstance().mProximityScreenWakeLock != null) {
                getInstance().mProximityScreenWakeLock.enable();
            }
        }

        getInstance().startCallsChecks();
    }

    public static void disable() {
        if (getInstance() != null) {
            if (getInstance().mProximityScreenWakeLock != null) {
                getInstance().mProximityScreenWakeLock.disable();
            }
            getInstance().stopCallsChecks();
        }
    }

    public static void setWindow(Window window) {
        if (getInstance() != null) {
            getInstance().mWindow = new WeakReference<Window>(window);
        }
    }

    public static void updateState() {
        // Disabling first puts the listener and window flags in a known off state before the audio
        // route decides whether to re-enable them.
        if (getInstance() != null && getInstance().mContext != null && getInstance().mProximityScreenWakeLock != null) {
            getInstance().mProximityScreenWakeLock.disable();
            // A route away from the earpiece keeps listening off: speakerphone on, Bluetooth SCO
            // on, or a wired headset with speakerphone off. Example: speaker off, no SCO and no
            // headset make the condition false, so the else branch enables listening.
            if (AudioModeProvider.isSpeakerphoneOn(getInstance().mContext) || AudioModeProvider.isBluetoothScoOn(getInstance().mContext)
                    || (!AudioModeProvider.isSpeakerphoneOn(getInstance().mContext) && AudioModeProvider.getInstance().isWiredHeadsetPlugged()))
            {
                getInstance().mProximityScreenWakeLock.disable();
            } else {
                getInstance().mProximityScreenWakeLock.enable();
            }
        }
    }

    // Implementation of VDataChangeListener

    @Override
    public void onDataChange(Object sender) {
        if (sender instanceof VCalls) {
            checkCalls();
        }
    }

    private void checkCalls() {
        // Zero calls ends everything through the static disable; otherwise the next check is
        // scheduled, which keeps the five-second polling going for as long as calls exist.
        if (VCCalls.getCallsCount() == 0) {
            disable();
        } else {
            startCallsChecks();
        }
    }

    private class VProximityScreenWakeLock implements SensorEventListener {
        private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 0x00000020;

        private Context mContext;
        private String mTag;
        private PowerManager.WakeLock mProximityWakeLock;
        private SensorManager mSensorManager;
        private Sensor mSensor;
        private PowerManager mPowerManager;
        /**
         * Readings below this distance count as near; it is the sensor's maximum range, or 0 when
         * there is no proximity sensor, in which case no reading is below it.
         */
        private float farValue;
        public VProximityScreenWakeLock(Context context, String tag) {
            mContext = context;
            mTag = tag;
            if (mTag == null) {
                mTag = DEFAULT_TAG;
            }

            initWakeLock();
        }

        private void initWakeLock() {
            if (mContext == null) {
                return;
            }
            mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mProximityWakeLock = null;
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            farValue = 0.0f;
            if (mSensor != null) {
                farValue = mSensor.getMaximumRange();
            }
        }

        //  Implementation of SensorEventListener

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                float distance = event.values[0];
                Log.d(TAG, "farValue " + event.values[0] + "; length " + event.values.length);
                // Example: with a maximum range of 5.0, a reading of 0.0 takes the lock and a
                // reading of 5.0 releases it.
                if (distance < farValue) {
                    enableLock(true);
                } else {
                    enableLock(false);
                }
            }
        }

        private void enableLock(boolean enable) {
            // The lock is built lazily, on the first near reading; if the system rejects this
            // level, the error is logged and the lock stays null, so the steps below do nothing.
            if (mProximityWakeLock == null && enable == true) {
                try {
                    mProximityWakeLock = mPowerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, mTag);
                } catch (Exception e) {
                    Logger.error(TAG, "no PROXIMITY_SCREEN_OFF_WAKE_LOCK in system", e);
                }
            }

            if (mProximityWakeLock !=  null) {
                if (enable) {
                    // The isHeld checks keep repeated near or far readings from acquiring twice or
                    // releasing a lock that is not held.
                    if (!mProximityWakeLock.isHeld()) {
                        mProximityWakeLock.acquire();
                    }
                } else {
                    if (mProximityWakeLock.isHeld()) {
                        mProximityWakeLock.release();
                        // Dropping the released lock means the next near reading builds a fresh
                        // one.
                        mProximityWakeLock = null;
                    }
                }
            }
        }

        public void enable() {
            if (mSensorManager != null) {
                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
                if (mWindow != null && mWindow.get() != null) {
                    mWindow.get().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                    mWindow.get().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
            }
        }

        public void disable() {
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
                // Releasing here is needed because unregistering stops the far reading that would
                // otherwise release the lock.
                enableLock(false);
                if (mWindow != null && mWindow.get() != null) {
                    mWindow.get().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
                    mWindow.get().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
            }
        }

        public void destroy() {
            // Only the context is dropped; the sensor and power managers stay set, so enable and
            // disable still work afterwards.
            mContext = null;
        }
    }
}

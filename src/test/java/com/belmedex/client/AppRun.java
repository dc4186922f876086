package com.belmedex.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belmedex.client.activities.AppLaunchActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.core.Engine;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the whole app: Robolectric creates App (which starts the engine
 * stand-in through AppService), and the test drives it from the launcher as a user would. Each
 * started activity is created from the intent the app started it with. After each test the engine
 * is quit through the app's own close command, and the process-wide singletons are dropped, as a
 * new process would have them. With -Dscreens=true every screen reached is saved as a PNG under
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    private final Map<Class<?>, ActivityController<? extends Activity>> mActivities = new LinkedHashMap<>();
    private static int sShot;

    /** Runs the main looper and the engine until neither has anything left to do. */
    protected static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        for (int round = 0; round < 500 && quiet < 3; round++) {
            main.idle();
            long until = System.currentTimeMillis() + 10000;
            while (!Engine.isIdle() && System.currentTimeMillis() < until) {
                sleep(2);
            }
            main.idle();
            if (Engine.isIdle() && main.isIdle()) {
                quiet++;
                sleep(3);
            } else {
                quiet = 0;
            }
        }
    }

    /** Lets the app's clock run on, for the delayed work it posts, then settles. */
    protected static void advance(long millis) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Taps the launcher icon and follows every screen the app opens. */
    protected Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        mActivities.put(AppLaunchActivity.class, Robolectric.buildActivity(AppLaunchActivity.class, intent).setup());
        return follow();
    }

    /** Creates the activities the app started since the last call, in order; returns the newest one. */
    @SuppressWarnings("unchecked")
    protected Activity follow() {
        settle();
        Activity last = top();
        List<Intent> started;
        while (!(started = startedIntents()).isEmpty()) {
            for (Intent next : started) {
                try {
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    ActivityController<? extends Activity> running = mActivities.get(cls);
                    if (running != null && !running.get().isFinishing() && !running.get().isDestroyed()
                            && reusesInstance(cls, next)) {
                        running.pause().newIntent(next).resume();
                    } else {
                        if (running != null && !running.get().isDestroyed()) {
                            running.pause().stop().destroy();
                        }
                        running = Robolectric.buildActivity(cls, next).setup();
                        mActivities.put(cls, running);
                    }
                    last = running.get();
                    settle();
                    shot(last);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        closeFinished();
        return last;
    }

    /** The activities started since the last call, oldest first (Robolectric hands them newest first). */
    private static List<Intent> startedIntents() {
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(0, next);
        }
        return started;
    }

    /** The running activity of this class, or null. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T running(Class<T> cls) {
        closeFinished();
        ActivityController<? extends Activity> c = mActivities.get(cls);
        return c == null ? null : (T) c.get();
    }

    /** Presses Back on the activity, then follows what the app opens. */
    protected Activity back(Activity activity) {
        activity.onBackPressed();
        return follow();
    }

    private Activity top() {
        Activity top = null;
        for (ActivityController<? extends Activity> c : mActivities.values()) {
            if (!c.get().isFinishing() && !c.get().isDestroyed()) {
                top = c.get();
            }
        }
        return top;
    }

    private void closeFinished() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(mActivities.values())) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    private static boolean reusesInstance(Class<?> cls, Intent intent) {
        try {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0);
            return info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Saves the activity's window as target/screens/NN-Name.png when -Dscreens=true. */
    protected static void shot(Activity activity) {
        if (!Boolean.getBoolean("screens") || activity == null || activity.getWindow() == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        String name = String.format("%03d-%s.png", ++sShot, activity.getClass().getSimpleName());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Quits through the app's own close command and drops the singletons a new process would not have. */
    @After
    public void quitApp() throws Exception {
        if (Engine.get() != null) {
            CommandDispatcher.getInstance().sendCommand(
                    new Command.VApplicationControllerCommand(Command.CommandId.ciClose));
            settle();
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("StartCoreThread")) {
                t.join(10000);
            }
        }
        for (ActivityController<? extends Activity> c : mActivities.values()) {
            if (!c.get().isDestroyed()) {
                try {
                    c.pause().stop().destroy();
                } catch (RuntimeException ignored) {
                    // An activity that fails while closing must not hide the test's own result.
                }
            }
        }
        settle();
        reset(AppService.class, "sInstance");
        reset(Settings.class, "sInstance");
        reset(CommandDispatcher.class, "instance");
        reset(com.belmedex.client.model.VDataStore.class, "instance");
        reset(com.belmedex.client.ActivityController.class, "instance");
    }

    private static void reset(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

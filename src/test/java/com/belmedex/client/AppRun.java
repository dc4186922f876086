package com.belmedex.client;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.activities.AppLaunchActivity;
import com.belmedex.client.activities.DialogActivity;
import com.belmedex.client.activities.MainActivity;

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

import static org.junit.Assert.assertTrue;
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
            while (!Engine.isIdle()) {
                if (System.currentTimeMillis() > until) {
                    throw new AssertionError("the engine did not answer within 10 s");
                }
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
        serveBoundServices();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        mActivities.put(AppLaunchActivity.class, Robolectric.buildActivity(AppLaunchActivity.class, intent).setup());
        return follow();
    }

    /**
     * The app binds its own foreground services; Robolectric creates no service on bindService,
     * so, as the system would, each is created and its binder handed to whoever binds it.
     */
    private static void serveBoundServices() {
        Class<?>[] services = {MainIconNotificationsService.class, ActiveCallsNotificationsService.class,
                SyncNotificationsService.class, com.belmedex.client.video.VideoProcessNotificationsService.class};
        for (Class<?> cls : services) {
            @SuppressWarnings("unchecked")
            android.app.Service service = Robolectric.buildService((Class<? extends android.app.Service>) cls).create().get();
            android.content.ComponentName name = new android.content.ComponentName(RuntimeEnvironment.getApplication(), cls);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    service.onBind(intent));
        }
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
                        if (!running.get().isFinishing()) {
                            running.windowFocusChanged(true); // as the window manager gives a new window focus
                        }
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


    /** The view with this id on the activity's screen; fails when it is not there. */
    @SuppressWarnings("unchecked")
    protected static <V extends View> V view(Activity activity, int id) {
        View v = activity.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on " + activity);
        }
        return (V) v;
    }

    /**
     * Set photo on an editor screen: a green picture of this name is picked from the gallery (the
     * chooser is answered here), confirmed in the photo editor, and its result delivered.
     */
    protected void pickAndConfirmPhoto(Activity a, String name) throws Exception {
        view(a, R.id.set_photo_button).performClick();
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, 0, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new android.content.Intent().setData(VoiceTest.photo(name, android.graphics.Color.GREEN)));
        Activity editor = follow();
        assertTrue(editor.toString(), editor instanceof com.belmedex.client.activities.GalleryImageEditorActivity);
        FilesTest.waitFor(() -> FilesTest.find(editor.getWindow().getDecorView(), com.belmedex.client.activities.GalleryImageEditorActivity.GalleryEditableImageView.class) != null);
        click(editor, R.id.button_send_photos);
        FilesTest.waitFor(editor::isFinishing);
        shadowOf(a).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
    }

    /** Taps the view, then follows what the app opens. */
    protected Activity click(Activity activity, int id) {
        View v = view(activity, id);
        if (!v.isShown() || !v.isEnabled()) {
            throw new AssertionError(activity.getResources().getResourceEntryName(id) + " is not shown or not enabled");
        }
        v.performClick();
        return follow();
    }

    /** Taps the shown item that reads this text (a drawer or list row), lets delayed work run, and follows. */
    protected Activity clickText(Activity activity, String label) {
        View v = find(activity.getWindow().getDecorView(), label);
        if (v == null) {
            throw new AssertionError("nothing reads \"" + label + "\" on " + activity);
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        advance(1000);
        return follow();
    }

    /** The shown contact-list row of this vid under v, or null. */
    protected static com.belmedex.client.views.custom.ContactListContactView contactRow(View v, String vid) {
        if (v instanceof com.belmedex.client.views.custom.ContactListContactView && v.isShown()
                && vid.equals(((com.belmedex.client.views.custom.ContactListContactView) v).getVid())) {
            return (com.belmedex.client.views.custom.ContactListContactView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                com.belmedex.client.views.custom.ContactListContactView found = contactRow(((android.view.ViewGroup) v).getChildAt(i), vid);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown contact list row of vid (on the tab shown), then follows. */
    protected Activity tapContact(Activity a, String vid) {
        com.belmedex.client.views.custom.ContactListContactView row = contactRow(a.getWindow().getDecorView(), vid);
        if (row == null) {
            throw new AssertionError("no row of " + vid + " on " + a);
        }
        row.performClick();
        advance(1000);
        return follow();
    }

    /** Types the text after what the open chat's editor holds and taps send. */
    protected Activity say(Activity chat, String text) {
        ((android.widget.EditText) ChatTest.chat(chat).getMessageView().getTextView()).append(text);
        ChatTest.chat(chat).getSendButton().performClick();
        advance(1000);
        return follow();
    }

    /** Whether a shown view on the activity's screen reads this text. */
    protected static boolean shows(Activity activity, String label) {
        View v = find(activity.getWindow().getDecorView(), label);
        return v != null && v.isShown();
    }

    private static View find(View v, String label) {
        if (v instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Picks the menu item: from a shown toolbar's menu that holds it, else from the activity's
     * options menu; then follows what the app opens.
     */
    protected Activity menu(Activity activity, int itemId) {
        android.support.v7.widget.Toolbar bar = findToolbarWith(activity.getWindow().getDecorView(), itemId);
        if (bar != null) {
            bar.getMenu().performIdentifierAction(itemId, 0);
        } else {
            shadowOf(activity).clickMenuItem(itemId);
        }
        return follow();
    }

    private static android.support.v7.widget.Toolbar findToolbarWith(View v, int itemId) {
        if (v instanceof android.support.v7.widget.Toolbar && v.isShown()
                && ((android.support.v7.widget.Toolbar) v).getMenu().findItem(itemId) != null) {
            return (android.support.v7.widget.Toolbar) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.support.v7.widget.Toolbar found = findToolbarWith(g.getChildAt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the text into the field, then lets the app react. */
    protected void type(Activity activity, int id, String text) {
        android.widget.EditText field = view(activity, id);
        field.requestFocus();
        field.setText(text);
        follow();
    }

    /** The text the view shows. */
    protected static String text(Activity activity, int id) {
        return ((android.widget.TextView) view(activity, id)).getText().toString();
    }

    /** Taps the preference row with this title on the activity's preference list; returns the dialog it opened. */
    protected android.app.Dialog pref(Activity activity, String title) {
        android.widget.ListView list = listOf(activity.getWindow().getDecorView());
        android.widget.ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference
                    && title.contentEquals(((android.preference.Preference) item).getTitle())) {
                android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                follow();
                android.app.Dialog after = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                return after == before ? null : after;
            }
        }
        throw new AssertionError("no preference \"" + title + "\"");
    }

    /** The preference list (the fragment's root view takes the fragment's id). */
    protected static android.widget.ListView listOf(View v) {
        if (v instanceof android.widget.ListView) {
            return (android.widget.ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView found = listOf(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the dialog's OK button, then lets the app and the engine answer. */
    protected void ok(android.app.AlertDialog d) {
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        follow();
    }

    /** Taps row i of the dialog's list. */
    protected void row(android.app.AlertDialog d, int i) {
        android.widget.ListView lv = d.getListView();
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getItemIdAtPosition(i));
        follow();
    }

    /** Checks this choice in the dialog shown last and confirms it. */
    protected void chooseInDialog(int choice) {
        advance(500);
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) d.findViewById(choice)).setChecked(true);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        follow();
    }

    /**
     * First run to the main screen: the public server, then a new profile with this login and
     * password, its keys made by dragging on the panel, and its secret phrase typed twice.
     */
    protected Activity createProfile(String login, String password, String secret) {
        return newProfile(publicServerLogin(), login, password, secret);
    }

    /** First run to the login screen: the launcher, then the public server. */
    protected Activity publicServerLogin() {
        Activity a = launch();
        a = click(a, R.id.login_button);
        view(a, R.id.public_server_view).performClick();
        return click(a, R.id.next_view);
    }

    /** On the login screen: a new profile, through every step of the new-profile screen. */
    protected Activity newProfile(Activity login, String name, String password, String secret) {
        Activity a = secretPage(login, name, password);
        type(a, R.id.newprofile_secret1, secret);
        type(a, R.id.newprofile_secret2, secret);
        return click(a, R.id.newprofile_next);
    }

    /** On the login screen: a new profile's id and password, then its keys; returns its secret page. */
    protected Activity secretPage(Activity login, String name, String password) {
        type(login, R.id.profiles_textview, name);
        type(login, R.id.login_password_edit, password);
        Activity a = click(login, R.id.login_ok_button);
        makeKeys(a);
        return click(a, R.id.newprofile_next);
    }

    /** Drags on the new-profile screen's keys page until the keys are made. */
    protected static void makeKeys(Activity a) {
        android.widget.ProgressBar progress = view(a, R.id.generate_keys_progress);
        View panel = view(a, R.id.generate_keys_touchpanel);
        long t = android.os.SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 0; i <= progress.getMax(); i++) {
            panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i, android.view.MotionEvent.ACTION_MOVE, 10 + i, 10, 0));
        }
    }

    /** A finger's tap at (x, y) of the view, in its own coordinates. */
    protected static void touch(View v, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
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
        endProcess();
    }

    /** Logs the open profile out from the main screen and opens another one with its secret. */
    protected Activity switchTo(String id, String secret) throws Exception {
        Activity a = running(MainActivity.class);
        clickText(a, a.getString(R.string.mmenu_item_logout));
        a = restartApp();
        type(a, R.id.profiles_textview, id);
        type(a, R.id.login_secret_edit, secret);
        a = click(a, R.id.login_ok_button);
        advance(1000);
        return running(MainActivity.class);
    }

    /** bob is created first and logged out; alice is then added from the login screen and opened. */
    protected Activity bobThenAlice() throws Exception {
        Activity a = createProfile("bob", "pw", "bob secret");
        clickText(a, a.getString(R.string.mmenu_item_logout));
        a = restartApp();
        a = menu(a, R.id.menu_openprofile_new_profile);
        return newProfile(a, "alice", "pw", "alice secret");
    }

    /** bob exists on this machine; alice is opened and chats with bob (found by login, then Chat). */
    protected Activity aliceChatsWithBob() throws Exception {
        Activity a = bobThenAlice();
        a = click(a, R.id.add_button);
        a = clickText(a, a.getString(R.string.menu_add_contact));
        type(a, R.id.search_query_view, "bob");
        a = click(a, R.id.begin_search_view);
        advance(100);
        ((ViewGroup) view(a, R.id.contacts_list)).getChildAt(0).performClick();
        a = follow();
        a = clickText(a, "Chat");
        assertTrue(a instanceof DialogActivity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        return a;
    }

    /** After the app has quit or restarted: a new process starts (App.onCreate) and the launcher is tapped. */
    protected Activity restartApp() throws Exception {
        endProcess();
        RuntimeEnvironment.getApplication().onCreate();
        return launch();
    }

    private void endProcess() throws Exception {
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
        mActivities.clear();
        settle();
        reset(App.class, "sApp");
        reset(AppService.class, "sInstance");
        reset(AppService.class, "sAppService");
        reset(AppService.class, "IS_FS_ENCRYPTED");
        reset(Settings.class, "sInstance");
        reset(CommandDispatcher.class, "instance");
        reset(VEnvironment.class, "sInstance");
        reset(NotificationController.class, "mLastReference");
        reset(ProximitySensorManager.class, "sInstance");
        reset(com.belmedex.client.model.VDataStore.class, "instance");
        reset(com.belmedex.client.model.VAccount.class, "sLocked");
        reset(com.belmedex.client.ActivityController.class, "instance");
        reset(MainActivity.class, "mCurrentEntity");
        reset(com.belmedex.client.imagesloader.ImagesLoader.class, "sInstance");
        reset(com.belmedex.client.fcmmessages.FCMMessages.class, "sInstance");
        reset(com.belmedex.client.controllers.GClientRegistrationController.class, "mInstance");
        reset(com.belmedex.client.utils.FilesUtils.class, "sTempFolderName");
        reset(com.belmedex.client.utils.FilesUtils.class, "sDecryptedFilesFolder");
        reset(com.belmedex.client.fragments.DialpadFragment.class, "mLastPhoneNumber");
        com.belmedex.client.utils.ImageEditorFactory.editorDirectory = "";
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Sets a process-wide field back to the value a new process starts with (null, false, 0). */
    private static void reset(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        if (f.getType() == boolean.class) {
            f.setBoolean(null, false);
        } else if (f.getType().isPrimitive()) {
            f.setInt(null, 0);
        } else {
            f.set(null, null);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

package com.belmedex.client;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.belmedex.client.activities.DialogActivity;
import com.belmedex.client.activities.FileManagerActivity;
import com.belmedex.client.activities.MainActivity;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VFileManager;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.model.VOptions;
import com.belmedex.client.views.custom.fragment.DialogFragmentView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** File manager and transfers, image and video editing. */
public class FilesTest extends AppRun {

    /** A file the user has on the device's storage. */
    protected static File deviceFile(String name, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (int i = 0; i < size; i++) {
                out.write('a' + i % 26);
            }
        }
        return f;
    }

    protected static <V extends View> V find(View root, Class<V> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V v = find(((ViewGroup) root).getChildAt(i), cls);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Hands the finished child's result back to the activity that started it for a result. */
    protected Activity returnResult(Activity child, Activity parent) {

        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return follow();
    }

    /** In the chat: the files button, the file ticked in the picker, Send. */
    protected Activity sendFileInChat(Activity chat, String name) {
        DialogFragmentView v = find(chat.getWindow().getDecorView(), DialogFragmentView.class);
        v.getSendFilesView().performClick();
        Activity picker = follow();
        listClick(picker, name);
        menu(picker, R.id.menu_filedialog_send);
        return returnResult(picker, chat);
    }

    /** Taps the row of the shown list that reads this text. */
    protected void listClick(Activity activity, String label) {
        android.widget.ListView list = find(activity.getWindow().getDecorView(), android.widget.ListView.class);
        advance(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shows(row, label)) {
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                follow();
                return;
            }
        }
        throw new AssertionError("no row reads " + label);
    }

    private static boolean shows(View v, String label) {
        if (v instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the app's worker threads and its looper run until the condition holds (at most 3 s). */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            advance(100);
        }
    }

    /** Picks the entry that reads this text in the popup list shown on top of the screen. */
    protected Activity popupChoose(Activity activity, String label) throws Exception {
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field f = global.getClass().getDeclaredField("mViews");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.List<View> roots = new java.util.ArrayList<>((java.util.List<View>) f.get(global));
        java.util.Collections.reverse(roots);
        for (View root : roots) {
            android.widget.ListView list = find(root, android.widget.ListView.class);
            if (list == null) {
                continue;
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (shows(row, label)) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    return follow();
                }
            }
        }
        throw new AssertionError("no popup entry reads " + label);
    }

    /** The file row of the list that reads this name. */
    protected static View row(Activity activity, int listId, String name) {
        ViewGroup list = view(activity, listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row reads " + name);
    }

    /**
     * In the chat: the camera button; the device's camera app (a resolver for the capture intent)
     * takes a photo of width x height into the file the app asked for and returns OK.
     */
    protected Activity takePhotoInChat(Activity chat, int width, int height) throws Exception {
        android.content.ComponentName camera = new android.content.ComponentName("camera.app", "camera.app.Capture");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(camera);
        android.content.IntentFilter filter = new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, filter);
        DialogFragmentView v = find(chat.getWindow().getDecorView(), DialogFragmentView.class);
        v.getSendPhotoView().performClick();
        settle();
        android.content.Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        android.net.Uri out = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                photo.setPixel(x, y, x < width / 2 ? android.graphics.Color.RED : android.graphics.Color.BLUE);
            }
        }
        // The camera writes where the URI the app handed it points: a file of the app's temp folder.
        File shot = new File(com.belmedex.client.utils.FilesUtils.getTempFilesFolder(chat), out.getLastPathSegment());
        try (java.io.OutputStream os = new FileOutputStream(shot)) {
            photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, os);
        }
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, new android.content.Intent());
        return follow();
    }

    /** A photo taken in the chat is turned in the editor and sent; bob's folder holds it turned. */
    @Test
    public void photoTurnedInTheEditorIsSentAsAFile() throws Exception {
        Activity chat = aliceChatsWithBob();
        Activity editor = takePhotoInChat(chat, 64, 32);
        assertTrue(editor instanceof com.belmedex.client.activities.GalleryImageEditorActivity);
        waitFor(() -> find(editor.getWindow().getDecorView(), com.belmedex.client.activities.GalleryImageEditorActivity.GalleryEditableImageView.class) != null);
        menu(editor, R.id.rotate_photo_cw);
        waitFor(() -> false);
        shot(editor);
        click(editor, R.id.button_send_photos);
        waitFor(editor::isFinishing);
        returnResult(editor, chat);
        Activity a = back(chat);
        a = clickText(running(MainActivity.class), a.getString(R.string.mmenu_item_files));
        a = clickText(a, "contacts");
        a = clickText(a, "bob");
        com.belmedex.client.model.VFileManager fm = com.belmedex.client.model.VDataStore.getInstance()
                .obtainObject(com.belmedex.client.model.VFileManager.class);
        assertEquals(1, fm.files.size());
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(fm.files.get(0).localPath, o);
        assertEquals("32x64", o.outWidth + "x" + o.outHeight);
    }

    /** A file sent in the chat is in the file manager; its local copy removed, it downloads again. */
    @Test
    public void sentFileShowsInTheFileManagerAndDownloadsWithPauseAndContinue() throws Exception {
        Activity a = aliceChatsWithBob();
        deviceFile("report.txt", 3000000);
        a = sendFileInChat(a, "report.txt");
        a = back(a);
        a = clickText(running(MainActivity.class), a.getString(R.string.mmenu_item_files));
        a = clickText(a, "contacts");
        a = clickText(a, "bob");
        assertTrue(shows(a, "report.txt"));
        row(a, R.id.files_recyclerview, "report.txt").findViewById(R.id.file_item_actions).performClick();
        a = popupChoose(a, a.getString(R.string.menu_delete_local));
        row(a, R.id.files_recyclerview, "report.txt").performClick();
        a = menu(a, R.id.menu_id_transfers);
        assertTrue(a instanceof com.belmedex.client.activities.RecentFilesActivity);
        row(a, R.id.recentfiles_list, "report.txt").findViewById(R.id.pause_download_button).performClick();
        advance(300);
        View row = row(a, R.id.recentfiles_list, "report.txt");
        assertTrue("a paused download offers continue", row.findViewById(R.id.continue_download_button).isShown());
        row.findViewById(R.id.continue_download_button).performClick();
        for (int i = 0; i < 100 && row(a, R.id.recentfiles_list, "report.txt").findViewById(R.id.file_status).isShown(); i++) {
            Thread.sleep(100);
            advance(100);
        }
        shot(a);
        assertTrue("finished", !row(a, R.id.recentfiles_list, "report.txt").findViewById(R.id.file_status).isShown());
        menu(a, R.id.menu_clear_transfers);
        advance(100);
        assertTrue(!shows(a, "report.txt"));

        // The downloaded copy is deleted behind the app's back; opening it says it no longer exists.
        a = back(a);
        com.belmedex.client.model.VFileManager fm = com.belmedex.client.model.VDataStore.getInstance()
                .obtainObject(com.belmedex.client.model.VFileManager.class);
        String local = fm.file.localPath;
        assertTrue(new File(local).delete());
        row(a, R.id.files_recyclerview, "report.txt").performClick();
        assertEquals(a.getString(R.string.file_not_exists), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** Opens Options, then File storage, from the main screen. */
    protected Activity fileStorageOptions(Activity main) {
        Activity a = clickText(main, main.getString(R.string.mmenu_item_options));
        a = click(a, R.id.file_storage_options_view);
        advance(300);
        return a;
    }

    /** Storage encryption on (Options, file storage), as the user switches it; waits for the copy. */
    protected Activity encryptStorage(Activity main) throws Exception {
        Activity a = fileStorageOptions(main);
        view(a, R.id.encrypted_file_storage_switch).performClick();
        waitFor(() -> VDataStore.getInstance().obtainObject(VOptions.class).file_storage_options.fs_encrypted
                && running(com.belmedex.client.activities.FilesCopyActivity.class) == null);
        back(running(com.belmedex.client.activities.SettingsActivity.class));
        return running(MainActivity.class);
    }

    @Test
    public void anEncryptedFileIsDecryptedAndSavedAs() throws Exception {
        Activity a = aliceChatsWithBob();
        File original = deviceFile("notes.txt", 5000);
        File saved = new File(original.getParentFile(), "saved");
        assertTrue(saved.mkdirs());
        back(sendFileInChat(a, "notes.txt"));
        a = encryptStorage(running(MainActivity.class));
        a = clickText(a, a.getString(R.string.mmenu_item_files));
        a = clickText(a, "contacts");
        a = clickText(a, "bob");
        VFileManager fm = VDataStore.getInstance().obtainObject(VFileManager.class);
        VHistoryRecord.VFSItem item = fm.files.get(0);
        assertTrue("the stored copy is encrypted", item.is_encrypted);
        assertTrue(!java.util.Arrays.equals(java.nio.file.Files.readAllBytes(original.toPath()),
                java.nio.file.Files.readAllBytes(new File(item.localPath).toPath())));
        row(a, R.id.files_recyclerview, "notes.txt").findViewById(R.id.file_item_actions).performClick();
        Activity files = a;
        a = popupChoose(a, a.getString(R.string.saveto));
        assertTrue(a.toString(), a instanceof com.belmedex.client.activities.FileSaveDialogActivity);
        shot(a);
        listClick(a, "saved");
        menu(a, R.id.menu_filedialog_select);
        returnResult(a, files);
        File copy = new File(saved, "notes.txt");
        waitFor(copy::isFile);
        assertArrayEquals(java.nio.file.Files.readAllBytes(original.toPath()), java.nio.file.Files.readAllBytes(copy.toPath()));

        // The decrypted copy is counted on the main screen and listed on the decrypted files screen.
        Activity main = running(MainActivity.class);
        assertEquals("1", text(main, R.id.decrypted_files_counter_textview));
        a = click(main, R.id.dectypted_files_view);
        assertTrue(a.toString(), a instanceof com.belmedex.client.activities.DecryptedFilesActivity);
        shot(a);
        assertTrue(shows(a, "notes.txt"));
        menu(a, R.id.menu_delete_decrypted_files);
        assertTrue(com.belmedex.client.utils.FilesUtils.getAllFiles(
                com.belmedex.client.utils.FilesUtils.getRootForDecryptedFiles(main)).isEmpty());
        assertTrue("the saved copy stays", copy.isFile());
    }

    /** Tapping an encrypted file opens its decrypted copy; with no viewer for it the app says so. */
    @Test
    public void anEncryptedFileOpensAsItsDecryptedCopy() throws Exception {
        Activity a = aliceChatsWithBob();
        File original = deviceFile("plan.txt", 2000);
        back(sendFileInChat(a, "plan.txt"));
        a = encryptStorage(running(MainActivity.class));
        a = clickText(a, a.getString(R.string.mmenu_item_files));
        a = clickText(a, "contacts");
        a = clickText(a, "bob");
        row(a, R.id.files_recyclerview, "plan.txt").performClick();
        File plain = new File(com.belmedex.client.utils.FilesUtils.getRootForDecryptedFiles(a), "plan.txt");
        waitFor(plain::isFile);
        assertArrayEquals(java.nio.file.Files.readAllBytes(original.toPath()), java.nio.file.Files.readAllBytes(plain.toPath()));
        assertEquals(a.getString(R.string.no_application_for_this_file), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** In the chat: two photos of the device's storage, first.png and second.png, sent as files. */
    protected Activity sendTwoPhotos(Activity chat) throws Exception {
        for (String name : new String[]{"first.png", "second.png"}) {
            java.nio.file.Files.copy(new File(VoiceTest.photo(name, android.graphics.Color.RED).getPath()).toPath(),
                    new File(Environment.getExternalStorageDirectory(), name).toPath());
            chat = sendFileInChat(chat, name);
        }
        return chat;
    }

    /** How many photo rows of the chat show their picture. */
    protected static int shownPictures(Activity chat) {
        int n = 0;
        for (View row : ChatTest.rows(chat)) {
            android.graphics.drawable.Drawable d = row instanceof com.belmedex.client.views.custom.chat.ChatImageView
                    ? ((com.belmedex.client.views.custom.chat.ChatImageView) row).getContentPreviewImage().getDrawable() : null;
            // The chat fades a loaded picture in over what was there.
            d = d instanceof android.graphics.drawable.TransitionDrawable ? ((android.graphics.drawable.TransitionDrawable) d).getDrawable(1) : d;
            n += d != null && d.getClass() == android.graphics.drawable.BitmapDrawable.class ? 1 : 0;
        }
        return n;
    }

    /**
     * With the storage encrypted, alice's two photos show their pictures in the chat; bob,
     * with the automatic download off, sees them before he downloads them.
     */
    @Test
    public void photosShowTheirPicturesWhenEncryptedAndBeforeTheDownload() throws Exception {
        back(sendTwoPhotos(aliceChatsWithBob()));
        Activity a = fileStorageOptions(running(MainActivity.class));
        view(a, R.id.auto_download_files_switch).performClick();
        back(a);
        a = encryptStorage(running(MainActivity.class));
        Activity alices = tapContact(a, ChatTest.BOB);
        waitFor(() -> shownPictures(alices) == 2);
        shot(alices);
        advance(300);
        shot(alices); // the pictures fade in from their first drawing
        assertEquals("alice's encrypted photos", 2, shownPictures(alices));

        back(alices);
        chatWithAlice(switchTo("bob@chat.example", "bob secret"));
        Activity bobs = running(DialogActivity.class);
        waitFor(() -> shownPictures(bobs) == 2);
        shot(bobs);
        advance(300);
        shot(bobs); // the pictures fade in from their first drawing
        assertEquals("not downloaded", VHistoryRecord.FSStates.STATE_NOT_SYNCHED, chatRecord("first.png").files.get(0).fsItem.getState());
        assertEquals("bob's photos before the download", 2, shownPictures(bobs));
        VoiceTest.tap(this, bobs, ChatTest.rows(bobs).get(0));
        waitFor(() -> chatRecord("first.png").files.get(0).fsItem.getState() == VHistoryRecord.FSStates.STATE_SYNCHED);
        assertEquals("the tap downloads it", VHistoryRecord.FSStates.STATE_SYNCHED, chatRecord("first.png").files.get(0).fsItem.getState());
    }

    /** With the storage encrypted, the chat's photos show in the gallery from their decrypted copies. */
    @Test
    public void withEncryptedStorageTheGalleryShowsThePhotos() throws Exception {
        back(sendTwoPhotos(aliceChatsWithBob()));
        Activity a = encryptStorage(running(MainActivity.class));
        contactRow(a.getWindow().getDecorView(), ChatTest.BOB).performClick();
        advance(1000);
        a = follow();
        a = VoiceTest.tap(this, a, ChatTest.rows(a).get(1));
        assertTrue(a.toString(), a instanceof com.belmedex.client.activities.ContactImagesActivity);
        android.support.v4.view.ViewPager pager = view(a, R.id.pager);
        waitFor(() -> VoiceTest.shownPhotos(pager) == 2);
        shot(a);
        assertEquals("both photos of the chat", 2, pager.getAdapter().getCount());
        assertEquals("both show", 2, VoiceTest.shownPhotos(pager));
    }

    /** The photo editor of a photo taken in the chat, its image shown. */
    protected Activity editorOfPhoto(Activity chat, int width, int height) throws Exception {
        Activity editor = takePhotoInChat(chat, width, height);
        assertTrue(editor instanceof com.belmedex.client.activities.GalleryImageEditorActivity);
        waitFor(() -> find(editor.getWindow().getDecorView(), com.belmedex.client.activities.GalleryImageEditorActivity.GalleryEditableImageView.class) != null);
        return editor;
    }

    /** Crop opens the crop screen; its frame taken as offered, the photo sent is smaller. */
    @Test
    public void photoCroppedInTheEditorIsSentSmaller() throws Exception {
        Activity chat = aliceChatsWithBob();
        Activity editor = editorOfPhoto(chat, 300, 200);
        Activity crop = menu(editor, R.id.crop_photo);
        assertTrue(crop instanceof com.belmedex.client.activities.GalleryImageCropActivity);
        waitFor(() -> false);
        shot(crop);
        click(crop, R.id.button_ok);
        assertTrue(crop.isFinishing());
        returnResult(crop, editor);
        waitFor(() -> false);
        click(editor, R.id.button_send_photos);
        waitFor(editor::isFinishing);
        returnResult(editor, chat);
        Activity a = back(chat);
        a = clickText(running(MainActivity.class), a.getString(R.string.mmenu_item_files));
        a = clickText(a, "contacts");
        a = clickText(a, "bob");
        com.belmedex.client.model.VFileManager fm = com.belmedex.client.model.VDataStore.getInstance()
                .obtainObject(com.belmedex.client.model.VFileManager.class);
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(fm.files.get(0).localPath, o);
        assertTrue("cropped: " + o.outWidth + "x" + o.outHeight, o.outWidth < 300 && o.outHeight < 200 && o.outWidth > 0);
    }

    /** A photo under 100 px a side is not cropped; the editor says it is too small. */
    @Test
    public void tooSmallPhotoIsNotCropped() throws Exception {
        Activity editor = editorOfPhoto(aliceChatsWithBob(), 64, 32);
        Activity after = menu(editor, R.id.crop_photo);
        assertTrue(after == editor);
        assertEquals(editor.getString(R.string.gallery_too_small_image), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The editor shows the photo taken, at its size. */
    @Test
    public void editorShowsThePhotoTaken() throws Exception {
        Activity editor = editorOfPhoto(aliceChatsWithBob(), 300, 200);
        android.widget.ImageView photo = find(editor.getWindow().getDecorView(),
                com.belmedex.client.activities.GalleryImageEditorActivity.GalleryEditableImageView.class);
        waitFor(() -> photo.getDrawable() != null);
        shot(editor);
        assertTrue("no photo shown", photo.getDrawable() != null);
        assertEquals("300x200", photo.getDrawable().getIntrinsicWidth() + "x" + photo.getDrawable().getIntrinsicHeight());
    }

    // ---------------------------------------------------------------------------------------------
    // Each profile's own copy of a file

    /** The main screen's Files, then the folder of the chat with this contact. */
    protected Activity filesOf(Activity main, String contact) {
        Activity a = clickText(main, main.getString(R.string.mmenu_item_files));
        a = clickText(a, "contacts");
        return clickText(a, contact);
    }

    /** The file records alice's chat shows bob, when he opens it from his main screen. */
    protected java.util.List<VHistoryRecord> chatWithAlice(Activity main) {
        contactRow(main.getWindow().getDecorView(), ChatTest.ALICE).performClick();
        advance(1000);
        shot(follow());
        return VDataStore.getInstance().obtainObject(com.belmedex.client.model.VHistoryView.class, ChatTest.ALICE).records;
    }

    /** The path of the profile's own copy of the record's file once it is there (null if it does not come). */
    protected static String ownCopy(VHistoryRecord record) throws Exception {
        waitFor(() -> record.files.get(0).fsItem.localPath != null);
        return record.files.get(0).fsItem.localPath;
    }

    /** Taps the file of the chat or history row that shows it, on its name, as a finger would. */
    protected Activity tapFile(Activity a) {
        tapName(fileRow(a, 0));
        return follow();
    }

    /** Taps a file row on the file's name. */
    protected static void tapName(View row) {
        touch(row, row.getWidth() * 0.3f, row.getHeight() / 2f);
        advance(1000);
    }

    /** The i-th file row, from the top, that the screen shows. */
    protected static View fileRow(Activity a, int i) {
        return fileRows(a.getWindow().getDecorView(), new java.util.ArrayList<>()).get(i);
    }

    private static java.util.List<View> fileRows(View v, java.util.List<View> rows) {
        if (v instanceof com.belmedex.client.views.custom.chat.ChatFileView) {
            rows.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                fileRows(((ViewGroup) v).getChildAt(i), rows);
            }
        }
        return rows;
    }

    /** In the chat: the row's file is tapped, then the pause button its progress shows. */
    protected void downloadAndPause(Activity chat, int row) {
        tapName(fileRow(chat, row));
        View r = fileRow(chat, row);
        View pause = ((com.belmedex.client.views.custom.chat.ChatFileView) r).getPauseDownloadView();
        assertEquals("a download shows its pause button", View.VISIBLE, pause.getVisibility());
        touch(r, pause.getLeft() + pause.getWidth() / 2f, pause.getTop() + pause.getHeight() / 2f);
        advance(1000);
    }

    /** The record of the file of this name in alice's chat as bob sees it. */
    protected static VHistoryRecord chatRecord(String name) {
        for (VHistoryRecord r : VDataStore.getInstance().obtainObject(com.belmedex.client.model.VHistoryView.class, ChatTest.ALICE).records) {
            if (r.files.get(0).name.equals(name)) {
                return r;
            }
        }
        throw new AssertionError("no file " + name);
    }

    /** A file resent from the file manager reaches the contact, whose own copy downloads as he opens. */
    @Test
    public void fileResentFromTheFileManagerIsDownloadedByTheReceiver() throws Exception {
        Activity a = aliceChatsWithBob();
        File original = deviceFile("plan.txt", 2000);
        back(sendFileInChat(a, "plan.txt"));
        a = filesOf(running(MainActivity.class), "bob");
        String alices = VDataStore.getInstance().obtainObject(VFileManager.class).files.get(0).localPath;
        row(a, R.id.files_recyclerview, "plan.txt").findViewById(R.id.file_item_actions).performClick();
        Activity picker = popupChoose(a, a.getString(R.string.resend_to_contact));
        clickText(picker, "bob");
        shot(picker);
        click(picker, R.id.send_button);
        back(returnResult(picker, a));

        java.util.List<VHistoryRecord> files = chatWithAlice(switchTo("bob@chat.example", "bob secret"));
        assertEquals("sent, then resent", 2, files.size());
        for (VHistoryRecord record : files) {
            String bobs = ownCopy(record);
            assertTrue(bobs, bobs != null && !bobs.equals(alices));
            assertArrayEquals(java.nio.file.Files.readAllBytes(original.toPath()), java.nio.file.Files.readAllBytes(new File(bobs).toPath()));
        }
    }

    /** With the automatic download off, a received file shows as not downloaded until it is tapped. */
    @Test
    public void withoutAutomaticDownloadTheFileDownloadsOnTap() throws Exception {
        Activity a = aliceChatsWithBob();
        deviceFile("plan.txt", 2000);
        back(sendFileInChat(a, "plan.txt"));
        a = fileStorageOptions(running(MainActivity.class));
        view(a, R.id.auto_download_files_switch).performClick();
        back(a);

        VHistoryRecord record = chatWithAlice(switchTo("bob@chat.example", "bob secret")).get(0);
        assertEquals(VHistoryRecord.FSStates.STATE_NOT_SYNCHED, record.files.get(0).fsItem.getState());
        assertEquals(null, record.files.get(0).fsItem.localPath);
        Activity chat = tapFile(running(DialogActivity.class));
        record = VDataStore.getInstance().obtainObject(com.belmedex.client.model.VHistoryView.class, ChatTest.ALICE).records.get(0);
        assertTrue(new File(ownCopy(record)).isFile());
        shot(chat);
    }

    /** With "Wi-Fi only" a file received on a cellular network waits for its tap, and downloads by itself on Wi-Fi. */
    @Test
    public void wifiOnlyDownloadWaitsOnCellularAndRunsOnWifi() throws Exception {
        Activity a = aliceChatsWithBob();
        deviceFile("plan.txt", 2000);
        back(sendFileInChat(a, "plan.txt"));
        a = fileStorageOptions(running(MainActivity.class));
        view(a, R.id.network_type_layout).performClick();
        chooseInDialog(R.id.wifi_only);
        back(a);

        // Robolectric's device is on a cellular network.
        VHistoryRecord record = chatWithAlice(switchTo("bob@chat.example", "bob secret")).get(0);
        assertEquals(VHistoryRecord.FSStates.STATE_NOT_SYNCHED, record.files.get(0).fsItem.getState());
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> chatRecord("plan.txt").files.get(0).fsItem.localPath != null);
        assertTrue("on Wi-Fi it downloads by itself", new File(chatRecord("plan.txt").files.get(0).fsItem.localPath).isFile());
    }

    /**
     * Bob pauses a large file downloading in alice's chat (its progress holds) and taps it
     * again to go on to the end; another, cancelled, is offered for download again.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void aDownloadInTheChatIsPausedAndContinuedAndAnotherCancelled() throws Exception {
        Activity a = aliceChatsWithBob();
        deviceFile("big.txt", 10000000);
        deviceFile("other.txt", 2000000);
        back(sendFileInChat(sendFileInChat(a, "big.txt"), "other.txt"));
        a = fileStorageOptions(running(MainActivity.class));
        view(a, R.id.auto_download_files_switch).performClick();
        back(a);
        chatWithAlice(switchTo("bob@chat.example", "bob secret"));
        Activity chat = running(DialogActivity.class);

        downloadAndPause(chat, 0);
        long held = chatRecord("big.txt").files.get(0).fsItem.progress;
        Thread.sleep(300);
        advance(100);
        assertTrue("paused", chatRecord("big.txt").files.get(0).fsItem.is_paused);
        assertEquals("its progress holds", held, chatRecord("big.txt").files.get(0).fsItem.progress);
        assertTrue(held < 10000000);

        // No view of the chat calls its cancel: the listener its rows are bound with is called as they call pause.
        downloadAndPause(chat, 1);
        VHistoryRecord other = chatRecord("other.txt");
        java.lang.reflect.Field f = com.belmedex.client.views.custom.chat.bchat.BChatView.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((java.lang.ref.WeakReference<com.belmedex.client.adapters.ContactPageAdapter.ContactPageAdapterListener>) f.get(fileRow(chat, 1))).get()
                .cancelDownloadClickListener(other.guid, other.files.get(0).serverID, other.files.get(0).creatorFsGuid);
        waitFor(() -> chatRecord("other.txt").files.get(0).fsItem.getState() == VHistoryRecord.FSStates.STATE_NOT_SYNCHED);
        assertEquals("offered for download again", VHistoryRecord.FSStates.STATE_NOT_SYNCHED, chatRecord("other.txt").files.get(0).fsItem.getState());
        shot(chat);

        tapName(fileRow(chat, 0));
        for (int i = 0; i < 100 && chatRecord("big.txt").files.get(0).fsItem.getState() != VHistoryRecord.FSStates.STATE_SYNCHED; i++) {
            Thread.sleep(100);
            advance(100);
        }
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "big.txt").toPath()),
                java.nio.file.Files.readAllBytes(new File(chatRecord("big.txt").files.get(0).fsItem.localPath).toPath()));
    }

    /** Bob removes his copy, alice's stays; the history record's download button fetches his again. */
    @Test
    public void removingOnesCopyLeavesTheOtherAndTheHistoryDownloadsItAgain() throws Exception {
        Activity a = aliceChatsWithBob();
        deviceFile("plan.txt", 2000);
        back(sendFileInChat(a, "plan.txt"));
        a = filesOf(running(MainActivity.class), "bob");
        String alices = VDataStore.getInstance().obtainObject(VFileManager.class).files.get(0).localPath;
        back(a);
        String bobs = ownCopy(chatWithAlice(switchTo("bob@chat.example", "bob secret")).get(0));

        a = back(running(DialogActivity.class));
        a = filesOf(running(MainActivity.class), "alice");
        row(a, R.id.files_recyclerview, "plan.txt").findViewById(R.id.file_item_actions).performClick();
        back(popupChoose(a, a.getString(R.string.menu_delete_local)));
        assertTrue("bob's copy is gone", !new File(bobs).exists());
        assertTrue("alice's stays", new File(alices).isFile());

        a = clickText(running(MainActivity.class), a.getString(R.string.mmenu_item_history));
        a = tapFile(a);
        waitFor(() -> new File(bobs).isFile());
        shot(a);
        assertTrue("downloaded again", new File(bobs).isFile());
    }
}

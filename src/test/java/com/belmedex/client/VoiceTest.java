/*
 * Checks voice messages and the chat image gallery by driving the app's screens with synthetic
 * touches and clicks under Robolectric. record holds and releases the recorder's button,
 * bobOpensAlice switches to the receiving profile, and tap opens a chat row through its
 * RecyclerView. The tests then read the result from the chat rows, from the VAudioPlayer object
 * kept in VDataStore, and from the gallery's pager and fragments. Recording and playback run on
 * real time, so the tests pair Thread.sleep with advance.
 */
package com.belmedex.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.belmedex.client.activities.ContactImagesActivity;
import com.belmedex.client.activities.DialogActivity;
import com.belmedex.client.activities.MainActivity;
import com.belmedex.client.model.VAudioPlayer;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VHistoryRecord;
import com.belmedex.client.views.AudioPlayerView;
import com.belmedex.client.views.AudioRecorderView;
import com.belmedex.client.views.custom.chat.ChatFileView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Voice messages, playing them, and the gallery of a chat's images. */
public class VoiceTest extends AppRun {

    /** Holds the microphone button for ms; released over the cancel button when cancel. */
    private void record(Activity chat, long ms, boolean cancel) throws Exception {
        // The recorder is searched from the decor view because the chat screen holds it somewhere
        // inside its own view tree; the touch coordinates below are then relative to the record
        // button.
        AudioRecorderView recorder = FilesTest.find(chat.getWindow().getDecorView(), AudioRecorderView.class);
        View button = recorder.findViewById(R.id.record_layout);
        float x = button.getWidth() / 2f;
        float y = button.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All three events share down time t, and their event times differ by only 10 and 20 ms.
        // The length of the recording therefore comes from the real Thread.sleep between press and
        // release, which the first test checks against the file size.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        advance(300);
        Thread.sleep(ms);
        settle();
        if (cancel) {
            // Moving to the recorder's full width drags the finger away from the button's centre.
            // The release below reuses this x, so a cancelled recording is also let go there.
            x = recorder.getWidth();
            button.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
            settle();
        }
        // Taken before the release, so the screen is captured while the button is still held.
        shot(chat);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        advance(1000);
    }

    /** Logs alice out and opens bob, then his chat with alice. */
    private Activity bobOpensAlice() throws Exception {
        back(running(DialogActivity.class));
        // The chat opens by clicking ALICE's row in bob's contact list, on the screen that
        // switchTo returns.
        contactRow(switchTo("bob@chat.example", "bob secret").getWindow().getDecorView(), ChatTest.ALICE).performClick();
        advance(1000);
        return follow();
    }

    /** Taps the middle of the chat row. */
    static Activity tap(AppRun run, Activity a, View row) {
        // The row's left and top are relative to its parent, the RecyclerView. Adding half the
        // row's size gives the row's centre in the recycler's own coordinates, which is where
        // touch delivers the event.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        touch(ChatTest.chat(a).getRecyclerView(), x, y);
        advance(1000);
        // The method is static, so it takes an AppRun to reach the instance method follow.
        return run.follow();
    }

    /**
     * Fails unless the chat shows exactly one row and that row is a file row; it then returns the
     * first file of that row's record.
     */
    private static VHistoryRecord.VFileTransferRecord onlyFile(Activity a) {
        List<View> rows = ChatTest.rows(a);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0) instanceof ChatFileView);
        return ChatTest.recordOf(a, rows.get(0)).files.get(0);
    }

    @Test
    public void keptVoiceMessageReachesTheOtherProfileAndACancelledOneNot() throws Exception {
        Activity a = aliceChatsWithBob();
        ChatTest.chat(a).getVoiceMailView().performClick();
        settle();
        record(a, 600, true);
        // The cancelled recording must leave the chat empty. The kept recording that follows is
        // then the only row, which onlyFile requires.
        assertTrue("nothing is sent for a cancelled recording", ChatTest.rows(a).isEmpty());
        record(a, 1200, false);
        String name = onlyFile(a).name;
        assertTrue(name, name.matches("voice-.*\\.wav"));

        a = bobOpensAlice();
        VHistoryRecord.VFileTransferRecord file = onlyFile(a);
        assertEquals(name, file.name);
        // 8000 samples of two bytes a second, after a 44-byte header.
        long ms = (new File(file.fsItem.localPath).length() - 44) / 16;
        assertTrue("recorded for " + ms + " ms", ms >= 1200 && ms < 3000);
    }

    @Test
    public void voiceMessagePlaysToItsEndWithAPause() throws Exception {
        Activity a = aliceChatsWithBob();
        ChatTest.chat(a).getVoiceMailView().performClick();
        settle();
        record(a, 2200, false);
        a = bobOpensAlice();
        a = tap(this, a, ChatTest.rows(a).get(0));
        AudioPlayerView player = ChatTest.chat(a).getAudioPlayer();
        assertTrue("the player shows", player != null && player.isShown());
        VAudioPlayer state = VDataStore.getInstance().obtainObject(VAudioPlayer.class);
        assertTrue(state.file_name.endsWith(".wav"));
        // file_duration is compared in whole units. The 2200 ms recording must come out as 2 or 3.
        assertTrue("" + state.file_duration, state.file_duration >= 2 && state.file_duration <= 3);
        // Playback runs on real time, so about a second must really pass before pausing. That is
        // why the paused position is expected to be at least 1.
        Thread.sleep(1100);
        advance(100);
        shot(a);
        player.findViewById(R.id.pause_playing).performClick();
        advance(100);
        int at = state.duration;
        assertTrue("paused at " + at, state.paused && at >= 1);
        // The 1500 ms wait is longer than the gap that would let a running player move on, so an
        // unchanged duration shows the pause holds.
        Thread.sleep(1500);
        advance(100);
        assertEquals("a paused message stands still", at, state.duration);
        player.findViewById(R.id.resume_playing).performClick();
        advance(100);
        assertFalse(state.paused);
        // After resuming, the rest of the message plays out. The end of playback is seen when
        // VDataStore no longer holds a VAudioPlayer.
        FilesTest.waitFor(() -> VDataStore.getInstance().obtainObject(VAudioPlayer.class) == null);
        assertNull("the player ends with the message", VDataStore.getInstance().obtainObject(VAudioPlayer.class));
        assertFalse(player.isShown());
    }

    /** A photo of one colour on the device's storage. */
    static Uri photo(String name, int color) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Only the size matters to the check below; the colour makes the two photos distinct.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A real image. Decoding it here, first on the test's thread, keeps the host's native
        // decoder from first starting up on the app's image worker threads, which at times aborts.
        assertEquals(40, android.graphics.BitmapFactory.decodeFile(f.getPath()).getWidth());
        return Uri.fromFile(f);
    }

    /** How many pages of the pager show their decoded photo. */
    static int shownPhotos(ViewPager pager) {
        // Only pages that are currently children of the pager are counted, not the adapter's
        // count. Each page counts when its first ImageView holds a drawable whose class is exactly
        // BitmapDrawable; a subclass, another drawable type or no drawable does not count.
        int n = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.widget.ImageView v = FilesTest.find(pager.getChildAt(i), android.widget.ImageView.class);
            if (v != null && v.getDrawable() != null && v.getDrawable().getClass() == android.graphics.drawable.BitmapDrawable.class) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void galleryOpenedOnOnePhotoPagesToTheOther() throws Exception {
        Activity a = back(aliceChatsWithBob());
        ArrayList<Uri> photos = new ArrayList<>();
        photos.add(photo("first.png", android.graphics.Color.RED));
        photos.add(photo("second.png", android.graphics.Color.BLUE));
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putExtra(Intent.EXTRA_STREAM, photos);
        // The activity is started from the Application rather than from an Activity, which Android
        // only allows with FLAG_ACTIVITY_NEW_TASK.
        app.startActivity(share.setClassName(app, com.belmedex.client.activities.AllContactsActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        a = follow();
        clickText(a, "bob");
        click(a, R.id.send_button);

        // The photos are sent from the share screen, so the chat is reopened from MainActivity's
        // contact list to see what arrived.
        contactRow(running(MainActivity.class).getWindow().getDecorView(), ChatTest.BOB).performClick();
        advance(1000);
        a = follow();
        List<View> rows = ChatTest.rows(a);
        assertEquals(2, rows.size());
        // The second photo's row is tapped, so the gallery is expected to open on index 1 rather
        // than on the first page.
        a = tap(this, a, rows.get(1));
        assertTrue(a.toString(), a instanceof ContactImagesActivity);
        ViewPager pager = view(a, R.id.pager);
        assertEquals("both photos of the chat", 2, pager.getAdapter().getCount());
        assertEquals("opened on the one tapped", 1, pager.getCurrentItem());
        // false switches pages without smooth scrolling, so the current item is 0 at once.
        pager.setCurrentItem(0, false);
        FilesTest.waitFor(() -> shownPhotos(pager) == 2);
        assertEquals("both photos show", 2, shownPhotos(pager));
        shot(a);
        List<String> pages = new ArrayList<>();
        // Each page fragment is matched to its photo through the path in its extra_image_data
        // argument. The check holds only if both pages' fragments exist at the same time.
        for (Fragment f : ((ContactImagesActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof com.belmedex.client.fragments.ImageDetailFragment) {
                pages.add(new File(f.getArguments().getString("extra_image_data")).getName());
            }
        }
        assertTrue(pages.toString(), pages.contains("first.png") && pages.contains("second.png"));
        assertEquals(0, pager.getCurrentItem());
    }
}

/*
 * Robolectric tests that drive MainActivity's circular knobs, booster button and volume keys, then
 * read the effects from the shared audio state: stream volume, equalizer band levels, media-player
 * channel gains and the percent labels. Each test first calls launch() from AppTest, and the small
 * helpers read views and services through the launched activity. The first test also restarts the
 * host and the service to check that the queue and the last song survive. Expected numbers come
 * from a knob's progress over its maximum: bands span -1500 up to 0, volume spans 0 to 15, and
 * balance centres on 250 of 500.
 */
package com.dorredor.lapptech.player;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's knobs, buttons and volume keys, and the start and restart of the player. */
public class MainScreenTest extends AppTest {

    private View view(int id) {
        return main.get().findViewById(id);
    }

    private CircularSeekBar knob(int id) {
        return (CircularSeekBar) view(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int streamVolume() {
        return MusicService.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * The equalizer API takes the band index as a short, hence the cast.
     */
    private static int band(int n) {
        return MusicService.equalizer.getBandLevel((short) n);
    }

    private ShadowMediaPlayer player() {
        return shadowOf(MusicService.mediaPlayer);
    }

    /**
     * Only the key-down event is sent; a true result means the activity consumed the key.
     */
    private boolean key(int code) {
        return main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** The title and artist on the player's notification (id 1). */
    private String notificationText() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertNotNull("player notification", n);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so its text
        // views can be read like ordinary views.
        View content = n.contentView.apply(app, new FrameLayout(app));
        return ((TextView) content.findViewById(R.id.songTitle)).getText() + " / "
                + ((TextView) content.findViewById(R.id.songArtist)).getText();
    }

    @Test
    public void startQueuesLibraryStartsServiceAndRestoresLastSong() throws Exception {
        launch();
        List<Long> ids = new ArrayList<>();
        List<String> songs = new ArrayList<>();
        // The expected queue is rebuilt from the media store in ascending title order, leaving out
        // .flac files, so the service's queue must follow the same order and filter.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                null, null, MediaStore.Audio.Media.TITLE + " ASC")) {
            while (c.moveToNext()) {
                if (!c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)).endsWith(".flac")) {
                    ids.add(c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID)));
                    songs.add(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)) + " / "
                            + c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                }
            }
        }
        assertEquals(9, ids.size());
        List<Long> queued = new ArrayList<>();
        for (Song song : PlayerState.songQueue) {
            queued.add(song.getId());
        }
        assertEquals(ids, queued);
        assertEquals(service.get(), PlayerState.musicService);
        assertEquals(songs.get(0), notificationText());

        // The skip only shows after a delay, so the main looper is idled past one second (1100 ms)
        // before the notification is read.
        app.sendBroadcast(new Intent("com.dorredor.lapptech.player.ACTION_NEXT"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(songs.get(1), notificationText());
        service.destroy();

        setUpHost();    // a new process: static state gone, saved preferences kept
        launch();
        // After the restart the index comes back as 1, the song skipped to before the service was
        // destroyed.
        assertEquals(1, MusicService.currentIndex);
        assertEquals((long) ids.get(1), PlayerState.songQueue.get(1).getId());
        assertEquals(songs.get(1), notificationText());

        // Swiped from the recent apps, then opened again in the same process.
        MusicService stopped = service.get();
        // Simulates the user swiping the task away; the activity and the service are then torn
        // down and launched again without clearing static state.
        stopped.onTaskRemoved(new Intent(app, MainActivity.class));
        main.pause().stop().destroy();
        service.destroy();
        launch();
        assertNotSame(stopped, PlayerState.musicService);
        assertEquals(service.get(), PlayerState.musicService);
        assertEquals(1, MusicService.currentIndex);
        assertEquals(songs.get(1), notificationText());
        // Turning bass after the relaunch checks that the new service's equalizer receives knob
        // changes: 600 of 1500 gives -1500 + 600 = -900 on band 4.
        turn(knob(R.id.basson), 600, 1500);
        assertEquals(-1500 + 600, band(4));
    }

    @Test
    public void bassKnobSetsBand4PercentAndTwin() {
        launch();
        // Progress 600 of 1500 gives 600 / 1500 = 40 percent for the label and -900 for band 4,
        // and the twin knob basson1 follows to 600.
        turn(knob(R.id.basson), 600, 1500);
        assertEquals(600, knob(R.id.basson).getProgress());
        assertEquals(-1500 + 600, band(4));
        assertEquals("40", text(R.id.bass_text));
        assertEquals(600, knob(R.id.basson1).getProgress());
    }

    @Test
    public void bassBoostRaisesVolumeAndBassThenRestoresThem() {
        launch();
        // Starting values to restore later: bass 300 of 1500 (20 percent) and volume 5 of 15 (33
        // percent).
        turn(knob(R.id.basson), 300, 1500);
        turn(knob(R.id.cir_vol1), 5, 15);
        assertEquals(5, streamVolume());

        tap(view(R.id.booster));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Confirming the dialog forces volume to 15, bass to full (band 4 at -1500 + 1500 = 0) and
        // shows "MAX" and "100".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(15, streamVolume());
        assertEquals("MAX", text(R.id.bass_text));
        assertEquals("100", text(R.id.volume_text));
        assertEquals(0, band(4));
        assertEquals(1500, knob(R.id.basson).getProgress());
        assertEquals(15, knob(R.id.cir_vol1).getProgress());

        // A second tap opens no new dialog, since the latest dialog stays the same one, and it
        // puts back the earlier 5 and 300 with their labels.
        tap(view(R.id.booster));
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(5, streamVolume());
        assertEquals(-1500 + 300, band(4));
        assertEquals(300, knob(R.id.basson).getProgress());
        assertEquals(300, knob(R.id.basson1).getProgress());
        assertEquals("20", text(R.id.bass_text));
        assertEquals(5, knob(R.id.cir_vol1).getProgress());
        assertEquals("33", text(R.id.volume_text));
    }

    @Test
    public void volumeKnobAndVolumeKeysSetStreamVolumeWithinBounds() {
        launch();
        // 10 of 15 is 66.7 percent, and the label shows "66" because the fraction is truncated;
        // the second volume knob mirrors the first.
        turn(knob(R.id.cir_vol1), 10, 15);
        assertEquals(10, streamVolume());
        assertEquals("66", text(R.id.volume_text));
        assertEquals(10, knob(R.id.cir_vol2).getProgress());

        // Each volume key moves the stream by one step and moves the knob with it: 11 of 15 gives
        // 73.3, shown as "73".
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(11, streamVolume());
        assertEquals(11, knob(R.id.cir_vol1).getProgress());
        assertEquals("73", text(R.id.volume_text));
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(9, streamVolume());

        // At the top (15) volume-up stays at 15, and at the bottom (0) volume-down stays at 0;
        // both keys still report as consumed.
        turn(knob(R.id.cir_vol1), 15, 15);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(15, streamVolume());
        assertEquals(15, knob(R.id.cir_vol1).getProgress());
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(14, streamVolume());
        turn(knob(R.id.cir_vol1), 0, 15);
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, streamVolume());
        assertEquals(0, knob(R.id.cir_vol1).getProgress());
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, streamVolume());
    }

    @Test
    public void balanceKnobAttenuatesOneChannelAndMonoOverridesIt() {
        launch();
        // Progress 100 is left of the centre at 250, so the left channel stays at full gain and
        // the right drops to 100 / 250 = 0.4, shown as "L/40".
        turn(knob(R.id.bal_virtu), 100, 500);
        assertEquals(1f, player().getLeftVolume(), 1e-6);
        assertEquals(100 / 250f, player().getRightVolume(), 1e-6);
        assertEquals("L/40", text(R.id.balance_text));

        // Progress 400 mirrors this: the left gain is (500 - 400) / 250 = 0.4 and the label reads
        // "R/40".
        turn(knob(R.id.bal_virtu), 400, 500);
        assertEquals(100 / 250f, player().getLeftVolume(), 1e-6);
        assertEquals(1f, player().getRightVolume(), 1e-6);
        assertEquals("R/40", text(R.id.balance_text));
        assertEquals(400, knob(R.id.bal_virtu1).getProgress());

        // The first mono click sets both gains to 1, and the second click brings back the balance
        // gains of 0.4 and 1.
        view(R.id.mono).performClick();
        assertEquals(1f, player().getLeftVolume(), 1e-6);
        assertEquals(1f, player().getRightVolume(), 1e-6);
        view(R.id.mono).performClick();
        assertEquals(100 / 250f, player().getLeftVolume(), 1e-6);
        assertEquals(1f, player().getRightVolume(), 1e-6);
    }

    @Test
    public void thirdKnobSetsBand2AndStoresIt() {
        launch();
        // The third knob drives band 2 with the same rule as bass: 600 of 1500 gives -900 and
        // "40".
        turn(knob(R.id.virtuon), 600, 1500);
        assertEquals(-1500 + 600, band(2));
        assertEquals("40", text(R.id.reverb_text));
        assertEquals(-1500 + 600, PlayerState.bandLevels[4]);
        assertEquals(600, knob(R.id.virtuon1).getProgress());
    }

    @Test
    public void knobPercentRulesAtEdges() {
        launch();
        // Pairs of progress and expected percent; 1499 / 1500 = 99.93 is truncated to 99, so only
        // full progress shows 100.
        int[][] cases = {{0, 0}, {750, 50}, {1499, 99}, {1500, 100}};
        for (int[] c : cases) {
            turn(knob(R.id.basson), c[0], 1500);
            assertEquals("bass " + c[0], String.valueOf(c[1]), text(R.id.bass_text));
            assertEquals("band 4 at " + c[0], -1500 + c[0], band(4));
            turn(knob(R.id.virtuon), c[0], 1500);
            assertEquals("virtualizer " + c[0], String.valueOf(c[1]), text(R.id.reverb_text));
            assertEquals("band 2 at " + c[0], -1500 + c[0], band(2));
        }
        // Volume percent truncates as well: 7 / 15 = 46.7 gives 46, and 14 / 15 = 93.3 gives 93.
        int[][] volume = {{0, 0}, {7, 46}, {14, 93}, {15, 100}};
        for (int[] c : volume) {
            turn(knob(R.id.cir_vol1), c[0], 15);
            assertEquals("volume " + c[0], String.valueOf(c[1]), text(R.id.volume_text));
            assertEquals(c[0], streamVolume());
        }
    }

    @Test
    public void balanceGainRuleAtEdges() {
        launch();
        // progress, left gain, right gain, text
        Object[][] cases = {
                {0, 1f, 0f, "L/0"}, {1, 1f, 1 / 250f, "L/0"}, {249, 1f, 249 / 250f, "L/99"},
                {250, 1f, 1f, "100"},
                {251, 249 / 250f, 1f, "R/99"}, {499, 1 / 250f, 1f, "R/0"}, {500, 0f, 1f, "R/0"}};
        for (Object[] c : cases) {
            turn(knob(R.id.bal_virtu), (Integer) c[0], 500);
            assertEquals("left at " + c[0], (Float) c[1], player().getLeftVolume(), 1e-6);
            assertEquals("right at " + c[0], (Float) c[2], player().getRightVolume(), 1e-6);
            assertEquals("text at " + c[0], c[3], text(R.id.balance_text));
        }
    }
}

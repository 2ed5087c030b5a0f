/*
 * Robolectric tests that drive the playback service through its notification broadcasts,
 * phone-call states, task removal and the main looper's clock, then check MusicService's static
 * state and the shadow media player. Skips change currentIndex at once, but the new song only
 * starts about one second later, so tests advance the looper by 999 and then 1001 ms around that
 * edge. press() broadcasts an action under a shared prefix and idles the looper, and playing()
 * compares the shadow player's data source with the song's path. Several tests restart the host
 * with setUpHost() to check what is saved to preferences and read back at the next start.
 */
package com.dorredor.lapptech.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playback service and the notification's buttons, as a user and Android drive them. */
public class ServiceTest extends AppTest {

    /**
     * Prefix joined to names such as ACTION_NEXT to build the broadcast actions the service
     * listens for.
     */
    private static final String ACTION = "com.dorredor.lapptech.player.";

    @Test
    public void notificationSkipsWrapAndPlayOneSecondLater() {
        launch();
        List<Song> queue = PlayerState.songQueue;
        int last = queue.size() - 1;

        // Previous from index 0 wraps to the last index; at 999 ms the song is not yet playing,
        // and 2 ms later it is.
        press("ACTION_PREV");
        assertEquals(last, MusicService.currentIndex);
        advance(999);
        assertFalse(playing(queue.get(last)));
        advance(2);
        assertEquals(MusicService.PlayState.play, MusicService.playState);
        assertTrue(playing(queue.get(last)));
        assertEquals(queue.get(last).getTitle(), shownTitle());
        // The skip notification is checked through its title and text extras, while the player
        // notification (id 1) is checked through its inflated layout.
        Notification skip = notification(Ui.Notifier.ID);
        assertEquals(queue.get(last).getTitle(), skip.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(queue.get(last).getArtist(), skip.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Next from the last index wraps back to 0, with the same one-second start.
        press("ACTION_NEXT");
        assertEquals(0, MusicService.currentIndex);
        advance(999);
        assertFalse(playing(queue.get(0)));
        advance(2);
        assertTrue(playing(queue.get(0)));
        assertEquals(queue.get(0).getTitle(), shownTitle());
        assertEquals(queue.get(0).getTitle(), notification(Ui.Notifier.ID).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void notificationPauseAndPlayToggle() {
        launch();
        Song song = startSecondSong();
        advance(5000);

        // The pause action flips the state to pause and leaves the shadow player IDLE; a second
        // press resumes.
        press("ACTION_PAUSE");
        assertEquals(MusicService.PlayState.pause, MusicService.playState);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(MusicService.mediaPlayer).getState());

        press("ACTION_PAUSE");
        assertEquals(MusicService.PlayState.play, MusicService.playState);
        assertTrue(playing(song));
        int position = MusicService.mediaPlayer.getCurrentPosition();
        // Resuming must continue near the 5000 ms reached before the pause, within 100 ms either
        // way.
        assertTrue("resumed at " + position, position >= 4900 && position <= 5100);
    }

    @Test
    public void notificationOpenStartsMainScreen() {
        launch();
        press("ACTION_OPEN");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void notificationCloseStopsServiceAndKeepsSong() {
        MainActivity activity = launch();
        Song song = startSecondSong();

        // Close marks closeRequested, pauses playback and starts MainActivity rather than stopping
        // anything directly.
        press("ACTION_CLOSE");
        assertTrue(PlayerState.closeRequested);
        assertEquals(MusicService.PlayState.pause, MusicService.playState);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // Handing that intent to the activity stops the service and finishes the activity.
        main.newIntent(started);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MusicService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        assertNotNull(notification(1));
        Equalizer equalizer = MusicService.equalizer;
        // Destroying the service releases the equalizer, so reading it throws
        // IllegalStateException; it also saves the current song id under audio_id and removes
        // notification 1.
        service.destroy();
        assertThrows("released", IllegalStateException.class, equalizer::getEnabled);
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.shared_pref), Context.MODE_PRIVATE);
        assertEquals(song.getId(), prefs.getLong("audio_id", -1));
        assertNull(notification(1));
    }

    @Test
    public void finishedSongAdvancesOrRepeats() {
        launch();
        List<Song> queue = PlayerState.songQueue;
        Song last = queue.get(queue.size() - 1);
        press("ACTION_PREV");
        advance(1001);
        assertTrue(playing(last));

        // Waiting the last song's length plus the one-second gap, with repeat on, wraps to index 0
        // and plays it.
        advance(Integer.parseInt(last.getDuration()) + 1001);
        assertEquals(0, MusicService.currentIndex);
        assertTrue(playing(queue.get(0)));

        // With repeat off, the test expects the finished song at index 0 to start again from under
        // 2000 ms.
        MusicService.repeat = false;
        advance(Integer.parseInt(queue.get(0).getDuration()) + 1001);
        assertEquals(0, MusicService.currentIndex);
        assertTrue(playing(queue.get(0)));
        assertTrue(MusicService.mediaPlayer.getCurrentPosition() < 2000);
    }

    @Test
    public void unreadableSongIsNotShownPlaying() {
        launch();
        // Setting this path as a data source now throws IOException, so the skip to index 1 must
        // leave the state at pause with nothing playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(PlayerState.songQueue.get(1).getPath()),
                new IOException("unreadable"));
        press("ACTION_NEXT");
        advance(1001);
        assertEquals(MusicService.PlayState.pause, MusicService.playState);
        assertFalse(MusicService.mediaPlayer.isPlaying());
    }

    @Test
    public void callPausesAndItsEndResumesButNotAUserPause() {
        launch();
        Song song = startSecondSong();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // A ringing call pauses playback, and returning to idle resumes the same song.
        call(phone, TelephonyManager.CALL_STATE_RINGING);
        assertEquals(MusicService.PlayState.pause, MusicService.playState);
        assertFalse(MusicService.mediaPlayer.isPlaying());
        call(phone, TelephonyManager.CALL_STATE_IDLE);
        assertEquals(MusicService.PlayState.play, MusicService.playState);
        assertTrue(playing(song));

        // After a user pause, a call that rings and ends must not resume playback.
        press("ACTION_PAUSE");
        call(phone, TelephonyManager.CALL_STATE_RINGING);
        call(phone, TelephonyManager.CALL_STATE_IDLE);
        assertEquals(MusicService.PlayState.pause, MusicService.playState);
        assertFalse(MusicService.mediaPlayer.isPlaying());
    }

    @Test
    public void removedTaskSavesSettingsForTheNextStart() throws Exception {
        launch();
        Song song = startSecondSong();
        advance(7000);
        press("ACTION_PAUSE");
        MusicService.shuffle = true;
        MusicService.repeat = false;

        // Task removal writes shuffle, repeat, the pause position (about 7000 ms) and the song
        // index to the default preferences, and setUpHost() with launch() must read them back.
        service.get().onTaskRemoved(new Intent(app, MainActivity.class));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("shuffle", false));
        assertFalse(prefs.getBoolean("repeat", true));
        int paused = prefs.getInt("pos_during_pause", -1);
        assertTrue("paused at " + paused, paused >= 6900 && paused <= 7100);
        assertEquals(song.getIndex(), prefs.getInt("songPos", -1));

        setUpHost();
        launch();
        assertTrue(MusicService.shuffle);
        assertFalse(MusicService.repeat);
        assertEquals(paused, MusicService.pausePosition);
    }

    @Test
    public void timeTextAndSkipRules() {
        // The text is whole seconds plus one: 185000 ms is 185 + 1 = 186 s, "3:06"; 0 gives
        // "0:01"; 59999 gives 59 + 1 = 60, "1:00". Input that is not a number, and null, gives
        // "0:00".
        assertEquals("3:06", MusicService.formatMillis("185000"));
        assertEquals("0:01", MusicService.formatMillis("0"));
        assertEquals("1:00", MusicService.formatMillis("59999"));
        assertEquals("0:00", MusicService.formatMillis("3:05"));
        assertEquals("0:00", MusicService.formatMillis(null));

        launch();
        List<Song> queue = PlayerState.songQueue;
        press("ACTION_NEXT");
        advance(600);
        // A second next 600 ms after the first restarts the one-second wait, so at 1200 ms neither
        // song plays and song 2 starts only 1001 ms after the second press.
        press("ACTION_NEXT");
        advance(600);
        assertEquals(2, MusicService.currentIndex);
        assertFalse(playing(queue.get(1)));
        assertFalse(playing(queue.get(2)));
        advance(401);
        assertTrue(playing(queue.get(2)));
        // Right after the start the position is near 0 ms, which shows as "0:01" under the
        // plus-one rule; 61500 ms later it is 61 + 1 = 62 s, "1:02".
        assertEquals("0:01", MusicService.currentPositionText());
        advance(61500);
        assertEquals("1:02", MusicService.currentPositionText());
        // The duration text uses the same rule, so it is rebuilt here from the song's duration in
        // milliseconds.
        long seconds = Long.parseLong(queue.get(2).getDuration()) / 1000 + 1;
        assertEquals(String.format("%d:%02d", seconds / 60, seconds % 60), MusicService.durationText());
    }

    /** From idle, "next" on the notification and the one-second wait: the second song plays. */
    private Song startSecondSong() {
        press("ACTION_NEXT");
        advance(1001);
        Song song = PlayerState.songQueue.get(1);
        assertTrue(playing(song));
        return song;
    }

    private void press(String action) {
        app.sendBroadcast(new Intent(ACTION + action));
        idle();
    }

    private static void call(TelephonyManager phone, int state) {
        // Robolectric's telephony shadow sets the call state along with a number; idling then
        // delivers the change to the service.
        shadowOf(phone).setCallState(state, "123");
        idle();
    }

    private static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static boolean playing(Song song) {
        MediaPlayer player = MusicService.mediaPlayer;
        // Null-safe, so the check is false when no player exists or when it holds a different
        // source.
        return player != null && player.isPlaying()
                && DataSource.toDataSource(song.getPath()).equals(shadowOf(player).getDataSource());
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private String shownTitle() {
        Notification shown = notification(1);
        return ((TextView) shown.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.songTitle)).getText().toString();
    }
}

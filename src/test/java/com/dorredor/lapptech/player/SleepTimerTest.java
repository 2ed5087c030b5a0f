/*
 * Robolectric tests of the sleep timer screen, reached through the main screen's side menu as a
 * user would reach it. openTimer must run first: it stores the built SleepTimerActivity in timer,
 * which shown() reads, while notified() inflates the big view of notification id 1. Time moves
 * only through advance, which idles the main looper for a fixed span, so countdown ticks fire at
 * known points. One test drives the arc and switch and checks the pause at zero; the other sends
 * ACTION_TIMER broadcasts directly and checks the mm:ss text on both the screen and the
 * notification.
 */
package com.dorredor.lapptech.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorredor.lapptech.player.dialog.SleepTimerActivity;
import com.triggertrap.seekarc.SeekArc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The sleep timer screen: its arc, switch and countdown, and the countdown in the notification. */
public class SleepTimerTest extends AppTest {

    /**
     * Set by openTimer and replaced near the end of the first test when the screen is built again;
     * shown() reads whichever instance is held here.
     */
    private SleepTimerActivity timer;

    /** MainActivity's side menu, entry "Sleep timer". */
    private void openTimer() {
        MainActivity main = launch();
        main.findViewById(R.id.menu_button).performClick();
        idle();
        // The side menu is a separate static window; the first child of its content frame holds
        // the entries, each cast to TextView without a check.
        ViewGroup menu = (ViewGroup) ((ViewGroup) MainActivity.sideMenu.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Every entry with this text is clicked; if none matches, no activity is started and
            // the intent below is null.
            if (((TextView) menu.getChildAt(i)).getText().toString().equals("Sleep timer")) {
                menu.getChildAt(i).performClick();
            }
        }
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the shadow and the activity is built by hand, setup() taking it through create,
        // start and resume.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SleepTimerActivity.class.getName(), intent.getComponent().getClassName());
        timer = Robolectric.buildActivity(SleepTimerActivity.class, intent).setup().get();
        idle();
    }

    private String shown() {
        return ((TextView) timer.findViewById(R.id.progress)).getText().toString();
    }

    /** The count_down text of the notification's big view, or null when it is hidden. */
    private String notified() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // Applying the RemoteViews inflates a fresh view tree on each call, so the text reflects
        // the notification as last posted.
        TextView countDown = (TextView) notification.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.count_down);
        return countDown.getVisibility() == View.VISIBLE ? countDown.getText().toString() : null;
    }

    private static void advance(Duration time) {
        // Runs every main-looper task due within the span, as if that much time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void arcStartsACountdownThatPausesPlaybackAtZero() {
        openTimer();
        // The notification's play button starts the first song.
        app.sendBroadcast(new Intent("com.dorredor.lapptech.player.ACTION_PAUSE"));
        idle();
        assertEquals(MusicService.PlayState.play, MusicService.playState);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MusicService.mediaPlayer).getState());

        SeekArc arc = (SeekArc) timer.findViewById(R.id.seekArc);
        Switch onOff = (Switch) timer.findViewById(R.id.cd_switch);
        assertFalse(arc.isEnabled());
        onOff.performClick();
        assertTrue(arc.isEnabled());
        turn(arc, 45, 120);
        // 44:57 is 2697 seconds, three below 45 × 60 = 2700, after 2.5 s of looper time.
        advance(Duration.ofMillis(2500));
        assertEquals("44:57", shown());
        assertEquals("44:57", notified());

        // Off keeps the seconds left; on resumes from them.
        onOff.performClick();
        assertFalse(arc.isEnabled());
        // 2697 is the 44:57 shown just before, kept in the app's shared preferences.
        assertEquals(2697, timer.getSharedPreferences("@@SHARED%%", Context.MODE_PRIVATE).getInt("last_count", 0));
        // Ten seconds with the switch off must leave the text unchanged, showing that the
        // countdown stopped.
        advance(Duration.ofSeconds(10));
        assertEquals("44:57", shown());
        onOff.performClick();
        // Resumed from 2697, the text reads 44:54, which is 2694 seconds, the same three-second
        // drop as after the first start.
        advance(Duration.ofMillis(2500));
        assertEquals("44:54", shown());

        // The arc again: a new 45-minute countdown, which pauses playback at zero.
        turn(arc, 45, 120);
        // At 44 of 45 minutes playback is still on, so the pause waits for zero.
        advance(Duration.ofMinutes(44));
        assertEquals(MusicService.PlayState.play, MusicService.playState);
        advance(Duration.ofMinutes(1));
        assertEquals("00:00", shown());
        // At zero the notification stays posted but hides its countdown, so notified() returns
        // null.
        assertNull(notified());
        assertEquals(MusicService.PlayState.pause, MusicService.playState);
        // After the pause the shadow player is expected in IDLE.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(MusicService.mediaPlayer).getState());

        // Opened again, the screen shows no time left, and its switch starts no countdown.
        timer = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
        assertEquals("00:00", shown());
        ((Switch) timer.findViewById(R.id.cd_switch)).performClick();
        advance(Duration.ofSeconds(2));
        assertEquals("00:00", shown());
    }

    /** The timer's ticks carry the seconds left; the screen and the notification show them as mm:ss. */
    @Test
    public void secondsLeftShowAsZeroPaddedMinutesAndSeconds() {
        openTimer();
        // Worked pairs: 3725 s is 62 min 5 s, so minutes go past 59; 555 s is 9 min 15 s, padded
        // to 09:15.
        int[] seconds = {3725, 65, 600, 555, 754};
        String[] texts = {"62:05", "01:05", "10:00", "09:15", "12:34"};
        for (int i = 0; i < seconds.length; i++) {
            // Sending the tick broadcast directly skips the countdown, so any number of seconds
            // can be shown.
            app.sendBroadcast(new Intent("ACTION_TIMER").putExtra("progress", seconds[i]));
            idle();
            assertEquals(texts[i], shown());
            assertEquals(texts[i], notified());
        }
        // After the last tick of 754 s the arc reads 12, so it shows whole minutes with the
        // seconds dropped.
        assertEquals(12, ((SeekArc) timer.findViewById(R.id.seekArc)).getProgress());
        assertTrue(((Switch) timer.findViewById(R.id.cd_switch)).isChecked());

        // A zero tick shows 00:00 and hides the notification's countdown, as at the end of a real
        // countdown.
        app.sendBroadcast(new Intent("ACTION_TIMER").putExtra("progress", 0));
        idle();
        assertEquals("00:00", shown());
        assertNull(notified());
    }
}

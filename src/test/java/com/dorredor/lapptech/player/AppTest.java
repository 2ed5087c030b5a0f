package com.dorredor.lapptech.player;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorredor.lapptech.player.dialog.SleepTimerActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import media.MediaLibraryProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app: the media library, the tracks' durations, and the service
 * that MainActivity starts. The app keeps its state in static fields, which are put back before
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final Map<Field, Object> INITIAL = new HashMap<>();

    static {
        for (Class<?> c : new Class<?>[]{PlayerState.class, MusicService.class, MediaListFragment.class,
                SongList.class, SleepTimerActivity.class, MainActivity.class}) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    try {
                        INITIAL.put(field, copy(field.get(null)));
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    protected Application app;
    protected ActivityController<MainActivity> main;
    protected ServiceController<MusicService> service;

    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        int length = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), length);
        System.arraycopy(value, 0, copy, 0, length);
        return copy;
    }

    @Before
    public void setUpHost() throws Exception {
        for (Map.Entry<Field, Object> entry : INITIAL.entrySet()) {
            entry.getKey().set(null, copy(entry.getValue()));
        }
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(MediaLibraryProvider.class, "media");
        for (Map.Entry<String, Integer> track : MediaLibraryProvider.durations(app).entrySet()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getKey()),
                    new ShadowMediaPlayer.MediaInfo(track.getValue(), 0));
        }
    }

    /** Starts the app as Android does: MainActivity, the service it asked for, then the screen. */
    protected MainActivity launch() {
        main = Robolectric.buildActivity(MainActivity.class).create();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
        }
        main.start().postCreate(null).resume().visible();
        idle();
        return main.get();
    }

    /** A finger on a knob or arc at the angle of the given progress: down, move, up. */
    protected static void turn(View knob, int progress, int max) {
        double angle = Math.toRadians(135 + 270.0 * progress / max);
        float x = knob.getWidth() / 2f + (float) (knob.getWidth() / 3f * Math.cos(angle));
        float y = knob.getHeight() / 2f + (float) (knob.getHeight() / 3f * Math.sin(angle));
        touch(knob, x, y, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
    }

    /** A finger tap on the middle of a view. */
    protected static void tap(View view) {
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    /** Touches at (x, y) of the view go to its window, so a view that is cut off or covered misses them. */
    private static void touch(View view, float x, float y, int... actions) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long time = SystemClock.uptimeMillis();
        for (int action : actions) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + x, at[1] + y, 0));
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Robolectric tests that drive MainActivity's equalizer page (page 1) and extras page (page 2)
 * with taps and synthetic touches. They then check the views, PlayerState, MusicService's
 * equalizer, saved presets, toasts, dialogs, the notification and the intents started. openPage
 * must run first in each test, because it sets the activity field that view, settle and the
 * assertions read. view looks ids up by name, so loops can reach the numbered views basebar1..10,
 * bar1..10 and prg1..10.
 */
package com.dorredor.lapptech.player;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The equalizer page (bars, scroll buttons, custom presets) and the extras page (themes, share, mail, rate). */
public class EqualizerPageTest extends AppTest {

    /**
     * Set by openPage. The theme test reassigns it because the rebuilt screen is a new
     * MainActivity, and view() resolves against whatever this holds.
     */
    private MainActivity activity;

    /** Right after start, a finger on the page's tab: the page shows and its tab lights. */
    private void openPage(int page, int tab, int lit) {
        // Launches afresh for each test. The asserts prove that the tab moved the pager and
        // swapped its own icon to the lit drawable.
        activity = launch();
        tap(activity.findViewById(tab));
        assertEquals(page, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(lit, shadowOf(((ImageView) activity.findViewById(tab)).getDrawable()).getCreatedFromResId());
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(String name) {
        // getIdentifier turns a name such as "basebar3" into its id at run time. Because the cast
        // is unchecked, a wrong expected type fails only where the caller assigns the result.
        return (T) activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static void touch(View bar, float y) {
        long time = SystemClock.uptimeMillis();
        // Down, move and up all land at one point, centred across the bar and sharing one time
        // stamp, so the bar ends on the value for that height.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, bar.getWidth() / 2f, y, 0));
        }
        idle();
    }

    /** Lets a smooth scroll run out, then draws a frame (Robolectric draws none by itself; a frame applies the scroll). */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void eachPairOfBarsDrivesItsBandAndTheButtonsScroll() {
        openPage(1, R.id.tab_equalizer, R.drawable.equaon);
        for (int n = 1; n <= 10; n++) {
            VerticalSeekBar base = view("basebar" + n);
            assertEquals(3000, base.getMax());
            // Touches bar n at n/11 of its height so that every bar gets a different value; on a
            // 330 px bar, bar 1 is touched at y = 30.
            float y = base.getHeight() * n / 11f;
            touch(base, y);
            // The bars are vertical with their maximum at the top. For y = 30 of 330, 3000 * 30 /
            // 330 truncates to 272, so progress is 2728, the label reads 2728 * 100 / 3000 = 90
            // and the band level is -1500 + 2728 = 1228.
            int progress = 3000 - (int) (3000 * y / base.getHeight());
            assertEquals(progress, base.getProgress());
            assertEquals(progress, ((VerticalSeekBar) view("bar" + n)).getProgress());
            assertEquals(String.valueOf(progress * 100 / 3000), ((TextView) view("prg" + n)).getText().toString());
            assertEquals(-1500 + progress, PlayerState.bandLevels[n - 1]);
            // Two bars share each of the five bands: (n - 1) / 2 maps bars 1-2 to band 0 and bars
            // 9-10 to band 4. A band therefore holds the level of whichever bar of its pair was
            // touched last.
            assertEquals(-1500 + progress, MusicService.equalizer.getBandLevel((short) ((n - 1) / 2)));
        }

        HorizontalScrollView scroll = view("hr_scrol");
        View left = view("left");
        View right = view("right");
        left.performClick();
        settle();
        assertEquals(0, scroll.getScrollX());
        right.performClick();
        settle();
        right.performClick();
        settle();
        // Two presses on right reach 160 and one press on left returns to 80, so each press moves
        // the view by 80 pixels; at the left edge, left stays at 0.
        assertEquals(160, scroll.getScrollX());
        left.performClick();
        settle();
        assertEquals(80, scroll.getScrollX());
    }

    private void savePreset(String name) {
        view("save").performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ArrayList<String> savedNames() {
        ArrayList<String> names = new ArrayList<>();
        for (Preset preset : new PresetStore(app).loadAll()) {
            names.add(preset.getName());
        }
        return names;
    }

    @Test
    public void savePresetStoresTheBandsUnderANewNameOnly() {
        openPage(1, R.id.tab_equalizer, R.drawable.equaon);
        touch(view("basebar1"), 40);
        touch(view("basebar10"), 120);
        String[] bands = new String[10];
        for (int n = 1; n <= 10; n++) {
            // Expected bands use the same -1500 offset and are kept as strings, the form getBands
            // returns.
            bands[n - 1] = String.valueOf(-1500 + ((VerticalSeekBar) view("basebar" + n)).getProgress());
        }

        savePreset("Rock");
        assertEquals(1, new PresetStore(app).count());
        Preset saved = new PresetStore(app).loadAll().get(0);
        assertEquals("Rock", saved.getName());
        assertArrayEquals(bands, saved.getBands());

        // An empty name and a repeated name are both refused with a toast, and the store still
        // holds one preset.
        savePreset("");
        assertEquals("You have not enter name.", ShadowToast.getTextOfLatestToast());
        savePreset("Rock");
        assertEquals("This name is already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new PresetStore(app).count());

        // The duplicate check is case-sensitive.
        savePreset("rock");
        assertEquals(Arrays.asList("Rock", "rock"), savedNames());
    }

    @Test
    public void whiteThemeIsAskedForThenRebuildsTheScreenAndNotification() {
        openPage(2, R.id.tab_extras, R.drawable.favon);
        view("blue").performClick();
        assertEquals("Already Set", ShadowToast.getTextOfLatestToast());

        // Kept to prove that the theme change replaced the activity rather than restyling it.
        MainActivity blue = activity;
        view("white").performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Showing the question leaves the theme at 0; only the positive button changes it, to 2
        // for white.
        assertEquals(0, PlayerState.theme);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(2, PlayerState.theme);
        // Re-read from AppTest's main, which now holds the rebuilt MainActivity, as the next
        // assert proves.
        activity = main.get();
        assertNotSame(blue, activity);
        assertEquals(R.drawable.white_powerbassoff, shadowOf(view("booster").getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.white_knobwtshadow, shadowOf(view("rel_volume").getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.white_eq_left, shadowOf(((ImageView) view("left")).getDrawable()).getCreatedFromResId());
        // The player's notification, posted under id 1, must be rebuilt from the white layout too.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(R.layout.white_notification, notification.contentView.getLayoutId());
    }

    @Test
    public void shareMailAndRateStartTheirIntents() {
        openPage(2, R.id.tab_extras, R.drawable.favon);
        String link = "play.google.com/store/apps/details?id=" + activity.getPackageName();

        view("shareit").performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        view("emailer").performClick();
        // Mail goes through a chooser. The send intent itself travels as the chooser's
        // EXTRA_INTENT, with exactly one recipient.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        view("like_us").performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), rate.getData());

        // No store app: only the web page answers.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + link));
        // A made-up browser is registered only for the web intent, and checkActivities makes
        // unresolvable starts fail. The market intent can then no longer open, and the app has to
        // fall back to the web page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        view("like_us").performClick();
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fallback.getAction());
        assertEquals(web.getData(), fallback.getData());
        // The failed market start leaves nothing else recorded, so the web intent is the only one.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

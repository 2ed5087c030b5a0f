/*
 * Drives the app like a user and reports one screen. start reads the screen system property,
 * launches the main activity and opens the chosen screen from the side menu; for SecondActivity it
 * also turns to the albums tab and taps the first album. Each step that starts an activity goes
 * through follow, which builds the next activity from the intent Robolectric recorded. show then
 * walks the visible view tree into indented text, adds the notification's song title and artist
 * when one is posted, prints it all and draws the root view into a PNG under target.
 */
package com.dorredor.lapptech.player;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app in Robolectric as Android would, opens the screen
 * named by -Dscreen the way a user does, prints what it shows and writes target/SCREEN.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // Any name other than MainActivity, SecondActivity, SongAndCats or SongList still goes
        // through open, which then picks the Sleep timer entry.
        String screen = System.getProperty("screen", "MainActivity");
        Activity activity = launch();
        if (!screen.equals("MainActivity")) {
            // SecondActivity has no menu entry; it is reached from the Library screen, so the menu
            // is opened as for SongAndCats first.
            activity = open(activity, screen.equals("SecondActivity") ? "SongAndCats" : screen);
        }
        if (screen.equals("SecondActivity")) {
            // the albums tab, then a tap on its first album
            ((android.support.v4.view.ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1, false);
            // One second of looper time lets the tab's list load and lay out before it is
            // searched.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Takes the first RecyclerView, in depth-first order, that is on screen and has
            // children, which leaves out lists of tabs that are not showing.
            RecyclerView list = (RecyclerView) visible(activity.getWindow().getDecorView(), RecyclerView.class);
            list.getChildAt(0).performClick();
            activity = follow(activity);
        }
        show(activity, screen);
    }

    private Activity open(Activity main, String screen) {
        main.findViewById(R.id.menu_button).performClick();
        idle();
        // The whole decor view is searched, so entries are found at any depth.
        ViewGroup menu = (ViewGroup) MainActivity.sideMenu.getWindow().getDecorView();
        // click stops at the first handled match; if nothing matches, no activity starts and
        // follow gets a null intent.
        click(menu, screen.equals("SongAndCats") ? "Library" : screen.equals("SongList") ? "Now playing" : "Sleep timer");
        return follow(main);
    }

    private Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type;
        try {
            // The class named by the intent is loaded by name and must be an Activity, or
            // asSubclass throws ClassCastException; a class that cannot be found is rethrown as an
            // AssertionError.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity next = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return next;
    }

    /**
     * Depth-first search for a TextView whose whole text equals text; it returns what performClick
     * returns, so a match with no click listener gives false and the search goes on to later
     * views.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View visible(View view, Class<?> type) {
        // A match must be shown, have some part on screen, be of the given type and have at least
        // one child; the cast means type must be a ViewGroup type.
        if (view.isShown() && view.getGlobalVisibleRect(new Rect()) && type.isInstance(view) && ((ViewGroup) view).getChildCount() > 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visible(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show(Activity activity, String screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("== " + screen + " ==\n");
        print(activity, root, out, "");
        // When no notification with id 1 is posted, the notification line is left out.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        if (notification != null) {
            FrameLayout parent = new FrameLayout(app);
            // The small content view is inflated here, not the big one, to read the title and
            // artist.
            View content = notification.contentView.apply(app, parent);
            out.append("notification: ").append(((TextView) content.findViewById(R.id.songTitle)).getText())
                    .append(" / ").append(((TextView) content.findViewById(R.id.songArtist)).getText()).append('\n');
        }
        System.out.print(out);

        // The bitmap takes the root's laid-out size, and NATIVE graphics mode makes draw produce
        // real pixels; a width or height of zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File file = new File("target", screen + ".png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen written to " + file.getAbsolutePath());
    }

    private static void print(Activity activity, View view, StringBuilder out, String indent) {
        // A view that is hidden or wholly off screen is skipped together with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Only positive ids are looked up; View.NO_ID is -1.
        String id = view.getId() > 0 ? name(activity, view.getId()) : "";
        // A TextView with text prints as its id and the quoted text; an ImageView prints only when
        // it has an id, with its drawable's resource name or "image". Other views print nothing,
        // but their children are still visited, each level one space deeper.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(id).append(" \"").append(((TextView) view).getText()).append("\"\n");
        } else if (view instanceof ImageView && !id.isEmpty()) {
            // A result that is not above zero, or a missing drawable, falls back to "image".
            int res = ((ImageView) view).getDrawable() == null ? 0 : shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            out.append(indent).append(id).append(" [").append(res > 0 ? name(activity, res) : "image").append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(activity, ((ViewGroup) view).getChildAt(i), out, indent + " ");
            }
        }
    }

    private static String name(Activity activity, int res) {
        try {
            // An id not found in the app's resources makes getResourceEntryName throw
            // Resources.NotFoundException, a RuntimeException, and prints as an empty name.
            return activity.getResources().getResourceEntryName(res);
        } catch (RuntimeException e) {
            return "";
        }
    }
}

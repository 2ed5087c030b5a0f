package com.dorredor.lapptech.player;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorredor.lapptech.player.MusicService.PlayState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Song lists: SecondActivity, the library's now playing tab, SongList. Drags and swipes are finger gestures. */
@Config(qualifiers = "w411dp-h820dp")
public class ListsTest extends AppTest {

    /** The queue MainActivity loads: every track of library.tsv but the .flac one, by title. */
    private static final List<String> QUEUE = asList("Amber Window", "Blue Harbor", "Copper Rain",
            "Evening Drive", "Foggy Crossing", "Lullaby for Trains", "Marble Stairs", "Quiet Engines", "Salt and Cedar");

    /** Job 18: an album, artist, genre and playlist screen lists its songs; a tap plays that list from the row. */
    @Test
    public void mediaScreensListTheirSongsAndPlayThemFromTheTappedRow() throws Exception {
        playlist("Road trip", 7, 8, 3, 1); // Foggy Crossing, Neon Tidewater (.flac), Quiet Engines, Evening Drive
        SongAndCats library = (SongAndCats) open("Library");
        Object[][] cases = {
                {1, "Night Transit", asList("Evening Drive", "Lullaby for Trains", "Quiet Engines"), 2},
                {2, "Mara Quill", asList("Blue Harbor", "Salt and Cedar", "Foggy Crossing"), 1},
                {3, "Jazz", asList("Amber Window", "Copper Rain", "Foggy Crossing", "Marble Stairs"), 3},
                {4, "Road trip", asList("Foggy Crossing", "Quiet Engines", "Evening Drive"), 1}};
        for (Object[] c : cases) {
            int type = (Integer) c[0], tap = (Integer) c[3];
            List<?> songs = (List<?>) c[2];
            row(tab(library, type), (String) c[1]).performClick();
            RecyclerView list = (RecyclerView) follow(library).findViewById(R.id.recycler_view);
            assertEquals(c[1].toString(), songs, titles(list));

            row(list, (String) songs.get(tap)).performClick();
            idle();
            assertEquals(songs, queue());
            assertEquals(tap, MusicService.currentIndex);
            assertEquals(type, PlayerState.playingFrom);
            assertEquals(PlayState.play, MusicService.playState);
            assertEquals(songs.get(tap), playingTitle());
        }
    }

    /** Job 19: a playlist reorders by dragging its handle; a swipe removes the song from the playlist unless undone. */
    @Test
    public void playlistScreenReordersByDragAndRemovesSwipedSongsUnlessUndone() throws Exception {
        long id = playlist("Road trip", 7, 8, 3, 1);
        SongAndCats library = (SongAndCats) open("Library");
        row(tab(library, 4), "Road trip").performClick();
        Activity screen = follow(library);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);

        drag(list, row(list, "Foggy Crossing").findViewById(R.id.more), false);
        assertEquals(asList("Quiet Engines", "Foggy Crossing", "Evening Drive"), titles(list));

        swipe(list, row(list, "Evening Drive"));
        assertEquals("removed only once the snackbar is gone", asList(7L, 8L, 3L, 1L), members(id));
        later(5000);
        assertEquals(asList(7L, 8L, 3L), members(id));
        assertEquals(asList("Quiet Engines", "Foggy Crossing"), titles(list));

        swipe(list, row(list, "Quiet Engines"));
        find(screen.getWindow().getDecorView(), "undo").performClick();
        later(5000);
        assertEquals(asList(7L, 8L, 3L), members(id));
        assertEquals(asList("Quiet Engines", "Foggy Crossing"), titles(list));
    }

    /** Job 20: the now playing tab plays a tapped song, keeps it current while dragging, and guards removals. */
    @Test
    public void nowPlayingTabPlaysMovesAndRemovesQueuedSongs() throws Exception {
        SongAndCats library = (SongAndCats) open("Library");
        RecyclerView list = tab(library, 5);
        assertEquals(QUEUE, titles(list));
        row(list, "Copper Rain").performClick();
        later(500);
        assertEquals(2, MusicService.currentIndex);
        assertEquals(PlayState.play, MusicService.playState);
        assertEquals("Copper Rain", playingTitle());

        drag(list, row(list, "Copper Rain"), true);
        assertEquals("Copper Rain", queue().get(3));
        assertEquals(3, MusicService.currentIndex);

        more(row(list, "Copper Rain"));
        assertEquals(app.getString(R.string.this_song_is_currently_playing), asked());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        later(500);
        assertTrue(queue().contains("Copper Rain"));
        more(row(list, "Copper Rain"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(500);
        assertFalse(queue().contains("Copper Rain"));
        assertEquals(8, titles(list).size());

        while (PlayerState.songQueue.size() > 1) { // close the last row until one song is left
            more(list.getLayoutManager().findViewByPosition(PlayerState.songQueue.size() - 1));
        }
        more(list.getLayoutManager().findViewByPosition(0));
        assertEquals(app.getString(R.string.you_cant_empty_nowplaying), asked());
        assertEquals(asList("Amber Window"), queue());
    }

    /** Job 23: the songs screen lists the queue, filters it by title, and plays the tapped song. */
    @Test
    public void songsScreenListsFiltersAndPlaysTheQueue() throws Exception {
        SongAndCats library = (SongAndCats) open("Library");
        // a song taken out of the queue first: list positions then differ from the songs' library order
        more(row(tab(library, 5), "Copper Rain"));
        SongList screen = (SongList) open("Now playing");
        ListView list = (ListView) screen.findViewById(R.id.songlist);
        List<String> queued = new ArrayList<>(QUEUE);
        queued.remove("Copper Rain");
        assertEquals(queued, titles(list));

        screen.onQueryTextChange("AR");
        layout(screen);
        assertEquals(asList("Blue Harbor", "Marble Stairs", "Salt and Cedar"), titles(list));
        screen.onQueryTextChange("zz");
        layout(screen);
        assertEquals("No Matches Found", ShadowToast.getTextOfLatestToast());
        assertEquals(queued, titles(list));

        screen.onQueryTextChange("ar");
        layout(screen);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle();
        assertEquals("Marble Stairs", queue().get(MusicService.currentIndex));
        assertEquals(PlayState.play, MusicService.playState);
        assertEquals("Marble Stairs", playingTitle());
    }

    /**
     * Rules of the now playing close button: removing a song before the playing one shifts
     * currentIndex, removing one after it leaves it; a song removed while shuffled stays out when
     * shuffle is turned off.
     */
    @Test
    public void nowPlayingRemovalsKeepThePlayingSongAndTheUnshuffledOrder() throws Exception {
        SongAndCats library = (SongAndCats) open("Library");
        RecyclerView list = tab(library, 5);
        row(list, "Foggy Crossing").performClick();
        later(500);
        assertEquals(4, MusicService.currentIndex);
        more(row(list, "Amber Window"));
        assertEquals(3, MusicService.currentIndex);
        more(row(list, "Salt and Cedar"));
        assertEquals(QUEUE.subList(1, 8), queue());
        assertEquals(3, MusicService.currentIndex);
        assertEquals(PlayState.play, MusicService.playState);

        shadowOf(library).clickMenuItem(R.id.shuffle);
        layout(library);
        List<String> left = new ArrayList<>(QUEUE.subList(1, 8));
        String gone = null;
        for (int i = 0; gone == null; i++) {
            // a song that shuffling moved, and not the playing one
            if (i != MusicService.currentIndex && left.indexOf(queue().get(i)) != i) {
                gone = queue().get(i);
            }
        }
        more(row(list, gone));
        shadowOf(library).clickMenuItem(R.id.shuffle);
        left.remove(gone);
        assertEquals(left, queue());
        assertEquals("Foggy Crossing", queue().get(MusicService.currentIndex));
    }

    /** Opened without an album or artist, the screen lists every song. */
    @Test
    public void albumAndArtistScreensWithoutAnIdListEverySong() {
        launch();
        for (int type = 1; type <= 2; type++) {
            Activity screen = Robolectric.buildActivity(SecondActivity.class,
                    new Intent(app, SecondActivity.class).putExtra("type", type)).setup().get();
            layout(screen);
            List<String> shown = titles((RecyclerView) screen.findViewById(R.id.recycler_view));
            shown.sort(null);
            assertEquals(QUEUE, shown);
        }
    }

    /**
     * A drag in a filtered now playing list leaves no song current (index -1); a tap on a song, a
     * row's close button and an album's screen still work.
     */
    @Test
    public void withNoSongCurrentSongsPlayRowsCloseAndAlbumsList() throws Exception {
        SongAndCats library = (SongAndCats) open("Library");
        for (int time = 0; time < 2; time++) {
            RecyclerView list = tab(library, 5);
            search(library, "ar");
            drag(list, row(list, "Blue Harbor"), true);
            assertEquals(-1, MusicService.currentIndex);
            if (time == 1) {
                more(row(list, "Salt and Cedar"));
                assertFalse(queue().contains("Salt and Cedar"));
            }
            search(library, "");
            if (time == 1) {
                row(tab(library, 1), "Harbor Lights").performClick();
                RecyclerView album = (RecyclerView) follow(library).findViewById(R.id.recycler_view);
                assertEquals(asList("Blue Harbor", "Foggy Crossing", "Salt and Cedar"), titles(album));
            }
            row(tab(library, 0), "Copper Rain").performClick();
            idle();
            assertEquals(QUEUE, queue());
            assertEquals("Copper Rain", playingTitle());
        }
    }

    /** A drag that passes several rows at once: the list plays in the order it shows. */
    @Test
    public void dragsOverSeveralRowsKeepTheShownOrder() throws Exception {
        playlist("Road trip", 7, 3, 1, 2); // Foggy Crossing, Quiet Engines, Evening Drive, Blue Harbor
        SongAndCats library = (SongAndCats) open("Library");
        RecyclerView now = tab(library, 5);
        jump(now, row(now, "Amber Window"), true);
        assertEquals(titles(now), queue());
        row(tab(library, 4), "Road trip").performClick();
        RecyclerView list = (RecyclerView) follow(library).findViewById(R.id.recycler_view);
        jump(list, row(list, "Foggy Crossing").findViewById(R.id.more), false);
        List<String> shown = titles(list);
        assertEquals(asList("Quiet Engines", "Evening Drive", "Foggy Crossing", "Blue Harbor"), shown);
        row(list, "Quiet Engines").performClick();
        idle();
        assertEquals(shown, queue());
    }

    /** The library's lists and a playlist's screen close every cursor they open. */
    @Test
    public void listsCloseTheirCursors() throws Exception {
        Tracked.opened.clear();
        Robolectric.setupContentProvider(Tracked.class, "media");
        playlist("Road trip", 7, 3);
        playlist("Empty");
        SongAndCats library = (SongAndCats) open("Library");
        row(tab(library, 4), "Road trip").performClick();
        follow(library);
        assertEquals(asList(), Tracked.opened.stream().filter(c -> !c.isClosed())
                .map(Cursor::getNotificationUri).collect(Collectors.toList()));
    }

    /** The media library, noting every cursor it hands out. */
    public static class Tracked extends media.MediaLibraryProvider {
        static final List<Cursor> opened = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            Cursor cursor = super.query(uri, projection, selection, args, sort);
            opened.add(cursor);
            return cursor;
        }
    }

    /** A playlist in the media library, as the media scanner would hold it. */
    private long playlist(String name, long... audioIds) {
        ContentValues values = new ContentValues();
        values.put(Playlists.NAME, name);
        Uri uri = app.getContentResolver().insert(Playlists.EXTERNAL_CONTENT_URI, values);
        long id = Long.parseLong(uri.getLastPathSegment());
        for (int i = 0; i < audioIds.length; i++) {
            values = new ContentValues();
            values.put(Playlists.Members.AUDIO_ID, audioIds[i]);
            values.put(Playlists.Members.PLAY_ORDER, i + 1);
            app.getContentResolver().insert(Playlists.Members.getContentUri("external", id), values);
        }
        return id;
    }

    private List<Long> members(long playlist) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Playlists.Members.getContentUri("external", playlist),
                new String[]{Playlists.Members.AUDIO_ID}, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    /** MainActivity's side menu entry (launching the app first), then the screen it starts. */
    private Activity open(String entry) throws Exception {
        MainActivity home = main == null ? launch() : main.get();
        home.findViewById(R.id.menu_button).performClick();
        idle();
        find(MainActivity.sideMenu.getWindow().getDecorView(), entry).performClick();
        return follow(home);
    }

    private static List<String> queue() {
        return PlayerState.songQueue.stream().map(Song::getTitle).collect(Collectors.toList());
    }

    private static Activity follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity next = Robolectric.buildActivity(type, intent).setup().get();
        layout(next);
        return next;
    }

    private static RecyclerView tab(SongAndCats library, int tab) {
        ViewPager pager = (ViewPager) library.findViewById(R.id.container);
        pager.setCurrentItem(tab, false);
        layout(library);
        FragmentCachePagerAdapter adapter = (FragmentCachePagerAdapter) pager.getAdapter();
        return adapter.getCachedFragment(tab).getView().findViewById(R.id.list);
    }

    /** Idles, then measures and lays out the screen (411 x 820, the configured size) so the rows exist. */
    private static void layout(Activity activity) {
        idle();
        View decor = activity.getWindow().getDecorView();
        int exactly = View.MeasureSpec.EXACTLY;
        decor.measure(View.MeasureSpec.makeMeasureSpec(411, exactly), View.MeasureSpec.makeMeasureSpec(820, exactly));
        decor.layout(0, 0, 411, 820);
        idle();
    }

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The TextView showing that text in the view tree, or null. */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The song titles the rows show, in list order. */
    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            out.add(row == null ? null : ((TextView) row.findViewById(R.id.litem1)).getText().toString());
        }
        return out;
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.litem1)).getText().toString());
        }
        assertEquals(list.getCount(), out.size());
        return out;
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            if (row != null && find(row, text) != null) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** A finger down on the view's centre (held for a long press if asked), moved one row and a half down, lifted. */
    private static void drag(RecyclerView list, View on, boolean longPress) {
        float[] at = centre(list, on);
        gesture(list, at[0], at[1], at[0], at[1] + 1.5f * list.getChildAt(0).getHeight(), longPress);
    }

    /** Types the query into the library's search field. */
    private static void search(SongAndCats library, String query) {
        MenuItem item = ((Toolbar) library.findViewById(R.id.toolbar)).getMenu().findItem(R.id.searchiii);
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, false);
        layout(library);
    }

    /** A drag two rows and a half down in one move of the finger. */
    private static void jump(RecyclerView list, View on, boolean longPress) {
        float[] at = centre(list, on);
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        later(longPress ? ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100 : 20);
        float y = at[1] + 2.5f * list.getChildAt(0).getHeight();
        for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], y, 0));
            later(20);
        }
        settle(list);
    }

    /** A finger across the row to the right edge of the list. */
    private static void swipe(RecyclerView list, View row) {
        float y = centre(list, row)[1];
        gesture(list, 20, y, list.getWidth() - 20, y, false);
    }

    private static void gesture(RecyclerView list, float x, float y, float toX, float toY, boolean longPress) {
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        later(longPress ? ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100 : 20);
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
            later(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        settle(list);
    }

    /** Lets the animations end and draws a frame, as Android would: the touch helper drops ended ones when drawing. */
    private static void settle(RecyclerView list) {
        later(1000);
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static float[] centre(View parent, View view) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        for (View v = view; v != parent; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        return new float[]{x, y};
    }

    /** A tap on the row's "more" button (close in the now playing list). */
    private static void more(View row) {
        row.findViewById(R.id.more).performClick();
        later(500);
    }

    private static String asked() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String playingTitle() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        View content = shadowOf(manager).getNotification(1).contentView.apply(app, new FrameLayout(app));
        return ((TextView) content.findViewById(R.id.songTitle)).getText().toString();
    }
}

/*
 * Robolectric tests that reach SongAndCats through MainActivity's side menu and drive its tabs,
 * search field, options, row popups and dialogs. They check PlayerState, MusicService's static
 * state, the media store's playlist tables, toasts and the notification. open must come first,
 * because it fills the library and screen fields that the other helpers read. page and list select
 * a tab and lay its list out tall enough that every row is a child view, which texts, getChildAt
 * and songMenu depend on. Tabs as the asserts use them: 0 songs, 1 albums, 2 artists, 3 genres, 4
 * playlists, 5 the queue.
 */
package com.dorredor.lapptech.player;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The library screen (SongAndCats): its tabs, playing from it, search, the song menu, playlists, shuffle. */
public class LibraryTest extends AppTest {

    /** library.tsv's titles by title, without its .flac track. */
    private static final List<String> SONGS = Arrays.asList("Amber Window", "Blue Harbor", "Copper Rain",
            "Evening Drive", "Foggy Crossing", "Lullaby for Trains", "Marble Stairs", "Quiet Engines", "Salt and Cedar");
    /**
     * The playlists table, used both to insert fixtures and to read back what the app wrote.
     */
    private static final Uri PLAYLISTS = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

    /**
     * Both are set by open; screen is kept so that a test can drive the activity's lifecycle
     * itself.
     */
    private SongAndCats library;
    private ActivityController<SongAndCats> screen;

    @Test
    public void tabsShowTheLibraryAndTheQueue() {
        open();
        assertEquals(SONGS, texts(list(0), R.id.litem1));
        assertEquals(Arrays.asList("Harbor Lights", "Night Transit", "Paper Moons"), texts(list(1), R.id.album_name));
        assertEquals(Arrays.asList("Mara Quill", "Oskar Vell", "The Lantern Club"), texts(list(2), R.id.album_name));
        assertEquals(Arrays.asList("Electronic", "Jazz", "Pop"), texts(list(3), R.id.album_name));
        // With no playlists, the tab hides its list and shows the empty text instead.
        assertEmpty(page(4), "No " + library.getString(R.string.playlist));
        assertEquals(SONGS, titles(PlayerState.songQueue));
        assertEquals(SONGS, texts(list(5), R.id.litem1));
    }

    @Test
    public void tapOnASongPlaysItWithinTheWholeLibrary() {
        open();
        // Starts from a one-song queue, so the tap below must rebuild the queue from the whole
        // library.
        playAlone("cedar");
        // Row 4 is Foggy Crossing, the fifth title of SONGS.
        list(0).getChildAt(4).performClick();
        idle();
        assertEquals(SONGS, titles(PlayerState.songQueue));
        assertEquals(0, PlayerState.playingFrom);
        assertPlaying("Foggy Crossing", 4);
        View row = list(0).getChildAt(4);
        // The playing row is marked by its background and a green title.
        assertEquals(R.drawable.finallight1, shadowOf(row.getBackground()).getCreatedFromResId());
        assertEquals(app.getResources().getColor(R.color.green), ((TextView) row.findViewById(R.id.litem1)).getCurrentTextColor());
        assertEquals("Foggy Crossing / Mara Quill", notification());
    }

    @Test
    public void searchFiltersTheTabAndATapPlaysTheHitAlone() {
        open();
        // Filtering ignores case: "aR" keeps the three titles containing "ar", and every other
        // title drops out.
        search("aR");
        assertEquals(Arrays.asList("Blue Harbor", "Marble Stairs", "Salt and Cedar"), texts(list(0), R.id.litem1));
        // Row 1 of the filtered list is Marble Stairs. The queue becomes that song alone at index
        // 0, and playingFrom records 6, not the tab's 0.
        list(0).getChildAt(1).performClick();
        idle();
        assertEquals(Collections.singletonList("Marble Stairs"), titles(PlayerState.songQueue));
        assertEquals(6, PlayerState.playingFrom);
        assertPlaying("Marble Stairs", 0);
        assertEquals("Marble Stairs / Oskar Vell", notification());
    }

    @Test
    public void songMenuMakesPlaylistsAndQueuesSongs() {
        open();
        // Create playlist on row 0 makes a playlist that holds Amber Window.
        songMenu(0, R.string.create_playlist);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Road trip");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList("Road trip"), column(PLAYLISTS, "name"));
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(column(PLAYLISTS, "_id").get(0)));
        assertEquals(Collections.singletonList("Amber Window"), column(members, "title"));
        assertEquals(Collections.singletonList("Road trip"), texts(list(4), R.id.album_name));

        // The same song is added twice. The first add succeeds; the second is refused with
        // not_added and leaves the members unchanged. Sorting keeps the check independent of
        // member order.
        for (int time = 0; time < 2; time++) {
            songMenu(1, R.string.add_to_playlist);
            AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Road trip", choose.getListView().getAdapter().getItem(0));
            choose.getListView().performItemClick(null, 0, 0);
            idle();
            assertEquals(app.getString(time == 0 ? R.string.added_successfully : R.string.not_added), ShadowToast.getTextOfLatestToast());
            List<String> titles = column(members, "title");
            Collections.sort(titles);
            assertEquals(Arrays.asList("Amber Window", "Blue Harbor"), titles);
        }

        // With the whole library queued, Copper Rain is already there, so the add is refused and
        // the queue stays as it is. After playAlone the queue holds one song, and the same add
        // appends to it.
        songMenu(2, R.string.add_to_now_playing);
        assertEquals(app.getString(R.string.not_added), ShadowToast.getTextOfLatestToast());
        assertEquals(SONGS, titles(PlayerState.songQueue));
        playAlone("cedar");
        songMenu(2, R.string.add_to_now_playing);
        assertEquals(app.getString(R.string.added_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Salt and Cedar", "Copper Rain"), titles(PlayerState.songQueue));
    }

    @Test
    public void confirmedDeleteRemovesThePlaylist() {
        // Fixtures are inserted straight into the media store before the library opens, so the
        // library loads them at start.
        addPlaylist("Road trip");
        addPlaylist("Work");
        open();
        assertEquals(Arrays.asList("Road trip", "Work"), texts(list(4), R.id.album_name));
        // deletePlaylistRow always deletes row 0: Road trip first, then Work. Each time, the store
        // and the tab must agree.
        deletePlaylistRow();
        assertEquals(Collections.singletonList("Work"), column(PLAYLISTS, "name"));
        assertEquals(Collections.singletonList("Work"), texts(list(4), R.id.album_name));
        deletePlaylistRow();
        assertEquals(Collections.emptyList(), column(PLAYLISTS, "name"));
        assertEmpty(page(4), "No Playlists");
    }

    @Test
    public void shuffleKeepsTheCurrentSongAndRepeatToggles() {
        open();
        list(0).getChildAt(4).performClick();
        idle();
        option(R.id.shuffle);
        assertTrue(MusicService.shuffle);
        // currentIndex follows the playing song into its shuffled position.
        assertEquals("Foggy Crossing", PlayerState.songQueue.get(MusicService.currentIndex).getTitle());
        List<String> shuffled = titles(PlayerState.songQueue);
        assertNotEquals(SONGS, shuffled);
        // Sorting proves that the shuffle is a permutation of the same nine songs.
        Collections.sort(shuffled);
        assertEquals(SONGS, shuffled);
        option(R.id.shuffle);
        assertFalse(MusicService.shuffle);
        // Turning shuffle off restores library order and puts currentIndex back on Foggy Crossing
        // at 4.
        assertEquals(SONGS, titles(PlayerState.songQueue));
        assertEquals(4, MusicService.currentIndex);
        // Repeat starts on, since the first toggle turns it off.
        option(R.id.repeat);
        assertFalse(MusicService.repeat);
        option(R.id.repeat);
        assertTrue(MusicService.repeat);
    }

    // ---- rules ----

    @Test
    public void titleFilterIgnoresCaseAndAnEmptyQueryRestoresAll() {
        addPlaylist("Road trip");
        addPlaylist("Work");
        // Each search applies to the tab that list selected just before it; an empty query brings
        // back every row of that tab.
        open();
        search("AMBER");
        assertEquals(Collections.singletonList("Amber Window"), texts(list(0), R.id.litem1));
        search("");
        assertEquals(SONGS, texts(list(0), R.id.litem1));
        list(1);
        search("nIgHt");
        assertEquals(Collections.singletonList("Night Transit"), texts(list(1), R.id.album_name));
        search("");
        assertEquals(Arrays.asList("Harbor Lights", "Night Transit", "Paper Moons"), texts(list(1), R.id.album_name));
        list(4);
        search("ROAD");
        assertEquals(Collections.singletonList("Road trip"), texts(list(4), R.id.album_name));
        search("");
        assertEquals(Arrays.asList("Road trip", "Work"), texts(list(4), R.id.album_name));
    }

    @Test
    public void shuffleOffAfterTheQueueGrewKeepsTheShuffledOrder() {
        open();
        // The queue is Salt and Cedar alone, then rows 0-4 (Amber Window to Foggy Crossing) are
        // appended, six songs in all, before shuffle goes on.
        playAlone("cedar");
        for (int row = 0; row < 5; row++) {
            songMenu(row, R.string.add_to_now_playing);
        }
        option(R.id.shuffle);
        // Row 5, Lullaby for Trains, is added while shuffled and lands at the end, at index 6.
        songMenu(5, R.string.add_to_now_playing);
        List<String> queue = titles(PlayerState.songQueue);
        assertEquals("Lullaby for Trains", queue.get(6));
        // Turning shuffle off after the queue grew drops originalQueue and keeps the current
        // order, including the late song, with the same song still current.
        option(R.id.shuffle);
        assertNull(PlayerState.originalQueue);
        assertEquals(queue, titles(PlayerState.songQueue));
        assertEquals("Salt and Cedar", PlayerState.songQueue.get(MusicService.currentIndex).getTitle());
    }

    /** After a tap on a search hit, the playing song's uri names that song. */
    @Test
    public void playingASearchHitNamesThatSong() {
        open();
        search("aR");
        list(0).getChildAt(1).performClick();
        idle();
        assertEquals(PlayerState.songQueue.get(0).getUri(), MusicService.currentTrackUri.toString());
    }

    /** A second delete dialog opened before the first was confirmed deletes nothing more. */
    @Test
    public void twoConfirmedDeletesOfOnePlaylistDeleteIt() {
        addPlaylist("Road trip");
        addPlaylist("Work");
        open();
        // Two taps open two confirm dialogs for one row before either is answered. The last two
        // dialogs shown are those two, and both are confirmed.
        View delete = list(4).getChildAt(0).findViewById(R.id.delete);
        delete.performClick();
        delete.performClick();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown.subList(shown.size() - 2, shown.size())) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals(Collections.singletonList("Work"), column(PLAYLISTS, "name"));
        assertEquals(Collections.singletonList("Work"), texts(list(4), R.id.album_name));
    }

    /** Songs added to a playlist, whatever their ids, play in the order they were added. */
    @Test
    public void playlistSongsKeepTheOrderTheyWereAddedIn() {
        open();
        // Row 2, Copper Rain, seeds the playlist. Rows 6 and 1 (Marble Stairs, Blue Harbor) are
        // then added in that order, which is not their library order.
        songMenu(2, R.string.create_playlist);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Road trip");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        for (int row : new int[]{6, 1}) {
            songMenu(row, R.string.add_to_playlist);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            idle();
        }
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(column(PLAYLISTS, "_id").get(0)));
        assertEquals(Arrays.asList("Copper Rain", "Marble Stairs", "Blue Harbor"), column(members, "title"));
    }

    /** Typing a search, or leaving the screen, while the library still loads. */
    @Test
    public void typingOrLeavingWhileTheLibraryLoadsBreaksNothing() {
        // AsyncTask work is collected instead of run, so the library stays mid-load while the
        // search and the broadcast arrive.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        open();
        search("amber");
        app.sendBroadcast(new Intent("com.dorredor.lapptech.player.ACTION_PAUSE")); // the notification's play
        idle();
        loads.remove(0).run(); // the songs; the tabs' lists are still loading
        idle();
        // The screen is destroyed first and the remaining loads run afterwards; the test passes as
        // long as nothing throws.
        screen.pause().stop().destroy();
        while (!loads.isEmpty()) {
            loads.remove(0).run();
            idle();
        }
    }

    // ---- helpers ----

    private void open() {
        // Launches MainActivity, opens its side menu and taps the Library entry. The intent this
        // starts is then used to build SongAndCats through its full setup.
        MainActivity main = launch();
        main.findViewById(R.id.menu_button).performClick();
        idle();
        find(MainActivity.sideMenu.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals("Library")).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(SongAndCats.class, intent).setup();
        library = screen.get();
        idle();
    }

    /** The tab's page, shown and laid out tall enough for every row. */
    private View page(int tab) {
        ViewPager pager = (ViewPager) library.findViewById(R.id.container);
        pager.setCurrentItem(tab);
        idle();
        // Reads the fragment the adapter cached for the tab, so setCurrentItem and idle must have
        // created it first.
        View page = ((FragmentCachePagerAdapter) pager.getAdapter()).getCachedFragment(tab).getView();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.list);
        // An exact 480 x 4000 is tall enough for every row to get a child view; a normal height
        // would leave some rows out of getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return page;
    }

    private RecyclerView list(int tab) {
        return (RecyclerView) page(tab).findViewById(R.id.list);
    }

    private static List<String> texts(RecyclerView list, int textId) {
        List<String> out = new ArrayList<>();
        // A hidden list, as on an empty tab, yields an empty result.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> out = new ArrayList<>();
        for (Song song : songs) {
            out.add(song.getTitle());
        }
        return out;
    }

    private void assertPlaying(String title, int index) {
        assertEquals(index, MusicService.currentIndex);
        assertEquals(title, PlayerState.songQueue.get(index).getTitle());
        assertEquals(MusicService.PlayState.play, MusicService.playState);
        // The player's data source must be the queued song's path, not only the right title.
        assertEquals(DataSource.toDataSource(PlayerState.songQueue.get(index).getPath()), shadowOf(MusicService.mediaPlayer).getDataSource());
        assertTrue(MusicService.mediaPlayer.isPlaying());
    }

    private static void assertEmpty(View page, String text) {
        assertFalse(page.findViewById(R.id.list).isShown());
        assertEquals(text, ((TextView) page.findViewById(R.id.text_empty_view)).getText().toString());
    }

    /** Plays the first hit of the query alone, then clears the query. */
    private void playAlone(String query) {
        search(query);
        list(0).getChildAt(0).performClick();
        idle();
        search("");
    }

    private void deletePlaylistRow() {
        list(4).getChildAt(0).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types the query into the action bar's search field. */
    private void search(String query) {
        MenuItem item = ((Toolbar) library.findViewById(R.id.toolbar)).getMenu().findItem(R.id.searchiii);
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, false);
        idle();
    }

    private void option(int id) {
        library.onOptionsItemSelected(((Toolbar) library.findViewById(R.id.toolbar)).getMenu().findItem(id));
        idle();
    }

    /** The songs tab row's more button, then the popup menu's entry. */
    private void songMenu(int row, int entry) {
        list(0).getChildAt(row).findViewById(R.id.more).performClick();
        idle();
        // The popup menu opens as its own window, the newest one, and the entry is found there by
        // its text.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View item = find(windows.get(windows.size() - 1), v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals(app.getString(entry)));
        // Climbs from the entry's TextView to the view that is a direct child of the popup's list,
        // since performItemClick needs that row and its position.
        while (!(item.getParent() instanceof AbsListView)) {
            item = (View) item.getParent();
        }
        AbsListView menu = (AbsListView) item.getParent();
        menu.performItemClick(item, menu.getPositionForView(item), 0);
        idle();
    }

    /**
     * Depth-first, parent before children; returns the first match, or null when nothing matches.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's RemoteViews are inflated into a throwaway parent so that their texts
        // can be read.
        View content = shadowOf(manager).getNotification(1).contentView.apply(app, new FrameLayout(app));
        return ((TextView) content.findViewById(R.id.songTitle)).getText() + " / "
                + ((TextView) content.findViewById(R.id.songArtist)).getText();
    }

    private void addPlaylist(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        app.getContentResolver().insert(PLAYLISTS, values);
    }

    private List<String> column(Uri uri, String column) {
        List<String> out = new ArrayList<>();
        // No selection or sort, so rows come in the provider's order; the cursor closes when the
        // block ends.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            while (cursor.moveToNext()) {
                out.add(cursor.getString(0));
            }
        }
        return out;
    }
}

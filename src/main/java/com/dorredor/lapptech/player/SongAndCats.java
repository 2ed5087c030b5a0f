/*
 * Hosts the library browser: six ViewPager tabs for all songs, albums, artists, genres, playlists
 * and the now-playing queue, filled after a background MediaStore scan puts mp3, wav and ogg files
 * into songs. Taps and popup actions from the tab fragments arrive through SongActionListener
 * callbacks, which rebuild or edit PlayerState.songQueue, set MusicService.currentIndex and ask
 * PlayerState.musicService to play. Shuffle and repeat are static MusicService flags, and
 * shuffling keeps the unshuffled order in PlayerState.originalQueue so it can be put back. Typing
 * in the search view filters the visible tab by title, and a local broadcast receiver, registered
 * in onResume and removed in onPause, redraws the songs and queue tabs on playback updates. The
 * pager gets its adapter only after the scan, so the search, resume and broadcast paths check for
 * a missing adapter or fragment first.
 */
package com.dorredor.lapptech.player;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorredor.lapptech.player.listener.SongActionListener;
import com.dorredor.lapptech.player.model.Album;
import com.dorredor.lapptech.player.model.TrackDetails;
import com.dorredor.lapptech.player.model.TrackInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class SongAndCats extends AppCompatActivity implements SearchView.OnQueryTextListener, SongActionListener {

    /**
     * Set to this activity in onCreate; onPlaylistDeleted reaches the content resolver through it.
     */
    Context context;
    private SearchView searchView;
    /**
     * The full scanned library in title order, filled by loadSongs on a background thread; the
     * same list object is passed to tabs 0 to 4 and copied into the queue by onSongPlay.
     */
    private final ArrayList<Song> songs = new ArrayList<>();
    /**
     * Built on the first onResume and reused afterwards, so register and unregister always act on
     * the same object.
     */
    private PlaybackReceiver receiver;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Menu optionsMenu;
    private SongsPagerAdapter pagerAdapter;
    private SharedPreferences prefs;
    /**
     * searchQuery holds the last text from onQueryTextChange, and an empty value means no filter
     * is applied; tag is set to the class name in onCreate and used as the log tag.
     */
    private String searchQuery = "", tag;
    /**
     * Set by typing, cleared when a page is selected or when a swipe clears the search.
     */
    private boolean searchActive = false;

    /**
     * Maps a tapped list position to a queue index; it returns the position unchanged, so the
     * tapped row number is used directly as MusicService.currentIndex.
     */
    private int resolvePosition(int position) {

        return position;
    }

    /**
     * Keeps, in their original order, the songs whose lower-cased title contains the lower-cased
     * query, e.g. "LO" matches "Hello"; an empty query matches every song because contains("") is
     * true.
     */
    private ArrayList<Song> filterSongs(List<Song> list, String s) {

        s = s.toLowerCase();

        ArrayList<Song> newList = new ArrayList<>();
        String title;
        for (Song song : list) {
            title = song.getTitle().toLowerCase();
            if (title.contains(s)) {
                newList.add(song);
            }
        }
        return newList;
    }

    /**
     * Any exception, such as currentIndex past the end of the queue, is logged and leaves
     * currentTrackUri unchanged.
     */
    private void updateCurrentSongUri() {
        try {
            // Reads the queue at currentIndex, so it must run after currentIndex has been set for
            // the new track.
            MusicService.currentTrackUri = Uri.parse(PlayerState.songQueue.get(MusicService.currentIndex).getUri());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the shown list is shorter than the library, a search is typed and the tab is not the
     * queue tab (5), the list is a search result, and the queue becomes just the tapped song at
     * index 0. For example, a 120-song library filtered to 3 rows replaces the queue with that one
     * song and sets playingFrom to 6. Otherwise the tapped position indexes the queue the caller
     * prepared. Either way playback starts, then the URI and notification follow the new track,
     * and the tab's fragment redraws.
     */
    private void playSong(int type, int position, Song song, int size) {

        if (size < songs.size() && searchQuery != null && !searchQuery.equals("") && viewPager.getCurrentItem() != 5) {
            Log.d(tag, "entered to play from search filter");
            PlayerState.songQueue.clear();
            PlayerState.songQueue.add(song);

            MusicService.currentIndex = 0;

            PlayerState.playingFrom = 6;

        } else {
            MusicService.currentIndex = resolvePosition(position);
        }
        MusicService.playState = MusicService.PlayState.play;
        PlayerState.musicService.playCurrentSong();
        updateCurrentSongUri();
        PlayerState.musicService.updateNotification();

        // The type doubles as the tab index; the fragment is null if that tab was never created.
        MediaListFragment fragment = (MediaListFragment) ((FragmentCachePagerAdapter) viewPager.getAdapter()).getCachedFragment(type);

        if (fragment != null) {
            fragment.refreshAdapter();
        }
    }

    private boolean isSmallScreen(Context context) {

        // Masks out the size bits of screenLayout; normal, large and xlarge count as not small,
        // and anything else, such as small or undefined, counts as small, which makes onCreate
        // lock portrait.
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return false;

            default:
                return true;
        }
    }

    /**
     * Matches by id rather than by object, so a separate Song instance for the same track still
     * counts as present; it is a linear scan over the whole list.
     */
    static boolean containsSongId(ArrayList<Song> songs, long id) {

        for (Song song : songs) {
            if (song.getId() == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Needs optionsMenu, which exists only after onCreateOptionsMenu; the full-opacity icon marks
     * shuffle on.
     */
    private void updateShuffleIcon() {

        if (MusicService.shuffle) {
            optionsMenu.findItem(R.id.shuffle).setIcon(R.drawable.ic_shuffle_op_100);
        } else {
            optionsMenu.findItem(R.id.shuffle).setIcon(R.drawable.ic_shuffle_op_70);
        }
    }

    /**
     * Same case-insensitive title match as filterSongs, applied to playlists.
     */
    private ArrayList<TrackDetails> filterPlaylists(List<TrackDetails> list, String s) {

        s = s.toLowerCase();

        ArrayList<TrackDetails> newList = new ArrayList<>();
        String title;
        for (TrackDetails playlist : list) {
            title = playlist.getTitle().toLowerCase();
            if (title.contains(s)) {
                newList.add(playlist);
            }
        }
        return newList;
    }

    /**
     * Same title match for albums; applySearchFilter also uses it on the genres tab, since
     * getGenres yields a list this method accepts.
     */
    private ArrayList<Album> filterAlbums(List<Album> list, String s) {

        s = s.toLowerCase();

        ArrayList<Album> newList = new ArrayList<>();
        String title;
        for (Album album : list) {
            title = album.getTitle().toLowerCase();
            if (title.contains(s)) {
                newList.add(album);
            }
        }
        return newList;
    }

    /**
     * Runs on the background thread started in onCreate, and for MainActivity's first queue, and
     * clears songs before refilling it.
     */
    static void loadSongs(Context context, ArrayList<Song> songs) {

        // Cleared first so a second scan into the same list does not leave duplicates.
        songs.clear();
        ContentResolver musicResolver = context.getApplicationContext().getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A null projection fetches every column, and the TITLE ASC order is what gives the songs
        // tab its alphabetical order.
        Cursor musicCursor = musicResolver.query(musicUri, null, null, null, MediaStore.Audio.Media.TITLE + " ASC");


        // A null or empty cursor leaves songs empty, and the tabs then show nothing.
        if (musicCursor != null && musicCursor.moveToFirst()) {

            // Column indexes are looked up once before the loop rather than once per row.
            int ID = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media._ID);
            int TITLE = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.TITLE);
            int ARTIST = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.ARTIST);
            int DATA = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int DURATION = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int ALBUM = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int ALBUM_ID = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

            // Counts only accepted files, so for rows a.mp3, b.flac, c.ogg the songs get 0 and 1
            // and the flac row takes no number; this running index is passed into each Song.
            int i = 0;
            do {
                long thisId = musicCursor.getLong(ID);
                String title = musicCursor.getString(TITLE);
                String artist = musicCursor.getString(ARTIST);
                String data = musicCursor.getString(DATA);
                String duration = musicCursor.getString(DURATION);
                String album = musicCursor.getString(ALBUM);
                long albumId = musicCursor.getLong(ALBUM_ID);
                // The cover URI is the albumart base with the album id appended, e.g. album id 42
                // gives .../albumart/42.
                Uri imageUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
                // Takes the text after the last dot, so "/music/a.MP3" yields "MP3", which the
                // case-insensitive check accepts; a path with no dot yields the whole path.
                String extension = data.substring(data.lastIndexOf(".") + 1);
                if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("ogg")) {
                    songs.add(new Song(thisId, title, artist, data, duration, imageUri.toString(), i, album));
                    i++;
                }
            }
            while (musicCursor.moveToNext());
        }
        // Closed on every path where a cursor came back, including an empty result.
        if (musicCursor != null) musicCursor.close();

    }

    /**
     * Asks for a name in a dark device-default dialog, with white text so it stays readable there;
     * the positive button trims the text and hands it to createPlaylist with the song, and the
     * negative button only dismisses.
     */
    public static void showCreatePlaylistDialog(final Context context, final Song song) {


        final EditText editText = new EditText(context);
        editText.setTextColor(Color.WHITE);

        new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth).setTitle(R.string.create_playlist)
                .setView(editText).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                createPlaylist(context, editText.getText().toString().trim(), song);
            }
        })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Refuses a song already in the playlist, found by an AUDIO_ID query on its members. Otherwise
     * it counts the members and inserts the song one past that count, e.g. 3 members gives play
     * order 4. The song id is cast to int for the member row.
     */
    private static void addSongToPlaylist(Context context, Song song, int playlistId) {


        // count(*) makes the second query return a single row holding the number of members.
        String[] projection = new String[]{"count(*)"};
        final ContentResolver resolver = context.getContentResolver();
        final int songId = (int) song.getId();

        // First check for duplicates
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cursor = resolver.query(uri,
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?",
                new String[]{String.valueOf(songId)}, null);

        if (cursor != null && cursor.getCount() != 0) {
            cursor.close();
            Toast.makeText(context, R.string.not_added, Toast.LENGTH_SHORT).show();
        } else {
            if (cursor != null) cursor.close();

            // Only reached when the song is not yet a member; the count sets where the new row
            // goes.
            Cursor countCursor = resolver.query(uri, projection, null, null, null);
            assert countCursor != null;
            countCursor.moveToFirst();
            int count = countCursor.getInt(0);
            countCursor.close();

            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, count + 1);
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
            resolver.insert(uri, values);

            // Also append to the queue when it was loaded from a playlist
            if (PlayerState.playingFrom == 4) {
                PlayerState.songQueue.add(song);
            }

            Toast.makeText(context, R.string.added_successfully, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts a playlist row with the given name, reads its _ID back through the returned URI,
     * then adds the song to it. Any exception on the way is logged and shown as a failure toast
     * instead of reaching the dialog.
     */
    private static void createPlaylist(Context context, String name, Song song) {

        try {
            Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, name);
            ContentResolver resolver = context.getContentResolver();
            Uri newPlaylistUri = resolver.insert(uri, values);
            assert newPlaylistUri != null;

            Cursor cursor = resolver.query(newPlaylistUri, new String[]{MediaStore.Audio.Playlists._ID}, null, null, null);
            assert cursor != null;
            cursor.moveToFirst();
            // The new playlist's id is read back from the row because addSongToPlaylist needs it
            // to build the members URI.
            long playlistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
            cursor.close();

            addSongToPlaylist(context, song, (int) playlistId);
            Log.d("MainActivity", "newPlaylistUri:" + newPlaylistUri + " id : " + playlistId);

            // onResume checks this flag to reload the playlists tab.
            if (!PlayerState.playlistsChanged) {
                PlayerState.playlistsChanged = true;
            }
            Toast.makeText(context, R.string.playlist_created_successfully, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("SongsAndCats", e.getMessage());
            Toast.makeText(context, "Couldn't create playlist", Toast.LENGTH_SHORT).show();
        }

        // playlistsChanged is set whether or not creation succeeded, so onResume reloads the playlists
        // tab either way.
        if (!PlayerState.playlistsChanged) {
            PlayerState.playlistsChanged = true;
        }
    }

    /**
     * Same case-insensitive title match, applied to artists.
     */
    private ArrayList<TrackInfo> filterArtists(List<TrackInfo> list, String s) {

        s = s.toLowerCase();

        ArrayList<TrackInfo> newList = new ArrayList<>();
        String title;
        for (TrackInfo artist : list) {
            title = artist.getTitle().toLowerCase();
            if (title.contains(s)) {
                newList.add(artist);
            }
        }
        return newList;
    }

    /**
     * Sets the repeat item's icon from MusicService.repeat: op_70 when repeat is on, op_100 when
     * it is off; it needs optionsMenu like updateShuffleIcon.
     */
    private void updateRepeatIcon() {

        if (MusicService.repeat) {
            optionsMenu.findItem(R.id.repeat).setIcon(R.drawable.ic_repeat_op_70);
        } else {
            optionsMenu.findItem(R.id.repeat).setIcon(R.drawable.ic_repeat_op_100);
        }
    }

    /**
     * Flips MusicService.shuffle. Turning it on shuffles the queue with a time-based seed and
     * moves currentIndex onto the same track. Turning it off puts back the saved order if the
     * queue length is unchanged, and otherwise drops the saved order and leaves the shuffled one.
     * Whichever way shuffle went, repeat ends up true, and when it was false the repeat icon is
     * also set to op_70 here.
     */
    private void toggleShuffle() {

        MusicService.shuffle = !MusicService.shuffle;
        if (MusicService.shuffle) {

            if (PlayerState.songQueue.size() > 0) {

                // The unshuffled order is saved only when no copy exists yet, so shuffling again
                // keeps the first order, not an already-shuffled one.
                if (PlayerState.originalQueue == null || PlayerState.originalQueue.size() == 0) {
                    PlayerState.originalQueue = new ArrayList<>();
                    PlayerState.originalQueue.addAll(PlayerState.songQueue);
                }

                // currentIndex must point inside the queue here, since the track it names is
                // looked up again after shuffling.
                Song currentTrack = PlayerState.songQueue.get(MusicService.currentIndex);
                long seed = System.nanoTime();
                //shuffle songs
                Collections.shuffle(PlayerState.songQueue, new Random(seed));


                // keep pointing at the current track
                MusicService.currentIndex = PlayerState.songQueue.indexOf(currentTrack);


                // Starts playback only when idle or paused, so a track already playing is not
                // restarted by a shuffle.
                if (MusicService.playState.equals(MusicService.PlayState.idle) || MusicService.playState.equals(MusicService.PlayState.pause)) {

                    PlayerState.musicService.playCurrentSong();
                    PlayerState.musicService.updateCurrentUri();
                    PlayerState.musicService.updateNotification();
                }
            }
        } else {
            // With no saved order there is nothing to put back, and the queue stays as it is.
            if (PlayerState.originalQueue != null && PlayerState.originalQueue.size() > 0) {

                // list has not been modified so reposition tracks
                if (PlayerState.originalQueue.size() == PlayerState.songQueue.size()) {
                    // The id is taken before the queue is replaced, because currentIndex still
                    // points into the shuffled order.
                    long currentTrackId = PlayerState.songQueue.get(MusicService.currentIndex).getId();
                    PlayerState.songQueue.clear();
                    PlayerState.songQueue.addAll(PlayerState.originalQueue);
                    PlayerState.originalQueue.clear();
                    PlayerState.originalQueue = null;

                    // The first song with that id becomes current; if none matches, currentIndex
                    // is left as it was.
                    for (int i = 0; i < PlayerState.songQueue.size(); i++) {
                        Song song = PlayerState.songQueue.get(i);
                        if (song.getId() == currentTrackId) {
                            MusicService.currentIndex = i;
                            break;
                        }
                    }

                } else {
                    //queue has been updated
                    PlayerState.originalQueue.clear();
                    PlayerState.originalQueue = null;
                }
            }


        }

        if (!MusicService.repeat) {
            optionsMenu.findItem(R.id.repeat).setIcon(R.drawable.ic_repeat_op_70);
            MusicService.repeat = !MusicService.repeat;
        }
    }

    @Override
    public void onPlaylistDeleted(long playlistId, int playlistsLeft) {

        Log.v("made it to add", playlistId + "");

        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

        // Deletes the playlist whose row _ID equals playlistId.
        context.getContentResolver().delete(uri, MediaStore.Audio.Playlists._ID + " = " + playlistId, null);

        // Only deleting the last playlist reloads the playlists tab (4).
        if (playlistsLeft == 0) {
            MediaListFragment fragment = (MediaListFragment) ((FragmentCachePagerAdapter) viewPager.getAdapter()).getCachedFragment(4);

            if (fragment != null) {
                fragment.loadType(4);
            }
        }
    }

    @Override
    public void onSongMenuClick(View view, final Song song, int position, final int type) {

        // Looked up before the popup opens and captured by the listener, so "add to playlist" goes
        // to the fragment of the tab the menu came from.
        final MediaListFragment fragment = (MediaListFragment) ((FragmentCachePagerAdapter) viewPager.getAdapter()).getCachedFragment(type);

        Log.d(tag, "TYPE is " + type + " fragment : " + fragment);

        PopupMenu popup = new PopupMenu(SongAndCats.this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.create_playlist:

                        showCreatePlaylistDialog(SongAndCats.this, song);
                        return true;

                    case R.id.add_to_playlist:

                        if (fragment != null) {
                            fragment.showAddToPlaylistDialog(song);
                        }
                        return true;

                    case R.id.add_to_now_playing:

                        // Adds to the queue only if no song with the same id is already there;
                        // returning true marks the item as handled.
                        if (!containsSongId(PlayerState.songQueue, song.getId())) {
                            PlayerState.songQueue.add(song);
                            Toast.makeText(SongAndCats.this, R.string.added_successfully, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SongAndCats.this, R.string.not_added, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    default:
                        // Unknown items return false so the popup treats them as unhandled.
                        return false;
                }
            }
        });
        popup.show();
    }

    @Override
    public void onSongDeleted(Song song) {

        // contains and remove use Song equality; the static needsRefresh flag tells the list
        // fragments to redraw later.
        if (PlayerState.songQueue != null && PlayerState.songQueue.size() > 0 && PlayerState.songQueue.contains(song)) {
            MediaListFragment.needsRefresh = true;
            PlayerState.songQueue.remove(song);
        }
    }

    @Override
    public void onSongPlay(Song song, int position, int type, List<Song> list) {

        Log.d(tag, "onListFragmentInteraction " + type + " CURRENTLY_PLAYING_FROM " + PlayerState.playingFrom);

        // Stores the source tab type, an id of -1 and the song's audio id in preferences on every
        // tap.
        prefs.edit().putInt(getString(R.string.currently_playing_from), type).putInt("id", -1).putLong("audio_id", song.getId()).apply();


        boolean needNewQueue = false;
        // The queue is kept only when it already came from the full library (playingFrom 0) and
        // still mirrors it: same length, a song current, and the same id at currentIndex. Anything
        // else rebuilds the queue from songs, so a tap on the songs tab always plays within the
        // whole library.
        if (PlayerState.playingFrom == 0) {
            // The check indexes both songs and the queue at currentIndex, so it relies on that
            // index lying inside the library list. For example, with 120 songs in both lists,
            // index 7 and equal ids at 7, the queue is kept.
            if (PlayerState.songQueue.size() != songs.size() || MusicService.currentIndex == -1 ||
                    PlayerState.songQueue.get(MusicService.currentIndex).getId()
                    != songs.get(MusicService.currentIndex).getId()) {
                needNewQueue = true;
            }
        } else {
            needNewQueue = true;
        }

        if (needNewQueue) {
            PlayerState.songQueue.clear();
            PlayerState.songQueue.addAll(songs);
            PlayerState.playingFrom = 0;
        }

        // The size of the list shown is passed so playSong can tell a search result (shorter than
        // songs) from the full list.
        playSong(type, position, song, list.size());

        Log.d(tag, "onListFragmentInteraction " + type + " CURRENTLY_PLAYING_FROM " + PlayerState.playingFrom);
    }

    @Override
    public void onAlbumSelected(Album album, int type) {

        // Opens SecondActivity with the album id cast to int, the tab type and the title as
        // extras.
        Intent intent = new Intent(SongAndCats.this, SecondActivity.class)
                .putExtra("id", (int) album.getId()).putExtra("type", type)
                .putExtra("title", album.getTitle());
        startActivity(intent);
    }

    @Override
    public void onArtistSelected(TrackInfo artist, int type) {

        // Same extras as for albums, taken from the artist.
        startActivity(new Intent(SongAndCats.this, SecondActivity.class)
                .putExtra("id", (int) artist.getId()).putExtra("type", type)
                .putExtra("title", artist.getTitle()));
    }

    @Override
    public void onPlaylistSelected(TrackDetails playlist, int type, List<TrackDetails> filteredPlaylists) {

        // Same extras as for albums, taken from the playlist.
        Intent intent = new Intent(SongAndCats.this, SecondActivity.class)
                .putExtra("id", (int) playlist.getId()).putExtra("type", type)
                .putExtra("title", playlist.getTitle());
        startActivity(intent);
    }

    @Override
    public void onSongsUpdated(List<Song> list) {
    }

    @Override
    public void onSongQueued(Song song, int position, int type, List<Song> list) {

        // playingFrom 5 marks playback started from the queue. 0 is set for the full library and 6
        // for a single search result.
        PlayerState.playingFrom = 5;
        // If the tapped song is in the queue, its queue index is used, since the shown list may be
        // filtered; otherwise the list position is used.
        playSong(type, PlayerState.songQueue.contains(song) ? PlayerState.songQueue.indexOf(song) : position, song, list.size());
        MediaListFragment.needsRefresh = true;
        Log.d(tag, "onListFragmentInteraction " + type + " CURRENTLY_PLAYING_FROM " + PlayerState.playingFrom);
    }

    @Override
    public void onBackPressed() {
        // Goes to MainActivity with a slide-in animation instead of calling super, so the back key
        // does not finish this activity by itself.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_and_cats);
        Log.d("debug", "on create of SongAndCat");

        context = this;
        // Opens the private preferences file that onSongPlay writes the play source to.
        prefs = getSharedPreferences(getString(R.string.shared_pref), MODE_PRIVATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        setSupportActionBar(toolbar);
        // The toolbar's back arrow takes the same route as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        tag = getClass().getName();

        viewPager = (ViewPager) findViewById(R.id.container);
        // Keeps pages up to three away from the current one alive, so more tabs keep a cached
        // fragment that refresh and search code can reach.
        viewPager.setOffscreenPageLimit(3);

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Songs are loaded off the main thread before the pager gets its adapter
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Fills songs off the main thread; the adapter is set only in onPostExecute on the
                // main thread, so the tab fragments are built from the full list.
                loadSongs(SongAndCats.this, songs);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                pagerAdapter = new SongsPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(viewPager);

            }
        }.execute();


        // Small or undefined screen sizes are locked to portrait.
        if (isSmallScreen(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        PlayerState.activity = this;
        PlayerState.isBassBoostOn = true;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                Log.d(tag, "out focus " + position);

                // A swipe past a tenth of a page while searching clears the query; setQuery with
                // submit calls onQueryTextChange(""), which restores the visible tab's full list
                // and sets searchActive back to true.
                if (positionOffset > 0.1f && searchActive && searchView != null) {
                    Log.d(tag, "Search Cleared");
                    searchView.setQuery("", true);
                    searchView.clearFocus();
                    // Must come after setQuery, because onQueryTextChange has just set the flag to
                    // true again.
                    searchActive = false;
                }
            }

            @Override
            public void onPageSelected(int position) {

                Log.d(tag, "position " + position + " Need " + PlayerState.playlistsChanged);
                searchActive = false;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                Log.d(tag, "PageStateChangedTo " + state);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so the icon updaters and onResume can reach the shuffle and repeat items.
        optionsMenu = menu;
        updateShuffleIcon();
        updateRepeatIcon();
        MenuItem searchItem = menu.findItem(R.id.searchiii);
        // The search view lives in the searchiii menu item, and setupSearch needs it assigned
        // first.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        setupSearch();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Set to true for shuffle and repeat; any other item falls through to the superclass
        // result.
        boolean handled = true;

        if (item.getItemId() == R.id.shuffle) {

            // The icon is picked from the state before toggleShuffle flips it, so it shows the
            // state after the tap.
            if (!MusicService.shuffle) {
                item.setIcon(R.drawable.ic_shuffle_op_100);
            } else {
                item.setIcon(R.drawable.ic_shuffle_op_70);
            }
            toggleShuffle();

            // When the queue tab is showing, it is handed the reordered queue so the list matches
            // the playing order.
            if (viewPager.getCurrentItem() == 5) {
                MediaListFragment fragment = (MediaListFragment) pagerAdapter.getCachedFragment(5);
                if (fragment != null) {
                    fragment.updateDraggableSongs(PlayerState.songQueue);
                }
            }

        } else if (item.getItemId() == R.id.repeat) {

            // As with shuffle, the icon is picked from the old state, so it shows the new one.
            if (MusicService.repeat) {
                item.setIcon(R.drawable.ic_repeat_op_100);
            } else {
                item.setIcon(R.drawable.ic_repeat_op_70);
            }
            MusicService.repeat = !MusicService.repeat;
            // Changing repeat while shuffled also turns shuffle off and puts back the saved queue
            // order by the same rules as toggleShuffle.
            if (MusicService.shuffle) {
                MusicService.shuffle = !MusicService.shuffle;


                if (PlayerState.originalQueue != null && PlayerState.originalQueue.size() > 0) {

                    // list has not been modified so reposition tracks
                    if (PlayerState.originalQueue.size() == PlayerState.songQueue.size()) {
                        // The id is taken before the queue is replaced, because currentIndex still
                        // points into the shuffled order.
                        long currentTrackId = PlayerState.songQueue.get(MusicService.currentIndex).getId();
                        PlayerState.songQueue.clear();
                        PlayerState.songQueue.addAll(PlayerState.originalQueue);
                        PlayerState.originalQueue.clear();
                        PlayerState.originalQueue = null;

                        for (int i = 0; i < PlayerState.songQueue.size(); i++) {
                            Song song = PlayerState.songQueue.get(i);
                            if (song.getId() == currentTrackId) {
                                MusicService.currentIndex = i;
                                break;
                            }
                        }

                    } else {
                        //queue has been updated
                        PlayerState.originalQueue.clear();
                        PlayerState.originalQueue = null;
                    }
                }

                updateShuffleIcon();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so no updates reach this activity while it is
        // in the background.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {

        // Each keystroke records the text and filters the visible tab; returning false leaves the
        // SearchView's own handling in place.
        searchActive = true;
        searchQuery = s;
        applySearchFilter(s);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false lets the SearchView perform its default submit action.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("SongsAndCats", "OnResume");

        // Created lazily and registered again on each resume for playback update broadcasts.
        if (receiver == null) {
            receiver = new PlaybackReceiver();
        }
        IntentFilter filt = new IntentFilter(BroadcastActions.ACTION_PLAYBACK_UPDATE);
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(receiver, filt);

        PlayerState.isResumed = true;

        // When a notification is already shown it is redrawn as the activity returns.
        if (MusicService.notificationShown) {
            PlayerState.musicService.updateNotification();
        }

        //REFRESH UI ADAPTER
        FragmentCachePagerAdapter adapter = (FragmentCachePagerAdapter) viewPager.getAdapter();

        if (adapter != null) {
            MediaListFragment fragmentAll = (MediaListFragment) adapter.getCachedFragment(0);

            if (fragmentAll != null) {
                fragmentAll.refreshAdapter();
            }
        }


        // playlistsChanged is set after a playlist is created, and the playlists tab (4) is reloaded on
        // return.
        if (PlayerState.playlistsChanged) {

            if (adapter != null) {

                MediaListFragment fragment = (MediaListFragment) adapter.getCachedFragment(4);
                if (fragment != null) {
                    fragment.loadType(4);
                }
            }

        }

        // The icons are read again from the static flags, which can change while this screen is
        // away; the menu may not exist yet on the first resume.
        if (optionsMenu != null) {

            updateShuffleIcon();
            updateRepeatIcon();
        }


    }

    /**
     * Tabs 0 and 5 filter from the full sources, songs and the queue, so deleting text brings back
     * the whole list. Tabs 1 to 4 filter whatever list their fragment returns from its getter. A
     * tab without a cached fragment is skipped.
     */
    private void applySearchFilter(String searchText) {

        // Until the songs have loaded the pager has no adapter and no tab to filter.
        if (viewPager.getAdapter() == null) return;
        MediaListFragment fragment = (MediaListFragment) ((FragmentCachePagerAdapter) viewPager.getAdapter()).getCachedFragment(viewPager.getCurrentItem());

        if (fragment != null) {
            switch (viewPager.getCurrentItem()) {

                case 0:

                    fragment.updateSongs(filterSongs(songs, searchText));
                    break;

                case 1:

                    fragment.updateAlbums(filterAlbums(fragment.getAlbums(), searchText));
                    break;

                case 2:

                    fragment.updateArtists(filterArtists(fragment.getArtists(), searchText));
                    break;

                case 3:

                    fragment.updateAlbums(filterAlbums(fragment.getGenres(), searchText));
                    break;

                case 4:

                    fragment.updatePlaylists(filterPlaylists(fragment.getPlaylists(), searchText));
                    break;

                case 5:

                    fragment.updateDraggableSongs(filterSongs(PlayerState.songQueue, searchText));
                    break;
            }
        }
    }

    /**
     * Takes the searchable configuration declared for this activity when the search service is
     * available, and in every case routes text changes to this activity.
     */
    private void setupSearch() {

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Associate searchable configuration with the SearchView

        if (null != searchManager) {

            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }
        searchView.setOnQueryTextListener(this);

    }

    /**
     * Serves six fixed tabs whose position equals the type number used by the listener callbacks
     * and the getCachedFragment calls. Positions 0 to 4 receive the library list and the tab type;
     * position 5 receives the play queue.
     */
    public class SongsPagerAdapter extends FragmentCachePagerAdapter {

        public SongsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            switch (position) {
                case 0:

                    fragment = MediaListFragment.newInstance(songs, 0);
                    break;

                case 1:

                    fragment = MediaListFragment.newInstance(songs, 1);
                    break;

                case 2:

                    fragment = MediaListFragment.newInstance(songs, 2);
                    break;

                case 3:

                    fragment = MediaListFragment.newInstance(songs, 3);
                    break;

                case 4:

                    fragment = MediaListFragment.newInstance(songs, 4);
                    break;

                case 5:

                    // The queue tab is built on PlayerState.songQueue rather than on songs.
                    fragment = MediaListFragment.newInstance(PlayerState.songQueue, 5);
                    break;

            }
            return fragment;
        }

        @Override
        public int getCount() {

            // Matches the six cases in getItem and getPageTitle; any other position would give a
            // null fragment and title.
            return 6;
        }


        @Override
        public CharSequence getPageTitle(int position) {

            String title = null;

            switch (position) {

                case 0:

                    title = getString(R.string.all);
                    break;

                case 1:

                    title = getString(R.string.album);
                    break;

                case 2:

                    title = getString(R.string.artist);
                    break;

                case 3:

                    title = getString(R.string.genere);
                    break;

                case 4:

                    title = getString(R.string.playlist);
                    break;

                case 5:

                    title = getString(R.string.now_playing);
                    break;
            }
            return title;
        }
    }

    /**
     * Redraws the visible tab when a playback update arrives, if that tab is the songs tab or the
     * queue tab.
     */
    private class PlaybackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The action is checked even though the filter admits only this one action.
            if (intent.getAction().equals(BroadcastActions.ACTION_PLAYBACK_UPDATE)) {
                Log.d(tag, "BroadCast Received");

                int currentPage = viewPager.getCurrentItem();
                // Only the songs tab (0) and the now-playing tab (5) are refreshed on a playback
                // update, once the songs have loaded and the pager has its adapter.
                if ((currentPage == 0 || currentPage == 5) && viewPager.getAdapter() != null) {

                    Log.d(tag, "Flaying from : " + currentPage);
                    // The visible page index is used to look up its fragment, which is null if
                    // that tab was never created.
                    MediaListFragment fragment = (MediaListFragment) ((FragmentCachePagerAdapter) viewPager.getAdapter()).getCachedFragment(currentPage);

                    if (fragment != null) {
                        fragment.refreshAdapter();
                    }
                }
            }

        }
    }

}

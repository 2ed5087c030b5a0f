/*
 * Shows one media-library view in a RecyclerView: the songs it was given, albums, artists, genres
 * or playlists read from MediaStore, or a reorderable now-playing list. The view kind and the song
 * list arrive through newInstance arguments. onCreateView binds the list, empty-state and progress
 * views and then calls loadType. loadType either renders the given songs at once or queries
 * MediaStore on an AsyncTask and passes the result to a show method, which installs the matching
 * adapter and switches between the list and an empty message. The host activity must implement
 * SongActionListener, which is handed to every adapter, and addToPlaylist writes new playlist
 * members back to MediaStore.
 */
package com.dorredor.lapptech.player;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorredor.lapptech.player.adapters.AlbumAdapter;
import com.dorredor.lapptech.player.adapters.AlbumListAdapter;
import com.dorredor.lapptech.player.adapters.NowPlayingAdapter;
import com.dorredor.lapptech.player.adapters.PlaylistAdapter;
import com.dorredor.lapptech.player.adapters.SongAdapter;
import com.dorredor.lapptech.player.listener.DragStartListener;
import com.dorredor.lapptech.player.listener.SongActionListener;
import com.dorredor.lapptech.player.listener.TouchHelperCallback;
import com.dorredor.lapptech.player.model.Album;
import com.dorredor.lapptech.player.model.TrackDetails;
import com.dorredor.lapptech.player.model.TrackInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link SongActionListener}
 * interface.
 */
public class MediaListFragment extends Fragment implements DragStartListener {

    /**
     * Static, so it is shared by every instance; it is cleared whenever a now-playing list is
     * redrawn in onResume or setUserVisibleHint.
     */
    static boolean needsRefresh = false;
    public static boolean songsUpdated = false;
    public static final String[] COLUMNS = new String[]{
            "_id",
            "name",
            "_data"
    };
    /**
     * Set only by showDraggableSongs when the now-playing list is not empty; onDragStart relies on
     * it, so drags must only come from the NowPlayingAdapter created there.
     */
    private ItemTouchHelper touchHelper;

    LinearLayout emptyLayout;
    TextView emptyText;
    ProgressBar progressBar;

    /**
     * The key text itself does not matter; only newInstance and onCreate must use the same key.
     */
    private static final String ARG_SONGS = "column-count";
    private static final String ARG_TYPE = "type";

    private final String TAG = "ItemFragment";

    private int columnCount = 1;

    private SongActionListener listener;
    private RecyclerView recyclerView;
    /**
     * Read from the arguments in onCreate; it stays null if the fragment was created without
     * newInstance.
     */
    private ArrayList<Song> songs;
    /**
     * Defaults to 0, which is TYPE_ALL, when no arguments were set.
     */
    private int type;
    private ArrayList<Album> albums;
    private ArrayList<TrackInfo> artists;
    private ArrayList<Album> genres;
    /**
     * Starts as an empty list, so getPlaylists returns a non-null list before the playlist load
     * finishes; the TYPE_PLAYLIST task then replaces it, with null if the fragment had left its
     * activity.
     */
    private ArrayList<TrackDetails> playlists = new ArrayList<>();
    /**
     * These values select the branch in loadType and index titleResIds.
     */
    private final int TYPE_ALL = 0;
    private final int TYPE_ALBUM = 1;
    private final int TYPE_ARTIST = 2;
    private final int TYPE_GENRE = 3;
    private final int TYPE_PLAYLIST = 4;
    private final int TYPE_NOW_PLAYING = 5;

    public MediaListFragment() {

    }

    /**
     * songs is stored under ARG_SONGS and type under ARG_TYPE. onCreate reads them back
     * under the same keys, so both sides must change together. Because the list goes through
     * putSerializable, its elements must serialize when the arguments are saved.
     */
    public static MediaListFragment newInstance(ArrayList<Song> songs, int type) {
        MediaListFragment fragment = new MediaListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SONGS, songs);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Appends a song to a MediaStore playlist unless it is already a member. It runs two queries
     * and one insert on the calling thread and shows a toast for either outcome.
     */
    public static void addToPlaylist(Context context, long songId, int playlistId) {

        String[] countProjection = {"count(*)"};
        ContentResolver contentResolver = context.getContentResolver();
        Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Looks for an existing member row with this audio_id in the playlist's members table.
        Cursor cursor = contentResolver.query(
                playlistUri,
                new String[]{
                        "audio_id"
                },
                "audio_id = ?",
                new String[]{
                        String.valueOf(songId)
                },
                null
        );
        // Any matching row means the song is already in the playlist, so nothing is inserted.
        if (cursor != null && cursor.getCount() != 0) {
            // Do not allow duplicate key
            cursor.close();
            Toast.makeText(context,
                    R.string.not_added, Toast.LENGTH_SHORT).show();
            return;
        }
        if (cursor != null) cursor.close();
        // count(*) over the members table returns one row, whose single column holds the number of
        // members.
        cursor = contentResolver.query(
                playlistUri,
                countProjection,
                null,
                null,
                null
        );
        cursor.moveToFirst();
        int base = cursor.getInt(0);
        cursor.close();
        final ContentValues values = new ContentValues();
        // The new member goes after the current ones: a playlist with 3 members gives play_order
        // 4.
        values.put("play_order", base + 1);
        values.put("audio_id", songId);
        // insert returns the new member's Uri, which is only logged here.
        Log.d("ItemFragment", "Added Playlist Item: " + contentResolver.insert(playlistUri, values) + " for AUDIO_ID " + songId + " and PLAYLIST_ID = " + playlistId);
        Toast.makeText(context, R.string.added_successfully, Toast.LENGTH_SHORT).show();
        assert !PlayerState.playlistsChanged;
        // Marks in PlayerState that playlists have changed after a successful insert.
        PlayerState.playlistsChanged = true;
    }

    /**
     * The order must match the TYPE_ constants, because the show methods index this array with
     * their type argument, e.g. type 1 picks R.string.album. A type outside 0 to 5 would go past
     * the end of the array.
     */
    private int[] titleResIds = new int[]{
      R.string.all,
            R.string.album,
            R.string.artist,
            R.string.genere,
            R.string.playlist,
            R.string.now_playing
    };

    /**
     * Installs a plain SongAdapter. recyclerView is null until onCreateView has run, so the list
     * is only set up after the views exist.
     */
    private void showSongs(ArrayList<Song> songs, int type) {
        if(recyclerView != null){
            if(songs.size() > 0){
                SongAdapter songAdapter = new SongAdapter(getActivity().getApplicationContext(), songs, listener, type);
                recyclerView.setAdapter(songAdapter);
                emptyLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }else{
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                // The empty message is "No " followed by the title string for this type, e.g. "No
                // " plus R.string.all for TYPE_ALL.
                emptyText.setText("No "+getString(titleResIds[type]));

            }

        }
        // The progress bar is hidden on both the filled and the empty path.
        progressBar.setVisibility(View.GONE);

    }

    /**
     * Like showSongs, but the NowPlayingAdapter gets this fragment as its DragStartListener, and a
     * fresh ItemTouchHelper is attached so rows can be dragged.
     */
    private void showDraggableSongs(ArrayList<Song> songs, int type) {
        if(recyclerView != null){
            if(songs.size() > 0){
                NowPlayingAdapter songAdapter = new NowPlayingAdapter(getActivity().getApplicationContext(),getActivity(),songs, listener, this, type);
                recyclerView.setAdapter(songAdapter);
                // The ItemTouchHelper uses the adapter through TouchHelperCallback; onDragStart
                // later drives the same helper.
                ItemTouchHelper.Callback touchHelperCallback = new TouchHelperCallback(songAdapter, false);
                touchHelper = new ItemTouchHelper(touchHelperCallback);
                touchHelper.attachToRecyclerView(recyclerView);
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }else{
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setText("No "+getString(titleResIds[type]));
            }
        }

        progressBar.setVisibility(View.GONE);

    }


    /**
     * Uses PlaylistAdapter, which also receives the activity itself as well as the application
     * context.
     */
    private void showPlaylists(ArrayList<TrackDetails> playlists, int type){
        if(recyclerView != null){
            if(playlists.size() > 0){
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(getActivity().getApplicationContext(),getActivity(), playlists, listener, type);
                recyclerView.setAdapter(playlistAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }else{
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setText("No "+getString(titleResIds[type]));
            }
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Artists are shown through AlbumListAdapter, which gets the TrackInfo list.
     */
    private void showArtists(ArrayList<TrackInfo> artists, int type) {
        if(recyclerView != null){
            if(artists.size() > 0){
                AlbumListAdapter albumListAdapter = new AlbumListAdapter(getActivity().getApplicationContext(), artists, listener, type);
                recyclerView.setAdapter(albumListAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }else{
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setText("No "+getString(titleResIds[type]));
            }
        }
        progressBar.setVisibility(View.GONE);
    }


    /**
     * Returns the cached album list, which is null until a TYPE_ALBUM load has finished.
     */
    public ArrayList<Album> getAlbums() {
        return albums;
    }


    /**
     * Cleared at the start of loadAlbums and loadGenres.
     */
    private ArrayList<String> albumNames = new ArrayList<>();

    /**
     * ALL and NOW_PLAYING render the songs handed to newInstance straight away. Album, artist and
     * genre lists are queried on a background thread and cached in fields. The show methods run in
     * onPostExecute because they touch views. Both steps are skipped once the fragment has left its
     * activity. An empty cached list counts as not loaded, so a library with no albums is queried
     * again on every call.
     */
    public void loadType(int type) {
        // The case values must match the TYPE_ constants that callers pass in and that index
        // titleResIds. An unknown type does nothing, and the progress bar stays visible.
        switch (type){
            case TYPE_ALL:
                showSongs(songs, TYPE_ALL);
                break;
            case TYPE_ALBUM:
                // The MediaStore query runs in doInBackground, and showAlbums runs in
                // onPostExecute on the main thread, because it touches views.
                new AsyncTask<Void, Void, Void>(){

                    @Override
                    protected Void doInBackground(Void... voids) {
                        // Re-checked on the worker thread, because the fragment can detach between
                        // execute and the query, and loadAlbums needs getActivity.
                        if(getActivity() != null && (albums == null || albums.size() == 0))
                            albums = loadAlbums();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Skipped when the fragment has detached while the query was running,
                        // because the show methods need getActivity.
                        if(getActivity() != null)
                            showAlbums(albums, TYPE_ALBUM);
                    }
                }.execute();

                break;
            case TYPE_ARTIST:
                new AsyncTask<Void, Void, Void>(){

                    @Override
                    protected Void doInBackground(Void... voids) {
                        if(getActivity() != null && (artists == null || artists.size() == 0))
                            artists = loadArtists();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if(getActivity() != null)
                            showArtists(artists, TYPE_ARTIST);
                    }
                }.execute();
                break;
            case TYPE_GENRE:
                new AsyncTask<Void, Void, Void>(){

                    @Override
                    protected Void doInBackground(Void... voids) {
                        // The genres field caches the list in the same way as albums.
                        if(getActivity() != null && (genres == null || genres.size() == 0))
                            genres = loadGenres();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if(getActivity() != null)
                            showAlbums(genres, TYPE_GENRE);
                    }
                }.execute();
                break;
            case TYPE_PLAYLIST:
                // Unlike the other kinds, playlists are not cached: each call queries again and
                // hands the result to onPostExecute, so changes such as a newly added playlist
                // show up.
                new AsyncTask<Void, Void, ArrayList<TrackDetails>>(){

                    @Override
                    protected ArrayList<TrackDetails> doInBackground(Void... voids) {

                        return getActivity() != null ? loadPlaylists() : null;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<TrackDetails> playlists) {
                        super.onPostExecute(playlists);
                        if(getActivity() == null)
                            return;
                        // The field is written only after the attachment check, so getPlaylists
                        // returns the list that is on screen.
                        MediaListFragment.this.playlists = playlists;
                        showPlaylists(playlists, TYPE_PLAYLIST);
                    }
                }.execute();

                break;
            case TYPE_NOW_PLAYING:
                showDraggableSongs(songs, TYPE_NOW_PLAYING);
                break;
        }
    }

    /**
     * touchHelper is only set up by showDraggableSongs, so this works only while the now-playing
     * list is shown.
     */
    @Override
    public void onDragStart(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * loadPlaylists runs on the calling thread here, so MediaStore is queried while the dialog is
     * being built. Item 0 starts checked.
     */
    public void showAddToPlaylistDialog(final Song song) {

        final ArrayList<TrackDetails> playlists = loadPlaylists();

        final ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < playlists.size(); i++) {
            items.add(playlists.get(i).getTitle());
        }

        // With no playlists the choice list is empty, and only the create button does anything.
        new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth)
                .setTitle(R.string.choose_one)
                .setSingleChoiceItems(new ArrayAdapter<>(getActivity(), R.layout.textview, R.id.tv, items), 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        Log.d("ItemFragment", "selected position : " + item);
                        // item is an index into items, which was filled from playlists in the same
                        // order, so it selects the matching playlist, and its id is the playlist _ID.
                        addToPlaylist(getActivity(), song.getId(), (int) playlists.get(item).getId());

                    }
                })
                .setPositiveButton(R.string.create_playlist, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Creating a new playlist for the song is handled by
                        // SongAndCats.showCreatePlaylistDialog, given the activity and the song.
                        SongAndCats.showCreatePlaylistDialog(getActivity(), song);
                    }
                })
                .show();
    }


    /**
     * Swaps data into the current adapter without rebuilding it. If the adapter is a different
     * kind, the cast throws, the exception is printed, and nothing changes.
     */
    public void updateSongs(ArrayList<Song> songs) {
        if(recyclerView != null && recyclerView.getAdapter() != null){
            try {
                ((SongAdapter)recyclerView.getAdapter()).setSongs(songs);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Linear, case-sensitive match on the title; loadPlaylists uses it to keep only the first
     * playlist with each name.
     */
    boolean hasPlaylistNamed(ArrayList<TrackDetails> playlists, String name){
        for (TrackDetails playlist : playlists){
            if(playlist.getTitle().equals(name)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the cached artist list, which is null until a TYPE_ARTIST load has finished.
     */
    public ArrayList<TrackInfo> getArtists() {
        return artists;
    }

    /**
     * Same pattern as updateSongs, for the NowPlayingAdapter; the drag helper stays attached
     * because the adapter is kept.
     */
    public void updateDraggableSongs(ArrayList<Song> songs) {
        if(recyclerView != null && recyclerView.getAdapter() != null){
            try {
                ((NowPlayingAdapter)recyclerView.getAdapter()).setSongs(songs);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Used for both albums and genres; the type picks the empty message, e.g. TYPE_GENRE gives "No
     * " plus R.string.genere.
     */
    public void showAlbums(ArrayList<Album> albums, int type){

        // albums.size() is read before any check, so a null list throws here.
        Log.d("ItemFragment", "filtered songs list : " + albums.size());

        if(recyclerView != null){
            if(albums.size() > 0){
                AlbumAdapter albumAdapter = new AlbumAdapter(getActivity().getApplicationContext(), albums, listener, type);
                recyclerView.setAdapter(albumAdapter);
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            }else{
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setText("No "+getString(titleResIds[type]));
            }
        }
        progressBar.setVisibility(View.GONE);

    }

    /**
     * Exact, case-sensitive name match by linear scan, used to drop duplicate album and genre
     * names. Each new row scans all entries kept so far.
     */
    boolean hasAlbumNamed(ArrayList<Album> albums, String name) {
        for (Album album : albums){
            if(album.getName().equals(name)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the cached genre list, which is null until a TYPE_GENRE load has finished.
     */
    public ArrayList<Album> getGenres() {
        return genres;
    }

    /**
     * A no-op apart from the printed exception when the current adapter is not an AlbumAdapter,
     * e.g. while artists are shown.
     */
    public void updateAlbums(ArrayList<Album> albums) {
        if(recyclerView != null && recyclerView.getAdapter() != null){
            try {
                ((AlbumAdapter)recyclerView.getAdapter()).setAlbums(albums);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Case-sensitive title match, so "ABBA" and "Abba" both stay in the artist list.
     */
    boolean hasArtistNamed(ArrayList<TrackInfo> artists, String name){
        for (TrackInfo artist : artists){
            if(artist.getTitle().equals(name)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the list stored by the last TYPE_PLAYLIST load, which is empty before any load.
     */
    public ArrayList<TrackDetails> getPlaylists() {
        return playlists;
    }

    /**
     * Works only while an AlbumListAdapter is installed, i.e. in the artist view.
     */
    public void updateArtists(ArrayList<TrackInfo> artists) {
        if(recyclerView != null && recyclerView.getAdapter() != null){
            try {
                ((AlbumListAdapter)recyclerView.getAdapter()).setArtists(artists);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws whatever adapter is installed with the data it already holds; it loads nothing.
     */
    public void refreshAdapter() {
        if(recyclerView != null && recyclerView.getAdapter() != null){
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Works only while a PlaylistAdapter is installed; otherwise the cast exception is printed and
     * ignored.
     */
    public void updatePlaylists(ArrayList<TrackDetails> playlists){
        if(recyclerView != null && recyclerView.getAdapter() != null){
            try {
                ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylists(playlists);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads every album row from MediaStore, sorted by album name, and keeps the first row for
     * each name. It needs an attached activity and does blocking queries, so loadType calls it off
     * the main thread.
     */
    public ArrayList<Album> loadAlbums(){
        albumNames.clear();
        ArrayList<Album> albums = new ArrayList<>();
        ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
        String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };
        Cursor cursor =
                contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");
        // moveToFirst fails on an empty result, so a library with no albums returns an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            long id;
            String album;
            String artist;
            String thumbnail;
            String numberOfSongs;
            // Column indexes are looked up once, before the loop, and reused for every row.
            int _id = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
            int _album = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
            int _artist = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
            int _thumbnail = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
            int _numberOfSongs = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
            do {
                // Update the current item with cursor.
                id = cursor.getLong(_id);
                album = cursor.getString(_album);
                artist = cursor.getString(_artist);
                thumbnail = cursor.getString(_thumbnail);
                numberOfSongs = cursor.getString(_numberOfSongs);
                thumbnail = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), id).toString();
                // Both branches add the row when its name is new; the size check only skips the
                // scan for the first row.
                if(albums.size() == 0){
                    albums.add(new Album(id, album, artist, thumbnail, numberOfSongs));
                }else{
                    if(!hasAlbumNamed(albums, album)){
                        albums.add(new Album(id, album, artist, thumbnail, numberOfSongs));
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return albums;
    }

    Comparator<Album> byName = new Comparator<Album>() {
        @Override
        public int compare(Album album1, Album album2) {
            return album1.getName().equalsIgnoreCase(album2.getName()) ? 0 : 1;
        }
    };
    /**
     * Builds one TrackInfo per artist name. A second query per artist supplies the thumbnail and
     * the track count, and the list is then sorted by title.
     */
    public ArrayList<TrackInfo> loadArtists(){
        ArrayList<TrackInfo> artists = new ArrayList<>();
        ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
        String[] projection = {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.ARTIST_KEY,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };
        Cursor cursor =
                contentResolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Artists.ARTIST + " ASC");

        if (cursor != null && cursor.moveToFirst()) {
            long id;
            String artist;
            String artistKey;
            String thumbnail;
            String numberOfAlbums;
            String numberOfTracks;
            int _id = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
            int _artist = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
            int _artistKey = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST_KEY);
            int _numberOfAlbums = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
            int _numberOfTracks = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
            do {
                // Update the current item with cursor.
                id = cursor.getLong(_id);
                artist = cursor.getString(_artist);
                artistKey = cursor.getString(_artistKey);
                numberOfAlbums = cursor.getString(_numberOfAlbums);
                numberOfTracks = cursor.getString(_numberOfTracks);
                thumbnail = null;
                numberOfTracks = null;
                String[] songProjection = new String[]{
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DATA
                };
                String[] whereArgs = new String[]{
                        String.valueOf(id),
                        "%.mp3"
                };
                // is_music != 0 keeps music files only. For a positive artist id the filter also
                // requires this artist and a path ending in .mp3, so an artist with 3 .mp3 files
                // and 1 .flac file gets a count of "3".
                String selection = "is_music != 0";
                if (id > 0) {
                    selection =  selection + " and artist_id = ? and " + MediaStore.Audio.Media.DATA + " LIKE ?";
                    whereArgs = new String[]{
                            String.valueOf(id),
                            "%.mp3"
                    };
                }
                Log.d("itemFragment", "id is " + id);
                Cursor cursor2 = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songProjection, selection, whereArgs, null);
                // The first matching song's album id gives the artist thumbnail. When nothing
                // matches, thumbnail and count stay null.
                if (cursor2 != null && cursor2.moveToFirst()) {
                    int albumIdColumn = cursor2.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                    long albumId = cursor2.getLong(albumIdColumn);
                    thumbnail = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();
                    numberOfTracks = String.valueOf(cursor2.getCount());
                }
                if (cursor2 != null) cursor2.close();
                if(artists.size() == 0){
                    artists.add(new TrackInfo(id, artist, thumbnail, numberOfTracks));
                }else{
                    if(!hasArtistNamed(artists, artist)){
                        artists.add(new TrackInfo(id, artist, thumbnail, numberOfTracks));
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        // String.compareTo is case-sensitive and compares code units, so "Zed" sorts before
        // "abba"; this overrides the order from the query.
        Collections.sort(artists, new Comparator<TrackInfo>() {
            @Override
            public int compare(TrackInfo b1, TrackInfo b2) {
                return b1.getTitle().compareTo(b2.getTitle());
            }
        });
        return artists;
    }

    /**
     * Builds one Album per genre name, using the genre id and name, a thumbnail from a member's
     * album, and a member count. Two blocking queries run for each genre.
     */
    public ArrayList<Album> loadGenres(){

        albumNames.clear();
        ArrayList<Album> genres = new ArrayList<>();
        ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
        // Only _ID and NAME are read back; the repeated NAME entries do not add columns that the
        // loop uses.
        String[] projection = {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME,
                MediaStore.Audio.Genres.NAME,
                MediaStore.Audio.Genres.NAME,
                MediaStore.Audio.Genres.NAME
        };
        Cursor cursor =
                contentResolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Genres.NAME + " ASC");

        if (cursor != null && cursor.moveToFirst()) {
            long id;
            String genre;
            String thumbnail;
            String numberOfSongs;
            int _id = cursor.getColumnIndex(MediaStore.Audio.Genres._ID);
            int _genre = cursor.getColumnIndex(MediaStore.Audio.Genres.NAME);
            do {
                // Update the current item with cursor.
                id = cursor.getLong(_id);
                genre = cursor.getString(_genre);
                numberOfSongs = null;

                // Counts only genre members whose path ends in .mp3, .wmv or .ogg; a genre with
                // only other files keeps a null count and thumbnail.
                Cursor cursor2 =
                        contentResolver.query(MediaStore.Audio.Genres.Members.getContentUri("external", id),
                                new String[]{MediaStore.Audio.Genres.Members.ALBUM_ID,MediaStore.Audio.Genres.Members.DATA},
                                MediaStore.Audio.Genres.Members.DATA + " LIKE ? or " + MediaStore.Audio.Genres.Members.DATA + " LIKE ? or " + MediaStore.Audio.Genres.Members.DATA + " LIKE ? "
                                , new String[]{
                        "%." + "mp3", "%." + "wmv", "%." + "ogg"}, null);

                thumbnail = null;
                numberOfSongs = null;
                if (cursor2 != null && cursor2.moveToFirst()) {
                    int albumIdColumn = cursor2.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                    long albumId = cursor2.getLong(albumIdColumn);
                    thumbnail = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();
                    // getCount is the number of members that passed the extension filter, e.g. 5
                    // matching files give "5".
                    numberOfSongs = String.valueOf(cursor2.getCount());
                }
                if (cursor2 != null) cursor2.close();

                if(genres.size() == 0){
                    // This four-argument Album constructor has no artist; the list still passes
                    // through the same name-based de-duplication.
                    genres.add(new Album(id, genre, thumbnail, numberOfSongs));
                }else{
                    if(!hasAlbumNamed(genres, genre)){
                        genres.add(new Album(id, genre, thumbnail, numberOfSongs));
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return genres;
    }


    /**
     * Reads every MediaStore playlist, sorted by name, and for each one queries its members to get
     * a thumbnail and a song count. It is called both from a background task and directly from
     * showAddToPlaylistDialog.
     */
    public ArrayList<TrackDetails> loadPlaylists(){

        ArrayList<TrackDetails> playlists = new ArrayList<>();
        ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();

        String[] projection = {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.NAME
        };
        Cursor cursor =
                contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Playlists.NAME + " ASC");


        if (cursor != null && cursor.moveToFirst()) {
            long id;
            String playlist;
            String thumbnail;
            String numberOfSongs;
            int _id = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int _playlist = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            do {
                // Update the current item with cursor.
                id = cursor.getLong(_id);
                playlist = cursor.getString(_playlist);
                numberOfSongs = null;

                String[] memberProjection = new String[]{
                        MediaStore.Audio.Playlists.Members.ALBUM_ID,
                        MediaStore.Audio.Playlists.Members.DATA,
                };

                // The member query keeps only paths ending in .mp3, .wmv or .ogg, so the count
                // covers those files only.
                Cursor cursor2 =
                        contentResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                                memberProjection,
                                MediaStore.Audio.Playlists.Members.DATA + " LIKE ? or " + MediaStore.Audio.Playlists.Members.DATA + " LIKE ? or " + MediaStore.Audio.Playlists.Members.DATA + " LIKE ?"
                                ,
                                new String[]{
                                "%." + "mp3",
                                "%." + "wmv",
                                "%." + "ogg"
                        },
                                null
                        );
                Log.d("ItemFragment", "cursor count : " + cursor2.getCount());
                thumbnail = null;
                numberOfSongs = null;
                // Any failure while reading the first member is logged, and the playlist is still
                // added with a null thumbnail and count.
                if (cursor2 != null && cursor2.moveToFirst()) {
                    try {
                        int albumIdColumn = cursor2.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                        long albumId = cursor2.getLong(albumIdColumn);
                        thumbnail = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();
                        numberOfSongs = String.valueOf(cursor2.getCount());
                    }catch (Exception e){
                        Log.e("ItemFragment",e.getMessage());
                    }
                }
                if (cursor2 != null) cursor2.close();

                // Playlists with a name already seen are dropped, so only the first of several
                // same-named playlists can be picked in the dialog.
                if(playlists.size() == 0){
                    playlists.add(new TrackDetails(id, playlist, thumbnail, numberOfSongs));
                }else{
                    if(!hasPlaylistNamed(playlists, playlist)){
                        playlists.add(new TrackDetails(id, playlist, thumbnail, numberOfSongs));
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();


        return playlists;

    }

    /**
     * The Activity overload of onAttach. A host that does not implement SongActionListener stops
     * the fragment at once, because every adapter needs the listener.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.d("ItemFragment", "onAttach");
        if (context instanceof SongActionListener) {
            listener = (SongActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * The unchecked cast trusts that ARG_SONGS holds the ArrayList of Song put there by
     * newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ItemFragment", "onCreate");
        if (getArguments() != null) {
            songs = (ArrayList<Song>) getArguments().getSerializable(ARG_SONGS);
            type = getArguments().getInt(ARG_TYPE);
        }
    }

    /**
     * The views must be bound before loadType, because the show methods write to them. For the
     * background kinds, data arrives after this returns, while the progress bar is showing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("ItemFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ll_empty);
        emptyText = (TextView) view.findViewById(R.id.text_empty_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_empty);

        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // Marks the RecyclerView as fixed-size, so item changes do not resize it.
        recyclerView.setHasFixedSize(true);
        loadType(type);
        return view;
    }




    /**
     * Dropping the listener here matches the getActivity checks in the async tasks, which skip
     * work once the fragment has detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("ItemFragment", "onDetach");
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ItemFragment", "onPause");
    }

    /**
     * TYPE_NOW_PLAYING is the now-playing list. It is redrawn on resume so the shown order and state follow
     * changes made while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("ItemFragment", "onResume");
        if (type == TYPE_NOW_PLAYING && recyclerView != null && recyclerView.getAdapter() != null){
            recyclerView.getAdapter().notifyDataSetChanged();
            needsRefresh = false;
        }
    }

    /**
     * Visibility changes can come before onCreateView, so the recyclerView and adapter checks keep
     * this from touching views that do not exist yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("ItemFragment", "isVisibleToUser : " + isVisibleToUser + " TYPE : " + type);

        // Only the now-playing list is redrawn when it becomes visible, so its order and state
        // match changes made while it was hidden.
        if (isVisibleToUser && type == TYPE_NOW_PLAYING && recyclerView != null && recyclerView.getAdapter() != null){
            recyclerView.getAdapter().notifyDataSetChanged();
            needsRefresh = false;
        }
    }
}

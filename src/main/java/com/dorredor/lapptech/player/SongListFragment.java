/*
 * Shows the songs of one album, artist, genre or playlist in a vertical RecyclerView, loading them
 * from the MediaStore when its view is created. newInstance stores the media id and type as
 * arguments, onCreate reads them back, and onViewCreated picks a loader by type (1 album, 2
 * artist, 3 genre, 4 playlist) and hands the list to a SongListAdapter. Each loader keeps only
 * files ending in mp3, wav or ogg and numbers the kept songs from zero. Playlists also get drag
 * reordering through an ItemTouchHelper, and a dialog lets the user add a song to an existing or
 * new playlist.
 */
package com.dorredor.lapptech.player;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.support.annotation.Nullable;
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

import com.dorredor.lapptech.player.adapters.SongListAdapter;
import com.dorredor.lapptech.player.listener.DragStartListener;
import com.dorredor.lapptech.player.listener.SongClickListener;
import com.dorredor.lapptech.player.listener.TouchHelperCallback;
import com.dorredor.lapptech.player.model.TrackDetails;

import java.util.ArrayList;

/**
 * Implements DragStartListener so list rows can ask it to begin a drag; the host activity must
 * also implement SongClickListener, as onAttach enforces.
 */
public class SongListFragment extends Fragment implements DragStartListener {
    private static final String ARG_ID = "id";
    /**
     * Album, artist, genre or playlist id from the arguments; for album and artist a value of zero
     * or less means no filter at all.
     */
    int mediaId;
    private RecyclerView recyclerView;
    private SongClickListener listener;
    /**
     * Null until onViewCreated loads a list, and it stays null for any media type outside 1 to 4;
     * removeSongAt checks for that.
     */
    private ArrayList<Song> songs = null;
    /**
     * Picks the loader in onViewCreated: 1 album, 2 artist, 3 genre, 4 playlist.
     */
    int mediaType;
    ContentResolver resolver;
    /**
     * Created only when mediaType is 4, in onViewCreated.
     */
    private ItemTouchHelper touchHelper;

    @SuppressWarnings("unused")
    public static SongListFragment newInstance(int mediaId, int mediaType) {
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, mediaId);
        args.putInt("type", mediaType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null until onViewCreated has run.
     */
    public RecyclerView getRecyclerView()
    {
        return recyclerView;
    }


    /**
     * Queries all music rows on external storage sorted by title, narrowed to one album when
     * mediaId is positive; the id goes in as a bound ? argument. Returns an empty list when there
     * are no rows.
     */
    public ArrayList<Song> loadSongsByAlbum(int mediaId,Context context) {
        ArrayList<Song> songList = new ArrayList<>();

        String selection = Media.IS_MUSIC + " != 0";
        if(mediaId>0)
            selection = selection + " and " + AudioColumns.ALBUM_ID + " = ?";
        ContentResolver musicResolver = context.getApplicationContext().getContentResolver();
        Uri musicUri = Media.EXTERNAL_CONTENT_URI;
        // With mediaId 0 or less, both the extra clause and the argument array are left out, so
        // the placeholder count always matches.
        Cursor musicCursor = musicResolver.query(musicUri, null, selection,mediaId>0 ? new String[] {String.valueOf(mediaId)} : null,Media.TITLE + " ASC");
        // moveToFirst is false for an empty cursor, so the do-while runs only when there is at
        // least one row.
        if(musicCursor!=null && musicCursor.moveToFirst()){
            int titleColumn = musicCursor.getColumnIndex
                    (Media.TITLE);
            int idColumn = musicCursor.getColumnIndex
                    (Media._ID);
            int artistColumn = musicCursor.getColumnIndex
                    (Media.ARTIST);
            int pathColumn = musicCursor.getColumnIndex
                    (Media.DATA);
            int durationColumn = musicCursor.getColumnIndex(Media.DURATION);
            //add songs to list
            int count = 0;
            // count is the position among kept songs, not among cursor rows: for rows a.mp3,
            // b.flac, c.ogg the songs get 0 and 1.
            do {
                long thisId = musicCursor.getLong(idColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String thisArtist = musicCursor.getString(artistColumn);
                String path = musicCursor.getString(pathColumn);
                String duration = musicCursor.getString(durationColumn);
                String albumName = musicCursor.getString(musicCursor.getColumnIndex(AudioColumns.ALBUM));
                long albumId = musicCursor.getLong(musicCursor.getColumnIndex(AudioColumns.ALBUM_ID));
                // Art is addressed by appending the album id to the albumart content URI, so album
                // 42 gives that URI with /42 at the end.
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                // Takes the text after the last dot; with no dot lastIndexOf is -1 and the whole
                // path is used, which then fails the check. A path ending Song.MP3 gives MP3,
                // accepted because the match ignores case.
                String extension = path.substring(path.lastIndexOf(".")+1);

                if(extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("ogg")   ) {
                    songList.add(new Song(thisId, thisTitle, thisArtist,path,duration, albumUri.toString(),count,albumName));
                    count++;
                }
            }
            while (musicCursor.moveToNext());
        }
        // Closed outside the if, so a cursor with no rows is released too.
        if(musicCursor!=null) musicCursor.close();
        Log.d("SecondActivity", "size : " + songList.size());

        return songList;
    }

    /**
     * position must be a valid index into songs or ArrayList.remove throws. If the RecyclerView
     * has no adapter yet, a new SongListAdapter is built over the shortened list; otherwise the
     * existing adapter is told that the whole data set changed.
     */
    public void removeSongAt(int position)
    {
        if(songs!=null && songs.size()>0) {
            songs.remove(position);
            if(recyclerView==null)
                Log.d("SecondActivity","recyclerview is null");
            else
            {
                if(recyclerView.getAdapter()==null) {
                    Log.d("SecondActivity","recycler view adappter is null");
                    recyclerView.setAdapter(new SongListAdapter(getActivity(), songs, listener, this,mediaType));
                }
                else
                    recyclerView.getAdapter().notifyDataSetChanged();

            }
        }
        else
            Log.d("SecondActivity","songlist is null");
    }

    @Override
    public void onDragStart(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * Titles are added in the same order as playlists, so the index the dialog reports maps
     * straight back to playlists.get(which).
     */
    public void showAddToPlaylistDialog(final Song song) {
        final ArrayList<TrackDetails> playlists = loadPlaylists();
        ArrayList<String> playlistStrings = new ArrayList<>();
        for (int i = 0; i < playlists.size(); i++) {
            playlistStrings.add(playlists.get(i).getTitle());
        }

        // Index 0 is pre-checked in the single-choice list.
        int selected = 0;

        new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth)
                .setTitle(R.string.choose_one)
                .setSingleChoiceItems(new ArrayAdapter<>(getActivity(),R.layout.textview,R.id.tv,playlistStrings), selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses on the first tap, so one tap both picks and commits; the
                        // playlist id is cast from long to int for
                        // MediaListFragment.addToPlaylist.
                        dialog.dismiss();


                        Log.d("ItemFragment","selected position : " + which);
                        MediaListFragment.addToPlaylist(getActivity(),song.getId(),(int)playlists.get(which).getId());
                    }
                })
                .setPositiveButton(R.string.create_playlist, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The positive button bypasses the list and opens the create-playlist
                        // dialog for the same song.
                        SongAndCats.showCreatePlaylistDialog(getActivity(),song);
                    }
                })
                .show();
    }
    /**
     * Linear scan comparing titles with equals, so the match is exact and case-sensitive; stops at
     * the first hit.
     */
    boolean containsPlaylist(ArrayList<TrackDetails> playlistDetails, String title)
    {
        boolean found=false;
        for(TrackDetails playlist:playlistDetails) {
            if(playlist.getTitle().equals(title))
            {
                found=true;
                break;
            }
        }
        return found;
    }

    /**
     * Reads every external playlist sorted by name and, for each one, runs a second query over its
     * members to get an art URI and a member count. A playlist whose name is already in the list
     * is skipped, so of two playlists named Road only the first in name order is kept.
     */
    public ArrayList<TrackDetails> loadPlaylists() {
        ArrayList<TrackDetails> playlistDetails = new ArrayList<>();
        ContentResolver musicResolver = getActivity().getApplicationContext().getContentResolver();
        String[] playlistProjection = { BaseColumns._ID,
                MediaStore.Audio.PlaylistsColumns.NAME,MediaStore.Audio.PlaylistsColumns.NAME,MediaStore.Audio.PlaylistsColumns.NAME
                ,MediaStore.Audio.PlaylistsColumns.NAME};
        Cursor playlistsCursor = musicResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistProjection, null, null, MediaStore.Audio.PlaylistsColumns.NAME + " ASC");
        if(playlistsCursor!=null && playlistsCursor.moveToFirst()){
            int playlistIdColumn = playlistsCursor.getColumnIndex(BaseColumns._ID);
            int playlistNameColumn = playlistsCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            do{
                long thisPlaylistId = playlistsCursor.getLong(playlistIdColumn);
                String thisPlaylistName = playlistsCursor.getString(playlistNameColumn);
                String[] projection = new String[] {
                        MediaStore.Audio.Playlists.Members.ALBUM_ID,
                        MediaStore.Audio.Playlists.Members.DATA
                };
                // Matches only members whose file path ends in .mp3, so both the count and the art
                // come from mp3 members; a playlist holding only wav or ogg files gets null for
                // both.
                String SELECTION = MediaStore.Audio.Playlists.Members.DATA + " LIKE ?";
                String[] SELECTION_ARGS = { "%" + ".mp3" };
                Cursor iconcursor = musicResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external",thisPlaylistId),projection, SELECTION , SELECTION_ARGS,
                        null);
                Log.d("ItemFragment","cursor count : " + iconcursor.getCount());
                String imageUri = null,count_playlist=null;
                if( iconcursor!=null && iconcursor.moveToFirst()) {

                    try {
                        // The art comes from the album of the first matching member.
                        long albumId = iconcursor.getLong(iconcursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID));
                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                        Uri albumUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                        // The member count as a string, so three matching members give "3".
                        count_playlist=String.valueOf(iconcursor.getCount());
                        imageUri = albumUri.toString();
                    }
                    catch (Exception ex)
                    {
                        Log.e("ItemFragment",ex.getMessage());
                    }
                }
                if(iconcursor!=null) iconcursor.close();
                // The size check lets the first playlist in without a scan; containsPlaylist would
                // also return false on an empty list.
                if(playlistDetails.size()==0)
                    playlistDetails.add(new TrackDetails(thisPlaylistId, thisPlaylistName, imageUri,count_playlist));
                else {
                    if(!containsPlaylist(playlistDetails,thisPlaylistName))
                    {
                        playlistDetails.add(new TrackDetails(thisPlaylistId, thisPlaylistName, imageUri,count_playlist));
                    }
                }
            }
            while (playlistsCursor.moveToNext());

        }
        if(playlistsCursor!=null) playlistsCursor.close();

        return playlistDetails;
    }

    /**
     * Same row handling as loadSongsByAlbum, but filtered on ARTIST_ID and with no sort order, so
     * rows arrive in the provider's default order.
     */
    public ArrayList<Song> loadSongsByArtist(int mediaId,Context context) {
        ArrayList<Song> songList = new ArrayList<>();

        String selection = Media.IS_MUSIC + " != 0";
        if(mediaId>0)
            selection = selection + " and " + AudioColumns.ARTIST_ID + " = ?";
        String[] selectionArgs = mediaId>0 ? new String[]{String.valueOf(mediaId)} : null;
        ContentResolver musicResolver = context.getApplicationContext().getContentResolver();
        Uri musicUri = Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = musicResolver.query(musicUri, null, selection,selectionArgs, null);
        if(musicCursor!=null && musicCursor.moveToFirst()){
            int titleColumn = musicCursor.getColumnIndex
                    (Media.TITLE);
            int idColumn = musicCursor.getColumnIndex
                    (Media._ID);
            int artistColumn = musicCursor.getColumnIndex
                    (Media.ARTIST);
            int pathColumn = musicCursor.getColumnIndex
                    (Media.DATA);
            int durationColumn = musicCursor.getColumnIndex(Media.DURATION);
            //add songs to list
            int count = 0;
            do {
                long thisId = musicCursor.getLong(idColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String thisArtist = musicCursor.getString(artistColumn);
                String path = musicCursor.getString(pathColumn);
                String duration = musicCursor.getString(durationColumn);
                String albumName = musicCursor.getString(musicCursor.getColumnIndex(AudioColumns.ALBUM));
                long albumId = musicCursor.getLong(musicCursor.getColumnIndex(AudioColumns.ALBUM_ID));
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                String extension = path.substring(path.lastIndexOf(".")+1);

                if(extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("ogg")   ) {
                    songList.add(new Song(thisId, thisTitle, thisArtist,path,duration, albumUri.toString(),count,albumName));
                    count++;
                }
            }
            while (musicCursor.moveToNext());
        }
        if(musicCursor!=null) musicCursor.close();
        Log.d("SecondActivity", "size : " + songList.size());

        return songList;
    }

    /**
     * Reads one genre through its members URI, so no selection is needed; mediaId is used as
     * given, with no positive check, and the resolver comes from the passed context itself.
     */
    public ArrayList<Song> loadSongsByGenre(int mediaId,Context context) {
        ArrayList<Song> songList = new ArrayList<>();

        Uri contentUri = MediaStore.Audio.Genres.Members.getContentUri("external", mediaId);

        ContentResolver musicResolver = context.getContentResolver();
        Cursor musicCursor = musicResolver.query(contentUri, null, null,null,Media.TITLE + " ASC");
        if(musicCursor!=null && musicCursor.moveToFirst()){
            int titleColumn = musicCursor.getColumnIndex
                    (Media.TITLE);
            int idColumn = musicCursor.getColumnIndex
                    (Media._ID);
            int artistColumn = musicCursor.getColumnIndex
                    (Media.ARTIST);
            int pathColumn = musicCursor.getColumnIndex
                    (Media.DATA);
            int durationColumn = musicCursor.getColumnIndex(Media.DURATION);
            //add songs to list
            int count = 0;
            do {
                long thisId = musicCursor.getLong(idColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String thisArtist = musicCursor.getString(artistColumn);
                String path = musicCursor.getString(pathColumn);
                String duration = musicCursor.getString(durationColumn);
                String albumName = musicCursor.getString(musicCursor.getColumnIndex(AudioColumns.ALBUM));
                long albumId = musicCursor.getLong(musicCursor.getColumnIndex(AudioColumns.ALBUM_ID));
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                String extension = path.substring(path.lastIndexOf(".")+1);

                if(extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("ogg")   ) {
                    songList.add(new Song(thisId, thisTitle, thisArtist,path,duration, albumUri.toString(),count,albumName));
                    count++;
                }
            }
            while (musicCursor.moveToNext());
        }
        if(musicCursor!=null) musicCursor.close();
        Log.d("SecondActivity", "size : " + songList.size());

        return songList;
    }


    /**
     * Gets the playlist's member audio ids first, then runs one lookup per id against the media
     * table for title, artist, path and the rest, so a playlist of n members costs n + 1 queries.
     * No sort order is given, so members come in the provider's default order.
     */
    public ArrayList<Song> loadSongsByPlaylist(int mediaId,Context context)
    {
        ArrayList<Song> songList = new ArrayList<>();
        String[] projection = new String[] {
                MediaStore.Audio.Playlists.Members.AUDIO_ID
        };
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",mediaId),projection, null , null,
                null);
        Log.d("SecondActivity","cursor count : " + cursor.getCount());
        int count=0;
        if(cursor!=null && cursor.moveToFirst())
        {
            //cursor has audio ids
            do
            {
                // You will get audio id only
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                Uri musicUri = Media.EXTERNAL_CONTENT_URI;
                Cursor musicCursor = context.getContentResolver().query(musicUri, new String[]{Media._ID, Media.ARTIST, Media.TITLE, Media.ALBUM, Media.DURATION, Media.DATA,AudioColumns.ALBUM_ID
                }, Media._ID + "=?", new String[]{id + ""}, null);
                Log.d("SecondActivity","second cursor count : " + musicCursor.getCount() + " and Audio id : " + id);
                // You will get title and file path by using audio id
                if(musicCursor.getCount()>0 && musicCursor.moveToFirst())
                {
                    String title=musicCursor.getString(musicCursor.getColumnIndex(Media.TITLE));
                    String albumName = musicCursor.getString(musicCursor.getColumnIndex(AudioColumns.ALBUM));
                    String artist = musicCursor.getString(musicCursor.getColumnIndex(Media.ARTIST));
                    String path = musicCursor.getString(musicCursor.getColumnIndex(Media.DATA));
                    String duration = musicCursor.getString(musicCursor.getColumnIndex(Media.DURATION));
                    long songId = musicCursor.getLong(musicCursor.getColumnIndex(Media._ID));
                    Log.d("SecondActivity","song id : " + songId);
                    long albumId = musicCursor.getLong(musicCursor.getColumnIndex(AudioColumns.ALBUM_ID));
                    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

                    Uri albumUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                    String extension = path.substring(path.lastIndexOf(".")+1);
                    if(extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("ogg")   ) {
                        songList.add(new Song(songId, title, artist, path, duration, albumUri.toString(),count,albumName));
                        count++;
                    }
                }
                // Each per-member cursor is closed inside the loop, so at most one is open at a
                // time.
                musicCursor.close();

            }
            while(cursor.moveToNext());
        }
        cursor.close();
        Log.d("SecondActivity", "size : " + songList.size());

        return songList;
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor; state comes in
     * through newInstance's arguments.
     */
    public SongListFragment() {
    }
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof SongClickListener) {
            listener = (SongClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, mediaId and mediaType stay 0, so no loader runs and songs remains
        // null.
        if (getArguments() != null) {
            mediaId = getArguments().getInt(ARG_ID);
            mediaType=getArguments().getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_second, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        resolver = getActivity().getApplicationContext().getContentResolver();
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The queries run synchronously on the main thread each time the view is built.
        switch (mediaType) {
            case 1:
                songs = loadSongsByAlbum(mediaId, getActivity());
                break;
            case 2:
                songs=loadSongsByArtist(mediaId,getActivity());
                break;
            case 3:
                songs=loadSongsByGenre(mediaId,getActivity());
                break;
            case 4:
                songs=loadSongsByPlaylist(mediaId,getActivity());
                break;
            default:
                break;
        }
        // Tells RecyclerView that adapter changes don't change its own size, so it can skip
        // relaying out itself on updates.
        recyclerView.setHasFixedSize(true);
        SongListAdapter songListAdapter = new SongListAdapter(getActivity(), songs, listener, this,mediaType);
        // Only playlists get an ItemTouchHelper, built on a TouchHelperCallback over the same
        // adapter, so drags reach the adapter that shows the rows; other types only set the
        // adapter.
        if(mediaType==4)
        {

            recyclerView.setAdapter(songListAdapter);
            TouchHelperCallback touchHelperCallback = new TouchHelperCallback(songListAdapter, true);
            touchHelper = new ItemTouchHelper(touchHelperCallback);
            touchHelper.attachToRecyclerView(recyclerView);
        }
        else
        recyclerView.setAdapter(songListAdapter);
    }

}

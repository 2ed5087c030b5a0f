package com.dorredor.lapptech.player.listener;

import android.view.View;

import com.dorredor.lapptech.player.Song;
import com.dorredor.lapptech.player.model.Album;
import com.dorredor.lapptech.player.model.TrackDetails;
import com.dorredor.lapptech.player.model.TrackInfo;

import java.util.List;

/**
 * Callbacks for song, album, artist and playlist actions. The play and queue calls pass the whole list, so
 * the index refers to a position within that list.
 */
public interface SongActionListener {

    void onPlaylistDeleted(long playlistId, int playlistsLeft);

    void onSongsUpdated(List<Song> songList);

    void onSongDeleted(Song song);

    void onSongMenuClick(View view, Song song, int songIndex, int displayMode);

    void onSongPlay(Song song, int index, int displayMode, List<Song> songList);

    void onSongQueued(Song song, int index, int displayMode, List<Song> songList);

    void onAlbumSelected(Album album, int type);

    void onPlaylistSelected(TrackDetails playlist, int type, List<TrackDetails> playlists);

    void onArtistSelected(TrackInfo artist, int type);

}

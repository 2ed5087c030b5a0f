package com.dorredor.lapptech.player.listener;

import android.view.View;

import com.dorredor.lapptech.player.Song;
import com.dorredor.lapptech.player.model.Album;
import com.dorredor.lapptech.player.model.TrackDetails;
import com.dorredor.lapptech.player.model.TrackInfo;

import java.util.List;

/**
 * Callbacks for song, album and track actions. The play and queue calls pass the whole list, so
 * the index refers to a position within that list.
 */
public interface SongActionListener {

    void onSeek(long songIndex, int progress);

    void onSongsUpdated(List<Song> songList);

    void onSongDeleted(Song song);

    void onSongClick(View view, Song song, int songIndex, int displayMode);

    void onSongPlay(Song song, int index, int displayMode, List<Song> songList);

    void onSongQueued(Song song, int index, int displayMode, List<Song> songList);

    void onAlbumSelected(Album album, int index);

    void onTrackListSelected(TrackDetails track, int index, List<TrackDetails> tracks);

    void onTrackSelected(TrackInfo track, int index);

}

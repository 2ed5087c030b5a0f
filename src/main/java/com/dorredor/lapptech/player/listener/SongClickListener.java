/*
 * Callbacks from the song list adapter: a row played, its menu clicked, a song removed, or the
 * list found empty at creation.
 */
package com.dorredor.lapptech.player.listener;

import android.view.View;

import com.dorredor.lapptech.player.Song;

import java.util.List;

public interface SongClickListener {
    void onItemPlayed(Song songObject, int position, int displayMode, List<Song> songs);

    void onItemClick(View view, Song songObject, int position);

    void onItemRemoved(Song songObject);

    void onDismissed();
}

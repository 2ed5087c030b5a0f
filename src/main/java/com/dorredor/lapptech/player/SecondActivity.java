/*
 * Shows the song list of one collection and acts on the list's callbacks. Playing a row replaces
 * the shared queue with the shown list and asks the running service to play it. The row menu adds
 * a song to a new or existing playlist or to the queue, and a removal deletes the song from the
 * playlist named by the intent's id.
 */
package com.dorredor.lapptech.player;

import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dorredor.lapptech.player.listener.SongClickListener;

import java.util.List;

/**
 * Songs of one album, artist, genre or playlist, opened by SongAndCats with the extras id, type
 * (1 album, 2 artist, 3 genre, 4 playlist) and title.
 */
public class SecondActivity extends AppCompatActivity implements SongClickListener {

    /**
     * Kept so the add-to-playlist menu entry can reach the list's dialog.
     */
    private SongListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

        // A recreated screen gets its list back from the fragment manager.
        fragment = (SongListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            // id and type are read from the intent only here; a restored fragment keeps the
            // arguments it was made with.
            fragment = SongListFragment.newInstance(getIntent().getIntExtra("id", 0), getIntent().getIntExtra("type", 0));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onItemPlayed(Song song, int position, int displayMode, List<Song> songs) {

        // The queue becomes this list. SongAndCats reads playingFrom 4 as a queue from a playlist.
        PlayerState.songQueue.clear();
        // Clears and refills the one shared list instead of replacing it, so every holder of
        // PlayerState.songQueue sees the new songs.
        PlayerState.songQueue.addAll(songs);
        // Index and source are stored before playCurrentSong, so the service is asked to play with
        // both already set.
        MusicService.currentIndex = position;
        PlayerState.playingFrom = displayMode;

        // Expects PlayerState.musicService to be set, since these three calls use it without a
        // null check.
        MusicService.playState = MusicService.PlayState.play;
        PlayerState.musicService.playCurrentSong();
        PlayerState.musicService.updateCurrentUri();
        PlayerState.musicService.updateNotification();
    }

    @Override
    public void onItemClick(View view, final Song song, int position) {

        PopupMenu popup = new PopupMenu(SecondActivity.this, view);
        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.create_playlist:

                        SongAndCats.showCreatePlaylistDialog(SecondActivity.this, song);
                        return true;

                    case R.id.add_to_playlist:

                        fragment.showAddToPlaylistDialog(song);
                        return true;

                    case R.id.add_to_now_playing:

                        // Duplicates are judged by media id, so a song already queued is reported
                        // as not added and the queue stays unchanged.
                        if (!SongAndCats.containsSongId(PlayerState.songQueue, song.getId())) {
                            PlayerState.songQueue.add(song);
                            Toast.makeText(SecondActivity.this, R.string.added_successfully, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SecondActivity.this, R.string.not_added, Toast.LENGTH_SHORT).show();
                        }
                        return true;

                    default:
                        // Unknown items return false, so the click is not marked as handled.
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * A confirmed swipe in a playlist takes the song out of that playlist in the media library.
     */
    @Override
    public void onItemRemoved(Song song) {

        // Here the intent's id is the playlist id. Rows are matched on their audio id, so every
        // entry of this song in that playlist is removed.
        getContentResolver().delete(MediaStore.Audio.Playlists.Members.getContentUri("external", getIntent().getIntExtra("id", 0)),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?", new String[]{String.valueOf(song.getId())});
    }

    /**
     * Called when the list is empty, from the adapter's constructor.
     */
    @Override
    public void onDismissed() {

        finish();
    }
}

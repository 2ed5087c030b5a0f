/*
 * Displays the play queue as rows, highlights the row of the song that is playing, lets the user
 * remove a row or tap one, and reorders rows through ItemTouchListener.onItemMoved. The adapter
 * reads and writes static playback state shared with the rest of the player:
 * MusicService.currentIndex, MusicService.playState, PlayerState.songQueue and
 * PlayerState.originalQueue. Each removal or move also sets currentIndex again so that it keeps
 * pointing at the playing song in the adapter's list. Changes are reported to the
 * SongActionListener through onSongDeleted, onSongsUpdated and onSongQueued. A swipe does nothing.
 */
package com.dorredor.lapptech.player.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorredor.lapptech.player.MusicService;
import com.dorredor.lapptech.player.PlayerState;
import com.dorredor.lapptech.player.R;
import com.dorredor.lapptech.player.Song;
import com.dorredor.lapptech.player.listener.DragStartListener;
import com.dorredor.lapptech.player.listener.ItemStateListener;
import com.dorredor.lapptech.player.listener.ItemTouchListener;
import com.dorredor.lapptech.player.listener.SongActionListener;

import java.util.ArrayList;
import java.util.List;

public class NowPlayingAdapter extends RecyclerView.Adapter implements ItemTouchListener {
    private List<Song> songs;
    private final SongActionListener listener;
    private final DragStartListener dragHelper;
    private int mode;
    private Context context;
    /**
     * Used only to build the AlertDialogs; context serves for resources and Picasso.
     */
    private Context dialogContext;
    /**
     * Set here from the queue and again whenever a bind finds the playing row; onItemMoved uses it
     * to find currentIndex after a move.
     */
    private Song currentSong = null;
    /**
     * icon and color are the theme accent for the playing row, chosen once here.
     */
    int icon;
    int color;

    public NowPlayingAdapter(Context context, Context dialogContext, ArrayList<Song> songs, SongActionListener listener, DragStartListener dragHelper, int mode) {


        this.songs = songs;
        this.listener = listener;
        this.context = context;
        this.dialogContext = dialogContext;
        this.dragHelper = dragHelper;
        this.mode = mode;
        // The size check keeps the get from running past the end of the queue.
        if (PlayerState.songQueue.size() > MusicService.currentIndex)
            currentSong = PlayerState.songQueue.get(MusicService.currentIndex);
        // Theme 1 gives the pink close icon with gold text. Theme 0 and every other value give
        // the blue icon with blue text.
        if (PlayerState.theme == 0) {
            icon = R.drawable.ic_close_blue_24dp;
            color = context.getResources().getColor(R.color.blue);
        } else if (PlayerState.theme == 1) {
            icon = R.drawable.ic_close_pink_24dp;
            color = context.getResources().getColor(R.color.gold);
        } else {
            icon = R.drawable.ic_close_blue_24dp;
            color = context.getResources().getColor(R.color.blue);
        }
    }

    public class NowPlayingHolder extends RecyclerView.ViewHolder implements ItemStateListener {
        public Song song;
        public final View root;
        RelativeLayout songLayout;
        TextView title, artist;
        ImageView removeButton;
        ImageView albumArt;

        public NowPlayingHolder(View view) {
            super(view);
            root = view;
            title = (TextView) view.findViewById(R.id.litem1);
            artist = (TextView) view.findViewById(R.id.litem2);
            removeButton = (ImageView) view.findViewById(R.id.more);
            albumArt = (ImageView) view.findViewById(R.id.album_art);
            songLayout = (RelativeLayout) view.findViewById(R.id.songListLayout1);
        }


        /**
         * Light grey marks the row while it is selected; onItemCleared sets the transBlack colour
         * in its place.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemCleared() {
            itemView.setBackgroundColor(context.getResources().getColor(R.color.transBlack));

        }

    }

    public NowPlayingHolder createHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.now_playing_recycler_item, viewGroup, false);
        return new NowPlayingHolder(v);
    }

    public void bindHolder(final NowPlayingHolder holder, int i) {
        // Each bind reads the song at this position; the click handlers below look it up again by
        // holder.song, because the position can change later.
        holder.song = songs.get(i);
        holder.title.setText(songs.get(i).getTitle());
        holder.artist.setText(songs.get(i).getArtist());
        Picasso.with(context).load(holder.song.getArtUrl()).placeholder(R.drawable.ic_album_white_24).into(holder.albumArt);

        // The row is highlighted only when the queue entry at currentIndex has this song's id and
        // the state is play. For example, with currentIndex 2, queue entry 2 with id 42 and this
        // row's song id 42 while playing, the row takes the accent colours and currentSong becomes
        // this song.
        if (MusicService.currentIndex != -1 && (PlayerState.songQueue.size() > MusicService.currentIndex) && (PlayerState.songQueue.get(MusicService.currentIndex).getId() == holder.song.getId()) && (MusicService.playState == MusicService.PlayState.play)) {
            currentSong = holder.song;
            holder.root.setBackgroundResource(R.drawable.finallight1);
            holder.title.setTextColor(color);
            holder.artist.setTextColor(color);
            holder.removeButton.setImageResource(icon);
        } else if (i % 2 == 0) {
            holder.root.setBackgroundResource(R.drawable.finallight2);
            holder.title.setTextColor(Color.WHITE);
            holder.artist.setTextColor(Color.WHITE);
            holder.removeButton.setImageResource(R.drawable.ic_close_white_24dp);
        } else {
            holder.root.setBackgroundResource(R.drawable.finallight12);
            holder.title.setTextColor(Color.WHITE);
            holder.artist.setTextColor(Color.WHITE);
            holder.removeButton.setImageResource(R.drawable.ic_close_white_24dp);
        }
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // indexOf at tap time, not the bind position, because earlier removals or moves
                // may have shifted the row without a rebind.
                int removedIndex = songs.indexOf(holder.song);
                // With one song left the removal is refused: a dialog explains this, the list is
                // not changed, and currentIndex is set to 0.
                if (songs.size() == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
                    builder.setMessage(R.string.you_cant_empty_nowplaying).setPositiveButton(android.R.string.ok, null).show();
                    MusicService.currentIndex = 0;

                } else {
                    // Removing the song that is playing needs a yes in a dialog first. The match
                    // is by id against the queue entry at currentIndex.
                    if (MusicService.currentIndex != -1 && holder.song.getId() == PlayerState.songQueue.get(MusicService.currentIndex).getId()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
                        builder.setMessage(R.string.this_song_is_currently_playing).setNegativeButton(R.string.no, null)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (null != listener) {
                                            // also remove the song from the original queue
                                            if (null != PlayerState.originalQueue && PlayerState.originalQueue.size() > 0) {

                                                // Only the first originalQueue entry with the same
                                                // id is removed. If no entry has that id,
                                                // originalQueue is not changed.
                                                long removedSongId = songs.get(removedIndex).getId();
                                                int indexToDelete = -1;

                                                for (int i = 0; i < PlayerState.originalQueue.size(); i++) {
                                                    if (PlayerState.originalQueue.get(i).getId() == removedSongId) {
                                                        indexToDelete = i;
                                                        break;
                                                    }
                                                }

                                                if (indexToDelete != -1)
                                                    PlayerState.originalQueue.remove(indexToDelete);
                                            }
                                            // On confirmation playback is toggled and the
                                            // notification refreshed, and only then is the row
                                            // removed and currentIndex reset to 0.
                                            PlayerState.musicService.togglePlayPause();
                                            PlayerState.musicService.updateNotification();
                                            MusicService.currentIndex=0;
                                            songs.remove(removedIndex);
                                            // notifyItemRemoved lets the RecyclerView remove just
                                            // this row instead of redrawing the list.
                                            notifyItemRemoved(removedIndex);
                                            listener.onSongDeleted(holder.song);
                                        }

                                    }
                                }).show();
                    } else {
                        // The size check and the -1 test keep songs.get(MusicService.currentIndex)
                        // below from throwing.
                        if (null != listener && (songs.size() > MusicService.currentIndex)) {

                            // also remove the song from the original queue
                            if (null != PlayerState.originalQueue && PlayerState.originalQueue.size() > 0) {

                                // This is the same originalQueue removal as in the confirmed
                                // branch, done here without a dialog.
                                long removedSongId = songs.get(removedIndex).getId();
                                int indexToDelete = -1;

                                for (int i = 0; i < PlayerState.originalQueue.size(); i++) {

                                    if (PlayerState.originalQueue.get(i).getId() == removedSongId) {

                                        indexToDelete = i;
                                        break;
                                    }
                                }

                                if (indexToDelete != -1)
                                    PlayerState.originalQueue.remove(indexToDelete);
                            }

                            // keep the playing index pointing at the song that is playing
                            Song currentSong = MusicService.currentIndex != -1 ? songs.get(MusicService.currentIndex) : null;
                            // The local currentSong read above is separate from the field of the
                            // same name.
                            songs.remove(removedIndex);
                            notifyItemRemoved(removedIndex);
                            // For example, with the playing song at index 4, removing index 2
                            // shifts it to 3, and indexOf returns 3; removing index 6 leaves it at
                            // 4.
                            MusicService.currentIndex=songs.indexOf(currentSong);
                            listener.onSongDeleted(holder.song);

                        }
                    }
                }
            }
        });
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // The position is found when the row is tapped, so it reflects any moves since
                    // the bind; the whole current list goes to the listener.
                    int position = songs.indexOf(holder.song);
                    listener.onSongQueued(holder.song, position, mode, songs);
                }
            }
        });

    }


    public void setSongs(List<Song> songs) {
        // The copy separates the adapter from the caller's list.
        this.songs = new ArrayList<>();
        this.songs.addAll(songs);
        this.notifyDataSetChanged();
    }

    /**
     * Moves the entry, shifting the ones between. The listener then gets the reordered list, and
     * currentIndex is found again from currentSong; it becomes -1 if currentSong is null or no
     * longer in the list.
     */
    @Override
    public boolean onItemMoved(int fromPosition, int toPosition) {

        // For example, moving from 1 to 3 in [A, B, C, D]: removing B gives [A, C, D], and
        // inserting at 3 gives [A, C, D, B].
        songs.add(toPosition, songs.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        if (listener != null) {

            listener.onSongsUpdated(songs);
        }
        // keep the playing index pointing at the song that is playing
        MusicService.currentIndex=songs.indexOf(currentSong);
        return true;
    }

    @Override
    public void onItemSwiped(int position, RecyclerView.ViewHolder holder) {

    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only returns NowPlayingHolder.
        bindHolder((NowPlayingHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }
}

/*
 * Shows a list of songs as rows with art, title and artist, and highlights the song that is
 * playing in the theme's accent colour. A row tap goes to onSongPlay and a tap on the overflow
 * button goes to onSongMenuClick, each with the bind position and the mode. The highlight is
 * worked out from the static state in MusicService and PlayerState during each bind. A change in
 * playback only shows after rows are bound again, for example through setSongs, which copies the
 * list and calls notifyDataSetChanged. The overflow button is shown only when mode is 0.
 */
package com.dorredor.lapptech.player.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.dorredor.lapptech.player.listener.SongActionListener;

import java.util.ArrayList;
import java.util.List;

public class SongAdapter extends RecyclerView.Adapter {
    private List<Song> songs;
    /**
     * May be null; both click handlers check it before calling.
     */
    private SongActionListener listener;
    /**
     * Decides whether the overflow button is visible and is forwarded with every tap.
     */
    private int mode;
    private Context context;

    /**
     * iconRes and color are the accent for the playing row: overflow icon and text colour.
     */
    int iconRes;
    int color;

    public SongAdapter(Context context, ArrayList<Song> songs, SongActionListener listener, int mode) {
        this.songs = songs;
        this.listener = listener;
        this.context = context;
        this.mode = mode;
        // The accent is chosen once, at construction, from PlayerState.theme: 0 gives green,
        // 1 gives blue, and any other value gives gold. A later theme change only shows in a
        // newly built adapter.
        if (PlayerState.theme == 0) {
            iconRes = R.drawable.ic_more_vert_green_24dp;
            color = context.getResources().getColor(R.color.green);
        } else if (PlayerState.theme == 1) {
            iconRes = R.drawable.ic_more_vert_blue_24dp;
            color = context.getResources().getColor(R.color.blue);
        } else {
            iconRes = R.drawable.ic_more_vert_gold_24dp;
            color = context.getResources().getColor(R.color.gold);
        }
    }

    public class SongHolder extends RecyclerView.ViewHolder {
        public Song song;
        public final View root;
        RelativeLayout songLayout;
        TextView title, artist;
        ImageView menuButton;
        ImageView albumArt;

        public SongHolder(View view) {
            super(view);
            root = view;
            title = (TextView) view.findViewById(R.id.litem1);
            artist = (TextView) view.findViewById(R.id.litem2);
            menuButton = (ImageView) view.findViewById(R.id.more);
            albumArt = (ImageView) view.findViewById(R.id.album_art);
            songLayout = (RelativeLayout) view.findViewById(R.id.songListLayout1);
        }
    }

    // Highlights the row of the song that is currently playing, otherwise alternates the row background.
    private void applyPlayingState(SongHolder holder, int position) {
        // Logs the three highlight conditions. The queue entry's id is printed only when
        // currentIndex is valid, otherwise "none".
        Log.d("condition", "position : " + position
                + "MusicService.pos : " + MusicService.currentIndex
                + " 1: " + (PlayerState.songQueue.size() > MusicService.currentIndex)
                + " 2 : " + (MusicService.currentIndex != -1 && PlayerState.songQueue.size() > MusicService.currentIndex ? PlayerState.songQueue.get(MusicService.currentIndex).getId() : "none") + "==" + holder.song.getId()
                + " 3 : " + (MusicService.playState == MusicService.PlayState.play));


        // The -1 and size checks keep the get inside the queue. A row is highlighted only when its
        // id matches the queued song at currentIndex and the state is play, so a paused song looks
        // like a normal row.
        if (MusicService.currentIndex != -1 && (PlayerState.songQueue.size() > MusicService.currentIndex) && (PlayerState.songQueue.get(MusicService.currentIndex).getId() == holder.song.getId()) && (MusicService.playState == MusicService.PlayState.play)) {
            // For example, with currentIndex 2, queue entry 2 with id 42, this row's song id 42
            // and the state play, the row gets finallight1 and the accent colours.
            holder.root.setBackgroundResource(R.drawable.finallight1);
            holder.title.setTextColor(color);
            holder.artist.setTextColor(color);
            holder.menuButton.setImageResource(iconRes);

        } else if (position % 2 == 0) {
            // Every look sets the background, both text colours and the icon, so a recycled holder
            // keeps nothing from its last row.
            holder.root.setBackgroundResource(R.drawable.finallight2);
            holder.title.setTextColor(Color.WHITE);
            holder.artist.setTextColor(Color.WHITE);
            holder.menuButton.setImageResource(R.drawable.ic_more_vert_white_24dp);
        } else {
            holder.root.setBackgroundResource(R.drawable.finallight12);
            holder.title.setTextColor(Color.WHITE);
            holder.artist.setTextColor(Color.WHITE);
            holder.menuButton.setImageResource(R.drawable.ic_more_vert_white_24dp);
        }
    }

    public SongHolder createHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.fragment_item, viewGroup, false);
        return new SongHolder(v);
    }

    public void bindHolder(final SongHolder holder, int i) {
        // holder.song must be set before applyPlayingState, which reads its id.
        holder.song = this.songs.get(i);
        holder.title.setText(songs.get(i).getTitle());
        holder.artist.setText(songs.get(i).getArtist());
        Log.d("MyItemRecyclerAdapter", "Tilte : " + songs.get(i).getTitle() + " Artist : " + songs.get(i).getArtist());

        Picasso.with(context).load(holder.song.getArtUrl()).placeholder(R.drawable.ic_album_white_24).into(holder.albumArt);

        applyPlayingState(holder, i);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // i is the position at bind time; songs is the adapter's current list.
                    listener.onSongPlay(holder.song, i, mode,songs);
                }
            }
        });
        // the overflow menu is only shown in mode 0
        if (mode == 0) {
            // Visibility is set on both paths because holders are reused between binds.
            holder.menuButton.setVisibility(View.VISIBLE);
        } else holder.menuButton.setVisibility(View.GONE);
        // The listener is installed even when the button is gone; it can only fire in mode 0,
        // where the button is visible.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onSongMenuClick(v, holder.song, i, mode);
                }
            }
        });
    }


    public void setSongs(List<Song> songs) {
        // After the copy, later edits to the caller's list do not reach the adapter.
        this.songs = new ArrayList<>();
        this.songs.addAll(songs);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only returns SongHolder.
        bindHolder((SongHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }
}

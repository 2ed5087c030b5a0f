/*
 * Lists playlists (TrackDetails) as rows with cover art, a title and a song count, and lets the
 * user open one or delete it after a yes/no dialog. A delete edits the adapter's own list in
 * place. It tells the RecyclerView which row went and which rows shifted, then passes the playlist
 * id and the number of playlists left to the listener. The constructor keeps the given list by
 * reference, while setPlaylists copies the new list and redraws every row. A tap on the row passes
 * the playlist, the mode and the current list to onPlaylistSelected.
 */
package com.dorredor.lapptech.player.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorredor.lapptech.player.R;
import com.dorredor.lapptech.player.listener.SongActionListener;
import com.dorredor.lapptech.player.model.TrackDetails;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter {
    private List<TrackDetails> playlists;
    private final SongActionListener listener;
    /**
     * Only forwarded to onPlaylistSelected.
     */
    private int mode;
    private Context context;
    private Context dialogContext;

    /**
     * dialogContext is used only for building the delete dialog, and context for the remaining work.
     */
    public PlaylistAdapter(Context context,Context dialogContext, ArrayList<TrackDetails> playlists, SongActionListener listener,int mode) {


        this.playlists = playlists;
        this.listener = listener;
        this.context = context;
        this.dialogContext = dialogContext;
        this.mode=mode;
    }

    public class PlaylistHolder extends RecyclerView.ViewHolder {

        /**
         * Set on every bind and read by both click handlers when they fire, so a recycled holder
         * acts on the playlist it shows now.
         */
        public TrackDetails playlist;
        public final View root;
        ImageView coverArt, deleteButton;
        TextView playlistName, songCount;

        public PlaylistHolder(View view) {
            super(view);
            root = view;
            coverArt = (ImageView) view.findViewById(R.id.album_art);
            // The delete icon exists only in playlist_item, which is why this adapter inflates its
            // own layout.
            deleteButton = (ImageView) view.findViewById(R.id.delete);
            playlistName = (TextView) view.findViewById(R.id.album_name);
            songCount = (TextView) view.findViewById(R.id.artist_name);
        }
    }

    public PlaylistHolder createHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.playlist_item, viewGroup, false);
        return new PlaylistHolder(v);
    }

    public void bindHolder(final PlaylistHolder holder, int i) {
        holder.playlist = playlists.get(i);
        Picasso.with(this.context).load(holder.playlist.getArtUrl()).placeholder(R.drawable.ic_album_white_24).into(holder.coverArt);
        holder.playlistName.setText(holder.playlist.getTitle());
        // A null song count shows "no song". The trimmed values "0" and "1" take the singular, and
        // anything else takes "songs".
        if(holder.playlist.getSongCount()==null)
            holder.songCount.setText("no song");
        else if(holder.playlist.getSongCount().trim().equals("0") || holder.playlist.getSongCount().trim().equals("1")){
            // For example, "1" shows "1 song" and "7" shows "7 songs".
            holder.songCount.setText(holder.playlist.getSongCount()+ " song");
        }else {
            holder.songCount.setText(holder.playlist.getSongCount()+" songs");
        }
        // Even positions get finallight2 and odd ones finallight12; the range notify after a
        // delete keeps this pattern right.
        holder.root.setBackgroundResource(i%2==0 ? R.drawable.finallight2 : R.drawable.finallight12);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog uses dialogContext with the device default dialog theme; "no" only
                // closes it.
                final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(dialogContext, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);
                deleteDialog.setTitle(R.string.do_u_really_want_to_delete).setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The index is looked up when the deletion is confirmed, because
                                // earlier removals may have shifted rows since this bind. -1 means
                                // another dialog already deleted it.
                                int position = playlists.indexOf(holder.playlist);
                                if(position==-1) return;
                                // The row is removed from the adapter's own list, so a list passed
                                // to the constructor is changed as well.
                                playlists.remove(position);
                                notifyItemRemoved(position);
                                // The rows below move up a place, so their alternating backgrounds
                                // are bound again.
                                notifyItemRangeChanged(position, playlists.size() - position);
                                // The count is taken after the removal; with 3 playlists and one
                                // deleted, the listener gets 2.
                                listener.onPlaylistDeleted(holder.playlist.getId(), playlists.size());

                            }
                        }).show();

            }
        });
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null!=listener)
                listener.onPlaylistSelected(holder.playlist,mode,playlists);

            }
        });


    }


    public void setPlaylists(List<TrackDetails> playlists) {
        // The copy separates the adapter from the caller's list.
        this.playlists = new ArrayList<>();
        this.playlists.addAll(playlists);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only returns PlaylistHolder.
        bindHolder((PlaylistHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

}

/*
 * Shows a list of albums as rows with cover art, album name and a song-count label, and reports a
 * tap on a row to the SongActionListener's onAlbumSelected. The RecyclerView calls
 * onCreateViewHolder, which inflates album_item through createHolder, and onBindViewHolder, which
 * casts to AlbumHolder and fills it through bindHolder. Each bind reads the album at that position
 * from the current list. setAlbums replaces that list with a copy and redraws every row.
 */
package com.dorredor.lapptech.player.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorredor.lapptech.player.R;
import com.dorredor.lapptech.player.listener.SongActionListener;
import com.dorredor.lapptech.player.model.Album;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {
    private List<Album> albums;
    private final SongActionListener listener;
    /**
     * Only passed on to onAlbumSelected; the adapter itself never branches on it.
     */
    private int mode;
    private Context context;

    /**
     * The list is kept by reference, not copied, so the caller's later edits show up on the next
     * bind. setAlbums makes a copy instead.
     */
    public AlbumAdapter(Context context, ArrayList<Album> albums, SongActionListener listener,int mode) {
        this.albums = albums;
        this.listener = listener;
        this.context = context;
        this.mode=mode;
    }

    public class AlbumHolder extends RecyclerView.ViewHolder {
        /**
         * Set again on every bind, and the click listener reads it at tap time, so a reused holder
         * reports the album it shows now.
         */
        public Album album;
        public final View root;
        ImageView albumArt;
        TextView albumName, songCount;

        public AlbumHolder(View view) {
            super(view);
            root = view;
            albumArt = (ImageView) view.findViewById(R.id.album_art);
            albumName = (TextView) view.findViewById(R.id.album_name);
            // The count goes into the view with id artist_name, which is the layout's second text
            // line.
            songCount = (TextView) view.findViewById(R.id.artist_name);
        }
    }

    public AlbumHolder createHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.album_item, viewGroup, false);
        return new AlbumHolder(v);
    }

    public void bindHolder(final AlbumHolder holder, int i) {
        holder.album = albums.get(i);
        Picasso.with(context).load(holder.album.getArtUrl()).placeholder(R.drawable.ic_album_white_24).into(holder.albumArt);
        holder.albumName.setText(holder.album.getName());
        // A null count fails the guarded test and takes the plural branch. Otherwise the text is
        // trimmed only for the test: " 1 " matches and shows " 1  song", while "12" shows "12
        // songs".
        if(holder.album.getSongCount()!=null && (holder.album.getSongCount().trim().equals("0") || holder.album.getSongCount().trim().equals("1"))){
            holder.songCount.setText(holder.album.getSongCount()+ " song");
        }else {
            holder.songCount.setText(holder.album.getSongCount()+" songs");
        }
        // Even positions get finallight2 and odd ones finallight12, so the rows alternate;
        // position 3 gives finallight12.
        holder.root.setBackgroundResource(i%2==0 ? R.drawable.finallight2 : R.drawable.finallight12);
        // A view holds one click listener, so this replaces the one set by an earlier bind of the
        // same holder.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onAlbumSelected(holder.album,mode);
                }
            }
        });

    }


    public void setAlbums(List<Album> albums) {
        // After this call, edits to the caller's list no longer reach the adapter until setAlbums
        // is called again.
        this.albums = new ArrayList<>();
        this.albums.addAll(albums);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only returns AlbumHolder.
        bindHolder((AlbumHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }
}

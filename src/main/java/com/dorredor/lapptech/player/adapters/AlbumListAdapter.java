/*
 * Binds a list of TrackInfo entries to rows, each showing art, a title and a song count, and turns
 * a row tap into a listener call. The RecyclerView creates rows through onCreateViewHolder and
 * createHolder, and fills them through onBindViewHolder and bindHolder. bindHolder reads the entry
 * at the given position and installs a fresh click listener. getItemCount reads the size of the
 * current list, so it stays in step with what bindHolder indexes, including after setArtists swaps
 * in a copy and calls notifyDataSetChanged.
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
import com.dorredor.lapptech.player.model.TrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds artist rows to the same album_item layout as AlbumAdapter. A tap reports the artist and
 * the construction-time mode through onArtistSelected.
 */
public class AlbumListAdapter extends RecyclerView.Adapter {
    private List<TrackInfo> artists;
    private final SongActionListener listener;
    /**
     * Only forwarded to onArtistSelected; nothing in the adapter depends on its value.
     */
    private int mode;
    private Context context;

    /**
     * The list is kept by reference, not copied. setArtists replaces it with a copy.
     */
    public AlbumListAdapter(Context context, ArrayList<TrackInfo> artists, SongActionListener listener,int mode) {


        this.artists = artists;
        this.listener = listener;
        this.context = context;
        this.mode=mode;
    }

    public class AlbumListHolder extends RecyclerView.ViewHolder {

        /**
         * Updated on each bind and read when the row is tapped, so a recycled holder reports its
         * current entry.
         */
        public TrackInfo artist;
        public final View root;
        ImageView albumArt;
        TextView name, songCount;

        public AlbumListHolder(View view) {
            super(view);
            root = view;
            albumArt = (ImageView) view.findViewById(R.id.album_art);
            // The title goes into album_name, and the count into the view with id artist_name.
            name = (TextView) view.findViewById(R.id.album_name);
            songCount = (TextView) view.findViewById(R.id.artist_name);
        }
    }

    public AlbumListHolder createHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.album_item, viewGroup, false);
        return new AlbumListHolder(v);
    }

    public void bindHolder(final AlbumListHolder holder, int i) {
        holder.artist = artists.get(i);
        // The placeholder icon fills the image view until Picasso has loaded the art URL.
        Picasso.with(this.context).load(holder.artist.getArtUrl()).placeholder(R.drawable.ic_album_white_24).into(holder.albumArt);
        holder.name.setText(holder.artist.getTitle());
        // getSongCount() is shown as the count text. Only the trimmed values "0" and "1" take "song",
        // and the untrimmed text is what is displayed.
        if(holder.artist.getSongCount()!=null && (holder.artist.getSongCount().trim().equals("0") || holder.artist.getSongCount().trim().equals("1")))
        {
            holder.songCount.setText(holder.artist.getSongCount()+ " song");
        }else {
            holder.songCount.setText(holder.artist.getSongCount()+" songs");
        }
        // Rows alternate between finallight2 at even positions and finallight12 at odd ones;
        // position 0 gives finallight2.
        holder.root.setBackgroundResource(i%2==0 ? R.drawable.finallight2 : R.drawable.finallight12);
        // Setting the listener on each bind replaces the one a recycled holder already had.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Without a listener a tap does nothing.
                    listener.onArtistSelected(holder.artist,mode);

                }
            }
        });

    }

    public void setArtists(List<TrackInfo> artists) {
        // The copy separates the adapter from the caller's list, unlike the list taken by the
        // constructor.
        this.artists = new ArrayList<>();
        this.artists.addAll(artists);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only produces AlbumListHolder.
        bindHolder((AlbumListHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }
}

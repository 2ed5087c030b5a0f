/*
 * Feeds a mutable list of songs into a RecyclerView and turns touch-helper callbacks into edits of
 * that list. The adapter keeps the caller's list itself, so moves and committed swipe removals
 * change that list, and getSongs hands back the same list. Each bound row highlights the song that
 * MusicService reports as playing. Display mode 4 turns the row's trailing icon into a drag handle
 * instead of a menu button. Removal is deferred: a swipe shows a snackbar, and only a dismissal
 * other than its undo action tells the listener and deletes the song.
 */
package com.dorredor.lapptech.player.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.dorredor.lapptech.player.listener.SongClickListener;

import java.util.ArrayList;
import java.util.List;

public class SongListAdapter extends RecyclerView.Adapter implements ItemTouchListener {
    private final DragStartListener dragStartListener;
    private final SongClickListener songListener;
    private final String logTag = "SecondRecyclerAdapter";
    private int selectedIndex = -1;
    private RecyclerView recyclerView;
    Snackbar snackbar;
    private Context context;
    private int dismissTally;
    ArrayList<Integer> pendingRemovals = new ArrayList<>();
    int moreIconRes, dragIconRes;
    private int displayMode;
    int accentColor;
    private List<Song> songs;

    /**
     * An empty list is reported to the listener at once through onDismissed, before any row
     * exists. Icons and the accent colour are chosen once here, so a later theme change only shows
     * in a new adapter.
     */
    public SongListAdapter(Context context, ArrayList<Song> songList, SongClickListener songClickListener, DragStartListener dragStartListener, int displayMode) {
        songs = songList;
        songListener = songClickListener;
        this.context = context;
        this.dragStartListener = dragStartListener;
        this.displayMode = displayMode;
        if (songList.size() == 0) {
            songListener.onDismissed();
        }
        // Theme 0 gives blue icons and blue text, and theme 1 gives pink icons with gold text.
        // Any other value falls back to blue.
        if (PlayerState.theme == 0) {
            moreIconRes = R.drawable.ic_more_vert_blue_24dp;
            dragIconRes = R.drawable.ic_drag_handle_blue_24dp;
            accentColor = context.getResources().getColor(R.color.blue);
        } else if (PlayerState.theme == 1) {
            moreIconRes = R.drawable.ic_more_vert_pink_24dp;
            dragIconRes = R.drawable.ic_drag_handle_pink_24dp;
            accentColor = context.getResources().getColor(R.color.gold);
        } else {
            moreIconRes = R.drawable.ic_more_vert_blue_24dp;
            dragIconRes = R.drawable.ic_drag_handle_blue_24dp;
            accentColor = context.getResources().getColor(R.color.blue);

        }
    }

    public SongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.second_activity_frament_recycler_item, parent, false);
        return new SongViewHolder(view);
    }

    public List<Song> getSongs() {
        return songs;
    }

    @Override
    public boolean onItemMoved(int fromPosition, int toPosition) {
        // The entry moves and the ones between shift, as notifyItemMoved shows it: a move from 0
        // to 2 turns [a,b,c] into [b,c,a].
        songs.add(toPosition, songs.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        // The move is always reported as accepted.
        return true;
    }

    @Override
    public void onItemSwiped(int position, final RecyclerView.ViewHolder holder) {
        // The Song is captured rather than the position, because moves or other removals before
        // the snackbar closes can shift its index; both callbacks look it up again with indexOf.
        final Song song = songs.get(position);
        // the song is only removed once the snackbar goes away without "undo" being pressed
        snackbar = Snackbar.make(holder.itemView, "Item removed", Snackbar.LENGTH_LONG)
                .setAction("undo", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo leaves the list untouched and only rebinds the row, which brings
                        // the swiped-away view back into place.
                        int index = songs.indexOf(song);
                        notifyItemChanged(index);
                    }
                }).setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        int index = songs.indexOf(song);
                        Log.d(logTag, "SnackBar dismissed : " + dismissTally);
                        // A timeout, a swipe of the snackbar, or a newer snackbar replacing it all
                        // count as dismissal and commit the removal; for example, swiping two rows
                        // quickly commits the first one when the second snackbar appears.
                        if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                            Log.d(logTag, "SnackBar not dismissed by click event");
                            // The listener hears about the song before it leaves the list, and the
                            // index found above is the one passed to notifyItemRemoved.
                            songListener.onItemRemoved(song);
                            songs.remove(song);
                            notifyItemRemoved(index);
                        }
                    }
                });
        snackbar.show();
    }

    public int getItemCount() {

        return songs.size();
    }

    public void bindSongView(final SongViewHolder holder, int pos) {
        // The row keeps its Song so that click handlers use the song itself rather than the
        // bind-time position, which goes stale after moves.
        holder.song = songs.get(pos);
        holder.titleView.setText(songs.get(pos).getTitle());
        holder.subtitleView.setText(songs.get(pos).getSubtitle());
        Picasso.with(context).load(holder.song.getAlbumArt()).placeholder(R.drawable.ic_album_white_24).into(holder.albumArt);
        // In mode 4 a press on the icon starts a drag at once, without the long press the touch
        // helper otherwise needs; returning false leaves the event to other handlers.
        if (displayMode == 4) {
            holder.moreButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        dragStartListener.onDragStart(holder);
                    }
                    return false;
                }
            });
        } else {
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up at click time, so it matches the list after any
                    // moves.
                    songListener.onItemClick(v, holder.song, songs.indexOf(holder.song));
                }
            });
        }
        // highlight the item when it is the song currently playing
        if (MusicService.currentIndex != -1 && PlayerState.songQueue.size() > MusicService.currentIndex && PlayerState.songQueue.get(MusicService.currentIndex).getId() == holder.song.getId() && MusicService.playState == MusicService.PlayState.play) {
            // The playing row is white with accent text.
            holder.rootView.setBackgroundColor(Color.WHITE);
            holder.titleView.setTextColor(accentColor);
            holder.subtitleView.setTextColor(accentColor);
            if (displayMode == 4) {
                holder.moreButton.setImageResource(dragIconRes);
            } else {
                holder.moreButton.setImageResource(moreIconRes);
            }
        } else {
            // A row that fails any one of the highlight checks, such as the current song while
            // paused or a current index past the end of the queue, gets the default look. Every
            // property set in the highlight branch is set again here, because the holder may be
            // recycled from a highlighted row.
            holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.transBlack));
            // White text on the translucent dark background.
            holder.titleView.setTextColor(Color.WHITE);
            holder.subtitleView.setTextColor(Color.WHITE);
            if (displayMode == 4) {
                holder.moreButton.setImageResource(R.drawable.ic_drag_handle_black_24dp);

            } else {
                holder.moreButton.setImageResource(R.drawable.ic_more_vert_white_24dp);
            }
        }
        // notifyDataSetChanged rebinds every row so the highlight is worked out again, and the
        // listener then gets the song, its current index, the display mode and the whole list.
        // Nothing happens when songListener is null.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (songListener != null) {
                    notifyDataSetChanged();
                    int index = songs.indexOf(holder.song);
                    songListener.onItemPlayed(holder.song, index, displayMode, songs);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every row is treated as a SongViewHolder, since onCreateViewHolder only makes that type.
        bindSongView((SongViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Holds the row's views and its bound Song, and reacts to selection by the touch helper during
     * a drag or swipe.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder implements ItemStateListener {
        public final View rootView;
        ImageView moreButton, albumArt;
        RelativeLayout songLayout;
        TextView titleView, subtitleView;
        public Song song;

        public SongViewHolder(View view) {
            super(view);
            rootView = view;
            titleView = (TextView) view.findViewById(R.id.litem1);
            subtitleView = (TextView) view.findViewById(R.id.litem2);
            moreButton = (ImageView) view.findViewById(R.id.more);
            albumArt = (ImageView) view.findViewById(R.id.album_art);
            songLayout = (RelativeLayout) view.findViewById(R.id.songListLayout1);
        }

        @Override
        public void onItemSelected() {
            // Light grey marks the row while it is being dragged or swiped.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemCleared() {
            // On release the row returns to the translucent background used by idle rows.
            itemView.setBackgroundColor(context.getResources().getColor(R.color.transBlack));
        }
    }

}

/*
 * Shows the songs in PlayerState.songQueue as a list, lets the user narrow it by title through an
 * action bar SearchView, and plays the tapped song through the shared MusicService. onCreate
 * copies the queue into the static songs list, which SongAdapter then owns and rebuilds on each
 * filter. The search menu's text and focus callbacks drive the filter. Taps map the filtered row
 * back to its place in the queue before playback, album art and the notification are updated. Many
 * fields are static, so other classes can reach the list, the adapter and the context after
 * onCreate has run.
 */
package com.dorredor.lapptech.player;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class SongList extends ActionBarActivity implements SearchView.OnQueryTextListener {

    /**
     * Set in onCreate and used for the no-match toast, so the filter must not run before onCreate.
     */
    public static Context appContext = null;
    /**
     * The same list object becomes the adapter's items, so each filter call changes it in place.
     */
    public static ArrayList<Song> songs;
    public static SongAdapter songAdapter;
    /**
     * Static and overwritten on every getView call, so it only ever holds the holder of the row
     * bound last.
     */
    public static ViewHolder viewHolder;
    MenuItem searchMenuItem;
    /**
     * Reassigned on every getView call; it only holds the row being bound.
     */
    View currentRow = null;
    public static ListView songList;
    private SearchView searchView;

 //*****************************************************************************
	// Helper Methods
	//*****************************************************************************

    private void setupSearch(MenuItem searchMenuItem) {
        if (shouldExpandSearch()) {
            // This branch runs only if a subclass returns true; with the default the search view
            // stays iconified.
            searchView.setIconifiedByDefault(false);
        }
        SearchManager searchManager = (SearchManager) SongList.this.getSystemService(Context.SEARCH_SERVICE);
        // If no SearchManager is available, searchable info is skipped, but the query listener is
        // still attached below.
        if (searchManager != null) {
            SearchableInfo si = searchManager.getSearchableInfo(
                    SongList.this.getComponentName());
            searchView.setSearchableInfo(si);
        }
        searchView.setOnQueryTextListener(SongList.this);
    }

    private boolean isSmallScreen(Context context) {
        // Only the size bits of screenLayout are compared. For example, a SMALL or undefined size
        // falls to the default branch and returns true, and onCreate then locks the activity to
        // portrait.
        switch (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns false, so setupSearch never expands the search view by default unless a subclass
     * overrides this.
     */
    protected boolean shouldExpandSearch() {
        return false;
    }

    /**
     * Converts a position in the possibly filtered list into the song's place in the queue. After
     * filtering, position 0 may be any song, so the position itself must not be used as
     * MusicService.currentIndex.
     */
    public int getQueueIndex(int position) {
        // indexOf returns the first matching entry, or -1 if the song is no longer in the queue.
        return PlayerState.songQueue.indexOf(songAdapter.getSong(position));
    }

    public void updateAlbumArt() {

        try {
            // The album id is appended as the last path segment of this artwork URI.
            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            // MusicService.currentIndex indexes songQueue, not the filtered list, which is why
            // clicks go through getQueueIndex.
            long currentSongAlbumId = PlayerState.songQueue.get(MusicService.currentIndex).getAlbumId();

            MusicService.currentTrackUri = ContentUris.withAppendedId(sArtworkUri, currentSongAlbumId);
        } catch (Exception e) {
            // Album art is optional; keep the previous value on failure.
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish this activity; it opens MainActivity with
        // ACTION_GET_CONTENT and slides it in from the left.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    //************************************************************************************
    //ACTIVITY LIFE-CYCLE METHODs
    //*************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.song_list);
        if(isSmallScreen(getApplicationContext()))
            setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Publishes this activity and turns bass boost on in the shared player state each time the
        // activity is created.
        PlayerState.activity = this;
        PlayerState.isBassBoostOn = true;
        songList = (ListView) findViewById(R.id.songlist);
        appContext = getApplicationContext();
        // A fresh list filled from the queue, so the adapter's list and the queue are separate
        // objects.
        songs = new ArrayList<Song>();
        songs.addAll(PlayerState.songQueue);
        songAdapter = new SongAdapter(songs);
        songList.setAdapter(songAdapter);
        songList.setClickable(true);
        // The empty view shows only when the queue itself is empty, since a filter with no match
        // refills the full list.
        songList.setEmptyView(findViewById(R.id.empty));
        songAdapter.notifyDataSetChanged();
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The order matters: the queue index and play state are set before playback
                // starts, and album art is refreshed before the notification update.
                MusicService.currentIndex = getQueueIndex(position);
                MusicService.playState = MusicService.PlayState.play;
                PlayerState.musicService.playCurrentSong();
                updateAlbumArt();
                PlayerState.musicService.updateNotification();
                // Redraws the rows after the current song changes.
                songAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override

    protected void onResume() {
        super.onResume();
        PlayerState.isResumed = true;
        // The notification is refreshed only if MusicService reports it is shown, so resuming
        // never creates one.
        if (MusicService.notificationShown) {
            PlayerState.musicService.updateNotification();
        }
        songAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        searchMenuItem = menu.findItem(R.id.searchiii);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus resets the list to the whole queue.
                if(!hasFocus)
                    songAdapter.filter("");
            }
        });
        setupSearch(searchMenuItem);
        return true;
    }
    @Override

    public boolean onQueryTextChange(String newText) {
        // Empty text is ignored here, so clearing the box keeps the last filter until the search
        // view loses focus.
        if(newText.length()>0) {
            songAdapter.filter(newText);
        }
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        // Returning false lets the SearchView run its default submit action.
        return false;
    }

    class SongAdapter extends BaseAdapter {
        ArrayList<Song> items;
        LayoutInflater inflater;

        public SongAdapter(ArrayList<Song> items) {
            this.items = items;
            inflater = SongList.this.getLayoutInflater();
        }

        public Song getSong(int index) {
            return items.get(index);
        }

        /**
         * Rebuilds items from PlayerState.songQueue on every call, so filters never stack. Empty
         * text restores the full queue. No match also restores the full queue and shows a toast,
         * so the list never goes blank. Title and query are both lowercased in the default locale,
         * so matching ignores case.
         */
        public void filter(String text) {
            text = text.toLowerCase(Locale.getDefault());
            // items is the same list as songs, which is a copy of the queue, so clearing it leaves
            // PlayerState.songQueue intact.
            items.clear();
            if(text.length() == 0) {
                items.addAll(PlayerState.songQueue);
            } else {
                for(Song song : PlayerState.songQueue) {
                    if(song.getTitle().toLowerCase(Locale.getDefault()).contains(text)) {
                        items.add(song);
                        // Each match sets the list clickable again; this has no effect on which
                        // songs are added.
                        SongList.this.songList.setClickable(true);
                    }
                }
                // For example, the query "zz" with no title containing it refills all queue songs
                // and shows the toast.
                if(items.size() == 0) {
                    items.addAll(PlayerState.songQueue);
                    Toast.makeText(SongList.appContext, "No Matches Found", Toast.LENGTH_SHORT).show();
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getSong(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            currentRow = convertView;
            // A null convertView means no recycled row is available, so a row is inflated and its
            // holder stored as the tag; recycled rows reuse that tag.
            if (currentRow == null) {
                viewHolder = new ViewHolder();
       // Inflating with a null parent applies no parent layout params.
       currentRow = inflater.inflate(R.layout.item, null);

                viewHolder.titleView = (TextView) currentRow.findViewById(R.id.litem1);
                viewHolder.artistView = (TextView) currentRow.findViewById(R.id.litem2);
                viewHolder.durationView = (TextView) currentRow.findViewById(R.id.time1);
                viewHolder.rowLayout = (LinearLayout) currentRow.findViewById(R.id.songListLayout1);
                currentRow.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) currentRow.getTag();
            }

            viewHolder.titleView.setText(items.get(position).getTitle());
            viewHolder.artistView.setText(items.get(position).getArtist());
            // The duration field is always cleared, so the row never shows a time.
            viewHolder.durationView.setText("");

            // Row styling is indexed by position, so rowBackgrounds and rowTextColors
            // need an entry for every visible row. Each rowTextColors entry must be a color
            // string that Color.parseColor accepts, or it throws IllegalArgumentException.
            viewHolder.rowLayout.setBackgroundResource(PlayerState.rowBackgrounds[position]);
            viewHolder.titleView.setTextColor(Color.parseColor(PlayerState.rowTextColors[position]));
            viewHolder.artistView.setTextColor(Color.parseColor(PlayerState.rowTextColors[position]));
            viewHolder.durationView.setTextColor(Color.parseColor(PlayerState.rowTextColors[position]));

                return currentRow;
            }

    }


    /**
     * Caches the four views of a row so getView does not repeat findViewById on recycled rows.
     */
    static class ViewHolder {
        TextView titleView;
        TextView artistView;
        TextView durationView;
        LinearLayout rowLayout;
    }
}

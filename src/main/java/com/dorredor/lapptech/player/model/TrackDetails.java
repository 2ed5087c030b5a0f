/*
 * Holds one playlist row's values, which in this class are set only by its constructor; the song
 * count is kept as a String.
 */
package com.dorredor.lapptech.player.model;

/**
 * A playlist row: its id, name, album-art uri and song count.
 */
public class TrackDetails {

    String title;
    String artUri;
    long id;
    String songCount;

    public TrackDetails(long id, String title, String artUri, String songCount) {
        this.id = id;
        this.title = title;
        this.artUri = artUri;
        this.songCount = songCount;
    }

    /**
     * Returns the art uri given to the constructor.
     */
    public String getArtUrl() {
        return artUri;
    }

    public String getSongCount() {
        return songCount;
    }

    public String getTitle() {
        return title;
    }

    public long getId() {
        return id;
    }
}

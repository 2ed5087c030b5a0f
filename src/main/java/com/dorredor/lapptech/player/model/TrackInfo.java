package com.dorredor.lapptech.player.model;

/**
 * An artist row: its id, name, album-art uri and song count. There are no setters, and the
 * constructor assigns every field.
 */
public class TrackInfo {
    String artUri;
    String title;
    long id;
    String songCount;

    public TrackInfo(long id, String title, String artUri, String songCount) {
        this.id = id;
        this.title = title;
        this.artUri = artUri;
        this.songCount = songCount;
    }

    public String getArtUrl() {
        return artUri;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSongCount() {
        return songCount;
    }
}

package com.dorredor.lapptech.player.model;

/**
 * Holds a track's id, title, artist and path. There are no setters, and the constructor assigns
 * every field.
 */
public class TrackInfo {
    String artist;
    String title;
    long songId;
    String path;

    public TrackInfo(long songId, String title, String artist, String path) {
        this.songId = songId;
        this.title = title;
        this.artist = artist;
        this.path = path;
    }

    public String getArtist() {
        return artist;
    }

    public long getId() {
        return songId;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}

package com.dorredor.lapptech.player.model;

/**
 * Like TrackInfo, but it keeps the album instead of the artist and exposes the id through
 * getSongId.
 */
public class TrackDetails {

    String title;
    String album;
    long songId;
    String path;

    public TrackDetails(long songId, String title, String album, String path) {
        this.songId = songId;
        this.title = title;
        this.album = album;
        this.path = path;
    }

    public String getAlbum() {
        return album;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public long getSongId() {
        return songId;
    }
}

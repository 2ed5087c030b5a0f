/*
 * Plain holder for album or genre rows as the library lists them, with the song count kept as
 * text.
 */
package com.dorredor.lapptech.player.model;

/**
 * An album, or a genre (built without an artist), with its art uri and song count.
 */
public class Album {
    long id;
    String name;
    String artist;
    String artUri;
    String songCount;

    public Album(long id, String name, String artist, String artUri, String songCount) {
        // Chains to the four-argument constructor, then sets the artist, which stays null for
        // genres built without one.
        this(id, name, artUri, songCount);
        this.artist = artist;
    }

    public Album(long id, String name, String artUri, String songCount) {
        this.id = id;
        this.name = name;
        this.artUri = artUri;
        this.songCount = songCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the name, just as getName does.
     */
    public String getTitle() {
        return name;
    }

    public String getArtUrl() {
        return artUri;
    }

    public String getSongCount() {
        return songCount;
    }
}

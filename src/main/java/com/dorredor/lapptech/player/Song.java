package com.dorredor.lapptech.player;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.Serializable;

/**
 * One music row of the media library. Serializable, because song lists travel in fragment
 * arguments. index is the song's position in the list it was loaded into.
 */
public class Song implements Serializable {
    private long id;
    private String title, artist, path, duration, artUri, album;
    private int index;

    public Song(long id, String title, String artist, String path, String duration, String artUri, int index, String album) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.duration = duration;
        this.artUri = artUri;
        this.index = index;
        this.album = album;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    /**
     * The track's own uri in the media library.
     */
    public String getUri() {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString();
    }

    public String getArtUrl() {
        return artUri;
    }

    public String getAlbumArt() {
        return artUri;
    }

    public String getSubtitle() {
        return artist;
    }

    public int getPosition() {
        return index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The album id is the last segment of the album-art uri.
     */
    public long getAlbumId() {
        return ContentUris.parseId(Uri.parse(artUri));
    }
}

/*
 * Stands in for Android's media library (authority `media`) when the app runs under Robolectric:
 * an SQLite database seeded from library.tsv.
 *
 * Register it with Robolectric.setupContentProvider(MediaLibraryProvider.class, "media"). Each
 * provider instance has its own in-memory database, so playlists made in one test are gone in the
 * next. Ids come from separate ranges so that a mixed-up id finds nothing: tracks 1.., artists
 * 11.., albums 21.., genres 31.., in the order they first appear in library.tsv.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaLibraryProvider extends ContentProvider {

    public static final String AUTHORITY = "media";
    /** Every track row, as MediaStore.Audio.Media.EXTERNAL_CONTENT_URI. */
    public static final Uri AUDIO_URI = Uri.parse("content://media/external/audio/media");

    private static final int AUDIO = 1, ALBUMS = 2, ARTISTS = 3, GENRES = 4, GENRE_MEMBERS = 5,
            PLAYLISTS = 6, PLAYLIST_ID = 7, PLAYLIST_MEMBERS = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "*" is the volume: external, external_primary, internal all read the same library.
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/genres", GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
    }

    /** The audio columns that member rows of playlists carry as well. */
    private static final String[] TRACK_COLUMNS = {"title", "artist", "artist_id", "album",
            "album_id", "genre", "genre_id", "_data", "duration", "is_music"};

    /**
     * The albums view always gives album_art as NULL here, while Android's media provider can
     * return a path to cached album artwork.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, artist_id INTEGER,"
            + " album TEXT, album_id INTEGER, genre TEXT, genre_id INTEGER, _data TEXT,"
            + " duration INTEGER, is_music INTEGER)",
        "CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)",
        "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT)",
        "CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " playlist_id INTEGER NOT NULL, audio_id INTEGER NOT NULL, play_order INTEGER)",
        "CREATE VIEW albums AS SELECT album_id AS _id, album, lower(album) AS album_key, artist,"
            + " artist_id, NULL AS album_art, count(*) AS numsongs FROM audio"
            + " WHERE is_music != 0 GROUP BY album_id",
        "CREATE VIEW artists AS SELECT artist_id AS _id, artist, lower(artist) AS artist_key,"
            + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
            + " FROM audio WHERE is_music != 0 GROUP BY artist_id",
        // Genre members are the audio rows themselves: _id is the track's id.
        "CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio",
        "CREATE VIEW playlist_member_rows AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
            + " m.audio_id AS audio_id, m.play_order AS play_order, "
            + String.join(", ", aliased("a", TRACK_COLUMNS))
            + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id",
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) db.execSQL(sql);
                seed(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
        return true;
    }

    /** Where a uri's rows are read and written (null: read only), and the filter its path adds. */
    private record Target(String read, String write, String where, String sort, String... args) {
    }

    private static Target target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case AUDIO: return new Target("audio", "audio", null, null);
            case ALBUMS: return new Target("albums", null, null, null);
            case ARTISTS: return new Target("artists", null, null, null);
            case GENRES: return new Target("genres", "genres", null, null);
            case GENRE_MEMBERS:
                return new Target("genre_members", null, "genre_id = ?", null, seg.get(3));
            case PLAYLISTS: return new Target("playlists", "playlists", null, null);
            case PLAYLIST_ID:
                return new Target("playlists", "playlists", "_id = ?", null, seg.get(3));
            case PLAYLIST_MEMBERS:
                return new Target("playlist_member_rows", "playlist_members", "playlist_id = ?",
                        "play_order", seg.get(3));
            default: throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Target t = target(uri);
        Cursor c = helper.getReadableDatabase().query(t.read, projection,
                and(t.where, selection), concat(t.args, selectionArgs), null, null,
                sortOrder != null ? sortOrder : t.sort);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        Target t = target(uri);
        if (t.write == null || (t.where != null && match != PLAYLIST_MEMBERS)) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        if (match == PLAYLIST_MEMBERS) row.put("playlist_id", Long.parseLong(t.args[0]));
        long id = helper.getWritableDatabase().insertOrThrow(t.write, null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t.write == null) throw new UnsupportedOperationException("Cannot delete " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int n = db.delete(t.write, and(t.where, selection), concat(t.args, selectionArgs));
        if ("playlists".equals(t.write)) {
            db.execSQL("DELETE FROM playlist_members"
                    + " WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
        }
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, while Android's media provider accepts updates, for example to
        // rename a playlist or reorder its members.
        throw new UnsupportedOperationException("The app updates nothing in the media library");
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; Android's media provider returns MIME types for its audio uris, such
        // as vnd.android.cursor.dir/audio for the track list.
        return null;
    }

    /**
     * Each track's file path mapped to its duration in ms, in library order, read through the
     * registered provider.
     */
    public static Map<String, Integer> durations(Context context) {
        Map<String, Integer> out = new LinkedHashMap<>();
        try (Cursor c = context.getContentResolver().query(AUDIO_URI,
                new String[]{"_data", "duration"}, null, null, "_id")) {
            while (c != null && c.moveToNext()) out.put(c.getString(0), c.getInt(1));
        }
        return out;
    }

    /** The lines of library.tsv: title, artist, album, genre, duration in ms, file path. */
    public static List<String[]> library() {
        List<String[]> rows = new ArrayList<>();
        try (InputStream in = MediaLibraryProvider.class.getResourceAsStream("library.tsv")) {
            if (in == null) throw new IllegalStateException("media/library.tsv not on class path");
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) rows.add(line.split("\t", -1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    private static void seed(SQLiteDatabase db) {
        Map<String, Long> artists = new LinkedHashMap<>();
        Map<String, Long> albums = new LinkedHashMap<>();
        Map<String, Long> genres = new LinkedHashMap<>();
        long id = 1;
        for (String[] f : library()) {
            ContentValues v = new ContentValues();
            v.put("_id", id++);
            v.put("title", f[0]);
            v.put("artist", f[1]);
            v.put("artist_id", artists.computeIfAbsent(f[1], k -> 11L + artists.size()));
            v.put("album", f[2]);
            v.put("album_id", albums.computeIfAbsent(f[2], k -> 21L + albums.size()));
            v.put("genre", f[3]);
            v.put("genre_id", genres.computeIfAbsent(f[3], k -> 31L + genres.size()));
            v.put("duration", Long.parseLong(f[4]));
            v.put("_data", f[5]);
            v.put("is_music", 1);
            db.insertOrThrow("audio", null, v);
        }
        for (Map.Entry<String, Long> g : genres.entrySet()) {
            ContentValues v = new ContentValues();
            v.put("_id", g.getValue());
            v.put("name", g.getKey());
            db.insertOrThrow("genres", null, v);
        }
    }

    private static String[] aliased(String table, String[] columns) {
        String[] out = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            out[i] = table + "." + columns[i] + " AS " + columns[i];
        }
        return out;
    }

    /** The path's filter and the caller's selection, both required; either may be absent. */
    private static String and(String a, String b) {
        if (a == null || a.isEmpty()) return b;
        if (b == null || b.isEmpty()) return a;
        return a + " AND (" + b + ")";
    }

    /** The path's arguments first, as its filter comes first in the combined selection. */
    private static String[] concat(String[] a, String[] b) {
        if (a == null || a.length == 0) return b;
        if (b == null || b.length == 0) return a;
        String[] out = new String[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}

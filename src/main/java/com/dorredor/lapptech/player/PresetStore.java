/*
 * Stores custom equalizer presets in a one-table SQLite database: save appends a row holding a
 * name and ten band strings, count reports the rows, and loadAll turns every row back into a
 * Preset in insertion order. Rows are never updated or deleted here, so saving the same name twice
 * keeps both.
 */
package com.dorredor.lapptech.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Custom equalizer presets kept on the device: one row per preset, its name and ten band levels.
 */
public class PresetStore extends SQLiteOpenHelper {
    private static final String TABLE = "presets";

    public PresetStore(Context context) {
        super(context, "presets.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the columns name, band0 .. band9, all TEXT, so column i+1 of a row holds band i.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (name TEXT");
        for (int i = 0; i < 10; i++) {
            sql.append(", band").append(i).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int count() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT count(*) FROM " + TABLE, null);
        // count(*) always returns exactly one row, so moveToFirst lands on it even for an empty
        // table.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public ArrayList<Preset> loadAll() {
        ArrayList<Preset> presets = new ArrayList<>();
        // Null columns means all columns in table order, so column 0 is the name; ordering by
        // rowid keeps the order of saving.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            Preset preset = new Preset();
            preset.setName(cursor.getString(0));
            String[] bands = new String[10];
            for (int i = 0; i < 10; i++) {
                bands[i] = cursor.getString(i + 1);
            }
            preset.setBands(bands);
            presets.add(preset);
        }
        cursor.close();
        return presets;
    }

    public void save(String name, String[] bands) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // bands needs at least ten entries; a shorter array throws ArrayIndexOutOfBoundsException
        // before anything is inserted.
        for (int i = 0; i < 10; i++) {
            values.put("band" + i, bands[i]);
        }
        getWritableDatabase().insert(TABLE, null, values);
    }
}

/*
 * Keeps an SQLite database with two key-value tables. icons maps an icon URL to a PNG blob and a
 * try count; urls maps a .url file name to its icon URL and a try count. Readers get a small
 * holder whose fields stay at their defaults when no row exists, and writers replace the whole row
 * for a key. SQLiteOpenHelper opens the database on the first get or create call and runs onCreate
 * or onUpgrade then.
 */
package com.dralarix.urlreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Icon cache: site icons and thumbnails by URL (or image path), and the icon URL found for each
 * .url file name, each with the number of tries made to fetch it.
 */
class IconDatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "icons.db";
    /**
     * Raising this runs onUpgrade, which drops both tables and every cached icon and URL.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_ICONS = "icons";
    private static final String TABLE_URLS = "urls";

    /**
     * What getIcon found: bitmap is null and trys 0 when nothing is stored.
     */
    static class IconTrys {
        Bitmap bitmap = null;
        int trys = 0;
    }

    /**
     * What getIconURL found: url is null and trys 0 when nothing is stored.
     */
    static class UrlTrys {
        String url = null;
        int trys = 0;
    }

    IconDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key columns are primary keys, so each URL and each file name has at most one row.
        db.execSQL("CREATE TABLE " + TABLE_ICONS + " (url TEXT PRIMARY KEY, bitmap BLOB, trys INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_URLS + " (filename TEXT PRIMARY KEY, url TEXT, trys INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ICONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_URLS);
        onCreate(db);
    }

    IconTrys getIcon(String iconUrl) {
        IconTrys found = new IconTrys();
        // A null key returns the empty holder without touching the database.
        if (iconUrl == null) return found;
        // try-with-resources closes the cursor even when a read throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE_ICONS, new String[]{"bitmap", "trys"},
                "url = ?", new String[]{iconUrl}, null, null, null)) {
            if (cursor.moveToFirst()) {
                byte[] bytes = cursor.getBlob(0);
                // A null blob, as stored when no bitmap was given, leaves bitmap null; bytes that
                // don't decode also give null.
                if (bytes != null) found.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // The count is read even without a bitmap, so tries that stored no image are still
                // reported.
                found.trys = cursor.getInt(1);
            }
        }
        return found;
    }

    /**
     * Inserts the row, or replaces the one already stored for iconUrl. A null bitmap is stored as
     * null, which still records the try.
     */
    void createRow(String iconUrl, Bitmap bitmap, int trys) {
        if (iconUrl == null) return;
        ContentValues values = new ContentValues();
        values.put("url", iconUrl);
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put("bitmap", out.toByteArray());
        } else {
            values.putNull("bitmap");
        }
        values.put("trys", trys);
        // CONFLICT_REPLACE deletes the old row and inserts this one, so the new trys replaces the
        // stored count rather than adding to it.
        getWritableDatabase().insertWithOnConflict(TABLE_ICONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    UrlTrys getIconURL(String fileName) {
        UrlTrys found = new UrlTrys();
        if (fileName == null) return found;
        try (Cursor cursor = getReadableDatabase().query(TABLE_URLS, new String[]{"url", "trys"},
                "filename = ?", new String[]{fileName}, null, null, null)) {
            if (cursor.moveToFirst()) {
                found.url = cursor.getString(0);
                found.trys = cursor.getInt(1);
            }
        }
        return found;
    }

    /**
     * Inserts the row, or replaces the one already stored for fileName.
     */
    void createURLRow(String fileName, String url, int trys) {
        if (fileName == null) return;
        ContentValues values = new ContentValues();
        values.put("filename", fileName);
        // A null url is stored as SQL NULL and read back as null.
        values.put("url", url);
        values.put("trys", trys);
        getWritableDatabase().insertWithOnConflict(TABLE_URLS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}

// Stand-in for the device's media provider (authority "media"), a host program that is not
// rebuilt. On each query it indexes the files under external storage afresh into an SQLite table
// and answers the query through SQLite: the Files collection holds every file, the Images, Video
// and Audio collections their media_type alone. Register it with
// Robolectric.setupContentProvider(MediaProviderStub.class, "media").
package com.example.flutter_app.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaProviderStub extends ContentProvider {
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "heic", "bmp");
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "flac", "ogg", "opus", "wma");
    private static final List<String> VIDEO = Arrays.asList("mp4", "m4v", "mkv", "avi", "mov", "3gp", "webm", "wmv", "flv", "mpg", "mpeg", "ts");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // content://media/external/{file | images/media | audio/media | video/media}
        String collection = uri.getPathSegments().get(1);
        // Only the second path segment is read, so an item URI with an id answers its whole
        // collection, unlike the real provider, which answers that one row.
        int type = collection.equals("images") ? 1 : collection.equals("audio") ? 2 : collection.equals("video") ? 3 : -1;
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " _size INTEGER, date_modified INTEGER, media_type INTEGER)");
            index(db, Environment.getExternalStorageDirectory());
            String where = selection;
            String[] args = selectionArgs;
            if (type > 0) {
                where = selection == null ? "media_type = ?" : "(" + selection + ") AND media_type = ?";
                args = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{String.valueOf(type)});
            }
            try (Cursor rows = db.query("files", projection, where, args, null, null, sortOrder)) {
                MatrixCursor copy = new MatrixCursor(rows.getColumnNames());
                while (rows.moveToNext()) {
                    Object[] row = new Object[rows.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rows.getType(i) == Cursor.FIELD_TYPE_INTEGER ? rows.getLong(i) : rows.getString(i);
                    }
                    copy.addRow(row);
                }
                return copy;
            }
        } finally {
            db.close();
        }
    }

    private static void index(SQLiteDatabase db, File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                index(db, file);
                continue;
            }
            String name = file.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("_display_name", name);
            row.put("_size", file.length());
            row.put("date_modified", file.lastModified() / 1000);
            // The type comes from these extension lists alone; the real provider takes it from the
            // MIME type and has further types, such as documents.
            row.put("media_type", IMAGES.contains(ext) ? 1 : AUDIO.contains(ext) ? 2 : VIDEO.contains(ext) ? 3 : 0);
            db.insert("files", null, row);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are dropped and null is returned, unlike the real provider, which adds the row
        // and returns its URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

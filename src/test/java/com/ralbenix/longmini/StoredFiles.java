/*
 * Keeps shared-storage rows in memory for tests: insert gives each row an id from an increasing
 * counter, stores a copy of its values, backs it with an empty temporary file and returns the URI
 * with the id appended. Every other call parses that id from the URI to find the row or file;
 * selection arguments are ignored. delete removes only the row, so its file stays readable through
 * openFile and content.
 */
package com.ralbenix.longmini;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The system's side of shared storage, played for the tests: MediaStore ("media") or the save
 * dialog's document provider. Rows keep their values; each row's content lives in a file.
 */
public class StoredFiles extends ContentProvider {
    final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
    final Map<Long, File> files = new ConcurrentHashMap<>();
    /**
     * Touched only inside the synchronized insert, so ids never repeat; the first one is 1.
     */
    private long next = 1;

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = next++;
        // Stores a copy, so later changes to the caller's values do not reach the row.
        rows.put(id, new ContentValues(values));
        try { files.put(id, File.createTempFile("stored", ".bin")); } catch (IOException e) { throw new IllegalStateException(e); }
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Reads the backing file directly, letting tests check what the app wrote.
     */
    byte[] content(Uri uri) throws IOException {
        return Files.readAllBytes(files.get(ContentUris.parseId(uri)).toPath());
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        // An unknown id yields null rather than an empty cursor.
        if (row == null) return null;
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] values = new Object[projection.length];
        // Columns the row lacks come back as null; projection must not be null.
        for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
        cursor.addRow(values);
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(ContentUris.parseId(uri));
        if (file == null) throw new FileNotFoundException(uri.toString());
        // parseMode turns modes such as r, w or rw into the descriptor's open flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        // New values overwrite keys of the same name, and any existing row counts as one updated.
        row.putAll(values);
        return 1;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        // The type is whatever mime_type the row holds, or null for an unknown id.
        return row == null ? null : row.getAsString("mime_type");
    }
}

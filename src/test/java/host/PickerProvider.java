/*
 * Serves the files that put() registers as content URIs under host.picker. It answers type
 * queries, name-and-size queries and read-only opens by looking the name up in one static map.
 * Being static, the map is seen both by put() and by whichever instance the framework creates. The
 * provider must be registered under AUTHORITY, as SdkFlow does, for these URIs to reach it.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the file picker's part: serves the files the host puts in it, as a document provider
 * does, with their type and size.
 */
public class PickerProvider extends ContentProvider {
    public static final String AUTHORITY = "host.picker";
    /**
     * Maps a name to {mime type, temp file, declared size}; a second put of the same name replaces
     * the first.
     */
    private static final Map<String, Object[]> files = new HashMap<>();

    /** Puts a file in the picker; its declared size may differ from its bytes, as a large file's. */
    public static Uri put(String name, String mimeType, byte[] bytes, long declaredSize) throws IOException {
        // The name becomes the temp file's suffix; the file is removed when the JVM exits
        // normally.
        File file = File.createTempFile("picked", name);
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        files.put(name, new Object[] {mimeType, file, declaredSize});
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    private static Object[] file(Uri uri) throws FileNotFoundException {
        Object[] file = files.get(uri.getLastPathSegment());
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        Object[] file = files.get(uri.getLastPathSegment());
        return file == null ? null : (String) file[0];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Object[] file = files.get(uri.getLastPathSegment());
        // The size column holds the declared size, not the file's length; an unknown name yields a
        // cursor with no rows, and projection and selection are not applied.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (file != null) {
            cursor.addRow(new Object[] {uri.getLastPathSegment(), file[2]});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens the file read-only whatever mode is asked; an unknown name throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open((File) file(uri)[1], ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

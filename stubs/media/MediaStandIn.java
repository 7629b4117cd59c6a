/*
 * Stand-in for the platform's media provider (MediaStore, authority "media"), which Robolectric
 * does not have. Tests register it with Robolectric.setupContentProvider(MediaStandIn.class,
 * "media"). Each row is a file on the external storage: inserted with _data (its path), or with
 * relative_path and _display_name, which places it in that public folder as Android 10+ does;
 * found by _data; opened as that file.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStandIn extends ContentProvider {

    /** Paths of the rows; the row id is the index + 1. */
    private final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Rows by id (a uri ending in a number) or by "_data = ?"; columns _id and _data. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            if (path == null || (id(uri) > 0 && id(uri) != i + 1)) continue;
            if (selectionArgs != null && selectionArgs.length > 0 && !selectionArgs[0].equals(path)) continue;
            cursor.addRow(new Object[]{i + 1, path});
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        if (path == null) {
            // "Pictures/7Fon/": the first folder is a standard public one
            String[] relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).split("/", 2);
            File dir = new File(Environment.getExternalStoragePublicDirectory(relative[0]), relative.length > 1 ? relative[1] : "");
            dir.mkdirs();
            path = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath();
        }
        paths.add(path);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size());
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = id(uri);
        if (id < 1 || id > paths.size() || paths.get((int) id - 1) == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(paths.get((int) id - 1)), ParcelFileDescriptor.parseMode(mode));
    }

    /** Deletes the row and its file. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = id(uri);
        if (id < 1 || id > paths.size() || paths.get((int) id - 1) == null) return 0;
        new File(paths.get((int) id - 1)).delete();
        paths.set((int) id - 1, null);
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    private static long id(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}

/*
 * Stand-in for the system media provider (MediaStore, authority "media"), which Robolectric does
 * not have. The app writes, finds and deletes its downloads through MediaStore from Android 10 on;
 * this provider keeps the rows in an in-memory SQLite table and the files where a phone keeps
 * them: RELATIVE_PATH + DISPLAY_NAME under the shared storage root (or the given _data path).
 * Tests register it with Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table files (_id integer primary key autoincrement, _data text, _display_name text,"
                + " relative_path text, mime_type text, bucket_display_name text, datetaken integer)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        File file;
        if (row.containsKey(MediaStore.MediaColumns.DATA)) {
            file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        } else {
            file = new File(root(),
                    row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        String root = root().getAbsolutePath() + "/";
        if (file.getAbsolutePath().startsWith(root)) {
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, file.getParent().substring(root.length()) + "/");
        }
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        // Every new row gets an Images item uri, whatever collection uri was passed in, whereas
        // the real provider returns an item uri in the collection it was asked to insert into.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("files", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Only a numeric last segment narrows the rows, so the collection is ignored and an Images
        // uri also finds rows from other collections, unlike the real provider.
        String[] where = where(uri, selection, args);
        return db.query("files", projection, where[0], args(where, args), null, null, order);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String[] where = where(uri, selection, args);
        return db.update("files", values, where[0], args(where, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String[] where = where(uri, selection, args);
        try (Cursor c = db.query("files", new String[]{MediaStore.MediaColumns.DATA}, where[0], args(where, args), null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete("files", where[0], args(where, args));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        // This returns one fixed type for every uri, while the real provider reports each row's
        // own MIME type.
        return "image/jpeg";
    }

    /** The shared storage root, the parent of its Pictures folder. */
    private static File root() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile();
    }

    /** The selection, narrowed to the row's id for an item uri; [1] holds the id or null. */
    private static String[] where(Uri uri, String selection, String[] args) {
        String id = uri.getLastPathSegment();
        if (id == null || !id.matches("\\d+")) return new String[]{selection, null};
        return new String[]{selection == null ? "_id=?" : "(" + selection + ") and _id=?", id};
    }

    private static String[] args(String[] where, String[] args) {
        if (where[1] == null) return args;
        String[] all = new String[(args == null ? 0 : args.length) + 1];
        if (args != null) System.arraycopy(args, 0, all, 0, args.length);
        all[all.length - 1] = where[1];
        return all;
    }
}

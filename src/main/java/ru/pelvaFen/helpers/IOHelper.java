package ru.pelvaFen.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.activeandroid.Cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * File input/output for images: saving bitmaps and copying files that may live on plain storage
 * (file:// documents) or behind the Storage Access Framework (content:// documents).
 */
public class IOHelper {

    private static final String TAG = "IOHelper";
    private static final int JPEG_QUALITY = 90;

    /**
     * One worker thread, so queued copies run one at a time in the order they were submitted.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Writes the bitmap as JPEG into the file, creating its folder. Returns false on failure or
     * for a null/recycled bitmap.
     */
    public static boolean save(Bitmap bitmap, File file) {
        if (bitmap == null || bitmap.isRecycled() || file == null) return false;
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked; if the folder still cannot be made, the
            // FileOutputStream below throws and save returns false.
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // compress gives false when it could not write, and that becomes the result; the
            // stream is closed after the value is computed.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            Log.e(TAG, "save " + file, e);
            return false;
        }
    }

    /**
     * Copies the content of one document into another on a background thread; returns at once.
     * Errors are logged.
     */
    public static void copyAsync(final DocumentFile from, final DocumentFile to) {
        if (from == null || to == null) return;
        // Every failure inside the copy, a missing context included, surfaces here as an exception
        // and is logged with both URIs.
        sExecutor.execute(() -> {
            try {
                copy(from, to);
            } catch (Exception e) {
                Log.e(TAG, "copy " + from.getUri() + " -> " + to.getUri(), e);
            }
        });
    }

    private static void copy(DocumentFile from, DocumentFile to) throws IOException {
        try (InputStream in = openInput(from.getUri()); OutputStream out = openOutput(to.getUri())) {
            // The resolver can hand back null streams, which are treated as a failed copy; any
            // stream that did open is still closed.
            if (in == null || out == null) throw new IOException("cannot open streams");
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }

    private static InputStream openInput(Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new FileInputStream(new File(uri.getPath()));
        }
        return resolver().openInputStream(uri);
    }

    private static OutputStream openOutput(Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            return new FileOutputStream(file);
        }
        return resolver().openOutputStream(uri, "w");
    }

    private static ContentResolver resolver() throws IOException {
        Context context = Cache.getContext();
        // Cache has no context until ActiveAndroid is initialised; throwing makes the async copy
        // fail and log rather than crash.
        if (context == null) throw new IOException("no context");
        return context.getContentResolver();
    }
}

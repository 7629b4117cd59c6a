package ru.pelvaFen.sd;

import android.net.Uri;

/**
 * Turns a stored folder location into an IFile.
 */
public class FHelper {

    /**
     * A "content://" string is a SAF tree Uri (DocFIle); anything else is a file-system path
     * (SimpleFile), a "file://" Uri being reduced to its path. Null gives an empty SimpleFile
     * with no entries.
     */
    public static IFile parse(String location) {
        if (location != null && location.startsWith("content://")) {
            DocFIle docFile = new DocFIle();
            docFile.setRoot(location);
            return docFile;
        }
        if (location != null && location.startsWith("file://")) {
            location = Uri.parse(location).getPath();
        }
        return new SimpleFile(location);
    }
}

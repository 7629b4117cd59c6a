/*
 * Base class for a storage location given by a root string and an optional file name. Subclasses
 * supply listing, lookup and deletion as DocumentFile objects.
 */
package ru.pelvaFen.sd;

import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

public abstract class IFile {

    String root;
    String fileName;
    boolean isUri;

    abstract void setRoot(String root);

    public void setIsURI(boolean value) {
        this.isUri = value;
    }

    public boolean isDir() {
        return !isFile();
    }

    /**
     * A location counts as a file only when fileName is non-empty; otherwise isDir is true.
     */
    public boolean isFile() {
        return !TextUtils.isEmpty(fileName);
    }

    public String getDir() {
        return root;
    }

    public boolean isUri() {
        if (root.startsWith("content://"))
            return true;
        else
            return false;
    }


    public abstract DocumentFile[] listFiles();
    public abstract DocumentFile[] listFilesWithFilter();


    abstract public boolean removeFile(String fileName);
    abstract public DocumentFile getFile(String fileName);

    public void clear() {}
}

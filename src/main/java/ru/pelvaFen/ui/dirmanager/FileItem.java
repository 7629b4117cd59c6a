package ru.pelvaFen.ui.dirmanager;

import java.io.File;

/**
 * One row of the folder picker: a file or folder (TYPE_FILE), or the "..." row (TYPE_UP) whose
 * file is the parent folder it leads to.
 */
public class FileItem {

    public static final int TYPE_FILE = 0;
    public static final int TYPE_UP = 1;

    private final File file;
    /**
     * Only TYPE_FILE or TYPE_UP are meant; the constructor accepts any int without checking it.
     */
    private final int type;

    public FileItem(File file, int type) {
        this.file = file;
        this.type = type;
    }

    public File getFile() {
        return file;
    }

    public int getType() {
        return type;
    }
}

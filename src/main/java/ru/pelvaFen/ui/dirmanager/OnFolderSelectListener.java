package ru.pelvaFen.ui.dirmanager;

/**
 * Host of the folder list (FileManagerActivity): told when a folder row, or the "..." row, is
 * tapped.
 */
public interface OnFolderSelectListener {

    /** A folder row or the "..." row was tapped; the item's file is the folder to open. */
    void onFolderClick(FileItem fileItem);

    /** The list asks to go one folder up. */
    void onFolderUp();
}

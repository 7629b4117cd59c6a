package ru.pelvaFen.net.entities;

/**
 * Progress of a running download, published from the worker thread to the UI.
 */
public class ProgressInfo {
    /** Total length in bytes. */
    public long contentLenght;
    /** Bytes read so far. */
    public long readingLenght;
    /** Resolution of the image being downloaded, e.g. "1080x1920"; may be null. */
    public String size;
}

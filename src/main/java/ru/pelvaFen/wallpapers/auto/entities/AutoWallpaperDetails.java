package ru.pelvaFen.wallpapers.auto.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Settings of the automatic wallpaper change, kept as a single database row: the interval (count
 * units of value: 0 minutes, 1 hours, 2 days), the seek bar position it was picked at, and the
 * image source (0 favourites, 1 downloads, 2 custom folder sourceDir).
 * The defaults are every 15 minutes from the downloads.
 */
@Table(name = "AutoWallpaperDetails")
public class AutoWallpaperDetails extends Model {

    /** Seek bar position of the interval; 14 is "15 minutes" on the settings screen. */
    @Column(name = "position")
    private int position = 14;

    /**
     * With value 0 this default means every 15 minutes, matching the seek bar position 14 above.
     */
    @Column(name = "count")
    private int count = 15;

    /**
     * Setters store any int; nothing here limits value or source to the listed codes.
     */
    @Column(name = "value")
    private int value = 0;

    /**
     * A new row takes its images from the downloads until the user picks another source.
     */
    @Column(name = "source")
    private int source = 1;

    /** Path or SAF uri of the custom folder. */
    @Column(name = "source_dir")
    public String sourceDir;

    /**
     * ActiveAndroid builds rows it reads through this no-argument constructor, so it must stay.
     */
    public AutoWallpaperDetails() {
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getSourceDir() {
        return sourceDir;
    }

    public void setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
    }
}

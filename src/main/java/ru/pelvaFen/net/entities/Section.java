package ru.pelvaFen.net.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

/**
 * A row of the side menu. Server sections come from SectionRes.sort (type 0); MenuFragment adds
 * its own rows: 1 favourites, 2 downloaded, 3 new, 4 best ("nice"), 5 premium, 6 PRO. The menu is
 * cached in the database between starts.
 */
@Table(name = "Section")
public class Section extends Model {

    /** Section key sent back to the server when searching (e.g. "nature", "new", "nice"). */
    @SerializedName("rzr")
    @Column(name = "rzr")
    private String rzr;

    @SerializedName("title")
    @Column(name = "title")
    private String title;

    /** Number of images in the section (shown as the badge). */
    @SerializedName("count")
    @Column(name = "count")
    private int count;

    /** Position in alphabetical order, used by the A-Z sort. */
    @SerializedName("az")
    @Column(name = "az")
    private int az;

    /** Number of downloads, used by the sort by popularity. */
    @SerializedName("down")
    @Column(name = "down")
    private int down;

    @SerializedName("type")
    @Column(name = "type")
    private int type;

    /** Drawable resource id of the icon, 0 for none; set locally only. */
    @Column(name = "icon")
    private transient int icon;

    /** Selection state of the row in the menu; not stored. */
    private transient boolean select;

    public Section() {
    }

    public String getRzr() {
        return rzr;
    }

    public void setRzr(String rzr) {
        this.rzr = rzr;
    }

    /** The fixed menu rows (favourites, downloads, premium, PRO) carry their title as rzr. */
    public String getTitle() {
        return title != null ? title : rzr;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getAz() {
        return az;
    }

    public int getDown() {
        return down;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelection(boolean select) {
        this.select = select;
    }
}

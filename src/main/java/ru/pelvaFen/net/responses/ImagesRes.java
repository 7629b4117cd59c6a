package ru.pelvaFen.net.responses;

import com.google.gson.annotations.SerializedName;

import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.net.entities.Warning;

/**
 * A page of images (search, section, favourites) or the reply to a favourite add/del.
 * "mass" is absent on a normal page; it carries "add"/"del" as the acknowledgement of a
 * favourite change, or an error text.
 */
public class ImagesRes {

    @SerializedName("mass")
    private String mass;

    @SerializedName("id")
    private ImgObj[] id;

    @SerializedName("warning")
    public Warning warning;

    /** Package of the app the server wants to promote, if any. */
    @SerializedName("app")
    private String app;

    /** Total number of images in the result (all pages). */
    @SerializedName("max")
    private int max;

    /** Display name of the result, e.g. a colour name for the title bar. */
    @SerializedName("name")
    private String name;

    public String getMass() {
        return mass;
    }

    public ImgObj[] getId() {
        return id;
    }

    public Warning getWarning() {
        return warning;
    }

    public String getApp() {
        return app;
    }

    public int getMax() {
        return max;
    }

    public String getName() {
        return name;
    }
}

package ru.pelvaFen.net.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the favourites sync upload: the image sid and "add" or "del". Fields carry @Expose
 * because the upload is serialised with excludeFieldsWithoutExposeAnnotation.
 */
public class ImgFavorite {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("action")
    private String action;

    /**
     * A no-argument constructor for Gson and for building entries with the setters.
     */
    public ImgFavorite() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}

package ru.pelvaFen.wallpapers.auto.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the best picture requests; "id" holds the picture.
 */
public class BestImgRes {

    /**
     * The whole picture object sits under "id", not just its sid.
     */
    @SerializedName("id")
    private BestImg id;

    /**
     * Null when the reply has no "id".
     */
    public BestImg getId() {
        return id;
    }
}

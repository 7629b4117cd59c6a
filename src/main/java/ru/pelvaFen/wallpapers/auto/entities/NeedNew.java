package ru.pelvaFen.wallpapers.auto.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the "new app" request: the package name of the app to suggest.
 */
public class NeedNew {

    @SerializedName("name")
    private String name;

    /**
     * Null when the reply has no "name"; callers check for that.
     */
    public String getName() {
        return name;
    }
}

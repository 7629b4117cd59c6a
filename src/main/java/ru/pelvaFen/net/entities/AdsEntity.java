package ru.pelvaFen.net.entities;

import com.google.gson.annotations.SerializedName;

/**
 * One ad block from the server: the ad unit code and whether it is switched on ("1").
 */
public class AdsEntity {

    @SerializedName("cod")
    private String cod;

    /**
     * Kept as a string, so compare it with "1" as text.
     */
    @SerializedName("state")
    private String state;

    public String getCod() {
        return cod;
    }

    public String getState() {
        return state;
    }
}

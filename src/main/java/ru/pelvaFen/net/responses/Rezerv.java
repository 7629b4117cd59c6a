package ru.pelvaFen.net.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Reserve download hosts, tried in turn when the main download host keeps failing.
 */
public class Rezerv {

    @SerializedName("down")
    private String[] down;

    public String[] getDown() {
        return down;
    }
}

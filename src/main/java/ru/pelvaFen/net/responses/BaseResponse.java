package ru.pelvaFen.net.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Plain server reply; "mass" carries the status or message ("ok" on success).
 */
public class BaseResponse {

    @SerializedName("mass")
    private String mass;

    public String getMass() {
        return mass;
    }
}

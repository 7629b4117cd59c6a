package ru.pelvaFen.net.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to login, registration and password reset: the success flag, a message for the user and,
 * after a login, the auth token.
 */
public class LoginRes {

    @SerializedName("success")
    private boolean success;

    @SerializedName("mass")
    private String mass;

    @SerializedName("auch")
    private String auch;

    public boolean isSuccess() {
        return success;
    }

    public String getMass() {
        return mass;
    }

    public String getAuch() {
        return auch;
    }
}

package ru.pelvaFen.net.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to the account deletion request; "mess" is "ok" when the account was deleted.
 */
public class DeleteUser {

    @SerializedName("mess")
    private String mess;

    public String getMess() {
        return mess;
    }
}

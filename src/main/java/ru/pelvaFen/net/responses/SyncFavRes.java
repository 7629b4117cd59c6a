package ru.pelvaFen.net.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to the favourites sync upload: how many "add" and "del" entries the server accepted.
 */
public class SyncFavRes {

    @SerializedName("add")
    public int add;

    @SerializedName("del")
    public int del;
}

package ru.pelvaFen.wallpapers.auto.entities;

import com.google.gson.annotations.SerializedName;

/**
 * An image with its rating: the best picture of the day/week/month, and the reply to a vote
 * (whose "top" is the new average).
 */
public class BestImg {

    /** Image sid. */
    @SerializedName("id")
    private String id;

    /**
     * Gson leaves likes and vote at 0 when the reply omits them.
     */
    @SerializedName("likes")
    private int likes;

    @SerializedName("vote")
    private int vote;

    /** Average rating. */
    @SerializedName("top")
    private double top;

    public String getId() {
        return id;
    }

    public int getLikes() {
        return likes;
    }

    public int getVote() {
        return vote;
    }

    /**
     * 0.0 when the reply has no "top".
     */
    public double getTop() {
        return top;
    }
}

package ru.pelvaFen.net.responses;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

import ru.pelvaFen.net.entities.AdsEntity;
import ru.pelvaFen.net.entities.Section;

/**
 * Start-up configuration from the server: the menu sections plus app settings (request names,
 * PRO package, ads, image domain, reserve hosts, available resolutions, version).
 */
public class SectionRes {

    /** Server menu sections. */
    @SerializedName("sort")
    private Section[] sort;

    /** Screen resolutions the server offers, "WxH". */
    @SerializedName("res")
    private List<String> res;

    @SerializedName("rezerv")
    private Rezerv rezerv;

    /** Ad blocks by key: "1" = list banner, "2" = banner on the install screen. */
    @SerializedName("adMob")
    private HashMap<String, AdsEntity> adMob;

    @SerializedName("adShow")
    private int adShow;

    @SerializedName("adStop")
    private int adStop;

    /** Request name of the "new app" suggestion. */
    @SerializedName("newApp")
    private String newApp;

    /** App name sent back in later requests. */
    @SerializedName("app")
    private String app;

    /** Package name of the PRO app. */
    @SerializedName("pro")
    private String pro;

    @SerializedName("ads")
    private int ads;

    /** Developer page link. */
    @SerializedName("developer")
    private String developer;

    /** Image count of the best ("nice") section. */
    @SerializedName("nice")
    public int nice;

    /** Count of new images; negative = no "new" section. */
    @SerializedName("newCountItem")
    private int newCountItem;

    /** Host that serves the preview images. */
    @SerializedName("domain")
    public String domain;

    /** Server time in seconds. */
    @SerializedName("utime")
    private long utime;

    /** Latest app version code. */
    @SerializedName("version")
    private int version;

    @SerializedName("noads")
    private int noads;

    /** 1 = ask the user to rate the app. */
    @SerializedName("rate")
    private int rate;

    public Section[] getSort() {
        return sort;
    }

    public List<String> getRes() {
        return res;
    }

    public Rezerv getRezerv() {
        return rezerv;
    }

    public HashMap<String, AdsEntity> getAdMob() {
        return adMob;
    }

    public int getAdShow() {
        return adShow;
    }

    public int getAdStop() {
        return adStop;
    }

    public String getNewApp() {
        return newApp;
    }

    public String getApp() {
        return app;
    }

    public String getPro() {
        return pro;
    }

    public int getAds() {
        return ads;
    }

    public String getDeveloper() {
        return developer;
    }

    public int getNewCountItem() {
        return newCountItem;
    }

    public long getUtime() {
        return utime;
    }

    public int getVersion() {
        return version;
    }

    public int getNoads() {
        return noads;
    }

    public int getRate() {
        return rate;
    }
}

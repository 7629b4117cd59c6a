/*
 * Holds seven public values and lets Android pass them between components inside a Parcel.
 * writeToParcel writes them and the Parcel constructor, reached through CREATOR, reads them back
 * in the same fixed order: tip, top, sch, spn, rzr, color, nrzr.
 */
package ru.pelvaFen.net.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * sch has no accessor and nrzr has only a getter, so code outside sets them through the public
 * fields or the constructor.
 */
public class ReqImages implements Parcelable {

    public String tip;
    public int top;
    public String sch;
    public int spn;
    public String rzr;
    public String color;
    public int nrzr;

    public ReqImages(String tip, int top, String sch, int spn, String rzr, String color, int nrzr) {
        this.tip = tip;
        this.top = top;
        this.sch = sch;
        this.spn = spn;
        this.rzr = rzr;
        this.nrzr = nrzr;
        this.color = color;
    }

    /**
     * Parcel stores no field names, so this read order must match writeToParcel exactly. Adding or
     * reordering a field on one side only shifts every later value into the wrong field.
     */
    protected ReqImages(Parcel in) {
        tip = in.readString();
        top = in.readInt();
        sch = in.readString();
        spn = in.readInt();
        rzr = in.readString();
        color = in.readString();
        nrzr = in.readInt();
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getSpn() {
        return spn;
    }

    public void setSpn(int spn) {
        this.spn = spn;
    }

    public String getRzr() {
        return rzr;
    }

    public void setRzr(String rzr) {
        this.rzr = rzr;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getNrzr() {
        return nrzr;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null String is written as null, and readString gives null back, so null fields survive
        // the round trip.
        dest.writeString(tip);
        dest.writeInt(top);
        dest.writeString(sch);
        dest.writeInt(spn);
        dest.writeString(rzr);
        dest.writeString(color);
        dest.writeInt(nrzr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this field up by name when unparceling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<ReqImages> CREATOR = new Creator<ReqImages>() {
        @Override
        public ReqImages createFromParcel(Parcel in) {
            return new ReqImages(in);
        }

        @Override
        public ReqImages[] newArray(int size) {
            return new ReqImages[size];
        }
    };

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
    }
}

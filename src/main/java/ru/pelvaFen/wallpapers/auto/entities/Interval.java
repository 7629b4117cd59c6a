package ru.pelvaFen.wallpapers.auto.entities;

/**
 * A wallpaper change interval: count units of value (0 minutes, 1 hours, 2 days, 3 seconds).
 */
public class Interval {
    public int count;
    public int value;

    /**
     * No range check: count and value are kept exactly as given.
     */
    public Interval(int count, int value) {
        this.count = count;
        this.value = value;
    }

    public int getCount() {
        return count;
    }

    public int getValue() {
        return value;
    }
}

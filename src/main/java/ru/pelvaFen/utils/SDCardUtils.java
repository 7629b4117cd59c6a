/*
 * Answers whether a path string is one of a fixed set of removable card mount points, by exact
 * lookup in a map that each instance fills in its constructor.
 */
package ru.pelvaFen.utils;

import java.util.HashMap;
import java.util.Map;

public class SDCardUtils {

    /**
     * Only true values are stored, so presence in the map is what counts. Lookup is an exact,
     * case-sensitive match, which is why most entries appear both with and without a trailing
     * slash; "/Removable" appears only without one. Unlike StorageUtil's fallback list,
     * "/storage/sdcard0" is absent, so that path reads as not removable.
     */
    private final Map<String, Boolean> map = new HashMap<>();

    public SDCardUtils() {
        init();
    }

    private void init() {
        map.put("/storage/sdcard1", true);
        map.put("/storage/extsdcard", true);
        map.put("/storage/sdcard0/external_sdcard", true);
        map.put("/mnt/extsdcard", true);
        map.put("/mnt/sdcard/external_sd", true);
        map.put("/mnt/external_sd", true);
        map.put("/mnt/media_rw/sdcard1", true);
        map.put("/removable/microsd", true);
        map.put("/mnt/emmc", true);
        map.put("/storage/external_SD", true);
        map.put("/storage/ext_sd", true);
        map.put("/storage/removable/sdcard1", true);
        map.put("/data/sdext", true);
        map.put("/data/sdext2", true);
        map.put("/data/sdext3", true);
        map.put("/data/sdext4", true);
        map.put("/sdcard1", true);
        map.put("/sdcard2", true);
        map.put("/storage/microsd", true);
        map.put("/storage/sdcard1/", true);
        map.put("/storage/extsdcard/", true);
        map.put("/storage/sdcard0/external_sdcard/", true);
        map.put("/mnt/extsdcard/", true);
        map.put("/mnt/sdcard/external_sd/", true);
        map.put("/mnt/external_sd/", true);
        map.put("/mnt/media_rw/sdcard1/", true);
        map.put("/removable/microsd/", true);
        map.put("/mnt/emmc/", true);
        map.put("/storage/external_SD/", true);
        map.put("/storage/ext_sd/", true);
        map.put("/storage/removable/sdcard1/", true);
        map.put("/data/sdext/", true);
        map.put("/data/sdext2/", true);
        map.put("/data/sdext3/", true);
        map.put("/data/sdext4/", true);
        map.put("/sdcard1/", true);
        map.put("/sdcard2/", true);
        map.put("/storage/microsd/", true);
        map.put("/Removable", true);
    }

    public boolean isRemovableSDCard(String path) {
        Boolean b = map.get(path);
        // An absent key makes get return null, which maps to false. So "/storage/sdcard1/" gives
        // true, while "/storage/SDCARD1" and "/storage/sdcard1/files" give false. A null path just
        // misses, since HashMap accepts null keys.
        return b != null && b;
    }
}

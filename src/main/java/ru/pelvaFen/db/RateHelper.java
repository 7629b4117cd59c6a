/*
 * Caches image objects by sid in a plain HashMap and gives a rating for each sid: the top value
 * when it is nonzero, otherwise the vote value, and 0 for a sid never stored.
 */
package ru.pelvaFen.db;

import java.util.HashMap;

import ru.pelvaFen.db.entities.ImgObj;

public class RateHelper {

    public static final String TAG = RateHelper.class.getSimpleName();

    public static HashMap<String, ImgObj> mItems = new HashMap<>();


    public static double getRate(String sid) {
        if(mItems.get(sid) != null) {
            if(mItems.get(sid).getTop() != 0) return mItems.get(sid).getTop();
            else return mItems.get(sid).getVote();
        }
        return 0;
    }

    public static void setRate(ImgObj imgObj) {
        mItems.put(imgObj.getSid(), imgObj);
    }
}

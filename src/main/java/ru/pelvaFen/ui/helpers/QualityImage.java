/*
 * Sets the preview image size in FonApplication.imageQuality from the image width, the user's
 * preview-quality setting and whether the device is a tablet. The setting is stored as an int in
 * the main preferences and defaults to AUTO. LOW and HIGH have their own thresholds, and every
 * other value, AUTO included, falls to the default branch.
 */
package ru.pelvaFen.ui.helpers;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.utils.Pref;

public class QualityImage {

    /**
     * Tablets compare the full width, while phones compare half of it (imageWidth/2). Example on a
     * phone with the default setting: a width of 700 gives 350, which is under 400 but at least
     * 250, so imageQuality becomes 300.
     */
    public static void updateImageQuality(float imageWidth) {
        switch (getQualityPreview()) {
            case Pref.QualityPreview.LOW:
            if (DisplayUtils.isTablet(FonApplication.getInstance())) {
                if (imageWidth > 1250) {
                    FonApplication.imageQuality = 300;
                } else if (imageWidth > 1000) {
                    FonApplication.imageQuality  = 200;
                } else {
                    FonApplication.imageQuality  = 150;
                }
            } else {
                if (imageWidth/2 >= 400) {
                    FonApplication.imageQuality  = 300;
                } else if (imageWidth/2 >= 300) {
                    FonApplication.imageQuality  = 200;
                } else {
                    FonApplication.imageQuality  = 150;
                }
            }
                break;
            // HIGH never goes below 200 on phones or 300 on tablets. For example, a phone width of
            // 450 gives 225, which is at least 200, so the result is 300.
            case Pref.QualityPreview.HIGH:
                if (DisplayUtils.isTablet(FonApplication.getInstance())) {
                    if (imageWidth>1200) {
                        FonApplication.imageQuality = 450;
                    } else {
                        FonApplication.imageQuality = 300;
                    }
                } else {
                    if (imageWidth/2 >= 300) {
                        FonApplication.imageQuality = 450;
                    } else if (imageWidth/2 >= 200) {
                        FonApplication.imageQuality  = 300;
                    } else {
                        FonApplication.imageQuality  = 200;
                    }
                }
                break;
            default:
                // Tablet example: a width of 1300 is not above 1400, so it gets 300.
                if (DisplayUtils.isTablet(FonApplication.getInstance())) {
                    if (imageWidth > 1400) {
                        FonApplication.imageQuality = 450;
                    } else {
                        FonApplication.imageQuality  = 300;
                    }
                } else {
                    if (imageWidth/2 >= 400) {
                        FonApplication.imageQuality  = 450;
                    } else if (imageWidth/2 >= 250) {
                        FonApplication.imageQuality  = 300;
                    } else if (imageWidth/2 >= 160) {
                        FonApplication.imageQuality  = 200;
                    } else {
                        FonApplication.imageQuality  = 150;
                    }
                }
                break;
        }
    }


    /**
     * Preview quality
     */
    public static void setQualityPreview(int quality) {
        // Only saves the setting, and imageQuality changes at the next updateImageQuality call.
        new PrefHelper(FonApplication.getInstance(), Pref.MAIN)
                .saveInt(Pref.QualityPreview.NAME, quality);
    }
    public static int getQualityPreview() {
        // Reads preferences on each call, so updateImageQuality always sees the latest saved
        // setting.
        return new PrefHelper(FonApplication.getInstance(), Pref.MAIN)
                .getInt(Pref.QualityPreview.NAME, Pref.QualityPreview.AUTO);
    }

}

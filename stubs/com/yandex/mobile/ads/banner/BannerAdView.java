// Stand-in for the Yandex Mobile Ads banner view (com.yandex.mobile.ads:mobileads), which is not
// available to this build. It is a plain, empty view: it keeps the ad unit id it is given and
// never requests or shows an ad.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BannerAdView extends View {

    private String mAdUnitId;

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /** The real view requests a banner here; the stand-in loads nothing. */
    public void loadAd() {
    }

    /** The real view releases its ad here; the stand-in has nothing to release. */
    public void destroy() {
    }
}

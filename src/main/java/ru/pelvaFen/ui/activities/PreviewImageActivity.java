package ru.pelvaFen.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.yandex.mobile.ads.banner.BannerAdView;

import java.util.ArrayList;
import java.util.HashMap;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.databinding.ActivityPreviewImageBinding;
import ru.pelvaFen.databinding.ActivityPreviewImageLeftBinding;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.DomainReserveHelper;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.net.entities.ReqImages;
import ru.pelvaFen.net.entities.Warning;
import ru.pelvaFen.ui.adapters.WeakRecyclerAdapter;
import ru.pelvaFen.ui.fragments.PreviewImageFragment;
import ru.pelvaFen.ui.interfaces.IInfoPanelTouchListener;
import ru.pelvaFen.ui.interfaces.ISlideShowListener;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.utils.Pref;

/**
 * Full-screen preview of wallpapers, one PreviewImageFragment page per image in a ViewPager.
 * <p>
 * Where the images come from: the grid (WeakImagesAdapter) hands over its page map in
 * {@link #mItems} (page index to absolute position to image) and starts this screen with the
 * extras "position", "max", "request_params" and "type"; pages not yet in the map are fetched by
 * the page itself. The favourites list (FavoriteAdapter) hands over its list in
 * {@link #mItemsArray} instead; this screen takes that list (and clears the field, so a later
 * grid preview is not mistaken for a favourites one) and turns it into the same page map, which
 * the pages read when they redraw.
 * <p>
 * The floating action menu downloads, downloads at original size, likes or unlikes and sets the
 * shown image as wallpaper; the info button, or a vertical swipe on the image, opens the info
 * panel. A slideshow (page menu) turns the pages by the slideshow interval of the settings until
 * the screen is touched.
 */
public class PreviewImageActivity extends BaseActivity implements IInfoPanelTouchListener,
        ISlideShowListener, PreviewImageFragment.IImageLoading {

    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_MAX = "max";
    public static final String EXTRA_REQUEST_PARAMS = "request_params";
    public static final String EXTRA_TYPE = "type";

    /** Images of the grid: page index (position / WeakRecyclerAdapter.size) to position to image. */
    public static HashMap<Integer, HashMap<Integer, ImgObj>> mItems;
    /** Images of the favourites list, by position; taken over (and cleared) when the screen opens. */
    public static ArrayList<ImgObj> mItemsArray;
    /** Read by the pages: while true they load through a file with progress. */
    public static boolean isSlideShowRunning;

    /** Longest wait for a slide's image before the slideshow moves on anyway. */
    private static final long SLIDE_MAX_LOAD_WAIT = 20000;

    private Views mViews;
    private PreviewPagerAdapter mAdapter;
    private ReqImages mReqImages;
    private int mType;
    private int mCount;
    /** Set while an original-size download asks for the resolution to show. */
    private boolean mOriginalSizeRequest;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Positions whose page currently shows its image. */
    private final SparseBooleanArray mLoaded = new SparseBooleanArray();
    /** The slideshow waits for this position to show its image; -1 when not waiting. */
    private int mSlideWaitingFor = -1;
    /** A touch stopped the slideshow: the rest of that gesture is swallowed. */
    private boolean mSwallowGesture;

    private final Runnable mNextSlide = new Runnable() {
        @Override
        public void run() {
            // A callback that still fires after the slideshow stopped, or after the views are
            // gone, does nothing.
            if (!isSlideShowRunning || mViews == null) {
                return;
            }
            int next = mViews.pager.getCurrentItem() + 1;
            // At the last page the slideshow ends instead of wrapping around.
            if (next >= mCount) {
                stopSlideShow();
                return;
            }
            // Turning the page runs onPageShown, which schedules the following slide; that is what
            // keeps the chain going.
            mViews.pager.setCurrentItem(next, true);
        }
    };

    private final Runnable mRefreshPages = new Runnable() {
        @Override
        public void run() {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    // ---------------------------------------------------------------- lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SettingsPref.isBtnDownloadingPosition(this)) {
            ActivityPreviewImageLeftBinding binding =
                    DataBindingUtil.setContentView(this, R.layout.activity_preview_image_left);
            mViews = new Views(binding);
        } else {
            ActivityPreviewImageBinding binding =
                    DataBindingUtil.setContentView(this, R.layout.activity_preview_image);
            mViews = new Views(binding);
        }

        setupToolbar(mViews.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        readData();
        setupViews();

        mAdapter = new PreviewPagerAdapter(getSupportFragmentManager());
        mViews.pager.setAdapter(mAdapter);
        mViews.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });
        int position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        // A position outside 0..mCount-1, or any position when the count is 0, falls back to the
        // first page.
        if (position < 0 || position >= mCount) {
            position = 0;
        }
        // After a recreation the pager restores its own page, so the intent's position is applied
        // only on a fresh start.
        if (savedInstanceState == null) {
            mViews.pager.setCurrentItem(position, false);
        }
        // Called directly because onPageSelected does not fire when the pager stays on item 0 or
        // is restored. Without this, the counter, buttons and info of the first shown page would
        // stay empty.
        onPageShown(mViews.pager.getCurrentItem());

        updateWarningBox(MainActivity.mWarning);
        showOrHideAds();
    }

    @Override
    protected void onPause() {
        // the slideshow only runs while the screen is in front
        if (isSlideShowRunning) {
            stopSlideShow();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // likes and downloads may have changed on another screen
        if (mViews != null) {
            updateButtons();
            updateInfo();
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is static and is read by the pages, so it is reset here; otherwise the next
        // preview would start in slideshow mode. Pending slide and refresh callbacks are dropped
        // so none runs on a destroyed screen.
        isSlideShowRunning = false;
        mHandler.removeCallbacksAndMessages(null);
        if (mViews != null && mViews.yandexBanner != null) {
            mViews.yandexBanner.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Each Back press undoes one layer, in this order: slideshow, open panel, expanded menu.
        // Only then does the screen close.
        if (isSlideShowRunning) {
            stopSlideShow();
        } else if (mViews.slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            closePanel();
        } else if (mViews.btnActions.isExpanded()) {
            closeMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * While the slideshow runs, the first touch anywhere stops it and is not passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (isSlideShowRunning && action == MotionEvent.ACTION_DOWN) {
            stopSlideShow();
            // Returning true without calling super keeps this first touch from the pager and the
            // buttons, so the touch that stops the slideshow never also turns a page or presses a
            // button.
            mSwallowGesture = true;
            return true;
        }
        // The moves and the lift of that same gesture are swallowed too, up to UP or CANCEL;
        // otherwise a finger that stopped the slideshow could still drag the pager. The next
        // gesture is handled normally.
        if (mSwallowGesture) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mSwallowGesture = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    // ---------------------------------------------------------------- setup

    private void readData() {
        mType = getIntent().getIntExtra(EXTRA_TYPE, 0);
        mReqImages = getIntent().getParcelableExtra(EXTRA_REQUEST_PARAMS);
        mCount = getIntent().getIntExtra(EXTRA_MAX, 0);

        if (mItemsArray != null && !mItemsArray.isEmpty()) {
            // The favourites list: kept as a page map like the grid's, so every page finds its
            // image the same way. A copy, as the list may change under the open screen.
            ArrayList<ImgObj> list = new ArrayList<>(mItemsArray);
            // Cleared straight away, so a later grid preview finds no favourites list and keeps
            // its own page map.
            mItemsArray = null;
            HashMap<Integer, HashMap<Integer, ImgObj>> pages = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                // Same split as getImgObj uses: if WeakRecyclerAdapter.size were 20, item 45 would
                // go to page 2, keyed by 45 itself rather than by 5.
                int page = i / WeakRecyclerAdapter.size;
                HashMap<Integer, ImgObj> map = pages.get(page);
                if (map == null) {
                    map = new HashMap<>();
                    pages.put(page, map);
                }
                map.put(i, list.get(i));
            }
            // This replaces any grid map left in the static field by an earlier preview.
            mItems = pages;
            // The list length wins over any "max" extra, since only these positions exist.
            mCount = list.size();
        }
        if (mItems == null) {
            mItems = new HashMap<>();
        }
        // Worked example: with no "max" extra and a map holding positions 0 to 24 and 50 to 74,
        // the count becomes 75. Positions 25 to 49 then open pages that fetch their own image. An
        // empty map leaves the count at 0, so the pager shows no pages.
        if (mCount <= 0) {
            // no total given: as many as the map holds
            for (HashMap<Integer, ImgObj> page : mItems.values()) {
                if (page == null) continue;
                for (Integer key : page.keySet()) {
                    if (key != null && key + 1 > mCount) mCount = key + 1;
                }
            }
        }
    }

    private void setupViews() {
        mViews.fakeStatusBar.setVisibility(View.GONE);
        mViews.iconColor.setVisibility(View.GONE);
        mViews.progressBar.setVisibility(View.GONE);
        // no job on this screen
        setFabVisible(mViews.qrcod, false);
        setFabVisible(mViews.fabInstruction, false);
        mViews.fab.setVisibility(View.GONE);
        mViews.btnSimilar.setVisibility(View.GONE);

        // The panel always starts collapsed, so the first tap on the info button opens it.
        mViews.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        mViews.btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViews.slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    closePanel();
                } else {
                    openPanel();
                }
            }
        });

        mViews.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download(false);
            }
        });
        mViews.originalDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download(true);
            }
        });
        mViews.addFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewImageFragment fragment = getCurrentFragment();
                // Toast and buttons change only when like() returns non-null; the menu closes
                // either way.
                if (fragment != null && fragment.like() != null) {
                    CustomToast.makeText(PreviewImageActivity.this, R.string.preview_added_to_favorite, Toast.LENGTH_SHORT).show();
                    setFavoriteButtons(true);
                    updateInfo();
                }
                closeMenu();
            }
        });
        mViews.deleteFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewImageFragment fragment = getCurrentFragment();
                if (fragment != null && fragment.unlike() != null) {
                    CustomToast.makeText(PreviewImageActivity.this, R.string.preview_deleted_from_favorite, Toast.LENGTH_SHORT).show();
                    setFavoriteButtons(false);
                    updateInfo();
                }
                closeMenu();
            }
        });
        mViews.icSetWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewImageFragment fragment = getCurrentFragment();
                if (fragment != null) {
                    fragment.setWallpaperWithCrop(getDomain());
                }
                closeMenu();
            }
        });
    }

    // ---------------------------------------------------------------- pages

    /** The image at an absolute position, or null while its page is not loaded. */
    private ImgObj getImgObj(int position) {
        if (mItems == null) {
            return null;
        }
        HashMap<Integer, ImgObj> page = mItems.get(position / WeakRecyclerAdapter.size);
        return page != null ? page.get(position) : null;
    }

    /** The image of the shown page: the page's own if it has one, else the map's. */
    private ImgObj getCurrentImgObj() {
        PreviewImageFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.mImgObj != null) {
            return fragment.mImgObj;
        }
        return mViews != null ? getImgObj(mViews.pager.getCurrentItem()) : null;
    }

    private PreviewImageFragment getCurrentFragment() {
        if (mAdapter == null || mViews == null) {
            return null;
        }
        return mAdapter.getFragment(mViews.pager.getCurrentItem());
    }

    private void onPageShown(int position) {
        // Math.max keeps the counter from reading past the total. With a count of 0 the first page
        // reads as 1 of 1, not 1 of 0.
        mViews.actionBarTitle.setText(getString(R.string.preview_counter, position + 1, Math.max(mCount, position + 1)));
        if (!isSlideShowRunning) {
            closeMenu();
        }
        mViews.progressBar.setVisibility(View.GONE);
        updateButtons();
        updateInfo();
        if (isSlideShowRunning) {
            scheduleNextSlide(position);
        }
    }

    private void updateButtons() {
        ImgObj imgObj = getCurrentImgObj();
        setFavoriteButtons(imgObj != null && LikeHelper.isLiked(imgObj.getSid()));
        updateDownloadButton();
    }

    private void setFavoriteButtons(boolean liked) {
        setFabVisible(mViews.addFavorite, !liked);
        setFabVisible(mViews.deleteFavorite, liked);
    }

    /** Shows or hides a button of the floating menu together with its label. */
    private static void setFabVisible(FloatingActionButton button, boolean visible) {
        if (button == null) {
            return;
        }
        int visibility = visible ? View.VISIBLE : View.GONE;
        button.setVisibility(visibility);
        // The library keeps a button's label view in the fab_label tag. Hiding only the button
        // would leave its label floating alone in the menu.
        Object label = button.getTag(com.getbase.floatingactionbutton.R.id.fab_label);
        if (label instanceof View) {
            ((View) label).setVisibility(visibility);
        }
    }

    private boolean isDownloaded(ImgObj imgObj) {
        // An image without an id never counts as downloaded.
        if (imgObj == null || TextUtils.isEmpty(imgObj.getSid())) {
            return false;
        }
        try {
            // An image counts as downloaded when the downloads folder holds the file named by its
            // id plus ".jpg". Any failure reading the folder counts as not downloaded.
            DocumentFile file = PathHelper.getDownloadedFolder().getFile(imgObj.getSid() + ".jpg");
            return file != null && file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- actions

    /**
     * The download host: the next reserve host once the main one keeps failing, otherwise empty
     * (the default host).
     */
    private String getDomain() {
        try {
            DomainReserveHelper helper = DomainReserveHelper.getInstance(this);
            if (helper.needSupportDomain() && FonApplication.mReserv != null) {
                String[] hosts = FonApplication.mReserv.getDown();
                int index = helper.getNextDomainIndex();
                // An index outside the host list, or a missing entry, falls back to the default
                // host, the empty string. So does any exception.
                if (hosts != null && index >= 0 && index < hosts.length && hosts[index] != null) {
                    return hosts[index];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void download(boolean originalSize) {
        final PreviewImageFragment fragment = getCurrentFragment();
        closeMenu();
        if (fragment == null) {
            return;
        }
        PreviewImageFragment.IDownloadingListener listener = new PreviewImageFragment.IDownloadingListener() {
            @Override
            public void done(DocumentFile file) {
                CustomToast.makeText(PreviewImageActivity.this, R.string.preview_downloaded, Toast.LENGTH_SHORT).show();
                updateDownloadButton();
                updateInfo();
            }

            @Override
            public void cancel(DocumentFile file, boolean isCancelButton) {
                CustomToast.makeText(PreviewImageActivity.this, R.string.cancel, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void fail(DocumentFile file) {
                // the page has already told the user
            }
        };
        if (originalSize) {
            ImgObj imgObj = getCurrentImgObj();
            // The flag is true only while fragment.download runs, so getResolutions reports the
            // original size only for calls made during that call. The finally resets it even when
            // download throws, so later downloads ask for the settings' size.
            mOriginalSizeRequest = true;
            try {
                fragment.download(getDomain(), true, imgObj != null ? imgObj.crop : 0, listener);
            } finally {
                mOriginalSizeRequest = false;
            }
        } else {
            fragment.download(getDomain(), listener);
        }
    }

    /**
     * The resolution a download asks the server for, shown by the progress dialog until the
     * server reports the real one: "original size" for an original-size download, else the
     * screen size chosen in the settings, "all sizes" when every size was chosen, else this
     * device's real screen size.
     */
    public String getResolutions() {
        // Order of preference: original-size request, then the width and height from the settings
        // (both must be above 0), then "all sizes", then the real display size. The result is null
        // if the display cannot be read.
        if (mOriginalSizeRequest) {
            return getString(R.string.preview_original_size);
        }
        int width = SettingsPref.getScreenWidth(this);
        int height = SettingsPref.getScreenHeight(this);
        if (width > 0 && height > 0) {
            return width + "x" + height;
        }
        if (FonApplication.getResolutionId() == Pref.Resolutions.ALL_SIZE) {
            return getString(R.string.all_sizes);
        }
        try {
            android.graphics.Point real = DisplayUtils.getRealDisplaySize(this);
            return real.x + "x" + real.y;
        } catch (Exception e) {
            return null;
        }
    }

    /** Folds the floating action menu. */
    public void closeMenu() {
        if (mViews != null && mViews.btnActions.isExpanded()) {
            mViews.btnActions.collapse();
        }
    }

    /**
     * Hides the download button once the shown image is in the downloads folder (and shows it for
     * an image that is not); called after a download or a set-wallpaper that downloaded first.
     */
    public void updateDownloadButton() {
        if (mViews == null) {
            return;
        }
        setFabVisible(mViews.download, !isDownloaded(getCurrentImgObj()));
    }

    /**
     * Shows the server's warning over the preview, or hides the box when there is none. A page
     * calls this after it fetched its part of the results; pages that were opened before their
     * image was known are then rebuilt with it, so their buttons work.
     */
    public void updateWarningBox(Warning warning) {
        if (mViews == null || mViews.warningBox == null) {
            return;
        }
        if (warning == null) {
            mViews.warningBox.setVisibility(View.GONE);
        } else {
            warning.updateUI(this, mViews.warningBox);
        }
        // Removing before posting folds several calls in a row into one redraw of the pages.
        mHandler.removeCallbacks(mRefreshPages);
        mHandler.post(mRefreshPages);
    }

    /**
     * The banner, under the rule of the main screen: for a user without the
     * subscription once the app has been started more times than the server's AD_SHOW, unless
     * the server switched the preview banner off.
     */
    private void showOrHideAds() {
        BannerAdView banner = mViews.yandexBanner;
        mViews.admobBanner.setVisibility(View.GONE);
        if (banner == null) {
            return;
        }
        showBannerIfNeed(banner, Pref.AdsBanner.BANNER_STATE_PREVIEW, FonApplication.BANNER_CODE_PREVIEW_ADS_ID);
    }

    // ---------------------------------------------------------------- info panel

    @Override
    public void openPanel() {
        // The panel never opens during the slideshow, which hides its button anyway.
        if (isSlideShowRunning) {
            return;
        }
        updateInfo();
        mViews.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void closePanel() {
        mViews.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    private void updateInfo() {
        if (mViews == null || mViews.infoText == null) {
            return;
        }
        ImgObj imgObj = getCurrentImgObj();
        // With no image or no id yet, the panel shows a loading text instead of stale data from
        // the previous page.
        if (imgObj == null || TextUtils.isEmpty(imgObj.getSid())) {
            if (mViews.title != null) mViews.title.setText("");
            mViews.infoText.setText(R.string.preview_info_loading);
            return;
        }
        // The left-hand layout has no panel title, so title is null there.
        if (mViews.title != null) {
            mViews.title.setText(getString(R.string.preview_wallpaper_title, imgObj.getSid()));
        }
        StringBuilder text = new StringBuilder();
        text.append(getString(R.string.preview_info_id, imgObj.getSid()));
        text.append('\n').append(getString(R.string.preview_info_downloads, imgObj.getDown()));
        text.append('\n').append(getString(R.string.preview_info_likes, imgObj.getLike()));
        // The rating line appears only for a rating above 0.
        if (imgObj.getTop() > 0) {
            text.append('\n').append(getString(R.string.preview_info_rating, imgObj.getTop()));
        }
        if (LikeHelper.isLiked(imgObj.getSid())) {
            text.append('\n').append(getString(R.string.preview_info_favorite));
        }
        if (isDownloaded(imgObj)) {
            text.append('\n').append(getString(R.string.preview_info_downloaded));
        }
        mViews.infoText.setText(text);
    }

    // ---------------------------------------------------------------- slideshow

    /**
     * Turns the pages one by one: each page stays for the slideshow interval of the settings
     * (seconds) after its image is shown. Stops at the last page, on a touch, on Back and when
     * the screen leaves the front.
     */
    public void startSlideShow() {
        if (isSlideShowRunning || mViews == null) {
            return;
        }
        isSlideShowRunning = true;
        closeMenu();
        closePanel();
        mViews.toolbar.setVisibility(View.GONE);
        mViews.btnActions.setVisibility(View.GONE);
        mViews.boxBtnInfo.setVisibility(View.GONE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        CustomToast.makeText(this, R.string.preview_slideshow_started, Toast.LENGTH_SHORT).show();
        scheduleNextSlide(mViews.pager.getCurrentItem());
    }

    private void stopSlideShow() {
        isSlideShowRunning = false;
        mSlideWaitingFor = -1;
        mHandler.removeCallbacks(mNextSlide);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mViews != null) {
            mViews.toolbar.setVisibility(View.VISIBLE);
            mViews.btnActions.setVisibility(View.VISIBLE);
            mViews.boxBtnInfo.setVisibility(View.VISIBLE);
            mViews.progressBar.setVisibility(View.GONE);
        }
        CustomToast.makeText(this, R.string.preview_slideshow_stopped, Toast.LENGTH_SHORT).show();
    }

    /** The next page comes one interval after this position's image is shown. */
    private void scheduleNextSlide(int position) {
        // Only one next-slide callback may be pending at a time; every reschedule drops the
        // previous one first.
        mHandler.removeCallbacks(mNextSlide);
        if (mLoaded.get(position)) {
            mSlideWaitingFor = -1;
            mHandler.postDelayed(mNextSlide, getSlideInterval());
        } else {
            // wait for imageLoaded, but not forever if the image never comes
            mSlideWaitingFor = position;
            // The fallback is the wait limit plus one interval, for example 20 s + 5 s = 25 s. If
            // the image arrives sooner, imageLoaded reschedules with the plain interval.
            mHandler.postDelayed(mNextSlide, SLIDE_MAX_LOAD_WAIT + getSlideInterval());
        }
    }

    private long getSlideInterval() {
        // Settings of 0 or less still give one second. The long multiplication turns seconds into
        // milliseconds without int overflow, for example 5 becomes 5000 ms.
        return Math.max(1, SettingsHelper.getSlideShowTimer(this)) * 1000L;
    }

    @Override
    public void startLoadNextImage(int position) {
        // A page that starts loading again no longer counts as shown, so the slideshow waits for
        // it anew.
        mLoaded.delete(position);
    }

    @Override
    public void imageLoaded(int position, long loadMillis) {
        // Recorded for every position, including neighbours preloaded off screen. That way a slide
        // whose image is already there gets only the plain interval once it is shown.
        mLoaded.put(position, true);
        if (mViews == null || position != mViews.pager.getCurrentItem()) {
            return;
        }
        mViews.progressBar.setVisibility(View.GONE);
        // Only a wait for this exact position is cut short. A late callback for a page the
        // slideshow already left does not restart the timer.
        if (isSlideShowRunning && mSlideWaitingFor == position) {
            scheduleNextSlide(position);
        }
    }

    /** Download progress of a slide's image, shown on the bar under the toolbar. */
    @Override
    public void loading(int perc, int position) {
        // Progress shows only during the slideshow and only for the visible page; downloads report
        // through their own dialog.
        if (mViews == null || !isSlideShowRunning || position != mViews.pager.getCurrentItem()) {
            return;
        }
        mViews.progressBar.setVisibility(View.VISIBLE);
        mViews.progressBar.setProgress(perc);
    }

    // ---------------------------------------------------------------- pager

    private class PreviewPagerAdapter extends FragmentStatePagerAdapter {
        private final SparseArray<PreviewImageFragment> mPages = new SparseArray<>();

        PreviewPagerAdapter(FragmentManager fm) {
            // Only the shown page is resumed; its neighbours stay started but not resumed.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            ImgObj imgObj = getImgObj(position);
            int crop = imgObj != null ? imgObj.crop : 0;
            Fragment fragment = PreviewImageFragment.getInstance(position, imgObj, mReqImages, mType, crop);
            ((PreviewImageFragment) fragment).setCrop(crop);
            return fragment;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The base class hands back an existing fragment for a restored or kept page, so the
            // map also catches pages it did not build here.
            Object item = super.instantiateItem(container, position);
            if (item instanceof PreviewImageFragment) {
                mPages.put(position, (PreviewImageFragment) item);
            }
            return item;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // A page that left the pager is forgotten, so getFragment returns null for it rather
            // than a destroyed fragment.
            mPages.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * A page opened before its image was known is rebuilt once the image is in the map.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager drop this page and build it again through getItem,
            // which now finds the image in the map. Pages that already have an image, or whose
            // image is still unknown, are left as they are.
            if (object instanceof PreviewImageFragment) {
                PreviewImageFragment page = (PreviewImageFragment) object;
                if (page.mImgObj == null && getImgObj(page.mPosition) != null) {
                    return PagerAdapter.POSITION_NONE;
                }
            }
            return PagerAdapter.POSITION_UNCHANGED;
        }

        /**
         * Null for a position the pager has not built; every caller checks for that.
         */
        PreviewImageFragment getFragment(int position) {
            return mPages.get(position);
        }
    }

    /**
     * The views of either preview layout; the two bindings are separate classes with the same
     * views, except that only activity_preview_image has the panel title.
     */
    private static class Views {
        final ViewPager pager;
        final Toolbar toolbar;
        final TextView actionBarTitle;
        final View iconColor;
        final RelativeLayout boxBtnInfo;
        final Button btnInfo;
        final Button btnSimilar;
        final TextView title;
        final TextView infoText;
        final FloatingActionsMenu btnActions;
        final FloatingActionButton qrcod;
        final FloatingActionButton download;
        final FloatingActionButton originalDownload;
        final FloatingActionButton addFavorite;
        final FloatingActionButton deleteFavorite;
        final FloatingActionButton icSetWallpaper;
        final FloatingActionButton fabInstruction;
        final com.google.android.material.floatingactionbutton.FloatingActionButton fab;
        final ProgressBar progressBar;
        final LinearLayout fakeStatusBar;
        final LinearLayout warningBox;
        final BannerAdView yandexBanner;
        final LinearLayout admobBanner;
        final SlidingUpPanelLayout slidingLayout;
        final RelativeLayout container;

        Views(ActivityPreviewImageBinding b) {
            pager = b.pager;
            toolbar = b.toolbar;
            actionBarTitle = b.actionBarTitle;
            iconColor = b.iconColor;
            boxBtnInfo = b.boxBtnInfo;
            btnInfo = b.btnInfo;
            btnSimilar = b.btnSimilar;
            title = b.title;
            btnActions = b.btnActions;
            qrcod = b.qrcod;
            download = b.download;
            originalDownload = b.originalDownload;
            addFavorite = b.addFavorite;
            deleteFavorite = b.deleteFavorite;
            icSetWallpaper = b.icSetWallpaper;
            fabInstruction = b.fabInstruction;
            fab = b.fab;
            progressBar = b.progressBar;
            fakeStatusBar = b.fakeStatusBar;
            yandexBanner = b.yandexBanner;
            admobBanner = b.admobBanner;
            slidingLayout = b.slidingLayout;
            container = b.container;
            // Looked up by id rather than through the binding, so either view may be null if a
            // layout lacks it. updateInfo and updateWarningBox check for that.
            warningBox = b.getRoot().findViewById(R.id.warning_box);
            infoText = b.getRoot().findViewById(R.id.info_text);
        }

        Views(ActivityPreviewImageLeftBinding b) {
            pager = b.pager;
            toolbar = b.toolbar;
            actionBarTitle = b.actionBarTitle;
            iconColor = b.iconColor;
            boxBtnInfo = b.boxBtnInfo;
            btnInfo = b.btnInfo;
            btnSimilar = b.btnSimilar;
            // Only activity_preview_image has the panel title. Code using title must allow null.
            title = null;
            btnActions = b.btnActions;
            qrcod = b.qrcod;
            download = b.download;
            originalDownload = b.originalDownload;
            addFavorite = b.addFavorite;
            deleteFavorite = b.deleteFavorite;
            icSetWallpaper = b.icSetWallpaper;
            fabInstruction = b.fabInstruction;
            fab = b.fab;
            progressBar = b.progressBar;
            fakeStatusBar = b.fakeStatusBar;
            yandexBanner = b.yandexBanner;
            admobBanner = b.admobBanner;
            slidingLayout = b.slidingLayout;
            container = b.container;
            warningBox = b.getRoot().findViewById(R.id.warning_box);
            infoText = b.getRoot().findViewById(R.id.info_text);
        }
    }
}

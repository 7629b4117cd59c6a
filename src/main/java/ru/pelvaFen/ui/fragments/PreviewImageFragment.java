/*
 * Shows one wallpaper preview at a global position and drives the download, like, share and
 * set-wallpaper actions for it. The image comes either from the ImgObj passed in the arguments or,
 * when none was passed, from a page of results that loadImages fetches and stores in the static
 * PreviewImageActivity.mItems before showImage looks the position up. displayImage picks a preview
 * URL template from device type, quality setting and vertical or horizontal format, then loads it
 * with Picasso, or through FileLoader into a temp file while a slideshow runs. Fragments at other
 * positions stay in the same format through EventBus ChangeFormatMessage posts. Downloads go
 * through downloadFile, which shows a ProgressDialogFragment and reports to an
 * IDownloadingListener; helper must be created in onCreateView before any download starts.
 */
package ru.pelvaFen.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.DomainReserveHelper;
import ru.pelvaFen.helpers.IOHelper;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.PathUtils;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.helpers.WallpaperHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.InstallImageHelper;
import ru.pelvaFen.net.PicassoHelper;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.net.entities.ReqImages;
import ru.pelvaFen.net.responses.FileLoader;
import ru.pelvaFen.net.responses.ImagesRes;
import ru.pelvaFen.sd.FHelper;
import ru.pelvaFen.sd.IFile;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.PreviewImageActivity;
import ru.pelvaFen.ui.activities.SetWallActivity;
import ru.pelvaFen.ui.adapters.WeakImagesAdapter;
import ru.pelvaFen.ui.adapters.WeakRecyclerAdapter;
import ru.pelvaFen.ui.dialogs.ProgressDialogFragment;
import ru.pelvaFen.ui.events.ChangeFormatMessage;
import ru.pelvaFen.ui.helpers.QualityImage;
import ru.pelvaFen.ui.helpers.RandHelper;
import ru.pelvaFen.ui.interfaces.IInfoPanelTouchListener;
import ru.pelvaFen.ui.interfaces.ISlideShowListener;
import ru.pelvaFen.ui.settings.DomainHelper;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.IntentUtils;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.ui.widgets.ProgressBarCircularIndeterminate;
import ru.pelvaFen.ui.widgets.TouchImageView;
import ru.pelvaFen.utils.Constants;
import ru.pelvaFen.utils.Pref;

/**
 * Also serves as the LoaderCallbacks for ImageLoader: onCreateLoader builds a loader from the
 * "uri" argument, and onLoadFinished puts the decoded bitmap into the image view.
 */
public class PreviewImageFragment extends Fragment implements LoaderManager.LoaderCallbacks<Bitmap> {
    public static final String TAG = "PreviewImageFragment";
    /**
     * The what code of the delayed message that mHandlerProgressBar handles. Each displayImage
     * call sends this message again after TIME_BEFORE_PROGRESS, so the spinner only appears when
     * loading takes longer than 2000 ms.
     */
    public static final int MESSAGE_SHOW_PROGRESS_ID = 1;
    private static final long TIME_BEFORE_PROGRESS = 2000;
    public final static String ARG_POSITION = "position";
    public final static String ARG_IMG_OBJ = "img_obj";
    public final static String ARG_TYPE = "type";
    /**
     * A position across all pages, not within one page. showImage and loadImages turn it into a
     * page index by dividing by the adapter's page size.
     */
    public int mPosition;
    public ImgObj mImgObj;
    /** The target that saves the preview bitmap of a download. */
    private Target mPreviewTarget;
    /**
     * Read from the arguments. Value 3 resets the shared RandHelper state on first creation, and
     * values 1 and 2 hide the slideshow menu item.
     */
    public int mType;
    public ReqImages mReqImages;
    /**
     * Created in onCreateView and reused by every downloadFile call, so its process and result
     * listeners are replaced on each new download.
     */
    InstallImageHelper helper;
    /**
     * Crop mode set from outside through setCrop. It is written into mImgObj when a download is
     * recorded and passed to SetWallActivity. This is separate from the "crop" argument that
     * download and like read.
     */
    int mCrop = 0;
    boolean isCropLoad;
    ProgressBarCircularIndeterminate mProgressBar;
    RelativeLayout mRoot;
    TouchImageView mImageView;
    TextView mTestView;
    TextView mPercView;

    /**
     * Replaced with a new dialog on every downloadFile call. The download callbacks and
     * onDestroyView reach the current dialog through this field.
     */
    ProgressDialogFragment mProgressDialogFragment;

    private IImageLoading mIImageLoading;
    private IInfoPanelTouchListener mIInfoPanelTouchListener;
    private ISlideShowListener mISlideShowListener;
    /**
     * Runs when the delayed message arrives. If the image view still has no drawable the load is
     * taking longer than the delay, so the spinner is shown; otherwise it is hidden.
     */
    Handler mHandlerProgressBar = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (mImageView.getDrawable() == null) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Packs everything into the argument bundle so the values survive re-creation. onCreate reads
     * position, image, type and request parameters. "crop" is read only later, by download and
     * like.
     */
    public static Fragment getInstance(int position, ImgObj imgObj, ReqImages reqImages, int type, int crop) {
        Fragment fr = new PreviewImageFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        b.putParcelable(ARG_IMG_OBJ, imgObj);
        b.putInt(ARG_TYPE, type);
        b.putInt("crop", crop);
        b.putParcelable("request_params", reqImages);
        fr.setArguments(b);
        return fr;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each host interface is cast on its own, so a host that implements only some of them
        // still provides those. The others stay null, and every call site checks for null.
        try {
            mIImageLoading = (IImageLoading) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        try {
            mIInfoPanelTouchListener = (IInfoPanelTouchListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        try {
            mISlideShowListener = (ISlideShowListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields across configuration changes. onCreate and
        // onDestroy therefore run once per fragment lifetime, which keeps the EventBus register
        // and unregister calls paired.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mPosition = getArguments().getInt(ARG_POSITION, 0);
            mImgObj = getArguments().getParcelable(ARG_IMG_OBJ);
            mReqImages = getArguments().getParcelable("request_params");
            mType = getArguments().getInt(ARG_TYPE);
        }
        // Type 3 clears the shared static random-order state only on a fresh creation, not when
        // state is being restored.
        if (savedInstanceState == null && mType == 3) {
            RandHelper.mItems.clear();
            RandHelper.max = 0;
        }
        EventBus.getDefault().register(this);

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_preview, container, false);
        mImageView = v.findViewById(R.id.image);
        mProgressBar = v.findViewById(R.id.progress);
        mRoot = v.findViewById(R.id.root);
        mTestView = v.findViewById(R.id.test);
        mPercView = v.findViewById(R.id.perc);

        // Quality is tuned to the shorter screen side: on a 1080×2340 screen, 1080 is passed to
        // QualityImage.
        int side = (int) Math.min((float) DisplayUtils.getDensity(getActivity()).heightPixels,
                (float) DisplayUtils.getDensity(getActivity()).widthPixels);
        QualityImage.updateImageQuality(side);
        // With an ImgObj the preview loads at once. Without one, loadImages fetches the page first
        // and shows the image from its success callback.
        if (mImgObj != null) {
            displayImage(mImgObj.getSid());
        } else {
            loadImages();
        }

        helper = new InstallImageHelper();
        // Touch positions are read in view pixels. downXValue and downYValue are set only on
        // ACTION_DOWN, and every later move or up event is measured against them.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            float downXValue;
            float downYValue;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        downYValue = event.getY();
                        downXValue = event.getX();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE: {
                        float currentX = event.getX();
                        float currentY = event.getY();
                        // a mostly vertical swipe opens (up) or closes (down) the info panel
                        if (Math.abs(downXValue - currentX) < 10 && currentY - downYValue < -60) {
                            if (mIInfoPanelTouchListener != null) {
                                mIInfoPanelTouchListener.openPanel();
                                return true;
                            }
                        } else if (Math.abs(downXValue - currentX) < 10 && currentY - downYValue > 60) {
                            if (mIInfoPanelTouchListener != null) {
                                mIInfoPanelTouchListener.closePanel();
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

        });
        return v;
    }

    /**
     * Chooses a URL template, resets zoom, arms the delayed spinner check, then loads the image.
     * The template is filled with the sid through String.format.
     */
    private void displayImage(String sid) {
        if (getActivity() == null) {
            return;
        }

        String uri;
        mImageView.resetZoom();
        Point point = DisplayUtils.getRealDisplaySize(getActivity());
        int quality = QualityImage.getQualityPreview();
        // On tablets, LOW quality uses the horizontal template and HIGH uses the tablet template.
        // Any other quality picks by longest side: an 800×1280 screen has max 1280 ≥ 1024, so it
        // gets the tablet template.
        if (DisplayUtils.isTablet(getActivity())) {
            if (quality == Pref.QualityPreview.LOW) {
                uri = Constants.PREVIEW_BIG_HORIZONTAL_URL;
            } else if (quality == Pref.QualityPreview.HIGH) {
                uri = Constants.PREVIEW_BIG_TABLET_URL;
            } else {
                int max = Math.max(point.x, point.y);
                if (max >= 1024) {
                    uri = Constants.PREVIEW_BIG_TABLET_URL;
                } else {
                    uri = Constants.PREVIEW_BIG_HORIZONTAL_URL;
                }
            }
            mImageView.setDisableDoubleTap(false);
        } else {
            int previewType = SettingsPref.getSetFormatPreviewType(getContext());
            // Horizontal format on a phone: apart from LOW, a display 1000 px or wider also gets
            // the tablet-sized template.
            if (previewType == Pref.SetFormatPreviewType.HORIZONTAL) {
                if (quality == Pref.QualityPreview.LOW) {
                    uri = Constants.PREVIEW_BIG_HORIZONTAL_URL;
                } else if (quality == Pref.QualityPreview.HIGH || point.x >= 1000) {
                    uri = Constants.PREVIEW_BIG_TABLET_URL;
                } else {
                    uri = Constants.PREVIEW_BIG_HORIZONTAL_URL;
                }
                mImageView.setDisableDoubleTap(false);

            } else {

                if (quality == Pref.QualityPreview.LOW) {
                    uri = Constants.PREVIEW_BIG_VERTICAL_URL;
                } else if (quality == Pref.QualityPreview.HIGH) {
                    // point.y / point.x is integer division, so the ratio is truncated. With HIGH
                    // quality, 1080×2340 gives 2 and 2340 ≥ 1500, so the 1800 template is used.
                    // 1080×1920 gives 1 and falls to the y ≥ 1200 branch, which selects the 1400
                    // template.
                    if ((point.y / point.x) >= 2 && point.y >= 1500) {
                        uri = Constants.PREVIEW_BIG_VERTICAL_URL_1800;
                    } else if ((point.y / point.x) >= 2 && point.y >= 1400) {
                        uri = Constants.PREVIEW_BIG_VERTICAL_URL_1500;
                    } else if (point.y >= 1200) {
                        uri = Constants.PREVIEW_BIG_VERTICAL_URL_1400;
                    } else {
                        uri = Constants.PREVIEW_BIG_VERTICAL_URL;
                    }
                } else {
                    // The default quality uses higher thresholds. 1080×2340 (ratio 2, y ≥ 1920)
                    // still gets 1800, while 720×1280 (ratio 1, y < 1400) gets the base vertical
                    // template.
                    if ((point.y / point.x) >= 2 && point.y >= 1920) {
                        uri = Constants.PREVIEW_BIG_VERTICAL_URL_1800;
                    } else if ((point.y / point.x) >= 2 && point.y >= 1500) {
                        uri = Constants.PREVIEW_BIG_VERTICAL_URL_1500;
                    } else if (point.y >= 1400) {
                        uri = Constants.PREVIEW_BIG_VERTICAL_URL_1400;
                    } else {
                        uri = Constants.PREVIEW_BIG_VERTICAL_URL;
                    }
                }

                // Double-tap zoom is turned off only in vertical phone format; every other branch
                // turns it on.
                mImageView.setDisableDoubleTap(true);

            }

        }
        Message msg = mHandlerProgressBar.obtainMessage();
        msg.what = MESSAGE_SHOW_PROGRESS_ID;
        // Removing any pending check first keeps only one delayed message queued, so each new
        // display restarts the 2-second timer.
        mHandlerProgressBar.removeMessages(MESSAGE_SHOW_PROGRESS_ID);
        mHandlerProgressBar.sendMessageDelayed(msg, TIME_BEFORE_PROGRESS);
        // The view stays hidden until a Picasso onSuccess callback makes it visible again.
        mImageView.setVisibility(View.GONE);
        if (mISlideShowListener != null) {
            mISlideShowListener.startLoadNextImage(mPosition);
        }
        final long startTime = System.currentTimeMillis();
        // During a slideshow the file is downloaded first, so progress can be reported through
        // IImageLoading. It is always written to the same tempd.png in the app's files directory.
        if (PreviewImageActivity.isSlideShowRunning) {
            FileLoader.load(new File(getActivity().getFilesDir(), "tempd.png"), String.format(uri, sid), new FileLoader.IProcessListener() {

                @Override
                public void read(long lenght, long read) {
                    if (lenght > 0) {
                        // Progress is a whole percent: 250000 of 1000000 bytes read gives 25. The
                        // length > 0 check skips updates when the total size is unknown, which
                        // also avoids dividing by zero.
                        int value = (int) ((read * 100) / lenght);
                        if (mIImageLoading != null) {
                            mIImageLoading.loading(value, mPosition);
                        }
                    }
                }

                @Override
                public void fileLoaded(File file) {
                    if (file != null) {
                        int size = 0;
                        try {
                            // A stored "heightPreview" value wins. A value of 0, or any exception,
                            // falls through to the height measured below.
                            int h = new PrefHelper(getActivity(), Pref.MAIN).getInt("heightPreview", 0);
                            if (h != 0) {
                                size = h;
                            }
                        } catch (Exception ex) {

                        }

                        if (size == 0) {
                            try {
                                Point point = DisplayUtils.getDisplaySize(getActivity());
                                size = point.y;
                                Point pointReal = DisplayUtils.getRealDisplaySize(getActivity());
                                int statusBarHeight = DisplayUtils.getStatusBarHeight(getActivity());
                                int actionBarHeight = DisplayUtils.getSizeActionBar(getActivity());
                                // When the usable display height differs from the real height, the
                                // status bar height is added back. Example: usable 2200, real
                                // 2340, status bar 63 gives 2263. With no status bar height, real
                                // height minus the action bar height is used instead.
                                if (pointReal.y != size) {
                                    if (statusBarHeight > 0) {
                                        size += statusBarHeight;
                                    } else if (actionBarHeight > 0) {
                                        size = pointReal.y - actionBarHeight;
                                    }
                                }
                            } catch (Exception ex) {
                                size = 0;
                            }
                        }
                        int height = size;
                        int width = 0;
                        try {
                            width = DisplayUtils.getDisplaySize(getActivity()).x;
                        } catch (Exception ex) {

                        }
                        // Tablets always take the unresized branch, because a zero width fails the
                        // next check.
                        if (FonApplication.mIsTablet) {
                            width = 0;
                        }
                        // The file path is the same for every slideshow image, so its cached
                        // bitmap is evicted first. Otherwise Picasso could show the previous
                        // image.
                        PicassoHelper.getInstance().getPicasso().invalidate(file);
                        // centerCrop in Picasso needs a target size, so the crop is applied only
                        // when both measured dimensions are non-zero.
                        if (width != 0 && height != 0) {
                            // NO_STORE keeps these large decoded previews out of Picasso's memory
                            // cache.
                            PicassoHelper.getInstance().getPicasso().load(file).memoryPolicy(MemoryPolicy.NO_STORE).centerCrop().resize(width, height).into(mImageView, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    // On success the spinner is hidden, the image is shown, and
                                    // the elapsed milliseconds since the load started are reported
                                    // to the slideshow listener.
                                    mProgressBar.setVisibility(View.GONE);
                                    mImageView.setVisibility(View.VISIBLE);
                                    mImageView.invalidate();
                                    if (mISlideShowListener != null) {
                                        mISlideShowListener.imageLoaded(mPosition, System.currentTimeMillis() - startTime);
                                    }
                                }

                                @Override
                                public void onError() {

                                }
                            });
                        } else {
                            PicassoHelper.getInstance().getPicasso().load(file).memoryPolicy(MemoryPolicy.NO_STORE).into(mImageView, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    mProgressBar.setVisibility(View.GONE);
                                    mImageView.setVisibility(View.VISIBLE);
                                    mImageView.invalidate();
                                    if (mISlideShowListener != null) {
                                        mISlideShowListener.imageLoaded(mPosition, System.currentTimeMillis() - startTime);
                                    }
                                }

                                @Override
                                public void onError() {

                                }
                            });
                        }
                    }


                }

            });
        } else {
            // Outside a slideshow the URL loads directly. The vertical format gets the same height
            // calculation and crop as the slideshow path. The horizontal format loads the image
            // unresized with Picasso's default caching.
            RequestCreator load;
            Picasso picasso = PicassoHelper.getInstance().getPicasso();
            if (SettingsPref.getSetFormatPreviewType(getActivity()) == Pref.SetFormatPreviewType.VERTICAL) {
                int size = 0;
                try {
                    int h = new PrefHelper(getActivity(), Pref.MAIN).getInt("heightPreview", 0);
                    if (h != 0) {
                        size = h;
                    }
                } catch (Exception ex) {

                }

                if (size == 0) {
                    try {
                        // named apart from the method's `point` above (a local cannot be redeclared)
                        Point displaySize = DisplayUtils.getDisplaySize(getActivity());
                        size = displaySize.y;
                        Point pointReal = DisplayUtils.getRealDisplaySize(getActivity());
                        int statusBarHeight = DisplayUtils.getStatusBarHeight(getActivity());
                        int actionBarHeight = DisplayUtils.getSizeActionBar(getActivity());
                        if (pointReal.y != size) {
                            if (statusBarHeight > 0) {
                                size += statusBarHeight;
                            } else if (actionBarHeight > 0) {
                                size = pointReal.y - actionBarHeight;
                            }
                        }
                    } catch (Exception ex) {
                        size = 0;
                    }
                }
                int height = size;
                int width = 0;
                try {
                    width = DisplayUtils.getDisplaySize(getActivity()).x;
                } catch (Exception ex) {

                }
                if (FonApplication.mIsTablet) {
                    width = 0;
                }
                // Same rule as the slideshow path: crop to the screen size only when both
                // dimensions are known, otherwise load at the image's own size.
                if (width != 0 && height != 0) {
                    load = picasso.load(String.format(uri, sid)).memoryPolicy(MemoryPolicy.NO_STORE).centerCrop().resize(width, height);
                } else {
                    load = picasso.load(String.format(uri, sid)).memoryPolicy(MemoryPolicy.NO_STORE);
                }
            } else {
                load = picasso.load(String.format(uri, sid));
            }
            load.into(mImageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    mProgressBar.setVisibility(View.GONE);
                    mImageView.setVisibility(View.VISIBLE);
                    mImageView.invalidate();
                    if (mISlideShowListener != null) {
                        mISlideShowListener.imageLoaded(mPosition, System.currentTimeMillis() - startTime);
                    }
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops any items already in the shared menu, so the preview items are not
        // added twice.
        menu.clear();
        inflater.inflate(R.menu.preview, menu);
    }



    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Types 1 and 2 have no slideshow action. The format toggle is hidden on tablets. On
        // phones its icon shows the format a tap switches to: the horizontal icon while vertical
        // is active.
        if (mType == 1 || mType == 2) {
            MenuItem slideShow = menu.findItem(R.id.action_slideshow);
            slideShow.setVisible(false);
        }
        MenuItem format = menu.findItem(R.id.action_format_vertical);
        if (getResources().getBoolean(R.bool.isTablet)) {
            if (format != null) {
                format.setVisible(false);
            }
        } else {
            if (format != null) {
                if (SettingsPref.getSetFormatPreviewType(getActivity()) == Pref.SetFormatPreviewType.VERTICAL) {
                    format.setIcon(R.drawable.ic_action_to_horizontal);
                } else {

                    format.setIcon(R.drawable.ic_action_to_vertical);
                }
                format.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == R.id.action_share) {
                // The current bitmap is written to a cache file and shared through a FileProvider
                // content URI. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it. The
                // share text is a label followed by the image's sid.
                Uri uri = getLocalBitmapUri(mImageView);
                if (uri != null && mImgObj != null) {
                    Intent intent = IntentUtils.createShareIntent(uri, getString(R.string.label_action_download) + " https://wallpapers.example/Wall/" + mImgObj.getSid());
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }

            } else if (item.getItemId() == R.id.action_slideshow) {
                if (getActivity() != null && getActivity() instanceof PreviewImageActivity) {
                    ((PreviewImageActivity) getActivity()).startSlideShow();
                }

            } else if (item.getItemId() == R.id.action_format_vertical) {
                // The toggle flips the stored format, swaps the icon, and posts the new format
                // with this position so other preview fragments reload. This fragment then reloads
                // through showImage.
                if (!getResources().getBoolean(R.bool.isTablet)) {
                    item.setVisible(true);
                    if (SettingsPref.getSetFormatPreviewType(getActivity()) == Pref.SetFormatPreviewType.VERTICAL) {
                        SettingsPref.setSetFormatPreviewType(getActivity(), Pref.SetFormatPreviewType.HORIZONTAL);
                        item.setIcon(R.drawable.ic_action_to_vertical);
                        EventBus.getDefault().post(new ChangeFormatMessage(Pref.SetFormatPreviewType.HORIZONTAL, mPosition));
                    } else {
                        SettingsPref.setSetFormatPreviewType(getActivity(), Pref.SetFormatPreviewType.VERTICAL);
                        item.setIcon(R.drawable.ic_action_to_horizontal);
                        EventBus.getDefault().post(new ChangeFormatMessage(Pref.SetFormatPreviewType.VERTICAL, mPosition));
                    }
                    showImage();
                } else {
                    item.setVisible(true);
                }
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Delivered on the main thread. The sender's own post is skipped because the positions match.
     * Every other fragment stores the format it received, which the sender has already saved, and
     * redraws its image.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeFormatMessage event) {
        if (event.position != mPosition) {
            if (event.type == Pref.SetFormatPreviewType.VERTICAL) {
                SettingsPref.setSetFormatPreviewType(getActivity(), Pref.SetFormatPreviewType.VERTICAL);
                showImage();
            } else {
                SettingsPref.setSetFormatPreviewType(getActivity(), Pref.SetFormatPreviewType.HORIZONTAL);
                showImage();

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Looks up the page p = mPosition / WeakRecyclerAdapter.size in the static map, then the entry
     * keyed by the global position. It displays only when both exist, and it does not set mImgObj.
     */
    public void showImage() {
        int p = mPosition / WeakRecyclerAdapter.size;
        ImgObj imgObj = null;
        if (!(PreviewImageActivity.mItems.get(p) == null)) {
            imgObj = PreviewImageActivity.mItems.get(p).get(mPosition);
        }
        if (imgObj != null) displayImage(imgObj.getSid());
    }


    private void loadImages() {
        Map<String, String> map;
        try {

            // The request offset is a page index times 100, the start of the page the results are
            // keyed from below. Any failure building the request, including a null mReqImages,
            // silently skips the load.
            int currentSpn = 100 * (mPosition / WeakRecyclerAdapter.size);
            // A null tip is replaced with an empty string before the search parameters are built.
            if (mReqImages.tip == null) {
                mReqImages.tip = "";
            }
            map = RequestHelper.getSearchData("", mReqImages.top, mReqImages.sch, currentSpn, mReqImages.rzr, mReqImages.color, mReqImages.getNrzr(), "0", "0", "0");
        } catch (Exception ex) {
            return;
        }

        // Asynchronous Retrofit call. Only a non-null result with an id list changes state, and a
        // failure changes nothing.
        HttpHelper.getInstance().getHttpService().getImages(map, new retrofit.Callback<ImagesRes>() {
            @Override
            public void success(ImagesRes images, Response response) {
                if (images != null && images.getId() != null) {
                    HashMap<Integer, ImgObj> map = new HashMap<>();
                    // Results are keyed from spn upward. For page 2 spn is 200, so the first item
                    // gets key 200, the next 201, and so on. These are the global positions
                    // showImage looks up.
                    mReqImages.setSpn((mPosition / WeakImagesAdapter.size) * 100);
                    // The static page map is shared with the activity and is created on first use.
                    // Each loaded page replaces any earlier map stored under the same page index.
                    if (PreviewImageActivity.mItems == null) {
                        PreviewImageActivity.mItems = new HashMap<>();
                    }
                    int j = 0;
                    for (ImgObj imgObj : images.getId()) {
                        map.put((mReqImages.spn + j), imgObj);
                        j++;
                    }
                    int page = mPosition / WeakImagesAdapter.size;
                    PreviewImageActivity.mItems.put(page, map);
                    // The server warning is kept in a static field of MainActivity, then shown in
                    // the activity's warning box when the host is a PreviewImageActivity.
                    if (getActivity() != null && getActivity() instanceof PreviewImageActivity) {
                        MainActivity.mWarning = images.warning;
                        ((PreviewImageActivity) getActivity()).updateWarningBox(MainActivity.mWarning);
                    }
                    // Displays the loaded image once the page is stored, because the preview could
                    // not be shown before the data existed.
                    showImage();
                }

            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Convenience overload: takes the crop from the arguments (0 when there are none) and always
     * asks for the non-full-size image.
     */
    public void download(String domain, IDownloadingListener listener) {
        int crop;
        if (getArguments() != null) {
            crop = getArguments().getInt("crop", 0);
        } else {
            crop = 0;
        }
        download(domain, false, crop, listener);
    }

    /**
     * Returns early without calling the listener when the fragment is detached or has no image or
     * sid.
     */
    public void download(String domain, boolean isFull, int crop, IDownloadingListener listener) {

        if (getActivity() == null) {
            return;
        }

        if (mImgObj == null) {
            return;
        }
        if (TextUtils.isEmpty(mImgObj.getSid())) {
            return;
        }
        mImgObj.setCrop(crop);
        mImgObj.setFullSize(isFull);
        DocumentFile file = PathHelper.getFavoriteFolder().getFile(mImgObj.getSid() + ".jpg");
        DocumentFile downloadedFile = PathHelper.getDownloadedFolder().getFile(mImgObj.getSid() + ".jpg");
        // For a normal download a copy already in the favorites or downloads folder is reused. A
        // favorite-only copy is copied into downloads, the image is recorded and counted in
        // statistics, and the listener's done is called at once. Only when neither copy exists
        // does it go to the network.
        if (!isFull) {
            if (downloadedFile != null && (file.exists() || downloadedFile.exists())) {
                if (!downloadedFile.exists()) {
                    IOHelper.copyAsync(file, downloadedFile);
                }
                // The record uses the fragment's mCrop, replacing the crop value set a few lines
                // above.
                mImgObj.setCrop(mCrop);
                LoadedImgHelper.downloaded(getActivity(), mImgObj);
                Point point = DisplayUtils.getRealDisplaySize(getActivity());
                InstallImageHelper helper = new InstallImageHelper();
                helper.sendDownloadingImageStatistic(mImgObj.getSid(), "down", point.x, point.y);
                listener.done(downloadedFile);
            } else {
                downloadFile(domain, listener, true);

            }

        } else {
            // A full-size request removes any existing download first, so the new file takes its
            // place.
            if (downloadedFile != null && downloadedFile.exists()) {
                downloadedFile.delete();
            }
            downloadFile(domain, listener, true);
        }

        // Picasso keeps its target only weakly, so the field holds it until the bitmap is saved.
        PicassoHelper.getInstance().getPicasso().load(DomainHelper.getUrl(getContext(), FonApplication.imageQuality, mImgObj.getSid())).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(mPreviewTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                LoadedImgHelper.saveImage(bitmap, mImgObj.getSid());
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });
    }


    /**
     * Takes the crop from the arguments, records the like, saves what the image view currently
     * shows under the sid, and broadcasts the change. It returns the sid, or null when there is no
     * image.
     */
    public String like() {
        if (mImgObj == null) {
            return null;
        }
        int crop;
        if (getArguments() != null) {
            crop = getArguments().getInt("crop", 0);
        } else {
            crop = 0;
        }
        mImgObj.setCrop(crop);
        LikeHelper.like(getActivity(), mImgObj);
        LikeHelper.saveImage(mImageView, mImgObj.getSid(), getContext());
        sendNotify();
        return mImgObj.getSid();
    }

    /**
     * Reverses like: removes the record and the saved image, broadcasts, and returns the sid, or
     * null without an image.
     */
    public String unlike() {
        if (mImgObj == null) {
            return null;
        }
        LikeHelper.unLike(getActivity(), mImgObj);
        LikeHelper.deleteImage(mImgObj.getSid());
        sendNotify();
        return mImgObj.getSid();
    }

    /**
     * Broadcasts the position of the changed item so receivers can refresh that entry. The
     * fragment must be attached because getActivity is used directly.
     */
    private void sendNotify() {

        Intent intent = new Intent("ru.pelvaFen.ACTION.UPDATED_ITEM");
        intent.putExtra("ru.pelvaFen.EXTRA.position", mPosition);
        getActivity().sendBroadcast(intent);

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the register call in onCreate so a destroyed fragment no longer receives
        // format messages.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {

        // For a retained instance, clearing the dialog's dismiss message stops a stored dismiss
        // callback from being delivered when the dialog is dismissed while views are torn down.
        if (mProgressDialogFragment != null && getRetainInstance()) {
            Dialog dialog = mProgressDialogFragment.getDialog();
            if (dialog != null) {
                dialog.setDismissMessage(null);
            }
        }
        super.onDestroyView();
    }

    /**
     * Sets the crop mode used when recording downloads and when opening SetWallActivity.
     */
    public void setCrop(int crop) {
        mCrop = crop;
    }

    public void setCropLoad(boolean crop) {
        isCropLoad = crop;
    }

    /**
     * Implemented by the host to receive slideshow download progress, as a percent from 0 to 100
     * with the position.
     */
    public interface IImageLoading {
        void loading(int perc, int position);
    }

    /**
     * When the downloaded file exists it is used at once: tablets set it directly with no crop
     * step, and phones open SetWallActivity with mCrop. Otherwise the file is downloaded first and
     * the same steps run from the listener.
     */
    public void setWallpaperWithCrop(final String domain) {
        if (getActivity() == null || mImgObj == null) {
            return;
        }
        DocumentFile fileDown = PathHelper.getDownloadedFolder().getFile(mImgObj.getSid() + ".jpg");
        // A null file handle means the downloads folder could not give a file, so nothing happens.
        if (fileDown == null) return;
        final boolean isSaveFile = SettingsHelper.isSaveFile(getContext());
        Uri uri = PathUtils.getDownUri(getActivity(), fileDown, true, isSaveFile);
        if (fileDown.exists()) {
            if(DisplayUtils.isTablet(FonApplication.getInstance())){
                requestSetWallpaper(uri);
            } else {
                SetWallActivity.open(getActivity(), uri, mCrop, false);
            }
            if (getActivity() != null && getActivity() instanceof PreviewImageActivity) {
                ((PreviewImageActivity) getActivity()).closeMenu();
            }
        } else {

            // downloadFile receives isSaveFile as fromUser. It therefore writes either to
            // downloads/<sid>.jpg or to the app folder's .tmp.jpg. fileImage below picks the same
            // target so the listener refers to the written file.
            downloadFile(domain, new IDownloadingListener() {
                final DocumentFile fileImage;
                {
                    fileImage = isSaveFile ? PathHelper.getDownloadedFolder().getFile(mImgObj.getSid() + ".jpg") : FHelper.parse(PathHelper.getAppFolder(FonApplication.getInstance())).getFile(".tmp.jpg");
                }
                @Override
                public void done(DocumentFile file) {

                    // The URI is built from fileImage rather than the file passed in, though both
                    // resolve to the same target. The activity menu is closed and its download
                    // button refreshed.
                    Uri uri = PathUtils.getDownUri(getActivity(), fileImage, false, isSaveFile);
                    if(DisplayUtils.isTablet(FonApplication.getInstance())){
                        requestSetWallpaper(uri);
                    } else {
                        SetWallActivity.open(getActivity(), uri, mCrop, true);
                    }
                    if (getActivity() != null && getActivity() instanceof PreviewImageActivity) {
                        ((PreviewImageActivity) getActivity()).closeMenu();
                        ((PreviewImageActivity) getActivity()).updateDownloadButton();
                    }
                }

                @Override
                public void cancel(DocumentFile file, boolean isCancelButton) {
                    // On cancel the partial target is deleted, ignoring errors, and a cancel toast
                    // is shown if the fragment is still attached.
                    if (fileImage != null) {

                        try {
                            if (fileImage.exists()) {
                                fileImage.delete();
                            }
                        } catch (Exception ex){

                        }

                    }
                    if (getActivity() != null) {
                        CustomToast.makeText(getActivity(), (getString(R.string.cancel)), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void fail(DocumentFile file) {

                    // On failure the partial target is deleted in the same way, and a general
                    // error toast is shown.
                    if (fileImage != null) {
                        try {
                            if (fileImage.exists()) {
                                fileImage.delete();
                            }
                        } catch (Exception ex){

                        }
                    }
                    if (getActivity() != null) {
                        CustomToast.makeText(getActivity(), (getString(R.string.general_error)), Toast.LENGTH_SHORT).show();
                    }

                }
            }, SettingsHelper.isSaveFile(getContext()));
        }
    }

    /**
     * Downloads mImgObj into either the downloads folder or a temp file, showing a progress
     * dialog. The result reaches listener through done, fail or cancel, but success and failure
     * are only delivered while the fragment is attached.
     */
    private void downloadFile(String domain, IDownloadingListener listener, boolean fromUser) {
        if (getActivity() == null) {
            return;
        }
        // Without a connection it only shows a toast, and the listener is never called.
        if (!NetworkUtils.isInternetConnection(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        final Point point = DisplayUtils.getRealDisplaySize(getActivity());
        final IFile parent;
        final String name;
        final boolean toDownloads;
        // A user-started download, or the save-file setting, targets downloads/<sid>.jpg and is
        // recorded as downloaded. Otherwise the image goes to a hidden .tmp.jpg in the app folder
        // and is not recorded.
        if (SettingsHelper.isSaveFile(getContext()) || fromUser) {
            parent = PathHelper.getDownloadedFolder();
            name = mImgObj.getSid() + ".jpg";
            toDownloads = true;
        } else {
            parent = FHelper.parse(PathHelper.getAppFolder(FonApplication.getInstance()));
            name = ".tmp.jpg";
            toDownloads = false;
        }
        final DocumentFile toFile = parent.getFile(name);
        // Any existing target is deleted so the download starts from an empty file. A delete that
        // returns false is tried once more.
        if (toFile != null && toFile.exists()) {

            try {
                boolean res = toFile.delete();
                if (!res) {
                    toFile.delete();
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }


        }
        mProgressDialogFragment = new ProgressDialogFragment();
        mProgressDialogFragment.setCancelable(true);
        // The cast needs the host to be a PreviewImageActivity, since the dialog takes its screen
        // resolutions from it.
        mProgressDialogFragment.setCalculatedResolution(((PreviewImageActivity) getActivity()).getResolutions());
        if (getActivity() != null) {
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, without throwing.
            getActivity().getSupportFragmentManager().beginTransaction().add(mProgressDialogFragment, "").commitAllowingStateLoss();
        }
        // Feeds the byte counts and the reported image size into the current progress dialog.
        helper.setProcessListener(new InstallImageHelper.IProcessListener() {
            @Override
            public void read(long length, long readed) {
                if (mProgressDialogFragment != null) {
                    mProgressDialogFragment.update(length, readed);
                }
            }

            @Override
            public void setImageSize(String size) {
                if (mProgressDialogFragment != null) {
                    mProgressDialogFragment.setResolution(size);
                }
            }
        });
        helper.setListener(new InstallImageHelper.DownloadedImageListener() {
            @Override
            public void success() {
                // If the fragment is detached, success does nothing, including not calling the
                // listener. Otherwise the image is recorded when it went to downloads, done is
                // called, the dialog is dismissed if it is resumed, and the stored download count
                // goes up by one.
                if (getActivity() != null) {
                    mImgObj.setCrop(mCrop);
                    if (toDownloads) {
                        LoadedImgHelper.downloaded(getActivity(), mImgObj);
                    }
                    listener.done(toFile);
                    if (mProgressDialogFragment != null && mProgressDialogFragment.isResumed()) {
                        try {
                            mProgressDialogFragment.dismiss();
                        } catch (IllegalArgumentException ex) {

                        }
                    }
                    int count = SettingsPref.getCountDown(getActivity());
                    SettingsPref.setCountDown(getActivity(), (count + 1));
                }
            }

            @Override
            public void fail(boolean isWasCancel) {
                // A partial file is always removed. For a user cancel, listener.fail and the toast
                // are skipped, because the cancel listener below has already told the caller.
                if (toFile != null && toFile.exists()) {
                    try {
                        toFile.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (getActivity() != null) {
                    if (!isWasCancel) {
                        listener.fail(toFile);
                        CustomToast.makeText(getActivity(), getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                    }
                    if (mProgressDialogFragment != null && mProgressDialogFragment.isResumed()) {
                        try {
                            mProgressDialogFragment.dismiss();
                        } catch (IllegalArgumentException ex) {

                        }
                    }
                }

            }
        });
        // When the reserve-domain helper asks for it, the next reserve download domain replaces
        // the given one. Any exception while doing so keeps the original domain.
        String d = domain;
        try {
            if (DomainReserveHelper.getInstance(getContext()).needSupportDomain()) {
                d = FonApplication.mReserv.getDown()[DomainReserveHelper.getInstance(getContext()).getNextDomainIndex()];
            }
        } catch (Exception ex) {

        }
        // The process and result listeners are attached above, before the download starts. The
        // arguments pass the screen size from the real display and whether the result goes to
        // downloads.
        helper.downloadImage(getActivity(), mImgObj.isFullSize(), d, mImgObj.getSid(), parent, name, "down", point.x, point.y, true, toDownloads);
        mProgressDialogFragment.setICancelListener(new ProgressDialogFragment.ICancelListener() {
            @Override
            public void cancel(boolean isCancelButton) {
                // Cancelling from the dialog stops the helper, deletes the target, and passes the
                // cancel on with a flag telling whether the cancel button was used.
                helper.cancel();
                if (toFile != null) {
                    try {
                        toFile.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.cancel(toFile, isCancelButton);
                }
            }
        });
    }

    /**
     * Callbacks for a file download. done receives the written file. cancel and fail receive the
     * target file, which may already have been deleted.
     */
    public interface IDownloadingListener {
        void done(DocumentFile file);

        void cancel(DocumentFile file, boolean isCancelButton);

        void fail(DocumentFile file);
    }

    /**
     * Works only when the view holds a BitmapDrawable; otherwise it returns null. The bitmap is
     * written as JPEG at quality 100 to cache/share/wall.png, replacing the previous file. The
     * FileProvider authority is the app string plus ".fileprovider" and must match a declared
     * provider. An IOException also gives null.
     */
    public Uri getLocalBitmapUri(ImageView imageView) {
        Uri bmpUri = null;
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

            try {
                File file = new File(getContext().getCacheDir(), "share");
                File wall = new File(file, "wall.png");
                try {
                    if (wall.exists()) {
                        wall.delete();
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                wall.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(wall);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                bmpUri = FileProvider.getUriForFile(getContext(), getString(R.string.app) + ".fileprovider", wall);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmpUri;
    }

    /**
     * Sets the wallpaper directly through WallpaperHelper, with no crop screen and a flag of 0.
     * Any exception is logged and shown as an error toast.
     */
    private void requestSetWallpaper(final Uri bitmapUri) {
        if (getActivity() == null) return;
        try {
            WallpaperHelper.setWallpaperWithoutCrop(getContext(), bitmapUri, 0, SettingsHelper.isSaveFile(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
            CustomToast.makeText(getActivity(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs an args bundle holding a "uri" Uri. The target size is the image view's current size,
     * which is 0×0 before layout.
     */
    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        return new ImageLoader(getContext(), (Uri) args.getParcelable("uri"), mImageView.getWidth(), mImageView.getHeight());
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
        // A null result, from a failed decode, leaves the current image unchanged.
        if (data != null) {
            mImageView.setImageBitmap(data);
        }

    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {

    }

    /**
     * Static, so the background load holds no reference to the fragment. It decodes a bitmap
     * sampled down to the requested size, and any file or IO error becomes a null result.
     */
    private static class ImageLoader extends AsyncTaskLoader<Bitmap> {
        private final Uri file;
        private final int width;
        private final int height;

        public ImageLoader(Context context, Uri file, int width, int height) {
            super(context);
            this.file = file;
            this.width = width;
            this.height = height;
        }

        @Override
        public Bitmap loadInBackground() {
            try {
                return WallpaperHelper.decodeSampledBitmapFromResource(file, getContext(), width, height, 1);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}

/*
 * Builds the settings screen and writes each choice to preferences the moment a control changes.
 * onCreate binds views, then setup fills the spinners and the interval list, then setupUI wires
 * the checkboxes. setup must run first because setupUI reads the interval list it builds. Several
 * choices also end the activity with an extra in the result intent, so the caller can reapply
 * theme, language, resolution or ads state. Moving the download folder copies files on background
 * AsyncTasks behind a progress dialog. That dialog and the running task are static, so they
 * outlive a recreated activity.
 */
package ru.pelvaFen.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.activeandroid.Cache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.GalleryScan;
import ru.pelvaFen.helpers.LangHelper;
import ru.pelvaFen.helpers.MediaScannerWrapper;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.PathUtils;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.helpers.StorageHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.sd.DocFIle;
import ru.pelvaFen.sd.FHelper;
import ru.pelvaFen.sd.IFile;
import ru.pelvaFen.ui.adapters.SpinnerAdapter;
import ru.pelvaFen.ui.dialogs.deleteUserDialogFragment;
import ru.pelvaFen.ui.dirmanager.FileManagerActivity;
import ru.pelvaFen.ui.events.ResolutionEvent;
import ru.pelvaFen.ui.events.SimplifiedEvent;
import ru.pelvaFen.ui.helpers.ProgressDialogHelper;
import ru.pelvaFen.ui.helpers.QualityImage;
import ru.pelvaFen.ui.helpers.ResPrefHelpers;
import ru.pelvaFen.ui.helpers.SubsHelper;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.IntentUtils;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.util.IabHelper;
import ru.pelvaFen.utils.ExternalStorage;
import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.wallpapers.auto.entities.Interval;
import ru.pelvaFen.wallpapers.best.BestWallpaperHelper;
import ru.pelvaFen.wallpapers.bestweek.BestWallpaperWeekHelper;

/**
 * Each control's listener persists its own value. Because setSelection on a fresh spinner still
 * fires one callback, the language and resolution spinners count calls and ignore the first one.
 * The other spinners compare against the stored value so that first callback writes nothing new.
 */
public class SettingsActivity extends BaseBillingActivity {

    /**
     * Request code for FileManagerActivity, matched in onActivityResult.
     */
    private static final int REQUEST_DIRECTORY = 1;

    /**
     * Interval used as the fallback: the default for the slideshow timer, and the first count in
     * the seek bar list.
     */
    public static final int DEFAULT_COUNT = 3;

    /**
     * Index of the storage place currently in effect. The place listener compares the new choice
     * against it before moving files, then overwrites it.
     */
    private int mPlaceDownload;
    /**
     * Computed once when the class loads, from the application context, so every instance shares
     * the same real screen size.
     */
    private static final int REL_WIDTH = SettingsPref.getRealScreenWidth(Cache.getContext());
    private static final int REL_HEIGHT = SettingsPref.getRealScreenHeight(Cache.getContext());
    /**
     * The language spinner maps positions 0 to 13 to language codes in its listener. The other
     * spinners each index a string-array resource or dataResolution.
     */
    Spinner mSpinnerQuality, mSpinnerResolution, mSpinnerInstall, mSpinnerWallpaperQuality, mSpinnerPlace,
            mSpinnerSettingWall, mSpinnerFormatPreview, mSpinnerSyncFav, mSpLang;

    /**
     * Rows whose visibility depends on ads and subscription flags, on device checks, or on
     * simplified mode. In the free state, the ll-Gone rows act as links to the PRO app.
     */
    LinearLayout llScrollbar, llBestDay, llGoneHRate, llGoneSFav, llinstall, llGoneWallQ, llWievWallQ,
            llChBxHRate, llChBxViewRate, llShakeMode, llRAds, boxSyncFav, llBestWeek, ll_add_to_gallery,
            actionAgreement, policeTv;
    LinearLayout mBoxQualitySpinner, mBoxPlace, mLLChooseFolder, mBoxRemoveAds, mBoxSettingWall, mBoxFormatPreview;

    AppCompatCheckBox mChBxBestWallpaper, mChBxSplashScreen, mChBxSimplifiedMode, mChBxViewRate, mChBxHRate, mChBxScrollbar,
            mChBxShakeMode, mChBxSNote, mChAddToGallery, mChAddSaveWall, mChBtnDownloadPosition, mChBxBestWallpaperWeek;
    SwitchCompat switchRemoveAds;
    View  mDividerSave, mDividerQuality;
    Toolbar mToolbar;
    /**
     * Entries shown by the resolution spinner. Slots 0 and 1 hold the "my screen" and "all sizes"
     * labels, and later slots hold "WIDTHxHEIGHT" strings from ResPrefHelpers.
     */
    private String[] dataResolution;
    
    TextView mTxtIntervalCount, mTxtIntervalValue, lbl_interval, mDirPath, lbl_choose_folder, versionTv;
    ImageView mIconFolder;
    SpinnerAdapter mQualityAdapter, mResolutionAdapter, mWallpaperQualityAdapter, mInstallAdapter, mPlaceAdapter,
            mSyncFavAdapter, mSettingWallAdapter, mLangAdapter, mSettingFormatPreview;
    /**
     * Slideshow intervals, filled by initInterval. The seek bar progress indexes into this list.
     */
    List<Interval> mListInterval = new ArrayList<>();
    AppCompatSeekBar mSeekBarInterval;
    /**
     * mInitResolution is the stored id when the screen opened, and mSelectedResolution is the
     * latest pick. onBackPressed reports whether the two differ.
     */
    int mInitResolution, mSelectedResolution;
    /**
     * Static flag set by the resolution listener, so other code can read it after this activity is
     * gone.
     */
    public static boolean mResolutionWasChanged;
    /**
     * Static so a dialog opened by one instance can be shown again or dismissed by a recreated
     * instance in onStart and onStop.
     */
    private static final ProgressDialogHelper mProgressPlaceDownload = new ProgressDialogHelper();
    BestWallpaperHelper mBestWallpaperHelper;
    BestWallpaperWeekHelper mBestWallpaperWeekHelper;

    /**
     * Non-null while a place move is running. onStart uses this to show the progress dialog again.
     * onPostExecute and onBackPressed clear it.
     */
    private static AsyncTask<Void, Void, Integer> mAsyncTask;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs only for a confirmed folder pick. The dialog appears only when the current download
        // path exists and differs from the pick, ignoring case; picking the same folder does
        // nothing.
        if (requestCode == REQUEST_DIRECTORY && resultCode == RESULT_OK) {
            String pathDir = data.getStringExtra(FileManagerActivity.RESULT_SELECTED_DIR);
            String pathCurrent = PathUtils.getDownloadedPath();
            if (pathCurrent != null && !pathCurrent.equalsIgnoreCase(pathDir)) {
                IFile iFile = FHelper.parse(pathDir);
                // For a document-tree Uri the dialog shows a readable formatted path instead of
                // the raw Uri. The raw string is still what gets saved.
                if (iFile.isUri()) {
                    String filePath = ((DocFIle)iFile).getFormattedFullPath();
                    showAlertDialogChangeCustomFolder(pathCurrent, pathDir, filePath);
                } else {
                    showAlertDialogChangeCustomFolder(pathCurrent, pathDir, pathDir);
                }
            }
        }
    }

    /**
     * Callback counters for the resolution and language spinners. A count of 1 is the callback
     * caused by the initial setSelection, which must not be treated as a user choice.
     */
    int checkSpRes = 0;
    int checkSpLang = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored sync modes above 1 are reset to NO_DOWNLOAD before any view reads them.
        int syncFavDefSlot = SettingsHelper.getSyncFavMode(Cache.getContext());
        if (syncFavDefSlot > 1)
            SettingsHelper.saveSyncFavMode(Cache.getContext(), Pref.SyncFavMode.NO_DOWNLOAD);

        setContentView(R.layout.activity_settings);
        // On tablets, the main layout is pinned to 600dp, converted to pixels with +0.5 rounding.
        // For example, density 2.0 gives 1200.5, which truncates to 1200 px.
        if (DisplayUtils.isTablet(this)) {
            int px = (int) (600 * Cache.getContext().getResources().getDisplayMetrics().density + 0.5f);
            View main = findViewById(R.id.main_layout);
            ViewGroup.LayoutParams vgl = main.getLayoutParams();
            vgl.width = px;
            main.setLayoutParams(vgl);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.primaryDarkTheme));
        }

        mSpLang = findViewById(R.id.spinner_lang);
        mToolbar = findViewById(R.id.toolbar);
        mChBxBestWallpaper = findViewById(R.id.ch_notify);
        mChBxBestWallpaperWeek = findViewById(R.id.ch_notify_week);
        mChBxSplashScreen = findViewById(R.id.ch_splash);
        mChBxSimplifiedMode = findViewById(R.id.ch_simplified_mode);
        mChBxViewRate = findViewById(R.id.ch_ViewRate);
        mChBxHRate = findViewById(R.id.ch_HRate);
        mChBxScrollbar= findViewById(R.id.ch_scrollbar);
        mChBxShakeMode = findViewById(R.id.ch_shake_mode);
        mChBxSNote = findViewById(R.id.ch_sound_note);
        mSpinnerQuality =  findViewById(R.id.spinner_quality);
        mSpinnerResolution = findViewById(R.id.spinner_resolution);
        mSpinnerInstall = findViewById(R.id.spinner_install);
        mSpinnerWallpaperQuality = findViewById(R.id.spinner_wallpaper_quality);
        mSpinnerPlace = findViewById(R.id.spinner_place);
        mBoxQualitySpinner = findViewById(R.id.box_quality_settings);
        llBestWeek = findViewById(R.id.llBestWeek);
        llScrollbar = findViewById(R.id.llScrollbar);
        llBestDay = findViewById(R.id.llBestDay);
        llGoneHRate = findViewById(R.id.llGoneHRate);
        llChBxHRate = findViewById(R.id.llChBxHRate);
        llWievWallQ = findViewById(R.id.llWievWallQ);
        llGoneWallQ = findViewById(R.id.llGoneWallQ);
        llGoneSFav = findViewById(R.id.llGoneSFav);
        llinstall = findViewById(R.id.llinstall);
        llChBxViewRate = findViewById(R.id.llChBxViewRate);
        llRAds = findViewById(R.id.llRAds);

        ll_add_to_gallery = findViewById(R.id.ll_add_to_gallery);
        switchRemoveAds = findViewById(R.id.switchRemoveAds);
        mBoxRemoveAds = findViewById(R.id.box_remove_ads);

        mDividerSave = findViewById(R.id.divider_save);
        mDividerQuality = findViewById(R.id.divider_quality);

        mBoxPlace = findViewById(R.id.box_place);
        mSpinnerSyncFav = findViewById(R.id.spinner_sync_fav);
        lbl_interval = findViewById(R.id.lbl_interval);
        mSeekBarInterval = findViewById(R.id.interval);
        mTxtIntervalCount = findViewById(R.id.txt_interval_count);
        mTxtIntervalValue = findViewById(R.id.txt_interval_value);

        mLLChooseFolder = findViewById(R.id.choose_folder);
        lbl_choose_folder = findViewById(R.id.lbl_choose_folder);
        mDirPath = findViewById(R.id.dirPath);
        versionTv = findViewById(R.id.version);
        policeTv = findViewById(R.id.police);
        actionAgreement = findViewById(R.id.action_agreement);
        boxSyncFav = findViewById(R.id.box_sync_fav);
        mIconFolder = findViewById(R.id.icon);
        mSpinnerSettingWall = findViewById(R.id.spinner_setting_wall);
        mBoxSettingWall = findViewById(R.id.box_setting_wall);

        mSpinnerFormatPreview = findViewById(R.id.spinner_format_preview);
        mBoxFormatPreview = findViewById(R.id.box_format_preview);

        mChAddToGallery = findViewById(R.id.ch_add_to_gallery);
        mChAddSaveWall = findViewById(R.id.ch_save_wall);
        mChBtnDownloadPosition = findViewById(R.id.ch_btn_download_left);
        llShakeMode = findViewById(R.id.llShakeMode);

        // From Android Q onward, the gallery option and the manual folder chooser are hidden
        // together with their divider.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ll_add_to_gallery.setVisibility(View.GONE);
            mLLChooseFolder.setVisibility(View.GONE);
            mDividerSave.setVisibility(View.GONE);
        }

        // Hidden by default. setup shows it again only when the quality box is shown.
        mDividerQuality.setVisibility(View.GONE);

        setupToolbar(mToolbar);

        // Order matters: setup builds mListInterval and sets the seek bar max, and setupUI then
        // looks up the timer's position in that list.
        setup();
        setupUI();
    }

    private void setupUI() {
        // The remove-ads box may be hidden here, but setup has already set its visibility from the
        // subscription checks, so this call only hides it further.
        if (!ConfigHelper.isShowSubscribe()) {
            mBoxRemoveAds.setVisibility(View.GONE);
        }

        PackageManager manager = this.getPackageManager();
        try {
            // Fills the version label from the package's versionName. If the lookup fails, only
            // the stack trace is printed and the label keeps its layout text.
            String nm = manager.getPackageInfo(this.getPackageName(), 0).versionName;
            versionTv.setText("ver. "+nm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        policeTv.setOnClickListener(view -> {
            // Russian and Ukrainian interfaces open the default policy page, and every other
            // language opens the English variant. The agreement link below uses the same rule.
            if(FonApplication.Lang.equalsIgnoreCase("ru")
                    || FonApplication.Lang.equalsIgnoreCase("uk"))
            {
                IntentUtils.openInBrowser(this, "https://wallpaper-site.example/terms_of_use.php?tip=polit");
            }else{
                IntentUtils.openInBrowser(this, "https://wallpaper-site.example/terms_of_use.php?tip=polit_en");
            }
        });

        actionAgreement.setOnClickListener(view ->{
            if(FonApplication.Lang.equalsIgnoreCase("ru")
                    || FonApplication.Lang.equalsIgnoreCase("uk")){
                IntentUtils.openInBrowser(this, "https://wallpaper-site.example/terms_of_use.php?tip=sogl");

            }else{
                IntentUtils.openInBrowser(this, "https://wallpaper-site.example/terms_of_use.php?tip=sogl_en");
            }
        });

        mBestWallpaperHelper = new BestWallpaperHelper(this);
        boolean isEnabled = mBestWallpaperHelper.isEnabled(this);
        mChBxBestWallpaper.setChecked(isEnabled);

        mBestWallpaperWeekHelper = new BestWallpaperWeekHelper(this);
        boolean isWeekEnabled = mBestWallpaperWeekHelper.isEnabled(this);

        mChAddToGallery.setChecked(SettingsPref.isAddToGallery(this));
        // A .nomedia file in the download folder keeps media scanners from indexing it. Unchecking
        // creates the file, and checking deletes it and rescans. Any file error is swallowed, so
        // the checkbox state is saved even if the file step fails.
        mChAddToGallery.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SettingsPref.setAddToGallery(this, isChecked);

            String downlodadedPath = PathUtils.getDownloadedPath();
            File file = new File(downlodadedPath, ".nomedia");
            try {
                if (!isChecked) {
                    file.createNewFile();
                } else {
                    file.delete();
                    new MediaScannerWrapper(this, file.getAbsolutePath(), "*/*").scan();
                }
            } catch (Exception e) {

            }

            // update folder for showing changes in gallery
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On KitKat and above only the download folder is rescanned. Older versions
                // broadcast ACTION_MEDIA_MOUNTED for the whole external storage.
                Intent intent =
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(downlodadedPath);
                Uri contentUri = Uri.fromFile(f);
                intent.setData(contentUri);
                sendBroadcast(intent);
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
        });

        mChBtnDownloadPosition.setChecked(SettingsPref.isBtnDownloadingPosition(this));
        mChBtnDownloadPosition.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SettingsPref.setBtnDownloadingPosition(this, isChecked);
        });
        mChBxSplashScreen.setChecked(SettingsPref.isDisabledSplashScreen(this));
        mChBxScrollbar.setChecked(SettingsHelper.isShowScrollBar(this));
        mChBxShakeMode.setChecked(SettingsHelper.isShakeMode(this));

        mChBxSimplifiedMode.setChecked(SettingsHelper.isSimplifiedMode(this));

        // In simplified mode, the scrollbar and view-rate rows are hidden. The simplified-mode
        // listener repeats the same toggle when the checkbox changes.
        if(SettingsHelper.isSimplifiedMode(this)){
            llScrollbar.setVisibility(View.GONE);
            llChBxViewRate.setVisibility(View.GONE);
        }else {
            llScrollbar.setVisibility(View.VISIBLE);
            llChBxViewRate.setVisibility(View.VISIBLE);
        }

        mChBxViewRate.setChecked(SettingsHelper.isViewRate(this));

        // All three flags at zero is the free state. In that state the paid controls are hidden,
        // and where PRO is offered their locked rows open the app given by ConfigHelper.getPro in
        // the store. Any non-zero flag shows the real controls and hides every locked row.
        if (FonApplication.AD_SHOW == 0 && FonApplication.AD_STOP ==0
                && FonApplication.SUBSCRIBED_STATUS ==0) {
            llChBxHRate.setVisibility(View.GONE);
            llWievWallQ.setVisibility(View.GONE);
            boxSyncFav.setVisibility(View.GONE);
            if (ConfigHelper.isShowSubscribe()) {
                llRAds.setVisibility(View.GONE);
            }
            if (!ConfigHelper.isShowPRO()){
                llGoneHRate.setVisibility(View.GONE);
                llRAds.setVisibility(View.GONE);
                llGoneWallQ.setVisibility(View.GONE);
                llGoneSFav.setVisibility(View.GONE);
            }else{
                llGoneHRate.setOnClickListener(view -> {
                    IntentUtils.openAppInMarket(this, ConfigHelper.getPro(), false);
                });
                llRAds.setOnClickListener(view -> {
                    IntentUtils.openAppInMarket(this, ConfigHelper.getPro(), false);
                });
                llGoneWallQ.setOnClickListener(view -> {
                    IntentUtils.openAppInMarket(this, ConfigHelper.getPro(), false);
                });
                llGoneSFav.setOnClickListener(view -> {
                    IntentUtils.openAppInMarket(this, ConfigHelper.getPro(), false);
                });
            }
        } else {
            mChBxHRate.setChecked(SettingsHelper.isHRate(this));
            llChBxHRate.setVisibility(View.VISIBLE);
            llWievWallQ.setVisibility(View.VISIBLE);
            boxSyncFav.setVisibility(View.VISIBLE);
            llGoneHRate.setVisibility(View.GONE);
            llRAds.setVisibility(View.GONE);
            llGoneWallQ.setVisibility(View.GONE);
            llGoneSFav.setVisibility(View.GONE);
        }

        mChBxBestWallpaperWeek.setChecked(isWeekEnabled);

        // The user's choice is saved, then the helper is started or cancelled to match.
        // setChangedByUser marks that the choice came from the user and not from a default. The
        // weekly checkbox below follows the same steps.
        mChBxBestWallpaper.setOnCheckedChangeListener((compoundButton, checked) -> {
            mBestWallpaperHelper.enabled(this, checked);
            if (checked) {
                mBestWallpaperHelper.start();
            } else {
                mBestWallpaperHelper.cancel();
            }
            mBestWallpaperHelper.setChangedByUser(this, true);
        });
        
        mChBxBestWallpaperWeek.setOnCheckedChangeListener((compoundButton, checked) -> {
            mBestWallpaperWeekHelper.enabled(this, checked);
            if (checked)
                mBestWallpaperWeekHelper.start();
            else
                mBestWallpaperWeekHelper.cancel();

            mBestWallpaperWeekHelper.setChangedByUser(this, true);
        });

        mChAddSaveWall.setChecked(SettingsHelper.isSaveFile(this));
        mChAddSaveWall.setOnCheckedChangeListener((compoundButton, checked) -> {
            SettingsHelper.saveSaveFile(this, checked);
        });

        mChBxSNote.setChecked(SettingsHelper.isSoundNote(this));
        // The new value is saved before both helpers' start calls, so anything those calls read
        // sees it. Both helpers are started whatever their own checkbox state is.
        mChBxSNote.setOnCheckedChangeListener((compoundButton, checked) -> {
            SettingsHelper.saveSoundNote(this, checked);
            mBestWallpaperHelper.start();
            mBestWallpaperWeekHelper.start();
        });

        mChBxSplashScreen.setOnCheckedChangeListener((compoundButton, checked) -> SettingsPref.disabledSplashScreen(this, checked));

        // Changing this closes settings with extra_change_theme so the caller reapplies the
        // layout. The next three listeners do the same.
        mChBxScrollbar.setOnCheckedChangeListener((compoundButton, checked) -> {
            SettingsHelper.setShowScrollbar(this,checked);
            Intent intent=new Intent();
            intent.putExtra("extra_change_theme", true);
            setResult(RESULT_OK, intent);
            finish();
        });

        mChBxShakeMode.setOnCheckedChangeListener((compoundButton, checked) -> SettingsHelper.saveShakeMode(this, checked));

        mChBxSimplifiedMode.setOnCheckedChangeListener((compoundButton, checked) -> {
            // Simplified mode forces the scrollbar off, and leaving it forces the scrollbar on,
            // whatever that checkbox held. The SimplifiedEvent is posted after finish, which only
            // schedules the close, so the post still runs.
            SettingsHelper.saveSimplifiedMode(this, checked);

            if(checked)
            {
                llScrollbar.setVisibility(View.GONE);
                llChBxViewRate.setVisibility(View.GONE);
                SettingsHelper.setShowScrollbar(this,false);
            }else {
                llScrollbar.setVisibility(View.VISIBLE);
                llChBxViewRate.setVisibility(View.VISIBLE);
                SettingsHelper.setShowScrollbar(this,true);
            }
            Intent intent = new Intent();
            intent.putExtra("extra_change_theme", true);
            setResult(RESULT_OK, intent);
            finish();
            EventBus.getDefault().post(new SimplifiedEvent());
        });

        mChBxViewRate.setOnCheckedChangeListener((compoundButton, checked) -> {
            SettingsHelper.saveViewRate(this, checked);
            Intent intent=new Intent();
            intent.putExtra("extra_change_theme", true);
            setResult(RESULT_OK, intent);
            finish();
            EventBus.getDefault().post(new SimplifiedEvent());
        });

        mChBxHRate.setOnCheckedChangeListener((compoundButton, checked) -> {
            SettingsHelper.saveHRate(this, checked);
            Intent intent=new Intent();
            intent.putExtra("extra_change_theme", true);
            setResult(RESULT_OK, intent);
            finish();
            EventBus.getDefault().post(new SimplifiedEvent());
        });

        int timer = SettingsHelper.getSlideShowTimer(this);
        // Shows the stored timer before the seek bar listener exists, so this first display writes
        // nothing back.
        updateIntervalUI(new Interval(timer, DEFAULT_COUNT));

        mSeekBarInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar max is set to the list size, one more than the last index. This
                // guard ignores any progress beyond the last index. Each valid step saves the
                // entry's count as the new timer.
                if (mListInterval.size() > progress) {
                    Interval interval = mListInterval.get(progress);
                    updateIntervalUI(interval);
                    SettingsHelper.setSlideShowTimer(SettingsActivity.this, interval.getCount());
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Setting the progress fires the listener above, which redraws the labels from the list
        // entry and saves the same count again.
        mSeekBarInterval.setProgress(getPositionOfIntervalSlideShow(timer));
        updateCustomPath(PathUtils.getDownloadedPath());

        mIconFolder.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_folder_white));
    }

    /**
     * Returns the index of the first interval whose count equals timer, or 0 when none matches.
     * With counts 3 to 10, a timer of 5 gives index 2 and a timer of 20 gives 0.
     */
    private int getPositionOfIntervalSlideShow(int timer) {
        int position = 0;
        for (int i = 0; i < mListInterval.size(); i++) {
            if (mListInterval.get(i).getCount() == timer) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * A null interval, or a count of 0, falls back to DEFAULT_COUNT so the label never shows 0.
     * The plural form is chosen from the final value. A type outside 0 to 3 leaves the unit text
     * empty.
     */
    private void updateIntervalUI(Interval interval) {
        int type;
        int value;

        if (interval != null) {
            type = interval.getValue();
            value = interval.getCount();
        } else {
            type = DEFAULT_COUNT;
            value = DEFAULT_COUNT;
        }
        if (value == 0) {
            value = DEFAULT_COUNT;
        }
        mTxtIntervalCount.setText(String.valueOf(value));

        String text = "";

        // interval types: 3 - seconds, 0 - minutes, 1 - hours, 2 - days
        if (type == 3) {
            text = getResources().getQuantityString(R.plurals.interval_sec, value);
        } else if (type == 0) {
            text = getResources().getQuantityString(R.plurals.interval_minute, value);
        } else if (type == 1) {
            text = getResources().getQuantityString(R.plurals.interval_hour, value);
        } else if (type == 2) {
            text = getResources().getQuantityString(R.plurals.interval_day, value);
        }

        mTxtIntervalValue.setText(text);
    }

    private void setup() {

        // Must run before setupUI: it fills mListInterval and sets the seek bar maximum.
        initInterval();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_settings));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBoxSettingWall.setVisibility(View.VISIBLE);
        } else {
            mBoxSettingWall.setVisibility(View.GONE);
        }

        mLangAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.lang_list));
        mQualityAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.quality_preview_list_1));

        mSettingWallAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.set_wall_list));
        mSettingFormatPreview = new SpinnerAdapter(this, getResources().getStringArray(R.array.set_format_preview));

        List<String> res = ResPrefHelpers.load().getRes();
        // Two fixed slots plus one slot per server resolution. For example, three stored sizes
        // give an array of length 5, and with no list the array holds just the two labels.
        dataResolution = new String[res != null ? res.size() + 2 : 2];
        dataResolution[0] = getString(R.string.my_screen);
        dataResolution[1] = getString(R.string.all_sizes);
        if (res != null) {
            for (int i = 2; i < dataResolution.length; i++) {
                // Reloads from ResPrefHelpers for every entry instead of reusing res, so it relies
                // on load returning the same list each time.
                dataResolution[i] = ResPrefHelpers.load().getRes().get(i - 2);
            }
        }
        mResolutionAdapter = new SpinnerAdapter(this, dataResolution);

        mWallpaperQualityAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.wallpaper_qualities));
        mInstallAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.install_wallpaper));
        String[] dataPlace = getResources().getStringArray(R.array.place_list);

        if (ExternalStorage.isExternalSDCard()) {
            String sdCardName = dataPlace[0];
            String dataName = dataPlace[1];
        }

        if (!ConfigHelper.isEnableBestDayWallpaper()) {
            llBestDay.setVisibility(View.GONE);
        }

        if (!ConfigHelper.isEnableBestWeekWallpaper()) {
            llBestWeek.setVisibility(View.GONE);
        }
        mPlaceAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.place_sync_fav));

        mSyncFavAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.place_sync_fav));
        mSpLang.setAdapter(mLangAdapter);
        mSpinnerQuality.setAdapter(mQualityAdapter);
        mSpinnerResolution.setAdapter(mResolutionAdapter);
        mSpinnerWallpaperQuality.setAdapter(mWallpaperQualityAdapter);
        mSpinnerInstall.setAdapter(mInstallAdapter);
        mSpinnerPlace.setAdapter(mPlaceAdapter);
        mSpinnerSettingWall.setAdapter(mSettingWallAdapter);
        mSpinnerFormatPreview.setAdapter(mSettingFormatPreview);

        mSpinnerSyncFav.setAdapter(mSyncFavAdapter);

        PrefHelper pref = new PrefHelper(this, Pref.MAIN);

        // Shows the saved language position. The callback this triggers is the first one, which
        // the counter below skips.
        mSpLang.setSelection(pref.getInt(Pref.LangPos, 0));

        mSpLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int selected, long l) {

                checkSpLang += 1;

                // the first call comes from the initial selection, not from the user
                if (checkSpLang > 1) {

                    LangHelper.getLang(SettingsActivity.this, FonApplication.mLangDef);
                    PrefHelper prefHelper = new PrefHelper(SettingsActivity.this, Pref.MAIN);
                    String mLang = null;
                    prefHelper.saveInt(Pref.LangPos, selected);

                    // Maps the spinner position to a language code. Position 0 means the device
                    // default, with "en" when none is known. A position above 13 leaves mLang
                    // null, and that null is passed on.
                    if (selected == 0) {
                        mLang = FonApplication.mLangDef != null ? FonApplication.mLangDef : "en";
                    } else if (selected == 1) {
                        mLang = "en";
                    } else if (selected == 2) {
                        mLang = "ru";
                    } else if (selected == 3) {
                        mLang = "uk";
                    } else if (selected == 4) {
                        mLang = "pt";
                    } else if (selected == 5) {
                        mLang = "de";
                    } else if (selected == 6) {
                        mLang = "es";
                    } else if (selected == 7) {
                        mLang = "fr";
                    } else if (selected == 8) {
                        mLang = "it";
                    } else if (selected == 9) {
                        mLang = "zh";
                    } else if (selected == 10) {
                        mLang = "pl";
                    } else if (selected == 11) {
                        mLang = "tr";
                    } else if (selected == 12) {
                        mLang = "ja";
                    } else if (selected == 13) {
                        mLang = "ko";
                    }

                    // The code is saved as the default search language and applied app-wide. The
                    // screen then closes with extra_change_lang so the caller can rebuild in the
                    // new language.
                    SettingsPref.setDefSearchLang(SettingsActivity.this, mLang);

                    FonApplication.getInstance().changeLang(mLang);

                    Intent intent = new Intent();
                    intent.putExtra("extra_change_lang", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The smaller real screen side decides whether the preview quality choice appears. Sides
        // of 320 px or less hide it, and for example a 720x1280 screen shows it.
        int min = Math.min(REL_WIDTH, REL_HEIGHT);

        if (min > 320) {
            mBoxQualitySpinner.setVisibility(View.VISIBLE);
            mDividerQuality.setVisibility(View.VISIBLE);
            if (min > 420) {
                mSpinnerQuality.setAdapter(mQualityAdapter);
            }
            int position = QualityImage.getQualityPreview();
            mSpinnerQuality.setSelection(position);
            mSpinnerQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    QualityImage.setQualityPreview(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            mBoxQualitySpinner.setVisibility(View.GONE);
            mDividerQuality.setVisibility(View.GONE);
        }

        int setWallpaperType = SettingsPref.getSetWallType(this);
        mSpinnerSettingWall.setSelection(setWallpaperType);
        mSpinnerSettingWall.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SettingsPref.setSetWallType(SettingsActivity.this, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The preview format choice is offered only on phones, and its box stays hidden on
        // tablets.
        if (!DisplayUtils.isTablet(this)) {
            mBoxFormatPreview.setVisibility(View.VISIBLE);
            int type = SettingsPref.getSetFormatPreviewType(this);
            mSpinnerFormatPreview.setSelection(type);
            mSpinnerFormatPreview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SettingsPref.setSetFormatPreviewType(SettingsActivity.this, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            mBoxFormatPreview.setVisibility(View.GONE);
        }

        if (FonApplication.AD_SHOW != 0 || FonApplication.AD_STOP != 0) {

            mBoxRemoveAds.setVisibility(View.GONE);
        }

        // The remove-ads switch appears, unchecked, only for unsubscribed users whose session
        // count has passed AD_SHOW. In every other case it is hidden and checked. Because the
        // listener is attached after this, setChecked here starts no purchase.
        if (FonApplication.SUBSCRIBED_STATUS == 0 && FonApplication.mCountSessionApp > FonApplication.AD_SHOW) {
            mBoxRemoveAds.setVisibility(View.VISIBLE);
            switchRemoveAds.setChecked(false);
        } else {
            mBoxRemoveAds.setVisibility(View.GONE);
            switchRemoveAds.setChecked(true);
        }

        switchRemoveAds.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // Only turning the switch on starts a purchase. Turning it off does nothing, and a
            // failed purchase turns it back off from startRemoveAds.
            if (isChecked) {
                startRemoveAds();
            }
        });

        PrefHelper mainPrefHelper = new PrefHelper(this, Pref.MAIN);
        int qualityWallpaper = mainPrefHelper.getInt(Pref.QualityWallpaper.NAME, Pref.QualityWallpaper.OPTIMAL);
        mSpinnerWallpaperQuality.setSelection(qualityWallpaper);
        mSpinnerWallpaperQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                PrefHelper mainPrefHelper = new PrefHelper(SettingsActivity.this, Pref.MAIN);
                mainPrefHelper.saveInt(Pref.QualityWallpaper.NAME, i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        int installWallpaper = mainPrefHelper.getInt(Pref.InstallWallpaper.NAME, Pref.InstallWallpaper.ALL);
        mSpinnerInstall.setSelection(installWallpaper);
        mSpinnerInstall.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                PrefHelper mainPrefHelper = new PrefHelper(SettingsActivity.this, Pref.MAIN);
                mainPrefHelper.saveInt(Pref.InstallWallpaper.NAME, i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // If nothing is stored, the resolution defaults to YOUR_SCREEN. Both tracking fields start
        // at the stored id, so a user who changes nothing reports no change on back.
        final int resolutionId = mainPrefHelper.getInt(Pref.Resolutions.NAME, Pref.Resolutions.YOUR_SCREEN);
        mInitResolution = resolutionId;
        mSelectedResolution = resolutionId;

        mSpinnerResolution.setSelection(resolutionId);
        mSpinnerResolution.setOnItemSelectedListener(null);
        mSpinnerResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int selected, long l) {
                checkSpRes += 1;

                // The first callback comes from setSelection above and is skipped. Later picks
                // update mResolutionWasChanged against the value on entry, which can be true even
                // after several changes.
                if (checkSpRes > 1) {
                    mSelectedResolution = selected;
                    mResolutionWasChanged = mInitResolution != mSelectedResolution;

                    // YOUR_SCREEN stores the real screen size and ALL_SIZE stores 0x0. Any other
                    // index parses its "WIDTHxHEIGHT" entry: "1080x1920" stores width 1080 and
                    // height 1920. An entry that fails to parse keeps the old size.
                    if (selected == Pref.Resolutions.YOUR_SCREEN) {
                        SettingsPref.setScreenWidth(SettingsActivity.this, REL_WIDTH);
                        SettingsPref.setScreenHeight(SettingsActivity.this, REL_HEIGHT);
                    } else if (selected == Pref.Resolutions.ALL_SIZE) {
                        SettingsPref.setScreenWidth(SettingsActivity.this, 0);
                        SettingsPref.setScreenHeight(SettingsActivity.this, 0);
                    } else if (selected < dataResolution.length) {
                        try {
                            String splited[] = dataResolution[selected].split("x");
                            SettingsPref.setScreenWidth(SettingsActivity.this, Integer.parseInt(splited[0]));
                            SettingsPref.setScreenHeight(SettingsActivity.this, Integer.parseInt(splited[1]));
                        } catch (Exception e) { }
                    }

                    // The id is saved only when it differs from the id at creation. The HTTP size
                    // fields and the ResolutionEvent are refreshed on every user pick.
                    if (resolutionId != selected) {
                        saveResolution(selected);
                    }
                    HttpHelper.mScreenWidth = SettingsPref.getScreenWidth(SettingsActivity.this);
                    HttpHelper.mScreenHeigth = SettingsPref.getScreenHeight(SettingsActivity.this);

                    EventBus.getDefault().post(new ResolutionEvent());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        int placeDownload = SettingsPref.placeDownload(this);
        mSpinnerPlace.setSelection(placeDownload);
        mPlaceDownload = placeDownload;
        mSpinnerPlace.setOnItemSelectedListener(null);
        mSpinnerPlace.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Files are moved only when the new place differs from the current one, and
                // mPlaceDownload is updated either way. Positions 0, 1 and 2 are the app's
                // external files folder, internal files, and the SD card, and each also points
                // sPathFolder at that place.
                if (mPlaceDownload != i) {
                    SettingsPref.savePlaceDownload(SettingsActivity.this, i);
                    if (i == 0) {
                        // External app folder
                        changeDownloaderFolder(mPlaceDownload, 0);
                        // Setup path
                        try {
                            File externalPath = getExternalFilesDir("fon");
                            FonApplication.sPathFolder = externalPath.getAbsolutePath();
                        } catch (Exception e) { }
                    } else if (i == 1) {
                        // Internal storage
                        changeDownloaderFolder(mPlaceDownload, 1);
                        // Setup path
                        try {
                            FonApplication.sPathFolder = getFilesDir().getAbsolutePath();
                        } catch (Exception e) { }
                    } else if (i == 2) {
                        // Sd card
                        changeDownloaderFolder(mPlaceDownload, 2);
                        // Setup path
                        try {
                            String sdExternalPath = ExternalStorage.getExternalSDCard().getAbsolutePath();
                            // The SD path is built from the card root plus the app's Android/data
                            // folder. If the card cannot be found, the exception is swallowed and
                            // sPathFolder keeps its old value.
                            FonApplication.sPathFolder = sdExternalPath + "/Android/data/ru.pelvaFen/files/fon/";
                        } catch (Exception e) { }
                    }
                }
                mPlaceDownload = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mBoxPlace.setVisibility(View.GONE);

        // When auto change is disabled, the sync choice is hidden and forced to NO_DOWNLOAD, so no
        // stored mode stays active without a visible control.
        if (ConfigHelper.isShowAutoChange()) {
            boxSyncFav.setVisibility(View.VISIBLE);
            int syncFavMode = SettingsHelper.getSyncFavMode(this);
            mSpinnerSyncFav.setSelection(syncFavMode);
            mSpinnerSyncFav.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                    // Compared with the stored mode, so the initial selection writes nothing.
                    if (SettingsHelper.getSyncFavMode(SettingsActivity.this) != i) {
                        SettingsHelper.saveSyncFavMode(SettingsActivity.this, i);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } else {
            boxSyncFav.setVisibility(View.GONE);
            SettingsHelper.saveSyncFavMode(SettingsActivity.this, Pref.SyncFavMode.NO_DOWNLOAD);
        }

        // The install target and wallpaper setting rows are hidden below Android N, on phones, or
        // when the SettingsPref device check is true. This can override the LOLLIPOP visibility
        // set at the top of setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !DisplayUtils.isTablet(this)
                || SettingsPref.isXiaomi(this)) {
            llinstall.setVisibility(View.GONE);
            mBoxSettingWall.setVisibility(View.GONE);
        }

        mLLChooseFolder.setOnClickListener(v -> {
            openSelectManualFolder();
        });
    }

    /**
     * Moves the download folder from one place to another in the background. If the SD card is not
     * mounted, it returns with a toast before any dialog or task, whatever the two places are.
     */
    private void changeDownloaderFolder(final int fromPlace, final int toPlace) {
        if (!StorageHelper.isSDCardMounted()) {
            CustomToast.makeText(this, "SD card isn't mounted", Toast.LENGTH_SHORT).show();
            return;
        }

        mProgressPlaceDownload.show(this, getString(R.string.waiting), false);

        String pathFrom = null;

        String pathTo = null;

        long mAvaliableMemory = 0;

        // Each branch picks a path and a free-space figure. The toPlace branches run last and
        // overwrite mAvaliableMemory, so the figure compared is the destination's. Places 1 and 2
        // both use internal free memory.
        if (fromPlace == 0) {
            pathFrom = PathHelper.getFolderDownload(this, 0);
            mAvaliableMemory = StorageHelper.getFreeMemoryExternal(this);
        } else if (fromPlace == 1) {
            pathFrom = PathHelper.getFolderDownload(this, 1);
            mAvaliableMemory = StorageHelper.getFreeMemoryInternal(this);
        }
        if (fromPlace == 2) {
            pathFrom = PathHelper.getFolderDownload(this, 2);
            mAvaliableMemory = StorageHelper.getFreeMemoryInternal(this);
        }

        final String finalPathFrom = pathFrom;

        if (toPlace == 0) {
            pathTo = PathHelper.getFolderDownload(this, 0);
            mAvaliableMemory = StorageHelper.getFreeMemoryExternal(this);
        } else if (toPlace == 1) {
            pathTo = PathHelper.getFolderDownload(this, 1);
            mAvaliableMemory = StorageHelper.getFreeMemoryInternal(this);
        }
        if (toPlace == 2) {
            pathTo = PathHelper.getFolderDownload(this, 2);
            mAvaliableMemory = StorageHelper.getFreeMemoryInternal(this);
        }

        final String finalPathTo = pathTo;

        final long mAvaliableFinal = mAvaliableMemory;
        // Stored in the static field so onStart can tell that a move is still running after the
        // activity is recreated.
        mAsyncTask = new AsyncTask<Void, Void, Integer>() {
            final int STATUS_NOT_MEMORY = 0;
            final int STATUS_SUCCESS = 1;
            final int STATUS_ERROR = 2;

            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    File file = new File(finalPathTo);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    long size = StorageHelper.dirSize(new File(finalPathFrom));
                    // The destination must have 10% more free space than the source size. For
                    // example, a 100 MB folder needs at least 110 MB free. Otherwise nothing is
                    // copied and the task returns STATUS_NOT_MEMORY.
                    if (mAvaliableFinal < size * 1.1) {
                        return STATUS_NOT_MEMORY;
                    }
                    // copying files
                    StorageHelper.copyFolder(new File(finalPathFrom), new File(finalPathTo));
                    // removing files
                    StorageHelper.delete(new File(finalPathFrom));
                } catch (IOException e) {
                    return STATUS_ERROR;
                }
                return STATUS_SUCCESS;
            }

            @Override
            protected void onPostExecute(Integer status) {
                super.onPostExecute(status);
                // Only the no-memory status shows a toast. Success and error both just close the
                // dialog and clear the task reference.
                if (status == STATUS_NOT_MEMORY) {
                    CustomToast.makeText(SettingsActivity.this, "No memory", Toast.LENGTH_SHORT).show();
                }
                try {
                    hideProgress();
                } catch (Exception e) { }
                mAsyncTask = null;
            }
        };
        mAsyncTask.execute();
    }

    private void hideProgress() {
        mProgressPlaceDownload.dismiss();
    }

    /**
     * Updates the app-wide resolution id and the stored preference together, so both agree.
     */
    private void saveResolution(int res) {
        FonApplication.setResolutionId(res);
        new PrefHelper(SettingsActivity.this, Pref.MAIN)
                .saveInt(Pref.Resolutions.NAME, res);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A move that is still running gets its progress dialog back after the screen returns.
        // onStop hides it whenever the activity stops.
        if (mAsyncTask != null) {
            mProgressPlaceDownload.show(this, getString(R.string.waiting), false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        hideProgress();
    }

    @Override
    public void onBackPressed() {
        // The result carries whether the resolution changed since the screen opened; it is set
        // before super.onBackPressed() finishes the activity.
        Intent intent = new Intent();
        intent.putExtra("extra_resolution_changes", mInitResolution != mSelectedResolution);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
        mAsyncTask = null;
        finish();
    }

    /**
     * Builds eight intervals with counts 3 to 10 inclusive, all using DEFAULT_COUNT as their other
     * field. The seek bar max becomes 8, one past the last index.
     */
    private void initInterval() {
        mListInterval.clear();
        for (int i = DEFAULT_COUNT; i <= 10; i++) {
            mListInterval.add(new Interval(i, DEFAULT_COUNT));
        }
        mSeekBarInterval.setMax(mListInterval.size());
    }

    public void setCustomPathFolder(String path) {
        SettingsPref.setCustomPathFolder(this, path);
    }

    /**
     * Document-tree paths are shown in formatted form and plain paths as they are. An empty or
     * null path shows the literal text "null".
     */
    private void updateCustomPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            IFile iFile = FHelper.parse(path);
            if (iFile instanceof DocFIle) {
                String formatted = ((DocFIle)iFile).getFormattedFullPath();
                mDirPath.setText(formatted);
            } else {
                mDirPath.setText(path);
            }
        } else {
            mDirPath.setText("null");
        }
    }

    /**
     * The file manager may create folders. Its choice comes back through onActivityResult under
     * REQUEST_DIRECTORY.
     */
    private void openSelectManualFolder() {
        Intent intent = new Intent(this, FileManagerActivity.class);
        intent.putExtra(FileManagerActivity.IS_ABILITY_CREATE_FOLDER, true);
        startActivityForResult(intent, REQUEST_DIRECTORY);
    }

    // Dialog for deleting the user
    public void onDeleteUser (View v){
        // Takes a View so it can serve as a click handler. It only shows the confirmation dialog
        // fragment.
        deleteUserDialogFragment globalDialogFragment = new deleteUserDialogFragment();
        globalDialogFragment.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Confirming switches downloads to the new path, saves and shows it first, then copies the
     * files in the background. Cancelling changes nothing.
     */
    private void showAlertDialogChangeCustomFolder(String pathFrom, String pathTo, String descTo) {
        new AlertDialog.Builder(this, R.style.DialogDarkStyle)
                .setTitle(getString(R.string.lbl_change_folder_of_downloading))
                .setMessage(getString(R.string.lbl_you_want_change_folder_for_downloading) +" "+ descTo)
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    // On confirmation, the app-wide path, the stored custom path and the label are
                    // updated before the copy starts. New downloads go to the new folder while the
                    // old files are still being copied.
                    FonApplication.sPathFolder = pathTo;
                    setCustomPathFolder(pathTo);
                    updateCustomPath(pathTo);
                    changeCustomFolder(pathFrom, pathTo);
                }).setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                    dialog.cancel();
                }).create().show();
    }

    /**
     * Copies the filtered files from the old folder into the new one. It then registers each
     * copied file with LoadedImgHelper and the gallery scan, and reloads the list when done.
     */
    private void changeCustomFolder(final String pathFrom, final String pathTo) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialogHelper.show(SettingsActivity.this, getString(R.string.waiting), false);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                IFile oldFolder = FHelper.parse(pathFrom);
                IFile newFolder = FHelper.parse(pathTo);
                DocumentFile[] files = oldFolder.listFilesWithFilter();
                // A null listing is only logged. The copy call is still made, and any exception it
                // throws is swallowed.
                if (files == null) {
                    Log.e("TEST_TRANSFER_FILES", "From is null");
                }
                try {
                    StorageHelper.copyFilesToDir(files, newFolder);
                } catch (Exception e) { }

                // register and scan the copied files
                DocumentFile[] copiedFiles = newFolder.listFilesWithFilter();
                // Each file is registered and scanned on its own, so one failure does not stop the
                // others.
                if (copiedFiles != null && copiedFiles.length > 0) {
                    for (DocumentFile it : copiedFiles) {
                        try {
                            LoadedImgHelper.checkAndAddFile(it);
                            GalleryScan.scan(it);
                        } catch (Exception e) { }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                mProgressDialogHelper.dismiss();
                LoadedImgHelper.load(SettingsActivity.this);
            }
        }.execute();
    }

    /**
     * The purchase flow starts only after connect reports success. A null or failed connection
     * does nothing, and the switch stays checked.
     */
    public void startRemoveAds() {

        IabHelper mHelper = getIabHelper();

        connect(result -> {
            if (result != null) {
                if (result.isSuccess()) {
                    mHelper.launchSubscriptionPurchaseFlow(SettingsActivity.this,
                            "padpiska", 1111,
                            (result1, info) -> {
                                // On success, the PRO subscription flag is set and the screen
                                // closes with extra_ads_settings so the caller can refresh ads. On
                                // failure, the switch is turned back off.
                                if (result1.isSuccess()) {
                                    SubsHelper.setSubscritionPro(1);
                                    Intent intent = new Intent();
                                    intent.putExtra("extra_ads_settings", true);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    switchRemoveAds.setChecked(false);
                                }
                            });
                }
            }
        });
    }
}

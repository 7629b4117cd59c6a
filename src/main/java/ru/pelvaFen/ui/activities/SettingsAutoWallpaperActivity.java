/*
 * Lets the user configure automatic wallpaper changing and saves each choice as it is made.
 * onCreate binds the views and builds the interval table, then setup loads the stored
 * AutoWallpaperDetails, mirrors them into the widgets through updateUI and only afterwards
 * attaches listeners. Listeners save their value through AutoWallpaperDetails, PrefHelper,
 * SettingsHelper or AutoWallpaperHelper, and most then call restartAutoWallpapers, which debounces
 * one Handler message that restarts the background work. setParameters greys out or enables every
 * option for the master switch, and colorIsSetLock does the same for the interval and scheduler
 * controls when change-on-unlock is set.
 */
package ru.pelvaFen.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.activeandroid.Cache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.sd.DocFIle;
import ru.pelvaFen.sd.FHelper;
import ru.pelvaFen.sd.IFile;
import ru.pelvaFen.ui.adapters.SpinnerAdapter;
import ru.pelvaFen.ui.dialogs.HelpDialogFragment;
import ru.pelvaFen.ui.dirmanager.FileManagerActivity;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.IntentUtils;
import ru.pelvaFen.utils.DrawableHelper;
import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.wallpapers.auto.AutoWallpaperHelper;
import ru.pelvaFen.wallpapers.auto.ForegroundService;
import ru.pelvaFen.wallpapers.auto.ForegroundServiceLook;
import ru.pelvaFen.wallpapers.auto.WallTaskService;
import ru.pelvaFen.wallpapers.auto.entities.AutoWallpaperDetails;
import ru.pelvaFen.wallpapers.auto.entities.Interval;

/**
 * The loaded details, the interval table and the spinner adapters are state shared by all
 * listeners below, which run on the UI thread together with the restart handler.
 */
public class SettingsAutoWallpaperActivity extends BaseActivity {

    public static final String TAG = SettingsAutoWallpaperActivity.class.getSimpleName();
    // Default interval count
    public static final int DEFAULT_COUNT = 15;

    /**
     * Request code for the folder chooser started by openSelectManualFolder; onActivityResult acts
     * only on results that carry this code together with RESULT_OK.
     */
    private static final int REQUEST_DIRECTORY = 1;

    Toolbar mToolbar;
    AutoWallpaperHelper mHelper;

    /**
     * Stored auto-change settings loaded in setup; the seek bar and source listeners change this
     * same instance and call save on it, and setSourceDir creates a fresh one if it is still null.
     */
    AutoWallpaperDetails details;

    AppCompatSeekBar mSeekBarInterval;

    TextView mTxtIntervalCount;
    TextView mTxtIntervalValue;
    TextView mDirPath;

    LinearLayout mLLChooseFolder;
    SwitchCompat mChBxIsEnabledAuto;
    SwitchCompat mChBxIsEnabledDouble;
    AppCompatCheckBox mChBxAutoWallpaperFavorite;
    AppCompatCheckBox mChBxAutoWallpaperDownloaded;
    AppCompatCheckBox mChBxAutoWallpaperCustom;
    AppCompatCheckBox ch_change_wall_unlock;
    AppCompatCheckBox ch_change_lock;
    AppCompatCheckBox ch_scroll_wall;
    TextView lbl_favorite_folder;
    TextView lbl_downloaded_folder;
    TextView lbl_change_wall_unlock;
    TextView lbl_choose_folder;
    TextView lbl_change_lock;
    TextView lbl_setting_wall;
    TextView lbl_download_fav;
    AppCompatSpinner mSpOrderChangeWallpaper;
    AppCompatSpinner mSpInstall;
    AppCompatSpinner spinner_wallpaper_double;
    TextView lbl_interval;
    TextView lbl_order_change_wallpaper;
    TextView lbl_order_double_wallpaper;
    TextView lbl_ch_double_wallpaper;
    TextView lbl_install;
    TextView pm_min;
    TextView ttGoneDouble;
    TextView ttGoneDoublePRO;
    TextView ttGoneSFav;
    TextView ttGoneSFavPRO;
    TextView mTxtAutoChangeNotWorking;

    LinearLayout llGoneSFav;
    LinearLayout llGoneDouble;
    LinearLayout llViewDouble;
    LinearLayout ll_double_wallpaper;
    AppCompatCheckBox mCh7FonManager;
    AppCompatCheckBox mChWorkManager;
    AppCompatCheckBox mChAlarmManager;

    TextView lbl_service;
    TextView lbl_WorkManager;
    TextView lbl_AlarmManager;
    TextView lbl_7FonManager;
    ImageView mWarningSetting;
    ImageView mWarningSettingNo;
    ImageView mWarningInterval;
    ImageView mWarningIntervalNo;
    ImageView mWarningService;
    ImageView mWarningServiceNo;
    AppCompatSpinner mSpinnerSyncFav;
    LinearLayout lbl_change_on_dis;
    LinearLayout mBoxSettingWall;
    LinearLayout boxSyncFav;
    LinearLayout llInstall;
    View divider1;
    View divider2;
    View dividerD;
    View dividerT;
    View mBoxWarning;
    /**
     * Interval table indexed by seek bar progress, filled by initInterval: positions 0 to 13 are 1
     * to 14 minutes, 14 to 22 are 15 to 55 minutes in steps of 5, 23 to 45 are 1 to 23 hours and
     * 46 to 52 are 1 to 7 days.
     */
    List<Interval> mListInterval = new ArrayList<Interval>();
    /**
     * Folder returned by the chooser during this session; it stays null until onActivityResult
     * delivers one, and the source listener writes it into the details only when it is non-empty.
     */
    String mCustomFolder;
    /**
     * External storage root, shown as the folder path whenever the stored details carry no source
     * folder.
     */
    File mDefaultCustomFolder;
    SpinnerAdapter mChangeAdapter;
    SpinnerAdapter mInstallAdapter;
    SpinnerAdapter mDoubleAdapter;
    SpinnerAdapter mSettingWallAdapter;
    SpinnerAdapter mSyncFavAdapter;

    /**
     * Counts order spinner callbacks so that the first one, which follows the initial
     * setSelection, is not saved.
     */
    int countSpOrder = 0;
    /**
     * Current enabled or disabled color for the spinner backgrounds; setParameters rewrites it
     * each time the master switch state is applied.
     */
    int spinnerColor = 0;

    /**
     * Performs the restart posted by restartAutoWallpapers. It ignores the message code and does
     * nothing while auto change is off; otherwise it stops both foreground services before asking
     * WallTaskService to start again, so the restart begins with neither service running.
     */
    Handler mHandlerRestartAutoWallpapers = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(AutoWallpaperHelper.isEnabled(SettingsAutoWallpaperActivity.this)) {
                Intent intnt = new Intent(SettingsAutoWallpaperActivity.this, ForegroundService.class);
                stopService(intnt);
                Intent intent = new Intent(SettingsAutoWallpaperActivity.this, ForegroundServiceLook.class);
                stopService(intent);
                WallTaskService.startTaskService(SettingsAutoWallpaperActivity.this, true);
            }
        }
    };

    /**
     * Set to true when the wallpaper source is changed through mOnCheckedChangeListener.
     */
    boolean isChangeAutoWallpaperSettings;

    public SettingsAutoWallpaperActivity() {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or unrelated results leave the stored folder untouched. The chosen path is
        // kept in mCustomFolder for later source saves, written into the details by setSourceDir
        // and shown by updateCustomPath.
        if (requestCode == REQUEST_DIRECTORY && resultCode == Activity.RESULT_OK) {
            mCustomFolder = intent.getStringExtra(FileManagerActivity.RESULT_SELECTED_DIR);
            setSourceDir(mCustomFolder);
            updateCustomPath(mCustomFolder);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.primaryDarkTheme));
        }
        // сбрасываем режим синхронизации избранного, если он больше 1
        if(SettingsHelper.getSyncFavMode(Cache.getContext()) > 1){
            SettingsHelper.saveSyncFavMode(Cache.getContext(), Pref.SyncFavMode.NO_DOWNLOAD);
        }

        // The layout must be set before the lookups below, since each findViewById searches it.
        setContentView(R.layout.activity_settings_auto_wallpaper);

        mToolbar = findViewById(R.id.toolbar);

        mSeekBarInterval = findViewById(R.id.interval);
        mTxtIntervalCount = findViewById(R.id.txt_interval_count);
        mTxtIntervalValue = findViewById(R.id.txt_interval_value);

        mLLChooseFolder = findViewById(R.id.choose_folder);
        mDirPath = findViewById(R.id.dirPath);
        mChBxIsEnabledAuto = findViewById(R.id.ch_auto_wallpaper);
        mChBxIsEnabledDouble = findViewById(R.id.ch_double_wallpaper);
        mChBxAutoWallpaperFavorite = findViewById(R.id.ch_auto_wallpaper_favorite);
        mChBxAutoWallpaperDownloaded = findViewById(R.id.ch_auto_wallpaper_downloaded);
        mChBxAutoWallpaperCustom = findViewById(R.id.ch_auto_wallpaper_custom);
        lbl_favorite_folder = findViewById(R.id.lbl_favorite_folder);
        lbl_downloaded_folder = findViewById(R.id.lbl_downloaded_folder);
        lbl_choose_folder = findViewById(R.id.lbl_choose_folder);
        lbl_change_on_dis = findViewById(R.id.lbl_change_on_dis);
        mSpOrderChangeWallpaper = findViewById(R.id.spinner_order_change_wallpapers);
        mSpInstall = findViewById(R.id.spinner_install);
        spinner_wallpaper_double = findViewById(R.id.spinner_wallpaper_double);
        lbl_interval = findViewById(R.id.lbl_interval);
        lbl_order_change_wallpaper = findViewById(R.id.lbl_order_change_wallpaper);
        lbl_order_double_wallpaper = findViewById(R.id.lbl_order_double_wallpaper);
        lbl_ch_double_wallpaper = findViewById(R.id.lbl_ch_double_wallpaper);
        lbl_install = findViewById(R.id.lbl_install);
        pm_min = findViewById(R.id.pm_min);
        ttGoneDouble = findViewById(R.id.ttGoneDouble);
        ttGoneDoublePRO = findViewById(R.id.ttGoneDoublePRO);
        ttGoneSFav = findViewById(R.id.ttGoneSFav);
        ttGoneSFavPRO = findViewById(R.id.ttGoneSFavPRO);
        llGoneSFav = findViewById(R.id.llGoneSFav);
        llGoneDouble = findViewById(R.id.llGoneDouble);
        llViewDouble = findViewById(R.id.llViewDouble);
        ll_double_wallpaper = findViewById(R.id.ll_double_wallpaper);
        llInstall = findViewById(R.id.llInstall);
        divider1 = findViewById(R.id.divider_1);
        divider2 = findViewById(R.id.divider_2);
        dividerD = findViewById(R.id.divider_d);
        dividerT = findViewById(R.id.divider_t);
        ch_change_wall_unlock = findViewById(R.id.ch_change_wall_unlock);
        lbl_change_wall_unlock = findViewById(R.id.lbl_change_wall_unlock);
        ch_scroll_wall = findViewById(R.id.ch_scroll_wall);
        ch_change_lock = findViewById(R.id.ch_change_lock);
        lbl_change_lock = findViewById(R.id.lbl_change_lock);

        mBoxSettingWall = findViewById(R.id.box_setting_wall);
        lbl_setting_wall = findViewById(R.id.lbl_setting_wall);
        lbl_download_fav = findViewById(R.id.lbl_download_fav);
        mTxtAutoChangeNotWorking = findViewById(R.id.txt_autochange_not_working);

        boxSyncFav = findViewById(R.id.box_sync_fav);
        mSpinnerSyncFav = findViewById(R.id.spinner_sync_fav);

        mChWorkManager = findViewById(R.id.ch_WorkManager);
        mChAlarmManager = findViewById(R.id.ch_AlarmManager);
        mCh7FonManager = findViewById(R.id.ch_7FonManager);
        lbl_service = findViewById(R.id.lbl_service);
        lbl_WorkManager = findViewById(R.id.lbl_WorkManager);
        lbl_AlarmManager = findViewById(R.id.lbl_AlarmManager);
        lbl_7FonManager = findViewById(R.id.lbl_7FonManager);

        mWarningSetting = findViewById(R.id.help_setting);
        mWarningSettingNo = findViewById(R.id.WarningSettingNo);
        mWarningInterval = findViewById(R.id.help_interval);
        mWarningIntervalNo = findViewById(R.id.WarningIntervalNo);
        mWarningService = findViewById(R.id.help_service);
        mWarningServiceNo = findViewById(R.id.WarningServiceNo);

        mBoxWarning = findViewById(R.id.not_work);

        View mainLayout = findViewById(R.id.main_layout);
        // задаем ширину для планшетов
        if(DisplayUtils.isTablet(this)) {
            float scale = Cache.getContext().getResources().getDisplayMetrics().density;
            // Fixes the main layout at 600 dp converted to pixels, with 0.5 added so the cast
            // rounds: at density 2.0, 600 * 2.0 + 0.5 = 1200.5, truncated to 1200 px.
            int dpWidthInPx = (int) (600 * scale + 0.5f);
            ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
            params.width = dpWidthInPx;
            mainLayout.setLayoutParams(params);
        }

        // делаем недоступным выбор папок в Android 10
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            mChBxAutoWallpaperCustom.setVisibility(View.GONE);
            mLLChooseFolder.setVisibility(View.GONE);
        }

        // White is only a starting value; setParameters replaces it with the color for the real
        // enabled state.
        spinnerColor = ContextCompat.getColor(this, R.color.white);

        setupToolbar(mToolbar);

        // The table and the bar's range are built first, so that updateUI inside setup can place
        // the bar on the stored position and the seek bar listener can look up entries.
        initInterval();

        setup();
    }

    /**
     * Starts FileManagerActivity for a result; the chosen folder comes back later through
     * onActivityResult, not from this call.
     */
    private void openSelectManualFolder() {
        Intent intentDirectory = new Intent(this, FileManagerActivity.class);
        startActivityForResult(intentDirectory, REQUEST_DIRECTORY);
    }


    /**
     * Loads stored settings, pushes them into the widgets and then wires the listeners. The order
     * matters: setChecked and setProgress calls made before a listener is attached trigger no
     * saves or restarts.
     */
    private void setup() {
        getSupportActionBar().setTitle(getString(R.string.title_settings_auto_wallpaper));

        // The install target row is hidden below Android N except on Xiaomi devices; the
        // double-wallpaper handlers reuse this flag when they show the row again.
        boolean isInstallHidden = Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !SettingsPref.isXiaomi(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(isInstallHidden) {
                llInstall.setVisibility(View.GONE);
            }
        }else{
            // Below Lollipop the whole wallpaper-setting box is hidden instead of just the install
            // row.
            mBoxSettingWall.setVisibility(View.GONE);
        }

        lbl_change_on_dis.setVisibility(View.GONE);

        mDefaultCustomFolder = new File(Environment.getExternalStorageDirectory().getPath());

        mLLChooseFolder.setOnClickListener(v -> openSelectManualFolder());

        mHelper = new AutoWallpaperHelper();
        // These details drive updateUI, and the listeners attached below modify and save this same
        // object.
        details = mHelper.getAutoWallpaperDetails();

        updateUI(details);


        mSettingWallAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.set_wall_list));

        mSeekBarInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // The bar's top position equals the list size, so this guard skips it: there
                // nothing is read or saved and only the restart is scheduled. Example: progress 23
                // gives Interval(1, 1), one hour, saved as position 23, count 1, value 1.
                if(mListInterval.size() > progress){
                    Interval interval = mListInterval.get(progress);
                    updateIntervalUI(interval);
                    details.setPosition(progress);
                    details.setCount(interval.count);
                    details.setValue(interval.value);
                    details.save();
                }
                // The 3000 ms delay lets a drag settle: each move removes the pending restart and
                // posts a new one, so only the last position leads to a restart.
                restartAutoWallpapers(3000);

            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Do nothing

            }
        });

        // Turning on broadcasts ru.pelvaFen.autochange with this package name, then the enabled
        // flag is stored before the task service starts or all tasks and both foreground services
        // are stopped.
        mChBxIsEnabledAuto.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                Intent intent = new Intent("ru.pelvaFen.autochange");
                intent.putExtra("extra_package_name", getApplicationContext().getPackageName());
                sendBroadcast(intent);
            }
            if(isChecked) {
                mBoxWarning.setVisibility(View.VISIBLE);
                ttGoneDoublePRO.setTextColor(ContextCompat.getColor(this, R.color.accentDarkTheme));
                ttGoneSFavPRO.setTextColor(ContextCompat.getColor(this, R.color.accentDarkTheme));

            }else{
                mBoxWarning.setVisibility(View.GONE);
                ttGoneDoublePRO.setTextColor(ContextCompat.getColor(this, R.color.disabled_dark));
                ttGoneSFavPRO.setTextColor(ContextCompat.getColor(this, R.color.disabled_dark));
            }
            // The flag is stored before the services are touched, so a restart posted earlier by
            // another option sees the new state when its handler checks isEnabled.
            AutoWallpaperHelper.enabled(this, isChecked);
            if (isChecked) {
                WallTaskService.startTaskService(this, true);
                setParameters(true);
            } else {
                // Turning off cancels every scheduled task and stops both foreground services at
                // once, without going through the delayed handler.
                WallTaskService.cancelAllTasks(this);
                Intent intnt = new Intent(this, ForegroundService.class);
                stopService(intnt);
                Intent intent = new Intent(this, ForegroundServiceLook.class);
                stopService(intent);
                setParameters(false);
            }
        });

        // The three source checkboxes share one listener that makes them behave as a single
        // choice.
        mChBxAutoWallpaperFavorite.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mChBxAutoWallpaperDownloaded.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mChBxAutoWallpaperCustom.setOnCheckedChangeListener(mOnCheckedChangeListener);

        PrefHelper pref = new PrefHelper(this, Pref.MAIN);
        // The order defaults to RANDOM when nothing is stored.
        int order = pref.getInt(Pref.OrderChangeWallpaper.NAME, Pref.OrderChangeWallpaper.RANDOM);

        mChangeAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.order_change_wallpapers_list));
        mSyncFavAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.place_sync_fav));
        mInstallAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.install_wallpaper));
        mDoubleAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.double_wallpaper));

        mSpOrderChangeWallpaper.setAdapter(mChangeAdapter);
        mSpInstall.setAdapter(mInstallAdapter);
        spinner_wallpaper_double.setAdapter(mDoubleAdapter);

        mInstallAdapter.notifyDataSetChanged();
        mDoubleAdapter.notifyDataSetChanged();
        mSpOrderChangeWallpaper.setSelection(order);

        mSpOrderChangeWallpaper.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // The first callback after the listener is attached only echoes the initial
                // selection, so saving and restarting start from the second callback on.
                countSpOrder++;
                if(countSpOrder > 1) {
                    PrefHelper pref = new PrefHelper(SettingsAutoWallpaperActivity.this, Pref.MAIN);
                    pref.saveInt(Pref.OrderChangeWallpaper.NAME, pos);
                    restartAutoWallpapers(100);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The install target defaults to ALL; its listener saves the index on every callback, the
        // initial one included, and schedules no restart.
        int install = pref.getInt(Pref.InstallAutoWallpaper.NAME, Pref.InstallWallpaper.ALL);
        mSpInstall.setSelection(install);
        mSpInstall.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                PrefHelper pref = new PrefHelper(SettingsAutoWallpaperActivity.this, Pref.MAIN);
                pref.saveInt(Pref.InstallAutoWallpaper.NAME, pos);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        boolean enabled  = AutoWallpaperHelper.isEnabled(this);

        // Applied after the listeners above are attached, so the adapter swaps and setSelection
        // calls inside setParameters run with those listeners in place.
        setParameters(enabled);

        boolean isAutoDouble = SettingsHelper.isAutoDouble(this);
        mChBxIsEnabledDouble.setChecked(isAutoDouble);
        // Showing the double options hides the install target row; turning double off brings the
        // install row back unless isInstallHidden applies.
        mChBxIsEnabledDouble.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                llViewDouble.setVisibility(View.VISIBLE);
                llInstall.setVisibility(View.GONE);
            }else{
                llViewDouble.setVisibility(View.GONE);
                llInstall.setVisibility(isInstallHidden ? View.GONE : View.VISIBLE);
            }
            SettingsHelper.saveAutoDouble(this, isChecked);
            restartAutoWallpapers(100);
        });

        // When all three FonApplication values are 0, the sync-favorites box and the
        // double-wallpaper options are hidden and the PRO teaser rows appear only if
        // ConfigHelper.isShowPRO is true; otherwise the teasers are hidden and either the double
        // options or the install row is shown according to the stored double flag.
        if (FonApplication.AD_SHOW == 0 && FonApplication.AD_STOP == 0 && FonApplication.SUBSCRIBED_STATUS == 0 ) {
            // убираем блок синхронизации избранного
            boxSyncFav.setVisibility(View.GONE);
            // задаем параметры для двойных обоев
            llViewDouble.setVisibility(View.GONE);
            ll_double_wallpaper.setVisibility(View.GONE);
            boolean show_pro = ConfigHelper.isShowPRO();
            if(!show_pro) {
                llGoneDouble.setVisibility(View.GONE);
                dividerD.setVisibility(View.GONE);
                llGoneSFav.setVisibility(View.GONE);
            }else{
                llGoneDouble.setVisibility(View.VISIBLE);
                llGoneSFav.setVisibility(View.VISIBLE);
                // The teaser labels take the accent color while auto change is on, the same colors
                // the master switch listener applies.
                if(enabled) {
                    ttGoneDoublePRO.setTextColor(ContextCompat.getColor(this, R.color.accentDarkTheme));
                    ttGoneSFavPRO.setTextColor(ContextCompat.getColor(this, R.color.accentDarkTheme));
                }else{
                    ttGoneDoublePRO.setTextColor(ContextCompat.getColor(this, R.color.disabled_dark));
                    ttGoneSFavPRO.setTextColor(ContextCompat.getColor(this, R.color.disabled_dark));
                }
            }
        }else{
            llGoneDouble.setVisibility(View.GONE);
            llGoneSFav.setVisibility(View.GONE);
            if(isAutoDouble){
                llViewDouble.setVisibility(View.VISIBLE);
                llInstall.setVisibility(View.GONE);
            }else{
                llViewDouble.setVisibility(View.GONE);
                llInstall.setVisibility(isInstallHidden ? View.GONE : View.VISIBLE);
            }
        }

        llGoneDouble.setOnClickListener(view -> IntentUtils.openAppInMarket(this, ConfigHelper.getPro(), false));
        llGoneSFav.setOnClickListener(view -> IntentUtils.openAppInMarket(this, ConfigHelper.getPro(), false));

        // Double mode defaults to index 0; each callback, the initial one included, saves the
        // index and schedules a restart.
        int doubleWallpaper = pref.getInt(Pref.DoubleAutoWallpaper.NAME, 0);
        spinner_wallpaper_double.setSelection(doubleWallpaper);
        spinner_wallpaper_double.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                PrefHelper pref = new PrefHelper(SettingsAutoWallpaperActivity.this, Pref.MAIN);
                pref.saveInt(Pref.DoubleAutoWallpaper.NAME, pos);
                restartAutoWallpapers(100);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The three scheduler checkboxes share mChServiceListener, which leaves exactly one of
        // them checked.
        mChWorkManager.setOnCheckedChangeListener(mChServiceListener);
        mChAlarmManager.setOnCheckedChangeListener(mChServiceListener);
        mCh7FonManager.setOnCheckedChangeListener(mChServiceListener);

        ch_scroll_wall.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Checked stores SCROLLED and unchecked stores FIXED.
            int i = isChecked ? Pref.SetWallType.SCROLLED : Pref.SetWallType.FIXED;
            SettingsPref.setSetWallType(this, i);
            restartAutoWallpapers(100);
        });
        ch_change_wall_unlock.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning change-on-unlock on calls colorIsSetLock(false), which disables the interval
            // bar and scheduler choices; unchecking enables them again.
            AutoWallpaperHelper.setUnlockChangeWall(this,isChecked);
            colorIsSetLock(!isChecked);
            restartAutoWallpapers(100);
        });
        // The lock-screen choice is only stored; unlike the neighbouring options it schedules no
        // restart.
        ch_change_lock.setOnCheckedChangeListener((buttonView, isChecked) -> AutoWallpaperHelper.setLockChangeWall(this,isChecked));

        mTxtAutoChangeNotWorking.setTextColor(ContextCompat.getColor(this, R.color.white));

        // The adapter is always attached, but the stored selection and the save listener are
        // applied only when ConfigHelper.isShowAutoChange is true.
        mSpinnerSyncFav.setAdapter(mSyncFavAdapter);
        if(ConfigHelper.isShowAutoChange()) {
            int syncFavMode = SettingsHelper.getSyncFavMode(this);
            mSpinnerSyncFav.setSelection(syncFavMode);
            mSpinnerSyncFav.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {
                    // Compared against the stored mode, so the initial selection callback writes
                    // nothing.
                    if (SettingsHelper.getSyncFavMode(SettingsAutoWallpaperActivity.this) != pos)
                        SettingsHelper.saveSyncFavMode(SettingsAutoWallpaperActivity.this, pos);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

    }

    /**
     * Makes the three source checkboxes act as one choice. Listeners are detached while the other
     * boxes are set, so those setChecked calls do not re-enter this method, and attached again
     * afterwards. The tapped box is forced checked, so tapping a checked box leaves it checked.
     * Source 0 is favorites, 1 downloaded and 2 the custom folder.
     */
    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            mChBxAutoWallpaperFavorite.setOnCheckedChangeListener(null);
            mChBxAutoWallpaperDownloaded.setOnCheckedChangeListener(null);
            mChBxAutoWallpaperCustom.setOnCheckedChangeListener(null);
            int source = 0;
            if (buttonView.getId() == R.id.ch_auto_wallpaper_favorite) {
                mChBxAutoWallpaperFavorite.setChecked(true);
                mChBxAutoWallpaperDownloaded.setChecked(false);
                mChBxAutoWallpaperCustom.setChecked(false);
            } else if (buttonView.getId() == R.id.ch_auto_wallpaper_downloaded) {
                mChBxAutoWallpaperFavorite.setChecked(false);
                mChBxAutoWallpaperDownloaded.setChecked(true);
                mChBxAutoWallpaperCustom.setChecked(false);
                source = 1;
            }  else if (buttonView.getId() == R.id.ch_auto_wallpaper_custom) {
                // The chooser result arrives later in onActivityResult, so the save below uses
                // whatever mCustomFolder already holds and skips the folder when it is empty.
                openSelectManualFolder();
                mChBxAutoWallpaperFavorite.setChecked(false);
                mChBxAutoWallpaperDownloaded.setChecked(false);
                mChBxAutoWallpaperCustom.setChecked(true);
                source = 2;
            }

            mChBxAutoWallpaperFavorite.setOnCheckedChangeListener(mOnCheckedChangeListener);
            mChBxAutoWallpaperDownloaded.setOnCheckedChangeListener(mOnCheckedChangeListener);
            mChBxAutoWallpaperCustom.setOnCheckedChangeListener(mOnCheckedChangeListener);

            if (details == null) {
                details = new AutoWallpaperDetails();
            }
            details.setSource(source);
            if(!TextUtils.isEmpty(mCustomFolder))
                details.setSourceDir(mCustomFolder);
            details.save();
            isChangeAutoWallpaperSettings = true;
            restartAutoWallpapers(100);
        }
    };

    /**
     * Copies stored values into the widgets. It runs in setup before the listeners are attached,
     * so its setChecked and setProgress calls save nothing. A stored source other than 0, 1 or 2
     * leaves the three source boxes as the layout declared them.
     */
    private void updateUI(final AutoWallpaperDetails details) {

        boolean enabled  = AutoWallpaperHelper.isEnabled(this);
        mChBxIsEnabledAuto.setChecked(enabled);
        if(enabled) {
            mBoxWarning.setVisibility(View.VISIBLE);
        }else{
            mBoxWarning.setVisibility(View.GONE);
        }

        boolean isScrollWall = SettingsPref.getSetWallType(this) == Pref.SetWallType.SCROLLED;
        ch_scroll_wall.setChecked(isScrollWall);

        boolean isChangeUnlock = AutoWallpaperHelper.getUnlockChangeWall(this);
        ch_change_wall_unlock.setChecked(isChangeUnlock);

        boolean isChangeLock   = AutoWallpaperHelper.getLockChangeWall(this);
        ch_change_lock.setChecked(isChangeLock);

        if (details.getSource() == 1) {
            mChBxAutoWallpaperDownloaded.setChecked(true);
            mChBxAutoWallpaperFavorite.setChecked(false);
            mChBxAutoWallpaperCustom.setChecked(false);
        } else if (details.getSource() == 0) {
            mChBxAutoWallpaperDownloaded.setChecked(false);
            mChBxAutoWallpaperFavorite.setChecked(true);
            mChBxAutoWallpaperCustom.setChecked(false);
        } else  if(details.getSource() == 2){
            mChBxAutoWallpaperDownloaded.setChecked(false);
            mChBxAutoWallpaperFavorite.setChecked(false);
            mChBxAutoWallpaperCustom.setChecked(true);
        }

        // A stored folder is shown through updateCustomPath; without one, the external storage
        // root is shown.
        if (!TextUtils.isEmpty(details.getSourceDir())) {
            updateCustomPath(details.getSourceDir());
        } else {
            mDirPath.setText(mDefaultCustomFolder.getAbsolutePath());
        }

        // The interval text comes from the stored count and value, while the bar position comes
        // from the stored position; the seek bar listener writes all three together.
        Interval interval = new Interval(details.getCount(), details.getValue());
        updateIntervalUI(interval);
        int positionInterval = details.getPosition();
        mSeekBarInterval.setProgress(positionInterval);

        // Any stored type other than SEVEN or WORK checks the AlarmManager box.
        int typeOfService = AutoWallpaperHelper.getTypeOfService(SettingsAutoWallpaperActivity.this);
        if(typeOfService == Pref.TypeOfService.SEVEN) {
            mCh7FonManager.setChecked(true);
            mChWorkManager.setChecked(false);
            mChAlarmManager.setChecked(false);
        }else {
            if(typeOfService == Pref.TypeOfService.WORK){
                mCh7FonManager.setChecked(false);
                mChWorkManager.setChecked(true);
                mChAlarmManager.setChecked(false);
            }else {
                mCh7FonManager.setChecked(false);
                mChWorkManager.setChecked(false);
                mChAlarmManager.setChecked(true);
            }
        }
    }

    /**
     * Removing pending message 301 before posting a new one means several calls within the delay
     * cause a single restart, timed from the last call. Example: calls at 0 ms and 50 ms with a
     * 100 ms delay restart once, at about 150 ms.
     */
    private void restartAutoWallpapers(int time){
        mHandlerRestartAutoWallpapers.removeMessages(301);
        mHandlerRestartAutoWallpapers.sendEmptyMessageDelayed(301, time);
    }

    /**
     * Writes the count, the unit in its plural form and the expected timing spread into pm_min.
     * The spread depends on the unit and on the stored scheduler type, so the scheduler listener
     * calls this again after a change.
     */
    private void updateIntervalUI(final Interval interval) {

        int value, count;

        // A null interval is shown as 15 minutes, and a zero count is also shown as 15.
        if (interval != null) {
            value = interval.getValue();
            count = interval.getCount();
        } else {
            value = 0;
            count = DEFAULT_COUNT;
        }

        if (count == 0) {
            count = DEFAULT_COUNT;
        }

        mTxtIntervalCount.setText(String.valueOf(count));

        int typeOfService = AutoWallpaperHelper.getTypeOfService(SettingsAutoWallpaperActivity.this);
        String txtIntervalValue = "";
        // Value 0 is minutes, 1 hours and 2 days. Example: Interval(20, 0) under WORK shows 20,
        // the minute plural for 20 and a spread of plus or minus 5 minutes; Interval(10, 0) would
        // show plus or minus 2 minutes.
        if (value == 0) {
            txtIntervalValue = getResources().getQuantityString(R.plurals.interval_minute, count);
            // точность минута
            if(typeOfService == Pref.TypeOfService.SEVEN) {
                pm_min.setText("");
            }else{
                // точность около 5 минут
                if(count >= 15)
                    pm_min.setText( "± 5 "+ getResources().getQuantityString(R.plurals.interval_minute, 5));
                else {
                    // точность около 2 минут
                    if (count > 0)
                        pm_min.setText("± 2 " + getResources().getQuantityString(R.plurals.interval_minute, 2));
                }
            }
        } else if (value == 1) {
            txtIntervalValue = getResources().getQuantityString(R.plurals.interval_hour, count);
            if(typeOfService == Pref.TypeOfService.SEVEN) {
                pm_min.setText("");
            }else{
                // точность 15 минут
                if(typeOfService == Pref.TypeOfService.WORK)
                    pm_min.setText("± 15 "+getResources().getQuantityString(R.plurals.interval_minute, 15));
                else
                    // точность 10 минут
                    pm_min.setText("± 10 "+getResources().getQuantityString(R.plurals.interval_minute, 10));
            }
        } else if (value == 2) {
            txtIntervalValue = getResources().getQuantityString(R.plurals.interval_day, count);
            if(typeOfService == Pref.TypeOfService.SEVEN) {
                pm_min.setText("");
            }else{
                // точность около 20 минут
                pm_min.setText("± 20 "+ getResources().getQuantityString(R.plurals.interval_minute, 20));
            }
        }
        // Any value other than 0, 1 or 2 leaves the unit text empty and pm_min unchanged.
        mTxtIntervalValue.setText(txtIntervalValue);
    }

    /**
     * Rebuilds the table in ascending duration; the second loop starts at 15 because the first
     * stops at 14. The list holds 14 + 9 + 23 + 7 = 53 entries, and setMax receives 53, so the bar
     * runs from 0 to 53.
     */
    private void initInterval() {
        mListInterval.clear();
        int countChange = 15;
        for (int i=1; i < countChange; i++) {
            mListInterval.add(new Interval(i, 0));
        }

        int countChange60 = 60;
        for (int i=countChange; i < countChange60; i=i+5) {
            mListInterval.add(new Interval(i, 0));
        }

        for (int i=1; i < 24; i++) {
            mListInterval.add(new Interval(i, 1));
        }

        for (int i=1; i <= 7; i++) {
            mListInterval.add(new Interval(i, 2));
        }

        mSeekBarInterval.setMax(mListInterval.size());
    }

    /**
     * Empty or null paths leave the label as it is. A path that FHelper.parse returns as a DocFIle
     * is shown through getFormattedFullPath; any other result shows the raw string.
     */
    private void updateCustomPath(String customPath) {
        if (!TextUtils.isEmpty(customPath)) {
            IFile docFolder = FHelper.parse(customPath);
            if(docFolder instanceof DocFIle) {
                String path = ((DocFIle) docFolder).getFormattedFullPath();
                mDirPath.setText(path);
            }else{
                mDirPath.setText(customPath);
            }
        }
    }

    /**
     * Saves only the folder; the source number is set separately by the source checkbox listener.
     */
    public void setSourceDir(final String sourceDir) {
        if (details == null) {
            details = new AutoWallpaperDetails();
        }
        details.setSourceDir(sourceDir);
        details.save();
    }

    /**
     * setLock true enables the scheduler checkboxes and interval bar in white and shows the help
     * icons; false disables them in the disabled color and shows the alternative icons.
     * setParameters calls this last, so its pm_min color overrides the one setParameters has just
     * set.
     */
    private void colorIsSetLock(boolean setLock) {

        int color = ContextCompat.getColor(this, setLock ? R.color.white : R.color.disabled_dark);
        mWarningInterval.setVisibility(setLock ? View.VISIBLE : View.GONE);
        mWarningIntervalNo.setVisibility(setLock ? View.GONE : View.VISIBLE);
        mWarningService.setVisibility(setLock ? View.VISIBLE : View.GONE);
        mWarningServiceNo.setVisibility(setLock ? View.GONE : View.VISIBLE);
        DrawableHelper.setTint(mChAlarmManager, color);
        DrawableHelper.setTint(mChWorkManager, color);
        DrawableHelper.setTint(mCh7FonManager, color);
        lbl_service.setTextColor(color);
        lbl_7FonManager.setTextColor(color);
        lbl_WorkManager.setTextColor(color);
        lbl_AlarmManager.setTextColor(color);
        mChAlarmManager.setEnabled(setLock);
        mChWorkManager.setEnabled(setLock);
        mCh7FonManager.setEnabled(setLock);
        mSeekBarInterval.setEnabled(setLock);

        lbl_interval.setTextColor(color);
        pm_min.setTextColor(color);
        mTxtIntervalCount.setTextColor(color);
        mTxtIntervalValue.setTextColor(color);

    }

    /**
     * Enables or greys out every option depending on whether auto change is on, and records the
     * color in spinnerColor for the spinner backgrounds.
     */
    private void setParameters(boolean enabled){
        int colorRes = enabled ? R.color.white : R.color.disabled_dark;
        int color = ContextCompat.getColor(this, colorRes);
        spinnerColor = color;

        mChBxAutoWallpaperFavorite.setEnabled(enabled);
        mChBxAutoWallpaperDownloaded.setEnabled(enabled);
        mChBxIsEnabledDouble.setEnabled(enabled);
        mChBxAutoWallpaperCustom.setEnabled(enabled);
        mSpOrderChangeWallpaper.setEnabled(enabled);
        mSpInstall.setEnabled(enabled);
        spinner_wallpaper_double.setEnabled(enabled);
        mLLChooseFolder.setEnabled(enabled);
        mSpinnerSyncFav.setEnabled(enabled);
        ch_scroll_wall.setEnabled(enabled);
        ch_change_wall_unlock.setEnabled(enabled);
        ch_change_lock.setEnabled(enabled);


        DrawableHelper.setTint(mChBxAutoWallpaperFavorite, color);
        DrawableHelper.setTint(mChBxAutoWallpaperDownloaded, color);
        DrawableHelper.setTint(mChBxAutoWallpaperCustom, color);
        DrawableHelper.setTint(ch_scroll_wall, color);
        DrawableHelper.setTint(ch_change_wall_unlock, color);
        DrawableHelper.setTint(ch_change_lock, color);


        lbl_favorite_folder.setTextColor(color);
        lbl_downloaded_folder.setTextColor(color);
        lbl_choose_folder.setTextColor(color);
        mDirPath.setTextColor(color);
        lbl_order_change_wallpaper.setTextColor(color);
        lbl_order_double_wallpaper.setTextColor(color);
        lbl_ch_double_wallpaper.setTextColor(color);
        lbl_install.setTextColor(color);
        pm_min.setTextColor(color);
        lbl_setting_wall.setTextColor(color);
        lbl_download_fav.setTextColor(color);
        lbl_change_wall_unlock.setTextColor(color);
        lbl_change_lock.setTextColor(color);

        mWarningSetting.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mWarningSettingNo.setVisibility(enabled ? View.GONE : View.VISIBLE);

        // Each spinner background is tinted with the state color using SRC_ATOP, which keeps the
        // drawable's shape and replaces its color.
        mSpOrderChangeWallpaper.getBackground().setColorFilter(spinnerColor, PorterDuff.Mode.SRC_ATOP);
        mSpInstall.getBackground().setColorFilter(spinnerColor, PorterDuff.Mode.SRC_ATOP);
        spinner_wallpaper_double.getBackground().setColorFilter(spinnerColor, PorterDuff.Mode.SRC_ATOP);
        mSpinnerSyncFav.getBackground().setColorFilter(spinnerColor, PorterDuff.Mode.SRC_ATOP);

        // The spinners get new adapters so item text takes the enabled or disabled color. Setting
        // an adapter puts a spinner back on its first entry and fires onItemSelected, which is why
        // the order spinner counts its callbacks; each then shows its stored choice again.
        mChangeAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.order_change_wallpapers_list), colorRes);
        mInstallAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.install_wallpaper),  colorRes);
        mDoubleAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.double_wallpaper),  colorRes);
        mSyncFavAdapter = new SpinnerAdapter(this, getResources().getStringArray(R.array.place_sync_fav), colorRes);

        mSpOrderChangeWallpaper.setAdapter(mChangeAdapter);
        mSpInstall.setAdapter(mInstallAdapter);
        spinner_wallpaper_double.setAdapter(mDoubleAdapter);
        mSpinnerSyncFav.setAdapter(mSyncFavAdapter);

        mChangeAdapter.notifyDataSetChanged();
        mInstallAdapter.notifyDataSetChanged();
        mDoubleAdapter.notifyDataSetChanged();
        mSyncFavAdapter.notifyDataSetChanged();

        PrefHelper pref = new PrefHelper(this, Pref.MAIN);
        mSpOrderChangeWallpaper.setSelection(pref.getInt(Pref.OrderChangeWallpaper.NAME, Pref.OrderChangeWallpaper.RANDOM));
        mSpInstall.setSelection(pref.getInt(Pref.InstallAutoWallpaper.NAME, Pref.InstallWallpaper.ALL));
        spinner_wallpaper_double.setSelection(pref.getInt(Pref.DoubleAutoWallpaper.NAME, 0));
        mSpinnerSyncFav.setSelection(SettingsHelper.getSyncFavMode(this));

        // Interval and scheduler controls end up enabled only when auto change is on and
        // change-on-unlock is off.
        colorIsSetLock(enabled && !AutoWallpaperHelper.getUnlockChangeWall(this));
    }

    /**
     * Keeps exactly one scheduler checkbox checked, using the same detach and reattach pattern as
     * the source listener, and stores SEVEN, WORK or ALARM through mHelper before the restart.
     */
    private final CompoundButton.OnCheckedChangeListener mChServiceListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            mChWorkManager.setOnCheckedChangeListener(null);
            mChAlarmManager.setOnCheckedChangeListener(null);
            mCh7FonManager.setOnCheckedChangeListener(null);
            if (buttonView.getId() == mCh7FonManager.getId()) {
                mHelper.setTypeOfService(SettingsAutoWallpaperActivity.this, Pref.TypeOfService.SEVEN);
                mCh7FonManager.setChecked(true);
                mChWorkManager.setChecked(false);
                mChAlarmManager.setChecked(false);
            } else if (buttonView.getId() == mChWorkManager.getId()) {
                mHelper.setTypeOfService(SettingsAutoWallpaperActivity.this, Pref.TypeOfService.WORK);
                mChWorkManager.setChecked(true);
                mCh7FonManager.setChecked(false);
                mChAlarmManager.setChecked(false);

            } else if (buttonView.getId() == mChAlarmManager.getId()){
                mHelper.setTypeOfService(SettingsAutoWallpaperActivity.this, Pref.TypeOfService.ALARM);
                mCh7FonManager.setChecked(false);
                mChWorkManager.setChecked(false);
                mChAlarmManager.setChecked(true);
            }

            mChWorkManager.setOnCheckedChangeListener(SettingsAutoWallpaperActivity.this.mChServiceListener);
            mChAlarmManager.setOnCheckedChangeListener(SettingsAutoWallpaperActivity.this.mChServiceListener);
            mCh7FonManager.setOnCheckedChangeListener(SettingsAutoWallpaperActivity.this.mChServiceListener);
            // The timing spread text depends on the scheduler type, so the interval labels are
            // redrawn from the stored details right after the type changes.
            updateIntervalUI(new Interval(details.getCount(), details.getValue()));
            restartAutoWallpapers(100);
        }
    };

    /**
     * Public with a single View parameter, the signature a layout android:onClick attribute needs.
     * The clicked view's resource entry name becomes the fragment tag; for the view with id
     * help_interval the tag is help_interval.
     */
    public void HelpService(View v) {
        String id = getResources().getResourceEntryName(v.getId());
        new HelpDialogFragment().show(getSupportFragmentManager(), id);
    }

}

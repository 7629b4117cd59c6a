/*
 * Bootstraps the process in onCreate: it sets up the ActiveAndroid database, installs an
 * uncaught-exception handler that flags the error and then defers to the previous default, and
 * settles subscription status, paths, settings domain and language. Persisted values come from the
 * main preferences file, where each launch bumps a session counter and an install id is created
 * only if none is stored. It then starts the wallpaper, update, new-app and old-users helpers and
 * registers a favorites job creator. Most results live in public static fields read elsewhere, and
 * getInstance returns null until onCreate assigns the instance.
 */
package ru.pelvaFen;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.evernote.android.job.JobManager;

import java.util.Locale;
import java.util.Timer;

import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.LangHelper;
import ru.pelvaFen.helpers.PathUtils;
import ru.pelvaFen.helpers.RateAppHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.net.responses.Rezerv;
import ru.pelvaFen.ui.helpers.SubsHelper;
import ru.pelvaFen.ui.settings.DomainHelper;
import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.wallpapers.auto.WallTaskService;
import ru.pelvaFen.wallpapers.best.BestWallpaperHelper;
import ru.pelvaFen.wallpapers.bestmonth.BestWallpaperMonthHelper;
import ru.pelvaFen.wallpapers.bestweek.BestWallpaperWeekHelper;
import ru.pelvaFen.wallpapers.evernote.favorite.FavoriteJobCreator;
import ru.pelvaFen.wallpapers.newapp.NewAppHelper;
import ru.pelvaFen.wallpapers.old.OldUsersHelper;
import ru.pelvaFen.wallpapers.update.UpdateHelper;

public class FonApplication extends MultiDexApplication {
    public  static final String LANG_RU = "ru";
    public  static final String LANG_UA = "uk";
    public  static final String LANG_EN = "en";
    public  static final String LANG_DE = "de";
    public  static final String LANG_JA = "ja";
    public  static final String LANG_KO = "ko";
    public  static final String LANG_PL = "pl";
    public  static final String LANG_FR = "fr";
    public  static final String LANG_PT = "pt";
    public  static final String LANG_ZH = "zh";
    public  static final String LANG_IT = "it";
    public  static final String LANG_TR = "tr";
    public  static final String LANG_ES = "es";
    static{
        // Runs once when the class loads, ahead of onCreate, so the vector-drawable setting
        // applies to the whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static int AD_SHOW;

    public static int AD_STOP;




    /**
     * Starts as English; onCreate replaces it with the language LangHelper picks from the system
     * language.
     */
    public static String Lang = LANG_EN;
    /**
     * System language read from the default Locale in onCreate, before changeLang can alter the
     * default.
     */
    public static String mLangDef;

    public static boolean mIsTablet;
    public static int imageQuality;

    /**
     * Launch count read from preferences, incremented and saved back on every onCreate, so the
     * very first launch yields 1.
     */
    public static int mCountSessionApp;

    public static boolean FirstStart;
    public static long TIME_APP_RUNNING;
    public static boolean mNeedRate;

    public static boolean SHOW_ADS; // флаг для рекламы

    // Переменная для хранения ИД выбранного разрешения пользователем
    private static int resolutionId;

    public static String sPathFolder;
    public static String mVersion;

    public static Rezerv mReserv;

    public static String BANNER_CODE_PREVIEW_ADS_ID;
    public static String BANNER_CODE_LIST_ADS_ID;
    /**
     * Captured in onCreate before the custom handler is installed; reading it after the
     * replacement would return mCaughtExceptionHandler itself, and forwarding would call the same
     * handler again.
     */
    private static Thread.UncaughtExceptionHandler mDefaultUEH;
    // по умолчанию стоит значение для что подписки нет "0"
    public static int SUBSCRIBED_STATUS = 0;
    private static FonApplication application;
    private final Locale locale = null;
    private Point displaySize;

    public static Timer timerPreviewYandexBanner;

    /**
     * Install id: generated once, stored under Pref.INSTALL_ID and reloaded from there on later
     * launches.
     */
    public String identificator;
	// Помощник для определения настроечного домена
    public DomainHelper mDomain;
    private User mUser;

    /**
     * Этот класс отслеживает любые исключения, отслеживаемые в коде приложения
     */
    private static final Thread.UncaughtExceptionHandler mCaughtExceptionHandler =
            new Thread.UncaughtExceptionHandler() {
                // The error flag is set before forwarding because the previous default handler may
                // end the process, after which nothing would run.
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    // Установка флага поступления информации об ошибке
                    RateAppHelper.setWasError();

                    // Уведомляет дефолтный обработчик о пропущенной исключительной ситуации
                    mDefaultUEH.uncaughtException(thread, ex);
                }
            };

    public static FonApplication getInstance() {
        return application;
    }


    /**
     * The helpers below are created and started once in onCreate and stay referenced by the
     * application object.
     */
    BestWallpaperHelper mBestWallpaperHelper;
    BestWallpaperWeekHelper mBestWallpaperWeekHelper;
    BestWallpaperMonthHelper mBestWallpaperMonthHelper;
    UpdateHelper mUpdateHelper;
    NewAppHelper mNewAppHelper;
    OldUsersHelper mOldUsersHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("FonApplication", "FonApplication1");

        // Initialized right after super.onCreate so the ActiveAndroid database is set up before
        // the rest of startup.
        ActiveAndroid.initialize(this);

        // логируем запуск приложения
        RateAppHelper.logEvent(RateAppHelper.EVENT_APP_START);

        // переключаем приложение на дневной режим
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Определяем дефолтный обработчик для исключительных ситуаций
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();

        // Меняем дефолтный обработчик на свой кастомный
        Thread.setDefaultUncaughtExceptionHandler(mCaughtExceptionHandler);

        // Получаем версию приложения из манифеста
        try {
            // If the package lookup fails, mVersion stays null and startup carries on after
            // printing the stack trace.
            mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // From here on getInstance returns this object instead of null.
        application = this;


        // для про-версии подписка считается активной
        if(ConfigHelper.isProVersion()) {
            // Pro builds mark the subscription active without any request; other builds keep the
            // initial 0 at this point.
            SUBSCRIBED_STATUS = 1;
        } else {
            // запрос информации о подписке
            SubsHelper.fetchSubscritionPro();
        }


        sPathFolder = PathUtils.getDownloadedPath();

        mDomain = new DomainHelper();
        mDomain.fetch(getApplicationContext());



        // One preferences helper over Pref.MAIN serves the session count, running time, resolution
        // and install id read below.
        PrefHelper mPrefHelper = new PrefHelper(FonApplication.this, Pref.MAIN);

        // increase count app session
        mCountSessionApp = mPrefHelper.getInt(Pref.AdsBanner.APP_SESSION, 0);
        // Read, increment, save: a stored 4 becomes 5 both in memory and in preferences.
        mCountSessionApp++;
        mPrefHelper.saveInt(Pref.AdsBanner.APP_SESSION, mCountSessionApp);


        // get app time running
        TIME_APP_RUNNING = mPrefHelper.getLong(Pref.AdsBanner.APP_TIME_RUNNING, 0);

        // the resolution the user chose in Settings
        resolutionId = mPrefHelper.getInt(Pref.Resolutions.NAME, 0);

        // определяем язык приложения
        mLangDef = Locale.getDefault().getLanguage();
        // LangHelper decides the app language from the system language; changeLang then saves and
        // applies it unless it already matches the current configuration.
        Lang = LangHelper.getLang(this, mLangDef);
        changeLang(Lang);

        // get id app
        identificator = mPrefHelper.getString(Pref.INSTALL_ID, null);
        // isEmpty treats both a missing value (null) and an empty string as absent, so a new id is
        // generated and saved only on such launches.
        if (TextUtils.isEmpty(identificator)) {
            identificator = RequestHelper.getIdentificator(FonApplication.this);

            mPrefHelper.saveString(Pref.INSTALL_ID, identificator);
        }
        mUser = User.init(this);



        // запускаем помощник лучших обоев
        mBestWallpaperHelper = new BestWallpaperHelper(this);
        // Each helper is constructed with the application and started immediately, in the fixed
        // order below.
        mBestWallpaperHelper.start();

        // запускаем помощник лучших обоев недели
        mBestWallpaperWeekHelper = new BestWallpaperWeekHelper(this);
        mBestWallpaperWeekHelper.start();

        // запускаем помощник лучших обоев месяца
        mBestWallpaperMonthHelper = new BestWallpaperMonthHelper(this);
        mBestWallpaperMonthHelper.start();

        // запускаем помощник обновления приложения
        mUpdateHelper = new UpdateHelper(this);
        mUpdateHelper.start();

        // helper for the new app
        mNewAppHelper = new NewAppHelper(this);
        mNewAppHelper.start();

        // helper for old users
        mOldUsersHelper = new OldUsersHelper(this);
        mOldUsersHelper.start();


        WallTaskService.checkNeedTurnWallpaper(this);

        // регистрируем создателя задач для избранного
        JobManager.create(this).addJobCreator(new FavoriteJobCreator());
    }



    /**
     * Holds null until onCreate loads or generates the install id.
     */
    public String getIdentificator() {
        return identificator;
    }

    public User getCurrentUser() {
        return mUser;
    }

    /**
     * Value loaded from preferences in onCreate, default 0.
     */
    public static int getResolutionId() {
        return resolutionId;
    }

    /**
     * Changes only the in-memory value; the stored preference is not written here.
     */
    public static void setResolutionId(int id) {
        resolutionId = id;
    }


    public void setUser(User mUser) {
        this.mUser = mUser;
    }

    public void setIdentificator(String identificator) {
        this.identificator = identificator;
    }

    public void setDisplaySize(Point s) {
        displaySize = s;
    }

    public Point getDisplaySize() {
        return displaySize;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (locale != null) {
            mLangDef = Locale.getDefault().getLanguage();

            Locale.setDefault(locale);

            Configuration nconfig = new Configuration(newConfig);
            nconfig.locale = locale;

            getBaseContext().getResources().updateConfiguration(nconfig, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Skips all work when langNew is empty or already equals the configuration's language: with an
     * English configuration, "en" is neither saved nor applied, while "ru" is saved under
     * Pref.Lang and then applied on API levels above Jelly Bean.
     */
    public void changeLang(String langNew) {
        Configuration config = getBaseContext().getResources().getConfiguration();
        if (!"".equals(langNew) && !config.locale.getLanguage().equals(langNew)) {

            // сохраняем в настройках новый установленный юзером язык
            new PrefHelper(FonApplication.this, Pref.MAIN).saveString(Pref.Lang, langNew);

            Log.v("Lang", "Need change lang new LOCAL" + langNew);

            Locale locale = new Locale(langNew);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)  {
                // Sets the JVM default locale first, so code reading Locale.getDefault sees the
                // new language too.
                Locale.setDefault(locale);
                Resources resources  = getResources();
                Configuration configuration = resources.getConfiguration();
                createConfigurationContext(configuration);
                configuration.setLocale(locale);
                // setLocale changes the configuration read from these resources, and
                // updateConfiguration applies it so later string lookups resolve in the new
                // language.
                resources.updateConfiguration(configuration,resources.getDisplayMetrics());
            }
        }
    }
}

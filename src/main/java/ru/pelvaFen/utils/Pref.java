/*
 * Holds the string keys, store names and int codes used to read and write app preferences. As
 * interface fields, all are implicitly public static final constants. Top-level Strings are mostly
 * keys, and MAIN, the store name used throughout SettingsHelper, sits among them without separate
 * marking. Nested interfaces group a NAME key with the int codes stored under it; for example,
 * QualityWallpaper.NAME holds 0, 1 or 2.
 */
package ru.pelvaFen.utils;

public interface Pref {

    int WallpaperQuality = 64;

    String Lang = "lang";
    String LangPos = "langPos";
    String DisplayWidth = "S";
    String DisplayHeight = "A";
    String DisplayDensity = "H";

    String INSTALL_ID = "install_id";

    String SEARCH_LAST_QUERY = "search_last_query";
    String SEARCH_LAST_COLOR = "search_last_color";

    String SCREEN_HEIGHT_FOR_SEARCH = "new_screen_height_for_search";
    String SCREEN_WIDTH_FOR_SEARCH = "new_screen_width_for_search";

    String SCREEN_HEIGHT = "new_screen_height";
    String SCREEN_WIDTH = "new_screen_width";

    String REAL_SCREEN_HEIGHT = "real_screen_height";
    String REAL_SCREEN_WIDTH = "real_screen_width";

    String MENU_LAST_UPDATED = "menu_last_updated";
    String MENU_LAST_LANG = "menu_last_lang";

    String BTN_DOWNLOADING_POSITION = "btn_downloading_position";


    interface Settings {
        String SPLASH_SCREEN = "splash_screen";
    }

    String PRO = "pro";
    String NOADS = "noads";
    String APP = "app";
    /**
     * SettingsHelper opens every store with MAIN.
     */
    String MAIN = "main";
    String NEW_APP = "new_app";

    interface Ads {
        String NAME = "ads";
    }

    String RATE_APP = "rate_app";

    String FIRST_START = "first_start_app";
    String COUNT_START = "count_start_app";
    String COUNT_DOWN = "count_down";

    String LAST_VERION = "last_version";
    String CURRENT_VERION = "current_version";

    interface AdsBanner {
        String BANNER_CODE_PREVIEW = "banner_code_install";
        String BANNER_CODE_LIST = "banner_code_list";
        String BANNER_STATE_PREVIEW = "banner_state_install";
        String BANNER_STATE_LIST = "banner_state_list";
        String AD_SHOW = "ad_show";
        String AD_STOP = "ad_stop";
        String APP_SESSION = "app_session";
        String APP_TIME_RUNNING = "app_time_running";
    }

    interface User {
        String NAME = "user";
        String EMAIL = "email";
        String AUCH = "auch";
    }

    interface Developer {
        String DEVELOPER_LINK = "developer_link";
    }

    /**
     * SettingsHelper reads SHAKE and SNOTE with a fallback of true, and SIMPLIFIED, VIEWRATE and
     * HRATE with false.
     */
    interface Mode {
        String SIMPLIFIED = "simplified";
        String SHAKE = "shake";
        String VIEWRATE = "viewrate";
        String HRATE = "hrate";
        String SNOTE = "snote";
        String VNOTE = "vnote";
    }

    /**
     * These 0/1/2 codes also serve InstallAutoWallpaper, whose key SettingsHelper reads with ALL
     * as the fallback.
     */
    interface InstallWallpaper {
        String NAME = "install_wallpaper";
        int ALL = 0;
        int HOME = 1;
        int LOCK = 2;
    }

    interface InstallAutoWallpaper {
        String NAME = "install_auto_wall";
    }

    interface DoubleAutoWallpaper {
        String NAME = "double_auto_wallpaper";
    }

    /**
     * QualityPreview below uses its own numbering, where 0 is AUTO rather than a quality level, so
     * codes from the two groups are not interchangeable.
     */
    interface QualityWallpaper {
        String NAME = "quality_wallpaper";
        int LOW = 0;
        int OPTIMAL = 1;
        int HIGH = 2;
    }

    interface QualityPreview {
        String NAME = "quality_preview";
        int AUTO = 0;
        int LOW = 1;
        int NORMAL = 2;
        int HIGH = 3;
    }

    /**
     * SettingsHelper falls back to NO_DOWNLOAD (0) when no sync mode is stored.
     */
    interface SyncFavMode {
        String NAME = "sync_fav";
        int NO_DOWNLOAD = 0;
        int DOWNLOAD = 1;
    }

    /**
     * Location codes start at SD_CARD = 0. The key string must stay exactly as written, or values
     * already stored under it are no longer found.
     */
    interface PlaceDownload {
        String NAME = "place_downloadd";
        int SD_CARD = 0;
        int INTERNAL_STORAGE = 1;
        int EXTERNAL_SD_CARD = 2;
    }

    interface OrderChangeWallpaper {
        String NAME = "order_wallpapers";
        int RANDOM = 0;
        int ORDER = 1;
    }

    interface Subscriptions {
        String NO_ADS_PRO = "no_ads_pro_";
        String PERIOD_CHECKING = "period_checking";
        String LAST_UPDATED = "last_updated";
    }

    interface BestWallpaper {
        String BEST_WALLPAPER_SETTINGS = "best_wallpaper_settings";
        String BEST_WALLPAPER_SETTINGS_WAS_CHANGED_BY_USER = "best_wallpaper_settings_was_changed_by_user";

        String LAST_WALLPAPER_ID = "last_wallpaper_id";

        String BEST_WALLPAPER_DATE_TRY = "best_wallpaper_date_try";
        String BEST_WALLPAPER_COUNT_TRY = "best_wallpaper_count_try";

        //week
        String BEST_WALLPAPER_WEEK_SETTINGS = "best_wallpaper_week_settings";
        String BEST_WALLPAPER_SETTINGS_WEEK_WAS_CHANGED_BY_USER = "best_wallpaper_settings_week_was_changed_by_user";
        /**
         * LAST_WALLPAPER_ID, LAST_WALLPAPER_WEEK_ID and LAST_WALLPAPER_MONTH_ID all hold
         * "last_wallpaper_id", so within one store they address the same entry.
         */
        String LAST_WALLPAPER_WEEK_ID = "last_wallpaper_id";

        //month
        String BEST_WALLPAPER_MONTH_SETTINGS = "best_wallpaper_month_settings";
        String BEST_WALLPAPER_SETTINGS_MONTH_WAS_CHANGED_BY_USER = "best_wallpaper_settings_month_was_changed_by_user";
        String LAST_WALLPAPER_MONTH_ID = "last_wallpaper_id";
    }

    interface AutoWallpaper {
        String AUTO_WALLPAPER_SETTINGS = "auto_wallpaper_settings";
        String LAST_AUTOWALLPAPER_ID = "last_auto_id";
        String LAST_AUTOWALLPAPER_POS = "last_auto_pos";
        String UNLOCK_CHANGE_WALL = "unlock_change_wall";
        String ONLY_WIFI = "only_wifi";
    }

    /**
     * SettingsHelper reads TIMER with a fallback of 3.
     */
    interface SlideShow {
        String TIMER = "slide_show_timer";
    }

    /**
     * SettingsHelper.getResolution uses these positions: 0 and 1 give null, and 2 to 6 give the
     * widths 1024 to 1900 named here.
     */
    interface Resolutions {
        String NAME = "resolutions";

        int YOUR_SCREEN = 0;
        int ALL_SIZE = 1;
        int RES_1024 = 2;
        int RES_1280 = 3;
        int RES_1440 = 4;
        int RES_1600 = 5;
        int RES_1900 = 6;
    }

    /**
     * SettingsHelper reads SCROLLBAR with a fallback of true, and the two version keys below with
     * false.
     */
    String SCROLLBAR = "scrollbar";

    String VERSION_UPDATE = "version_update";
    String VERSION_CLICK_UPDATE = "version_click_update";

    //boolean
    String IS_TRACK_LOG = "is_track_log";

    /**
     * Like the groups above, these pair a NAME key with int codes numbered from 0.
     */
    interface SetWallType {
        String NAME = "set_wall_type";

        int FIXED = 0;
        int SCROLLED = 1;
    }

    interface SetFormatPreviewType {
        String NAME = "set_format_preview_type";

        int VERTICAL = 0;
        int HORIZONTAL = 1;
    }

    interface TypeOfService {
        String NAME = "type_of_service";

        int SEVEN = 0;
        int ALARM = 1;
        int WORK = 2;
    }

    String CUSTOM_PATH_FOLDER = "custom_path_folder";
    String ADD_TO_GALLERY = "add_to_gallery";

    String IS_SHOWED_SUGGESTION_SDCARD = "is_showed_suggestions_sdcard";

    String MAX_SCREENS = "max_screens";
}

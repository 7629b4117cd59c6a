package ru.pelvaFen.wallpapers;

/**
 * Notification channel ids of the background jobs' result notifications. They differ from the
 * IMPORTANCE_NONE channels of the foreground services ("ForegroundService..."), because creating
 * a channel again with an existing id does not raise its importance, so the results would stay
 * hidden.
 */
public final class JobsId {

    /**
     * The system keeps a channel once it is created; changing an id here makes a new channel and
     * leaves the old one in the app's notification settings.
     */
    public static final String BEST_WALL_CHANNEL_ID = "best_wallpaper_day";
    public static final String BEST_WEEK_WALL_CHANNEL_ID = "best_wallpaper_week";
    public static final String BEST_MONTH_WALL_CHANNEL_ID = "best_wallpaper_month";
    public static final String NEW_APP_CHANNEL_ID = "new_app";
    public static final String OLD_USERS_CHANNEL_ID = "old_users_app";
    public static final String UPDATE_APP_CHANNEL_ID = "update_app";

    /**
     * Holds constants only; never instantiated.
     */
    private JobsId() {
    }
}

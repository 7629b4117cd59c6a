/*
 * Keeps the best-wallpaper preferences in `Pref.MAIN`: the enabled flag, a changed-by-user flag
 * and the last notified id. It also starts or cancels the daily alarm through its own
 * `BestWallpaperAlarmReceiver` instance, so `start` and `cancel` act on the receiver built in the
 * constructor.
 */
package ru.pelvaFen.wallpapers.best;

import android.content.Context;

import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.utils.Pref;

public class BestWallpaperHelper {

	Context context;
	BestWallpaperAlarmReceiver mAlarmReceiver;

	public BestWallpaperHelper(Context context)
	{
		this.context = context;
		mAlarmReceiver = new BestWallpaperAlarmReceiver();
	}

	public boolean isEnabled(Context context)
	{
		PrefHelper mPrefHelper = new PrefHelper(context, Pref.MAIN);
		// With no stored choice, the config default decides.
		return mPrefHelper.getBoolean(Pref.BestWallpaper.BEST_WALLPAPER_SETTINGS, ConfigHelper.isDefaultBestDayWallpaper() );
	}

	public boolean isChangedByUser(Context context)
	{
		PrefHelper mPrefHelper = new PrefHelper(context, Pref.MAIN);
		return mPrefHelper.getBoolean(Pref.BestWallpaper.BEST_WALLPAPER_SETTINGS_WAS_CHANGED_BY_USER, false );
	}

	public void setChangedByUser(Context context, boolean value)
	{
		PrefHelper mPrefHelper = new PrefHelper(context, Pref.MAIN);
		mPrefHelper.saveBoolean(Pref.BestWallpaper.BEST_WALLPAPER_SETTINGS_WAS_CHANGED_BY_USER, value );
	}

	public boolean isLastID(Context context, String ID)
	{
		PrefHelper mPrefHelper = new PrefHelper(context, Pref.MAIN);
		// `ID` must be non-null, since `equals` is called on it. With no id stored yet, any
		// non-empty `ID` returns false.
		String lastID = mPrefHelper.getString("BestLastID", "");
		return ID.equals(lastID);
	}

	public void setLastID(Context context, String ID)
	{
		PrefHelper mPrefHelper = new PrefHelper(context, Pref.MAIN);
		mPrefHelper.saveString("BestLastID", ID);
	}

	public void enabled(Context context, boolean enabled)
	{
		PrefHelper mPrefHelper = new PrefHelper(context, Pref.MAIN);
		mPrefHelper.saveBoolean(Pref.BestWallpaper.BEST_WALLPAPER_SETTINGS, enabled);
	}

	// start alarm
	public void start()
	{
		if(ConfigHelper.isEnableBestDayWallpaper())
		{
			// Cancelling first clears the stored last fire day, so `setAlarm` finds no stored day
			// and always schedules a fresh alarm instead of keeping an old one.
			mAlarmReceiver.cancelAlarm(context);
			mAlarmReceiver.setAlarm(context);
		}
		else
		{
			mAlarmReceiver.cancelAlarm(context);
		}
	}

	// cancel alarm
	public void cancel()
	{
		mAlarmReceiver.cancelAlarm(context);
	}
}

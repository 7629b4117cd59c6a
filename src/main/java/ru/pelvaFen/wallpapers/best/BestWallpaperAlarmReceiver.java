package ru.pelvaFen.wallpapers.best;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.utils.Pref;

/**
 * When the alarm fires, this WakefulBroadcastReceiver starts {@code ForegroundService}
 * if the best wallpaper of the day is enabled.
 */
public class BestWallpaperAlarmReceiver extends WakefulBroadcastReceiver
{
	public static final String TAG = "BestWallpaper";
	// The pending intent that is triggered when the alarm fires.
	private PendingIntent alarmIntent;

	private AlarmManager alarmMgr;
	public static final int REQUEST_ID = 203;
	final public static int REQUEST_BEST_WALLPAPER_AGAIN_ID = 204;

	final public static String PREF_SET_LAST_BEST_DAY = "set_last_best_day";
	final public static String PREF_SET_TIME_FIRE_BEST_DAY = "set_time_fire_best_day";

	final public static int MIN_HOUR = 18;
	final public static int MAX_HOUR = 20;

	/**
	 * One day in milliseconds, used as the repeat interval: 1000 * 60 * 60 * 24 = 86,400,000.
	 */
	final public static int DAY = 86400000; // 1000 * 60 * 60 * 24

	@Override
	public void onReceive(Context context, Intent intent)
	{

		BestWallpaperHelper helper = new BestWallpaperHelper(context);
		// only if system enabled
		boolean isEnable = helper.isEnabled(context);
		if (!isEnable) return;

		// Only starts the service; the download work is done elsewhere.
		ForegroundService.startService(context);
	}




	/**
	 * Sets a repeating alarm that runs once a day at a random time in the evening
	 * (starting from 18:00). When the alarm fires, the app broadcasts an Intent
	 * to this WakefulBroadcastReceiver.
	 * @param context
	 */
	public void setAlarm(Context context) {

		try {

		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, BestWallpaperAlarmReceiver.class);
		alarmIntent = PendingIntent.getBroadcast(context, REQUEST_ID, intent
			, Build.VERSION.SDK_INT>=Build.VERSION_CODES.M
				? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
				: PendingIntent.FLAG_UPDATE_CURRENT
		);


		Calendar firingCal = Calendar.getInstance();
		firingCal.setTimeInMillis(System.currentTimeMillis());

			Random rand = new Random();

			// MAX_HOUR - MIN_HOUR + 1 = 3, so hour is 18, 19 or 20.
			int hour = MIN_HOUR + rand.nextInt(MAX_HOUR - MIN_HOUR + 1);

			// min1 is 30..58, min2 is 1..59; min2 is used only when hour is 19.
			int min1 = 30 + rand.nextInt(29);
			int min2 = 1 + rand.nextInt(59);

			int randMin = hour == MAX_HOUR-1 ? min2 : min1;

			// minute is below randMin, so it is at most 58 when hour is 19 and at most 57
			// otherwise.
			int minute = new Random().nextInt(randMin);
			// Gives 1..58 seconds.
			int second = 01 + new Random().nextInt(59-1);

			firingCal.set(Calendar.HOUR_OF_DAY, hour); 						// At the hour you want to fire
			firingCal.set(Calendar.MINUTE, minute); 						// Particular minute
			firingCal.set(Calendar.SECOND, second); 						// particular second

			// верхняя граница времени запуска 20:29:59
			Calendar MAXFiringCal = Calendar.getInstance();
			MAXFiringCal.setTimeInMillis(System.currentTimeMillis());
			MAXFiringCal.set(Calendar.HOUR_OF_DAY, MAX_HOUR); 					// At the hour you want to fire
			MAXFiringCal.set(Calendar.MINUTE, 29);										// Particular minute
			MAXFiringCal.set(Calendar.SECOND, 59); 										// particular second

			PrefHelper mPref = new PrefHelper(FonApplication.getInstance(), Pref.MAIN);
			String last = mPref.getString(PREF_SET_LAST_BEST_DAY, "");

			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE yyyy/MM/dd HH:mm:ss");
			SimpleDateFormat dateFormatDay = new SimpleDateFormat("dd.MM.yyyy");

			// With no saved day, the year is set to 1, so the last fire counts as long past and a
			// new alarm is scheduled.
			Calendar lastFireCal = Calendar.getInstance();
			try
			{

				if (!TextUtils.isEmpty(last))
				{

					Date dateLast = dateFormatDay.parse(last);
					lastFireCal.setTimeInMillis(dateLast.getTime());
					lastFireCal.set(Calendar.HOUR, 23); // часы
					lastFireCal.set(Calendar.MINUTE, 59); // минуты
					lastFireCal.set(Calendar.SECOND, 59); // секунды

				} else
				{
					lastFireCal.set(Calendar.YEAR, 1);
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}

			// последний запуск не сегодня
			boolean lastFireDayPassed = System.currentTimeMillis() >= lastFireCal.getTimeInMillis();

			if(lastFireDayPassed)
			{
				// если уже поздно, значит переносим на завтра
				if(System.currentTimeMillis() > firingCal.getTimeInMillis())
				{
					firingCal.add(Calendar.DATE, 1);
				}
			}

			if (lastFireDayPassed)
			{
				// Saves the scheduled day, so repeated setAlarm calls on the same day keep the
				// existing alarm instead of rescheduling.
				mPref.saveString(PREF_SET_LAST_BEST_DAY, dateFormatDay.format(firingCal.getTimeInMillis()) );
				mPref.saveString(PREF_SET_TIME_FIRE_BEST_DAY, dateFormat.format(firingCal.getTimeInMillis()) );

				// RTC_WAKEUP wakes the device; after this the alarm repeats every DAY from the
				// first firing time.
				alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, firingCal.getTimeInMillis(), DAY, alarmIntent);
			}

			// Enable {@code BestWallpaperBootReceiver} to automatically restart the alarm when the
			// device is rebooted.
			ComponentName receiver = new ComponentName(context, BestWallpaperBootReceiver.class);
			PackageManager pm = context.getPackageManager();

			pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		} catch (IllegalStateException ise){

		}
	}

	/**
	 * Clears the saved schedule, so the next setAlarm always books a new time.
	 */
	public void cancelAlarm(Context context)
	{

		PrefHelper mPref = new PrefHelper(FonApplication.getInstance(), Pref.MAIN);

		mPref.saveString(PREF_SET_LAST_BEST_DAY, null );
		mPref.saveString(PREF_SET_TIME_FIRE_BEST_DAY, null );
		// If the alarm has been set, cancel it.
		if (alarmMgr != null) {
			alarmMgr.cancel(alarmIntent);
		}
		else
		{
			// A new receiver instance has no AlarmManager reference, so the PendingIntent is
			// rebuilt with the same request code and intent to match and cancel the stored alarm.
			alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Intent intent = new Intent(context, BestWallpaperAlarmReceiver.class);
			alarmIntent = PendingIntent.getBroadcast(context, REQUEST_ID, intent,
				Build.VERSION.SDK_INT>=Build.VERSION_CODES.M
					? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
					: PendingIntent.FLAG_UPDATE_CURRENT
			);

			alarmMgr.cancel(alarmIntent);
		}

		// Disable {@code BestWallpaperBootReceiver} so that it doesn't automatically restart the
		// alarm when the device is rebooted.
		ComponentName receiver = new ComponentName(context, BestWallpaperBootReceiver.class);
		PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(receiver,
			PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			PackageManager.DONT_KILL_APP);
	}
}

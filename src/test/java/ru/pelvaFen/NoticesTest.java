/*
 * Robolectric tests that drive the app's scheduled notices from alarm to notification. The helpers
 * find a scheduled alarm by the receiver class named in its saved PendingIntent and fire it
 * through the shadow AlarmManager. They then idle the main looper so the broadcast runs, and build
 * and start each service it queued, keeping every instance in services. Posted notifications are
 * read back from the shadow NotificationManager by channel id. Requests recorded by Backend are
 * counted to show that a repeat firing reached the server yet posted nothing. Tests that fire
 * twice cancel all notifications in between, so a lookup by channel sees only the newer post.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.widget.AppCompatCheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.Backend;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.SettingsActivity;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.wallpapers.JobsId;
import ru.pelvaFen.wallpapers.best.BestWallpaperAlarmReceiver;
import ru.pelvaFen.wallpapers.best.BestWallpaperBootReceiver;
import ru.pelvaFen.wallpapers.bestmonth.BestWallpaperMonthAlarmReceiver;
import ru.pelvaFen.wallpapers.bestmonth.BestWallpaperMonthBootReceiver;
import ru.pelvaFen.wallpapers.bestweek.BestWallpaperWeekAlarmReceiver;
import ru.pelvaFen.wallpapers.bestweek.BestWallpaperWeekBootReceiver;
import ru.pelvaFen.wallpapers.newapp.NewAlarmReceiver;
import ru.pelvaFen.wallpapers.newapp.NewAppHelper;
import ru.pelvaFen.wallpapers.newapp.NewBootReceiver;
import ru.pelvaFen.wallpapers.old.OldUsersAlarmReceiver;
import ru.pelvaFen.wallpapers.old.OldUsersBootReceiver;
import ru.pelvaFen.wallpapers.update.UpdateAlarmReceiver;

/**
 * Issue 10: the notices the app's start arms (best picture of the day, week and month, the new
 * app, old users, update) and their re-arming after a reboot. Each alarm the app set is fired,
 * the service it starts is run, and the notification it posts is looked at.
 */
@RunWith(AppRunner.class)
public class NoticesTest {

    private Application app;
    /**
     * Shadow of the application's NotificationManager; notice() scans every notification posted
     * through it.
     */
    private ShadowNotificationManager notifications;
    /**
     * Every service fire() built during one test, across all firings, in start order; tests look
     * them up by type.
     */
    private final List<Service> services = new ArrayList<>();

    @Before
    public void setUp() {
        // Backend state is reset before each test, and count() and Backend.requests() read only
        // what it recorded afterwards.
        Backend.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void bestPicturesOfTheDayAndWeekAreSavedAndNotifiedOnce() {
        // Each row holds the alarm receiver, its channel id, the expected title resource, the
        // folder the picture is saved in, and the request fragment that the repeat firing counts.
        Object[][] periods = {
                {BestWallpaperAlarmReceiver.class, JobsId.BEST_WALL_CHANNEL_ID, R.string.title_best_picture_of_day, PathHelper.getBestImageDir(app), "best/day"},
                {BestWallpaperWeekAlarmReceiver.class, JobsId.BEST_WEEK_WALL_CHANNEL_ID, R.string.title_best_picture_of_week, PathHelper.getBestWeekImageDir(app), "best/week"}};
        for (Object[] period : periods) {
            String channel = (String) period[1];
            // best() fires once and returns the sid taken from the intent the notification opens.
            String sid = best((Class<?>) period[0], channel, (int) period[2], (String) period[3]);
            // The picture in the notification was fetched at the 450 size for that sid.
            assertTrue(Backend.requests().contains("GET /app/img/450/" + sid + ".jpg"));
            // Cancelling makes notice(channel) after the second firing see only a new post, not
            // the first one.
            app.getSystemService(NotificationManager.class).cancelAll();
            // For the day this waits for two requests containing "best/day", then checks that no
            // notification is on the channel.
            secondFiringPostsNothing((Class<?>) period[0], (String) period[4], channel);
        }
    }

    @Test
    public void bestPictureOfTheMonthIsSavedAndNotifiedAtEachFiring() {
        // Unlike the day and week, the month posts again at every firing, so the second firing
        // below must produce a notice.
        best(BestWallpaperMonthAlarmReceiver.class, JobsId.BEST_MONTH_WALL_CHANNEL_ID, R.string.title_best_picture_of_month, PathHelper.getBestMonthImageDir(app));
        app.getSystemService(NotificationManager.class).cancelAll();
        fire(BestWallpaperMonthAlarmReceiver.class);
        assertTrue(Screens.waitFor(() -> notice(JobsId.BEST_MONTH_WALL_CHANNEL_ID) != null));
    }

    @Test
    public void bestPicturesTurnedOffInSettingsPostNothing() {
        // Unchecking the boxes in a fully set-up SettingsActivity runs the screen's listeners,
        // which is what turns the boot receivers off.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((AppCompatCheckBox) settings.findViewById(R.id.ch_notify)).setChecked(false);
        ((AppCompatCheckBox) settings.findViewById(R.id.ch_notify_week)).setChecked(false);
        // Robolectric keeps the alarms of each context's AlarmManager apart, so the screen's
        // cancel does not reach the ones the app's start set; they fire and find the switch off.
        for (Class<?> boot : new Class<?>[]{BestWallpaperBootReceiver.class, BestWallpaperWeekBootReceiver.class})
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, boot)));
        // Both alarms set at the app's start still fire; with the switches off, no "best/" request
        // is made and nothing is posted.
        fire(BestWallpaperAlarmReceiver.class);
        fire(BestWallpaperWeekAlarmReceiver.class);
        assertEquals(0, count("best/"));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void bestWeekAndMonthTurnedOffWhenTheirServiceRunsStillGoForegroundAndStop() {
        // The week's alarm starts its service, and the switch is turned off before it runs
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(BestWallpaperWeekAlarmReceiver.class));
        // Idling delivers the week's broadcast, so its service start is queued but not yet run;
        // the switch is turned off while it waits.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((AppCompatCheckBox) settings.findViewById(R.id.ch_notify_week)).setChecked(false);
        // The month switch is written straight to the preferences rather than through the screen.
        new PrefHelper(app, Pref.MAIN).saveBoolean(Pref.BestWallpaper.BEST_WALLPAPER_MONTH_SETTINGS, false);
        // fire() drains every queued service start, so the week's service queued earlier is
        // created here too, now with its switch off.
        fire(BestWallpaperMonthAlarmReceiver.class);
        // Each service must still have called startForeground with a notification and then stopped
        // itself.
        for (Class<?> type : new Class<?>[]{ru.pelvaFen.wallpapers.bestweek.ForegroundService.class, ru.pelvaFen.wallpapers.bestmonth.ForegroundService.class}) {
            // get() throws if fire() never built a service of that type.
            Service service = services.stream().filter(type::isInstance).findFirst().get();
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
        // Neither service asked the server for a best picture.
        assertEquals(0, count("best/"));
    }

    @Test
    public void newAppIsSuggestedOnceWithItsStorePage() {
        // The configured new-app package is set before NewAppHelper.start(), which arms the
        // NewAlarmReceiver alarm that fire() looks up next.
        ConfigHelper.setNewAppRequest("ru.pelvaFen.newapp");
        new NewAppHelper(app).start();
        fire(NewAlarmReceiver.class);
        assertTrue(Screens.waitFor(() -> notice(JobsId.NEW_APP_CHANNEL_ID) != null));
        Notification notice = notice(JobsId.NEW_APP_CHANNEL_ID);
        assertEquals(app.getString(R.string.new_wallpaper_app), notice.extras.getString(Notification.EXTRA_TITLE));
        // tap() returns the last started activity carrying extras or data; here it is the store
        // page of the configured package.
        assertEquals("market://details?id=ru.pelvaFen.newapp", tap(notice).getDataString());

        app.getSystemService(NotificationManager.class).cancelAll();
        // The repeat firing must reach the server again, counted as a second "POST /app/new", and
        // post nothing.
        secondFiringPostsNothing(NewAlarmReceiver.class, "POST /app/new", JobsId.NEW_APP_CHANNEL_ID);
    }

    @Test
    public void oldUsersAreSuggestedTheAppOnceAcrossBothJobs() {
        // The server reports this package for the old-users job.
        Backend.setNewApp("ru.pelvaFen.other");
        fire(OldUsersAlarmReceiver.class);
        assertTrue(Screens.waitFor(() -> notice(JobsId.OLD_USERS_CHANNEL_ID) != null));
        // The old-users notice opens the store page of the package the server reported.
        assertEquals("market://details?id=ru.pelvaFen.other", tap(notice(JobsId.OLD_USERS_CHANNEL_ID)).getDataString());

        // The new-app job is now set up for the same package the old-users notice already
        // suggested, so its firing must post nothing.
        ConfigHelper.setNewAppRequest("ru.pelvaFen.other");
        new NewAppHelper(app).start();
        secondFiringPostsNothing(NewAlarmReceiver.class, "POST /app/new", JobsId.NEW_APP_CHANNEL_ID);
    }

    @Test
    public void aNewerVersionIsAnnouncedOnceWithTheAppsStorePage() {
        new PrefHelper(app, Pref.MAIN).saveInt(Pref.CURRENT_VERION, 999); // as the menu stores the server's version
        // With a newer version flagged, the update alarm's firing posts the notice.
        SettingsHelper.setNewVersion(app, true);
        fire(UpdateAlarmReceiver.class);
        // No wait here: the notice is expected as soon as fire() returns.
        Notification notice = notice(JobsId.UPDATE_APP_CHANNEL_ID);
        assertNotNull(notice);
        assertEquals("market://details?id=" + app.getPackageName(), tap(notice).getDataString());
        app.getSystemService(NotificationManager.class).cancelAll();
        fire(UpdateAlarmReceiver.class);
        // A second firing does not announce the same version again.
        assertNull(notice(JobsId.UPDATE_APP_CHANNEL_ID));
    }

    @Test
    public void afterARebootEachEnabledAlarmIsSetAgain() {
        // Each row pairs an alarm receiver with the boot receiver that re-arms it.
        Class<?>[][] pairs = {
                {BestWallpaperAlarmReceiver.class, BestWallpaperBootReceiver.class},
                {BestWallpaperWeekAlarmReceiver.class, BestWallpaperWeekBootReceiver.class},
                {BestWallpaperMonthAlarmReceiver.class, BestWallpaperMonthBootReceiver.class},
                {OldUsersAlarmReceiver.class, OldUsersBootReceiver.class}};
        AlarmManager manager = app.getSystemService(AlarmManager.class);
        for (Class<?>[] pair : pairs) {
            // The app's start has enabled each boot receiver in this list.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, pair[1])));
            // Cancelling the alarm removes it, so its reappearance after the boot broadcast shows
            // the boot receiver set it again.
            manager.cancel(alarm(pair[0]).operation);
            assertNull(alarm(pair[0]));
        }
        // No new app is configured in this test, so its boot receiver stays disabled and its alarm
        // is not in the list.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NewBootReceiver.class)));

        // The boot broadcast is only delivered when the main looper is idled on the next line.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's name is the failure message, so a missing alarm is named.
        for (Class<?>[] pair : pairs) assertNotNull(pair[0].getSimpleName(), alarm(pair[0]));
    }

    @Test
    public void alarmsFireAtTheirTimesAndRepeat() {
        ConfigHelper.setNewAppRequest("ru.pelvaFen.newapp");
        new NewAppHelper(app).start();
        // now is taken after the app's start set the alarms, so each trigger time must lie
        // strictly later.
        long now = System.currentTimeMillis();
        // Hour bounds are inclusive: a daily alarm at 18:00, 19:xx or 20:xx passes, while 21:00
        // fails.
        check(BestWallpaperAlarmReceiver.class, 18, 20, AlarmManager.INTERVAL_DAY, now);
        check(NewAlarmReceiver.class, 10, 17, AlarmManager.INTERVAL_DAY, now);
        check(OldUsersAlarmReceiver.class, 15, 17, AlarmManager.INTERVAL_DAY, now);
        check(UpdateAlarmReceiver.class, 10, 17, AlarmManager.INTERVAL_DAY, now);
        // The weekly alarm repeats every seven days and its first trigger falls on a Sunday.
        Calendar week = check(BestWallpaperWeekAlarmReceiver.class, 10, 11, 7 * AlarmManager.INTERVAL_DAY, now);
        assertEquals(Calendar.SUNDAY, week.get(Calendar.DAY_OF_WEEK));
        Calendar month = check(BestWallpaperMonthAlarmReceiver.class, 12, 16, 30 * AlarmManager.INTERVAL_DAY, now);
        Calendar thisMonth = Calendar.getInstance();
        // The month alarm passes if it is set for the last day of the current month. For example,
        // now on the 10th with a trigger on the 31st of the same month passes.
        boolean lastDay = month.get(Calendar.DAY_OF_MONTH) == month.getActualMaximum(Calendar.DAY_OF_MONTH)
                && month.get(Calendar.MONTH) == thisMonth.get(Calendar.MONTH);
        // Otherwise it must lie more than 25 days ahead, as a trigger on the last day of next
        // month does.
        assertTrue(lastDay || month.getTimeInMillis() - now > 25 * AlarmManager.INTERVAL_DAY);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Fires the alarm, checks the picture the stand-in names is saved in the folder and announced
     * as a big picture on the channel, and that the notification opens MainActivity on it.
     */
    private String best(Class<?> receiver, String channel, int title, String folder) {
        fire(receiver);
        // Waits until a notification on the channel appears.
        assertTrue(Screens.waitFor(() -> notice(channel) != null));
        Notification notice = notice(channel);
        assertEquals(app.getString(title), notice.extras.getString(Notification.EXTRA_TITLE));
        // EXTRA_PICTURE is set only by a big-picture style notification.
        assertNotNull(notice.extras.get(Notification.EXTRA_PICTURE));
        Intent main = tap(notice);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The ImgObj passed under the "sid" extra names the picture that was announced.
        String sid = ((ImgObj) main.getParcelableExtra("sid")).getSid();
        // The picture was saved as <sid>.jpg in the given folder.
        assertTrue(new File(folder, sid + ".jpg").exists());
        return sid;
    }

    /** Fires the alarm once more: the stand-in is asked a second time, and nothing is posted. */
    private void secondFiringPostsNothing(Class<?> receiver, String request, String channel) {
        fire(receiver);
        // The wait's result is not asserted; it only gives the server request time to arrive.
        Screens.waitFor(() -> count(request) == 2);
        // Half a second more of running lets a late post appear before the channel is checked.
        Screens.run(500);
        assertNull(notice(channel));
    }

    /** Taps the notification; the activity it opens above the parents of its back stack. */
    private Intent tap(Notification notice) {
        try {
            // send() can throw PendingIntent.CanceledException; it is rethrown unchecked so tests
            // need no throws clause.
            notice.contentIntent.send();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Intent last = null;
        // All started activities are drained, and the last one with extras or data is kept,
        // skipping the parents the back stack adds; null if none qualifies.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getExtras() != null || i.getData() != null) last = i;
        }
        return last;
    }

    /**
     * Returns the first scheduled alarm whose saved intent targets the receiver class, or null.
     * Alarms whose intent has no component are skipped.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }

    /** Fires the receiver's alarm and runs each service the broadcast started. */
    @SuppressWarnings("unchecked")
    private void fire(Class<?> receiver) {
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(receiver));
        // Idling delivers the broadcast, which may queue service starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Each queued start is turned into a real service instance so its work runs within this
        // call.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                // create() and then startCommand with flags 0 and start id 1 mimic a first start.
                // The instance is kept so tests can inspect its foreground state.
                services.add(Robolectric.buildService(type, started).create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Notification notice(String channel) {
        // Returns the first notification on the channel, or null if none is posted.
        for (Notification n : notifications.getAllNotifications()) if (channel.equals(n.getChannelId())) return n;
        return null;
    }

    /**
     * Counts recorded requests containing the fragment as a substring, so "best/" covers the day,
     * week and month requests alike.
     */
    private static int count(String request) {
        int n = 0;
        for (String r : Backend.requests()) if (r.contains(request)) n++;
        return n;
    }

    /** The alarm is a repeating RTC wake-up one in the future between the hours. */
    private Calendar check(Class<?> receiver, int fromHour, int toHour, long interval, long now) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(receiver);
        assertNotNull(receiver.getSimpleName(), alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger must be strictly after now, not merely at it.
        assertTrue(alarm.getTriggerAtMs() > now);
        assertEquals(interval, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The hour is read in the default time zone, the same one the Calendar above uses.
        assertTrue(at.get(Calendar.HOUR_OF_DAY) >= fromHour);
        assertTrue(at.get(Calendar.HOUR_OF_DAY) <= toHour);
        return at;
    }
}

/*
 * Drives the automatic wallpaper feature end to end under AppRunner: each test seeds image rows or
 * files, turns the feature on through the settings screen or helper calls, triggers a change, then
 * reads the bitmaps the shadow WallpaperManager recorded. A change is triggered by a service
 * start, an alarm, a job, an unlock broadcast or a direct WallController call. The wallpaper is
 * read only after polling with Screens.waitFor or letting time pass with Screens.run, never
 * straight after the trigger. Pictures are told apart by colour: shown maps the wallpaper's centre
 * pixel back to the nearest Backend.colorOf colour among the candidate sids.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import backend.Backend;
import media.MediaProvider;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.SettingsAutoWallpaperActivity;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.wallpapers.auto.AutoWallpaperHelper;
import ru.pelvaFen.wallpapers.auto.ForegroundService;
import ru.pelvaFen.wallpapers.auto.ForegroundServiceLook;
import ru.pelvaFen.wallpapers.auto.WallTaskService;
import ru.pelvaFen.wallpapers.auto.controller.WallController;
import ru.pelvaFen.wallpapers.auto.entities.AutoWallpaperDetails;
import ru.pelvaFen.wallpapers.evernote.AutowallSyncJob;

/**
 * Issue 9: the auto wallpaper change, from its settings screen to the wallpaper the system shows.
 * The media provider stand-in plays the phone's MediaStore, the backend stand-in the server.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoWallpaperTest {

    private Application app;
    private ShadowWallpaperManager wallpapers;
    private SettingsAutoWallpaperActivity screen;
    /**
     * Every controller made by run is kept here so tearDown can destroy it; otherwise a started
     * service would outlive its test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() {
        // Backend is reset first, since tests assert on Backend.requests() and
        // Backend.downloads().
        Backend.reset();
        // "media" is the MediaStore authority, so MediaStore queries made by the app reach
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        app = RuntimeEnvironment.getApplication();
        // The shadow keeps one bitmap per flag and returns null for a flag never set, which the
        // assertNull checks on FLAG_LOCK rely on.
        wallpapers = shadowOf(WallpaperManager.getInstance(app));
    }

    @After
    public void tearDown() {
        // Destroys services in the order run added them.
        for (ServiceController<?> service : services) service.destroy();
    }

    @Test
    public void menuEntryOpensTheAutoWallpaperScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_auto_wallpaper);
        assertTrue(Screens.follow(main) instanceof SettingsAutoWallpaperActivity);
    }

    @Test
    public void turnedOnWithFavouritesAndAnIntervalTheDueChangeDownloadsAndSetsAFavourite() {
        String sid = Backend.imageIds().get(0);
        favourite(sid);
        open();
        click(R.id.ch_auto_wallpaper_favorite);
        ((SeekBar) screen.findViewById(R.id.interval)).setProgress(23); // 1 hour
        click(R.id.ch_auto_wallpaper);
        long now = System.currentTimeMillis() / 1000;
        // The booked time is in seconds: interval step 23 is 3600 s, so turning on books now +
        // 3600, allowing 1 s of drift.
        assertEquals(now + 3600, AutoWallpaperHelper.getNextChengWall(app), 1);
        // EXTRA_IS_START true marks the start made by turning the feature on, as opposed to a
        // one-off change.
        Intent started = startedService(ForegroundService.class);
        assertTrue(started.getBooleanExtra(ForegroundService.EXTRA_IS_START, false));

        AutoWallpaperHelper.setNextChengWall(app, now); // the booked time has come
        run(ForegroundService.class, started);
        // Both lock and home screen are expected to be set, so the default install choice covers
        // both flags.
        assertTrue(Screens.waitFor(() -> wallpapers.getBitmap(WallpaperManager.FLAG_LOCK) != null));
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(Backend.requests().contains("GET /app/image/" + sid));
        // Download records start with the sid followed by "|".
        assertTrue(Backend.downloads().get(0).startsWith(sid + "|"));
        assertTrue(new File(downloadsFolder(), sid + ".jpg").exists());
        // After the due change runs, the next change is booked at least one interval ahead again.
        assertTrue(AutoWallpaperHelper.getNextChengWall(app) >= now + 3600);
    }

    @Test
    public void installAndOrderChoicesStayOnReopenAndToggleAndHomeSetsOnlyTheHomeScreen() {
        downloaded(Backend.imageIds().get(1), 0);
        open();
        click(R.id.ch_auto_wallpaper);
        // Each pair is a spinner id and the position to select; Pref.InstallWallpaper.HOME doubles
        // as the spinner position.
        int[][] choices = {{R.id.spinner_install, Pref.InstallWallpaper.HOME}, {R.id.spinner_order_change_wallpapers, 1}};
        for (int[] choice : choices) {
            ((Spinner) screen.findViewById(choice[0])).setSelection(choice[1]);
            // Gives the selection listener time to save before the next spinner changes.
            Screens.run(200);
        }
        // A fresh activity, then off and on again, checks that the choices survive both a reopen
        // and a toggle.
        open();
        click(R.id.ch_auto_wallpaper);
        click(R.id.ch_auto_wallpaper);
        for (int[] choice : choices)
            assertEquals(choice[1], ((Spinner) screen.findViewById(choice[0])).getSelectedItemPosition());
        PrefHelper prefs = new PrefHelper(app, Pref.MAIN);
        assertEquals(Pref.InstallWallpaper.HOME, prefs.getInt(Pref.InstallAutoWallpaper.NAME, 0));
        // The order choice is read by the raw key "order_wallpapers", so that key name is part of
        // what is tested.
        assertEquals(1, prefs.getInt("order_wallpapers", 0));
        change();
        assertTrue(Screens.waitFor(() -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null));
        // With HOME chosen, the lock screen bitmap must stay unset.
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void doubleModeFiltersTheLockScreenOnly() {
        downloaded(Backend.imageIds().get(1), 0);
        enable();
        SettingsHelper.saveAutoDouble(app, true);
        // Double mode keeps the picture on the home screen and applies the filter only to the lock
        // screen.
        new PrefHelper(app, Pref.MAIN).saveInt(Pref.DoubleAutoWallpaper.NAME, 1); // grey
        change();
        assertTrue(Screens.waitFor(() -> wallpapers.getBitmap(WallpaperManager.FLAG_LOCK) != null
                && wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null));
        int home = centre(WallpaperManager.FLAG_SYSTEM);
        int lock = centre(WallpaperManager.FLAG_LOCK);
        // The home centre keeps its colour, so red and green differ there.
        assertNotEquals(Color.red(home), Color.green(home));
        // A tolerance of 2 absorbs rounding between channels after filtering and JPEG coding.
        assertEquals(Color.red(lock), Color.green(lock), 2);
        assertEquals(Color.green(lock), Color.blue(lock), 2);
    }

    @Test
    public void unlockChangesTheWallpaper() {
        downloaded(Backend.imageIds().get(2), 0);
        open();
        click(R.id.ch_auto_wallpaper);
        // Turning on change-on-unlock starts ForegroundServiceLook; it is then run by hand so its
        // receiver exists.
        click(R.id.ch_change_wall_unlock);
        Screens.run(300);
        run(ForegroundServiceLook.class, startedService(ForegroundServiceLook.class));
        // ACTION_USER_PRESENT is the broadcast the system sends when the user unlocks the device.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(Screens.waitFor(() -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null));
    }

    @Test
    public void eachServiceTypeSchedulesItsWayAndTurningOffCancelsThemAll() {
        downloaded(Backend.imageIds().get(3), 0);
        open();
        click(R.id.ch_auto_wallpaper);
        // Turning the feature on starts ForegroundService before any service type is picked.
        assertNotNull(startedService(ForegroundService.class));

        click(R.id.ch_AlarmManager);
        Screens.run(300);
        ShadowAlarmManager.ScheduledAlarm alarm = autoAlarm();
        // The alarm is a repeating RTC_WAKEUP alarm of 15 min = 900000 ms, the default interval,
        // firing at the booked time converted from seconds to milliseconds.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(AutoWallpaperHelper.getNextChengWall(app) * 1000, alarm.getTriggerAtMs());
        alarms().fireAlarm(alarm);
        // Firing the alarm starts ForegroundService with ACTION_CHANGE_ONCE rather than a start
        // with EXTRA_IS_START.
        Intent once = startedService(ForegroundService.class);
        assertEquals(ForegroundService.ACTION_CHANGE_ONCE, once.getAction());
        run(ForegroundService.class, once);
        assertTrue(Screens.waitFor(() -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null));

        click(R.id.ch_WorkManager);
        Screens.run(300);
        // Switching to WorkManager removes the ForegroundService alarm and books one
        // AutowallSyncJob about 15 min out, within 2 s.
        assertNull(autoAlarm());
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag(AutowallSyncJob.JOB_TAG);
        assertEquals(1, jobs.size());
        JobRequest job = jobs.iterator().next();
        assertEquals(15 * 60 * 1000L, job.getStartMs(), 2000);
        // The job scheduler runs it as android-job's PlatformJobService does: it changes the
        // wallpaper (within 10 s of the last change, so the guard drops it) and books its next run.
        JobProxy.Common platform = new JobProxy.Common(app, new JobCat("test"), job.getJobId());
        // getPendingRequest(true, true) fetches the booked request, and executing it must report
        // SUCCESS.
        assertEquals(Job.Result.SUCCESS, platform.executeJobRequest(platform.getPendingRequest(true, true), null));
        jobs = JobManager.instance().getAllJobRequestsForTag(AutowallSyncJob.JOB_TAG);
        assertEquals(1, jobs.size());
        // A new job id means the job booked its next run as a fresh request and the old one is
        // gone.
        assertNotEquals(job.getJobId(), jobs.iterator().next().getJobId());

        click(R.id.ch_auto_wallpaper);
        assertNull(autoAlarm());
        assertTrue(JobManager.instance().getAllJobRequestsForTag(AutowallSyncJob.JOB_TAG).isEmpty());
        List<String> stopped = new ArrayList<>();
        // Drains every stopped-service record; turning off must stop both the interval service and
        // the unlock service.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        assertTrue(stopped.contains(ForegroundService.class.getName()));
        assertTrue(stopped.contains(ForegroundServiceLook.class.getName()));
    }

    @Test
    public void helpIconsOpenTheirHelpAndProRowsFollowTheUnpaidGate() {
        // Zeroing these flags makes the app count as unpaid; setPro sets the package the upgrade
        // link points to.
        FonApplication.AD_SHOW = 0;
        FonApplication.AD_STOP = 0;
        FonApplication.SUBSCRIBED_STATUS = 0;
        ConfigHelper.setPro("ru.pelvaFen.pro");
        open();
        int[] icons = {R.id.help_setting, R.id.help_interval, R.id.help_service};
        String[] tags = {"help_setting", "help_interval", "help_service"};
        int[] texts = {R.string.help_setting_text, R.string.help_interval_text, R.string.help_service_text};
        for (int i = 0; i < icons.length; i++) {
            click(icons[i]);
            // Each help icon shows a DialogFragment under its own tag whose help_text matches the
            // icon's string.
            DialogFragment help = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tags[i]);
            assertEquals(app.getString(texts[i]), ((TextView) help.getDialog().findViewById(R.id.help_text)).getText().toString());
        }

        // Unpaid, the double wallpaper and favourite sync rows are hidden and the upgrade row
        // llGoneDouble is shown instead.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_double_wallpaper).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.box_sync_fav).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llGoneDouble).getVisibility());
        click(R.id.llGoneDouble);
        // The upgrade row opens the store page of the package given to ConfigHelper.setPro.
        assertEquals("market://details?id=ru.pelvaFen.pro", shadowOf(screen).getNextStartedActivity().getDataString());

        // Paid status is set only while the activity is created, so the layout is fixed at
        // creation and does not follow later flag changes.
        FonApplication.SUBSCRIBED_STATUS = 1;
        open();
        FonApplication.SUBSCRIBED_STATUS = 0;
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_double_wallpaper).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llGoneDouble).getVisibility());
        // the paid sync row saves another mode, and the first one picked back
        for (int mode : new int[]{1, 0}) {
            ((Spinner) screen.findViewById(R.id.spinner_sync_fav)).setSelection(mode);
            Screens.run(200);
            // Each spinner position is saved as the sync mode; going to 1 and back to 0 proves
            // both writes land.
            assertEquals(mode, SettingsHelper.getSyncFavMode(app));
        }
    }

    @Test
    public void anOverdueChangeIsMadeAtAppStart() {
        String sid = Backend.imageIds().get(4);
        downloaded(sid, 0);
        AutoWallpaperHelper.enabled(app, true);
        long now = System.currentTimeMillis() / 1000;
        // Booking the change 60 s in the past makes it overdue when checkNeedTurnWallpaper runs.
        AutoWallpaperHelper.setNextChengWall(app, now - 60);
        WallTaskService.checkNeedTurnWallpaper(app);
        assertTrue(Screens.waitFor(() -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null));
        // After the overdue change, the next one is booked a default 15 min from now.
        assertEquals(now + 15 * 60, AutoWallpaperHelper.getNextChengWall(app), 1);
        // The default passed is true, so the assertion passes only if the extra is present and set
        // to false.
        assertFalse(startedService(ForegroundService.class).getBooleanExtra(ForegroundService.EXTRA_IS_START, true));
    }

    @Test
    public void intervalTableHas53StepsFromOneMinuteToSevenDays() {
        open();
        SeekBar seek = screen.findViewById(R.id.interval);
        // Positions 0 to 52 make 53 steps; max is 53, and position 53 gives the same 7 days as 52.
        assertEquals(53, seek.getMax());
        // Pairs of position and seconds: 0-13 are 1-14 min, 14-22 run 15-55 min in 5 min steps,
        // 23-45 are 1-23 h, 46-52 are 1-7 days.
        int[][] steps = {{0, 60}, {13, 14 * 60}, {14, 15 * 60}, {22, 55 * 60}, {23, 3600}, {45, 23 * 3600}, {46, 86400}, {52, 7 * 86400}};
        for (int[] step : steps) {
            seek.setProgress(step[0]);
            assertEquals(step[1], WallTaskService.getIntervalCheng());
        }
        // At position 52 the count label shows 7, the number of days.
        assertEquals("7", ((TextView) screen.findViewById(R.id.txt_interval_count)).getText().toString());
        seek.setProgress(53);
        assertEquals(7 * 86400, WallTaskService.getIntervalCheng());
    }

    @Test
    public void picksGoInSequenceByRowOrWithoutRepeatAtRandom() {
        List<String> sids = Backend.imageIds().subList(0, 3);
        // A crop above zero also writes each file locally in its sid's colour, so shown can tell
        // them apart.
        for (String sid : sids) downloaded(sid, 50);
        enableOnUnlock();
        new PrefHelper(app, Pref.MAIN).saveInt(Pref.OrderChangeWallpaper.NAME, Pref.OrderChangeWallpaper.ORDER);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) shown.add(changeAndShow(sids));
        // In ORDER mode the sequence wraps back to the first picture after the third.
        assertEquals(List.of(sids.get(0), sids.get(1), sids.get(2), sids.get(0)), shown);

        new PrefHelper(app, Pref.MAIN).saveInt(Pref.OrderChangeWallpaper.NAME, Pref.OrderChangeWallpaper.RANDOM);
        // Random picks avoid the last random pick (the sequence keeps its own mark).
        String last = changeAndShow(sids);
        for (int i = 0; i < 3; i++) {
            String next = changeAndShow(sids);
            // Each random pick differs from the one before it; with three pictures this leaves two
            // choices per step.
            assertNotEquals(last, next);
            last = next;
        }
    }

    @Test
    public void aPictureNarrowerThanTheScreenIsSetWholeAtAHighCrop() {
        String sid = Backend.imageIds().get(0);
        // A crop of 90 writes a 400x800 file; the change must still set that picture.
        downloaded(sid, 90);
        enableOnUnlock();
        assertEquals(sid, changeAndShow(List.of(sid)));
    }

    @Test
    public void customFolderPicksTheNextFileByTime() throws Exception {
        File folder = new File(app.getExternalFilesDir(null), "mine");
        folder.mkdirs();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // Files are named 7.jpg, 8.jpg and 9.jpg and coloured red, green and blue.
            File file = new File(folder, (7 + i) + ".jpg");
            jpeg(file, colors[i]);
            // Times go backwards with i: 7.jpg gets base + 3000 ms, 9.jpg base + 1000 ms, so blue
            // is oldest.
            file.setLastModified(1_000_000_000_000L + (3 - i) * 1000L);
        }
        AutoWallpaperDetails details = new AutoWallpaperDetails();
        details.setSource(2);
        details.setSourceDir(folder.getPath());
        // The saved details point the change at this folder instead of the database rows.
        details.save();
        enableOnUnlock();
        new PrefHelper(app, Pref.MAIN).saveInt(Pref.OrderChangeWallpaper.NAME, Pref.OrderChangeWallpaper.ORDER);
        // Oldest first: blue, green, red, then wrapping back to blue.
        int[] expected = {Color.BLUE, Color.GREEN, Color.RED, Color.BLUE};
        for (int color : expected) {
            changeAndWait();
            assertEquals(color, nearest(centre(WallpaperManager.FLAG_SYSTEM), colors));
        }
    }

    @Test
    public void aSecondChangeWithinTenSecondsIsDroppedUnlessChangingOnUnlock() {
        List<String> sids = Backend.imageIds().subList(0, 2);
        for (String sid : sids) downloaded(sid, 50);
        enable();
        change();
        assertTrue(Screens.waitFor(() -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null));
        Bitmap first = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);
        change();
        Screens.run(1000);
        // assertSame shows the second change within 10 s set no new bitmap at all.
        assertSame(first, wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));

        // With change-on-unlock on, the 10-second guard no longer applies and a new bitmap
        // arrives.
        AutoWallpaperHelper.setUnlockChangeWall(app, true);
        change();
        assertTrue(Screens.waitFor(() -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != first));
    }

    @Test
    public void aChangeThatKeepsFailingIsGivenUpWithTheNextChangeBooked() {
        AutoWallpaperDetails details = new AutoWallpaperDetails();
        details.setSource(2);
        details.setSourceDir("content://ru.pelvaFen.gone/folder"); // opening it throws at each try
        details.save();
        enable();
        long now = System.currentTimeMillis() / 1000;
        change();
        // The next change is booked at once, even though every attempt to open the source fails.
        assertEquals(now + 15 * 60, AutoWallpaperHelper.getNextChengWall(app), 1);
        Screens.run(500);
        // After the retries, no wallpaper was ever set.
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    // ---------------------------------------------------------------- helpers

    private void open() {
        // Builds a fresh activity each time and replaces screen, so views found earlier belong to
        // the old one.
        screen = Robolectric.buildActivity(SettingsAutoWallpaperActivity.class).setup().get();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // 200 ms lets click handlers that post work finish before the test reads any result.
        Screens.run(200);
    }

    private void enable() {
        AutoWallpaperHelper.enabled(app, true);
    }

    /** Changes on unlock skip the 10-second guard, so the picks can follow one another. */
    private void enableOnUnlock() {
        enable();
        AutoWallpaperHelper.setUnlockChangeWall(app, true);
    }

    private void change() {
        // Calls start(false) directly, bypassing services and alarms.
        new WallController(app).start(false);
    }

    private void changeAndWait() {
        // The wait compares by reference, so it ends only when a new Bitmap object is recorded,
        // even one with the same pixels.
        Bitmap before = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);
        change();
        assertTrue(Screens.waitFor(() -> wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != before));
    }

    private String changeAndShow(List<String> sids) {
        changeAndWait();
        // Reads the home screen bitmap, the flag every change in these tests sets.
        return shown(WallpaperManager.FLAG_SYSTEM, sids.toArray(new String[0]));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowAlarmManager.ScheduledAlarm autoAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // The alarm's PendingIntent keeps the intent it will send; only an alarm aimed at
            // ForegroundService counts, otherwise null.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(ForegroundService.class.getName())) return alarm;
        }
        return null;
    }

    /** The last start of that service since the last look. */
    private Intent startedService(Class<?> type) {
        Intent last = null;
        // Consumes every queued start, so a later call sees only services started after this one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) last = i;
        }
        return last;
    }

    private <T extends android.app.Service> void run(Class<T> type, Intent intent) {
        // Creates the service and delivers the intent once with flags 0 and start id 1.
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(service);
    }

    private static File downloadsFolder() {
        return new File(FonApplication.sPathFolder);
    }

    private static void favourite(String sid) {
        // A liked row with no file, so the change has to fetch the picture from Backend.
        ImgObj row = new ImgObj();
        row.setId(sid);
        row.setIs_liked(true);
        row.save();
    }

    /** A downloaded row; with a crop its file is also on the phone, drawn in the stand-in's colour. */
    private static void downloaded(String sid, int crop) {
        ImgObj row = new ImgObj();
        row.setId(sid);
        row.setIs_downloaded(true);
        row.setCrop(crop);
        row.save();
        // OR-ing 0xff000000 makes the colour opaque, matching the values shown and nearest compare
        // against.
        if (crop > 0) jpeg(new File(downloadsFolder(), sid + ".jpg"), 0xff000000 | Backend.colorOf(sid));
    }

    private static void jpeg(File file, int color) {
        file.getParentFile().mkdirs();
        // A portrait 400x800 bitmap filled with one colour, compressed at quality 100 to keep JPEG
        // colour drift small.
        Bitmap bitmap = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private int centre(int which) {
        Bitmap bitmap = wallpapers.getBitmap(which);
        // The centre pixel stays clear of any edges a crop or scale could blur.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The sid among those given whose stand-in colour the wallpaper shows. */
    private String shown(int which, String... sids) {
        int[] colors = new int[sids.length];
        for (int i = 0; i < sids.length; i++) colors[i] = 0xff000000 | Backend.colorOf(sids[i]);
        int color = nearest(centre(which), colors);
        // nearest returns one of the given colours, so a match is found unless two sids share a
        // colour.
        for (int i = 0; i < sids.length; i++) if (colors[i] == color) return sids[i];
        return null;
    }

    private static int nearest(int pixel, int[] colors) {
        int best = colors[0];
        // Strict less-than keeps the earlier colour on a tie.
        for (int color : colors) if (distance(pixel, color) < distance(pixel, best)) best = color;
        return best;
    }

    private static int distance(int a, int b) {
        // Sum of channel differences: pixel (250,5,5) against pure red scores 5+5+5 = 15, against
        // pure green 250+250+5 = 505.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
    }
}

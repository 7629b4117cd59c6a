/*
 * Drives the app's start under Robolectric: the Application's onCreate bookkeeping, the first
 * launch that routes through DeviceActivity and its resolution dialog, and later launches that
 * reach MainActivity with or without the splash delay. Backend is reset before and after each
 * test, because tests change its down flag and its resolution list. launch builds a fresh
 * SplashActivty every time, and Screens.follow reaches the activity it started. openResolutions
 * forces a layout on the dialog's list so that its rows exist as child views.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.JobManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.Backend;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.ui.activities.DeviceActivity;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.SplashActivty;
import ru.pelvaFen.wallpapers.best.BestWallpaperBootReceiver;
import ru.pelvaFen.wallpapers.evernote.favorite.FavoriteJob;

/** Issue 2: the app's start, the first start through DeviceActivity, later starts. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Before
    public void setUp() {
        Backend.reset();
    }

    @After
    public void tearDown() {
        // Reset again afterwards, since these tests leave the backend down or with an empty or
        // null resolution list.
        Backend.reset();
    }

    @Test
    public void appStartCountsSessionsKeepsTheInstallIdAndSetsItsAlarms() throws Exception {
        FonApplication app = (FonApplication) RuntimeEnvironment.getApplication();
        PrefHelper main = new PrefHelper(app, "main");
        String id = main.getString("install_id", null);
        assertNotNull(id);
        // The application has already run onCreate once when the test starts, so an install id
        // exists and the session counter is 1.
        assertEquals(1, main.getInt("app_session", 0));

        main.saveInt("resolutions", 3);
        // A second onCreate counts as a new process start: the counter goes from 1 to 2, the
        // stored resolutions value 3 becomes the resolution id, and the install id is kept, not
        // regenerated.
        app.onCreate(); // the next process start
        assertEquals(2, main.getInt("app_session", 0));
        assertEquals(3, FonApplication.getResolutionId());
        assertEquals(id, main.getString("install_id", null));

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BestWallpaperBootReceiver.class)));

        // JobManager's job creator holder is reached by reflection. FavoriteJob's tag must produce
        // a FavoriteJob, which shows that the app registered its creator.
        Field holder = JobManager.class.getDeclaredField("mJobCreatorHolder");
        holder.setAccessible(true);
        Method create = holder.getType().getDeclaredMethod("createJob", String.class);
        create.setAccessible(true);
        assertTrue(create.invoke(holder.get(JobManager.instance()), FavoriteJob.JOB_TAG) instanceof FavoriteJob);
    }

    @Test
    public void firstStartShowsTheDeviceAndItsResolutionsThenNextOpensTheMainScreen() {
        DeviceActivity device = (DeviceActivity) Screens.follow(launch());
        assertTrue(text(device, R.id.tvDevice).contains(android.os.Build.MODEL));
        // 720x1280 follows from the qualifiers: 360dp and 640dp times xhdpi's factor 2.
        assertEquals("720x1280", text(device, R.id.tvSize));

        RecyclerView list = openResolutions(device);
        assertEquals(Arrays.asList("1024x768", "1280x720", "1440x900", "1600x900", "1900x1080"), rows(list));
        // Child 2 is the 1440x900 row, so the click must store width 1440 and height 900 and close
        // the dialog.
        list.getChildAt(2).performClick();
        assertEquals("1440x900", text(device, R.id.tvSize));
        assertEquals(1440, SettingsPref.getScreenWidth(device));
        assertEquals(900, SettingsPref.getScreenHeight(device));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        device.findViewById(R.id.btnNext).performClick();
        assertTrue(device.isFinishing());
        assertTrue(Screens.follow(device) instanceof MainActivity);
    }

    @Test
    public void skipOpensTheMainScreenWithItsSnackbar() {
        DeviceActivity device = (DeviceActivity) Screens.follow(launch());
        device.findViewById(R.id.btnSkip).performClick();
        Activity main = Screens.follow(device);
        Screens.run(200);
        assertTrue(Screens.texts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.displays_all_sizes_of_wallpaper)));
    }

    @Test
    public void laterStartShowsTheSplashForASecondUnlessItIsDisabled() {
        SettingsPref.setFirstStart(RuntimeEnvironment.getApplication(), false);
        Activity splash = launch();
        // On a later start the splash waits: nothing is started at once, and after 1100 ms
        // MainActivity has been started.
        assertNull(shadowOf(splash).getNextStartedActivity());
        Screens.run(1100);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        SettingsPref.disabledSplashScreen(RuntimeEnvironment.getApplication(), true);
        splash = launch();
        // With the splash disabled, the splash activity finishes and starts MainActivity without
        // waiting.
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resolutionDialogWaitsOnAnUnreachableStandInAndHandlesEmptyAndMissingLists() {
        DeviceActivity device = (DeviceActivity) Screens.follow(launch());
        Backend.setDown(true);
        device.findViewById(R.id.tvResolution).performClick();
        Screens.run(1500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With the backend down, the dialog stays open after 1500 ms and shows its progress bar.
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pb_dialog_device_resolution).getVisibility());
        dialog.dismiss();
        Backend.setDown(false);

        Backend.setResolutions(Collections.emptyList());
        // An empty list from the backend opens the dialog with an adapter holding no items.
        assertEquals(0, openResolutions(device).getAdapter().getItemCount());
        ShadowDialog.getLatestDialog().dismiss();

        Backend.setResolutions(null);
        device.findViewById(R.id.tvResolution).performClick();
        // A missing list shows a toast and closes the dialog.
        assertTrue(Screens.waitFor(() -> "No available resolutions".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static Activity launch() {
        return Robolectric.buildActivity(SplashActivty.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView openResolutions(DeviceActivity device) {
        device.findViewById(R.id.tvResolution).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_dialog_device_resolution);
        assertTrue(Screens.waitFor(() -> list.getAdapter() != null));
        // The dialog's list gets no real layout pass in the test. Measuring and laying it out at
        // 500x3000 px creates all five rows as child views, which rows() then reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 3000);
        return list;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return out;
    }
}

/*
 * Exercises the settings screen under Robolectric. Each test reaches SettingsActivity the way a
 * user does, through the main screen's menu, then flips a row and checks three things: the stored
 * preference, the result intent Settings hands back, and the effect on the main screen or a later
 * screen. openSettings builds MainActivity once per test and keeps the for-result request it
 * starts, so returnToMain can deliver Settings' result code and intent to that same request. A
 * test therefore calls openSettings, then acts, then calls returnToMain. The helpers click, select
 * and clickRow follow each UI action with Screens.run so posted work settles before the asserts.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import backend.Backend;
import media.MediaProvider;
import ru.pelvaFen.databinding.ActivityPreviewImageLeftBinding;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.PathUtils;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.SettingsActivity;
import ru.pelvaFen.ui.activities.SplashActivty;
import ru.pelvaFen.ui.adapters.SectionAdapter;
import ru.pelvaFen.ui.dirmanager.FileManagerActivity;
import ru.pelvaFen.ui.helpers.QualityImage;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.util.IabHelper;
import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.wallpapers.best.BestWallpaperAlarmReceiver;
import ru.pelvaFen.wallpapers.bestweek.BestWallpaperWeekAlarmReceiver;

/** Issue 8: Settings as the main screen's menu opens it, the folder picker, remove-ads and account deletion. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    /**
     * Built by the first openSettings of a test and kept for the rest of it; returnToMain reads
     * the current activity back from it, because a result can make the main screen recreate
     * itself.
     */
    private ActivityController<MainActivity> mainController;
    /**
     * The main screen now in front; null until openSettings runs, and replaced after each
     * returnToMain so that a recreated instance is the one checked.
     */
    private MainActivity main;
    /**
     * The for-result start issued by the settings menu item; returnToMain hands its intent back
     * with the result, so the main screen can match the result to this request.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * Controller of the latest Settings instance, kept so a test can recreate it, as the
     * delete-account screen-turn test does.
     */
    private ActivityController<SettingsActivity> settingsController;

    @Before
    public void setUp() {
        // Backend data and the IabHelper test purchase are cleared before every test, so users,
        // requests and purchases from an earlier test cannot change the outcome.
        Backend.reset();
        IabHelper.clearTestPurchase();
    }

    @Test
    public void languageRowChangesTheAppsStringsAfterTheReturn() {
        SettingsActivity settings = openSettings();
        ((Spinner) settings.findViewById(R.id.spinner_lang)).setSelection(2);
        Screens.run(200);
        // Choosing a language finishes Settings by itself, with no back press, so the result can
        // be returned at once.
        assertTrue(settings.isFinishing());
        returnToMain(settings);

        main = mainController.get();
        assertEquals("ru", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(2, new PrefHelper(main, "main").getInt("langPos", 0));
        // The section menu is refilled after the language change, so the test polls until a
        // Russian section title appears in it.
        assertTrue(Screens.waitFor(() -> menuTitles().contains("Природа")));
    }

    @Test
    public void notificationRowsSetAndCancelTheirAlarmsAndSoundRestartsThem() {
        SettingsActivity settings = openSettings();
        // Both notification rows start checked and get the same four clicks. The first turns the
        // row off and the second back on, which must schedule an alarm for that row's receiver.
        // The third cancels the alarm, and the fourth leaves the row on for the sound check below.
        for (int row : new int[]{R.id.ch_notify, R.id.ch_notify_week}) {
            Class<?> receiver = row == R.id.ch_notify ? BestWallpaperAlarmReceiver.class : BestWallpaperWeekAlarmReceiver.class;
            assertTrue(((CompoundButton) settings.findViewById(row)).isChecked());
            click(settings, row);
            click(settings, row);
            assertTrue(hasAlarm(settings, receiver));
            click(settings, row);
            assertFalse(hasAlarm(settings, receiver));
            click(settings, row);
        }
        // Toggling these rows also stores best_wallpaper_settings as true in the main preferences.
        assertTrue(new PrefHelper(settings, "main").getBoolean("best_wallpaper_settings", false));

        boolean sound = SettingsHelper.isSoundNote(settings);
        click(settings, R.id.ch_sound_note);
        assertEquals(!sound, SettingsHelper.isSoundNote(settings));
        // After the sound row is flipped, both receivers must still have a scheduled alarm.
        assertTrue(hasAlarm(settings, BestWallpaperAlarmReceiver.class) && hasAlarm(settings, BestWallpaperWeekAlarmReceiver.class));
    }

    @Test
    public void fileRowsMakeOrRemoveNomediaAndKeepTheFile() {
        SettingsActivity settings = openSettings();
        // A .nomedia file in the download folder keeps pictures out of the gallery, so adding to
        // the gallery must delete it and turning that off must create it.
        File nomedia = new File(PathUtils.getDownloadedPath(), ".nomedia");
        // The folder is made first so the listener has somewhere to create .nomedia, even when
        // nothing has been downloaded yet.
        nomedia.getParentFile().mkdirs();
        // The gallery row shows below Android Q only; this SDK hides it, its listener is the same
        boolean gallery = SettingsPref.isAddToGallery(settings);
        click(settings, R.id.ch_add_to_gallery);
        assertEquals(!gallery, SettingsPref.isAddToGallery(settings));
        // Example: if gallery was false, one click turns it on and .nomedia must be absent
        // (false). The second click turns it off again and the file must exist (true).
        assertEquals(gallery, nomedia.exists());
        click(settings, R.id.ch_add_to_gallery);
        assertEquals(!gallery, nomedia.exists());

        boolean keep = SettingsHelper.isSaveFile(settings);
        click(settings, R.id.ch_save_wall);
        assertEquals(!keep, SettingsHelper.isSaveFile(settings));
    }

    @Test
    public void downloadButtonOnTheLeftMakesThePreviewUseTheLeftLayout() {
        SettingsActivity settings = openSettings();
        // The row stores the download button's position; the preview opened later picks its layout
        // from that stored value.
        click(settings, R.id.ch_btn_download_left);
        assertTrue(SettingsPref.isBtnDownloadingPosition(settings));
        settings.onBackPressed();
        returnToMain(settings);

        Activity preview = openFirstTile();
        // The binding attached to the preview's content root tells which layout was inflated; the
        // left-button layout has its own binding class.
        assertTrue(DataBindingUtil.getBinding(((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0))
                instanceof ActivityPreviewImageLeftBinding);
    }

    @Test
    public void splashOffSkipsTheSplashOnTheNextStart() {
        // One splash start runs before the setting changes, so only the second start below runs
        // with the splash turned off.
        Robolectric.buildActivity(SplashActivty.class).setup();
        SettingsActivity settings = openSettings();
        click(settings, R.id.ch_splash);
        assertTrue(SettingsPref.isDisabledSplashScreen(settings));

        SplashActivty splash = Robolectric.buildActivity(SplashActivty.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With the splash off, SplashActivty starts MainActivity at once and its picture view is
        // never inflated, so R.id.image is absent.
        assertNull(splash.findViewById(R.id.image));
    }

    @Test
    public void viewRowsSaveAndTheGridRedrawsThroughSimplifiedEvent() {
        SettingsActivity settings = openSettings();
        boolean shake = SettingsHelper.isShakeMode(settings);
        click(settings, R.id.ch_shake_mode);
        assertEquals(!shake, SettingsHelper.isShakeMode(settings));
        boolean scrollbar = SettingsHelper.isShowScrollBar(settings);
        click(settings, R.id.ch_scrollbar);
        assertEquals(!scrollbar, SettingsHelper.isShowScrollBar(settings));
        // Shake mode and the scrollbar need the main screen rebuilt. Settings returns
        // extra_change_theme and finishes itself, and after returnToMain the main screen must be a
        // new instance.
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("extra_change_theme", false));
        assertTrue(settings.isFinishing());
        MainActivity before = main;
        returnToMain(settings);
        assertNotSame(before, main);

        // The grid is searched inside R.id.container because the side menu also holds a
        // recycler_view, as menuTitles shows; a plain findViewById could return the menu's one.
        RecyclerView grid = main.findViewById(R.id.container).findViewById(R.id.recycler_view);
        assertTrue(Screens.waitFor(() -> grid.getChildCount() > 0));
        View tile = grid.getChildAt(0);
        assertEquals(View.VISIBLE, tile.findViewById(R.id.box_like).getVisibility());
        // Simplified mode does not ask for a rebuild: the same grid instance must redraw in place,
        // with no returnToMain, and its first tile loses the like box.
        click(openSettings(), R.id.ch_simplified_mode);
        Screens.run(200);
        assertTrue(SettingsHelper.isSimplifiedMode(main));
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.box_like).getVisibility());

        // Simplified mode is turned back off first, so the rating check below runs against a
        // normal tile.
        click(openSettings(), R.id.ch_simplified_mode);
        click(openSettings(), R.id.ch_ViewRate);
        Screens.run(200);
        assertTrue(SettingsHelper.isViewRate(main));
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.info_rating).getVisibility());
    }

    @Test
    public void intervalResolutionQualityFormatAndSyncRowsSaveTheirChoice() throws Exception {
        // These backend ad settings are in place before the main screen loads its server settings;
        // with them the wallpaper-quality and sync rows are shown, as asserted below.
        Backend.setAdSettings(1, 0);
        SettingsActivity settings = openSettings();
        ((SeekBar) settings.findViewById(R.id.interval)).setProgress(4);
        // Here seek-bar progress 4 is stored as slideshow timer 7 and shown as the text 7.
        assertEquals(7, SettingsHelper.getSlideShowTimer(settings));
        assertEquals("7", ((TextView) settings.findViewById(R.id.txt_interval_count)).getText().toString());

        Spinner resolution = settings.findViewById(R.id.spinner_resolution);
        select(resolution, 1);
        // Position 1 stores width 0 while keeping resolutions 1; position 0 stores the device's
        // real width.
        assertEquals(0, SettingsPref.getScreenWidth(settings));
        assertEquals(1, new PrefHelper(settings, "main").getInt("resolutions", 0));
        select(resolution, 0);
        assertEquals(SettingsPref.getRealScreenWidth(settings), SettingsPref.getScreenWidth(settings));
        String listed = (String) resolution.getAdapter().getItem(Pref.Resolutions.RES_1440);
        select(resolution, Pref.Resolutions.RES_1440);
        // A fixed entry stores the width and height written in its spinner text, so that text must
        // equal width + x + height.
        assertEquals(listed, SettingsPref.getScreenWidth(settings) + "x" + SettingsPref.getScreenHeight(settings));
        // HttpHelper's static width follows the choice, so later image requests ask for the chosen
        // width.
        assertEquals(SettingsPref.getScreenWidth(settings), HttpHelper.mScreenWidth);

        assertEquals(View.VISIBLE, settings.findViewById(R.id.llWievWallQ).getVisibility());
        select(settings.findViewById(R.id.spinner_wallpaper_quality), 2);
        assertEquals(2, new PrefHelper(settings, "main").getInt("quality_wallpaper", 1));
        select(settings.findViewById(R.id.spinner_quality), 1);
        assertEquals(Pref.QualityPreview.LOW, QualityImage.getQualityPreview());
        select(settings.findViewById(R.id.spinner_format_preview), 1);
        assertEquals(1, SettingsPref.getSetFormatPreviewType(settings));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.box_sync_fav).getVisibility());
        select(settings.findViewById(R.id.spinner_sync_fav), 1);
        assertEquals(1, SettingsHelper.getSyncFavMode(settings));
        select(settings.findViewById(R.id.spinner_sync_fav), 0);
        assertEquals(0, SettingsHelper.getSyncFavMode(settings));

        settings.onBackPressed();
        // Resolution changes are reported back through extra_resolution_changes when Settings
        // closes with back.
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("extra_resolution_changes", false));

        // a picture downloaded from the preview has the chosen width
        returnToMain(settings);
        // Registering MediaProvider under MediaStore's authority gives the preview's download a
        // media store to insert into.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Activity preview = openFirstTile();
        Screens.run(500);
        preview.findViewById(R.id.download).performClick();
        assertTrue(Screens.waitFor(() -> !LoadedImgHelper.mItems.isEmpty()));
        // LoadedImgHelper.mItems gets an entry once the download ends. The file is that entry's
        // key plus .jpg in the current download folder, and its decoded width must equal the width
        // part of the listed resolution.
        File picture = new File(FonApplication.sPathFolder, LoadedImgHelper.mItems.keys().nextElement() + ".jpg");
        assertEquals(listed.split("x")[0], String.valueOf(ImageIO.read(picture).getWidth()));
    }

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp-mdpi")
    public void tabletRowsSaveTheInstallTargetAndTheSetWallType() {
        SettingsActivity settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llinstall).getVisibility());
        select(settings.findViewById(R.id.spinner_install), 1);
        assertEquals(1, new PrefHelper(settings, "main").getInt("install_wallpaper", 0));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.box_setting_wall).getVisibility());
        select(settings.findViewById(R.id.spinner_setting_wall), 1);
        assertEquals(1, SettingsPref.getSetWallType(settings));
    }

    @Test
    public void chooseADownloadFolderWithTheFilePickerAndMoveTheFilesThere() throws Exception {
        // Storage is mounted and both storage permissions are granted on the application before
        // the picker is used, because this flow lists and moves files on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(FonApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Walls/New is created up front so the picker can list Walls and, inside it, New.
        File target = new File(Environment.getExternalStorageDirectory(), "Walls/New");
        assertTrue(target.mkdirs());
        File downloaded = new File(PathUtils.getDownloadedPath(), "1001.jpg");
        writeFile(downloaded);
        // A picture and a text file sit in the current folder; the move must carry 1001.jpg over
        // and must not copy notes.txt.
        writeFile(new File(PathUtils.getDownloadedPath(), "notes.txt"));
        SettingsActivity settings = openSettings();

        // The folder row shows below Android Q only; this SDK hides it, its listener is the same
        settings.findViewById(R.id.choose_folder).performClick();
        // Settings starts the picker for a result. The picker is built from that same intent, and
        // its result is later handed back by receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        ActivityController<FileManagerActivity> picker = Robolectric.buildActivity(FileManagerActivity.class, pick.intent).setup();
        clickRow(picker.get(), "Walls");
        // the screen turns: the picker stays in Walls
        FileManagerActivity manager = picker.recreate().get();
        // The action bar title shows the picker's current directory, so after the recreate it must
        // still be Walls, the target's parent.
        assertEquals(target.getParent(), manager.getSupportActionBar().getTitle().toString());
        clickRow(manager, "New");
        assertEquals(target.getAbsolutePath(), manager.getSupportActionBar().getTitle().toString());
        ViewGroup toolbar = manager.findViewById(R.id.toolbar);
        // Clicking the toolbar's image buttons must go up one level, which the title returning to
        // Walls checks below.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        Screens.run(200);
        assertEquals(target.getParent(), manager.getSupportActionBar().getTitle().toString());
        clickRow(manager, "New");
        shadowOf(manager).clickMenuItem(R.id.action_done);
        assertTrue(manager.isFinishing());
        // The picker's result code and intent go to Settings against the original request, as the
        // system would deliver them.
        shadowOf(settings).receiveResult(pick.intent, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing a different folder asks whether to move the files; the positive button starts
        // the move.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polled until the copy in New has content and the original is gone.
        assertTrue(Screens.waitFor(() -> new File(target, "1001.jpg").length() > 0 && !downloaded.exists()));
        assertFalse(new File(target, "notes.txt").exists());
        assertEquals(target.getAbsolutePath(), SettingsPref.getCustomPathFolder(settings));
        assertEquals(target.getAbsolutePath(), ((TextView) settings.findViewById(R.id.dirPath)).getText().toString());
    }

    @Test
    public void pickingTheCurrentFolderOrCancellingTheMoveKeepsTheDownloadFolder() {
        SettingsActivity settings = openSettings();
        String current = PathUtils.getDownloadedPath();
        settings.findViewById(R.id.choose_folder).performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("selected_dir", current.toUpperCase()));
        assertNull(ShadowDialog.getLatestDialog());

        settings.findViewById(R.id.choose_folder).performClick();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("selected_dir", "/sdcard/Other"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(SettingsPref.getCustomPathFolder(settings));
        assertEquals(current, FonApplication.sPathFolder);
        assertEquals(current, ((TextView) settings.findViewById(R.id.dirPath)).getText().toString());
    }

    @Test
    public void removeAdsRunsThroughTheUnpaidBillingStandInAndStoreAndBrowserRowsOpenTheirIntents() {
        SettingsActivity settings = openSettings();
        CompoundButton removeAds = settings.findViewById(R.id.switchRemoveAds);
        // With no test purchase set, the billing flow ends without a purchase: the switch goes
        // back to off, Settings stays open and the subscribed status stays 0.
        removeAds.performClick();
        assertFalse(removeAds.isChecked());
        assertFalse(settings.isFinishing());
        assertEquals(0, FonApplication.SUBSCRIBED_STATUS);

        // Each locked row opens an ACTION_VIEW intent whose data ends with the id from
        // ConfigHelper.getPro().
        for (int row : new int[]{R.id.llGoneHRate, R.id.llRAds, R.id.llGoneWallQ, R.id.llGoneSFav}) {
            settings.findViewById(row).performClick();
            Intent market = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertTrue(market.getDataString().endsWith(ConfigHelper.getPro()));
        }
        settings.findViewById(R.id.police).performClick();
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().endsWith("terms_of_use.php?tip=polit_en"));
        settings.findViewById(R.id.action_agreement).performClick();
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().endsWith("terms_of_use.php?tip=sogl_en"));
    }

    @Test
    public void deleteAccountRemovesTheUserAtTheStandInAndClosesSettings() {
        String email = "me@mail.example";
        Context app = FonApplication.getInstance();
        // The backend returns the account's auth value from addUser, and User.save stores it
        // locally, so the account exists on both sides before the deletion.
        User.save(app, "", Backend.addUser(email, "secret1", FonApplication.getInstance().getIdentificator()), email);
        ImgObj liked = new ImgObj();
        // A liked image is stored in the local ActiveAndroid table; deleting the account must
        // empty that table.
        liked.setId(Backend.imageIds().get(0));
        liked.setIs_liked(true);
        liked.save();
        SettingsActivity settings = openSettings();

        // The row is found by its text; clickText climbs to the first ancestor with a click
        // listener.
        clickText(settings.getWindow().getDecorView(), settings.getString(R.string.settings_delete_account));
        Screens.run(200);
        int screen = settings.getWindow().getDecorView().getWidth();
        assertTrue("the dialog is most of the screen wide, its Delete button in view",
                ShadowDialog.getLatestDialog().getWindow().getDecorView().getWidth() > screen * 3 / 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();

        assertTrue(Screens.waitFor(settings::isFinishing));
        assertFalse(Backend.users().contains(email));
        // Settings finishes with result code 1111, which the main screen receives below and then
        // shows its login box.
        assertEquals(1111, shadowOf(settings).getResultCode());
        assertEquals("", User.getAuth(app));
        assertTrue(SettingsPref.isFirstStart(app));
        assertEquals(0, new Select().from(ImgObj.class).execute().size());
        returnToMain(settings);
        assertEquals(View.VISIBLE, main.findViewById(R.id.box_login).getVisibility());
    }

    @Test
    public void deleteAccountAnsweredAfterTheScreenTurnedStillSignsOut() {
        String email = "me@mail.example";
        User.save(FonApplication.getInstance(), "", Backend.addUser(email, "secret1", FonApplication.getInstance().getIdentificator()), email);
        SettingsActivity settings = openSettings();
        clickText(settings.getWindow().getDecorView(), settings.getString(R.string.settings_delete_account));
        Screens.run(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        // The server's answer arrives after Settings is recreated, so the sign-out must not depend
        // on the first activity instance staying alive.
        settingsController.recreate();
        assertTrue(Screens.waitFor(() -> "".equals(User.getAuth(FonApplication.getInstance()))));
        assertFalse(Backend.users().contains(email));
    }

    @Test
    public void proGateFollowsAdShowAdStopAndSubscribedStatus() {
        SettingsActivity free = openSettings();
        assertEquals(View.GONE, free.findViewById(R.id.llChBxHRate).getVisibility());
        assertEquals(View.GONE, free.findViewById(R.id.box_sync_fav).getVisibility());
        assertEquals(View.VISIBLE, free.findViewById(R.id.llGoneHRate).getVisibility());
        // Three rounds, each with one unlock alone: AD_SHOW 3, AD_STOP 3, or SUBSCRIBED_STATUS 1.
        // Each must show the paid rows and hide the store rows.
        for (int gate = 0; gate < 3; gate++) {
            FonApplication.AD_SHOW = gate == 0 ? 3 : 0;
            FonApplication.AD_STOP = gate == 1 ? 3 : 0;
            FonApplication.SUBSCRIBED_STATUS = gate == 2 ? 1 : 0;
            // A fresh Settings is built directly each round because the visibility of these rows
            // is set when the screen is created.
            SettingsActivity paid = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals(View.VISIBLE, paid.findViewById(R.id.llChBxHRate).getVisibility());
            assertEquals(View.VISIBLE, paid.findViewById(R.id.llWievWallQ).getVisibility());
            assertEquals(View.VISIBLE, paid.findViewById(R.id.box_sync_fav).getVisibility());
            assertEquals(View.GONE, paid.findViewById(R.id.llGoneHRate).getVisibility());
            assertEquals(View.GONE, paid.findViewById(R.id.llGoneSFav).getVisibility());
        }
        // The static subscription flag is reset so later tests start unsubscribed; the last round
        // already left AD_SHOW and AD_STOP at 0.
        FonApplication.SUBSCRIBED_STATUS = 0;
    }

    @Test
    public void onlyAPurchaseTheTestAsksTheBillingStandInForUnlocks() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.switchRemoveAds).performClick();
        assertEquals(0, FonApplication.SUBSCRIBED_STATUS);

        // With this product set as the test purchase, IabHelper reports a purchase and the click
        // subscribes.
        IabHelper.setTestPurchase("padpiska");
        settings.findViewById(R.id.switchRemoveAds).performClick();
        assertEquals(1, FonApplication.SUBSCRIBED_STATUS);
        // extra_ads_settings makes the main screen rebuild; the new instance must hide its banner.
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("extra_ads_settings", false));
        assertTrue(settings.isFinishing());
        MainActivity before = main;
        returnToMain(settings);
        assertNotSame(before, main);
        assertEquals(View.GONE, main.findViewById(R.id.banner).getVisibility());
        // The static flag is reset so the next test starts unsubscribed.
        FonApplication.SUBSCRIBED_STATUS = 0;
    }

    // ---------------------------------------------------------------- helpers

    /** Opens Settings from the main screen's menu, once the main screen has its server settings. */
    private SettingsActivity openSettings() {
        // The main screen is built once per test. The wait lasts until the menu request has
        // reached the backend and AD_SHOW is no longer negative, meaning the server settings have
        // arrived.
        if (main == null) {
            mainController = Robolectric.buildActivity(MainActivity.class).setup();
            main = mainController.get();
            assertTrue(Screens.waitFor(() -> Backend.requests().toString().contains("menu") && FonApplication.AD_SHOW >= 0));
            Screens.run(300);
        }
        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        // Settings is built from the exact intent the menu started, so it sees the same extras a
        // real start would carry.
        settingsController = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup();
        Screens.run(200);
        return settingsController.get();
    }

    /** Settings closed: the main screen gets its result as the system hands it back. */
    private void returnToMain(SettingsActivity settings) {
        // The wait after the result lets the main screen react, which may recreate it, so main is
        // read again from the controller.
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Screens.run(500);
        main = mainController.get();
    }

    /** The preview of the main grid's first tile, opened by a tap. */
    private Activity openFirstTile() {
        RecyclerView grid = main.findViewById(R.id.container).findViewById(R.id.recycler_view);
        assertTrue(Screens.waitFor(() -> grid.getChildCount() > 0));
        grid.getChildAt(0).performClick();
        // Screens.follow returns the activity that the tap started from main.
        return Screens.follow(main);
    }

    private List<String> menuTitles() {
        SectionAdapter menu = (SectionAdapter) ((RecyclerView) main.findViewById(R.id.menu_container)
                .findViewById(R.id.recycler_view)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            // Positions for which the adapter returns no item are skipped, so only real section
            // titles are collected.
            if (menu.getItemByPosition(i) != null) titles.add(menu.getItemByPosition(i).getTitle());
        }
        return titles;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Every click is followed by 100 ms of posted work, so listeners that post their effect
        // have run before the assert.
        Screens.run(100);
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        Screens.run(100);
    }

    /** Robolectric keeps alarms per AlarmManager instance: the one of the context that set them. */
    private static boolean hasAlarm(Context context, Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms without a PendingIntent operation are skipped; for the rest, the saved
            // intent's component class is compared by name.
            if (alarm.operation == null) continue;
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) return true;
        }
        return false;
    }

    private static void clickRow(FileManagerActivity manager, String name) {
        Screens.run(200);
        // The search is limited to the picker's container, and it waits before and after so the
        // directory list is filled and the next directory has loaded.
        clickText(manager.findViewById(R.id.container), name);
        Screens.run(200);
    }

    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // On failure, the message lists every text on screen to show what was visible instead.
        assertFalse("no view with " + text + " in " + Screens.texts(root), found.isEmpty());
        View view = found.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static void writeFile(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three bytes are enough for the length() > 0 check after the move.
            out.write(new byte[]{1, 2, 3});
        }
    }
}

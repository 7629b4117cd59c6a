/*
 * Tests for setting a wallpaper from a downloaded picture, run against a shadow wallpaper service
 * that only records the bitmaps it is given. Each test writes a gradient JPEG where the app keeps
 * downloads and opens SetWallActivity on its content uri, through a plain caller activity or the
 * preview screen. It then clicks the menu targets and reads the recorded home and lock bitmaps.
 * The tests share static shadow state, which setUp clears, and they use PreviewTest's waiting
 * helper because the wallpaper is set after the activity has begun finishing.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import backend.Backend;
import media.MediaProvider;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.PathUtils;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.SetWallActivity;

/**
 * Issue 5: setting a wallpaper from a downloaded picture in SetWallActivity. The picture is a
 * horizontal gradient (red = 255 * x / width), so the red of a set bitmap's edge columns tells
 * which part of the picture it was cut from. The screen is 720 x 1280.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = SetWallTest.Wallpapers.class)
public class SetWallTest {

    /**
     * The wallpaper service, recording what is set. (Robolectric 4.18.1's own WallpaperManager
     * shadow cannot load on SDK 35: it refers to android.app.wallpaper.WallpaperDescription, new
     * in SDK 36.)
     */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        /**
         * Static because Robolectric makes its own shadow instances, so the test can only reach
         * what was set through these fields; they outlive a test, hence the reset in setUp.
         */
        static Bitmap home, lock;

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
            // The which argument is a bit mask: FLAG_SYSTEM alone fills home, FLAG_LOCK alone
            // fills lock, and both bits store the same bitmap object in both fields, which the
            // both-screens assertions compare.
            if ((which & WallpaperManager.FLAG_SYSTEM) != 0) home = bitmap;
            if ((which & WallpaperManager.FLAG_LOCK) != 0) lock = bitmap;
            return 1;
        }

        /**
         * Decodes the stream and hands the result to setBitmap, so a picture set from a stream is
         * recorded the same way as one set as a bitmap.
         */
        @Implementation
        protected int setStream(java.io.InputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
            return setBitmap(android.graphics.BitmapFactory.decodeStream(data), visibleCropHint, allowBackup, which);
        }

        /**
         * Left empty so the call the activity makes does nothing.
         */
        @Implementation
        protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
        }

        /**
         * Any value other than FLAG_LOCK, FLAG_SYSTEM included, returns the home bitmap.
         */
        Bitmap getBitmap(int which) {
            return which == WallpaperManager.FLAG_LOCK ? lock : home;
        }
    }

    /**
     * Only used to call getBitmap; the bitmaps it reads are the shadow's static fields.
     */
    Application app;
    Wallpapers wallpapers = new Wallpapers();
    SetWallActivity setWall;

    @Before
    public void setUp() {
        // Resets the backend before each test; its effect is not shown here.
        Backend.reset();
        // Registers the media provider under the MediaStore authority so the content uris built by
        // PathUtils resolve in the test.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        app = RuntimeEnvironment.getApplication();
        // Without this a bitmap recorded by an earlier test could satisfy a later assertNull or
        // assertEquals.
        Wallpapers.home = Wallpapers.lock = null;
    }

    /** A 1600 x 800 gradient (or the given size) saved where the app's downloads land; its uri as the app hands it on. */
    Uri downloadedPicture(String sid, int width, int height) throws Exception {
        // RGB without alpha, written as a lossy JPEG, so every colour check below allows a
        // tolerance.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Red is 255 * x / (width - 1), so it runs from 0 at the left column to 255 at the right,
        // while green 0x50 and blue 0x80 stay fixed; for width 1600, x 800 gives 127.
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++) image.setRGB(x, y, (255 * x / (width - 1)) << 16 | 0x5080);
        // The content entry is made before the file exists; the assertion stops the test early if
        // it could not be made.
        assertNotNull(PathUtils.setImageContentUri(app, sid + ".jpg"));
        File file = new File(PathUtils.getDownloadedPath(), sid + ".jpg");
        ImageIO.write(image, "jpg", file);
        // This uri is what SetWallActivity receives, and the later tests compare it with the data
        // of the intents the app starts.
        return PathUtils.getDownUri(app, DocumentFile.fromFile(file), true, true);
    }

    /** Opens SetWallActivity as the downloads list and the preview do, from a screen of the app. */
    void open(Uri uri, int crop) {
        // A bare activity is enough as the caller; it only has to record the intent that
        // SetWallActivity.open starts.
        Activity from = Robolectric.buildActivity(Activity.class).create().get();
        SetWallActivity.open(from, uri, crop, false);
        // getNextStartedActivity consumes the recorded intent, so a later open call sees only its
        // own.
        start(shadowOf(from).getNextStartedActivity());
    }

    void start(Intent intent) {
        // setup() creates, starts and resumes the activity, so its layout and picture loading run
        // before the wait below.
        setWall = Robolectric.buildActivity(SetWallActivity.class, intent).setup().get();
        // the fixed view zoomed to the screen (or hidden by the scroll mode)
        assertTrue(PreviewTest.until(() -> image().getDrawable() != null
                && (image().getVisibility() != View.VISIBLE || image().getZoomedRect().width() < 1)));
    }

    /**
     * The zoomable view showing the picture; its drawable and zoomed rect tell whether loading and
     * fitting are done.
     */
    ru.pelvaFen.ui.widgets.TouchImageView image() {
        return setWall.findViewById(R.id.image);
    }

    /** The "set" title, then a target of its menu; waits for the wallpaper to be set. */
    void set(int target) {
        // The title click opens the menu that menu_install holds; the target ids are only
        // reachable once it is visible.
        setWall.findViewById(R.id.action_bar_title).performClick();
        assertEquals(View.VISIBLE, setWall.findViewById(R.id.menu_install).getVisibility());
        setWall.findViewById(target).performClick();
        // The activity is already finishing here while the wallpaper is still being set, so
        // success is judged by the toast.
        assertTrue(setWall.isFinishing());
        String done = app.getString(R.string.wallpaper_is_set);
        // The toast shows only after the wallpaper is set, so once it appears the shadow already
        // holds the bitmap.
        assertTrue(PreviewTest.until(() -> done.equals(ShadowToast.getTextOfLatestToast())));
        // Clears the toast so the next set call cannot match the one left from this call.
        ShadowToast.reset();
    }

    static int red(Bitmap bitmap, int x) {
        // Samples the middle row; since the gradient changes only along x, any row would give the
        // same red.
        return Color.red(bitmap.getPixel(x, bitmap.getHeight() / 2));
    }

    static void assertNear(int expected, int actual) {
        // Eight out of 255 covers JPEG loss and resampling; for the crop 25 case, 255 * 280 / 2560
        // is 27 and red 20 through 35 passes.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 8);
    }

    @Test
    public void previewSetWallpaperButtonDownloadsAndOpensSetWall() {
        PreviewTest preview = new PreviewTest();
        preview.openTile(0, false);
        preview.preview.findViewById(R.id.ic_set_wallpaper).performClick();
        // Waits for both the non-empty download and a started activity; peek leaves the intent
        // recorded so the next line can take it.
        assertTrue(PreviewTest.until(() -> preview.downloaded(preview.sids[0]).length() > 0
                && shadowOf(preview.preview).peekNextStartedActivity() != null));
        Intent intent = shadowOf(preview.preview).getNextStartedActivity();
        assertEquals(SetWallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("content", intent.getData().getScheme());
        start(intent);
        set(R.id.screen_home);
        Bitmap home = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);
        // 720 x 1280 is the 360 x 640 dp screen at xhdpi, two pixels per dp.
        assertEquals(720, home.getWidth());
        assertEquals(1280, home.getHeight());
    }

    @Test
    public void fixedModeSetsHomeLockAndBothFromTheChosenPart() throws Exception {
        // At the screen height of 1280 the 1600 x 800 picture is 2560 wide, which the expected
        // reds below are measured against.
        Uri uri = downloadedPicture("3001", 1600, 800);
        // crop 25: the visible part is centred at a quarter of the picture's width; scaled to the
        // screen height the picture is 2560 wide, the screen shows 720 of it: x 280..1000
        open(uri, 25);
        set(R.id.screen_home);
        Bitmap home = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
        assertEquals(720, home.getWidth());
        assertEquals(1280, home.getHeight());
        assertNear(255 * 280 / 2560, red(home, 0));
        assertNear(255 * 1000 / 2560, red(home, 719));

        // Crop 75 centres at 1920 of 2560, so the screen shows x 1560..2280 and the left edge's
        // red is about 255 * 1560 / 2560 = 155.
        open(uri, 75);
        set(R.id.screen_lock);
        Bitmap lock = wallpapers.getBitmap(WallpaperManager.FLAG_LOCK);
        // Setting the lock screen alone leaves the home bitmap from the first step in place.
        assertEquals(home, wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNear(255 * 1560 / 2560, red(lock, 0));

        open(uri, 0);
        set(R.id.screen_both);
        Bitmap both = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(both, wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
        assertEquals(1280, both.getHeight());
        // Crop 0 gives the middle of the picture here: x 920..1640 around the centre 1280, left
        // red about 91.
        assertNear(255 * 920 / 2560, red(both, 0));
    }

    @Test
    public void scrollModeSetsTwoScreensFromTheDraggedFrame() throws Exception {
        // Turns on the scroll mode before opening, so the activity starts with the frame that
        // selects a wider part.
        SettingsPref.setSetWallType(app, 1);
        open(downloadedPicture("3002", 1600, 800), 0);
        View frame = setWall.findViewById(R.id.frame);
        assertEquals(View.VISIBLE, setWall.findViewById(R.id.scroll_type).getVisibility());
        assertTrue(PreviewTest.until(() -> frame.getVisibility() == View.VISIBLE && frame.getWidth() > 0));
        // the frame covers two screens: about 405 of the 720 px the picture is shown in; dragged to the right end
        int width = frame.getWidth();
        // Two screens are 1440 of the 2560 picture pixels, and the picture is shown 720 wide, so
        // the frame is 1440 * 720 / 2560 = 405.
        assertEquals(405, width, 4);
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The drag is 500 px, more than the 315 of room to the right, so the frame should stop at
        // the right end.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 600, 100, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 600, 100, 0));
        assertTrue(PreviewTest.until(() -> frame.getLeft() == 720 - width));
        set(R.id.screen_home);
        // the picture at the screen height is 2560 wide: 2560 / 720 picture pixels per frame pixel
        Bitmap home = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);
        // 2560 / 720 * 315 = 1120, so the frame's left edge maps to picture x 1120 and the cut is
        // 2560 - 1120 = 1440 wide, starting at red about 111.
        int left = (int) (2560f / 720 * (720 - width));
        assertEquals(2560 - left, home.getWidth(), 1);
        assertEquals(1440, home.getWidth(), 15);
        assertEquals(1280, home.getHeight());
        assertNear(255 * left / 2560, red(home, 0));
        assertNear(255, red(home, home.getWidth() - 1));
    }

    @Test
    public void greyLockEffectSetsGreyLockAndPlainHome() throws Exception {
        open(downloadedPicture("3003", 1600, 800), 0);
        setWall.findViewById(R.id.action_bar_title).performClick();
        // The double menu offers effects that set a different bitmap on home and lock in one step.
        setWall.findViewById(R.id.screen_double).performClick();
        assertEquals(View.VISIBLE, setWall.findViewById(R.id.menu_double).getVisibility());
        setWall.findViewById(R.id.screen_double_grey).performClick();
        String done = app.getString(R.string.wallpaper_is_set);
        assertTrue(PreviewTest.until(() -> done.equals(ShadowToast.getTextOfLatestToast())));
        int home = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(360, 640);
        int lock = wallpapers.getBitmap(WallpaperManager.FLAG_LOCK).getPixel(360, 640);
        // Red and blue of the home pixel differ, so home is not the grey version.
        assertTrue(Color.red(home) != Color.blue(home));
        // A grey pixel has equal channels; two levels of slack cover rounding in the conversion.
        assertEquals(Color.red(lock), Color.green(lock), 2);
        assertEquals(Color.red(lock), Color.blue(lock), 2);
    }

    @Test
    public void proEffectWhileUnpaidOpensTheStore() throws Exception {
        // the menu's server answer: ads from the first start (adShow 0, adStop 0), the PRO app's package
        Robolectric.buildActivity(MainActivity.class).setup();
        // Starting the main screen makes the app fetch its server config; the test waits until the
        // PRO package name has arrived.
        assertTrue(PreviewTest.until(() -> ConfigHelper.getPro() != null));
        assertEquals(0, FonApplication.AD_SHOW);
        open(downloadedPicture("3004", 1600, 800), 0);
        setWall.findViewById(R.id.action_bar_title).performClick();
        setWall.findViewById(R.id.screen_double).performClick();
        assertEquals(View.VISIBLE, setWall.findViewById(R.id.screen_double_pro1).getVisibility());
        setWall.findViewById(R.id.screen_double_sketch).performClick();
        // While unpaid, the sketch effect starts a store page for the PRO package instead of
        // setting anything.
        Intent market = shadowOf(setWall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString(), market.getDataString().endsWith("id=" + ConfigHelper.getPro()));
        // The activity stays open and the shadow records no lock wallpaper, so nothing was set.
        assertFalse(setWall.isFinishing());
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void aPictureFourScreensTallIsDecodedAtAQuarter() throws Exception {
        open(downloadedPicture("3009", 400, 5200), 0);
        // 5200 / 4 = 1300, so the loaded bitmap is a quarter of the picture's height; 20 px of
        // slack are allowed.
        assertEquals(1300, ((android.graphics.drawable.BitmapDrawable) image().getDrawable()).getBitmap().getHeight(), 20);
    }

    @Test
    public void narrowPictureRefusesScrollMode() throws Exception {
        // At the screen height this 800 x 1600 picture is only 640 px wide, under the 720 screen
        // width.
        open(downloadedPicture("3005", 800, 1600), 0);
        setWall.findViewById(R.id.set_wall_notfix).performClick();
        assertEquals(app.getString(R.string.not_scroll_wall), ShadowToast.getTextOfLatestToast());
        // After the refusal the scroll controls stay hidden and the fixed mode stays selected.
        assertEquals(View.GONE, setWall.findViewById(R.id.scroll_type).getVisibility());
        assertTrue(setWall.findViewById(R.id.set_wall_fix).isSelected());
    }

    @Test
    public void otherAppGetsTheSetAsChooser() throws Exception {
        Uri uri = downloadedPicture("3006", 1600, 800);
        open(uri, 0);
        setWall.findViewById(R.id.set_other).performClick();
        Intent chooser = shadowOf(setWall).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.set_as), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the ATTACH_DATA intent, which other apps receive with the picture's
        // uri.
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        // Android 10 and up: the content uri as it is
        assertEquals(uri, setAs.getData());
    }

    @Test
    public void viewOpensThePictureInAViewer() throws Exception {
        Uri uri = downloadedPicture("3008", 1600, 800);
        open(uri, 0);
        setWall.findViewById(R.id.action_bar_title).performClick();
        setWall.findViewById(R.id.screen_view).performClick();
        Intent view = shadowOf(setWall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
    }

    @Test
    public void xiaomiOffersHomeAndOtherAppOnly() throws Exception {
        // Setting the manufacturer on the build and the app's flag puts the activity in its
        // reduced menu.
        ShadowBuild.setManufacturer("Xiaomi");
        SettingsPref.setXiaomi(app);
        open(downloadedPicture("3007", 1600, 800), 0);
        for (int hidden : new int[]{R.id.screen_both, R.id.screen_lock, R.id.screen_double})
            assertEquals(View.GONE, setWall.findViewById(hidden).getVisibility());
        assertEquals(View.VISIBLE, setWall.findViewById(R.id.screen_home).getVisibility());
        setWall.findViewById(R.id.screen_other).performClick();
        Intent chooser = shadowOf(setWall).getNextStartedActivity();
        // The other-app button starts the same chooser as set_other, with an ATTACH_DATA intent
        // inside.
        assertEquals(Intent.ACTION_ATTACH_DATA, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    // a tablet with the phone tests' 720 x 1280 pixels (the screen size is read once per process)
    @Config(qualifiers = "sw600dp-w600dp-h1067dp-192dpi")
    public void tabletPreviewSetsTheWallpaperDirectly() {
        PreviewTest preview = new PreviewTest();
        preview.openTile(0, false);
        preview.preview.findViewById(R.id.ic_set_wallpaper).performClick();
        String done = app.getString(R.string.wallpaper_is_set);
        assertTrue(PreviewTest.until(() -> done.equals(ShadowToast.getTextOfLatestToast())));
        // both screens, cut to the screen from the middle of the picture
        Bitmap both = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(both, wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
        assertEquals(1280, both.getHeight());
        // Backend.colorOf for the tile, shifted right by 16, is compared with the red at the
        // wallpaper's centre, within 8.
        assertEquals(Backend.colorOf(preview.sids[0]) >> 16, Color.red(both.getPixel(both.getWidth() / 2, both.getHeight() / 2)), 8);
        // No activity was started: on this configuration the preview sets the wallpaper itself
        // instead of opening SetWallActivity.
        assertNull(shadowOf(preview.preview).getNextStartedActivity());
    }
}

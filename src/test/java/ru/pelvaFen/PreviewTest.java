/*
 * Robolectric tests of the image preview screen, run on a 360x640dp xhdpi screen with native
 * graphics so that pictures decode and views lay out. Each test opens the main screen, waits for
 * its grid, and clicks a tile. It records the sids the grid passed through the static
 * PreviewImageActivity.mItems and follows the started activity. It then polls with until(),
 * advancing the clock, until the tapped page's image is drawn. Assertions cover the pager page
 * fragments, the title, downloads into the folder and LoadedImgHelper, favourites, share, the
 * slideshow and the layout, and use the requests and downloads Backend recorded.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.Backend;
import media.MediaProvider;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.PreviewImageActivity;
import ru.pelvaFen.ui.dialogs.ProgressDialogFragment;
import ru.pelvaFen.ui.fragments.PreviewImageFragment;
import ru.pelvaFen.utils.Constants;

/** Issue 4: the preview screen, opened from a tile of the main screen's grid. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PreviewTest {

    /**
     * The main screen the tile was tapped on; badge() reads its menu.
     */
    MainActivity main;
    /**
     * The preview opened by openTile(), set anew in each test.
     */
    PreviewImageActivity preview;
    /** Sids of the grid ("new": newest first), as the grid handed them over. */
    String[] sids = new String[3];

    @Before
    public void setUp() {
        // Each test starts from a freshly reset Backend.
        Backend.reset();
        // Android 10+ keeps downloads in MediaStore
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Taps a tile of the grid and opens the preview it starts. */
    void openTile(int index, boolean gridPageUnknown) {
        // A fresh MainActivity is built through setup(), so its grid loads from the server.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.container).findViewById(R.id.recycler_view);
        assertTrue(until(() -> grid.getChildCount() > index));
        grid.getChildAt(index).performClick();
        // The first three sids are copied from the list the tile click handed to the preview,
        // before the list may be cleared below.
        for (int i = 0; i < sids.length; i++) sids[i] = PreviewImageActivity.mItems.get(0).get(i).getSid();
        // Clearing the shared list makes the preview fetch its page from the server itself.
        if (gridPageUnknown) PreviewImageActivity.mItems.clear();
        // Screens.follow returns the activity main started, here the preview.
        preview = (PreviewImageActivity) Screens.follow(main);
        // The tapped page must exist with its view, have its ImgObj, and show a drawable.
        assertTrue(until(() -> page(index) != null && page(index).mImgObj != null && shown(index)));
    }

    /** Runs the app, its clock moving (Picasso delivers its pictures in timed batches), until the condition holds. */
    static boolean until(BooleanSupplier condition) {
        // At most 200 rounds of 100 ms, up to 20 s of app time, with one last check after the
        // loop.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return true;
            Screens.run(100);
        }
        return condition.getAsBoolean();
    }

    /**
     * ViewPager keeps neighbouring pages too, so the fragment is matched by its mPosition. Only a
     * fragment whose view exists counts.
     */
    PreviewImageFragment page(int position) {
        for (Fragment f : preview.getSupportFragmentManager().getFragments())
            if (f instanceof PreviewImageFragment && ((PreviewImageFragment) f).mPosition == position && f.getView() != null)
                return (PreviewImageFragment) f;
        return null;
    }

    boolean shown(int position) {
        View image = page(position).getView().findViewById(R.id.image);
        // Shown means the image view is visible and has a drawable set.
        return image.getVisibility() == View.VISIBLE && ((android.widget.ImageView) image).getDrawable() != null;
    }

    int pager() {
        return ((ViewPager) preview.findViewById(R.id.pager)).getCurrentItem();
    }

    String title() {
        return ((TextView) preview.findViewById(R.id.action_bar_title)).getText().toString();
    }

    File downloaded(String sid) {
        // A downloaded picture is saved as <sid>.jpg in the app's download folder.
        return new File(FonApplication.sPathFolder, sid + ".jpg");
    }

    /**
     * Scans only the laid-out menu rows and returns the badge text of the row whose title matches
     * the resource; null if that row is not laid out.
     */
    String badge(int titleRes) {
        RecyclerView menu = main.findViewById(R.id.menu_container).findViewById(R.id.recycler_view);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            TextView title = row.findViewById(R.id.title);
            if (title != null && title.getText().toString().equals(main.getString(titleRes)))
                return ((TextView) row.findViewById(R.id.badge)).getText().toString();
        }
        return null;
    }

    /** The banner shows (the stand-in's ad rule as shipped) at the bottom, under a pager that has height. */
    void assertPagerAboveTheBanner() {
        View pager = preview.findViewById(R.id.pager), banner = preview.findViewById(R.id.yandex_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        int[] pagerAt = new int[2], bannerAt = new int[2];
        pager.getLocationOnScreen(pagerAt);
        banner.getLocationOnScreen(bannerAt);
        assertTrue(pager.getHeight() > 0);
        // The pager's bottom edge, pagerAt[1] plus its height, must not pass the banner's top, so
        // the two do not overlap.
        assertTrue(pagerAt[1] + pager.getHeight() <= bannerAt[1]);
    }

    void swipe(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Only DOWN and UP are sent, 50 ms apart at x=100; no MOVE events in between.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void openTileShowsItsImageTitleWarningBannerAndInfoPanel() {
        Backend.setWarning("Server maintenance tonight");
        openTile(1, false);
        assertEquals(1, pager());
        assertEquals(sids[1], page(1).mImgObj.getSid());
        // The title is position plus one over the item count: tile 1 gives "2 / 20".
        assertEquals("2 / 20", title());
        View warning = preview.findViewById(R.id.warning_box);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals("Server maintenance tonight", ((TextView) warning.findViewById(R.id.error_text)).getText().toString());
        // the banner stand-in follows the main screen's rule
        assertEquals(main.findViewById(R.id.banner).getVisibility(), preview.findViewById(R.id.yandex_banner).getVisibility());
        assertPagerAboveTheBanner();

        SlidingUpPanelLayout panel = preview.findViewById(R.id.sliding_layout);
        View image = page(1).getView().findViewById(R.id.image);
        // Dragging up from y=500 to y=300 on the image expands the info panel, and dragging back
        // down collapses it.
        swipe(image, 500, 300);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        swipe(image, 300, 500);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
    }

    @Test
    public void swipeShowsTheNextImage() {
        openTile(1, false);
        ((ViewPager) preview.findViewById(R.id.pager)).setCurrentItem(2, true);
        // The scroll is animated, so the page is polled until its image is drawn.
        assertTrue(until(() -> page(2) != null && shown(2)));
        assertEquals(sids[2], page(2).mImgObj.getSid());
        assertEquals("3 / 20", title());
    }

    @Test
    public void pageNotLoadedByTheGridIsFetchedFromTheServer() {
        // With the grid's list cleared, page 1 still ends up with the grid's sid.
        openTile(1, true);
        assertEquals(sids[1], page(1).mImgObj.getSid());
        // the grid's list call and the pages' own
        assertTrue(Backend.requests().stream().filter(r -> r.equals("GET /app/api.php/ img")).count() > 1);
    }

    @Test
    public void downloadSavesTheServersPictureAndCountsIt() throws Exception {
        openTile(0, false);
        String sid = sids[0];
        preview.findViewById(R.id.download).performClick();
        // Waits until the download is recorded locally and the Downloaded menu badge reads "1".
        assertTrue(until(() -> LoadedImgHelper.mItems.containsKey(sid) && "1".equals(badge(R.string.section_downloaded))));
        assertEquals(preview.getString(R.string.preview_downloaded), ShadowToast.getTextOfLatestToast());
        // the stand-in's picture: its colour, at the size it announced
        String sent = Backend.downloads().get(0);
        // Each recorded download starts with "<sid>|" and ends with "|<width>x<height>".
        assertTrue(sent, sent.startsWith(sid + "|"));
        BufferedImage image = ImageIO.read(downloaded(sid));
        // The saved file has exactly the size recorded for the download.
        assertEquals(sent.substring(sent.lastIndexOf('|') + 1), image.getWidth() + "x" + image.getHeight());
        // The centre pixel is compared per channel at shifts 0, 8 and 16 (blue, green, red),
        // allowing a difference up to 7 for JPEG loss. For example, 0x3366CC against 0x3569C9
        // passes.
        int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF;
        int want = Backend.colorOf(sid);
        for (int shift = 0; shift <= 16; shift += 8)
            assertTrue(Math.abs(((rgb >> shift) & 0xFF) - ((want >> shift) & 0xFF)) < 8);
        // After a successful download its button is hidden.
        assertEquals(View.GONE, preview.findViewById(R.id.download).getVisibility());
    }

    @Test
    public void originalDownloadAsksTheFullSize() {
        openTile(0, false);
        preview.findViewById(R.id.original_download).performClick();
        assertTrue(until(() -> downloaded(sids[0]).length() > 0 && LoadedImgHelper.mItems.containsKey(sids[0])));
        // sizeOf gives [width, height]; the original download must ask for exactly that full size.
        int[] size = Backend.sizeOf(sids[0]);
        assertTrue(Backend.downloads().get(0).endsWith("|" + size[0] + "x" + size[1]));
    }

    @Test
    public void cancelMidwayStopsTheDownloadAndLeavesNoFile() {
        // Slow downloads keep the progress dialog open long enough to be cancelled.
        Backend.setSlowDownloads(true);
        openTile(0, false);
        String sid = sids[0];
        preview.findViewById(R.id.download).performClick();
        ProgressDialogFragment[] dialog = new ProgressDialogFragment[1];
        // Polls until the progress dialog exists and shows a percentage, so the download has
        // really started.
        assertTrue(until(() -> {
            for (Fragment f : preview.getSupportFragmentManager().getFragments())
                if (f instanceof ProgressDialogFragment) dialog[0] = (ProgressDialogFragment) f;
            return dialog[0] != null && dialog[0].getDialog() != null
                    && ((TextView) dialog[0].getDialog().findViewById(R.id.progress_percent)).getText().length() > 0;
        }));
        View box = dialog[0].getDialog().getWindow().getDecorView();
        String resolution = ((TextView) box.findViewById(R.id.progress_resolution)).getText().toString();
        int[] size = Backend.sizeOf(sid);
        // The dialog states the picture's full resolution.
        assertTrue(resolution, resolution.contains(size[0] + "x" + size[1]));
        box.findViewById(R.id.btn_cancel_download).performClick();
        // After the cancel, 1.5 s of app time pass so a download still running would have time to
        // write its file.
        Screens.run(1500);
        assertFalse(downloaded(sid).exists());
        assertFalse(LoadedImgHelper.mItems.containsKey(sid));
        assertEquals(preview.getString(R.string.cancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAndRemoveFavourite() {
        openTile(0, false);
        String sid = sids[0];
        // The device identifier keys the favourites the server stores.
        String owner = FonApplication.getInstance().getIdentificator();
        preview.findViewById(R.id.add_favorite).performClick();
        // The like is recorded locally at once, before the server confirms it.
        assertTrue(LikeHelper.isLiked(sid));
        // The server's list and the Favourites menu badge catch up asynchronously.
        assertTrue(until(() -> Backend.favourites(owner).contains(sid) && "1".equals(badge(R.string.section_favorite))));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.delete_favorite).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.add_favorite).getVisibility());

        preview.findViewById(R.id.delete_favorite).performClick();
        assertFalse(LikeHelper.isLiked(sid));
        assertTrue(until(() -> !Backend.favourites(owner).contains(sid) && "0".equals(badge(R.string.section_favorite))));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.add_favorite).getVisibility());
    }

    @Test
    public void shareSendsTheImageThroughTheFileProvider() {
        openTile(0, false);
        shadowOf(preview).clickMenuItem(R.id.action_share);
        // Sharing starts a chooser that wraps the SEND intent.
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI is served by the FileProvider whose authority is the app string plus
        // ".fileprovider".
        assertEquals(preview.getString(R.string.app) + ".fileprovider", uri.getAuthority());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/Wall/" + sids[0]));
        // The shared picture is first written to share/wall.png in the cache directory.
        assertTrue(new File(preview.getCacheDir(), "share/wall.png").length() > 0);
    }

    @Test
    public void slideshowTurnsThePage() {
        openTile(0, false);
        shadowOf(preview).clickMenuItem(R.id.action_slideshow);
        // The slideshow state is a static flag on the activity.
        assertTrue(PreviewImageActivity.isSlideShowRunning);
        // Runs in 500 ms steps, up to 20 s, until the pager leaves the first page.
        for (int i = 0; i < 40 && pager() == 0; i++) {
            Screens.run(500);
        }
        assertEquals(1, pager());
        assertTrue(until(() -> page(1) != null && shown(1)));
        // a touch stops it
        swipe(preview.getWindow().getDecorView(), 300, 300);
        assertFalse(PreviewImageActivity.isSlideShowRunning);
    }

    @Test
    public void formatSwitchRedrawsHorizontally() {
        openTile(0, false);
        // Type 0 is the default; the vertical menu item sets type 1.
        assertEquals(0, SettingsPref.getSetFormatPreviewType(preview));
        shadowOf(preview).clickMenuItem(R.id.action_format_vertical);
        assertEquals(1, SettingsPref.getSetFormatPreviewType(preview));
        // After the switch, the page is fetched again at 960x540, and the test waits until it is
        // requested and drawn.
        String horizontal = "GET /app/prev/960x540/" + sids[0] + ".jpg";
        assertTrue(until(() -> Backend.requests().contains(horizontal) && shown(0)));
    }

    @Test
    public void downloadWhileServerDownShowsErrorAndLeavesNoFile() {
        openTile(0, false);
        // The server goes down only after the preview has loaded.
        Backend.setDown(true);
        preview.findViewById(R.id.download).performClick();
        String error = preview.getString(R.string.general_error);
        assertTrue(until(() -> error.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(downloaded(sids[0]).exists());
        assertFalse(LoadedImgHelper.mItems.containsKey(sids[0]));
    }

    @Test
    public void downloadSucceedsOnlyOnOkWithJpeg() {
        openTile(0, false);
        String error = preview.getString(R.string.general_error);
        // With failing responses, the download shows the general error and writes nothing.
        Backend.setFailing(true);
        preview.findViewById(R.id.download).performClick();
        assertTrue(until(() -> error.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(downloaded(sids[0]).exists());
        Backend.setFailing(false);
        // Resetting the toasts keeps the earlier error toast from satisfying the next wait.
        ShadowToast.reset();
        // 200, but JSON: the stand-in's image record in place of the picture
        String down = Constants.IMAGE_DOWN_URL;
        // The download URL is static, so it is restored in finally; otherwise later tests in the
        // same run would download from the JSON address.
        Constants.IMAGE_DOWN_URL = StandIn.url + "image/" + sids[0];
        try {
            preview.findViewById(R.id.download).performClick();
            assertTrue(until(() -> error.equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            Constants.IMAGE_DOWN_URL = down;
        }
        assertFalse(downloaded(sids[0]).exists());
        assertFalse(LoadedImgHelper.mItems.containsKey(sids[0]));
    }

    @Test
    public void leftLayoutWhenTheDownloadButtonIsSetLeft() {
        // The left-button setting must be stored before the preview opens, as the layout is chosen
        // when the screen is built.
        SettingsPref.setBtnDownloadingPosition(RuntimeEnvironment.getApplication(), true);
        openTile(0, false);
        View root = ((android.view.ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        // The content root is bound to the left-layout binding class.
        assertTrue(androidx.databinding.DataBindingUtil.getBinding(root) instanceof ru.pelvaFen.databinding.ActivityPreviewImageLeftBinding);
        assertPagerAboveTheBanner();
        preview.findViewById(R.id.download).performClick();
        // The download still completes from the left layout.
        assertTrue(until(() -> downloaded(sids[0]).length() > 0 && LoadedImgHelper.mItems.containsKey(sids[0])));
    }
}

/*
 * Exercises the favourites and downloads lists that MainActivity opens from its side menu. setUp
 * resets Backend, registers MediaProvider under the MediaStore authority and launches the
 * activity, waiting until the grid has tiles and the menu has its downloads row. likeTile likes a
 * grid tile through its heart and returns the new sid. download copies a picture from the server
 * into the downloads folder and can also mark it in the database. open taps a menu row and waits
 * for an exact row count. The tests then check the rows shown, the activities started by taps, the
 * files and previews on disk, and the ImgObj rows that row() reads.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import backend.Backend;
import media.MediaProvider;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.PathUtils;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.PreviewImageActivity;
import ru.pelvaFen.ui.activities.SetWallActivity;

/** Issue 6: the favourites and downloads lists, opened from the side menu's rows. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ListsTest {

    MainActivity main;

    @Before
    public void setUp() {
        Backend.reset();
        // The provider is registered before the activity starts, so MediaStore inserts and queries
        // from both the app and download() go to MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // More than two tiles must be laid out, because tests like tiles 0 and 1; the downloads
        // row must exist before open() can tap it.
        assertTrue(PreviewTest.until(() -> list().getChildCount() > 2 && menuRow(R.string.section_downloaded) != null));
    }

    /** The content's grid or list. */
    RecyclerView list() {
        // The lookup goes through the container first because the side menu has a RecyclerView
        // with the same id.
        return main.findViewById(R.id.container).findViewById(R.id.recycler_view);
    }

    View menuRow(int titleRes) {
        // Only rows that are currently laid out are searched, so a row scrolled out of view gives
        // null.
        RecyclerView menu = main.findViewById(R.id.menu_container).findViewById(R.id.recycler_view);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView title = menu.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().equals(main.getString(titleRes))) return menu.getChildAt(i);
        }
        return null;
    }

    /** Likes a tile of the main screen's grid with its heart. */
    String likeTile(int index) {
        View tile = list().getChildAt(index);
        // Waits for the tile's image before liking, because the favourites test later expects a
        // saved preview for each liked image.
        assertTrue(PreviewTest.until(() -> ((ImageView) tile.findViewById(R.id.image)).getDrawable() != null));
        // The liked sids are copied before the click; the sid that appears afterwards is the one
        // returned. The size check above ensures there is exactly one.
        java.util.Set<String> liked = new java.util.HashSet<>(LikeHelper.mItems.keySet());
        tile.findViewById(R.id.box_tgl_favorite).performClick();
        assertEquals(liked.size() + 1, LikeHelper.mItems.size());
        for (String sid : LikeHelper.mItems.keySet()) if (!liked.contains(sid)) return sid;
        return null;
    }

    void open(int titleRes, int rows) {
        menuRow(titleRes).performClick();
        // Requiring both the adapter's item count and the laid-out child count to equal rows means
        // the data has loaded and every row is on screen, so getChildAt(i) reaches each one.
        assertTrue(PreviewTest.until(() -> list() != null && list().getAdapter() != null
                && list().getAdapter().getItemCount() == rows && list().getChildCount() == rows));
    }

    /** A picture of the stand-in downloaded as the app does it: the file in the downloads folder (MediaStore), the mark. */
    ImgObj download(String sid, int crop, boolean mark) throws Exception {
        // The file name is registered with MediaStore through PathUtils first; then the bytes
        // served for the sid are copied into the downloads path, overwriting any earlier copy.
        PathUtils.setImageContentUri(main, sid + ".jpg");
        try (InputStream in = new URL(StandIn.url + "down/?id=" + sid).openStream()) {
            Files.copy(in, file(sid).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ImgObj imgObj = new ImgObj();
        imgObj.setSid(sid);
        imgObj.setCrop(crop);
        // With mark false, the file exists without a database row, which is the case the reconcile
        // test needs.
        if (mark) LoadedImgHelper.downloaded(main, imgObj);
        return imgObj;
    }

    File file(String sid) {
        return new File(PathUtils.getDownloadedPath(), sid + ".jpg");
    }

    ImgObj row(String sid) {
        // executeSingle returns null when no row has the sid, which the delete tests rely on.
        return new Select().from(ImgObj.class).where("sid = ?", sid).executeSingle();
    }

    @Test
    public void favouritesListTheLikedImagesWithTheirSavedPreviews() {
        String first = likeTile(0);
        String second = likeTile(1);
        open(R.string.section_favorite, 2);
        for (String sid : new String[]{first, second})
            assertTrue(new File(PathHelper.getImagePreviewSmallFavoriteDir(main), sid + ".jpg").length() > 0);
        assertTrue(PreviewTest.until(() -> ((ImageView) list().getChildAt(1).findViewById(R.id.image)).getDrawable() != null));
    }

    @Test
    public void tappingAFavouriteOpensThePreviewOverTheList() {
        likeTile(0);
        likeTile(1);
        open(R.string.section_favorite, 2);
        list().getChildAt(1).performClick();
        PreviewImageActivity preview = (PreviewImageActivity) Screens.follow(main);
        // The preview opened from the favourites list carries type 1.
        assertEquals(1, preview.getIntent().getIntExtra("type", -1));
        // PreviewTest's page helpers are reused by pointing its preview field at the screen opened
        // here.
        PreviewTest page = new PreviewTest();
        page.preview = preview;
        assertTrue(PreviewTest.until(() -> page.page(1) != null && page.page(1).mImgObj != null && page.shown(1)));
        assertEquals("2 / 2", page.title());
        assertTrue(LikeHelper.isLiked(page.page(1).mImgObj.getSid()));
    }

    @Test
    public void uncheckingAFavouriteUnlikesIt() {
        String first = likeTile(0);
        likeTile(1);
        String owner = FonApplication.getInstance().getIdentificator();
        // The list is opened only after the server holds the first like, so the later unlike has a
        // server entry to remove.
        assertTrue(PreviewTest.until(() -> Backend.favourites(owner).contains(first)));
        open(R.string.section_favorite, 2);
        View row = null;
        for (int i = 0; i < 2; i++) {
            // the list's order is the database's
            View r = list().getChildAt(i);
            // The adapter position indexes getFavoriteImages, which is how each laid-out row is
            // matched to its sid.
            ImgObj item = LikeHelper.getFavoriteImages().get(list().getChildAdapterPosition(r));
            if (first.equals(item.getSid())) row = r;
        }
        row.findViewById(R.id.tgl_favorite).performClick();
        assertFalse(LikeHelper.isLiked(first));
        // One favourite is left, so the menu badge shows "1" once the row has gone and the server
        // has dropped the like.
        assertTrue(PreviewTest.until(() -> list().getChildCount() == 1 && !Backend.favourites(owner).contains(first)
                && "1".equals(((TextView) menuRow(R.string.section_favorite).findViewById(R.id.badge)).getText().toString())));
    }

    @Test
    public void downloadsListIsReconciledWithTheFolder() throws Exception {
        download("1100", 0, false);           // a file the database does not know
        download("1101", 0, true);
        assertTrue(file("1101").delete());    // a mark whose file is gone
        open(R.string.section_downloaded, 1);
        // Opening the downloads list reconciles the database with the folder: 1100 gets a row
        // marked downloaded and 1101 loses its mark, which leaves one row.
        assertTrue(PreviewTest.until(() -> row("1100") != null && row("1100").is_downloaded() && !row("1101").is_downloaded()));
        assertTrue(LoadedImgHelper.mItems.containsKey("1100"));
        assertFalse(LoadedImgHelper.mItems.containsKey("1101"));
    }

    @Test
    public void tappingADownloadOpensSetWallWithItsFileAndCrop() throws Exception {
        download("1102", 30, true);
        open(R.string.section_downloaded, 1);
        list().getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SetWallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(30, intent.getIntExtra("crop", -1));
        assertEquals(intent.getData(), PathUtils.getImageContentUri(main, file("1102")));
    }

    @Test
    public void eachDownloadRowOpensItsOwnFileAfterAScrollAndAfterTheListChanges() throws Exception {
        ImgObj first = download("1120", 0, true);
        // Thirty downloads, sids 1120 to 1149, make the grid long enough to need scrolling;
        // adapter position 29 is expected to hold 1149.
        for (int i = 1; i < 30; i++) download(String.valueOf(1120 + i), 0, true);
        menuRow(R.string.section_downloaded).performClick();
        assertTrue(PreviewTest.until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 30));
        tapDownload(29, "1149");
        // deleted elsewhere: the list is read again without it
        LoadedImgHelper.deleteDownload(main, first, () -> LoadedImgHelper.deleteImage(first.getSid(), main));
        // After 1120 is deleted the list reloads with 29 items, and position 0 must then open
        // 1121's file rather than the old binding.
        assertTrue(PreviewTest.until(() -> list().getAdapter().getItemCount() == 29));
        tapDownload(0, "1121");
    }

    /** Scrolls the downloads grid to the row and taps it: set-wallpaper opens with the sid's file. */
    void tapDownload(int position, String sid) {
        list().scrollToPosition(position);
        // Scrolling only requests the row; the view holder exists once the row has been laid out.
        assertTrue(PreviewTest.until(() -> list().findViewHolderForAdapterPosition(position) != null));
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A missing intent is compared as null, so the failure reports the expected Uri instead of
        // throwing an exception.
        assertEquals(PathUtils.getImageContentUri(main, file(sid)), intent == null ? null : intent.getData());
    }

    @Test
    public void aFileDeletedBehindTheAppsBackDropsItsRow() throws Exception {
        download("1103", 0, true);
        download("1104", 0, true);
        open(R.string.section_downloaded, 2);
        // Both files are deleted after the list has loaded, so the tap hits a row whose file is
        // gone; the toast appears, nothing starts, and at least one row is dropped.
        assertTrue(file("1103").delete());
        assertTrue(file("1104").delete());
        list().getChildAt(0).performClick();
        assertEquals(main.getString(R.string.not_found) + ". " + main.getString(R.string.not_install_wall),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(PreviewTest.until(() -> list().getAdapter().getItemCount() < 2));
    }

    @Test
    public void editButtonOpensAViewer() throws Exception {
        download("1105", 0, true);
        open(R.string.section_downloaded, 1);
        list().getChildAt(0).findViewById(R.id.btn_edit).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The edit button opens an ACTION_VIEW intent for the file's MediaStore Uri.
        assertEquals(PathUtils.getImageContentUri(main, file("1105")), view.getData());
    }

    @Test
    public void likeToggleOnADownloadLikesAndUnlikesIt() throws Exception {
        download("1106", 0, true);
        open(R.string.section_downloaded, 1);
        View heart = list().getChildAt(0).findViewById(R.id.tgl_favorite);
        heart.performClick();
        assertTrue(LikeHelper.isLiked("1106"));
        heart.performClick();
        assertFalse(LikeHelper.isLiked("1106"));
    }

    @Test
    public void emptyListsShowTheirEmptyState() {
        // Each pair is a menu title and the empty-state text that its list must show.
        for (int[] list : new int[][]{{R.string.section_favorite, R.string.txt_empty_favorite},
                {R.string.section_downloaded, R.string.txt_empty_downloaded}}) {
            open(list[0], 0);
            String text = main.getString(list[1]);
            assertTrue(PreviewTest.until(() -> {
                TextView empty = main.findViewById(R.id.container).findViewById(R.id.empty);
                return empty.isShown() && text.equals(empty.getText().toString());
            }));
        }
    }

    @Test
    public void deletingADownloadKeepsALikedImagesPreview() throws Exception {
        // what the list's delete confirmation runs (its button is there below Android 10; from 10 on it is the edit button)
        ImgObj liked = download("1107", 0, true);
        ImgObj plain = download("1108", 0, true);
        LikeHelper.like(main, liked);
        File previews = new File(PathHelper.getImagePreviewSmallDownloadedDir(main));
        for (ImgObj item : new ImgObj[]{liked, plain}) {
            // A 30 by 30 bitmap is saved as each download's small preview, so there is a preview
            // file to keep or remove.
            LoadedImgHelper.saveImage(android.graphics.Bitmap.createBitmap(30, 30, android.graphics.Bitmap.Config.ARGB_8888), item.getSid());
            assertTrue(new File(previews, item.getSid() + ".jpg").exists());
            LoadedImgHelper.deleteDownload(main, item, () -> LoadedImgHelper.deleteImage(item.getSid(), main));
        }
        // The plain download loses its database row entirely, while the liked one keeps its row
        // with the downloaded flag cleared and keeps its preview.
        assertTrue(PreviewTest.until(() -> !file("1107").exists() && !file("1108").exists() && row("1108") == null));
        assertTrue(new File(previews, "1107.jpg").exists());
        assertFalse(new File(previews, "1108.jpg").exists());
        assertFalse(row("1107").is_downloaded());
        assertTrue(LikeHelper.isLiked("1107"));
        assertFalse(LoadedImgHelper.mItems.containsKey("1107"));
    }
}

/*
 * Uses MainActivity as a phone user would. launch builds the activity and waits until the side
 * menu, read through MenuFragment.mRecyclerView, has a "Nature" row. Tests tap menu rows, tabs and
 * the toolbar search, then poll with Screens.waitFor until the grid that gridFragment finds, or
 * Backend's records, reflect the action. Backend is cleared in setUp and keeps the requests, API
 * parameters, favourites and votes that the assertions read; count() counts the requests by their
 * tip. setUp also clears LikeHelper's cached likes and nulls PicassoHelper's static instance by
 * reflection.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.DomainReserveHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.PicassoHelper;
import ru.pelvaFen.net.entities.Section;
import ru.pelvaFen.ui.activities.ErrorBaseActivity;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.adapters.SectionAdapter;
import ru.pelvaFen.ui.adapters.WeakImagesAdapter;
import ru.pelvaFen.ui.events.RefreshMenu;
import ru.pelvaFen.ui.events.TabChangedMessageEvent;
import ru.pelvaFen.ui.fragments.FavoriteFragment;
import ru.pelvaFen.ui.fragments.ImageGridFragment;
import ru.pelvaFen.ui.fragments.MenuFragment;

/** Issue 3: the main screen, its side menu and the wallpaper grid, used as a phone user would. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        // LikeHelper.mItems is static; clearing it keeps likes from earlier tests out of the
        // favourites badge.
        LikeHelper.mItems.clear();
        // The grids' Picasso is a static singleton: one built for an earlier test's Application
        // would unregister from that Application when a refresh shuts it down.
        Field picasso = PicassoHelper.class.getDeclaredField("mInstance");
        picasso.setAccessible(true);
        // Setting the static field to null makes the next grid build a fresh Picasso for this
        // test's Application.
        picasso.set(null, null);
    }

    private MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue("menu lists the stand-in's sections", Screens.waitFor(() -> menuRow("Nature") != null));
        return activity;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void mainScreenOpensWithMenuAndSectionTabs() {
        launch();
        assertTrue(Screens.waitFor(() -> tileCount(grid()) > 0));
        // The home grid shows no tabs; they appear only after a section is picked.
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals("signed out: the login panel", View.VISIBLE, activity.findViewById(R.id.box_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.box_logout).getVisibility());

        TabListener listener = new TabListener();
        // The listener is registered before the tab is selected, so the TabChangedMessageEvent for
        // tab 3 is recorded.
        EventBus.getDefault().register(listener);
        menuRow("Nature").performClick();
        assertTrue(Screens.waitFor(() -> tileCount(grid()) > 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals("Nature", activity.getSupportActionBar().getTitle());
        // The section request carries the section key in its rzr parameter.
        assertEquals("nature", Backend.lastApiParams().get("rzr").getAsString());

        com.google.android.material.tabs.TabLayout tabLayout = activity.findViewById(R.id.tabs);
        // Four tabs are shown; tab index 3 sends top=3, as checked below.
        assertEquals(4, tabLayout.getTabCount());
        tabLayout.getTabAt(3).select();
        assertTrue("the random tab loads once selected", Screens.waitFor(() -> tileCount(grid()) > 0));
        EventBus.getDefault().unregister(listener);
        assertEquals(3, MainActivity.mPos);
        assertTrue(listener.tabs.contains(3));
        assertEquals("3", Backend.lastApiParams().get("top").getAsString());

        // tapping the random tab again asks for a new random selection
        int lists = count("img");
        tabLayout.getTabAt(3).select();
        assertTrue(Screens.waitFor(() -> count("img") > lists));
    }

    @Test
    public void sectionsAreStoredAndRefetchedWhenOlderThanAMinuteOrInAnotherLanguage() {
        launch();
        // The stored sections include every key Backend serves, plus the rows with rzr "new" and
        // "nice".
        List<Section> stored = new Select().from(Section.class).execute();
        List<String> rzr = new ArrayList<>();
        for (Section s : stored) rzr.add(s.getRzr());
        assertTrue(rzr.containsAll(Backend.sectionKeys()));
        assertTrue(rzr.contains("new") && rzr.contains("nice"));
        activity.finish();

        // A fresh menu within the minute comes from the database alone.
        int menuCalls = count("menu");
        launch();
        Screens.run(500);
        assertEquals(menuCalls, count("menu"));
        activity.finish();

        // Older than 60 s: the rows show from the database and are fetched again.
        new PrefHelper(activity, "main").saveLong("menu_last_updated", System.currentTimeMillis() - 61000);
        launch();
        assertTrue(Screens.waitFor(() -> count("menu") == menuCalls + 1));
        activity.finish();

        // Fetched in another language: fetched again in this one.
        new PrefHelper(activity, "main").saveString("menu_last_lang", "ru");
        launch();
        assertTrue(Screens.waitFor(() -> count("menu") == menuCalls + 2));
    }

    @Test
    public void sortByCountAndAlphabet() {
        launch();
        // Expected order: server sections (type 0) by descending download count; the comparator
        // returns b.down - a.down, so with 30 and 10 downloads it gives -20 and the 30 comes
        // first.
        List<Section> stored = new Select().from(Section.class).where("type = 0").execute();
        stored.sort((a, b) -> b.getDown() - a.getDown());
        List<String> expected = new ArrayList<>();
        for (Section s : stored) expected.add(s.getTitle());

        activity.findViewById(R.id.btn_sort_count).performClick();
        assertEquals(expected, serverRows());
        activity.findViewById(R.id.btn_sort_alphabet).performClick();
        // the stand-in's az order: abstract 1, animals 2, city 3, cars 4, nature 5, space 6
        assertEquals(List.of("Abstract", "Animals", "City", "Cars", "Nature", "Space"), serverRows());
    }

    @Test
    public void scrollingLoadsTheSecondPage() {
        launch();
        // Searching "a" returns more than 100 results, so a second page of 100 exists.
        search("a");
        RecyclerView grid = grid();
        assertTrue(Screens.waitFor(() -> tileCount(grid) > 100));
        grid.scrollToPosition(150);
        // Items are grouped by page, and page 1 holds offsets 100 to 199, so position 150 is found
        // in page 1 under key 150.
        assertTrue(Screens.waitFor(() -> adapter(grid).getItems().get(1) != null && tileAt(grid, 150) != null));
        assertEquals(100, adapter(grid).getItems().get(1).size());
        String down = String.valueOf(adapter(grid).getItems().get(1).get(150).getDown());
        // getText returns a CharSequence, hence contentEquals instead of equals.
        assertTrue(Screens.waitFor(() -> down.contentEquals(((TextView) tileAt(grid, 150).findViewById(R.id.count_down)).getText())));
    }

    @Test
    public void likeAndUnlikeATile() {
        launch();
        RecyclerView grid = grid();
        // Picasso hands decoded tiles over after a 200 ms batch delay on the paused clock
        assertTrue(PreviewTest.until(() -> tileAt(grid, 0) != null && tileAt(grid, 0).findViewById(R.id.box_like).isShown()));
        String sid = adapter(grid).getItems().get(0).get(0).getSid();
        String owner = FonApplication.getInstance().getIdentificator();

        // The same heart toggles the like; the first click adds it on the server and in LikeHelper
        // and sets the badge to 1.
        tileAt(grid, 0).findViewById(R.id.box_tgl_favorite).performClick();
        assertTrue(Screens.waitFor(() -> Backend.favourites(owner).contains(sid)));
        assertTrue(LikeHelper.isLiked(sid));
        assertEquals("1", badge(activity.getString(R.string.section_favorite)));

        tileAt(grid, 0).findViewById(R.id.box_tgl_favorite).performClick();
        assertTrue(Screens.waitFor(() -> !Backend.favourites(owner).contains(sid)));
        assertEquals("0", badge(activity.getString(R.string.section_favorite)));
    }

    @Test
    public void rateATile() {
        launch();
        RecyclerView grid = grid();
        // Picasso hands decoded tiles over after a 200 ms batch delay on the paused clock
        assertTrue(PreviewTest.until(() -> tileAt(grid, 0) != null && tileAt(grid, 0).findViewById(R.id.box_like).isShown()));
        ImgObj item = adapter(grid).getItems().get(0).get(0);
        tileAt(grid, 0).findViewById(R.id.box_rate).performClick();
        assertTrue(Screens.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null));
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        RatingBar bar = dialog.getView().findViewById(R.id.rating);
        // Touching 2 px from the right end selects the full rating, which is 5 as asserted.
        touch(bar, bar.getWidth() - 2);
        assertTrue(Screens.waitFor(() -> Backend.votes(item.getSid()).containsValue(5)));
        assertTrue(Screens.waitFor(() -> !dialog.isAdded()));
        // The tile must show the server's updated top value for the item after the vote.
        String top = String.valueOf(Backend.topOf(item.getSid()));
        assertEquals(5, item.getVote());
        assertTrue(Screens.waitFor(() -> top.equals(((TextView) tileAt(grid, 0).findViewById(R.id.info_rating)).getText().toString())));
    }

    @Test
    public void searchAWordShowsTheFoundCountAndTheServerWarning() {
        launch();
        Backend.setWarning("Maintenance tonight");
        search("cat");
        RecyclerView grid = grid();
        assertTrue(Screens.waitFor(() -> tileCount(grid) > 0));
        View warning = gridFragment().getView().findViewById(R.id.warning_box);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertTrue(Screens.texts(warning).contains("Maintenance tonight"));
        // A search request is sent with tip "sch" and the query in the sch parameter.
        assertEquals("sch", Backend.lastApiParams().get("tip").getAsString());
        assertEquals("cat", Backend.lastApiParams().get("sch").getAsString());
        // The toast shows the found count, which equals the grid's item count.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(String.valueOf(tileCount(grid))));
        assertEquals("cat", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void searchWithoutResultShowsTheEmptyState() {
        launch();
        search("zzzz");
        View root = gridFragment().getView();
        assertTrue(Screens.waitFor(() -> root.findViewById(R.id.box_empty).getVisibility() == View.VISIBLE));
        assertEquals(activity.getString(R.string.not_found), ((TextView) root.findViewById(R.id.empty)).getText().toString());
    }

    @Test
    public void serverErrorShowsTheErrorStateAndRetryLoads() {
        launch();
        // The server fails before the section is tapped, so its load ends in the error state; the
        // retry runs after failures are turned off.
        Backend.setFailing(true);
        menuRow("Cars").performClick();
        Screens.run(200);
        View root = gridFragment().getView();
        assertTrue(Screens.waitFor(() -> root.findViewById(R.id.box_error).getVisibility() == View.VISIBLE));
        Backend.setFailing(false);
        root.findViewById(R.id.btn_retry).performClick();
        assertTrue(Screens.waitFor(() -> root.findViewById(R.id.box_error).getVisibility() == View.GONE && tileCount(grid()) > 0));
    }

    @Test
    public void anErrorBroadcastIsShownInASnackbar() {
        launch();
        // The error arrives through LocalBroadcastManager, with the text in the ERROR_MSG extra.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ErrorBaseActivity.ACTION_ERROR)
                .putExtra(ErrorBaseActivity.ERROR_MSG, "Connection lost"));
        Screens.run(300);
        assertTrue(Screens.texts(activity.getWindow().getDecorView()).contains("Connection lost"));
    }

    @Test
    public void thumbnailsFailingWhileOnlineTurnToTheReserveDomain() {
        DomainReserveHelper reserve = DomainReserveHelper.getInstance(FonApplication.getInstance());
        // The helper is a singleton, so it is reset both before and after the test to keep its
        // state from leaking.
        reserve.reset();
        launch();
        search("a");
        RecyclerView grid = grid();
        assertTrue(Screens.waitFor(() -> tileCount(grid) > 100));
        Backend.setFailing(true);
        // Scrolling to 60 makes the grid load new thumbnails while the server fails and the
        // network is still up, which makes the helper switch to the reserve domain.
        grid.scrollToPosition(60);
        assertTrue(Screens.waitFor(reserve::needSupportDomain));
        Backend.setFailing(false);
        reserve.reset();
    }

    @Test
    public void leavingASearchBeforeItsAnswerWithAWarningKeepsTheAppRunning() {
        launch();
        Backend.setWarning("Maintenance tonight");
        View favourites = menuRow(activity.getString(R.string.section_favorite));
        // Baseline count of search requests; the loop below idles the main looper, for up to 10 s
        // of wall time, until the new search request has reached Backend.
        int asked = count("sch");
        MenuItem item = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("cat", true);
        for (long end = System.currentTimeMillis() + 10000; count("sch") == asked && System.currentTimeMillis() < end; )
            shadowOf(android.os.Looper.getMainLooper()).idle();
        // the user opens favourites before the answer comes
        favourites.performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        Screens.run(1000);
        // The container still holds FavoriteFragment, so the late search answer neither replaced
        // it nor crashed the app.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoriteFragment);
    }

    @Test
    public void aMenuRefreshWithoutSectionsHidesItsProgressAgain() {
        launch();
        View progress = activity.findViewById(R.id.rlProgress);
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Without an active network the refresh takes its offline path, which must hide the
        // progress.
        shadowOf(network).setActiveNetworkInfo(null);
        EventBus.getDefault().post(new RefreshMenu());
        assertTrue("offline", Screens.waitFor(() -> progress.getVisibility() == View.GONE));
        shadowOf(network).setActiveNetworkInfo(online);
        // Back online but with the server failing, the refresh takes its error path, which must
        // also hide the progress.
        Backend.setFailing(true);
        EventBus.getDefault().post(new RefreshMenu());
        assertTrue("server error", Screens.waitFor(() -> progress.getVisibility() == View.GONE));
        // Pull-to-refresh stays enabled after the failed refresh.
        assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh)).isEnabled());
    }

    @Test
    public void bestPictureNotificationOpensItsPreview() {
        // The JSON key id ends up as the picture's sid, as the grid check at the end shows.
        ImgObj best = new com.google.gson.Gson().fromJson("{\"id\":\"1100\",\"top\":4.5}", ImgObj.class);
        // The static flag is set before launch, so the activity treats the extras as a
        // best-picture notification.
        ImageGridFragment.isBestWallpaper = true;
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("position", 0).putExtra("max", 1).putExtra("sid", best);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(Screens.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals("ru.pelvaFen.ui.activities.PreviewImageActivity", preview.getComponent().getClassName());
        assertEquals(0, preview.getIntExtra("position", -1));
        // The grid's first item is the picture passed in the intent.
        assertEquals("1100", adapter(grid()).getItems().get(0).get(0).getSid());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void pagesAreKeyedByPageAndItemsByOffset() {
        launch();
        // Searching "e" returns more than 200 results, so a third page (page index 2) exists.
        search("e");
        RecyclerView grid = grid();
        assertTrue(Screens.waitFor(() -> tileCount(grid) > 200));
        grid.scrollToPosition(tileCount(grid) - 1);
        assertTrue(Screens.waitFor(() -> adapter(grid).getItems().get(2) != null));
        int max = adapter(grid).getMax();
        // page n holds the items from offset n * 100, each keyed by its own position; only the
        // pages in view (and 50 rows ahead) are asked for
        assertFalse(adapter(grid).getItems().containsKey(1));
        // Jumping straight to the last position skips page 1. Page 2 holds the items from offset
        // 200 up to max - 1, so with max = 250 it has 50 items keyed 200 to 249.
        assertEquals(max - 200, adapter(grid).getItems().get(2).size());
        assertTrue(adapter(grid).getItems().get(2).containsKey(200) && adapter(grid).getItems().get(2).containsKey(max - 1));
        assertFalse(adapter(grid).getItems().containsKey(3));
    }

    // ------------------------------------------------------------------ helpers

    public static class TabListener {
        /**
         * Tab indices are recorded in the order the events arrive.
         */
        final List<Integer> tabs = new ArrayList<>();

        @Subscribe
        public void on(TabChangedMessageEvent e) {
            tabs.add(e.tabSelected);
        }
    }

    private static int count(String tip) {
        int n = 0;
        // Each request string ends with a space and its tip, so requests are counted by that
        // suffix.
        for (String r : Backend.requests()) if (r.endsWith(" " + tip)) n++;
        return n;
    }

    private void search(String word) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView view = (SearchView) item.getActionView();
        // The query is submitted (true), so the search request is sent right away.
        view.setQuery(word, true);
        Screens.run(100);
    }

    private static void touch(View view, float x) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // DOWN and UP are sent at the same point, 50 ms apart, which the rating bar treats as a
        // tap at x.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private View menuRow(String title) {
        RecyclerView menu = MenuFragment.mRecyclerView;
        // Returns null until MenuFragment has created its list.
        if (menu == null) return null;
        SectionAdapter adapter = (SectionAdapter) menu.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (title.equals(adapter.getItemByPosition(i).getTitle())) {
                // Scrolls first so the row gets bound; the holder can still be null if the row has
                // not been laid out yet.
                menu.scrollToPosition(i);
                Screens.run(50);
                RecyclerView.ViewHolder holder = menu.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
        }
        return null;
    }

    private String badge(String title) {
        Screens.run(100);
        return ((TextView) menuRow(title).findViewById(R.id.badge)).getText().toString();
    }

    /** Titles of the server sections (type 0) in menu order. */
    private List<String> serverRows() {
        Screens.run(100);
        List<String> out = new ArrayList<>();
        SectionAdapter adapter = (SectionAdapter) MenuFragment.mRecyclerView.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Type 0 rows are server sections; a row of another type after any section fails the
            // assertion.
            if (adapter.getItemByPosition(i).getType() == 0) out.add(adapter.getItemByPosition(i).getTitle());
            else assertTrue("the menu's own rows stay above the sections", out.isEmpty());
        }
        return out;
    }

    /** The grid on screen: the shown tab's, or the single one. */
    private ImageGridFragment gridFragment() {
        ImageGridFragment single = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped. Without tabs, the last grid found is returned.
            // With tabs, only the grid whose top argument equals MainActivity.mPos is returned.
            if (!(f instanceof ImageGridFragment) || f.getView() == null) continue;
            if (activity.findViewById(R.id.tabs).getVisibility() != View.VISIBLE) single = (ImageGridFragment) f;
            else if (f.getArguments().getInt("top") == MainActivity.mPos) return (ImageGridFragment) f;
        }
        return single;
    }

    private RecyclerView grid() {
        // The wait's result is ignored; if no grid appears, the next line throws an exception.
        Screens.waitFor(() -> gridFragment() != null);
        return gridFragment().getView().findViewById(R.id.recycler_view);
    }

    private static WeakImagesAdapter adapter(RecyclerView grid) {
        return (WeakImagesAdapter) grid.getAdapter();
    }

    private static int tileCount(RecyclerView grid) {
        // Returns 0 for a missing grid or adapter, so polls can start before the grid is set up.
        return grid == null || grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    private static View tileAt(RecyclerView grid, int position) {
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}

package ru.pelvaFen.ui.fragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.turingtechnologies.materialscrollbar.DragScrollBar;

import java.util.HashSet;
import java.util.Set;

import ru.pelvaFen.R;
import ru.pelvaFen.helpers.LoadedBox;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.adapters.WeakRecyclerAdapter;
import ru.pelvaFen.ui.interfaces.LoadImagesListener;
import ru.pelvaFen.ui.settings.SettingsHelper;

/**
 * Base of a paged wallpaper grid: builds the grid (pull to refresh, warning box, scroll bar,
 * loading/empty/error states), turns the adapter's requests for positions into page requests and
 * starts the first load. The subclass builds the adapter and does the network requests.
 */
public abstract class AbstractGridFragment extends BaseFragment implements LoadImagesListener,
        SwipeRefreshLayout.OnRefreshListener, LoadedBox.IErrorListener {

    /** The tab of the random selection; see isWaitingForTab(). */
    private static final int TOP_RANDOM = 3;
    /** A grid resumed after this long reloads the page on screen (see trackUp()). */
    private static final long STALE_AFTER_MS = 10 * 60 * 1000L;

    protected RecyclerView mRecyclerView;
    protected GridLayoutManager layoutManager;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /** Server warning shown above the grid; holds the R.id.error_text TextView Warning fills. */
    protected LinearLayout mWarningBox;
    protected DragScrollBar mMaterialScrollBar;
    protected LoadedBox mLoadedBox;
    /** Whether the user wants the scroll bar (settings). */
    protected boolean needShowBar;
    /** Pages requested through loadImages and not yet known to be loaded. */
    protected final Set<Integer> mPending = new HashSet<>();

    private boolean mIsRandom;
    private long mPausedAt;

    /** Builds the adapter and sets it on mRecyclerView. */
    protected abstract void setupAdapter();

    /** Reloads the page that holds the first visible row. */
    protected abstract void trackUp();

    /** Loads a page and replaces the adapter's data with it (page 0 shows the loading state). */
    public abstract void loadData(int page);

    /** Loads a further page and adds it to the adapter. */
    public abstract void loadNext(int page);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The grid is random on the random tab or when is_rand_start is set. Without arguments
            // it stays false.
            mIsRandom = args.getInt("top", 0) == TOP_RANDOM || args.getBoolean("is_rand_start", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grid, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        mWarningBox = view.findViewById(R.id.warning_box);
        mMaterialScrollBar = view.findViewById(R.id.scroll_bar);

        layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.count_column));
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        needShowBar = SettingsHelper.isShowScrollBar(requireContext());
        mMaterialScrollBar.setRecyclerView(mRecyclerView);
        // The bar always starts hidden. needShowBar only records the setting, for the subclass to
        // act on.
        mMaterialScrollBar.setVisibility(View.GONE);
        mMaterialScrollBar.setScrollBarHidden(true);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mLoadedBox = new LoadedBox(view, mRecyclerView, this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment can outlive its view. Pages pending for an old view would otherwise never
        // be requested again.
        mPending.clear();
        setupAdapter();
        if (isWaitingForTab()) {
            // The random tab loads once it is selected (the tab change reaches the subclass).
            mLoadedBox.load();
        } else {
            loadData(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // elapsedRealtime ignores wall-clock changes and keeps counting during deep sleep.
        mPausedAt = SystemClock.elapsedRealtime();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts, ratings and the page itself may have changed while the screen was away.
        if (mPausedAt > 0 && SystemClock.elapsedRealtime() - mPausedAt > STALE_AFTER_MS
                && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter().getItemCount() > 0
                && !isWaitingForTab()) {
            trackUp();
        }
        // The time is reset so a later resume without a pause never uses an old timestamp.
        mPausedAt = 0;
    }

    /**
     * The random selection is fetched only while its tab is the selected one, so a tab that is
     * merely created beside the visible one asks the server for nothing.
     */
    private boolean isWaitingForTab() {
        // MainActivity.mPos holds the index of the selected tab.
        return mIsRandom && MainActivity.mPos != TOP_RANDOM;
    }

    /**
     * The adapter asks for an absolute position; its page is requested once. Positions past the
     * known end (the adapter looks 50 rows ahead) are ignored.
     */
    @Override
    public void loadImages(int position) {
        if (position < 0 || isWaitingForTab()) return;
        RecyclerView.Adapter<?> adapter = mRecyclerView == null ? null : mRecyclerView.getAdapter();
        // A count of 0 means the end is not known yet, so any position passes.
        if (adapter != null && adapter.getItemCount() > 0 && position >= adapter.getItemCount()) return;
        // Positions 0 to size-1 are page 0, size to 2*size-1 are page 1, and so on.
        int page = position / WeakRecyclerAdapter.size;
        // This class removes entries only by clearing the whole set, so each page is requested
        // once until then.
        if (mPending.contains(page)) return;
        mPending.add(page);
        loadNext(page);
    }

    /** Retry on the error state: load the first page again. */
    @Override
    public void onRetry() {
        // The set is cleared first, so page 0 and later pages can be requested again.
        mPending.clear();
        loadData(0);
    }

    /** Pull to refresh: forget the requested pages; the subclass loads page 0 again. */
    @Override
    public void onRefresh() {
        // Loading page 0 is left to the subclass's override.
        mPending.clear();
    }

    /** Stops the pull-to-refresh spinner. */
    protected void refreshDone() {
        // This is null before onCreateView, so it is safe to call early.
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
    }
}

/*
 * Builds a navigation list of sections: optional PRO or subscription rows, a favorites row and a
 * downloads row come first, followed by sections cached in the ActiveAndroid Section table, sorted
 * A to Z or by count. load reads the table on a background task and rebuilds the adapter on the
 * main thread. When the table is empty, or the cache is over a minute old or was fetched for
 * another language, updateSections asks the server through Retrofit, stores the returned config,
 * replaces the table in one transaction and calls load again. Badge broadcasts and EventBus events
 * redraw single rows or clear and reload everything. Row clicks reach the host through
 * MainActivity.selectMenuItem and the SectionListener taken in onAttach.
 */
package ru.pelvaFen.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.RateAppHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.net.entities.Section;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.net.responses.SectionRes;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.adapters.SectionAdapter;
import ru.pelvaFen.ui.events.CheckNewVersionMessageEvent;
import ru.pelvaFen.ui.events.RefreshMenu;
import ru.pelvaFen.ui.events.UpdateMenu;
import ru.pelvaFen.ui.helpers.AdsHelper;
import ru.pelvaFen.ui.helpers.ResPrefHelpers;
import ru.pelvaFen.ui.interfaces.SectionListener;
import ru.pelvaFen.ui.utils.DrawableUtils;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.utils.ResourceUtils;
import ru.pelvaFen.utils.Pref;

public class MenuFragment extends Fragment implements SectionListener {
    Toolbar mToolbar;
    public static final String STATE_ACTIVE_SORT_BTN = "state_active_sort_btn";
    public static final String STATE_POSITION_MENU = "state_position_menu";
    public static final String TAG = "MenuFragment";
    public static final String ACTION_UPDATED_FAVORITE_BADGE = "ru.pelvaFen.ACTION.UPDATED_FAVORITE_BADGE";
    public static final String ACTION_UPDATED_DOWNLOADING_BADGE = "ru.pelvaFen.ACTION.UPDATED_DOWNLOADING_BADGE";
    public static RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    SwipeRefreshLayout mSwipeRefreshLayout;
    SectionAdapter mAdapter;
    Button mBtnSortCount;
    Button mBtnSortAlphabet;
    private SectionListener mSectionListener;
    LinearLayout mBoxLogin;
    LinearLayout mBoxLogout;
    ProgressBar mProgressBar;
    RelativeLayout mRlProgressBar;
    /**
     * View id of the active sort button; sortMenu and updateSortBtns compare it with the two
     * button ids, and it survives recreation through STATE_ACTIVE_SORT_BTN.
     */
    int currentSort = R.id.btn_sort_alphabet;
    /**
     * Row index the adapter starts with as selected; it is 4, or 3 when the top row is left out
     * (see onCreateView), and updateSections can lower it to 2 or 3.
     */
    int positionMenu = 4;
    /**
     * Each of the two badge actions redraws just one row through refreshFavorite or
     * refreshDownloaded instead of rebuilding the list; any other action is ignored.
     */
    BroadcastReceiver mUpdatedBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(ACTION_UPDATED_FAVORITE_BADGE)) {
                MenuFragment.this.refreshFavorite();
            } else if (intent.getAction().equalsIgnoreCase(ACTION_UPDATED_DOWNLOADING_BADGE)) {
                MenuFragment.this.refreshDownloaded();
            }
        }
    };

    /**
     * Rows built in updateSections for the "nice" and "new" entries; they decide positionMenu
     * there.
     */
    Section newSection = null;
    Section premiumSection = null;
    PrefHelper prefHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement SectionListener, the cast fails, the listener stays
            // null and sectionSelect forwards nothing.
            mSectionListener = (SectionListener) context;
        } catch (ClassCastException e) { }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        mToolbar = view.findViewById(R.id.toolbar);
        mRecyclerView = view.findViewById(R.id.recycler_view);

        mBoxLogin = view.findViewById(R.id.box_login);
        mBoxLogout = view.findViewById(R.id.box_logout);
        mBtnSortCount = view.findViewById(R.id.btn_sort_count);
        mBtnSortAlphabet = view.findViewById(R.id.btn_sort_alphabet);
        mProgressBar = view.findViewById(R.id.progress);
        mRlProgressBar = view.findViewById(R.id.rlProgress);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh);

        prefHelper = new PrefHelper(requireActivity(), Pref.MAIN);
        // Java reads this as (!subscribe && !PRO) || subscribed, so a subscribed user always gets
        // 3. For example, with subscribe shown, PRO hidden and status 0, both sides are false and
        // the index stays 4.
        if (!ConfigHelper.isShowSubscribe() && !ConfigHelper.isShowPRO() || FonApplication.SUBSCRIBED_STATUS == 1) {
            positionMenu = 3;
        }

        if (savedInstanceState != null) {
            currentSort = savedInstanceState.getInt(STATE_ACTIVE_SORT_BTN, currentSort);
            // positionMenu is 3 or 4 at this point, so the saved position is always read, and 3 is
            // used when the bundle lacks it.
            if (positionMenu != 0) {
                positionMenu = savedInstanceState.getInt(STATE_POSITION_MENU, 3);
            }
        }

        // With the settings menu off, both sort buttons and the scroll bar are hidden; setup and
        // hideProgress also keep pull-to-refresh disabled in that mode.
        if (!ConfigHelper.isEnableSettingsMenu()) {
            view.findViewById(R.id.btn_sort_alphabet).setVisibility(View.GONE);
            view.findViewById(R.id.btn_sort_count).setVisibility(View.GONE);
            mRecyclerView.setScrollBarSize(0);
        }

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        // The click lambda casts the host to MainActivity, and any exception is swallowed, so
        // under another host a menu click does nothing.
        mAdapter = new SectionAdapter(getActivity(), this, positionMenu, mLinearLayoutManager, menuSelectItem -> {
            try {
                ((MainActivity) getActivity()).selectMenuItem(menuSelectItem);
            } catch (Exception ignored) { }
        });

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mBtnSortCount.setOnClickListener(mSortListener);
        mBtnSortAlphabet.setOnClickListener(mSortListener);

        // sortMenu runs on a still empty adapter here; load fills it asynchronously and sorts
        // again when its rows arrive.
        updateSortBtns();
        sortMenu();
        load();

        IntentFilter intentFilter = new
                IntentFilter(ACTION_UPDATED_FAVORITE_BADGE);
        intentFilter.addAction(ACTION_UPDATED_DOWNLOADING_BADGE);
        // Registered on the activity for the life of this view and unregistered in onDestroyView,
        // so each new view registers again.
        getActivity().registerReceiver(mUpdatedBadgeReceiver, intentFilter);
        setup();

        return view;
    }

    private void setup() {
        // A pull starts the same path as a forced refresh: the overlay is shown, then the table is
        // reloaded.
        mSwipeRefreshLayout.setOnRefreshListener(() -> refreshMenu());

        if (ConfigHelper.isEnableSettingsMenu()) {
            mRecyclerView.setOnTouchListener((v, event) -> {
                // Pull-to-refresh is enabled only while the first row is fully visible, so a
                // downward swipe in the middle of the list scrolls it instead. Returning false
                // lets the RecyclerView still handle the touch.
                mSwipeRefreshLayout.setEnabled(mLinearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0);
                return false;
            });
        } else mSwipeRefreshLayout.setEnabled(false);
    }

    private void refreshMenu() {
        showProgress();
        load();
    }

    private void showProgress() {
        // The pull spinner is cleared and further pulls are blocked while the full overlay is
        // shown; hideProgress re-enables pulls only when the settings menu is on, matching setup.
        mSwipeRefreshLayout.setRefreshing(false);
        mSwipeRefreshLayout.setEnabled(false);
        mRlProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mRlProgressBar.setVisibility(View.GONE);
        if (ConfigHelper.isEnableSettingsMenu()) mSwipeRefreshLayout.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLoginPanel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_ACTIVE_SORT_BTN, currentSort);
        // The adapter's current selection is stored, not positionMenu, so a row the user clicked
        // is restored after recreation.
        outState.putInt(STATE_POSITION_MENU, mAdapter.getSelectedPosition());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Unregistering a receiver that is not registered throws; the catch keeps view
            // teardown from failing in that case.
            getActivity().unregisterReceiver(mUpdatedBadgeReceiver);
        } catch (Exception ignored) { }
    }

    public void clearAndLoadNewMenuData() {
        try {
            // Only rows with count -1 or higher are removed. If no others exist, load then finds
            // the table empty and fetches the sections again.
            new Delete().from(Section.class).where("count > -1").execute();
        } catch (SQLiteException ignored) {
            // the table may not exist yet
        }
        refreshMenu();
    }

    private void load() {
        // The table is read off the main thread; onPostExecute runs on the main thread and does
        // nothing once the fragment has no activity.
        new AsyncTask<Void, Void, List<Section>>() {
            @Override
            protected List<Section> doInBackground(Void... params) {
                return new Select().from(Section.class)
                        .execute();
            }

            @Override
            protected void onPostExecute(List<Section> response) {
                super.onPostExecute(response);
                if (getActivity() != null) {
                    int size = response.size();
                    for (int i = 0; i < size; i++) {
                        // Cached rows carry no drawable, so type 4 and type 3 rows get theme icons
                        // each time they are loaded.
                        if (response.get(i).getType() == 4) {
                            response.get(i).setIcon(
                                    ResourceUtils.getDrawableByAttrId(
                                            getActivity(), R.attr.menu_icon_best
                                    )
                            );
                        }
                        if (response.get(i).getType() == 3) {
                            if (ConfigHelper.isEnableSettingsMenu()) {
                                response.get(i).setIcon(
                                        ResourceUtils.getDrawableByAttrId(
                                                getActivity(),
                                                R.attr.menu_icon_new
                                        )
                                );
                            } else {
                                response.get(i).setIcon(
                                        ResourceUtils.getDrawableByAttrId(
                                                getActivity(),
                                                R.attr.menu_icon_new
                                        )
                                );
                            }
                        }
                    }

                    // The list is rebuilt from scratch in a fixed order: PRO row (type 6) or
                    // subscription row (type 5), then favorites (type 1), then downloads (type 2),
                    // then the table rows. refreshFavorite and refreshDownloaded depend on these
                    // positions.
                    mAdapter.clear();

                    Section proRow = new Section();
                    proRow.setCount(0);
                    proRow.setIcon(R.drawable.ic_action_premium_white);
                    proRow.setType(6);
                    proRow.setRzr(getString(R.string.menu_pro));
                    if (showsProRow()) {
                        mAdapter.addData(proRow);
                    }

                    Section premiumRow = new Section();
                    premiumRow.setCount(0);
                    premiumRow.setIcon(ResourceUtils.getDrawableByAttrId(
                            getActivity(),
                            R.attr.menu_icon_premium
                    ));
                    premiumRow.setType(5);
                    premiumRow.setRzr(getString(R.string.section_premium));
                    if (showsPremiumRow()) {
                        mAdapter.addData(premiumRow);
                    }

                    Section favoriteRow = new Section();
                    favoriteRow.setCount(0);
                    favoriteRow.setIcon(ResourceUtils.getDrawableByAttrId(
                            getActivity(),
                            R.attr.menu_icon_favorite
                    ));
                    favoriteRow.setType(1);
                    favoriteRow.setRzr(getString(R.string.section_favorite));
                    mAdapter.addData(favoriteRow);

                    Section downloadedRow = new Section();
                    downloadedRow.setCount(1);
                    downloadedRow.setIcon(ResourceUtils.getDrawableByAttrId(
                            getContext(),
                            R.attr.menu_icon_downloaded
                    ));
                    downloadedRow.setType(2);
                    downloadedRow.setRzr(getString(R.string.section_downloaded));
                    mAdapter.addData(downloadedRow);

                    // An empty table keeps only the fixed rows and starts a fetch; a successful
                    // fetch calls load again to rebuild with the saved rows.
                    if (response.size() == 0) {
                        updateSections(FonApplication.Lang);
                    } else {
                        hideProgress();
                        // updateMenu may fetch again if the cache is stale, while the cached rows
                        // are shown at once. updateSections saves the time and language, so the
                        // load it triggers finds the cache fresh and does not fetch again.
                        updateMenu();
                        mAdapter.addData(response);
                        sortMenu();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    public void updateAdapter() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Works like load, except that type 4 rows get the premium icon, the subscription row is
     * always added, no PRO row is added and the overlay is not hidden. It then forwards selected
     * to the listener and clicks row positionMenu.
     */
    private void load(final Section selected) {
        new AsyncTask<Void, Void, List<Section>>() {
            @Override
            protected List<Section> doInBackground(Void... params) {
                return new Select().from(Section.class)
                        .execute();
            }

            @Override
            protected void onPostExecute(List<Section> response) {
                super.onPostExecute(response);
                if (getActivity() != null) {
                    int size = response.size();
                    for (int i = 0; i < size; i++) {
                        if (response.get(i).getType() == 4) {
                            response.get(i).setIcon(
                                    ResourceUtils.getDrawableByAttrId(
                                            getActivity(),
                                            R.attr.menu_icon_premium
                                    )
                            );
                        }
                        if (response.get(i).getType() == 3) {
                            if (ConfigHelper.isEnableSettingsMenu()) {
                                response.get(i).setIcon(
                                        ResourceUtils.getDrawableByAttrId(
                                                getActivity(),
                                                R.attr.menu_icon_new
                                        )
                                );
                            } else {
                                response.get(i).setIcon(
                                        ResourceUtils.getDrawableByAttrId(
                                                getActivity(),
                                                R.attr.menu_icon_new
                                        )
                                );
                            }
                        }
                    }
                    mAdapter.clear();

                    Section premiumRow = new Section();
                    premiumRow.setCount(0);
                    premiumRow.setIcon(ResourceUtils.getDrawableByAttrId(
                            getActivity(),
                            R.attr.menu_icon_premium
                    ));
                    premiumRow.setType(5);
                    premiumRow.setRzr(getString(R.string.section_premium));
                    mAdapter.addData(premiumRow);

                    Section favoriteRow = new Section();
                    favoriteRow.setCount(0);
                    favoriteRow.setIcon(ResourceUtils.getDrawableByAttrId(
                            getActivity(),
                            R.attr.menu_icon_favorite
                    ));
                    favoriteRow.setType(1);
                    favoriteRow.setRzr(getString(R.string.section_favorite));
                    mAdapter.addData(favoriteRow);

                    Section downloadedRow = new Section();
                    downloadedRow.setCount(1);
                    downloadedRow.setIcon(ResourceUtils.getDrawableByAttrId(
                            getContext(),
                            R.attr.menu_icon_downloaded
                    ));
                    downloadedRow.setType(2);
                    downloadedRow.setRzr(getString(R.string.section_downloaded));
                    mAdapter.addData(downloadedRow);

                    if (response.size() == 0) {
                        updateSections(FonApplication.Lang);
                    } else {
                        updateMenu();
                        mAdapter.addData(response);
                        sortMenu();
                    }

                    sectionSelect(selected);
                    // getChildAt counts only the views currently laid out and returns null when
                    // fewer children exist, so the adapter may get a null view here.
                    mAdapter.onItemClick(positionMenu,  mRecyclerView.getChildAt(positionMenu));
                }
            }
        }.execute();
    }

    private void updateSections(String lang) {
        // Without a connection nothing is requested, and when the table is empty the menu keeps
        // only its fixed rows; a refresh's progress overlay is hidden again.
        if (!NetworkUtils.isInternetConnection(getActivity())) { hideProgress(); return; }
        // The language is saved before the request is sent, so updateMenu's language check passes
        // for the reload that follows a successful fetch.
        showProgress();
        prefHelper.saveString(Pref.MENU_LAST_LANG, lang);

        HttpHelper.getInstance()
                .getHttpService()
                .getSections(RequestHelper.getSectionData(lang, FonApplication.mLangDef), new Callback<SectionRes>() {
                    @Override
                    public void success(SectionRes sectionRes, Response response) {
                        // Config is stored before the isAdded check, so it is kept even if the
                        // fragment has left its activity; a failure in any of these steps is only
                        // logged.
                        try {
                            ConfigHelper.setNewAppRequest(sectionRes.getNewApp());
                            ConfigHelper.setAppRequest(sectionRes.getApp());
                            ConfigHelper.setPro(sectionRes.getPro());
                            ConfigHelper.setAds(sectionRes.getAds());
                            ResPrefHelpers.save(sectionRes.getRes());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(isAdded()) {
                            try {
                                // Needs a context, which is why it sits after the isAdded check.
                                SettingsPref.saveDeveloperLink(getContext(), sectionRes.getDeveloper());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // An empty or missing sort list leaves the table and selection as they
                            // are; only the overlay is hidden.
                            if (sectionRes != null && sectionRes.getSort() != null && sectionRes.getSort().length > 0) {
                                // All cached rows, the fixed-count ones included, are dropped
                                // before the new set is saved.
                                new Delete().from(Section.class).execute();
                                if (ConfigHelper.isShowPremiumItemMenu()) {
                                    premiumSection = new Section();
                                    premiumSection.setRzr("nice");
                                    premiumSection.setTitle(getString(R.string.section_best));
                                    premiumSection.setCount(sectionRes.nice);
                                    premiumSection.setType(4);
                                    premiumSection.save();
                                }

                                // A count of 0 still creates the "new" row; only a negative count
                                // leaves it out.
                                if (sectionRes.getNewCountItem() >= 0) {
                                    newSection = new Section();
                                    newSection.setRzr("new");
                                    newSection.setTitle(getString(R.string.menu_new));
                                    newSection.setCount(sectionRes.getNewCountItem());
                                    newSection.setType(3);
                                    newSection.save();
                                }

                                // Example: settings menu on, PRO shown, not a pro version, PRO
                                // config present and no "nice" row. All four inner tests are
                                // false, so the first branch fails, and the second matches on
                                // settings-on with no "nice" row, giving 3. When neither branch
                                // matches, the index is kept.
                                if (premiumSection == null && (!ConfigHelper.isEnableSettingsMenu() || !ConfigHelper.isShowPRO()
                                        || ConfigHelper.isProVersion() || ConfigHelper.getPro() == null)) {
                                    positionMenu = 2;
                                    mAdapter.setSelectedPosition(positionMenu);
                                } else if ((!ConfigHelper.isEnableSettingsMenu() && newSection != null)
                                        || (ConfigHelper.isEnableSettingsMenu() && premiumSection == null)) {
                                    positionMenu = 3;
                                    mAdapter.setSelectedPosition(positionMenu);
                                }

                                FonApplication.getInstance().mDomain.saveDomain(getActivity(), sectionRes.domain);
                                FonApplication.getInstance().mDomain.fetch(getActivity());

                                AdsHelper.handleAdsSettings(
                                        getActivity(),
                                        sectionRes.getAdMob(),
                                        sectionRes.getAdShow(),
                                        sectionRes.getAdStop()
                                );

                                // -1 means no start time has been stored yet, so only the first
                                // server utime is kept, both in prefs and in memory.
                                if (prefHelper.getLong(Pref.AdsBanner.APP_TIME_RUNNING, -1) == -1) {
                                    prefHelper.saveLong(Pref.AdsBanner.APP_TIME_RUNNING, sectionRes.getUtime());
                                    FonApplication.TIME_APP_RUNNING = sectionRes.getUtime();
                                }

                                try {
                                    // endTransaction in finally rolls back every save unless the
                                    // loop finishes and marks the transaction successful, so a
                                    // failing row leaves none of the new rows saved.
                                    ActiveAndroid.beginTransaction();
                                    for (Section section : Arrays.asList(sectionRes.getSort())) {
                                        section.save();
                                    }
                                    ActiveAndroid.setTransactionSuccessful();
                                } finally {
                                    ActiveAndroid.endTransaction();
                                }
                                PrefHelper prefHelper = new PrefHelper(getActivity(), Pref.MAIN);
                                // This timestamp is what updateMenu measures staleness from.
                                prefHelper.saveLong(Pref.MENU_LAST_UPDATED, System.currentTimeMillis());
                                prefHelper.saveInt(Pref.CURRENT_VERION, sectionRes.getVersion());
                                prefHelper.saveInt("noads", sectionRes.getNoads());
                                if (sectionRes.getRate() == 1) {
                                    FonApplication.mNeedRate = true;
                                    RateAppHelper.setWasntRate();
                                }
                                EventBus.getDefault().post(new CheckNewVersionMessageEvent());
                                FonApplication.mReserv = sectionRes.getRezerv();

                                if (getActivity() != null && getActivity() instanceof MainActivity) {
                                    ((MainActivity) getActivity()).showOrHideAdsIfNeed();
                                }
                                // Rebuilds the list from the rows just saved; since the timestamp
                                // is now fresh, it does not trigger another fetch.
                                load();
                            }
                            hideProgress();
                        }
                    }

                    // On a network failure the progress overlay is hidden, so a pull can refresh
                    // again; nothing is retried here.
                    @Override
                    public void failure(RetrofitError error) {
                        hideProgress();
                    }
                });
    }

    public void updateLoginPanel() {
        if (User.getAuth(getContext()).equals("")) {
            mBoxLogin.setVisibility(View.VISIBLE);
            mBoxLogout.setVisibility(View.GONE);
        } else {
            mBoxLogin.setVisibility(View.GONE);
            mBoxLogout.setVisibility(View.VISIBLE);
            // Each resume with the logout box shown reloads the menu from the table, on top of the
            // load done in onCreateView.
            load();
        }
    }

    @Override
    public void sectionSelect(Section section) {
        if (mSectionListener != null) {
            mSectionListener.sectionSelect(section);
        }
    }

    View.OnClickListener mSortListener = v -> {
        // Stores the clicked button's id, which sortMenu then matches against the two sort ids.
        currentSort = v.getId();
        updateSortBtns();
        sortMenu();
    };

    private void sortMenu() {
        if (currentSort == R.id.btn_sort_alphabet) {
            mAdapter.sortByAZ();
        } else if (currentSort == R.id.btn_sort_count) {
            mAdapter.sortByCount();
        }
        // Scrolling to the top after each sort keeps the first row in view, which setup also needs
        // to re-enable pulls.
        mRecyclerView.scrollToPosition(0);
    }

    private void updateSortBtns() {
        if (currentSort == R.id.btn_sort_alphabet) {
            activeBtnSortAlphabet();
        } else {
            // Any id other than the alphabet button highlights the count button.
            activeBtnSortCount();
        }
    }

    private void activeBtnSortCount() {
        DrawableUtils.setTint(getActivity(), R.color.accentDarkTheme, mBtnSortCount);
        DrawableUtils.setTint(getActivity(), R.color.white, mBtnSortAlphabet);
    }

    private void activeBtnSortAlphabet() {
        DrawableUtils.setTint(getActivity(), R.color.accentDarkTheme, mBtnSortAlphabet);
        DrawableUtils.setTint(getActivity(), R.color.white, mBtnSortCount);
    }

    private void updateMenu() {
        PrefHelper prefHelper = new PrefHelper(getActivity(), Pref.MAIN);
        long lastUpdated = prefHelper.getLong(Pref.MENU_LAST_UPDATED, 0);
        // Example: 30000 ms since the last fetch is fresh and 61000 ms is stale. With no saved
        // time the default 0 makes the cache stale.
        boolean isOutdated = System.currentTimeMillis()-lastUpdated > 60000;

        // A language differing from the one last fetched forces a fetch regardless of age. The
        // stored language defaults to "en", so with nothing stored and "en" active only the timer
        // counts.
        isOutdated = !(FonApplication.Lang.equalsIgnoreCase(prefHelper.getString(Pref.MENU_LAST_LANG, "en"))) || isOutdated;

        if (isOutdated && NetworkUtils.isInternetConnection(getActivity())) {
            updateSections(FonApplication.Lang);
        }
    }

    /** load() adds the PRO row on top by this rule. */
    private static boolean showsProRow() {
        return !ConfigHelper.isProVersion() && !ConfigHelper.isShowSubscribe()
                && ConfigHelper.isEnableSettingsMenu() && ConfigHelper.isShowPRO();
    }

    /** load() adds the subscription row on top by this rule. */
    private static boolean showsPremiumRow() {
        return ConfigHelper.isShowSubscribe() && FonApplication.SUBSCRIBED_STATUS != 1;
    }

    /**
     * The favorite row sits at index 1 when a PRO or subscription row comes first, and at index 0
     * otherwise, by the rules load() adds those rows by.
     */
    public void refreshFavorite() {
        // Only one top row can exist, because the PRO rule needs isShowSubscribe false and the
        // subscription rule needs it true, so favorites is at index 0 or 1. Both rules read the
        // config at call time.
        if (showsProRow() || showsPremiumRow())
            mRecyclerView.getAdapter().notifyItemChanged(1);
        else
            mRecyclerView.getAdapter().notifyItemChanged(0);
    }

    /**
     * Downloads always sits right after favorites, at index 2 or 1 by the same rule.
     */
    public void refreshDownloaded() {
        if (showsProRow() || showsPremiumRow())
            mRecyclerView.getAdapter().notifyItemChanged(2);
        else
            mRecyclerView.getAdapter().notifyItemChanged(1);
    }

    @Override
    public void onStart() {
        // The bus delivers UpdateMenu and RefreshMenu only between onStart and onStop; events
        // posted while stopped are not received here.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateMenu event) {
        // Only a false flag is passed to the adapter; true leaves the adapter's flag unchanged.
        // The list is redrawn in both cases.
        if (!event.isNewVersion()) mAdapter.setNewVersion(event.isNewVersion());
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshMenu event) {
        // Runs on the main thread through ThreadMode.MAIN, since it deletes rows and updates the
        // progress views.
        clearAndLoadNewMenuData();
    }
}

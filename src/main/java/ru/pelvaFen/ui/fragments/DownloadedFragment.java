package ru.pelvaFen.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.pelvaFen.R;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.LoadedBox;
import ru.pelvaFen.ui.adapters.DownloadedAdapter;
import ru.pelvaFen.ui.interfaces.LoadImagesListener;

/**
 * The wallpapers the user downloaded, in a grid. Only images whose file is still in the download
 * folder are listed (LoadedImgHelper.mItems); a tap opens the set-wallpaper screen for the file.
 */
public class DownloadedFragment extends BaseFragment implements LoadImagesListener {

    public static final String TAG = "DownloadedFragment";

    private RecyclerView mRecyclerView;
    private DownloadedAdapter mAdapter;
    private LoadedBox mLoadedBox;
    private AsyncTask<Void, Void, List<ImgObj>> mLoadTask;
    /** Sids of the list last handed to the adapter. */
    private List<String> mShownSids = new ArrayList<>();

    /**
     * The adapter starts a check of the download folder; when it (or any other download) changes
     * the list of downloaded files, the grid is read again.
     */
    private final BroadcastReceiver mDownloadsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    public static DownloadedFragment getInstance() {
        return new DownloadedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_grid, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.count_column)));
        FavoriteFragment.updateImageQuality(requireContext());
        mAdapter = new DownloadedAdapter(requireContext(), this);
        mRecyclerView.setAdapter(mAdapter);
        mLoadedBox = new LoadedBox(view, mRecyclerView, this::load);
        ((TextView) mLoadedBox.getEmptyBox().findViewById(R.id.empty)).setText(R.string.txt_empty_downloaded);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadedBox.load();
    }

    @Override
    public void onStart() {
        super.onStart();
        requireContext().registerReceiver(mDownloadsChanged,
                new IntentFilter(MenuFragment.ACTION_UPDATED_DOWNLOADING_BADGE));
        load();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            requireContext().unregisterReceiver(mDownloadsChanged);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onDestroyView() {
        if (mLoadTask != null) mLoadTask.cancel(false);
        super.onDestroyView();
    }

    /** Reads the downloaded images (database order) whose file exists, then shows them. */
    private void load() {
        if (mLoadTask != null) mLoadTask.cancel(false);
        mLoadTask = new AsyncTask<Void, Void, List<ImgObj>>() {
            @Override
            protected List<ImgObj> doInBackground(Void... voids) {
                List<ImgObj> result = new ArrayList<>();
                try {
                    List<ImgObj> rows = LoadedImgHelper.getDownloadedImage();
                    if (rows != null) {
                        for (ImgObj imgObj : rows) {
                            if (imgObj != null && imgObj.getSid() != null
                                    && LoadedImgHelper.mItems.containsKey(imgObj.getSid())) {
                                result.add(imgObj);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<ImgObj> list) {
                if (!isAdded() || mAdapter == null) return;
                List<String> sids = FavoriteFragment.sidsOf(list);
                // Unchanged downloads keep the grid (and its scroll state) as it is.
                if (mAdapter.getItemCount() != list.size() || !sids.equals(mShownSids)) {
                    mShownSids = sids;
                    mAdapter.clear();
                    mAdapter.initData(list, RecyclerView.SCROLL_STATE_IDLE);
                }
                updateState();
            }
        }.execute();
    }

    private void updateState() {
        if (mAdapter.getItemCount() == 0) {
            mLoadedBox.empty();
        } else {
            mLoadedBox.result();
        }
    }

    /** All downloads are read at once, so there is never a page to fetch. */
    @Override
    public void loadImages(int position) {
    }

    /** A tile was deleted or unliked. */
    @Override
    public void deleteImage() {
        if (mAdapter != null && mLoadedBox != null) updateState();
    }
}

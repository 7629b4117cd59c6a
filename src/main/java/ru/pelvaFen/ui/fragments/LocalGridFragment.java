package ru.pelvaFen.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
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
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.LoadedBox;
import ru.pelvaFen.ui.helpers.QualityImage;
import ru.pelvaFen.ui.interfaces.LoadImagesListener;
import ru.pelvaFen.ui.utils.DisplayUtils;

/**
 * A grid of the user's own images (favourites or downloads), all read at once from the database
 * in the background, with its empty state. The list is read again when the given broadcast says
 * it changed elsewhere.
 */
public abstract class LocalGridFragment extends BaseFragment implements LoadImagesListener {

    private RecyclerView.Adapter<?> mAdapter;
    private LoadedBox mLoadedBox;
    private AsyncTask<Void, Void, List<ImgObj>> mLoadTask;
    /** Sids of the list last handed to the adapter. */
    private List<String> mShownSids = new ArrayList<>();

    private final BroadcastReceiver mChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires only between onStart and onStop, while the receiver is registered.
            load();
        }
    };

    /** The grid's adapter, made once the thumbnail quality is known. */
    protected abstract RecyclerView.Adapter<?> createAdapter();

    /** Text of the empty state. */
    protected abstract int getEmptyText();

    /** Broadcast that tells the list changed. */
    protected abstract String getChangedAction();

    /** Reads the list (on a background thread). */
    protected abstract List<ImgObj> read();

    /** Hands a changed list to the adapter. */
    protected abstract void show(List<ImgObj> list);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_grid, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.count_column)));
        // The thumbnail size for this screen, as the wallpaper grid picks it.
        Point size = DisplayUtils.getRealDisplaySize(requireContext());
        if (size == null) size = DisplayUtils.getDisplaySize(requireContext());
        // Using the shorter side gives the same quality in both orientations.
        QualityImage.updateImageQuality(Math.min(size.x, size.y));
        mAdapter = createAdapter();
        recyclerView.setAdapter(mAdapter);
        mLoadedBox = new LoadedBox(view, recyclerView, this::load);
        ((TextView) mLoadedBox.getEmptyBox().findViewById(R.id.empty)).setText(getEmptyText());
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
        // The list is read on every start, so changes made while the screen was stopped appear
        // too.
        requireContext().registerReceiver(mChanged, new IntentFilter(getChangedAction()));
        load();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is ignored.
            requireContext().unregisterReceiver(mChanged);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onDestroyView() {
        // The read may finish, but a cancelled AsyncTask never calls onPostExecute, so nothing
        // touches the old view.
        if (mLoadTask != null) mLoadTask.cancel(false);
        super.onDestroyView();
    }

    /** Reads the list in the background and shows it (or the empty state). */
    private void load() {
        // An older read still running is cancelled, so only the latest result reaches the grid.
        if (mLoadTask != null) mLoadTask.cancel(false);
        mLoadTask = new AsyncTask<Void, Void, List<ImgObj>>() {
            @Override
            protected List<ImgObj> doInBackground(Void... voids) {
                try {
                    return read();
                } catch (Exception e) {
                    e.printStackTrace();
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(List<ImgObj> list) {
                // The result can arrive after the fragment has left its activity.
                if (!isAdded() || mAdapter == null) return;
                List<String> sids = new ArrayList<>();
                for (ImgObj imgObj : list) sids.add(imgObj == null ? null : imgObj.getSid());
                // The same images in the same order: keep the grid (and its scroll state) as it is.
                if (mAdapter.getItemCount() != list.size() || !sids.equals(mShownSids)) {
                    mShownSids = sids;
                    show(list);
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

    /** The whole list is read at once, so there is never a page to fetch. */
    @Override
    public void loadImages(int position) {
    }

    /** A tile was removed from the grid (unliked or deleted). */
    @Override
    public void deleteImage() {
        // Guarded because a tile can be removed before the view and LoadedBox exist.
        if (mAdapter != null && mLoadedBox != null) updateState();
    }
}

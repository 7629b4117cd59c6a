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

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.LoadedBox;
import ru.pelvaFen.net.entities.ReqImages;
import ru.pelvaFen.ui.activities.PreviewImageActivity;
import ru.pelvaFen.ui.adapters.FavoriteAdapter;
import ru.pelvaFen.ui.helpers.QualityImage;
import ru.pelvaFen.ui.interfaces.IImagePreviewListener;
import ru.pelvaFen.ui.interfaces.IItemListener;
import ru.pelvaFen.ui.interfaces.LoadImagesListener;
import ru.pelvaFen.ui.utils.DisplayUtils;

/**
 * The user's favourite wallpapers (liked images stored in the database), in a grid. A tap opens
 * the preview (type 1) over the whole list; unliking a tile removes it.
 */
public class FavoriteFragment extends BaseFragment implements LoadImagesListener, IItemListener {

    public static final String TAG = "FavoriteFragment";
    /** Preview type of the favourites list (see PreviewImageActivity). */
    public static final int TYPE_FAVORITE = 1;

    private RecyclerView mRecyclerView;
    private FavoriteAdapter mAdapter;
    private LoadedBox mLoadedBox;
    private IImagePreviewListener mImagePreviewListener;
    private AsyncTask<Void, Void, List<ImgObj>> mLoadTask;
    /** Sids of the list last handed to the adapter. */
    private List<String> mShownSids = new ArrayList<>();

    /** Likes change elsewhere too (preview screen, favourites sync): reload the list then. */
    private final BroadcastReceiver mFavoritesChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    public static FavoriteFragment getInstance() {
        return new FavoriteFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IImagePreviewListener) {
            mImagePreviewListener = (IImagePreviewListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_grid, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.count_column)));
        updateImageQuality(requireContext());
        mAdapter = new FavoriteAdapter(requireContext(), this, this, FonApplication.imageQuality);
        mRecyclerView.setAdapter(mAdapter);
        mLoadedBox = new LoadedBox(view, mRecyclerView, this::load);
        ((TextView) mLoadedBox.getEmptyBox().findViewById(R.id.empty)).setText(R.string.txt_empty_favorite);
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
        requireContext().registerReceiver(mFavoritesChanged,
                new IntentFilter(MenuFragment.ACTION_UPDATED_FAVORITE_BADGE));
        load();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            requireContext().unregisterReceiver(mFavoritesChanged);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onDestroyView() {
        if (mLoadTask != null) mLoadTask.cancel(false);
        super.onDestroyView();
    }

    /** Reads the favourites in the background and shows them (or the empty state). */
    private void load() {
        if (mLoadTask != null) mLoadTask.cancel(false);
        mLoadTask = new AsyncTask<Void, Void, List<ImgObj>>() {
            @Override
            protected List<ImgObj> doInBackground(Void... voids) {
                try {
                    List<ImgObj> list = LikeHelper.getFavoriteImages();
                    return list != null ? list : new ArrayList<>();
                } catch (Exception e) {
                    e.printStackTrace();
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(List<ImgObj> list) {
                if (!isAdded() || mAdapter == null) return;
                showItems(list);
            }
        }.execute();
    }

    private void showItems(List<ImgObj> list) {
        // The same favourites in the same order: keep the grid (and its scroll state) as it is.
        List<String> sids = sidsOf(list);
        if (mAdapter.getItemCount() != list.size() || !sids.equals(mShownSids)) {
            mShownSids = sids;
            mAdapter.clear();
            // initData does not redraw for the first page, so the grid is redrawn here.
            mAdapter.initData(list, 0, list.size(), RecyclerView.SCROLL_STATE_IDLE);
            mAdapter.notifyDataSetChanged();
        }
        updateState();
    }

    static List<String> sidsOf(List<ImgObj> list) {
        List<String> sids = new ArrayList<>();
        for (ImgObj imgObj : list) sids.add(imgObj == null ? null : imgObj.getSid());
        return sids;
    }

    private void updateState() {
        if (mAdapter.getItemCount() == 0) {
            mLoadedBox.empty();
        } else {
            mLoadedBox.result();
        }
    }

    /** All favourites are read at once, so there is never a page to fetch. */
    @Override
    public void loadImages(int position) {
    }

    /** A tile was unliked and removed from the grid. */
    @Override
    public void deleteImage() {
        if (mAdapter != null && mLoadedBox != null) updateState();
    }

    /**
     * Opens the preview over the favourites list; the adapter has already handed the list to
     * PreviewImageActivity.mItemsArray.
     */
    @Override
    public void onItemSelected(int position, View view) {
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), PreviewImageActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("max", mAdapter.getItemCount());
        intent.putExtra("type", TYPE_FAVORITE);
        intent.putExtra("request_params", new ReqImages("", 0, "", 0, "", "", 0));
        if (mImagePreviewListener != null) {
            mImagePreviewListener.showImagePreview(intent);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Picks the thumbnail size for this screen, as the wallpaper grid does, so the tiles that
     * are loaded from the network get the right quality.
     */
    static void updateImageQuality(Context context) {
        Point size = DisplayUtils.getRealDisplaySize(context);
        if (size == null) size = DisplayUtils.getDisplaySize(context);
        QualityImage.getImageQuality(Math.min(size.x, size.y));
    }
}

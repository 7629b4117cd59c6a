package ru.pelvaFen.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.net.entities.ReqImages;
import ru.pelvaFen.ui.activities.PreviewImageActivity;
import ru.pelvaFen.ui.adapters.FavoriteAdapter;
import ru.pelvaFen.ui.interfaces.IImagePreviewListener;
import ru.pelvaFen.ui.interfaces.IItemListener;

/**
 * The user's favourite wallpapers (liked images stored in the database), in a grid. A tap opens
 * the preview (type 1) over the whole list; unliking a tile removes it.
 */
public class FavoriteFragment extends LocalGridFragment implements IItemListener {

    public static final String TAG = "FavoriteFragment";
    /** Preview type of the favourites list (see PreviewImageActivity). */
    public static final int TYPE_FAVORITE = 1;

    private FavoriteAdapter mAdapter;
    private IImagePreviewListener mImagePreviewListener;

    public static FavoriteFragment getInstance() {
        return new FavoriteFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without this host interface, onItemSelected falls back to startActivity.
        if (context instanceof IImagePreviewListener) {
            mImagePreviewListener = (IImagePreviewListener) context;
        }
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        // The adapter is made in onCreateView, after LocalGridFragment has updated the thumbnail
        // quality for this screen.
        return mAdapter = new FavoriteAdapter(requireContext(), this, this, FonApplication.imageQuality);
    }

    @Override
    protected int getEmptyText() {
        return R.string.txt_empty_favorite;
    }

    /** Likes change elsewhere too (preview screen, favourites sync): reload the list then. */
    @Override
    protected String getChangedAction() {
        return MenuFragment.ACTION_UPDATED_FAVORITE_BADGE;
    }

    @Override
    protected List<ImgObj> read() {
        List<ImgObj> list = LikeHelper.getFavoriteImages();
        // A null result from the database is shown as an empty list.
        return list != null ? list : new ArrayList<>();
    }

    @Override
    protected void show(List<ImgObj> list) {
        mAdapter.clear();
        // initData does not redraw for the first page, so the grid is redrawn here.
        mAdapter.initData(list, 0, list.size(), RecyclerView.SCROLL_STATE_IDLE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the preview over the favourites list; the adapter has already handed the list to
     * PreviewImageActivity.mItemsArray.
     */
    @Override
    public void onItemSelected(int position, View view) {
        // A tap can arrive after the fragment has detached; it is then ignored.
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), PreviewImageActivity.class);
        intent.putExtra(PreviewImageActivity.EXTRA_POSITION, position);
        // The preview's upper bound is the number of tiles shown now.
        intent.putExtra(PreviewImageActivity.EXTRA_MAX, mAdapter.getItemCount());
        intent.putExtra(PreviewImageActivity.EXTRA_TYPE, TYPE_FAVORITE);
        // The request parameters are blank because the images come from the list the adapter
        // handed over.
        intent.putExtra(PreviewImageActivity.EXTRA_REQUEST_PARAMS, new ReqImages("", 0, "", 0, "", "", 0));
        if (mImagePreviewListener != null) {
            // The host may show the preview its own way, for example as a shared transition.
            mImagePreviewListener.showImagePreview(intent);
        } else {
            startActivity(intent);
        }
    }
}

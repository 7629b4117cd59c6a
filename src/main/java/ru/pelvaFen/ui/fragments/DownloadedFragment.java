package ru.pelvaFen.ui.fragments;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.pelvaFen.R;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.ui.adapters.DownloadedAdapter;

/**
 * The wallpapers the user downloaded, in a grid. Only images whose file is still in the download
 * folder are listed (LoadedImgHelper.mItems); a tap opens the set-wallpaper screen for the file.
 * The adapter starts a check of the download folder; when it (or any other download) changes the
 * list of downloaded files, the grid is read again.
 */
public class DownloadedFragment extends LocalGridFragment {

    public static final String TAG = "DownloadedFragment";

    private DownloadedAdapter mAdapter;

    public static DownloadedFragment getInstance() {
        return new DownloadedFragment();
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        // The adapter is kept in the field because show() needs it. show() only runs after
        // onCreateView has made the adapter.
        return mAdapter = new DownloadedAdapter(requireContext(), this);
    }

    @Override
    protected int getEmptyText() {
        return R.string.txt_empty_downloaded;
    }

    @Override
    protected String getChangedAction() {
        // The downloads badge broadcast also serves as the signal that the list changed.
        return MenuFragment.ACTION_UPDATED_DOWNLOADING_BADGE;
    }

    /** The downloaded images (database order) whose file exists. */
    @Override
    protected List<ImgObj> read() {
        List<ImgObj> result = new ArrayList<>();
        List<ImgObj> rows = LoadedImgHelper.getDownloadedImage();
        if (rows != null) {
            for (ImgObj imgObj : rows) {
                // Null rows and rows without a sid are dropped. Whether the file exists is judged
                // by LoadedImgHelper.mItems, not by checking the disk here.
                if (imgObj != null && imgObj.getSid() != null
                        && LoadedImgHelper.mItems.containsKey(imgObj.getSid())) {
                    result.add(imgObj);
                }
            }
        }
        return result;
    }

    @Override
    protected void show(List<ImgObj> list) {
        mAdapter.clear();
        // The old data is cleared so the list replaces the grid's contents instead of adding to
        // them.
        mAdapter.initData(list, RecyclerView.SCROLL_STATE_IDLE);
    }
}

/*
 * Binds a paged grid of image tiles in a RecyclerView. mItems maps a page number (position / size)
 * to a map from position to ImgObj, and getItemCount reports the total set through setMax or
 * initData rather than the count of loaded entries. Binding a tile asks LoadImagesListener for
 * missing pages, both its own and the one 50 positions ahead, and initData and putData store the
 * pages that come back. Images load from the network through Picasso or, for types 1 and 2, from a
 * local favorites folder first. Like toggles, rating taps, deletion of downloads and tile clicks
 * go to LikeHelper, the rate listener, LoadedImgHelper and the preview activity, which receives
 * the same page map.
 */
package ru.pelvaFen.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.turingtechnologies.materialscrollbar.ICustomAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.db.RateHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.DomainReserveHelper;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.net.PicassoHelper;
import ru.pelvaFen.net.entities.ReqImages;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.PreviewImageActivity;
import ru.pelvaFen.ui.interfaces.IImagePreviewListener;
import ru.pelvaFen.ui.interfaces.IRateImageListener;
import ru.pelvaFen.ui.interfaces.LoadImagesListener;
import ru.pelvaFen.ui.settings.DomainHelper;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;

/**
 * One instance acts as the tile click listener, the scrollbar label source and the favorite toggle
 * listener for every holder, so the holder behind a toggle is found through the button's tag.
 */
public class WeakImagesAdapter extends WeakRecyclerAdapter<Integer, ImgObj, WeakImagesAdapter.Holder> implements GeneralRecyclerAdapter.ClickListener, ICustomAdapter, CompoundButton.OnCheckedChangeListener {
    /**
     * Selects the listing mode. 2 shows delete buttons and hides likes. 1 and 2 try the local
     * favorites folder before the network. 0, 1, 3 and 4 show the like toggle. Any other value
     * gets none of the per-mode setup.
     */
    private final int type;
    private final ReqImages mReqImages;
    /**
     * Total tile count shown by the grid, set through setMax or initData; it can be larger than
     * the number of loaded entries.
     */
    private int max;
    private final int countColumn;
    private IItemListener mIItemListener;
    private final IImagePreviewListener mIImagePreviewListener;
    private final LoadImagesListener mLoadImagesListener;
    private final IRateImageListener mIRateImageListener;
    /**
     * Side length in pixels of each square tile, fixed at construction from the screen width.
     */
    private final int width_item;
    private final String pathFavDir;
    /**
     * Tile width in pixels below which the rating box moves to the edge and the download count is
     * hidden.
     */
    private final float needWidthForFullIcons;

    public WeakImagesAdapter(Context context, LoadImagesListener loadImagesListener, ReqImages reqImages, int type, int qualityImages, IImagePreviewListener imagePreviewListener, IRateImageListener IRateImageListener) {
        super(context);
        this.type = type;
        mIImagePreviewListener = imagePreviewListener;
        mLoadImagesListener = loadImagesListener;
        mIRateImageListener = IRateImageListener;
        mReqImages = reqImages;
        pathFavDir = PathHelper.getImagePreviewSmallFavoriteDir(context);
        Point point = DisplayUtils.getDisplaySize(context);

        countColumn = context.getResources().getInteger(R.integer.count_column);
        needWidthForFullIcons = context.getResources().getDimension(R.dimen.width_item);
        int w_width = point.x;
        // When the layout has no drawer, 250dp is taken off the screen width before dividing by
        // the column count. For example, a 1080 px screen at density 3 loses 750 px, leaving 330
        // px and 110 px tiles with three columns, while the same screen with a drawer gives 360 px
        // tiles.
        if (!getContext().getResources().getBoolean(R.bool.is_drawer_layout)) {
            w_width -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getContext().getResources().getDisplayMetrics());
        }
        width_item = w_width / getContext().getResources().getInteger(R.integer.count_column);
    }

    @Override
    public int getLayout() {
        return R.layout.item_image_grid;
    }

    @Override
    protected Holder createHolder(ViewGroup parent, int viewType, View view) {
        Holder holder = new Holder(view);
        holder.setClickListener(this);
        // Tiles are forced square at the computed width; the like box starts hidden and is shown
        // only after an image loads.
        holder.root_item.getLayoutParams().height = width_item;
        holder.root_item.getLayoutParams().width = width_item;
        holder.box_like.setVisibility(View.GONE);
        return holder;
    }

    @Override
    protected void bindView(final Holder holder, final ImgObj item, final int position) {
        // Holders are recycled, so every view the previous item may have changed is reset first:
        // the spinner is shown and the old bitmap and markers are cleared.
        holder.preloading.setVisibility(View.VISIBLE);
        holder.image.setImageBitmap(null);
        holder.box_like.setVisibility(View.GONE);
        holder.error.setVisibility(View.GONE);
        holder.ic_file_downloaded.setVisibility(View.GONE);

        // Prefetch: if the page 50 positions ahead is not stored yet, the listener is asked to
        // load it. With a page size of 50, position 70 gives 120 and page 2. This runs on every
        // bind, so the same page can be requested repeatedly until it arrives.
        int next_position = position + 50;
        int next_page = next_position / size;

        if (mItems.get(next_page) == null) {
            if (mLoadImagesListener != null) mLoadImagesListener.loadImages(next_position);
        }
        // A position with no item yet asks for its own position and keeps the spinner showing,
        // because the rest of binding needs the item.
        if (item == null) {
            if (mLoadImagesListener != null) mLoadImagesListener.loadImages(position);
            return;
        }
        // Number of tiles in the last row. 10 tiles in 3 columns give 1, so only position 9 gets
        // the bottom margin. 9 tiles give 0 and so a full row of 3, so positions 6 to 8 get it.
        int elements = getItemCount() % countColumn != 0 ? getItemCount() % countColumn : countColumn;

        // Only the last row gets a bottom margin of MainActivity.mAdsHeight. Other rows set it
        // back to 0 because a recycled holder may still carry the margin.
        if (position < (getItemCount() - elements)) {
            ((ViewGroup.MarginLayoutParams) holder.root_item.getLayoutParams()).bottomMargin = 0;
            holder.root_item.requestLayout();
        } else {
            ((ViewGroup.MarginLayoutParams) holder.root_item.getLayoutParams()).bottomMargin = MainActivity.mAdsHeight;
            holder.root_item.requestLayout();
        }
        holder.setItem(item);
        // The toggle listener is detached before setChecked below; otherwise restoring the saved
        // state would fire onCheckedChanged and like or unlike the image again. It is attached
        // again once binding is done.
        holder.tgl_favorite.setOnCheckedChangeListener(null);
        holder.image.setVisibility(View.VISIBLE);

        holder.box_count_downloads.setVisibility(View.VISIBLE);

        // In simplified mode, counts, ratings and favorite state are not filled in, and the like
        // box stays hidden.
        if (!SettingsHelper.isSimplifiedMode(getContext())) {

            holder.count_down.setText(String.valueOf(item.getDown()));

            // The star is orange when the item has votes or a nonzero local rating from
            // RateHelper.
            if (item.getVote() > 0 || RateHelper.getRate(item.getSid()) != 0) {
                holder.ic_rating.setBackgroundResource(R.drawable.ic_star_orange);
            } else {
                holder.ic_rating.setBackgroundResource(R.drawable.ic_star_white);
            }

            // Liked state comes from LikeHelper's map keyed by sid. When the item is liked and the
            // sync status is 2, the server count plus one is shown. Otherwise the count is raised
            // to 1 only when the server count is 0, so a liked image with 5 likes still shows 5.
            // onCheckedChanged applies the same rule.
            ImgObj likedItem = LikeHelper.mItems.get(item.getSid());
            if (likedItem != null && likedItem.is_liked()) {
                holder.tgl_favorite.setChecked(likedItem.is_liked());
                if (likedItem.getLike_sync_status() == 2) {
                    holder.count_like.setText(String.valueOf(item.getLike() + 1));
                } else {
                    holder.count_like.setText(String.valueOf(item.getLike() == 0 ? item.getLike() + 1 : item.getLike()));
                }
            } else {
                holder.tgl_favorite.setChecked(false);
                holder.count_like.setText(String.valueOf(item.getLike()));
            }

            holder.box_rate.setOnClickListener(v -> {
                if (mIRateImageListener != null) {
                    mIRateImageListener.openRateDialog(item);
                }
            });
            // These checks run in order and the last match wins: first the server top value, then
            // a nonzero local rate, then, when top is 0, the vote count as a decimal or "0". So a
            // zero top replaces even a local rate. Locale.US keeps a dot as the decimal separator.
            if (!SettingsHelper.isViewRate(getContext())) {
                holder.info_rating.setText(String.valueOf(item.getTop()));
                if (RateHelper.getRate(item.getSid()) != 0) {
                    holder.info_rating.setText(String.format(Locale.US, "%.1f", RateHelper.getRate(item.getSid())));
                }

                if (item.getTop() == 0 && item.getVote() > 0) {
                    holder.info_rating.setText(String.format(Locale.US, "%.1f", (double) item.getVote()));
                } else if (item.getTop() == 0 && item.getVote() == 0) {
                    holder.info_rating.setText("0");
                }

            } else {
                holder.info_rating.setVisibility(View.GONE);
            }
        } else {
            holder.box_like.setVisibility(View.GONE);
        }

        // Types other than 1 and 2 load straight from the network at high priority. A success
        // resets DomainReserveHelper and a failure reports to it through trackError.
        if (type != 2 && type != 1) {
            PicassoHelper.getInstance().getPicasso()
                    .load(DomainHelper.getUrl(getContext(), FonApplication.imageQuality, item.getSid()))
                    .priority(Picasso.Priority.HIGH)
                    .into(holder.image, new Callback() {
                        @Override
                        public void onSuccess() {
                            if (type != 2 && type != 1) {
                                // The downloaded marker appears only after the image loads and
                                // only if LoadedImgHelper reports the item as downloaded.
                                if (LoadedImgHelper.isDownloaded(item))
                                    holder.ic_file_downloaded.setVisibility(View.VISIBLE);
                                else {
                                    holder.ic_file_downloaded.setVisibility(View.GONE);
                                }
                            } else {
                                holder.ic_file_downloaded.setVisibility(View.GONE);
                            }

                            holder.image.setVisibility(View.VISIBLE);

                            showLikeBox(holder);
                            holder.preloading.setVisibility(View.GONE);
                            holder.error.setVisibility(View.GONE);

                            holder.root_item.requestLayout();
                            holder.root_item.invalidate();
                            DomainReserveHelper.getInstance(getContext()).reset();

                        }

                        @Override
                        public void onError() {
                            holder.image.setVisibility(View.GONE);
                            holder.preloading.setVisibility(View.GONE);
                            holder.error.setVisibility(View.VISIBLE);
                            DomainReserveHelper.getInstance(getContext()).trackError();
                        }
                    });
        } else {
            // Types 1 and 2 first try a cached preview named after the sid in the favorites
            // folder. If that file exists but fails to load, the network URL is tried; if it is
            // absent, the network is used directly. These loads use Picasso's default priority.
            File file = new File(pathFavDir, item.getSid() + ".jpg");
            if (file.exists()) {
                Picasso.with(getContext()).load(file).into(holder.image, new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.preloading.setVisibility(View.GONE);
                        holder.error.setVisibility(View.GONE);
                        holder.image.setVisibility(View.VISIBLE);
                        showLikeBox(holder);
                    }

                    @Override
                    public void onError() {

                        holder.image.setVisibility(View.VISIBLE);
                        // Fallback when the local file cannot be loaded; neither outcome here is
                        // reported to DomainReserveHelper.
                        Picasso.with(getContext())
                                .load(String.format(DomainHelper.getUrl(getContext(),
                                        FonApplication.imageQuality, item.getSid())))
                                .into(holder.image, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        holder.preloading.setVisibility(View.GONE);
                                        holder.error.setVisibility(View.GONE);
                                        holder.image.setVisibility(View.VISIBLE);
                                        showLikeBox(holder);
                                    }

                                    @Override
                                    public void onError() {
                                        holder.image.setVisibility(View.GONE);
                                        holder.preloading.setVisibility(View.GONE);
                                        holder.error.setVisibility(View.VISIBLE);
                                    }
                                });

                    }
                });


            } else {
                // No local copy exists, so the image loads from the network and the outcome is
                // reported to DomainReserveHelper as on the main path.
                Picasso.with(getContext())
                        .load(DomainHelper.getUrl(getContext(),
                                FonApplication.imageQuality, item.getSid()))
                        .into(holder.image, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.image.setVisibility(View.VISIBLE);
                                showLikeBox(holder);
                                holder.preloading.setVisibility(View.GONE);
                                holder.error.setVisibility(View.GONE);
                                DomainReserveHelper.getInstance(getContext()).reset();
                            }

                            @Override
                            public void onError() {
                                holder.image.setVisibility(View.GONE);
                                holder.preloading.setVisibility(View.GONE);
                                holder.error.setVisibility(View.VISIBLE);
                                DomainReserveHelper.getInstance(getContext()).trackError();
                            }
                        });
            }
        }

        // The holder is stored in the toggle's tag so the shared onCheckedChanged can reach the
        // bound item.
        holder.tgl_favorite.setTag(holder);
        holder.tgl_favorite.setOnCheckedChangeListener(this);

        // Taps on the larger container are forwarded to the toggle, so they go through the same
        // listener.
        holder.box_tgl_favorite.setOnClickListener(v -> holder.tgl_favorite.performClick());
        // In downloaded-files mode the like controls are hidden, and the delete button asks for
        // confirmation before removing the download.
        if (type == 2) {
            holder.tgl_favorite.setVisibility(View.GONE);
            holder.count_like.setVisibility(View.GONE);
            holder.btn_delete.setOnClickListener(v -> {
                new AlertDialog.Builder(getContext())
                        .setPositiveButton(getContext().getString(R.string.yes), (dialog, which) -> {
                            dialog.dismiss();
                            item.setIs_downloaded(false);
                            // The item is marked as not downloaded before the delete and again in
                            // the completion callback, which rebuilds the page map.
                            LoadedImgHelper.deleteDownload(getContext(), item, () -> {
                                // Pages before the deleted item's page are copied unchanged, its
                                // own page is filtered to entries still downloaded, and pages
                                // after it are left out of the new map.
                                int page = position / size;
                                item.setIs_downloaded(false);
                                HashMap<Integer, HashMap<Integer, ImgObj>> items = new HashMap<>();
                                for (int i = 0; i <= page; i++) {
                                    // For the page holding the deleted item, downloaded entries
                                    // are gathered into pageItems, numbered from the page's first
                                    // position, and it replaces that page.
                                    if (page == i) {
                                        // New keys are i * size + j, where j counts each entry
                                        // visited, dropped ones included. With size 50 on page 1,
                                        // the third visited entry gets key 52.
                                        Iterator<Map.Entry<Integer, ImgObj>> iter = mItems.get(i).entrySet().iterator();
                                        int j = 0;
                                        HashMap<Integer, ImgObj> pageItems = new HashMap<>();
                                        while (iter.hasNext()) {
                                            Map.Entry entry = iter.next();
                                            if (entry.getValue() != null && ((ImgObj) entry.getValue()).is_downloaded()) {
                                                pageItems.put(i * size + j, (ImgObj) (entry.getValue()));
                                            }
                                            j++;
                                        }
                                        items.put(i, pageItems);
                                    } else {
                                        items.put(i, mItems.get(i));
                                    }
                                }
                                // The map is replaced and the grid redrawn before deleteImage
                                // removes the image file.
                                mItems = items;
                                notifyDataSetChanged();
                                LoadedImgHelper.deleteImage(item.getSid(), getContext());
                            });
                        })
                        .setNegativeButton(getContext().getString(R.string.cancel), (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setTitle(getContext().getString(R.string.warning))
                        .setMessage(getContext().getString(R.string.dlg_msg_delete_downloaded))
                        .create().show();
            });
        } else if (type == 1
                || type == 0
                || type == 3
                || type == 4) {

            holder.btn_delete.setVisibility(View.GONE);
            holder.tgl_favorite.setVisibility(View.VISIBLE);
            holder.count_like.setVisibility(View.VISIBLE);
            // Narrow tiles cannot hold every icon, so the rating box moves to the right edge,
            // vertically centred, and the download count is hidden. Wider tiles centre the rating
            // box and put the download count at the right edge. ALIGN_PARENT_END exists only from
            // API 17, so ALIGN_PARENT_RIGHT is added as well.
            if (needWidthForFullIcons > width_item) {
                RelativeLayout.LayoutParams rlp = ((RelativeLayout.LayoutParams) holder.box_rate.getLayoutParams());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_END);
                }
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.box_count_downloads.setVisibility(View.GONE);
            } else {
                RelativeLayout.LayoutParams rlp = ((RelativeLayout.LayoutParams) holder.box_rate.getLayoutParams());
                rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                rlp = ((RelativeLayout.LayoutParams) holder.box_count_downloads.getLayoutParams());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_END);
                }
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.box_count_downloads.setVisibility(View.VISIBLE);
            }
        }
        holder.root_item.invalidate();
    }

    /** A loaded tile shows its like box, except in simplified mode. */
    private void showLikeBox(Holder holder) {
        holder.box_like.setVisibility(SettingsHelper.isSimplifiedMode(getContext()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(int position, View v) {
        // The tapped position's page is recorded in the request as spn. The intent then carries
        // position, total and request. Types 1 and 2 pass themselves as EXTRA_TYPE, 0 and 3 pass
        // 0, and 4 passes none.
        mReqImages.spn = position / size;
        Intent intent = new Intent(getContext(), PreviewImageActivity.class);
        intent.putExtra(PreviewImageActivity.EXTRA_POSITION, position);
        intent.putExtra(PreviewImageActivity.EXTRA_MAX, max);
        intent.putExtra(PreviewImageActivity.EXTRA_REQUEST_PARAMS, mReqImages);
        if (type == 1) {
            intent.putExtra(PreviewImageActivity.EXTRA_TYPE, 1);
        } else if (type == 2) {
            intent.putExtra(PreviewImageActivity.EXTRA_TYPE, 2);
        }

        if (type == 3 || type == 0) {
            intent.putExtra(PreviewImageActivity.EXTRA_TYPE, 0);
        }

        // The page map reaches the preview through a static field; the intent carries only
        // position, total, type and request.
        PreviewImageActivity.mItems = mItems;
        // A registered preview listener takes the intent in place of this adapter starting the
        // activity itself.
        if (mIImagePreviewListener != null) {
            mIImagePreviewListener.showImagePreview(intent);
        } else {
            getContext().startActivity(intent);
        }
        if (mIItemListener != null) mIItemListener.onItemSelected(position);
    }

    @Override
    public int getItemCount() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMax() {
        return max;
    }

    /**
     * Stores one page under position / size and sets the total. A null page leaves the pages
     * unchanged but still updates the total. The grid is redrawn only when scrolling is idle;
     * otherwise the data shows once those tiles are bound again or another notify runs.
     */
    public void initData(final HashMap<Integer, ImgObj> data, final int position, int max, int firstVisiblePosition, int scrollState) {
        this.max = max;

        if (data != null) {
            int page = position / size;
            mItems.put(page, data);
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) notifyDataSetChanged();
        }
    }

    /**
     * Same as initData, except that the total is not changed.
     */
    public void putData(final HashMap<Integer, ImgObj> data, final int position, int scrollState) {
        if (data != null) {
            int page = position / size;
            mItems.put(page, data);
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) notifyDataSetChanged();
        }
    }

    @Override
    public String getCustomStringForElement(int i) {
        return String.valueOf(i);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isLiked) {
        // Toggles without a Holder tag are ignored.
        if (buttonView.getTag() != null && buttonView.getTag() instanceof Holder) {
            final Holder holder = (Holder) (buttonView.getTag());
            final ImgObj item = holder.item;
            item.liked(isLiked);
            if (isLiked) {
                LikeHelper.like(getContext(), item);
                LikeHelper.saveImage(holder.image, item.getSid(), getContext());
            } else {
                LikeHelper.unLike(getContext(), item);
                LikeHelper.deleteImage(item.getSid());
            }

            ImgObj likedItem = LikeHelper.mItems.get(item.getSid());
            if (likedItem != null && likedItem.is_liked()) {
                if (likedItem.getLike_sync_status() == 2) {
                    holder.count_like.setText(String.valueOf(item.getLike() + 1));
                } else {
                    holder.count_like.setText(String.valueOf(item.getLike() == 0 ? item.getLike() + 1 : item.getLike()));
                }
            } else {
                holder.count_like.setText(String.valueOf(item.getLike()));
            }


        }
    }

    /**
     * Drops every stored page but keeps max, so getItemCount still reports the old total.
     */
    public void clear() {
        mItems.clear();
    }

    /**
     * Replaces the page map itself; no redraw is requested here.
     */
    public void setData(HashMap<Integer, HashMap<Integer, ImgObj>> items) {
        this.mItems = items;
    }

    /**
     * Returns how many pages are stored, not how many images.
     */
    public int getSize() {
        return mItems.size();
    }

    public void setIItemListener(IItemListener IItemListener) {
        this.mIItemListener = IItemListener;
    }

    public HashMap<Integer, HashMap<Integer, ImgObj>> getItems() {
        return mItems;
    }

    public interface IItemListener {
        void onItemSelected(int position);
    }

    /**
     * Holds the tile views, found once per inflation. root_item, box_like and ic_file_downloaded
     * are declared at the bottom but are set in the constructor too.
     */
    public static class Holder extends GeneralRecyclerAdapter.ViewHolder {

        Button btn_delete;
        ImageView image;
        TextView text;
        TextView preloading;
        ImageView error;
        TextView count_like;
        LinearLayout box_count_downloads;
        TextView count_down;
        ImageView ic_rating;
        TextView info_rating;
        LinearLayout box_rate;
        LinearLayout box_favorite;
        LinearLayout box_tgl_favorite;
        ToggleButton tgl_favorite;

        /**
         * Set on each bind so the toggle listener acts on the tile's current item.
         */
        ImgObj item;

        public Holder(View itemView) {
            super(itemView);
            btn_delete = itemView.findViewById(R.id.btn_delete);
            image = itemView.findViewById(R.id.image);
            text = itemView.findViewById(R.id.text);
            preloading = itemView.findViewById(R.id.preloading);
            error = itemView.findViewById(R.id.error);
            count_like = itemView.findViewById(R.id.count_like);
            root_item = itemView.findViewById(R.id.root_item);
            box_like = itemView.findViewById(R.id.box_like);
            count_down = itemView.findViewById(R.id.count_down);
            box_count_downloads = itemView.findViewById(R.id.box_count_downloads);
            ic_rating = itemView.findViewById(R.id.ic_rating);
            info_rating = itemView.findViewById(R.id.info_rating);
            box_rate = itemView.findViewById(R.id.box_rate);
            box_favorite = itemView.findViewById(R.id.box_favorite);
            box_tgl_favorite = itemView.findViewById(R.id.box_tgl_favorite);
            ic_file_downloaded = itemView.findViewById(R.id.ic_file_downloaded);
            tgl_favorite = itemView.findViewById(R.id.tgl_favorite);
        }

        public void setItem(ImgObj item) {
            this.item = item;
        }

        RelativeLayout root_item;
        RelativeLayout box_like;
        ImageView ic_file_downloaded;
    }
}

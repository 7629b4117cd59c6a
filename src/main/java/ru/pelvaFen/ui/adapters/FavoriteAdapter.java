/*
 * Shows favorited images as a grid of square cells, and every cell's toggle starts checked.
 * Thumbnails load from the small preview file when it exists and is not empty, and from the remote
 * URL otherwise. Unchecking a toggle unlikes the item, deletes its saved image, removes it from
 * mItems and refreshes the grid. A click stores the adapter's item list in
 * PreviewImageActivity.mItemsArray before calling the item listener.
 */
package ru.pelvaFen.ui.adapters;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.turingtechnologies.materialscrollbar.ICustomAdapter;

import java.io.File;
import java.util.List;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.net.PicassoHelper;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.PreviewImageActivity;
import ru.pelvaFen.ui.interfaces.IItemListener;
import ru.pelvaFen.ui.interfaces.LoadImagesListener;
import ru.pelvaFen.ui.settings.DomainHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;

public class FavoriteAdapter extends AbstractDownloadAdapter<ImgObj, FavoriteAdapter.Holder>
        implements GeneralRecyclerAdapter.ClickListener, ICustomAdapter, ToggleButton.OnCheckedChangeListener {

    /**
     * Square cell side in pixels: the screen width, minus 250dp when is_drawer_layout is false,
     * divided by count_column.
     */
    private final int width_item;
    private final LoadImagesListener mLoadImagesListener;
    private final int countColumn;
    private final IItemListener mIItemListener;
    Picasso mPicasso;
    /**
     * OkHttp client given a keep-alive header interceptor in the constructor; thumbnails load
     * through Picasso.with.
     */
    OkHttpClient picassoClient = new OkHttpClient();
    private final String pathFavDir;

    public FavoriteAdapter(Context context, final LoadImagesListener listener, final IItemListener itemListener, final int quality) {
        super(context);
        mLoadImagesListener = listener;
        mIItemListener = itemListener;
        pathFavDir = PathHelper.getImagePreviewSmallFavoriteDir(getContext());
        Point displaySize = DisplayUtils.getDisplaySize(context);
        picassoClient.interceptors().add(chain -> {
            Request request = chain.request();
            Request newRequest = request.newBuilder().addHeader("Connection", "Keep-Alive")
                    .build();
            return chain.proceed(newRequest);
        });
        mPicasso = PicassoHelper.getInstance().getPicasso();
        int width = displaySize.x;
        if (!getContext().getResources().getBoolean(R.bool.is_drawer_layout)) {
            width -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getContext().getResources().getDisplayMetrics());
        }
        countColumn = context.getResources().getInteger(R.integer.count_column);
        // For example, a 720px screen at density 2 without a drawer gives 720 - 500 = 220, and
        // with 2 columns each cell is 110px.
        width_item = width / getContext().getResources().getInteger(R.integer.count_column);
    }

    @Override
    protected void bindView(final FavoriteAdapter.Holder holder, final ImgObj item, int position) {

        int countItems;
        // This is the same last-row rule as the downloaded grid: with 7 items in 3 columns, 7 % 3
        // = 1, so only position 6 gets the ad-height margin. Recycled cells are reset to 0.
        if (getItemCount() % countColumn != 0) {
            countItems = getItemCount() % countColumn;
        } else {
            countItems = countColumn;
        }
        if (position >= getItemCount() - countItems) {
            ((ViewGroup.MarginLayoutParams) holder.root_item.getLayoutParams()).bottomMargin = MainActivity.mAdsHeight;
            holder.root_item.requestLayout();
        } else {
            ((ViewGroup.MarginLayoutParams) holder.root_item.getLayoutParams()).bottomMargin = 0;
            holder.root_item.requestLayout();
        }

        holder.setItem(item);
        holder.setPosition(position);
        holder.image.setImageBitmap(null);
        // The listener is removed before the toggle is forced on, so binding never triggers an
        // unlike.
        holder.tgl_favorite.setOnCheckedChangeListener(null);
        holder.box_like.setVisibility(View.VISIBLE);
        holder.tgl_favorite.setChecked(true);
        File path = new File(pathFavDir, item.getSid() + ".jpg");

        // A zero-length preview file counts as missing, so the remote URL at
        // FonApplication.imageQuality is loaded directly.
        if (path.exists() && path.length() > 0) {
            Picasso.with(getContext()).load(path).into(holder.image, new Callback() {
                @Override
                public void onSuccess() {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.box_like.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    // If the local file fails to decode, the remote URL is loaded next; the image
                    // is made visible either way.
                    holder.image.setVisibility(View.VISIBLE);
                    Picasso.with(getContext()).load(DomainHelper.getUrl(getContext(), FonApplication.imageQuality, item.getSid())).into(holder.image, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.image.setVisibility(View.VISIBLE);
                            holder.box_like.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            holder.image.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        } else {
            Picasso.with(getContext()).load(DomainHelper.getUrl(getContext(), FonApplication.imageQuality, item.getSid())).into(holder.image, new Callback() {
                @Override
                public void onSuccess() {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.box_like.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    holder.image.setVisibility(View.VISIBLE);
                }
            });
        }
        // The tag lets the shared onCheckedChanged reach this holder's item and position.
        holder.tgl_favorite.setTag(holder);
        holder.tgl_favorite.setOnCheckedChangeListener(FavoriteAdapter.this);
    }

    @Override
    protected Holder createHolder(ViewGroup parent, int viewType, View v) {
        // Makes the cell a square of width_item. The image stays hidden until a load callback
        // shows it.
        Holder holder = new Holder(v);
        holder.setClickListener(this);
        holder.root_item.getLayoutParams().height = width_item;
        holder.root_item.getLayoutParams().width = width_item;
        holder.image.setVisibility(View.GONE);
        holder.box_like.setVisibility(View.VISIBLE);
        return holder;
    }

    @Override
    public int getLayout() {
        return R.layout.item_favorite_grid;
    }

    @Override
    public void onItemClick(int position, View v) {
        PreviewImageActivity.mItemsArray = mItems;
        if (mIItemListener != null && position < mItems.size()) {
            mIItemListener.onItemSelected(position, v);
        }
    }

    /**
     * Appends items. The grid is notified only when position is not 0 and scrolling is idle;
     * otherwise the data changes without a notify.
     */
    public void initData(final List<ImgObj> imgObjs, final int position, int max, int scrollState) {
        if (imgObjs != null) {
            mItems.addAll(imgObjs);
            if (position == 0 || scrollState != RecyclerView.SCROLL_STATE_IDLE) return;
            notifyDataSetChanged();
        }
    }

    /**
     * Only mItems is cleared; this adapter keeps no other per-row list.
     */
    public void clear() {
        mItems.clear();
    }

    @Override
    public String getCustomStringForElement(int i) {
        return String.valueOf(i);
    }

    /**
     * Returns for a position outside mItems; otherwise it refreshes the whole grid and leaves
     * mItems unchanged.
     */
    public void delete(int position) {
        if (mItems.size() <= position) return;
        notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getTag() != null && buttonView.getTag() instanceof Holder) {
            Holder holder = ((Holder) buttonView.getTag());
            ImgObj item = holder.item;
            item.liked(isChecked);
            if (isChecked) {
                LikeHelper.like(getContext(), item);
                LikeHelper.saveImage(holder.image, item.getSid(), getContext());
            } else {
                LikeHelper.unLike(getContext(), item);
                LikeHelper.deleteImage(item.getSid());
                if (holder.position < mItems.size()) mItems.remove(holder.position);
                notifyDataSetChanged();
                if (mLoadImagesListener != null) mLoadImagesListener.deleteImage();
            }
        }
    }

    /**
     * Views for one favorite cell, plus the item and position last bound to it; onCheckedChanged
     * uses that position for removal.
     */
    public static class Holder extends GeneralRecyclerAdapter.ViewHolder {

        RelativeLayout root_item;
        ImageView image;
        TextView text;
        ImgObj item;
        public int position;
        ToggleButton tgl_favorite;
        RelativeLayout box_like;

        public Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            text = itemView.findViewById(R.id.text);
            root_item = itemView.findViewById(R.id.root_item);
            box_like = itemView.findViewById(R.id.box_like);
            tgl_favorite = itemView.findViewById(R.id.tgl_favorite);
        }


        public void setItem(ImgObj item) {
            this.item = item;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}

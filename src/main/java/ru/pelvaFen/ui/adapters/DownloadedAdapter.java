/*
 * Shows downloaded wallpapers as a grid of square cells and lets the user open, set, delete or
 * favorite each one. On bind, a cell's thumbnail loads from its small preview file if that exists,
 * or else from the remote URL built by DomainHelper. The bind also records the path of the
 * downloaded file in fileUris at the cell's position, and onItemClick and the action button read
 * that path back later. mItems and fileUris are indexed alike, so each removal takes the same
 * index out of both. A null item is a placeholder: binding it asks the listener to load data
 * instead of filling the cell.
 */
package ru.pelvaFen.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.turingtechnologies.materialscrollbar.ICustomAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.PathUtils;
import ru.pelvaFen.net.PicassoHelper;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.SetWallActivity;
import ru.pelvaFen.ui.interfaces.LoadImagesListener;
import ru.pelvaFen.ui.settings.DomainHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.IntentUtils;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.utils.RequestInterceptor;

public class DownloadedAdapter extends AbstractDownloadAdapter<ImgObj, DownloadedAdapter.Holder>
        implements GeneralRecyclerAdapter.ClickListener, ICustomAdapter, ToggleButton.OnCheckedChangeListener {

    /**
     * Intent extra key that carries the clicked item's crop value to SetWallActivity.
     */
    private static final String EXTRA_CROP = "crop";
    /**
     * Side of each square cell in pixels, computed once in the constructor and applied in
     * createHolder.
     */
    private final int width_item;
    private final LoadImagesListener mLoadImagesListener;
    /**
     * Grid column count from resources; bindView uses it to find the cells on the last row.
     */
    private final int countColumn;
    Picasso mPicasso;
    /**
     * OkHttp client that the constructor sets up with a RequestInterceptor and a keep-alive
     * header; the thumbnail loads in bindView go through Picasso.with.
     */
    OkHttpClient picassoClient = new OkHttpClient();
    /**
     * Directory of the downloaded full-size files, read once at construction; each fileUris entry
     * is built from it.
     */
    String pathDownloadDir = PathUtils.getDownloadedPath();
    /**
     * The file path of each bound row, set at its bind position (rows not bound yet are null), so
     * it matches mItems whatever order rows are bound in.
     */
    ArrayList<String> fileUris = new ArrayList<>();
    /**
     * Directory of small preview copies; a file named after the sid with .jpg is tried as the
     * thumbnail before the network.
     */
    private final String pathFavDir;

    public DownloadedAdapter(Context context, final LoadImagesListener loadImagesListener) {
        super(context);
        mLoadImagesListener = loadImagesListener;
        LoadedImgHelper.startCheckingDownloaded(context);
        pathFavDir = PathHelper.getImagePreviewSmallFavoriteDir(getContext());
        countColumn = context.getResources().getInteger(R.integer.count_column);
        picassoClient.networkInterceptors().add(new RequestInterceptor());
        picassoClient.interceptors().add(chain -> {
            Request request = chain.request();
            Request newRequest = request.newBuilder().addHeader("Connection", "Keep-Alive")
                    .build();
            return chain.proceed(newRequest);
        });
        // The cell width is the screen width, minus 250dp when is_drawer_layout is false, divided
        // by count_column with integer division. For example, 1080px at density 3 gives 1080 - 750
        // = 330, and with 3 columns each cell is 110px.
        Point displaySize = DisplayUtils.getDisplaySize(context);
        mPicasso = PicassoHelper.getInstance().getPicasso();
        int width = displaySize.x;
        if (!getContext().getResources().getBoolean(R.bool.is_drawer_layout)) {
            width -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getContext().getResources().getDisplayMetrics());
        }
        width_item = (width) / getContext().getResources().getInteger(R.integer.count_column);
    }

    @Override
    protected void bindView(final DownloadedAdapter.Holder holder, final ImgObj item, int position) {

        // A null slot stands for data not fetched yet, so the listener is asked to load from this
        // position and the cell is left untouched.
        if (item == null) {
            if (mLoadImagesListener != null) mLoadImagesListener.loadImages(position);
            return;
        }

        holder.setPosition(position);
        //region "Отступ внизу"
        int countItems;
        // Counts the cells on the last grid row: the remainder of items by columns, or a full row
        // when they divide evenly. With 10 items in 3 columns that gives 1, so only position 9
        // gets the margin; with 9 items it gives 3, so positions 6 to 8 get it.
        if (getItemCount() % countColumn != 0) {
            countItems = getItemCount() % countColumn;
        } else {
            countItems = countColumn;
        }
        // Cells on the last row get a bottom margin of MainActivity.mAdsHeight. The else branch
        // resets it to 0 because holders are recycled and may still carry the margin.
        if (position >= getItemCount() - countItems) {
            ((ViewGroup.MarginLayoutParams) holder.root_item.getLayoutParams()).bottomMargin = MainActivity.mAdsHeight;
            holder.root_item.requestLayout();
        } else {
            ((ViewGroup.MarginLayoutParams) holder.root_item.getLayoutParams()).bottomMargin = 0;
            holder.root_item.requestLayout();
        }
        //endregion

        holder.setItem(item);
        // Clears any bitmap left from a recycled row before the asynchronous load starts.
        holder.image.setImageBitmap(null);
        holder.box_like.setVisibility(View.VISIBLE);
        // The listener is detached before setChecked, so restoring the stored like state does not
        // fire onCheckedChanged and like or unlike the item again.
        holder.tgl_favorite.setOnCheckedChangeListener(null);

        boolean isFavorite = LikeHelper.isLiked(item.getSid());
        holder.tgl_favorite.setChecked(isFavorite);

        File path = new File(pathFavDir, item.getSid() + ".jpg");

        while (fileUris.size() <= position) fileUris.add(null);
        fileUris.set(position, "file://" + pathDownloadDir + "/" + item.getSid() + ".jpg");

        // Thumbnails load from the local preview file first, and on error from the remote URL at
        // FonApplication.imageQuality. The image view is made visible even when both loads fail.
        if (path.exists()) {
            Picasso.with(getContext()).load(path).into(holder.image, new Callback() {
                @Override
                public void onSuccess() {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.box_like.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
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

        // On Android 10 and up the action button (the btn_edit view, see Holder) opens the file;
        // on older versions it asks before deleting. Any exception while setting these listeners
        // is swallowed.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The lambda captures the position from bind time and reads fileUris at that
                // index. If the index is out of range, the no-options toast is shown.
                holder.btn_delete.setOnClickListener(btnDeleteView -> {
                    try {
                        // The file path is turned into a content URI through PathUtils. A view
                        // intent is tried first, then a set-wallpaper intent, and both grant read
                        // permission on the URI; if both fail, a toast is shown.
                        Uri uri = PathUtils.getImageContentUri(getContext(),
                                new File("" + Uri.parse(fileUris.get(position)).getPath()));
                        try {
                            Intent intent;
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            try {
                                Intent intent = IntentUtils.createIntentSetWallpaper(uri);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                getContext().startActivity(intent);
                            } catch (Exception e2) {
                                CustomToast.makeText(getContext(), getContext().getString(R.string.no_options), Toast.LENGTH_SHORT).show();
                                e2.printStackTrace();
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        CustomToast.makeText(getContext(), getContext().getString(R.string.no_options), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                holder.btn_delete.setOnClickListener(btnDeleteView ->
                        new AlertDialog.Builder(getContext())
                                .setPositiveButton(getContext().getString(R.string.yes), (dialog, which) -> {
                                    dialog.dismiss();
                                    // Once the user confirms, the item is marked not downloaded
                                    // and LoadedImgHelper deletes it. Its callback removes the
                                    // bind-time position from mItems and fileUris, refreshes the
                                    // whole list, notifies the listener and deletes the image by
                                    // sid.
                                    item.setIs_downloaded(false);
                                    LoadedImgHelper.deleteDownload(getContext(), item, () -> {
                                        if (position < mItems.size()) mItems.remove(position);
                                        notifyDataSetChanged();
                                        if (mLoadImagesListener != null) mLoadImagesListener.deleteImage();
                                        LoadedImgHelper.deleteImage(item.getSid(), getContext());
                                        try {
                                            if (position < fileUris.size())
                                                fileUris.remove(position);
                                        } catch (IndexOutOfBoundsException ignore) {
                                        }
                                    });
                                })
                                .setNegativeButton(getContext().getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                                .setTitle(getContext().getString(R.string.warning))
                                .setMessage(getContext().getString(R.string.dlg_msg_delete_downloaded))
                                .create().show()
                );

            }
        } catch (Exception ignore) {
        }
        // Tagging the toggle with its holder lets the shared onCheckedChanged find the item. The
        // listener is attached last, after setChecked.
        holder.tgl_favorite.setTag(holder);
        holder.tgl_favorite.setOnCheckedChangeListener(DownloadedAdapter.this);
    }

    @Override
    protected Holder createHolder(ViewGroup parent, int viewType, View v) {
        // Makes the cell a square of width_item. The image starts hidden and is shown by the load
        // callbacks in bindView.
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
        return R.layout.item_downloaded_image_grid;
    }

    /**
     * Opens SetWallActivity with the clicked file and its crop value; on Android 10 and up the
     * file URI is replaced by a content URI first. If that lookup returns null or the file no
     * longer exists, the cell is removed from mItems and fileUris, the downloaded check restarts,
     * and a not-found toast is shown.
     */
    @Override
    public void onItemClick(int position, View v) {
        try {
            // fileUris.get throws for positions not yet recorded; that is caught below,
            // reported to Crashlytics and shown as a toast.
            if (position >= 0 && fileUris.get(position) != null) {
                Uri uri = Uri.parse(fileUris.get(position));
                File imageFile = new File(Uri.parse(fileUris.get(position)).getPath());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri = PathUtils.getImageContentUri(getContext(), new File("" + uri.getPath()));
                }
                if (uri == null || !imageFile.exists()) {
                    if (position < mItems.size()) mItems.remove(position);
                    fileUris.remove(position);
                    LoadedImgHelper.startCheckingDownloaded(getContext());
                    notifyDataSetChanged();
                    CustomToast.makeText(getContext(),
                            getContext().getString(R.string.not_found) + ". " +
                                    getContext().getString(R.string.not_install_wall),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(getContext(), SetWallActivity.class);
                intent.setData(uri);
                intent.putExtra(EXTRA_CROP, mItems.get(position).crop);
                intent.putExtra("downActivity", false);
                getContext().startActivity(intent);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            CustomToast.makeText(getContext(), getContext().getString(R.string.not_install_wall), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends the page to mItems. While the list is scrolling the RecyclerView is not notified, so
     * the new rows appear only after a later notify. fileUris is not grown here; it grows as rows
     * bind.
     */
    public void initData(final List<ImgObj> imgObjs, int scrollState) {
        if (imgObjs != null) {
            mItems.addAll(imgObjs);
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears items and their paths.
     */
    public void clear() {
        mItems.clear();
        fileUris.clear();
    }

    @Override
    public String getCustomStringForElement(int i) {
        // Label for the fast-scroll bubble: the element's index as text, so index 7 shows 7.
        return String.valueOf(i);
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
                if (mLoadImagesListener != null) mLoadImagesListener.deleteImage();
            }
        }
    }

    /**
     * Views for one grid cell plus the item and position last bound to it. On Android 10 and up
     * btn_delete refers to the btn_edit view, otherwise to the btn_delete view, and it is always
     * made visible.
     */
    public static class Holder extends GeneralRecyclerAdapter.ViewHolder {

        RelativeLayout root_item;
        ImageView image;
        TextView text;
        ImgObj item;
        Button btn_delete;
        public int position;
        ToggleButton tgl_favorite;
        RelativeLayout box_like;

        public Holder(View itemView) {
            super(itemView);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                btn_delete = itemView.findViewById(R.id.btn_edit);
            } else {
                btn_delete = itemView.findViewById(R.id.btn_delete);
            }
            btn_delete.setVisibility(View.VISIBLE);
            image = itemView.findViewById(R.id.image);
            text = itemView.findViewById(R.id.text);
            root_item = itemView.findViewById(R.id.root_item);
            box_like = itemView.findViewById(R.id.box_like);
            tgl_favorite = itemView.findViewById(R.id.tgl_favorite);
        }

        public void setPosition(int position) {
            this.position = position;
        }


        public void setItem(ImgObj item) {
            this.item = item;
        }
    }
}

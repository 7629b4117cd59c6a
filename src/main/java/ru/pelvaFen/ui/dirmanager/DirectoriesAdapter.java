/*
 * Adapter that fills a RecyclerView with FileItem rows for the folder picker, one name and icon
 * per row. Entries of TYPE_FILE show the file or folder name: folders pass clicks to the
 * OnFolderSelectListener, and plain files only show a toast asking for a folder. Entries of any
 * other type show "..." with a folder icon and also pass clicks to the listener. The phone memory
 * and SD card labels are loaded once in the constructor and shorten names that start with them.
 */
package ru.pelvaFen.ui.dirmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import ru.pelvaFen.R;
import ru.pelvaFen.ui.widgets.CustomToast;

public class DirectoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is kept as given, not copied, so its changes appear after a notify call.
     */
    private final ArrayList<FileItem> fileList;
    private final Context context;
    private OnFolderSelectListener onFolderClickListener;
    /**
     * Compared with file names in onBindViewHolder; a match shows only the label.
     */
    private final String phoneMemory;
    private final String sdCardMemory;

    public DirectoriesAdapter(ArrayList<FileItem> fileList, Context context) {
        this.fileList = fileList;
        this.context = context;
        phoneMemory = context.getString(R.string.phone_memory);
        sdCardMemory = context.getString(R.string.sd_card);
    }


    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextViewFileName;
        public LinearLayout folderLayout;
        public LinearLayout root;
        public ImageView mImageViewFolderOrFile;

        public FileViewHolder(View v) {
            super(v);
            mTextViewFileName = v.findViewById(R.id.txt_file_name);
            folderLayout = v.findViewById(R.id.folder_layout);
            root = v.findViewById(R.id.root);
            mImageViewFolderOrFile = v.findViewById(R.id.icon);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file_layout, parent, false);

        return new FileViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        FileViewHolder fileViewHolder = (FileViewHolder) holder;
        fileViewHolder.mTextViewFileName.setTextColor(Color.WHITE);

        final FileItem item = fileList.get(position);
        // TYPE_FILE covers both folders and plain files; the isDirectory check below splits them.
        if (item.getType() == FileItem.TYPE_FILE) {
            String fullName = item.getFile().getName();
            // A name starting with the phone or SD card label shows only that label.
            if (fullName.startsWith(phoneMemory)) {
                fileViewHolder.mTextViewFileName.setText(phoneMemory);
            } else if (fullName.startsWith(sdCardMemory)) {
                fileViewHolder.mTextViewFileName.setText(sdCardMemory);
            } else {
                File file = new File(fullName);
                fileViewHolder.mTextViewFileName.setText(file.getName());
            }
            if (item.getFile().isDirectory()) {
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_folder_white);
                fileViewHolder.mImageViewFolderOrFile.setImageDrawable(drawable);
                // The listener is read at click time, so one set after binding still gets the
                // click.
                fileViewHolder.folderLayout.setOnClickListener(view -> {
                    if (onFolderClickListener != null) {
                        onFolderClickListener.onFolderClick(item);
                    }
                });

            } else {
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_file);
                fileViewHolder.mImageViewFolderOrFile.setImageDrawable(drawable);
                // A plain file stays clickable only to show this hint; the listener is never
                // called for it.
                fileViewHolder.folderLayout.setOnClickListener(view -> CustomToast.makeText(context, context.getString(R.string.please_select_folder), Toast.LENGTH_SHORT)
                        .show());
            }
        } else {
            // A row that is not TYPE_FILE is drawn as a folder named "..." and sends its item to
            // the listener like a folder.
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_folder_white);
            fileViewHolder.mImageViewFolderOrFile.setImageDrawable(drawable);
            fileViewHolder.folderLayout.setOnClickListener(view -> {
                if (onFolderClickListener != null) {
                    onFolderClickListener.onFolderClick(item);
                }
            });
            fileViewHolder.mTextViewFileName.setText("...");
        }
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    /**
     * Passing null makes folder clicks do nothing.
     */
    public void setOnFolderClickListener(
            OnFolderSelectListener onFolderClickListener) {
        this.onFolderClickListener = onFolderClickListener;
    }
}

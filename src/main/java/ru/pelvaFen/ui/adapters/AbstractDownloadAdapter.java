/*
 * Base RecyclerView adapter over an in-memory item list; subclasses supply the item layout, build
 * the holder and bind one item to it. The adapter inflates the layout, hands the view to
 * createHolder and, on bind, passes the holder the item at that position. The nested ViewHolder
 * forwards taps on its item view to an optional ClickListener along with the holder's layout
 * position.
 */
package ru.pelvaFen.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class AbstractDownloadAdapter<T, E extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<E> {

    protected static interface ClickListener {
        public abstract void onItemClick(int position, View view);
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {

        private ClickListener mClickListener;

        public ViewHolder(View itemView) {
            super(itemView);

            // Taps are ignored until setClickListener supplies a listener, and the position is
            // read at tap time, not at creation.
            itemView.setOnClickListener(view -> {

                if (mClickListener != null)
                    mClickListener.onItemClick(getLayoutPosition(), view);
            });

        }

        public void setClickListener(ClickListener clickListener) {
            mClickListener = clickListener;
        }
    }

    public static int size = 100;

    private final Context context;
    private final LayoutInflater mInflater;

    /**
     * The list starts empty and is never null here, and getItemCount follows it directly.
     */
    protected ArrayList<T> mItems;

    public AbstractDownloadAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);

        mItems = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public E onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = mInflater.inflate(getLayout(), parent, false);
        // A view keeps only one click listener, so a holder built on ViewHolder replaces this
        // empty one in its constructor.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        
        return createHolder(parent, viewType, view);
    }

    @Override
    public void onBindViewHolder(E holder, int position) {

        // A position past the end of mItems is skipped without error, leaving the holder's views
        // as they were last bound.
        try {
            bindView(holder, mItems.get(position), position);
        } catch (IndexOutOfBoundsException e) {
        }
    }

    public Context getContext() {
        return context;
    }

    public abstract int getLayout();

    protected abstract E createHolder(ViewGroup parent, int viewType, View view);

    protected abstract void bindView(E holder, T item, int position);
}

package ru.pelvaFen.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Base list adapter: items in an ArrayList, the subclass names the row layout, builds the holder
 * and binds one item. Its ViewHolder reports taps on the whole row to a ClickListener.
 */
public abstract class GeneralRecyclerAdapter<T, E extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<E> {

    public interface ClickListener {
        void onItemClick(int position, View view);
    }

    /**
     * A tap on the item view reports getLayoutPosition() and the item view itself; nothing
     * happens while no listener is set.
     */
    public static abstract class ViewHolder extends RecyclerView.ViewHolder {

        private ClickListener mClickListener;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(view -> {
                if (mClickListener != null) {
                    // The layout position is where the row is drawn now. It can differ from the
                    // adapter position while list changes are still pending.
                    mClickListener.onItemClick(getLayoutPosition(), view);
                }
            });
        }

        public void setClickListener(ClickListener clickListener) {
            mClickListener = clickListener;
        }
    }

    private final Context context;
    private final LayoutInflater mInflater;

    /**
     * Starts empty and is never null; getItemCount reports its size.
     */
    protected ArrayList<T> mItems;

    /**
     * The list starts empty, so subclasses fill mItems and notify the adapter themselves.
     */
    public GeneralRecyclerAdapter(Context context) {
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
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // lets the row root's layout params resolve against it.
        final View view = mInflater.inflate(getLayout(), parent, false);
        return createHolder(parent, viewType, view);
    }

    @Override
    public void onBindViewHolder(E holder, int position) {
        // A bind that runs after the list shrank leaves that holder as it was.
        if (position >= 0 && position < mItems.size()) {
            bindView(holder, mItems.get(position), position);
        }
    }

    public Context getContext() {
        return context;
    }

    public abstract int getLayout();

    /**
     * view is already inflated from getLayout(). parent and viewType are only passed through for
     * subclasses that need them.
     */
    protected abstract E createHolder(ViewGroup parent, int viewType, View view);

    protected abstract void bindView(E holder, T item, int position);
}

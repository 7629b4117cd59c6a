package ru.pelvaFen.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * Adapter over a paged result set that is loaded page by page. mItems maps the page index
 * (position / size) to that page's items, which are keyed by their absolute position. A position
 * whose page has not arrived yet is bound with a null item, so the subclass can ask for the page.
 */
public abstract class WeakRecyclerAdapter<K, T, E extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<E> {

    /**
     * Items per page; the server returns pages of 100 (offset spn = page * 100).
     */
    public static int size = 100;

    private final Context context;
    private final LayoutInflater mInflater;

    /**
     * page index -> (absolute position -> item); never null.
     */
    protected HashMap<K, HashMap<K, T>> mItems;

    public WeakRecyclerAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        mItems = new HashMap<>();
    }

    /**
     * Counts the items of the loaded pages; subclasses that know the full count override this.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        for (HashMap<K, T> page : mItems.values()) {
            // A page key mapped to null is counted as zero items. getItemCount covers only loaded
            // pages, so rows past it are never bound.
            if (page != null) count += page.size();
        }
        return count;
    }

    @Override
    public E onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = mInflater.inflate(getLayout(), parent, false);
        return createHolder(parent, viewType, view);
    }

    @Override
    public void onBindViewHolder(E holder, int position) {
        // Integer division picks the page: position 250 with size 100 is page 2. Both lookups box
        // the int to Integer, so they only find entries when K is Integer.
        HashMap<K, T> page = mItems.get(position / size);
        T item = page == null ? null : page.get(position);
        bindView(holder, item, position);
    }

    public Context getContext() {
        return context;
    }

    public abstract int getLayout();

    protected abstract E createHolder(ViewGroup parent, int viewType, View view);

    /**
     * item is null while the page holding position is not loaded.
     */
    protected abstract void bindView(E holder, T item, int position);
}

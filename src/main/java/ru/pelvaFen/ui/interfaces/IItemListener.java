package ru.pelvaFen.ui.interfaces;

import android.view.View;

/**
 * Told which tile of a list was tapped, with the tapped view.
 */
public interface IItemListener {
    /**
     * position indexes the list; view is the tapped tile's own view.
     */
    void onItemSelected(int position, View view);
}

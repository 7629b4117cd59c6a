package ru.pelvaFen.helpers;

import android.view.View;
import android.widget.TextView;

import ru.pelvaFen.R;

/**
 * Switches a screen between its four states: loading (spinner), empty (a message in the
 * R.id.empty TextView), result (the content view) and error (a message with a retry button).
 * The views come from layout/view_loaded_box, included in the screen's layout next to the content.
 */
public class LoadedBox {

    /**
     * Told when the user taps retry on the error state.
     */
    public interface IErrorListener {
        void onRetry();
    }

    private final View mContent;
    private final View mLoadBox;
    private final View mEmptyBox;
    private final View mErrorBox;
    private final TextView mErrorText;

    /**
     * @param root     a view holding the included view_loaded_box
     * @param content  the view shown in the result state (may be null)
     * @param listener told about retry taps (may be null)
     */
    public LoadedBox(View root, View content, final IErrorListener listener) {
        mContent = content;
        mLoadBox = root.findViewById(R.id.box_loading);
        mEmptyBox = root.findViewById(R.id.box_empty);
        mErrorBox = root.findViewById(R.id.box_error);
        mErrorText = root.findViewById(R.id.loaded_error_text);
        // The included layout must hold btn_retry; if it is absent the constructor fails with a
        // NullPointerException.
        View retry = root.findViewById(R.id.btn_retry);
        retry.setOnClickListener(v -> {
            // A null listener makes the retry button do nothing.
            if (listener != null) listener.onRetry();
        });
    }

    /** Loading: only the spinner shows. */
    public void load() {
        show(mLoadBox);
    }

    /** Empty: only the empty message shows; its text is set through getEmptyBox(). */
    public void empty() {
        show(mEmptyBox);
    }

    /** Result: only the content shows. */
    public void result() {
        // With a null content view this hides every box and shows nothing.
        show(mContent);
    }

    /** Error: only the error message and the retry button show. */
    public void error(String message) {
        // The text is set before the box is shown, so no stale message appears.
        mErrorText.setText(message);
        show(mErrorBox);
    }

    /** The empty state's container; it holds the R.id.empty TextView. */
    public View getEmptyBox() {
        return mEmptyBox;
    }

    private void show(View visible) {
        // Exactly one state is visible after each call; the boxes not chosen are GONE.
        mLoadBox.setVisibility(visible == mLoadBox ? View.VISIBLE : View.GONE);
        mEmptyBox.setVisibility(visible == mEmptyBox ? View.VISIBLE : View.GONE);
        mErrorBox.setVisibility(visible == mErrorBox ? View.VISIBLE : View.GONE);
        if (mContent != null) {
            // The content uses INVISIBLE rather than GONE, so it keeps its size in the layout
            // while another state shows.
            mContent.setVisibility(visible == mContent ? View.VISIBLE : View.INVISIBLE);
        }
    }
}

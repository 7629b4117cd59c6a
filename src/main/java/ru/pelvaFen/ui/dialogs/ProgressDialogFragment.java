package ru.pelvaFen.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ru.pelvaFen.R;

/**
 * Progress of a wallpaper download: bytes read of the total, a percentage bar, the resolution of
 * the image and a cancel button. Values may arrive before the view exists (the dialog is added
 * asynchronously); they are kept and shown once it does.
 * <p>
 * Until the server reports the real image size (setResolution), the dialog shows the resolution
 * the app asked for (setCalculatedResolution). The cancel button reports
 * {@code cancel(true)}; closing the dialog with Back or a tap outside reports {@code cancel(false)}.
 * The fragment is retained, so it keeps its listener and values across a rotation.
 */
public class ProgressDialogFragment extends DialogFragment {

    public interface ICancelListener {
        void cancel(boolean isCancelButton);
    }

    private ICancelListener mICancelListener;
    /**
     * -1 means the total is unknown. The bar stays indeterminate until update() passes a length
     * above 0.
     */
    private long mLength = -1;
    private long mRead;
    private String mCalculatedResolution;
    private String mResolution;
    /**
     * Set once and never cleared, so one fragment reports at most one cancel in its lifetime.
     */
    private boolean mCancelReported;

    private TextView mSizeView;
    private TextView mPercentView;
    private TextView mResolutionView;
    private ProgressBar mProgressBar;

    public ProgressDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives a configuration change, keeping the listener and values. Only the
        // views are rebuilt in onCreateView.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_progress_download, container, false);
        mSizeView = v.findViewById(R.id.progress_size);
        mPercentView = v.findViewById(R.id.progress_percent);
        mResolutionView = v.findViewById(R.id.progress_resolution);
        mProgressBar = v.findViewById(R.id.progress_download);
        Button cancel = v.findViewById(R.id.btn_cancel_download);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reported before dismissing, because dismiss() does not call onCancel. Back or a
                // tap outside goes through onCancel instead.
                reportCancel(true);
                dismissAllowingStateLoss();
            }
        });
        // Shows values that arrived before the view existed.
        updateViews();
        return v;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // The isCancelButton false value tells the listener the user left without pressing the
        // button.
        reportCancel(false);
    }

    @Override
    public void onDestroyView() {
        // A retained dialog fragment would otherwise be dismissed when its old dialog goes away
        // on rotation.
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void setICancelListener(ICancelListener listener) {
        mICancelListener = listener;
    }

    /**
     * The resolution the download asks for, shown until the server reports the real one.
     */
    public void setCalculatedResolution(String resolution) {
        mCalculatedResolution = resolution;
        updateViews();
    }

    /**
     * The size of the image being downloaded as reported by the server (e.g. "1080x1920"); an
     * empty value keeps the calculated resolution on screen.
     */
    public void setResolution(String resolution) {
        // Null or empty input is ignored, so once set, mResolution can only be replaced, never
        // cleared.
        if (!TextUtils.isEmpty(resolution)) {
            mResolution = resolution;
            updateViews();
        }
    }

    /**
     * @param length total bytes, or a value below 1 when unknown
     * @param read   bytes read so far
     */
    public void update(long length, long read) {
        // Values are stored even without a view, so the next updateViews() picks them up.
        mLength = length;
        mRead = read;
        updateViews();
    }

    private void reportCancel(boolean isCancelButton) {
        // Back after the button (or the reverse) must not cancel twice.
        if (mCancelReported) {
            return;
        }
        mCancelReported = true;
        if (mICancelListener != null) {
            mICancelListener.cancel(isCancelButton);
        }
    }

    private void updateViews() {
        // mSizeView is null until onCreateView runs, and getContext() is null while detached.
        // Values stay stored for the next update.
        if (mSizeView == null || getContext() == null) {
            return;
        }
        // A negative read count is shown as 0.
        String read = Formatter.formatShortFileSize(getContext(), Math.max(mRead, 0));
        // The check for a length above 0 also keeps the division below from dividing by zero.
        if (mLength > 0) {
            // mRead * 100 is computed in long, so large files do not overflow int. 512000 of
            // 2048000 gives 25. Truncation keeps it at 99 until the last byte, and min caps it at
            // 100 if read passes length.
            int percent = (int) Math.min(100, mRead * 100 / mLength);
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(percent);
            mPercentView.setText(getString(R.string.progress_percent, percent));
            mSizeView.setText(getString(R.string.progress_size_of,
                    read, Formatter.formatShortFileSize(getContext(), mLength)));
        } else {
            // With an unknown total there is no percentage, only the bytes read.
            mProgressBar.setIndeterminate(true);
            mPercentView.setText("");
            mSizeView.setText(read);
        }
        // The server-reported size wins; the calculated one is a fallback. With neither, the line
        // is hidden.
        String resolution = !TextUtils.isEmpty(mResolution) ? mResolution : mCalculatedResolution;
        if (TextUtils.isEmpty(resolution)) {
            mResolutionView.setVisibility(View.GONE);
        } else {
            mResolutionView.setVisibility(View.VISIBLE);
            mResolutionView.setText(getString(R.string.progress_resolution, resolution));
        }
    }
}

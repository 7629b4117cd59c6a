package ru.pelvaFen.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ru.pelvaFen.R;

/**
 * Shown once before the first trip to removable storage: explains that the SD card is opened
 * through the system folder picker; its button asks the host to open that picker.
 */
public class HintSDCardDialogFragment extends DialogFragment {

    /** Host (FileManagerActivity) that opens the system folder picker. */
    public interface IHintSDCardDialog {
        void onHintSdCardDialogClick();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_hint_sd_card, container, false);
        v.findViewById(R.id.btn_choose_sd_card).setOnClickListener(button -> {
            // instanceof is also false when the fragment is detached and getActivity() is null.
            // The click then only dismisses.
            if (getActivity() instanceof IHintSDCardDialog) {
                ((IHintSDCardDialog) getActivity()).onHintSdCardDialogClick();
            }
            // Runs even when no host handles the click, so the button always closes the hint.
            dismiss();
        });
        return v;
    }
}

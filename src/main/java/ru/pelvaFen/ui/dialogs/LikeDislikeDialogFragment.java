package ru.pelvaFen.ui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import ru.pelvaFen.R;
import ru.pelvaFen.helpers.RateAppHelper;
import ru.pelvaFen.ui.activities.FeedbackActivity;
import ru.pelvaFen.ui.utils.IntentUtils;

/**
 * "Do you like the app?" prompt. Like opens this app's page in the store to rate it, dislike
 * opens the feedback screen. Either answer is recorded, so the prompt is not offered again.
 */
public class LikeDislikeDialogFragment extends DialogFragment {

    public static LikeDislikeDialogFragment getInstance() {
        return new LikeDislikeDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_like_dislike, container, false);
        v.findViewById(R.id.btn_like).setOnClickListener(button -> {
            // The answer is recorded before the activity check, so the prompt stays answered even
            // if the fragment is already detached.
            RateAppHelper.setWasRate();
            if (getActivity() != null) {
                IntentUtils.openAppInMarket(getActivity(), getActivity().getPackageName(), false);
            }
            // A click can arrive after the host saved its state. Plain dismiss() would throw
            // there.
            dismissAllowingStateLoss();
        });
        v.findViewById(R.id.btn_dislike).setOnClickListener(button -> {
            RateAppHelper.setWasRate();
            if (getActivity() != null) {
                // startActivity on the fragment needs an attached host, which the null check
                // guards.
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
            }
            dismissAllowingStateLoss();
        });
        return v;
    }
}

/*
 * Inflates the help layout, fills its title and text with the string pair chosen by the fragment
 * tag, and closes when OK is tapped; a missing or unknown tag shows the setting help.
 */
package ru.pelvaFen.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.pelvaFen.R;

/**
 * Help for the auto wallpaper settings. The fragment tag is the id entry name of the help icon
 * that was tapped (SettingsAutoWallpaperActivity.HelpService): help_setting, help_interval or
 * help_service; it picks the text.
 */
public class HelpDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting the style here works because onCreate runs before the dialog is built; setting
        // it later would not apply to this dialog.
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_help, container, false);
        int title;
        int text;
        // A null tag becomes "" because a switch on a null String throws NullPointerException; ""
        // then falls through to the default case.
        String tag = getTag() == null ? "" : getTag();
        switch (tag) {
            case "help_interval":
                title = R.string.help_interval_title;
                text = R.string.help_interval_text;
                break;
            case "help_service":
                title = R.string.help_service_title;
                text = R.string.help_service_text;
                break;
            // Any tag not matched above, "" included, lands here and shows the setting help.
            case "help_setting":
            default:
                title = R.string.help_setting_title;
                text = R.string.help_setting_text;
                break;
        }
        ((TextView) v.findViewById(R.id.help_title)).setText(title);
        ((TextView) v.findViewById(R.id.help_text)).setText(text);
        v.findViewById(R.id.btn_ok).setOnClickListener(button -> dismiss());
        return v;
    }
}

/*
 * Describes a warning banner that Gson decodes from JSON, with text in three languages and
 * optional colours, and renders it into a given LinearLayout. updateUI sets the background and
 * text colours, and falls back to app colours when the JSON values are missing or cannot be
 * parsed. It then shows the text for the current FonApplication.Lang, or English when that is
 * empty, and hides the box when no text is left.
 */
package ru.pelvaFen.net.entities;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.annotations.SerializedName;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;

public class Warning {

    /**
     * Gson fills fields from the JSON keys named in these annotations, so the hyphenated keys
     * bg-color and font-color land in bgColor and fontColor.
     */
    @SerializedName("ru")
    public String ru;

    @SerializedName("en")
    public String en;

    @SerializedName("ua")
    public String ua;

    @SerializedName("bg-color")
    public String bgColor;

    @SerializedName("font-color")
    public String fontColor;

    public Warning() {

    }

    public String getRu() {
        return ru;
    }

    public void setRu(String ru) {
        this.ru = ru;
    }

    public String getUa() {
        return ua;
    }

    public String getEn() {
        return en;
    }

    public void updateUI(final FragmentActivity activity, LinearLayout mWarningBox) {
        if (activity == null || mWarningBox == null)
            return;

        int backgroundColor = ContextCompat.getColor(activity, R.color.bg_error_red);
        // Color.parseColor throws for a null or malformed string; the exception is swallowed, so
        // the resource default stays in place.
        try {
            backgroundColor = Color.parseColor(bgColor);
        } catch (Exception e) {
        }
        mWarningBox.setBackgroundColor(backgroundColor);

        int fontColor = ContextCompat.getColor(activity, R.color.white);
        try {
            fontColor = Color.parseColor(this.fontColor);
        } catch (Exception e) {
        }

        // The box passed in must contain a child with id error_text, since its text and colour are
        // set here.
        TextView warningText = mWarningBox.findViewById(R.id.error_text);
        warningText.setTextColor(fontColor);

        String text = null;
        if (FonApplication.Lang.equalsIgnoreCase(FonApplication.LANG_EN)) {
            text = getEn();
        } else if (FonApplication.Lang.equalsIgnoreCase(FonApplication.LANG_UA)) {
            text = getUa();
        } else if (FonApplication.Lang.equalsIgnoreCase(FonApplication.LANG_RU)) {
            text = getRu();
        }

        // A language whose text is empty, or a Lang matching none of the three, falls back to
        // English. For example, Lang ua with ua empty and en set shows the en text.
        if (TextUtils.isEmpty(text))
            text = getEn();

        if (TextUtils.isEmpty(text))
            mWarningBox.setVisibility(View.GONE);
        else {
            warningText.setText(text);
            mWarningBox.setVisibility(View.VISIBLE);
        }
    }
}

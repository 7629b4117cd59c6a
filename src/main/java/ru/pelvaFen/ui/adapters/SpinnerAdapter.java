/*
 * Supplies a Spinner with one text row per string in the array, drawn in a given color resource or
 * in white. Drop-down rows also get a dark background. Both view methods inflate a new
 * spinner_item on every call and ignore convertView.
 */
package ru.pelvaFen.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.pelvaFen.R;

public class SpinnerAdapter extends BaseAdapter {


    private final Context context;
    private final String[] data;
    /**
     * 0 means no color was given, which selects white.
     */
    private int textColorRes = 0;

    public SpinnerAdapter(Context mContext, String[] data) {
        this.context = mContext;
        this.data = data;
    }

    public SpinnerAdapter(Context mContext, String[] data, int color) {
        this.context = mContext;
        this.data = data;
        this.textColorRes = color;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        // A failed lookup, such as an index out of range, returns the first string instead; with
        // an empty array that fallback throws as well.
        try {
            return data[position];
        }catch (Exception e){return data[0];}
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.spinner_item, parent, false);
        TextView textView = view.findViewById(R.id.spinnerText);
        // An out-of-range index leaves the text as the layout defines it.
        try {
            textView.setText(data[position]);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        if (textColorRes != 0)
            textView.setTextColor(ContextCompat.getColor(context, textColorRes));
        else
            textView.setTextColor(ContextCompat.getColor(context, R.color.white));


        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.spinner_item, parent, false);
        TextView textView = view.findViewById(R.id.spinnerText);
        try {
            textView.setText(data[position]);
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        if (textColorRes != 0)
            textView.setTextColor(ContextCompat.getColor(context, textColorRes));
        else
            textView.setTextColor(ContextCompat.getColor(context, R.color.white));

        // Only drop-down rows get this background, so the closed spinner keeps the layout's own.
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.bar_indicatorDark));

        return view;
    }
}

/*
 * Shows the device brand and model with a screen resolution, and lets the user correct that
 * resolution before reaching the main screen. The resolution starts from values SettingsPref
 * stores under "w" and "h". Tapping it opens a dialog that first shows a spinner, asks the server
 * for resolutions, sorts them and fills a RecyclerView with the current entry highlighted. Picking
 * an entry updates the label and saves the width and height through SettingsPref. Both buttons
 * hide themselves, show the progress bar and open MainActivity, with Skip adding a snackbar text;
 * any exception thrown in onCreate also jumps straight to MainActivity.
 */
package ru.pelvaFen.ui.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.net.responses.SectionRes;
import ru.pelvaFen.ui.widgets.CustomToast;

public class DeviceActivity extends BaseActivity {
    /**
     * Read once, when the activity object is built and before onCreate. A pick in the dialog saves
     * new values, but these fields keep the old ones.
     */
    int REL_WIDTH = SettingsPref.getRealSizeDisplay("w", 1);
    int REL_HEIGHT = SettingsPref.getRealSizeDisplay("h", 2);

    TextView mTvSize;
    TextView mTvDevice;
    TextView mTvResolution;
    RelativeLayout mRoot;
    ProgressBar progress;
    Button btnSkip, btnNext;

    /**
     * Darkens or brightens a color by scaling each RGB channel, keeping alpha and capping each
     * channel at 255. With factor 0.7, a red channel of 200 becomes 140 and 255 becomes
     * round(178.5) = 179. With factor 1.5, 200 would give 300 and is capped to 255.
     */
    private static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    /*Интервейс, который нужен для загрузки и передачи резолюций*/
    interface DeviceResolutionLoaderCallback{
        /**
         * Receives the sorted list, or null when the server response carries none.
         */
        void onLoad(List<String> res);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The catch at the end also covers a layout that lacks any of the ids looked up below,
            // sending the user on to MainActivity.
            setContentView(R.layout.activity_device);

            //find views
            mRoot = findViewById(R.id.root);
            mTvDevice = findViewById(R.id.tvDevice);
            mTvSize = findViewById(R.id.tvSize);
            mTvResolution = findViewById(R.id.tvResolution);
            btnSkip = findViewById(R.id.btnSkip);
            btnNext = findViewById(R.id.btnNext);
            progress = findViewById(R.id.progress);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    // The navigation bar gets the dark theme color at 70% brightness.
                    window.setNavigationBarColor(manipulateColor(getResources().getColor(R.color.primaryDarkTheme), 0.7f));
                }
            }

            // Stores the current app language as the default search language.
            SettingsPref.setDefSearchLang(this, FonApplication.Lang);
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            ViewGroup rootView = findViewById(android.R.id.content);
            viewGroup = (ViewGroup) rootView.getChildAt(0);

            // setup() uses mTvDevice, mTvSize and mTvResolution, so it must run after the lookups
            // above.
            setup();


            btnSkip.setOnClickListener(v -> {
                btnSkip.setVisibility(View.GONE);
                btnNext.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);

                // Skip passes the displays_all_sizes_of_wallpaper string in EXTRA_SNACKBAR;
                // finish() keeps this screen out of the back stack.
                Intent intent = new Intent(DeviceActivity.this, MainActivity.class);
                intent.putExtra(MainActivity.EXTRA_SNACKBAR, getString(R.string.displays_all_sizes_of_wallpaper));
                startActivity(intent);
                finish();
            });


            btnNext.setOnClickListener(v -> {
                btnSkip.setVisibility(View.GONE);
                btnNext.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                // Next goes through the private no-argument startActivity below, so no snackbar
                // text is sent.
                startActivity();
            });
        }
        catch(Exception e){
            startActivity();
        }

    }

    ViewGroup viewGroup;

    //*****************************
    //Этот блок - настройка диалога и его контента
    //*****************************
    /*Получает текущую активную позицию, чтобы выделить ее в списке*/
    private int getActivePosition(List<String> res) {
        // Falls back to 0, so the first row is highlighted when the label matches no entry. For
        // example, the label "1080x1920" in ["720x1280", "1080x1920"] gives 1; the comparison
        // ignores case.
        int pos = 0;
        String oldRes = mTvSize.getText().toString();
        for(int i = 0; i < res.size(); i++){
            String crRes = res.get(i);
            if(oldRes.equalsIgnoreCase(crRes)){
                pos = i;
                break;
            }
        }
        return pos;
    }

    /* Метод, который переводит из ДП в пиксели, чтобы можно было
    * задать размер диалога
    * */
    public static int dpToPx(int dp) {
        // Uses the system display density and truncates the result: 250 dp at density 2.75 is
        // 687.5, which gives 687 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /*Метод, который открывает диалог, находит views и настраивает их*/
    public void openDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DeviceActivity.this, R.style.CustomAlertDialog);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_device_resolution_layout, mRoot, false);
        dialogBuilder.setView(dialogView);
        // The dialog is shown before the request starts, so its progress bar spins while the list
        // loads.
        AlertDialog alertDialog = dialogBuilder.show();
        alertDialog.getWindow().setLayout(dpToPx(250), dpToPx(400));
        alertDialog.setCanceledOnTouchOutside(true);
        // If the request fails, onLoad is never called and the spinner stays until the dialog is
        // dismissed, for example by a touch outside it.
        getDevicesResolution(new DeviceResolutionLoaderCallback() {
            @Override
            public void onLoad(List<String> res) {
            ProgressBar pbRes = dialogView.findViewById(R.id.pb_dialog_device_resolution);
            pbRes.setVisibility(View.GONE);
            RecyclerView mRecycler = dialogView.findViewById(R.id.rv_dialog_device_resolution);
            mRecycler.setVisibility(View.VISIBLE);
            mRecycler.setLayoutManager(new LinearLayoutManager(DeviceActivity.this));
            ResolutionAdapter adapter;
            // A null list closes the dialog and shows a toast; an empty list just leaves an empty
            // RecyclerView.
            if (res != null) {
                adapter = new ResolutionAdapter(res, alertDialog);
                mRecycler.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                alertDialog.dismiss();
                CustomToast.makeText(DeviceActivity.this, "No available resolutions", Toast.LENGTH_SHORT).show();
            }
            }
        });
    }


    //*****************************
    //Этот блок - логика со списком резолюций внутри диалога
    //*****************************
    class ResolutionAdapter extends RecyclerView.Adapter<ResolutionHolder> {
        /**
         * Fixed at construction from the label text at that moment; every pick dismisses the
         * dialog, so the value never needs updating.
         */
        int currentResolutionPos = 0;
        List<String> resolutions;
        AlertDialog mAlertDialog;

        public ResolutionAdapter(List<String> res, AlertDialog alertDialog) {
            this.resolutions = res;
            this.mAlertDialog = alertDialog;
            currentResolutionPos = getActivePosition(res);
        }

        @Override
        public ResolutionHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_section2, viewGroup, false);
            return new ResolutionHolder(v);
        }

        @Override
        public void onBindViewHolder(final ResolutionHolder viewHolder, final int position) {
            // Binding runs again for recycled holders, so each row resets its listener, background
            // and divider here.
            viewHolder.setText(this.resolutions.get(position));
            viewHolder.setSelectListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String text = viewHolder.getText();
                    mTvSize.setText(text);
                    // The chosen "WxH" is saved, so "1440x900" gives 1440 and 900; an entry that
                    // does not parse is skipped.
                    try {
                        String[] size = text.split("x");
                        SettingsPref.setScreenWidth(DeviceActivity.this, Integer.parseInt(size[0]));
                        SettingsPref.setScreenHeight(DeviceActivity.this, Integer.parseInt(size[1]));
                    } catch (Exception e) { }
                    // The dialog closes even when parsing failed; the label then shows the picked
                    // text while the stored size stays unchanged.
                    mAlertDialog.dismiss();
                }
            });
            // setPressedState hides the divider and setIdleState shows it, so a recycled row never
            // keeps another row's look.
            if (position == currentResolutionPos) {
                viewHolder.setPressedState();
            } else {
                viewHolder.setIdleState();
            }
            // Runs after the state call, so the last row stays without a divider even when
            // setIdleState has just shown it.
            if(position == resolutions.size() - 1) viewHolder.hideDivider();
        }

        @Override
        public int getItemCount() {
            return resolutions.size();
        }
    }

    /*
        * Загружает резолюции, чтобы показать их в списке диалога
        * */
    public void getDevicesResolution(final DeviceResolutionLoaderCallback callback) {
        //формируем запрос
        Map<String, String> parameters = RequestHelper.getSectionData(FonApplication.Lang, FonApplication.mLangDef);
        //подключаемся к сервису
        HttpHelper httpHelper = HttpHelper.getInstance();
        //запрос на загрузку
        httpHelper.getHttpService().getSections(parameters, new Callback<SectionRes>() {
            @Override
            public void success(SectionRes sectionRes, Response response) {
                List<String> res = sectionRes.getRes();
                if (res != null) {
                    // Sorts in place by length, then as strings, so shorter resolutions come
                    // first. For example, "720x1280" (8 chars) comes before "1080x1920" (9 chars),
                    // an order that plain string comparison would reverse because '1' sorts before
                    // '7'. Entries of equal length compare as strings, so "1280x720" comes before
                    // "720x1280".
                    Collections.sort(res, (s1, s2) -> {
                        if (s1.length() == s2.length())
                            return s1.compareTo(s2);
                        return s1.length() - s2.length();
                    });
                }
                callback.onLoad(res);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * A private no-argument overload, separate from the framework's startActivity(Intent);
     * finish() keeps DeviceActivity off the back stack.
     */
    private void startActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    //*****************************
    //ХОЛДЕР
    //*****************************
    static class ResolutionHolder extends RecyclerView.ViewHolder {
        //поля
        TextView mTextView; //текст
        /**
         * root is the whole item view, and it takes both the clicks and the row background.
         */
        View divider, root;


        /*Конструктор*/
        public ResolutionHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.title);
            // The text and background colors are set in code to the dark theme colors rather than
            // taken from item_section2's styling.
            mTextView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.bg_pane_dark));
            root = itemView;
            divider = itemView.findViewById(R.id.divider);
        }

        /*Задает текст*/
        private void setText(String text) {
            mTextView.setText(text);
        }

        /*Возвращает текст нажатого поля списка*/
        private String getText() {
            return mTextView.getText().toString();
        }

        /*Прячет разделительный divider*/
        private void hideDivider() {
            divider.setVisibility(View.GONE);
        }

        /*Показывает divider*/
        private void showDivider() {
            divider.setVisibility(View.VISIBLE);
        }

        /*Выделяет элемент и прячет разделитель*/
        private void setPressedState() {
            root.setBackgroundColor(ContextCompat.getColor(root.getContext(), R.color.bg_menu_dark_pressed));
            hideDivider();
        }

        /*Возвращает обычный фон и показывает разделитель*/
        private void setIdleState() {
            root.setBackgroundColor(ContextCompat.getColor(root.getContext(), R.color.bg_pane_dark));
            showDivider();
        }

        /*Вешает слушатель*/
        public void setSelectListener(View.OnClickListener listener) {
            // A null listener leaves any earlier one in place.
            if (listener != null) this.root.setOnClickListener(listener);
        }
    }

    private void setup() {
        String model = android.os.Build.MODEL;
        String brand = android.os.Build.BRAND;

        // Drops the "Lenovo " prefix from the model. With brand "Lenovo" and model "Lenovo K5",
        // the label reads "Lenovo K5" rather than "Lenovo Lenovo K5". A model that contains
        // "Lenovo" without the trailing space stays unchanged.
        if (model.contains("Lenovo"))
            model = model.replace("Lenovo ", "");

        mTvDevice.setText(brand + " " + model);
        // getActivePosition later compares this "WxH" text against the list to choose the
        // highlighted row.
        mTvSize.setText(REL_WIDTH + "x" + REL_HEIGHT);
        mTvResolution.setOnClickListener(v -> openDialog());

    }

}

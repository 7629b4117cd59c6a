/*
 * Decides what follows the launch screen on each start and records display sizes in preferences.
 * onCreate bumps a start counter, stores the measured display size and replaces any saved size
 * below 100 in either dimension. On the first run it seeds every stored size from the measurement,
 * raises FonApplication.FirstStart and opens DeviceActivity. Later runs reach MainActivity through
 * proceed, either at once or after showing a splash image for one second.
 * decodeDrawableFromResource loads that image and, if memory runs out, retries at half resolution.
 */
package ru.pelvaFen.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.SettingsPref;

public class SplashActivty extends Activity {
   
    /**
     * XOR flips both flags: on a window with neither set, one call turns on hidden navigation and
     * sticky immersive mode, and a second call turns both off again.
     */
    public void toggleHideyBar() {

        int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();

        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(getResources().getColor(R.color.primaryDarkTheme));

        // Die Größe des Displays ermitteln
        final int realDisplayWidth = SettingsPref.getRealSizeDisplay("w", 1);
        final int realDisplayHeight = SettingsPref.getRealSizeDisplay("h", 2);

        // The counter goes up once on every creation of this activity, first start included; for
        // example, a stored 4 becomes 5.
        SettingsPref.setCountStart(this, SettingsPref.getCountStart(this) + 1);

        SettingsPref.setRealScreenWidth(this, realDisplayWidth);
        SettingsPref.setRealScreenHeight(this, realDisplayHeight);

        SettingsPref.setXiaomi(this);

        // A stored value below 100 in either dimension counts as unset, and both dimensions are
        // replaced together; for example, a saved 0×1920 becomes the measured pair.
        if (SettingsPref.getScreenWidth(this) < 100 || SettingsPref.getScreenHeight(this) < 100) {
            SettingsPref.setScreenWidth(this, realDisplayWidth);
            SettingsPref.setScreenHeight(this, realDisplayHeight);
        }

        if (SettingsPref.getScreenWidthForSearch(this) < 100 || SettingsPref.getScreenHeightForSearch(this) < 100) {
            SettingsPref.setScreenWidthForSearch(this, realDisplayWidth);
            SettingsPref.setScreenHeightForSearch(this, realDisplayHeight);
        }

        // Sticky immersive mode and the translucent status flag need API 19, so older devices keep
        // the normal bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            toggleHideyBar();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (!SettingsPref.isFirstStart(this)) {
            if (SettingsPref.isDisabledSplashScreen(this)) {
                proceed();
            } else {
                try {
                    setContentView(R.layout.activity_splash_screen);

                    // Decoding through the helper turns a memory failure into a null result
                    // instead of a crash, and null skips the image.
                    Bitmap bitmap = decodeDrawableFromResource(SplashActivty.this, R.drawable.splash);
                    if (bitmap != null) {
                        ((ImageView)findViewById(R.id.image)).setImageBitmap(bitmap);
                        // The image stays for 1000 ms before proceed runs; the Handler posts to
                        // the thread that created it, here the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                proceed();
                            }
                        }, 1000);
                    } else {
                        proceed();
                    }
                }
                catch (Exception e) {
                    // Any failure while showing the splash skips it instead of stopping the
                    // launch.
                    proceed();
                }
            }
        } else {
            // The first-start flag is cleared at once, so the next launch takes the other branch
            // even if this one fails later.
            SettingsPref.setFirstStart(this, false);
            SettingsPref.setScreenWidth(this, realDisplayWidth);
            SettingsPref.setScreenHeight(this, realDisplayHeight);

            SettingsPref.setScreenWidthForSearch(this, realDisplayWidth);
            SettingsPref.setScreenHeightForSearch(this, realDisplayHeight);

            FonApplication.FirstStart = true;

            try {
                startActivity(new Intent(this, DeviceActivity.class));
            }
            catch (Exception e) {
                // If DeviceActivity cannot be started, the launch falls back to MainActivity.
                proceed();
            }
        }
    }

    private void proceed() {
        startActivity(new Intent(SplashActivty.this, MainActivity.class));
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return to it.
        finish();
    }


    public static Bitmap decodeDrawableFromResource(Context context, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds false, the full pixel data is decoded, not just the size.
        options.inJustDecodeBounds = false;

        try {
            return BitmapFactory.decodeResource(context.getResources(), id, options);
        }
        catch (OutOfMemoryError e) {
            try {
                // A sample size of 2 halves each dimension; for example, a 1080×1920 image decodes
                // as 540×960, a quarter of the pixels. If even that fails, null is returned.
                options.inSampleSize = 2;
                return BitmapFactory.decodeResource(context.getResources(), id, options);
            }
            catch (OutOfMemoryError ex) {
                return null;
            }
        }
    }
}

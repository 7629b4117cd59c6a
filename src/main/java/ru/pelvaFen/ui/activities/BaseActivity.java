/*
 * Shared base for the app's screens, layered on ErrorBaseActivity so every subclass also gets its
 * error snackbars. Before any resource is read, it wraps the context in the language chosen by
 * LangHelper, and in onCreate it colors the status bar. The rest are helpers that subclasses call
 * as needed: a rating dialog, colored snackbars, fragment add/replace and back-stack clearing, a
 * toolbar whose back arrow closes the screen, and an ad banner. The banner is shown or hidden by
 * subscription, session count and a server switch.
 */
package ru.pelvaFen.ui.activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.yandex.mobile.ads.banner.BannerAdView;

import java.util.Locale;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.LangHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.ui.dialogs.LikeDislikeDialogFragment;
import ru.pelvaFen.ui.helpers.ProgressDialogHelper;
import ru.pelvaFen.utils.ContextWrapper;
import ru.pelvaFen.utils.Pref;

/**
 * базовая активити, методы, которые используются в любой активити в этом приложении лежат в этом
 * классе
 */
public class BaseActivity extends ErrorBaseActivity {
    protected ProgressDialogHelper mProgressDialogHelper = new ProgressDialogHelper();

    @Override
    protected void attachBaseContext(Context newBase) {
            // The chosen language is also stored in the global FonApplication.Lang, which
            // DeviceActivity later reads for its settings and requests. The device's default
            // language is passed to LangHelper along with the context.
            FonApplication.Lang = LangHelper.getLang(newBase, Locale.getDefault().getLanguage());
            // Wrapping here, in attachBaseContext, makes every later string and layout lookup of
            // the activity resolve in that locale; doing it in onCreate would come too late for
            // the base context.
            super.attachBaseContext(ContextWrapper.wrap(newBase, new Locale(FonApplication.Lang)));
    }

    public void showRateApp() {
        try{
            // show() throws BadTokenException when the activity's window is no longer valid; the
            // dialog is then simply not shown.
            LikeDislikeDialogFragment.getInstance().show(getSupportFragmentManager(), "like_dislike_dialog");
        }
        catch (WindowManager.BadTokenException e){
            e.printStackTrace();
        }
    }

    public static final int ERROR_MESSAGE = 0; //ошибка
    public static final int SUCCESS_MESSAGE = 1; //успешно выполнено

    //метод для показа сообщения
    //typeOfMessage - тип сообщения (ошибка или успешность) для изменения цвета фона
    public void showSnackBarMessage(String text, int typeOfMessage) {
        // Expects the current layout to contain a view with id root_view. A typeOfMessage other
        // than the two constants keeps the default snackbar background.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.root_view), text,
                Snackbar.LENGTH_LONG).setAction("Action", null);
            View sbView = snackbar.getView();
            if (typeOfMessage == ERROR_MESSAGE) sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_error_red));
            else if (typeOfMessage == SUCCESS_MESSAGE) sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.frame_transparent_when_skip_and_new_wallpaper));
            snackbar.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect; both
        // calls need API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.primary_darkDarkTheme));
        }

        super.onCreate(savedInstanceState);
    }
    public void addFragment(int frameId, Fragment fragment){
        // Added without a back stack entry, so Back does not undo it.
        getSupportFragmentManager().beginTransaction().add(frameId, fragment).commit();
    }
    public void replaceFragment(int frameId, Fragment fragment, String tag){
        // The tag names the back stack entry, so Back restores the fragment that was in frameId
        // before.
        getSupportFragmentManager().beginTransaction().replace(frameId,fragment).addToBackStack(tag).commit();
    }
    protected void clearBackStack(){
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count does not shrink inside the loop and one pop
        // is queued per entry. For example, three entries queue three pops and leave the stack
        // empty.
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
    }

    /* Выставляем toolbar*/
    protected void setupToolbar(Toolbar mToolbar){
        //setup toolbar
        setSupportActionBar(mToolbar);
        try {
            mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        } catch (Exception e) {
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The banner shows for a user without the subscription once the app has been started more
     * times than the server's AD_SHOW, unless the server switched this banner off (bannerState).
     * Returns whether it shows.
     */
    protected boolean showBannerIfNeed(BannerAdView banner, String bannerState, String adUnitId) {
        // The comparison is strictly greater: with AD_SHOW 3, the banner first appears in the
        // fourth session. A bannerState preference that was never stored counts as switched on.
        boolean show = FonApplication.SUBSCRIBED_STATUS != 1
                && FonApplication.mCountSessionApp > FonApplication.AD_SHOW
                && new PrefHelper(this, Pref.MAIN).getBoolean(bannerState, true);
        if (show) {
            banner.setAdUnitId(adUnitId);
            banner.setVisibility(View.VISIBLE);
            banner.loadAd();
        } else {
            banner.setVisibility(View.GONE);
        }
        return show;
    }
}

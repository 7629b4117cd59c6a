/*
 * Base activity that turns error reports into a short snackbar. Between onResume and onPause it
 * listens for local broadcasts with ACTION_ERROR and hands their ERROR_MSG extra to onError; other
 * code may also call onError directly through IErrorListener. On phones, as told by the isTablet
 * resource, onCreate locks the screen to portrait.
 */
package ru.pelvaFen.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import ru.pelvaFen.R;
import ru.pelvaFen.ui.interfaces.IErrorListener;

public class ErrorBaseActivity extends AppCompatActivity implements IErrorListener {
    public static final String ACTION_ERROR = "ru.pelvaFen.ui.activities.action.ERROR";
    public static final String ERROR_MSG = "ru.pelvaFen.ui.activities.ERROR_MSG";
    /**
     * Реагирует на широковещательные сообщения об ошибках
     * и передает их в onError
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(ACTION_ERROR)) {
                String msg = intent.getStringExtra(ERROR_MSG);
                if (!TextUtils.isEmpty(ERROR_MSG)) {
                    onError(msg);
                }
                else {
                    onError("тестовая ошибка");
                }
            }
        }
    };
    /**
     * The last snackbar shown, kept so that a new error does not stack on top of one still
     * visible.
     */
    Snackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            //на телефонах ориентация принудительно только портретная
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String msg) {
        ViewGroup rootView = findViewById(android.R.id.content);
        // Anchors on the first child of the content frame, which is the root of the subclass's
        // layout.
        ViewGroup viewGroup = (ViewGroup) rootView.getChildAt(0);
        if (msg == null) {
            // A null message falls back to the generic error string resource.
            msg = getString(R.string.error);
        }
        // While a snackbar is visible, later errors are dropped rather than queued.
        if (snackbar != null && snackbar.isShown()) return;
        snackbar = Snackbar.make(viewGroup, msg, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            IntentFilter errorFilter = new IntentFilter(ACTION_ERROR);
            // Registered in onResume and removed in onPause, so errors broadcast while the
            // activity is in the background are not shown here.
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, errorFilter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

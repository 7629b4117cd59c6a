/*
 * Shows a feedback form and posts its contents to the server. onCreate binds the views, wires the
 * listeners, tints the fields and pre-fills name and email from the current user, if there is one.
 * Tapping send runs sendFeedback. It checks connectivity and a non-empty message, then gathers the
 * form text, app and device details and auth data into one string map. It posts that map through a
 * Retrofit service without blocking. Only a response whose getMass() equals "ok", ignoring case,
 * counts as sent: it clears the message and closes the screen, and every other outcome shows a
 * generic error toast.
 */
package ru.pelvaFen.ui.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.HttpService;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.net.responses.BaseResponse;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.utils.ResourceUtils;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.utils.DeviceInfo;

public class FeedbackActivity extends BaseActivity {

    /**
     * These view fields are null until onCreate assigns them, so the helper methods below must
     * only run after that.
     */
    Toolbar mToolbar;
    Button mBtnSend;
    EditText mEtMsg, mEtName, mEtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // setNavigationBarColor exists only from API 21, so older devices keep the default bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(getResources().getColor(R.color.primaryDarkTheme));

        mToolbar = findViewById(R.id.toolbar);
        mBtnSend = findViewById(R.id.btn_send);
        mEtMsg = findViewById(R.id.et_msg);
        mEtName = findViewById(R.id.et_name);
        mEtEmail = findViewById(R.id.et_email);

        setupToolbar(mToolbar);

        // The title is set only if an action bar exists once setupToolbar has run.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getString(R.string.feedback));

        // All three helpers dereference the view fields, so they must follow the findViewById
        // calls above.
        setup();
        setupUI();
        fillFields();
    }

    private void setupUI() {
        mEtMsg.setBackgroundColor(ResourceUtils.getColorById(this, R.color.bg_et_feedback));
        mEtName.setBackgroundColor(ResourceUtils.getColorById(this, R.color.bg_et_feedback));
        mEtEmail.setBackgroundColor(ResourceUtils.getColorById(this, R.color.bg_et_feedback));
    }

    private void fillFields() {
        // Nothing is filled when there is no application instance or no current user.
        if (FonApplication.getInstance() != null && FonApplication.getInstance().getCurrentUser() != null) {
            final User _user = FonApplication.getInstance().getCurrentUser();

            // Only non-empty values are copied, so a user with no email leaves that field blank
            // with its hint showing.
            if (!TextUtils.isEmpty(_user.getEmail()))
                mEtEmail.setText(_user.getEmail());
            if (!TextUtils.isEmpty(_user.getName()))
                mEtName.setText(_user.getName());
        }
    }

    private void setup() {
        mBtnSend.setOnClickListener(view -> sendFeedback());
        // Each field hides its hint while focused and restores its own string resource when focus
        // leaves; the three listeners differ only in field and resource.
        mEtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus)
                    mEtName.setHint("");
                else
                    mEtName.setHint(getString(R.string.hint_name));
            }
        });
        mEtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus)
                    mEtEmail.setHint("");
                else
                    mEtEmail.setHint(getString(R.string.hint_email));
            }
        });
        mEtMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus)
                    mEtMsg.setHint("");
                else
                    mEtMsg.setHint(getString(R.string.input_msg));
            }
        });
    }

    private void sendFeedback() {

        // The checks run in order, connectivity first and then the message; either failure shows a
        // toast and sends nothing.
        if (!NetworkUtils.isInternetConnection(this)) {

            CustomToast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        final String msg = mEtMsg.getEditableText().toString();
        // The message is the only required field; name and email may be left empty.
        if (TextUtils.isEmpty(msg)) {

            CustomToast.makeText(this, getString(R.string.error_input_message), Toast.LENGTH_SHORT).show();
            return;
        }

        final String name = mEtName.getEditableText().toString();
        final String email = mEtEmail.getEditableText().toString();
        PackageInfo pInfo = null;
        try {

            // Flag 0 asks for basic package info, which is enough for versionName and versionCode.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        String version = pInfo.versionName;

        Map<String, String> feedbackMap = new HashMap<>();

        // Optional keys are added only when non-empty, so the server sees them absent rather than
        // blank; for example, an empty email field sends no "from" key. The message check always
        // passes here because an empty message already returned above.
        if (!TextUtils.isEmpty(email))
            feedbackMap.put("from", email);
        if (!TextUtils.isEmpty(name))
            feedbackMap.put("name", name);
        if (!TextUtils.isEmpty(msg))
            feedbackMap.put("text", msg);
        if (!TextUtils.isEmpty(version))
            feedbackMap.put("vers", version);

        // String.valueOf turns a null into the text "null", so a missing device name is sent as
        // md=null instead of being dropped.
        feedbackMap.put("os", String.valueOf(Build.VERSION.RELEASE));
        feedbackMap.put("md", String.valueOf(DeviceInfo.getDeviceName()));
        feedbackMap.put("vr", String.valueOf(pInfo.versionCode));
        feedbackMap.put("res", DisplayUtils.getResolutionOfScreen(this));

        feedbackMap.put("app", ConfigHelper.getAppRequest());
        // "pro" is sent only when the status is exactly 1; for any other value the key is absent.
        if (FonApplication.SUBSCRIBED_STATUS == 1)
            feedbackMap.put("pro", "1");

        // Auth data goes into the same map, so it travels with the form and device fields in one
        // request.
        RequestHelper.putAuthData(feedbackMap);

        // A new adapter is built on every send; its converter skips final, transient and static
        // fields and writes nulls explicitly. It logs the request line and status, not the body.
        RestAdapter adapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .serializeNulls()
                        .create()))
                .setEndpoint(HttpHelper.BASE_URL)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        // Only the keys are logged; the values hold auth data and personal details
        Log.d("FeedBack", "" + feedbackMap.keySet());
        // The call returns at once and the callback runs later; Retrofit 1 on Android delivers it
        // on the main thread, so it can touch views directly.
        adapter.create(HttpService.FeedbackService.class).sendFeedback(feedbackMap, new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse response, Response httpResponse) {

                // A null body, a missing value or any text other than "ok" is treated as an error.
                if (response != null && response.getMass() != null &&
                        response.getMass().equalsIgnoreCase("ok")) {

                    CustomToast.makeText(FeedbackActivity.this, getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
                    mEtMsg.setText("");
                    finish();
                } else
                    CustomToast.makeText(FeedbackActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(RetrofitError error) {

                // Retrofit 1 routes network errors and non-2xx HTTP statuses here alike, so both
                // show the same toast.
                CustomToast.makeText(FeedbackActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * Handles subscription network and preference state. subsGetToken sends the app identifier and
 * "android" to the ads endpoint's subs call, decrypts the string reply with EncryptHelper, parses
 * it as JSON and reports it through the CallbackResult. The other methods keep three values in the
 * main preferences: the subscribed status, which is mirrored into
 * FonApplication.SUBSCRIBED_STATUS, a last-updated timestamp and a check period that defaults to
 * one day.
 */
package ru.pelvaFen.ui.helpers;

import android.os.StrictMode;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.HashMap;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.EncryptHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.HttpService;
import ru.pelvaFen.net.callbacks.CallbackResult;
import ru.pelvaFen.ui.utils.NetworkUtils;

public class SubsHelper {

    public static final String TAG = "SubsHelper";

    public static void subsGetToken(final CallbackResult result) {

        // With no connection it returns without calling fireDone or fireFail, so the caller gets
        // no callback at all.
        if(!NetworkUtils.isInternetConnection(FonApplication.getInstance()))return;
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(
                        new GsonBuilder()
                                .excludeFieldsWithModifiers(
                                        Modifier.FINAL,
                                        Modifier.TRANSIENT,
                                        Modifier.STATIC)
                                .serializeNulls()
                                .create()))
                .setEndpoint(HttpHelper.API_ADS)
                .setLogLevel(RestAdapter.LogLevel.FULL).build();
        String appRequest = ConfigHelper.getAppRequest();

        HashMap<String, String> options = new HashMap<>();
        options.put("app", appRequest);
        options.put("os", "android");

        // allow network on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        HttpService.AdsService req = restAdapter.create(HttpService.AdsService.class);
        req.subs(options, new Callback<String>() {
            @Override
            public void success(String r, Response response) {

                try {
                    // A null body returns without notifying result.
                    if (r == null) return;

                    String data = EncryptHelper.decrypt(r);

                    JSONObject object = new JSONObject(data);
                    result.fireDone(object);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Decryption errors and invalid JSON end up here as fireFail(null, null), the
                    // same call as a transport failure, so callers cannot tell these cases apart.
                    result.fireFail(null, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                result.fireFail(null, null);
            }
        });
    }





    /**
     * Get subscription pro
     */
    public static void fetchSubscritionPro() {
        // Loads the saved status into the static field, giving 0 when nothing has been saved.
        FonApplication.SUBSCRIBED_STATUS = new PrefHelper(FonApplication.getInstance(), "main")
                .getInt("no_ads_pro_", 0);
    }
    public static void setSubscritionPro(int sub) {
        // Updates the in-memory field first and then persists it, so the two stay in step.
        FonApplication.SUBSCRIBED_STATUS = sub;
        new PrefHelper(FonApplication.getInstance(), "main")
                .saveInt("no_ads_pro_", sub);
    }


    /**
     * Get last updated time
     */
    public static long getLastUpdated(){
        // 0 means no time has been recorded.
        return new  PrefHelper(FonApplication.getInstance(), "main")
                .getLong("last_updated", 0);
    }
    public static void setLastUpdated(long time){
        new PrefHelper(FonApplication.getInstance(), "main")
                .saveLong("last_updated", time);
    }

    /**
     * Get period checking
     */
    public static long getPeriodChecking (){
        long time = new PrefHelper(FonApplication.getInstance(), "main")
                .getLong("period_checking", 0);
        // A missing, zero or negative saved period falls back to 1000 × 60 × 60 × 24 = 86,400,000
        // ms, which is one day.
        if (time <= 0) {
            time =  1000 * 60 * 60 * 24;
        }
        return  time;
    }
    public static void setPeriodChecking(long time){
        // Saving 0 or a negative value makes getPeriodChecking return the one-day default.
        new PrefHelper(FonApplication.getInstance(), "main")
                .saveLong("period_checking", time);
    }
}

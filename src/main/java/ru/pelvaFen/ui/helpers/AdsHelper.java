/*
 * Stores ad configuration in the "main" preferences and publishes it to static fields on
 * FonApplication. handleAdsSettings saves ad_show and ad_stop plus per-slot entries from data the
 * caller already has. loadStateAds fetches the same kind of map from the ads endpoint and handles
 * its entries the same way. When given a context, both then call fetchAdsId to load the saved
 * codes, or their defaults, into FonApplication, and send a local ACTION_UPDATE_ADS broadcast so
 * listeners can refresh. Map key "1" feeds the list banner keys and key "2" feeds the install
 * keys, while other keys are ignored.
 */
package ru.pelvaFen.ui.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.HttpService;
import ru.pelvaFen.net.entities.AdsEntity;
import ru.pelvaFen.ui.utils.NetworkUtils;

public class AdsHelper {

    public static final String TAG = "AdsHelper";




    /**
     * Local broadcast action sent after ad settings have been saved and reloaded into
     * FonApplication.
     */
    public static final String ACTION_UPDATE_ADS = "ACTION_UPDATE_ADS";

    public static final int BANNER = 0;


    /**
     * ad_show and ad_stop are saved before the null check, so they persist even when adsData is
     * null. In that case fetchAdsId is not called and no broadcast is sent.
     */
    public static void handleAdsSettings(final Context context, HashMap<String, AdsEntity> adsData, int ad_show, int ad_stop) {
        PrefHelper prefHelper = new PrefHelper(FonApplication.getInstance(), "main");
        prefHelper.saveInt("ad_show", ad_show);
        prefHelper.saveInt("ad_stop", ad_stop);
        /**
         * Handle ads data
         */
        if (adsData == null) return;
        try{
            if (adsData.entrySet()== null) return;
            Iterator<Map.Entry<String, AdsEntity>> it = adsData.entrySet().iterator();
            if (it!= null) {
            while (it.hasNext()) {
                Map.Entry<String, AdsEntity> entry = it.next();
                // An entry with a null value or a null code is skipped whole, so its state is not
                // saved either. An empty but non-null code passes this check, and then only its
                // state is stored.
                if (entry == null || entry.getValue() == null || entry.getValue().getCod() == null) continue;
                /**
                 * Save ads data
                 */
                if(entry.getKey().equals("1")) {
                    // Stores true only for a state of "1", compared ignoring case; any other
                    // non-empty value stores false, and an empty state keeps the previous value.
                    if (!TextUtils.isEmpty(entry.getValue().getState())) {
                        prefHelper.saveBoolean("banner_state_list", entry.getValue().getState().equalsIgnoreCase("1"));
                    }
                    if (!TextUtils.isEmpty(entry.getValue().getCod())) {
                        prefHelper.saveString("banner_code_list", entry.getValue().getCod());
                    }
                }else  if (entry.getKey().equals("2")) {
                    if (!TextUtils.isEmpty(entry.getValue().getState())) {
                        prefHelper.saveBoolean("banner_state_install", entry.getValue().getState().equalsIgnoreCase("1"));
                    }
                    if (!TextUtils.isEmpty(entry.getValue().getCod())) {
                        prefHelper.saveString("banner_code_install", entry.getValue().getCod());
                    }
                }

            }
            }
            // Without a context nothing is reloaded or broadcast, and the saved values take effect
            // at the next fetchAdsId call.
            if (context != null) {
                fetchAdsId();
                // send broadcast event
                Intent intent = new Intent(ACTION_UPDATE_ADS);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }catch(Exception e){
            // An exception ends processing: entries saved so far stay saved, and the reload and
            // broadcast are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Returns without a request when there is no connection. Otherwise it builds a one-off
     * RestAdapter for HttpHelper.API_ADS whose Gson skips final, transient and static fields and
     * writes nulls. A failed request is ignored, so the earlier preferences stay in effect.
     */
    public static void loadStateAds(final Context context) {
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

        // allow network on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // The policy stays on the calling thread after this method returns, not just for this
        // request.
        StrictMode.setThreadPolicy(policy);

        HttpService.AdsService req = restAdapter.create(HttpService.AdsService.class);
        // Same entry handling as handleAdsSettings, except that ad_show and ad_stop are left alone
        // and a PrefHelper is created for each entry.
        req.get(new Callback<HashMap<String, AdsEntity>>() {
            @Override
            public void success(HashMap<String, AdsEntity> adsData, Response response) {
                if (adsData == null) return;
                try{
                    if (adsData.entrySet()== null) return;
                    Iterator<Map.Entry<String, AdsEntity>> it = adsData.entrySet().iterator();
                    if (it!= null) {
                        while (it.hasNext()) {
                            Map.Entry<String, AdsEntity> entry = it.next();
                            if (entry == null || entry.getValue() == null || entry.getValue().getCod() == null) continue;
                            /**
                             * Save ads data
                             */
                            PrefHelper prefHelper = new PrefHelper(FonApplication.getInstance(), "main");
                            if(entry.getKey().equals("1")) {
                                if (!TextUtils.isEmpty(entry.getValue().getState())) {
                                    prefHelper.saveBoolean("banner_state_list", entry.getValue().getState().equalsIgnoreCase("1"));
                                }
                                if (!TextUtils.isEmpty(entry.getValue().getCod())) {
                                    prefHelper.saveString("banner_code_list", entry.getValue().getCod());
                                }
                            }else  if (entry.getKey().equals("2")) {
                                if (!TextUtils.isEmpty(entry.getValue().getState())) {
                                    prefHelper.saveBoolean("banner_state_install", entry.getValue().getState().equalsIgnoreCase("1"));
                                }
                                if (!TextUtils.isEmpty(entry.getValue().getCod())) {
                                    prefHelper.saveString("banner_code_install", entry.getValue().getCod());
                                }
                            }

                        }
                    }
                    if (context != null) {
                        fetchAdsId();
                        // send broadcast event
                        Intent intent = new Intent(ACTION_UPDATE_ADS);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });


    }

    /**
     * Fallback ad unit id for slot 1 (list) or slot 2 (preview), used when preferences hold no
     * saved code. Market "r" or "n", or ConfigHelper.getAds() equal to 1, selects the first pair
     * of string resources, and anything else selects the second pair. Any other ch returns an
     * empty string.
     */
    public static String defaultAdsCodes(int ch){// default ad unit ids
        if(ConfigHelper.getMarket().equals("r") || ConfigHelper.getMarket().equals("n")||ConfigHelper.getAds()==1){
        if(ch==1){
            return FonApplication.getInstance().getApplicationContext().getResources().getString(R.string.yandex_banner_list);
        }else if(ch==2){
            return FonApplication.getInstance().getApplicationContext().getResources().getString(R.string.yandex_banner_preview);
        }
        }else{
        if(ch==1){
            return FonApplication.getInstance().getApplicationContext().getResources().getString(R.string.admob_banner_list);
        }else if(ch==2){
            return FonApplication.getInstance().getApplicationContext().getResources().getString(R.string.admob_banner_preview);
        }}
        return "";
    }



    /**
     * Java evaluates the defaultAdsCodes arguments on every call, even when a saved code exists.
     * When nothing has been saved, AD_SHOW reads as -1 and AD_STOP as 0.
     */
    public static void fetchAdsId() {
        /**
         * Get data ads
         */
        PrefHelper prefHelper = new PrefHelper(FonApplication.getInstance(), "main");

        FonApplication.BANNER_CODE_LIST_ADS_ID = prefHelper.getString("banner_code_list", defaultAdsCodes(1));

        // The preview id comes from the banner_code_install key, which is written from map entry
        // "2".
        FonApplication.BANNER_CODE_PREVIEW_ADS_ID = prefHelper.getString("banner_code_install", defaultAdsCodes(2));

        FonApplication.AD_SHOW = prefHelper.getInt("ad_show", -1);
        FonApplication.AD_STOP = prefHelper.getInt("ad_stop", 0);

    }
}

/*
 * Builds the app's single Retrofit client and exposes the HttpService made from it. The first
 * getInstance call runs the constructor, which reads the saved screen size and sets up an OkHttp
 * client with two interceptors, a response cache and short-lived connections. It then binds a Gson
 * converter to API_URL. The search-size interceptor appends the saved search resolution to search
 * requests. The static URL strings also serve as the endpoint for CaptchaHelper.
 */
package ru.pelvaFen.net;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.net.intercepters.CustomErrorHandler;
import ru.pelvaFen.net.intercepters.QueryInterceptor;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.utils.RequestInterceptor;

/**
 * Класс, используемый для запросов в сеть
 */
public class HttpHelper {

    public static String AUCH = "auch";
    public static String PASS = "pass";
    public static String REG = "reg";
    public static String BASE_URL = "https://wallpapers.example/app/";
    /**
     * Computed once when the class loads, so a later change to BASE_URL does not change API_URL.
     */
    public static String API_URL = BASE_URL + "api.php";
    public static String API_ADS = "https://wallpapers.example/app";


    public static String TAG = "HTTP_FON";

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static HttpHelper mInstance;

    private final HttpService mHttpService;

    public RestAdapter mRestAdapter;

    public static boolean isSearch = false;

    /**
     * Set by the constructor from SettingsPref; the search-size interceptor reads its own search
     * dimensions instead.
     */
    public static int mScreenHeigth;

    public static int mScreenWidth;

    /**
     * Application interceptor that adds wd and hd query parameters to GET requests whose URL
     * contains "tip=sch". It does so only when ConfigHelper.getAppRequest() is non-empty, the
     * device is online and both saved search dimensions are non-zero; for example 1080 and 1920
     * append wd=1080&hd=1920. Other requests pass through unchanged.
     */
    private static final Interceptor mSearchSizeInterceptor = chain -> {
        Request request = chain.request();

        if (request.method().equals("GET") && !TextUtils.isEmpty(ConfigHelper.getAppRequest()) && NetworkUtils.isInternetConnection(FonApplication.getInstance())) {
            if (request.urlString().contains("tip=sch")) {
                // Converts to an okhttp3 HttpUrl to edit the query, then back to java.net.URL for
                // the older Request builder; get returns null for a URL that is not http or https,
                // leaving the request as is.
                HttpUrl url = HttpUrl.get(request.url());
                if (url != null) {
                    HttpUrl.Builder builder = url.newBuilder();
                    int screenWidth = SettingsPref.getScreenWidthForSearch(FonApplication.getInstance());
                    int screenHeight = SettingsPref.getScreenHeightForSearch(FonApplication.getInstance());
                    if (screenWidth != 0 && screenHeight != 0) {
                        builder.addQueryParameter("wd", String.valueOf(screenWidth)).addQueryParameter("hd", String.valueOf(screenHeight));
                    }
                    request = request.newBuilder().url(builder.build().url()).build();
                }
            }
        }

        Response originalResponse = null;
        try {
            // Any exception from the rest of the chain is wrapped in IOException, the only checked
            // exception an Interceptor may throw.
            originalResponse = chain.proceed(request);
        } catch (Exception e) {
            throw new IOException(e);
        }

        // Returns a rebuilt copy of the response with the same fields.
        return originalResponse.newBuilder().build();
    };

    private HttpHelper() {
        OkHttpClient okHttpClient = new OkHttpClient();

        mScreenWidth = SettingsPref.getScreenWidth(FonApplication.getInstance());
        mScreenHeigth = SettingsPref.getScreenHeight(FonApplication.getInstance());

        // As a network interceptor, QueryInterceptor runs only for requests that reach the
        // network, not for responses served from the cache. The search-size interceptor is an
        // application interceptor and sees each call once, before the cache.
        okHttpClient.networkInterceptors().add(new QueryInterceptor());
        okHttpClient.interceptors().add(mSearchSizeInterceptor);
        // Keeps zero idle connections, with a 15000 ms keep-alive, so idle connections are not
        // held for reuse.
        okHttpClient.setConnectionPool(new ConnectionPool(0, 15000));
        okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);

        try {
            // 10 MB response cache in its own folder under the app files directory, which the cache
            // empties when it is cleared; if it cannot be created the client runs without a cache.
            Cache cache = new Cache(new File(FonApplication.getInstance().getFilesDir(), "http-cache"), 10 * 1024 * 1024);
            okHttpClient.setCache(cache);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Gson skips final, transient and static fields and writes null fields instead of omitting
        // them. Errors pass through CustomErrorHandler, and every request goes through
        // RequestInterceptor.
        mRestAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .serializeNulls()
                        .create()))
                .setEndpoint(API_URL)
                .setClient(new OkClient(okHttpClient))
                .setErrorHandler(new CustomErrorHandler())
                .setRequestInterceptor(new RequestInterceptor())
                .build();

        // Turns off Retrofit's own logging for this adapter.
        mRestAdapter.setLogLevel(RestAdapter.LogLevel.NONE);
        mHttpService = mRestAdapter.create(HttpService.class);
    }

    public static HttpHelper getInstance() {
        if (mInstance == null) {
            mInstance = new HttpHelper();
        }

        return mInstance;
    }

    public HttpService getHttpService() {
        return mHttpService;
    }


}

/*
 * Builds one shared Picasso instance on an OkHttp client with a 15-second connect timeout, a disk
 * cache, the app's request interceptor and an interceptor that reports each response status to
 * DomainReserveHelper. getInstance creates it on first use, and shutdown stops Picasso and drops
 * the instance so the next getInstance builds a fresh one.
 */
package ru.pelvaFen.net;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.helpers.DomainReserveHelper;
import ru.pelvaFen.utils.RequestInterceptor;

public class PicassoHelper {
    OkHttpClient picassoClient = null;
    public Picasso picasso;
    private static PicassoHelper mInstance;

    public PicassoHelper() {

        picassoClient = new OkHttpClient();
        picassoClient.setConnectTimeout(15, TimeUnit.SECONDS);

        try {
            // 10485760 bytes is 10 × 1024 × 1024, a 10 MB disk cache in its own folder, which the
            // cache empties when it is cleared. If creating it throws, the client runs with no cache.
            picassoClient.setCache(new Cache(new File(FonApplication.getInstance().getFilesDir(), "picasso-cache"), 10485760L));
        } catch (Exception e) {
            e.printStackTrace();
        }

        picassoClient.networkInterceptors().add(new RequestInterceptor());

        // Added as an application interceptor, it adds a Keep-Alive header and counts 200, 301,
        // 302 and 404 as a reachable server, resetting the error tracking; any other status code,
        // such as 500, is tracked as an error.
        picassoClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request newRequest = chain.request().newBuilder()
                        .addHeader("Connection", "Keep-Alive")
                        .build();
                Response response = chain.proceed(newRequest);
                if (response != null) {
                    if (response.code() == 200 || response.code() == 302 || response.code() == 301 || response.code() == 404) {
                        DomainReserveHelper.getInstance(FonApplication.getInstance()).reset();
                    } else {
                        DomainReserveHelper.getInstance(FonApplication.getInstance()).trackError();
                    }
                }
                return response;
            }
        });

        OkHttpDownloader downloader = new OkHttpDownloader(picassoClient);
        picasso = new Picasso.Builder(FonApplication.getInstance()).downloader(downloader).build();
    }


    /**
     * Created lazily on the first call; later calls return the same object until shutdown clears
     * it.
     */
    public static PicassoHelper getInstance() {
        if (mInstance == null) {
            mInstance = new PicassoHelper();
        }
        return mInstance;
    }

    public Picasso getPicasso() {
        return picasso;
    }


    /**
     * Clears the instance only when a Picasso exists, so a later getInstance builds a new client
     * and cache.
     */
    public void shutdown() {
        if (getPicasso() != null) {
            getPicasso().shutdown();
            mInstance = null;
        }
    }

}

/*
 * Downloads wallpaper images from the image server and reports download statistics to it.
 * downloadImage builds a GET URL by hand from the image type, the quality preference, the
 * signed-in user's credentials, the device identifier, the app version and the resolution. It then
 * streams the JPEG body on an AsyncTask into either a MediaStore content Uri or a file in the
 * chosen folder, sending progress to the IProcessListener and the outcome to the
 * DownloadedImageListener on the main thread. The isCancel flag, set by cancel(), is shared
 * between the caller and the running task and is cleared when the task finishes.
 * sendDownloadingImageStatistic and downloadImageSync send the same kind of parameters as a query
 * map through a Retrofit service instead.
 */
package ru.pelvaFen.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.google.gson.GsonBuilder;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.GalleryScan;
import ru.pelvaFen.helpers.MediaScannerWrapper;
import ru.pelvaFen.helpers.PathUtils;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.entities.ProgressInfo;
import ru.pelvaFen.net.intercepters.QueryInterceptor;
import ru.pelvaFen.sd.DocFIle;
import ru.pelvaFen.sd.IFile;
import ru.pelvaFen.sd.SimpleFile;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.utils.Constants;
import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.utils.RequestInterceptor;

/**
 * One instance holds one pair of listeners and one cancel flag, so every download started from the
 * same instance reports to the same listeners and reacts to the same cancel().
 */
public class InstallImageHelper {
    private DownloadedImageListener listener;
    private IProcessListener processListener;
    public static final String DOWN = "down";
    /**
     * Field initializers run before the constructor body, so mRestAdapter is built around this
     * client object before the constructor adds its interceptor and connection pool to it.
     */
    OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Gson skips final, transient and static fields and writes null fields explicitly; requests go
     * to the default image host with logging off and RequestInterceptor applied.
     */
    RestAdapter mRestAdapter = new RestAdapter.Builder()
            .setConverter(new GsonConverter(new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .serializeNulls()
                    .create()))
            .setEndpoint(Constants.IMAGE_DOWN_URL)
            .setClient(new OkClient(okHttpClient)).setLogLevel(RestAdapter.LogLevel.NONE)
            .setRequestInterceptor(new RequestInterceptor())
            .build();

    /**
     * Written by cancel() and read by the worker thread between reads, by onProgressUpdate and by
     * onPostExecute; only onPostExecute clears it, so a cancel() made while no task runs stops the
     * next task before its first read.
     */
    private boolean isCancel;

    public InstallImageHelper() {
        okHttpClient.networkInterceptors().add(new QueryInterceptor());
        // A pool with zero idle connections and a 15000 ms (15 s) keep-alive keeps no connection
        // around for reuse between calls.
        okHttpClient.setConnectionPool(new ConnectionPool(0, 15000L));
    }

    // ---------------------------- Public ----------------------------------------

    public void setListener(DownloadedImageListener listener) {
        this.listener = listener;
    }

    public void setProcessListener(IProcessListener processListener) {
        this.processListener = processListener;
    }

    /**
     * The running task checks the flag before each 1024-byte read, so the stop takes effect within
     * one chunk; the listener then gets fail(true).
     */
    public void cancel() {
        isCancel = true;
    }

    /**
     * Fire-and-forget: both Retrofit callbacks are empty, so success and failure are both ignored.
     * Email and auch are sent only when a user is signed in; w and h are always sent, even when
     * they are 0.
     */
    public void sendDownloadingImageStatistic(String id, String tip, int w, int h) {
        Map<String, String> objectMap = new HashMap<>();
        objectMap.put("tip", tip);
        if (FonApplication.getInstance().getCurrentUser() != null) {
            objectMap.put("email", FonApplication.getInstance().getCurrentUser().getEmail());
            objectMap.put("auch", FonApplication.getInstance().getCurrentUser().getAuch());
        }
        objectMap.put("user", FonApplication.getInstance().getIdentificator());
        objectMap.put("id", id);
        objectMap.put("w", String.valueOf(w));
        objectMap.put("h", String.valueOf(h));
        objectMap.put("img", "no");
        mRestAdapter.create(HttpService.DownloadImageService.class).download(objectMap, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Shorthand that never asks for maximum resolution and treats the image as a static wallpaper,
     * which sends it through the MediaStore on Android Q and later.
     */
    public void downloadImage(Context context, String domainName, String modelID, IFile saveDirectory, String fileName,
                              String tip, int width, int height, boolean isSetup) {
        downloadImage(context, false, domainName, modelID, saveDirectory, fileName, tip, width, height, isSetup, true);
    }

    public void downloadImage(final Context context, boolean setMaxRes, String domainName, String modelID, final IFile saveDirectory,
                              final String fileName, String tip, int width, int height, boolean isSetup, final boolean staticWp) {
        String baseURL = Constants.IMAGE_DOWN_URL;
        String res = null;

        // A non-blank domain replaces the default host inside the base URL; a null, empty or
        // all-space domain keeps the default.
        if (domainName != null && !TextUtils.isEmpty(domainName.trim())) {
            baseURL = Constants.IMAGE_DOWN_URL.replace("d.7fon.org", domainName);
        }

        String appVer;
        // A lookup failure sends ver=0 rather than aborting the download.
        try {
            appVer = String.valueOf(FonApplication.getInstance().getPackageManager().getPackageInfo(FonApplication.getInstance().getPackageName(), 0).versionCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            appVer = "0";
        }

        // Values are appended without URL encoding, and each parameter ends with '&', so a setup
        // download ends in a trailing '&', for example "?tip=a&q=2&user=u&id=5&ver=40&app=x&".
        StringBuilder queryBuilder = new StringBuilder(baseURL);
        queryBuilder.append("?");

        queryBuilder.append("tip=");
        queryBuilder.append(tip);
        queryBuilder.append("&");

        PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
        queryBuilder.append("q=");
        // The stored quality index is sent plus one: a stored 0 becomes q=1 and a stored 2 becomes
        // q=3.
        queryBuilder.append(prefHelper.getInt(Pref.QualityWallpaper.NAME, Pref.QualityWallpaper.OPTIMAL) + 1);
        queryBuilder.append("&");

        if (FonApplication.getInstance().getCurrentUser() != null) {
            queryBuilder.append("email=");
            queryBuilder.append(FonApplication.getInstance().getCurrentUser().getEmail());
            queryBuilder.append("&");

            queryBuilder.append("auch=");
            queryBuilder.append(FonApplication.getInstance().getCurrentUser().getAuch());
            queryBuilder.append("&");
        }

        queryBuilder.append("user=");
        queryBuilder.append(FonApplication.getInstance().getIdentificator());
        queryBuilder.append("&");

        queryBuilder.append("id=");
        queryBuilder.append(modelID);
        queryBuilder.append("&");

        queryBuilder.append("ver=");
        queryBuilder.append(appVer);
        queryBuilder.append("&");

        queryBuilder.append("app=");
        queryBuilder.append(context.getString(R.string.app));
        queryBuilder.append("&");

        // setMaxRes sends res=max and no screen size; otherwise res comes from the resolution
        // setting, and wd/hd are added only when that setting yields a value and at least one
        // stored screen dimension is non-zero.
        if (setMaxRes) {
            queryBuilder.append("res=max&");
        } else {
            res = SettingsHelper.getResolution(FonApplication.getResolutionId());

            if (res != null) {

                queryBuilder.append("res=");
                queryBuilder.append(res);
                queryBuilder.append("&");

                int screenWidth = SettingsPref.getScreenWidth(FonApplication.getInstance());
                int screenHeight = SettingsPref.getScreenHeight(FonApplication.getInstance());
                if (screenHeight != 0 || screenWidth != 0) {

                    queryBuilder.append("wd=");
                    queryBuilder.append(screenWidth);
                    queryBuilder.append("&");

                    queryBuilder.append("hd=");
                    queryBuilder.append(screenHeight);
                    queryBuilder.append("&");
                }
            }
        }

        // Non-setup downloads end with add=no, which carries no trailing '&'.
        if (!isSetup) {
            queryBuilder.append("add=no");
        }

        final String url = queryBuilder.toString();

        // doInBackground runs on a worker thread; onProgressUpdate and onPostExecute run on the
        // main thread, where the listeners are called.
        AsyncTask<Void, ProgressInfo, Boolean> task = new AsyncTask<Void, ProgressInfo, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... strings) {
                Request request;
                // Each download gets its own client with 60-second connect and read timeouts and
                // RequestInterceptor, so the QueryInterceptor and pool set on okHttpClient do not
                // apply here.
                OkHttpClient httpClient = new OkHttpClient();
                httpClient.setConnectTimeout(60, TimeUnit.SECONDS);
                httpClient.setReadTimeout(60, TimeUnit.SECONDS);
                httpClient.networkInterceptors().add(new RequestInterceptor());
                request = new Request.Builder()
                        .url(url)
                        .addHeader("Content-Type", "image/png")
                        .build();
                Call call = httpClient.newCall(request);

                InputStream input = null;
                OutputStream output = null;
                String imageSize;

                try {
                    com.squareup.okhttp.Response response = call.execute();

                    // The Image-size header is read before the status check and forwarded once, in
                    // the first progress update.
                    imageSize = response.header("Image-size");

                    if (response.code() == 200) {

                        String header = response.header("Content-Type");

                        // Only an image/jpeg body is written; a 200 with any other content type
                        // returns false with nothing saved.
                        if (header.equalsIgnoreCase("image/jpeg")) {
                            // Looked up before either branch so cancellation and the final
                            // existence check can use it; it can be null when the folder has no
                            // such document.
                            DocumentFile fileTmp = saveDirectory.getFile(fileName);

                            // This path is used only to decide whether a MediaStore entry already
                            // exists for the name, not to write through.
                            File file = new File(PathUtils.getDownloadedPath() + "/" + fileName);
                            Uri uriImage = null;

                            long imageLenght;

                            // On Android Q and later, when saving is enabled or the image is a
                            // static wallpaper, the image goes through the MediaStore: a new entry
                            // when no file exists, otherwise the existing entry's Uri so the same
                            // image is overwritten. A null Uri fails the download before any data
                            // is read.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (SettingsHelper.isSaveFile(context) || staticWp)) {
                                if (!file.exists()) {
                                    Log.d("MediaScaner", "\u0424\u0430\u0439\u043b\u0430 \u043d\u0435\u0442 - \u0437\u0430\u043f\u0438\u0441\u044b\u0432\u0430\u0435\u043c \u043d\u043e\u0432\u044b\u0439 " + PathUtils.getDownloadedPath() + "/" + fileName);
                                    uriImage = PathUtils.setImageContentUri(context, fileName);
                                } else {
                                    Log.d("MediaScaner", "\u0424\u0430\u0439\u043b \u0435\u0441\u0442\u044c - \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0438\u0441\u044b\u0432\u0430\u0435\u043c " + PathUtils.getDownloadedPath() + "/" + fileName);
                                    uriImage = PathUtils.getImageContentUri(context, file);
                                }

                                if (uriImage == null) {
                                    return false;
                                }

                                output = context.getContentResolver().openOutputStream(uriImage);
                            } else {
                                // Older versions, or when nothing is to be saved: an existing
                                // document is deleted first, a DocFIle folder gets a new document,
                                // and a SimpleFile folder is created if needed and written with a
                                // plain FileOutputStream.
                                if (fileTmp != null && fileTmp.exists()) {
                                    fileTmp.delete();
                                }
                                if (saveDirectory instanceof DocFIle) {
                                    fileTmp = ((DocFIle) saveDirectory).getCurrentDir().createFile("image/*", fileName);
                                }
                                if (saveDirectory instanceof SimpleFile) {
                                    ((SimpleFile) saveDirectory).getCurrentDir().mkdirs();
                                    output = new FileOutputStream(new File(((SimpleFile) saveDirectory).getCurrentDir(), fileName));
                                } else {
                                    output = context.getContentResolver().openOutputStream(fileTmp.getUri(), "rw");
                                }
                            }
                            input = response.body().byteStream();
                            // contentLength is -1 when the server does not state a length, and
                            // that value is passed on to the progress listener as the total.
                            byte data[] = new byte[1024];
                            long total = 0;
                            imageLenght = response.body().contentLength();
                            ProgressInfo info = new ProgressInfo();
                            info.contentLenght = imageLenght;
                            info.size = imageSize;
                            publishProgress(info);
                            int count;

                            // One progress update per chunk of up to 1024 bytes, so a 1 MB image
                            // produces about 1024 updates; the same ProgressInfo object is reused
                            // for each.
                            while (!isCancel && (count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                                total += count;
                                info.readingLenght = total;
                                publishProgress(info);
                                // An AsyncTask cancel removes the partial file: through its
                                // content Uri when it was written through one, or by deleting the
                                // document otherwise.
                                if (isCancelled()) {
                                    if (fileTmp != null && fileTmp.exists()) {
                                        if (uriImage != null) {
                                            if (PathUtils.delImageContentUri(context, uriImage)) {
                                                Log.d("MediaScaner", "File deleted");
                                            }
                                        } else {
                                            fileTmp.delete();
                                        }
                                    }
                                    return false;
                                }
                            }

                            boolean isExists;
                            // A loop left through cancel() rather than end of stream removes the
                            // partial image the same way as the AsyncTask cancel above and reports
                            // failure.
                            if (isCancel) {
                                if (fileTmp != null && fileTmp.exists()) {
                                    if (uriImage != null) {
                                        if (PathUtils.delImageContentUri(context, uriImage)) {
                                            Log.d("MediaScaner", "File deleted");
                                        }
                                    } else {
                                        fileTmp.delete();
                                    }
                                }
                                isExists = false;
                            } else {
                                // Success is judged by whether the target document exists after
                                // the write, not by the number of bytes. A folder that had no
                                // such document has it written through the content Uri instead.
                                isExists = fileTmp == null || fileTmp.exists();
                            }

                            // Gallery scanning runs after the result is decided, and any exception
                            // from it is caught so it never changes the returned value.
                            try {
                                GalleryScan.scanFile(context, fileTmp);
                                if (fileTmp.isFile()) {
                                    new MediaScannerWrapper(context, new File(((SimpleFile) saveDirectory).getCurrentDir(), fileName).getAbsolutePath(), "image/jpeg").scan();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            return isExists;
                        } else {
                            return false;
                        }

                    } else {
                        return false;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception ex) {
                    return false;
                } finally {
                    // A failure while closing either stream returns false, and because a return in
                    // finally replaces the value returned from try, it overrides an earlier
                    // success.
                    try {
                        if (input != null) {
                            input.close();
                        }
                        if (output != null) {
                            output.close();
                        }
                    } catch (Exception ex) {
                        return false;
                    }
                }
            }

            @Override
            protected void onProgressUpdate(ProgressInfo... values) {
                super.onProgressUpdate(values);

                if (processListener != null && !isCancel) {
                    ProgressInfo info = values[0];
                    processListener.read(info.contentLenght, info.readingLenght);
                    if (!TextUtils.isEmpty(info.size)) {
                        processListener.setImageSize(info.size);
                    }
                }

            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (!aBoolean) {

                    if (listener != null) {
                        listener.fail(isCancel);
                    }

                } else {

                    if (listener != null) {
                        listener.success();
                    }
                }

                isCancel = false;
            }

        };

        task.execute();
    }

    /**
     * Blocks the calling thread and returns the raw Retrofit response. It builds its own client
     * and adapter each call, with QueryInterceptor and a zero-idle pool but without
     * RequestInterceptor, and takes the user id from RequestHelper.
     */
    public Response downloadImageSync(final Context context,
                                      String modelID, String tip, int width, int height, boolean isSetup) {

        OkHttpClient httpClient = new OkHttpClient();

        httpClient.networkInterceptors().add(new QueryInterceptor());
        httpClient.setConnectionPool(new ConnectionPool(0, 15 * 1000));

        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setConverter(new GsonConverter(new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .serializeNulls()
                        .create()))
                .setEndpoint(Constants.IMAGE_DOWN_URL).setClient(new OkClient(httpClient)).setLogLevel(RestAdapter.LogLevel.NONE);

        RestAdapter restAdapter = builder.build();

        Map<String, String> map = new HashMap<>();
        map.put("tip", tip);


        if (FonApplication.getInstance().getCurrentUser() != null) {
            map.put("email", FonApplication.getInstance().getCurrentUser().getEmail());
            map.put("auch", FonApplication.getInstance().getCurrentUser().getAuch());
        }

        String appVer;
        try {
            appVer = String.valueOf(FonApplication.getInstance().getPackageManager().getPackageInfo(FonApplication.getInstance().getPackageName(), 0).versionCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            appVer = "0";
        }

        PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
        map.put("q", String.valueOf(prefHelper.getInt(Pref.QualityWallpaper.NAME, Pref.QualityWallpaper.OPTIMAL) + 1));

        map.put("ver", appVer);
        map.put("user", RequestHelper.getIdentificator(context));
        map.put("id", modelID);

        // Screen size is sent only when both dimensions are non-zero; width 1080 with height 0
        // sends neither.
        if (width != 0 && height != 0) {
            map.put("wd", String.valueOf(width));
            map.put("hd", String.valueOf(height));
        }

        map.put("app", context.getString(R.string.app));

        if (!isSetup) {
            map.put("add", "no");
        }

        // Permitting all operations on the calling thread lets this network call run even on the
        // main thread; the relaxed policy stays on that thread after the method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        return restAdapter.create(HttpService.DownloadImageService.class)
                .download(map);
    }


    /**
     * fail's argument is true when the download stopped because of cancel().
     */
    public interface DownloadedImageListener {
        void success();

        void fail(boolean isCancelled);
    }

    /**
     * read gets the total length (-1 when unknown) and the bytes read so far; setImageSize gets
     * the server's Image-size header.
     */
    public interface IProcessListener {
        void setImageSize(String imageSize);

        void read(long dataLenght, long readingLenght);
    }

}

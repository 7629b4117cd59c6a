/*
 * Downloads a wallpaper image, identified by its sid, into one of six local folders chosen by an
 * integer type, as a background job started through the static download helpers. The helpers pack
 * the type, the sid and an optional URL into an Intent for this IntentService. Its onHandleIntent
 * runs on the service's worker thread and handles queued intents one at a time. Full images
 * (FAVORITE, DOWNLOADED) go to InstallImageHelper with the target folder, the file name sid +
 * ".jpg" and the real screen size. Preview types are fetched from the given URL with Picasso and
 * written as JPEG by this class. Nothing runs without an internet connection.
 */
package ru.pelvaFen.sync;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.helpers.DomainReserveHelper;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.net.InstallImageHelper;
import ru.pelvaFen.sd.IFile;
import ru.pelvaFen.sd.SimpleFile;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.NetworkUtils;

public class ImageLoaderService extends IntentService {
    public static final String TAG = "ImageLoaderService";

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_IMAGE_SID = "image_sid";

    /**
     * Type codes read from EXTRA_TYPE; a missing extra reads as 0, which is FAVORITE.
     */
    public static final int FAVORITE = 0;
    public static final int DOWNLOADED = 1;
    public static final int DOWNLOADED_PREVIEW_SMALL = 2;
    public static final int DOWNLOADED_PREVIEW_BIG = 3;
    public static final int FAVORITE_PREVIEW_SMALL = 4;
    public static final int FAVORITE_PREVIEW_BIG = 5;

    /**
     * Starts the service without a URL. This is enough for FAVORITE and DOWNLOADED, whose branch
     * never reads EXTRA_URL. The preview types need the overload below because they load whatever
     * EXTRA_URL holds.
     */
    public static void download(int type, String imageSid) {
        Intent intent = new Intent(FonApplication.getInstance(), ImageLoaderService.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_IMAGE_SID, imageSid);
        FonApplication.getInstance().startService(intent);
    }

    public static void download(int type, String imageSid, String url) {
        Intent intent = new Intent(FonApplication.getInstance(), ImageLoaderService.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_IMAGE_SID, imageSid);
        intent.putExtra(EXTRA_URL, url);
        FonApplication.getInstance().startService(intent);
    }

    public ImageLoaderService() {
        super("ImageLoaderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Offline requests are dropped rather than retried: the intent is consumed and nothing is
        // written.
        if(!NetworkUtils.isInternetConnection(getApplicationContext())) return;
        final int type = intent.getIntExtra(EXTRA_TYPE, 0);
        final String imageSid = intent.getStringExtra(EXTRA_IMAGE_SID);
        final String url = intent.getStringExtra(EXTRA_URL);

        // The favorite folder is the default, so a type outside 0..5 keeps it, yet such a type
        // matches neither branch below and nothing is downloaded.
        IFile path = PathHelper.getFavoriteFolder();
        if (type == DOWNLOADED)
            path = PathHelper.getDownloadedFolder();
        else if (type == DOWNLOADED_PREVIEW_SMALL) {
            // Preview folders come back as plain paths and are wrapped in SimpleFile; the preview
            // branch relies on this when it casts path back to SimpleFile.
            path = new SimpleFile(PathHelper.getImagePreviewSmallDownloadedDir(getBaseContext()));
        }
        else if (type == DOWNLOADED_PREVIEW_BIG) {
            path = new SimpleFile(PathHelper.getImagePreviewBigDownloadedDir(getBaseContext()));
        }
        else if (type == FAVORITE)
            path = PathHelper.getFavoriteFolder();
        else if (type == FAVORITE_PREVIEW_SMALL) {
            path = new SimpleFile(PathHelper.getImagePreviewSmallFavoriteDir(getBaseContext()));
        }
        else if (type == FAVORITE_PREVIEW_BIG) {
            path = new SimpleFile(PathHelper.getImagePreviewBigFavoriteDir(getBaseContext()));
        }


        if(type == DOWNLOADED || type == FAVORITE) {
            InstallImageHelper downloadImageHelper = new InstallImageHelper();
            // The listener ignores both outcomes, so success or failure of the full download
            // leaves no trace in this service.
            downloadImageHelper.setListener(new InstallImageHelper.DownloadedImageListener() {
                @Override
                public void success() {

                }

                @Override
                public void fail(boolean isWasCancel) {

                }
            });
            // Without the application instance or its stored display size, the full download is
            // skipped silently.
            if(FonApplication.getInstance() != null && FonApplication.getInstance().getDisplaySize() != null) {
                String domainName = "";
                try {
                    // Any failure while picking a reserve domain leaves the domain name as an empty
                    // string and the download still goes ahead.
                    if (DomainReserveHelper.getInstance(getBaseContext()).needSupportDomain()) {
                        // The reserve domain is picked from FonApplication.mReserv.getDown() by
                        // the index that DomainReserveHelper returns; an index outside that array
                        // throws and is absorbed by the catch below.
                        domainName = FonApplication.mReserv.getDown()[DomainReserveHelper.getInstance(getBaseContext()).getNextDomainIndex()];
                    }
                } catch (Exception e) {
                }
                // The image is requested at the real screen size, for example 1080 by 2400 on such
                // a screen, and saved as <sid>.jpg in path. The last flag is true when the
                // favorite sync mode setting is above zero.
                downloadImageHelper.downloadImage(getBaseContext(), domainName, imageSid, path, imageSid + ".jpg", InstallImageHelper.DOWN, DisplayUtils.getRealDisplaySize(getBaseContext()).x, DisplayUtils.getRealDisplaySize(getBaseContext()).y, SettingsHelper.getSyncFavMode(getBaseContext()) > 0);
            }
        }
        else if(type == DOWNLOADED_PREVIEW_SMALL || type == DOWNLOADED_PREVIEW_BIG|| type == FAVORITE_PREVIEW_SMALL|| type == FAVORITE_PREVIEW_BIG){
            File fileImage = new File(((SimpleFile)path).getCurrentDir(), imageSid + ".jpg");
            try{
                // Picasso's get() loads synchronously, which works here because onHandleIntent
                // runs off the main thread; a failed fetch throws IOException.
                Bitmap bitmap = Picasso.with(getApplicationContext()).load(url).get();

                if(bitmap != null ){
                    try {
                        // Creates the preview folder on first use so the stream below can open the
                        // file.
                        fileImage.getParentFile().mkdirs();
                        try (FileOutputStream fos = new FileOutputStream(fileImage)) {
                            // Quality 100 re-encodes the bitmap as JPEG at the highest quality;
                            // try-with-resources closes the stream once the write ends.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }
            catch(IOException e){
                // Fetch errors and errors on closing the file land here; the intent then finishes
                // without a retry.
                e.printStackTrace();
            }
        }


    }
}

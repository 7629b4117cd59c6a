/*
 * Downloads a URL into a file on an AsyncTask and reports to an IProcessListener on the main
 * thread. doInBackground runs a blocking OkHttp call and accepts only a 200 image/jpeg response.
 * It then replaces any existing file and copies the body in 4096-byte chunks while publishing
 * progress. onProgressUpdate forwards the byte counts to read, and onPostExecute calls fileLoaded
 * once, with the file on success or null on any failure.
 */
package ru.pelvaFen.net.responses;

import android.os.AsyncTask;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import ru.pelvaFen.net.entities.ProgressInfo;
import ru.pelvaFen.utils.RequestInterceptor;

public class FileLoader {

    public static void load(final File toFile,
                            final String url,
                            final IProcessListener processListener) {


        new AsyncTask<Void, ProgressInfo, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... nothing) {

                // A new client is built for each download, with 60-second connect and read
                // timeouts and a RequestInterceptor on the network chain.
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(60, TimeUnit.SECONDS);
                client.setReadTimeout(60, TimeUnit.SECONDS);
                client.networkInterceptors().add(new RequestInterceptor());

                Request request = new Request.Builder()
                        .url(url).addHeader("Content-Type", "image/png")
                        .build();

                Call call = client.newCall(request);

                Response response = null;
                try {
                    response = call.execute();

                    // Only an HTTP 200 with content type image/jpeg counts as success; a missing
                    // Content-Type header returns false.
                    if (response.code() != 200 || !"image/jpeg".equalsIgnoreCase(response.header("Content-Type")))
                        return false;

                } catch (IOException e) {
                    return false;
                }

                InputStream inputStream = null;
                FileOutputStream fos = null;
                try {

                    // Creates any missing parent directories, then deletes and recreates the
                    // target, so a previous file at that path is lost even if this download then
                    // fails.
                    toFile.getParentFile().mkdirs();

                    if (toFile != null && toFile.exists()) {
                        toFile.delete();
                    }

                    toFile.createNewFile();

                    inputStream = response.body().byteStream();
                    byte[] byte_arr = new byte[4096];
                    int count = 0;
                    long readingLenght = 0;
                    // OkHttp reports -1 when the length is unknown, so listeners can receive -1 as
                    // the total.
                    long contentLenght = response.body().contentLength();
                    fos = new FileOutputStream(toFile);

                    // One ProgressInfo is reused for every publish. Because updates run later on
                    // the main thread, read may see a count that is ahead of the chunk that
                    // published it.
                    ProgressInfo progressInfo = new ProgressInfo();
                    progressInfo.contentLenght = contentLenght;
                    publishProgress(progressInfo);

                    while ((count = inputStream.read(byte_arr)) != -1) {
                        fos.write(byte_arr, 0, count);

                        readingLenght += count;

                        progressInfo.readingLenght = readingLenght;
                        publishProgress(progressInfo);

                        // Cancellation is checked after each chunk, and the partial file is
                        // deleted. AsyncTask then calls onCancelled instead of onPostExecute, so
                        // the listener gets no fileLoaded call.
                        if (isCancelled()) {
                            if (toFile != null && toFile.exists()) {
                                toFile.delete();
                            }
                            return false;
                        }
                    }

                    return toFile.exists();

                } catch (IOException exception) {
                    exception.printStackTrace();

                    if (toFile != null && toFile.exists()) {
                        toFile.delete();
                    }
                } finally {
                    // A return inside finally replaces the try's result, so a failing close turns
                    // a finished copy into false.
                    if (inputStream != null)
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            return false;
                        }
                    if (fos != null)
                        try {
                            fos.close();
                        } catch (IOException e) {
                            return false;
                        }
                }

                // Reached only after an IOException during the copy, once the partial file has
                // been deleted.
                return false;
            }

            @Override
            protected void onProgressUpdate(ProgressInfo... values) {
                super.onProgressUpdate(values);
                if (processListener != null) {
                    processListener.read(values[0].contentLenght, values[0].readingLenght);
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                // aBoolean cannot be null, since doInBackground returns only boolean literals or
                // exists().
                if (!aBoolean) {
                    if (processListener != null) {
                        processListener.fileLoaded(null);
                    }
                } else {
                    if (processListener != null) {
                        processListener.fileLoaded(toFile);
                    }
                }

            }
        }.execute();
    }

    /**
     * Both callbacks run on the main thread: read for each progress step, and fileLoaded once at
     * the end.
     */
    public interface IProcessListener {
        void fileLoaded(File f);
        void read(long contentLenght, long readingLenght);
    }
}

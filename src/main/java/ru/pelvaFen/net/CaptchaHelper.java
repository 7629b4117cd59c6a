/*
 * Fetches a captcha image together with its expected numeric answer and passes both to a
 * registered listener. loadCaptcha sends the request through a Retrofit adapter aimed at
 * HttpHelper.BASE_URL. The answer arrives encrypted in a "Captcha" response header and is
 * decrypted with EncryptHelper, while the body is decoded into a Bitmap. Every outcome ends in one
 * call to success or fail, or in no call when no listener is set.
 */
package ru.pelvaFen.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class CaptchaHelper {

    public static final String TAG = "CaptchaHelper";

    /**
     * Read when the response arrives, not when loadCaptcha is called; if null then, the result is
     * dropped.
     */
    private CaptchaListener listener;

    public interface CaptchaListener {
        void success(Bitmap bitmap, int code);
        void fail();
    }

    public void setListener(CaptchaListener listener) {
        this.listener = listener;
    }

    /**
     * Builds a new adapter on each call, with FULL logging so request and response details reach
     * the log.
     */
    public void loadCaptcha() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(HttpHelper.BASE_URL)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        HttpService.CaptchaService service = restAdapter.create(HttpService.CaptchaService.class);
        service.getCaptcha(new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // Stays 0 when no header named exactly "Captcha" is present; if several are, the
                // last one wins.
                int code = 0;
                Bitmap bitmap;
                try {
                    List<Header> headersList = response.getHeaders();
                    for (Header header : headersList) {
                        if (header.getName().equals("Captcha")) {
                            // A value that does not decrypt to a decimal integer throws, and the
                            // Throwable catch below reports it through fail.
                            code = Integer.parseInt(EncryptHelper.decrypt(header.getValue()));
                        }
                    }
                    bitmap = BitmapFactory.decodeStream(response2.getBody().in());
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.fail();
                    }
                    return;
                } catch (Throwable e) {
                    if (listener != null) {
                        listener.fail();
                    }
                    return;
                }
                // BitmapFactory returns null for data it cannot decode, which is treated as a
                // failure.
                if (bitmap == null) {
                    if(listener != null) {
                        listener.fail();
                    }
                    return;
                }
                if (listener != null) {
                    listener.success(bitmap, code);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null) {
                    listener.fail();
                }
            }
        });
    }
}

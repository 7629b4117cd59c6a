/*
 * Rewrites the URL of each outgoing OkHttp request. It gathers the original query together with
 * language, version, device type and app name into a working string. Unless the URL already
 * carries an api parameter, it packs those parameters into a JSON object and encrypts it with
 * EncryptHelper. The request then proceeds with the original URL plus api, lang and v appended.
 */
package ru.pelvaFen.net.intercepters;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URI;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.net.EncryptHelper;
import ru.pelvaFen.net.HttpHelper;

public class QueryInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        URI uri = request.uri();
        String raw = uri.toString();

        // Lang is added only when non-empty; everything appended to raw feeds the encrypted JSON,
        // not the final URL directly.
        if (!TextUtils.isEmpty(FonApplication.Lang))
            raw += "&lang=" + FonApplication.Lang;

        // A failed package lookup prints the stack trace and leaves the parameter out rather than
        // failing the request; v and ver carry the same versionCode.
        try {
            raw += "&v=" + String.valueOf(FonApplication.getInstance().getPackageManager()
                    .getPackageInfo(FonApplication.getInstance().getPackageName(), 0).versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            raw += "&ver=" + String.valueOf(FonApplication.getInstance().getPackageManager()
                    .getPackageInfo(FonApplication.getInstance().getPackageName(), 0).versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (FonApplication.mIsTablet)
            raw += "&dev=tab";
        else
            raw += "&dev=tel";


        if (FonApplication.getInstance() != null)
            raw += "&app=" + FonApplication.getInstance().getString(R.string.app);

        // The combined string is parsed with android.net.Uri so that getQueryParameter and
        // getQueryParameterNames can read it.
        Uri myUri = Uri.parse(raw);
        String encryptReq = null;
        if (!TextUtils.isEmpty(myUri.getQueryParameter("api"))) {
            encryptReq = myUri.getQueryParameter("api");
        }
        Log.i(HttpHelper.TAG, "raw req: " + uri.getPath());
        Log.i(HttpHelper.TAG, "encryptReq req: " + encryptReq);

        // Without a ready "api" parameter, all query parameters are packed into JSON and encrypted
        if (TextUtils.isEmpty(encryptReq)) {
            JsonObject toEncrypt = new JsonObject();

            // The names are distinct and getQueryParameter returns the first value, so a repeated
            // key keeps only its first value, and pairs with an empty key or value are dropped.
            // For example, ?id=5&x= with Lang en gives
            // {"id":"5","lang":"en","v":…,"ver":…,"dev":"tel","app":…}.
            for (String key: myUri.getQueryParameterNames()) {
                String value = myUri.getQueryParameter(key);
                if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(key)) {
                    toEncrypt.addProperty(key, value);
                }
            }
            encryptReq = EncryptHelper.encrypt(toEncrypt.toString());

        }

        // lang and v are appended again in plain form, outside the encrypted blob.
        String lang = "";
        if (!TextUtils.isEmpty(FonApplication.Lang))
            lang = "&lang=" + FonApplication.Lang;

        String verCode = "";
        try {
            verCode = "&v=" + String.valueOf(FonApplication.getInstance().getPackageManager()
                    .getPackageInfo(FonApplication.getInstance().getPackageName(), 0).versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built from the untouched uri, so the added parameters travel only as the encrypted blob,
        // lang and verCode; a uri that already has "api" keeps its one.
        Request newRequest = chain.request().newBuilder()
                .url(uri.toURL() + (TextUtils.isEmpty(myUri.getQueryParameter("api")) ? "&api=" + encryptReq : "") + lang + verCode)
                .build();

        return chain.proceed(newRequest);
    }
}

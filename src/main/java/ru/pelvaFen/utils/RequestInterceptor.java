package ru.pelvaFen.utils;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Adds the same plain client header to Retrofit requests and to raw OkHttp requests (image
 * downloads and Picasso), so the server can tell the app's traffic apart. Nothing else is changed.
 */
public class RequestInterceptor implements retrofit.RequestInterceptor, Interceptor {

    public static final String HEADER_CLIENT = "X-Client";
    public static final String CLIENT = "android";

    @Override
    public void intercept(RequestFacade request) {
        // Retrofit calls this for every request it builds, so all its calls carry the header.
        request.addHeader(HEADER_CLIENT, CLIENT);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Added only when missing, so a request that already has this header keeps one copy.
        if (request.header(HEADER_CLIENT) == null) {
            request = request.newBuilder().addHeader(HEADER_CLIENT, CLIENT).build();
        }
        return chain.proceed(request);
    }
}

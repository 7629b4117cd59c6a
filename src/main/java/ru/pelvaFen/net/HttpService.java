package ru.pelvaFen.net;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.net.entities.AdsEntity;
import ru.pelvaFen.net.responses.BaseResponse;
import ru.pelvaFen.net.responses.DeleteUser;
import ru.pelvaFen.net.responses.ImagesRes;
import ru.pelvaFen.net.responses.LoginRes;
import ru.pelvaFen.net.responses.SectionRes;
import ru.pelvaFen.net.responses.SyncFavRes;
import ru.pelvaFen.wallpapers.auto.entities.BestImg;
import ru.pelvaFen.wallpapers.auto.entities.BestImgRes;
import ru.pelvaFen.wallpapers.auto.entities.NeedNew;

/**
 * Retrofit 1 description of the wallpaper server.
 * <p>
 * The methods of this interface run on the adapter of {@link HttpHelper}, whose endpoint is
 * {@link HttpHelper#API_URL} (".../api.php"); Retrofit appends the "/" path, so every call goes to
 * "api.php/?...". The QueryInterceptor then packs all query parameters into one encrypted "api"
 * parameter; the kind of request is told by the "tip" parameter (see {@link RequestHelper}).
 * Exception: {@link #getImage} is used on an adapter at {@link HttpHelper#BASE_URL} without
 * encryption.
 * <p>
 * The nested services run on their own adapters (BASE_URL, the download URL or API_ADS) without
 * encryption, except the download statistic and the blocking download, which go through the
 * QueryInterceptor too.
 */
public interface HttpService {

    /** Menu sections, resolutions and server settings; params from RequestHelper.getSectionData. */
    @GET("/")
    void getSections(@QueryMap Map<String, String> params, Callback<SectionRes> callback);

    /** One page of the image list; params from RequestHelper.getSearchData. */
    @GET("/")
    void getImages(@QueryMap Map<String, String> params, Callback<ImagesRes> callback);

    /** Vote for an image; params from RequestHelper.rateData. The answer holds the new rating. */
    @GET("/")
    void rate(@QueryMap Map<String, String> params, Callback<BestImg> callback);

    /**
     * Favourites of the user (blocking): add / del answer "mass" equal to the action, get answers
     * one page of images and "max". Params from RequestHelper.getFavoritData.
     */
    @GET("/")
    ImagesRes favorite(@QueryMap Map<String, String> params);

    /**
     * Sends a batch of favourite changes (blocking). The map holds only "api", already encrypted
     * from RequestHelper.favoritSyncData plus the list of changes.
     */
    @GET("/")
    SyncFavRes favoriteSync(@QueryMap Map<String, String> params);

    /** Sign in. The body is an encrypted JSON string (LoginRes). */
    @GET("/")
    void login(@Query("tip") String tip,
               @Query("email") String email,
               @Query("pass") String pass,
               @Query("user") String user,
               Callback<String> callback);

    /**
     * Unlike login, the answer is decoded straight into LoginRes, not taken as an encrypted
     * string.
     */
    @GET("/")
    void register(@Query("tip") String tip,
                  @Query("email") String email,
                  @Query("pass") String pass,
                  @Query("pass2") String passRepeat,
                  @Query("user") String user,
                  @Query("lang") String lang,
                  Callback<LoginRes> callback);

    /** Asks the server to mail a new password; captcha is the code of CaptchaService. */
    @GET("/")
    void forgotPassword(@Query("tip") String tip,
                        @Query("email") String email,
                        @Query("captcha") int captcha,
                        @Query("user") String user,
                        @Query("lang") String lang,
                        Callback<LoginRes> callback);

    /** Image info by file name without extension (used for the crop); BASE_URL adapter. */
    @GET("/image/{name}")
    void getImage(@Path("name") String name, Callback<ImgObj> callback);

    /** Captcha picture (body) with its code encrypted in the "Captcha" header. BASE_URL. */
    interface CaptchaService {
        /**
         * Response keeps the raw body and headers, which are needed to read the "Captcha" header.
         */
        @GET("/captcha")
        void getCaptcha(Callback<Response> callback);
    }

    /**
     * Full-size image on Constants.IMAGE_DOWN_URL (".../down/"). With "img=no" only the download
     * statistic is counted and no image is sent.
     */
    interface DownloadImageService {
        /**
         * Asynchronous form; Retrofit delivers the callback.
         */
        @GET("/")
        void download(@QueryMap Map<String, String> params, Callback<Response> callback);

        /**
         * Synchronous form: Retrofit 1 runs it on the calling thread, so it must not be called on
         * the main thread.
         */
        @GET("/")
        Response download(@QueryMap Map<String, String> params);
    }

    /** Ads and subscription settings on HttpHelper.API_ADS. */
    interface AdsService {
        /** Subscription token; the body is an encrypted JSON object in a JSON string. */
        @GET("/ads/subs")
        void subs(@QueryMap Map<String, String> params, Callback<String> callback);

        /** Banner settings keyed "1" (list banner) and "2" (install / preview banner). */
        @GET("/ads/get")
        void get(Callback<HashMap<String, AdsEntity>> callback);
    }

    /** BASE_URL; answers mass "ok" when the message is kept. */
    interface FeedbackService {
        @FormUrlEncoded
        @POST("/feedback")
        void sendFeedback(@FieldMap Map<String, String> fields, Callback<BaseResponse> callback);
    }

    /** Deletes the user's data on the server (BASE_URL); answers mess "ok". */
    interface DelUser {
        /**
         * Form fields in the body, so nothing passes through the QueryInterceptor.
         */
        @FormUrlEncoded
        @POST("/user/delete")
        void getDel(@FieldMap HashMap<String, Object> fields, Callback<DeleteUser> callback);
    }

    /** Best picture of the day, week and month for the app (BASE_URL, blocking). */
    interface BestImageService {
        /**
         * Blocking like the other two; app is the only parameter.
         */
        @GET("/best/day")
        BestImgRes bestPicture(@Query("app") String app);

        @GET("/best/week")
        BestImgRes bestWeekPicture(@Query("app") String app);

        @GET("/best/month")
        BestImgRes bestMonthPicture(@Query("app") String app);
    }

    /** Suggests another wallpaper app of the developer (BASE_URL). */
    interface NewService {
        /**
         * A form POST like FeedbackService, with Object values.
         */
        @FormUrlEncoded
        @POST("/new")
        void getNew(@FieldMap Map<String, Object> fields, Callback<NeedNew> callback);
    }
}

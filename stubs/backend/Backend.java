/*
 * Stand-in for the wallpaper backend the app talks to (HttpHelper.BASE_URL, API_URL, API_ADS and
 * Constants.IMAGE_DOWN_URL). A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) on an
 * ephemeral port that answers the app's calls for real from its own small data (Store): sections
 * and resolutions, the paged image list, favourites, ratings, users, captcha, feedback, best
 * pictures, ads settings, and wallpapers rendered as plain solid-colour JPEGs of the asked size.
 * API requests carry their parameters in the "api" query parameter, encrypted with the app's own
 * ru.pelvaFen.net.EncryptHelper; the server decrypts them with the same class.
 *
 * Routes (all under /app/, paths fixed by ru.pelvaFen.net.HttpService and utils.Constants):
 *   GET  api.php[/]?api=...        by "tip": menu (sections), fav (act add|del|get|sync),
 *                                  rate, auch (login, encrypted reply), reg, pass; anything
 *                                  else is the image list (rzr, top, sch, color, spn)
 *   GET  down/?...                 full image (plain or "api"); img=no = statistic only
 *   GET  img/<width>/<sid>.jpg     thumbnail <width> px wide
 *   GET  prev/<W>x<H>/<sid>.jpg    preview of that size
 *   GET  image/<sid>               ImgObj JSON (crop)
 *   GET  captcha                   PNG, code encrypted in the "Captcha" header
 *   POST feedback                  form; kept
 *   POST user/delete               form user=<install id>
 *   GET  best/day|week|month?app=  best picture
 *   POST new                       suggested app
 *   GET  ads/get, ads/subs         banner settings; subscription token (encrypted)
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelvaFen.net.EncryptHelper;

public final class Backend {

    private static final String PREFIX = "/app/";
    private static final Gson GSON = new Gson();

    private static HttpServer server;
    private static ExecutorService executor;
    private static String baseUrl;
    private static Store store = new Store();

    private static volatile boolean failing;
    private static volatile boolean down;
    private static volatile boolean slowDownloads;

    private static final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private static volatile JsonObject lastApi;

    private Backend() {
    }

    // ================================================================= lifecycle

    /**
     * Starts the server (once; later calls return the running one) and returns its base URL,
     * "http://127.0.0.1:&lt;port&gt;/app/".
     */
    public static synchronized String start() throws IOException {
        if (server != null) {
            return baseUrl;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", Backend::handle);
        s.start();
        server = s;
        baseUrl = "http://127.0.0.1:" + s.getAddress().getPort() + PREFIX;
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        baseUrl = null;
    }

    /** Base URL of the running server, or null. */
    public static synchronized String baseUrl() {
        return baseUrl;
    }

    /** Back to the initial data and settings (the server keeps running). */
    public static void reset() {
        synchronized (Backend.class) {
            store = new Store();
        }
        failing = false;
        down = false;
        slowDownloads = false;
        requestLog.clear();
        lastApi = null;
    }

    // ================================================================= test switches and state

    /** While on, every request gets HTTP 500. */
    public static void setFailing(boolean on) {
        failing = on;
    }

    /** While on, every connection is closed without an answer, as if the server were down. */
    public static void setDown(boolean on) {
        down = on;
    }

    /** While on, full downloads are sent 1 KB at a time with a pause, as over a slow network. */
    public static void setSlowDownloads(boolean on) {
        slowDownloads = on;
    }

    /** Warning banner text sent with the image list (null = none). */
    public static void setWarning(String text) {
        synchronized (store()) {
            store().warningText = text;
        }
    }

    /** Ad settings of the sections answer (0 / 0 is the free case). */
    public static void setAdSettings(int adShow, int adStop) {
        synchronized (store()) {
            store().adShow = adShow;
            store().adStop = adStop;
        }
    }

    /** Latest app version code announced in the sections answer. */
    public static void setVersion(int versionCode) {
        synchronized (store()) {
            store().version = versionCode;
        }
    }

    /** "rate" flag of the sections answer (1 = ask to rate the app). */
    public static void setRateApp(int rate) {
        synchronized (store()) {
            store().rateApp = rate;
        }
    }

    /** Package name the "new app" call suggests. */
    public static void setNewApp(String packageName) {
        synchronized (store()) {
            store().newAppName = packageName;
        }
    }

    /** Resolutions of the sections answer (null = the answer has none). */
    public static void setResolutions(List<String> list) {
        synchronized (store()) {
            store().resolutions = list;
        }
    }

    /** "METHOD path tip" of each request, oldest first. */
    public static List<String> requests() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** The decrypted "api" parameters of the last API request, or null. */
    public static JsonObject lastApiParams() {
        return lastApi;
    }

    /** Sids of the images, in upload order. */
    public static List<String> imageIds() {
        synchronized (store()) {
            return new ArrayList<>(store().bySid.keySet());
        }
    }

    /** Section keys (rzr), in menu order. */
    public static List<String> sectionKeys() {
        synchronized (store()) {
            List<String> keys = new ArrayList<>();
            for (Store.Section s : store().sections) keys.add(s.rzr);
            return keys;
        }
    }

    /** Colour (0xRRGGBB) every picture of the image is drawn in; -1 for an unknown sid. */
    public static int colorOf(String sid) {
        synchronized (store()) {
            Store.Image image = store().bySid.get(sid);
            return image == null ? -1 : image.rgb;
        }
    }

    /** Original ("max") size {width, height} of the image, or null. */
    public static int[] sizeOf(String sid) {
        synchronized (store()) {
            Store.Image image = store().bySid.get(sid);
            return image == null ? null : new int[]{image.width, image.height};
        }
    }

    /** Registered e-mails. */
    public static List<String> users() {
        synchronized (store()) {
            List<String> list = new ArrayList<>();
            for (Store.Account a : store().accounts.values()) list.add(a.email);
            return list;
        }
    }

    /** Adds an account directly (for tests); returns its auth token. */
    public static String addUser(String email, String password, String installId) {
        synchronized (store()) {
            Store.Account account = new Store.Account(email, password, Store.newToken(), installId);
            store().accounts.put(email.toLowerCase(Locale.ROOT), account);
            return account.auch;
        }
    }

    /** Current password of the account (changed by "forgot password"), or null. */
    public static String passwordOf(String email) {
        synchronized (store()) {
            Store.Account a = store().accounts.get(email.toLowerCase(Locale.ROOT));
            return a == null ? null : a.password;
        }
    }

    /** Auth token of the account, or null. */
    public static String tokenOf(String email) {
        synchronized (store()) {
            Store.Account a = store().accounts.get(email.toLowerCase(Locale.ROOT));
            return a == null ? null : a.auch;
        }
    }

    /** Favourite sids of an owner (account e-mail, or install id without an account). */
    public static List<String> favourites(String owner) {
        synchronized (store()) {
            LinkedHashSet<String> favs = store().favourites.get(owner);
            return favs == null ? new ArrayList<>() : new ArrayList<>(favs);
        }
    }

    /** Makes the image a favourite of the owner (as if liked on another device); false for an unknown sid. */
    public static boolean addFavourite(String owner, String sid) {
        synchronized (store()) {
            Store.Image image = store().bySid.get(sid);
            if (image == null) return false;
            if (store().favourites.computeIfAbsent(owner, k -> new LinkedHashSet<>()).add(sid)) image.like++;
            return true;
        }
    }

    /** Stars each voter gave the image. */
    public static Map<String, Integer> votes(String sid) {
        synchronized (store()) {
            Map<String, Integer> v = store().votes.get(sid);
            return v == null ? new LinkedHashMap<>() : new LinkedHashMap<>(v);
        }
    }

    /** Current average rating of the image. */
    public static double topOf(String sid) {
        synchronized (store()) {
            Store.Image image = store().bySid.get(sid);
            return image == null ? 0 : store().top(image);
        }
    }

    /** Feedback messages received (form fields each). */
    public static List<Map<String, String>> feedback() {
        synchronized (store()) {
            return new ArrayList<>(store().feedback);
        }
    }

    /** Mails sent by "forgot password": {to, text}. */
    public static List<String[]> mails() {
        synchronized (store()) {
            return new ArrayList<>(store().mails);
        }
    }

    /** Captcha codes handed out and not used yet, oldest first. */
    public static List<Integer> captchas() {
        synchronized (store()) {
            return new ArrayList<>(store().captchas);
        }
    }

    /** Download log: "sid|user|WxH" for pictures sent, "sid|user|stat" for statistic calls. */
    public static List<String> downloads() {
        synchronized (store()) {
            return new ArrayList<>(store().downloads);
        }
    }

    /** Install ids whose data was deleted. */
    public static List<String> deletedUsers() {
        synchronized (store()) {
            return new ArrayList<>(store().deletedUsers);
        }
    }

    private static synchronized Store store() {
        return store;
    }

    // ================================================================= dispatch

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (down) {
                // Closing before any header is sent drops the connection: a network error
                ex.close();
                return;
            }
            Reply reply;
            if (failing) {
                log(ex, null);
                reply = Reply.json(500, error("server error"));
            } else if (!path.startsWith(PREFIX)) {
                log(ex, null);
                reply = Reply.json(404, error("not found"));
            } else {
                String route = path.substring(PREFIX.length());
                Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
                String body = ex.getRequestMethod().equals("POST") ? body(ex) : null;
                Store s = store();
                synchronized (s) {
                    reply = route(ex, s, route, query, body);
                }
            }
            // Pictures are rendered outside the store lock
            reply.send(ex);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Reply.json(500, error("server error")).send(ex);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static Reply route(HttpExchange ex, Store s, String route, Map<String, String> query, String body) {
        String method = ex.getRequestMethod();
        if (route.equals("api.php") || route.startsWith("api.php/")) {
            return api(ex, s, query);
        } else if (route.equals("down") || route.startsWith("down/")) {
            return download(ex, s, query);
        }
        log(ex, null);
        if (route.startsWith("img/")) {
            return thumbnail(s, route.substring(4));
        } else if (route.startsWith("prev/")) {
            return preview(s, route.substring(5));
        } else if (route.startsWith("image/")) {
            Store.Image image = s.bySid.get(decode(route.substring(6)));
            return image == null ? Reply.json(404, error("not found")) : Reply.json(200, s.imgObj(image, null));
        } else if (route.equals("captcha")) {
            int code = s.newCaptcha();
            Reply reply = Reply.captcha(code);
            reply.headers.put("Captcha", EncryptHelper.encrypt(String.valueOf(code)));
            return reply;
        } else if (route.equals("feedback") && method.equals("POST")) {
            Map<String, String> form = parseForm(body);
            JsonObject res = new JsonObject();
            if (form.get("text") == null || form.get("text").trim().isEmpty()) {
                res.addProperty("mass", "no text");
            } else {
                s.feedback.add(form);
                res.addProperty("mass", "ok");
            }
            return Reply.json(200, res);
        } else if (route.equals("user/delete") && method.equals("POST")) {
            Map<String, String> form = parseForm(body);
            JsonObject res = new JsonObject();
            res.addProperty("mess", s.deleteUser(form.get("user")) ? "ok" : "no user");
            return Reply.json(200, res);
        } else if (route.startsWith("best/")) {
            String period = route.substring(5);
            int newest = period.equals("day") ? 10 : period.equals("week") ? 50 : period.equals("month") ? Store.IMAGE_COUNT : -1;
            return newest < 0 ? Reply.json(404, error("not found")) : Reply.json(200, s.best(newest));
        } else if (route.equals("new")) {
            JsonObject res = new JsonObject();
            res.addProperty("name", s.newAppName);
            return Reply.json(200, res);
        } else if (route.equals("ads/get")) {
            return Reply.json(200, s.ads());
        } else if (route.equals("ads/subs")) {
            // Never a paid answer: status 0, a fresh token, and the re-check period
            JsonObject subs = new JsonObject();
            subs.addProperty("status", 0);
            subs.addProperty("token", Store.newToken());
            subs.addProperty("period", 86400000L);
            subs.addProperty("app", query.get("app"));
            return Reply.json(200, new JsonPrimitive(EncryptHelper.encrypt(subs.toString())));
        }
        return Reply.json(404, error("not found"));
    }

    // ================================================================= API (api.php)

    private static Reply api(HttpExchange ex, Store s, Map<String, String> query) {
        JsonObject params = decryptApi(query.get("api"));
        log(ex, params == null ? "(no api)" : Store.str(params, "tip"));
        if (params == null) {
            return Reply.json(400, error("bad request"));
        }
        lastApi = params;
        String tip = Store.str(params, "tip");
        String app = Store.str(params, "app");
        if (tip == null) tip = "img";
        switch (tip) {
            case "menu":
                return Reply.json(200, s.sections(params, baseUrl, app));
            case "fav":
                return Reply.json(200, s.favourite(params));
            case "rate": {
                JsonObject res = s.rate(params);
                return res == null ? Reply.json(400, error("bad vote")) : Reply.json(200, res);
            }
            case "auch":
                // The login answer is itself encrypted and sent as a JSON string
                return Reply.json(200, new JsonPrimitive(EncryptHelper.encrypt(s.login(params).toString())));
            case "reg":
                return Reply.json(200, s.register(params));
            case "pass":
                return Reply.json(200, s.forgotPassword(params));
            default:
                return Reply.json(200, s.imageList(params, app));
        }
    }

    /** The decrypted JSON object of an "api" value, or null when it is missing or invalid. */
    private static JsonObject decryptApi(String api) {
        if (api == null || api.isEmpty()) {
            return null;
        }
        String json = EncryptHelper.decrypt(api);
        if (json == null) {
            return null;
        }
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ================================================================= pictures

    private static Reply download(HttpExchange ex, Store s, Map<String, String> query) {
        // The statistic call and the blocking download go through the app's QueryInterceptor
        // ("api"); the progress download sends its parameters in the clear.
        JsonObject params = decryptApi(query.get("api"));
        if (params == null) {
            if (query.containsKey("api")) {
                log(ex, "(bad api)");
                return Reply.json(400, error("bad request"));
            }
            params = new JsonObject();
            for (Map.Entry<String, String> e : query.entrySet()) params.addProperty(e.getKey(), e.getValue());
        } else {
            lastApi = params;
        }
        log(ex, Store.str(params, "tip"));
        Store.Image image = s.bySid.get(Store.str(params, "id"));
        if (image == null) {
            return Reply.json(404, error("not found"));
        }
        String user = Store.str(params, "user");
        if ("no".equals(Store.str(params, "img"))) {
            image.down++;
            s.downloads.add(image.sid + "|" + user + "|stat");
            JsonObject res = new JsonObject();
            res.addProperty("mass", "ok");
            return Reply.json(200, res);
        }
        int[] size = s.downloadSize(image, params);
        if (!"no".equals(Store.str(params, "add"))) {
            image.down++;
        }
        s.downloads.add(image.sid + "|" + user + "|" + size[0] + "x" + size[1]);
        Reply reply = Reply.picture(image.rgb, size[0], size[1], false);
        reply.slow = slowDownloads;
        reply.headers.put("Image-size", size[0] + "x" + size[1]);
        return reply;
    }

    /** img/&lt;width&gt;/&lt;sid&gt;.jpg: thumbnail with the image's aspect ratio. */
    private static Reply thumbnail(Store s, String rest) {
        String[] parts = rest.split("/");
        Store.Image image = parts.length == 2 ? s.bySid.get(stripJpg(parts[1])) : null;
        int width = parts.length == 2 ? parseInt(parts[0], -1) : -1;
        if (image == null || width < 16 || width > 2048) {
            return Reply.json(404, error("not found"));
        }
        int height = Math.max(1, Math.round((float) width * image.height / image.width));
        return Reply.picture(image.rgb, width, height, true);
    }

    /** prev/&lt;W&gt;x&lt;H&gt;/&lt;sid&gt;.jpg: preview of exactly that size. */
    private static Reply preview(Store s, String rest) {
        String[] parts = rest.split("/");
        Store.Image image = parts.length == 2 ? s.bySid.get(stripJpg(parts[1])) : null;
        String[] size = parts.length == 2 ? parts[0].split("x") : new String[0];
        int width = size.length == 2 ? parseInt(size[0], -1) : -1;
        int height = size.length == 2 ? parseInt(size[1], -1) : -1;
        if (image == null || width < 1 || height < 1 || width > Images.MAX_SIDE || height > Images.MAX_SIDE) {
            return Reply.json(404, error("not found"));
        }
        return Reply.picture(image.rgb, width, height, true);
    }

    private static String stripJpg(String name) {
        return name.endsWith(".jpg") ? name.substring(0, name.length() - 4) : name;
    }

    // ================================================================= HTTP helpers

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("mass", message);
        return o;
    }

    /**
     * An answer, built under the store lock and sent after it; pictures are rendered only when
     * sent.
     */
    private static final class Reply {
        int status;
        String contentType;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        // picture to render: colour and size; captcha code
        int rgb;
        int width;
        int height;
        boolean picture;
        boolean slow;
        int captcha = -1;

        static Reply json(int status, JsonElement json) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = "application/json; charset=utf-8";
            r.body = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
            r.headers.put("Cache-Control", "no-store");
            return r;
        }

        static Reply picture(int rgb, int width, int height, boolean cacheable) {
            Reply r = new Reply();
            r.status = 200;
            r.contentType = "image/jpeg";
            r.picture = true;
            r.rgb = rgb;
            r.width = width;
            r.height = height;
            r.headers.put("Cache-Control", cacheable ? "public, max-age=86400" : "no-store");
            return r;
        }

        static Reply captcha(int code) {
            Reply r = new Reply();
            r.status = 200;
            r.contentType = "image/png";
            r.captcha = code;
            r.headers.put("Cache-Control", "no-store");
            return r;
        }

        void send(HttpExchange ex) throws IOException {
            if (picture) {
                body = Images.solidJpeg(rgb, width, height);
            } else if (captcha >= 0) {
                body = Images.captchaPng(captcha);
            }
            for (Map.Entry<String, String> h : headers.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int off = 0; off < body.length; off += slow ? 1024 : body.length) {
                    out.write(body, off, Math.min(slow ? 1024 : body.length, body.length - off));
                    out.flush();
                    if (slow) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** key=value pairs of a query or form body; the first value of a key wins. */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!key.isEmpty() && !map.containsKey(key)) map.put(key, value);
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return s;
        }
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void log(HttpExchange ex, String tip) {
        String path = ex.getRequestURI().getRawPath();
        requestLog.add(ex.getRequestMethod() + " " + path + (tip != null ? " " + tip : ""));
    }
}

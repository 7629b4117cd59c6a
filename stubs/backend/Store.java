/*
 * Stand-in for the wallpaper backend: its data. Six sections, 250 wallpapers (each one solid
 * colour, with a size, words, counters and a rating), accounts, favourites, votes, feedback,
 * captcha codes and the download log, all in memory. Every answer is built here as JSON in the
 * field names of the app's Gson classes (SectionRes, ImagesRes, ImgObj, LoginRes, BestImg ...).
 * All methods run under the store's lock (the server answers on several threads).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

final class Store {

    /** Images per page of the list; the app asks page n with spn = n * 100. */
    static final int PAGE = 100;
    static final int IMAGE_COUNT = 250;
    /** Size of the "new" list (rzr "new"). */
    static final int NEW_COUNT = 20;
    /** Rating from which an image belongs to the best list (rzr "nice"). */
    static final double NICE_TOP = 4.0;

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    // ----------------------------------------------------------------- data types

    static final class Section {
        final String rzr;
        final String en;
        final String ru;
        final String ua;
        final int az;

        Section(String rzr, String en, String ru, String ua, int az) {
            this.rzr = rzr;
            this.en = en;
            this.ru = ru;
            this.ua = ua;
            this.az = az;
        }

        String title(String lang) {
            if ("ru".equals(lang)) return ru;
            if ("ua".equals(lang) || "uk".equals(lang)) return ua;
            return en;
        }
    }

    static final class Image {
        final String sid;
        /** Position in upload order: a higher number is newer. */
        final int order;
        final Section section;
        final int rgb;
        final String colorName;
        final int width;
        final int height;
        final int crop;
        final List<String> words = new ArrayList<>();
        int down;
        int like;
        final int baseVotes;
        final int baseSum;

        Image(String sid, int order, Section section, int rgb, String colorName, int width, int height,
              int crop, int down, int like, int baseVotes, int baseSum) {
            this.sid = sid;
            this.order = order;
            this.section = section;
            this.rgb = rgb;
            this.colorName = colorName;
            this.width = width;
            this.height = height;
            this.crop = crop;
            this.down = down;
            this.like = like;
            this.baseVotes = baseVotes;
            this.baseSum = baseSum;
        }
    }

    /** A registered account. */
    static final class Account {
        final String email;
        String password;
        final String auch;
        /** Install id the account was registered or last signed in from. */
        String installId;

        Account(String email, String password, String auch, String installId) {
            this.email = email;
            this.password = password;
            this.auch = auch;
            this.installId = installId;
        }
    }

    // ----------------------------------------------------------------- state

    final List<Section> sections = new ArrayList<>();
    final List<Image> images = new ArrayList<>();
    final Map<String, Image> bySid = new LinkedHashMap<>();
    List<String> resolutions = new ArrayList<>();

    /** Accounts by lower-case email. */
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Favourite sids by owner: the account email, or the install id without an account. */
    final Map<String, LinkedHashSet<String>> favourites = new LinkedHashMap<>();
    /** Votes by sid, then by voter (email or install id). */
    final Map<String, Map<String, Integer>> votes = new LinkedHashMap<>();
    final List<Map<String, String>> feedback = new ArrayList<>();
    /** Mails the server "sent": {to, text}. */
    final List<String[]> mails = new ArrayList<>();
    /** Captcha codes handed out and not used yet. */
    final Set<Integer> captchas = new LinkedHashSet<>();
    /** Downloads: "sid|user|WxH" for pictures sent, "sid|user|stat" for statistic calls. */
    final List<String> downloads = new ArrayList<>();
    final List<String> deletedUsers = new ArrayList<>();

    // Settings the sections answer carries; tests may change them.
    String warningText;
    int adShow;
    int adStop;
    int version = 346;
    int rateApp;
    int noads;
    String newAppName = "ru.pelvaFen.newapp";
    String proPackage = "ru.pelvaFen.pro";

    private final Random random = new Random();

    Store() {
        sections.add(new Section("nature", "Nature", "Природа", "Природа", 5));
        sections.add(new Section("animals", "Animals", "Животные", "Тварини", 2));
        sections.add(new Section("cars", "Cars", "Машины", "Автомобілі", 4));
        sections.add(new Section("space", "Space", "Космос", "Космос", 6));
        sections.add(new Section("city", "City", "Город", "Місто", 3));
        sections.add(new Section("abstract", "Abstract", "Абстракция", "Абстракція", 1));

        // The widths of the app's table (Pref.Resolutions, SettingsHelper.getResolution), in its order
        resolutions.add("1024x768");
        resolutions.add("1280x720");
        resolutions.add("1440x900");
        resolutions.add("1600x900");
        resolutions.add("1900x1080");

        String[][] words = {
                {"sunset", "forest", "mountain", "lake"},
                {"cat", "dog", "bird", "horse"},
                {"road", "race", "retro", "night"},
                {"star", "galaxy", "planet", "moon"},
                {"street", "bridge", "tower", "lights"},
                {"lines", "waves", "circles", "gradient"}
        };
        int[][] sizes = {{1920, 1080}, {2560, 1440}, {1080, 1920}, {1280, 800}};
        Random seeded = new Random(7);
        for (int i = 0; i < IMAGE_COUNT; i++) {
            Section section = sections.get(i % sections.size());
            // Golden-ratio hue steps keep neighbouring images apart in colour
            float hue = (i * 0.618034f) % 1f;
            float saturation = 0.55f + (i % 3) * 0.2f;
            float brightness = 0.6f + (i % 4) * 0.12f;
            int rgb = java.awt.Color.HSBtoRGB(hue, saturation, brightness) & 0xFFFFFF;
            int[] size = sizes[i % sizes.length];
            int baseVotes = 1 + seeded.nextInt(20);
            int baseSum = baseVotes + seeded.nextInt(baseVotes * 4 + 1);
            Image image = new Image(String.valueOf(1001 + i), i, section, rgb, colorName(hue),
                    size[0], size[1], 20 + seeded.nextInt(61), seeded.nextInt(500), seeded.nextInt(120),
                    baseVotes, baseSum);
            String[] sectionWords = words[i % sections.size()];
            image.words.add(sectionWords[(i / sections.size()) % sectionWords.length]);
            image.words.add(sectionWords[(i / sections.size() + 1) % sectionWords.length]);
            images.add(image);
            bySid.put(image.sid, image);
        }
    }

    /** Hue name used for colour search and as the image's colour word. */
    static String colorName(float hue) {
        float deg = hue * 360f;
        if (deg < 15 || deg >= 345) return "red";
        if (deg < 45) return "orange";
        if (deg < 70) return "yellow";
        if (deg < 160) return "green";
        if (deg < 200) return "cyan";
        if (deg < 255) return "blue";
        if (deg < 290) return "purple";
        return "pink";
    }

    // ----------------------------------------------------------------- helpers

    static String str(JsonObject params, String key) {
        if (params == null || !params.has(key) || params.get(key).isJsonNull()) return null;
        JsonElement e = params.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int integer(JsonObject params, String key, int def) {
        String value = str(params, key);
        if (value == null) return def;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String lang(JsonObject params) {
        String lang = str(params, "lang");
        if (lang == null) return "en";
        lang = lang.toLowerCase(Locale.ROOT);
        // The app's QueryInterceptor may glue a URL to the plain "lang"; keep the language only
        if (lang.length() > 2) lang = lang.substring(0, 2);
        return lang;
    }

    static String msg(String lang, String en, String ru) {
        return "ru".equals(lang) ? ru : en;
    }

    double top(Image image) {
        Map<String, Integer> v = votes.get(image.sid);
        int count = image.baseVotes;
        int sum = image.baseSum;
        if (v != null) {
            for (int stars : v.values()) {
                count++;
                sum += stars;
            }
        }
        return Math.round(sum * 10.0 / count) / 10.0;
    }

    int voteCount(Image image) {
        Map<String, Integer> v = votes.get(image.sid);
        return image.baseVotes + (v == null ? 0 : v.size());
    }

    int ownVote(Image image, String voter) {
        if (voter == null) return 0;
        Map<String, Integer> v = votes.get(image.sid);
        Integer stars = v == null ? null : v.get(voter);
        return stars == null ? 0 : stars;
    }

    /** The image as the app's ImgObj: id, top, vote, like, down, crop. */
    JsonObject imgObj(Image image, String voter) {
        JsonObject o = new JsonObject();
        o.addProperty("id", image.sid);
        o.addProperty("top", top(image));
        o.addProperty("vote", ownVote(image, voter));
        o.addProperty("like", image.like);
        o.addProperty("down", image.down);
        o.addProperty("crop", image.crop);
        return o;
    }

    JsonObject warning() {
        if (warningText == null) return null;
        JsonObject w = new JsonObject();
        w.addProperty("en", warningText);
        w.addProperty("ru", warningText);
        w.addProperty("ua", warningText);
        w.addProperty("bg-color", "#B71C1C");
        w.addProperty("font-color", "#FFFFFF");
        return w;
    }

    /**
     * Who makes the request: the account email when email and token match an account, the
     * install id ("user") otherwise. Returns "" for a known email with a wrong token.
     */
    String owner(JsonObject params) {
        String email = str(params, "email");
        String auch = str(params, "auch");
        if (email != null && !email.isEmpty()) {
            Account account = accounts.get(email.toLowerCase(Locale.ROOT));
            if (account != null && account.auch.equals(auch)) {
                return account.email;
            }
            return "";
        }
        return str(params, "user");
    }

    static String ownerOrVoter(String owner) {
        return owner == null || owner.isEmpty() ? null : owner;
    }

    // ----------------------------------------------------------------- sections

    JsonObject sections(JsonObject params, String baseUrl, String app) {
        String lang = lang(params);
        JsonObject res = new JsonObject();
        JsonArray sort = new JsonArray();
        for (Section section : sections) {
            int count = 0;
            int down = 0;
            for (Image image : images) {
                if (image.section == section) {
                    count++;
                    down += image.down;
                }
            }
            JsonObject s = new JsonObject();
            s.addProperty("rzr", section.rzr);
            s.addProperty("title", section.title(lang));
            s.addProperty("count", count);
            s.addProperty("az", section.az);
            s.addProperty("down", down);
            s.addProperty("type", 0);
            sort.add(s);
        }
        res.add("sort", sort);
        if (resolutions != null) {
            JsonArray resolutionArray = new JsonArray();
            for (String r : resolutions) resolutionArray.add(r);
            res.add("res", resolutionArray);
        }
        JsonObject rezerv = new JsonObject();
        JsonArray down = new JsonArray();
        down.add(hostOf(baseUrl));
        rezerv.add("down", down);
        res.add("rezerv", rezerv);
        res.add("adMob", ads());
        res.addProperty("adShow", adShow);
        res.addProperty("adStop", adStop);
        res.addProperty("newApp", app);
        res.addProperty("app", app);
        res.addProperty("pro", proPackage);
        res.addProperty("ads", 0);
        res.addProperty("developer", baseUrl + "developer");
        int nice = 0;
        for (Image image : images) if (top(image) >= NICE_TOP) nice++;
        res.addProperty("nice", nice);
        res.addProperty("newCountItem", NEW_COUNT);
        res.addProperty("domain", baseUrl);
        res.addProperty("utime", System.currentTimeMillis() / 1000L);
        res.addProperty("version", version);
        res.addProperty("noads", noads);
        res.addProperty("rate", rateApp);
        return res;
    }

    static String hostOf(String baseUrl) {
        String rest = baseUrl.substring(baseUrl.indexOf("://") + 3);
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    /** Banner settings: "1" list banner, "2" install / preview banner. */
    JsonObject ads() {
        JsonObject map = new JsonObject();
        JsonObject list = new JsonObject();
        list.addProperty("cod", "demo-banner-list");
        list.addProperty("state", "1");
        map.add("1", list);
        JsonObject install = new JsonObject();
        install.addProperty("cod", "demo-banner-install");
        install.addProperty("state", "1");
        map.add("2", install);
        return map;
    }

    // ----------------------------------------------------------------- image list

    /**
     * One page of images: by section (rzr; "new" newest, "nice" best), by search word (tip "sch",
     * sch) or colour (tip "color", color), ordered by top (0 new, 1 popular, 2 rating, 3 random),
     * from offset spn.
     */
    JsonObject imageList(JsonObject params, String app) {
        String tip = str(params, "tip");
        String rzr = str(params, "rzr");
        String sch = str(params, "sch");
        String color = str(params, "color");
        int top = integer(params, "top", 0);
        int spn = Math.max(0, integer(params, "spn", 0));
        String lang = lang(params);
        String voter = ownerOrVoter(owner(params));

        List<Image> found = new ArrayList<>();
        String name = null;
        if ("sch".equalsIgnoreCase(tip) || (sch != null && !sch.trim().isEmpty() && !"color".equalsIgnoreCase(tip))) {
            String query = sch == null ? "" : sch.trim().toLowerCase(Locale.ROOT);
            name = sch;
            if (!query.isEmpty()) {
                for (Image image : images) {
                    if (matches(image, query)) found.add(image);
                }
            }
        } else if ("color".equalsIgnoreCase(tip) || (color != null && !color.isEmpty())) {
            Integer rgb = parseColor(color);
            String wanted = color == null ? "" : color.trim().toLowerCase(Locale.ROOT);
            name = color;
            for (Image image : images) {
                if (image.colorName.equals(wanted) || (rgb != null && distance(rgb, image.rgb) < 120)) {
                    found.add(image);
                }
            }
        } else if ("new".equals(rzr)) {
            found.addAll(images);
            found.sort(Comparator.comparingInt((Image i) -> i.order).reversed());
            found = new ArrayList<>(found.subList(0, Math.min(NEW_COUNT, found.size())));
        } else if ("nice".equals(rzr)) {
            for (Image image : images) if (top(image) >= NICE_TOP) found.add(image);
        } else if (rzr != null && !rzr.isEmpty()) {
            for (Image image : images) {
                if (image.section.rzr.equals(rzr)) {
                    found.add(image);
                    name = image.section.title(lang);
                }
            }
        } else {
            found.addAll(images);
        }

        switch (top) {
            case 1:
                found.sort(Comparator.comparingInt((Image i) -> i.down).reversed());
                break;
            case 2:
                found.sort(Comparator.comparingDouble((Image i) -> top(i)).reversed());
                break;
            case 3:
                Collections.shuffle(found, random);
                break;
            default:
                found.sort(Comparator.comparingInt((Image i) -> i.order).reversed());
                break;
        }

        JsonObject res = new JsonObject();
        JsonArray ids = new JsonArray();
        for (int i = spn; i < Math.min(found.size(), spn + PAGE); i++) {
            ids.add(imgObj(found.get(i), voter));
        }
        res.add("id", ids);
        res.addProperty("max", found.size());
        res.add("mass", JsonNull.INSTANCE);
        JsonObject warning = warning();
        res.add("warning", warning == null ? JsonNull.INSTANCE : warning);
        res.addProperty("app", app);
        if (name != null) res.addProperty("name", name);
        return res;
    }

    private boolean matches(Image image, String query) {
        for (String word : query.split("\\s+")) {
            boolean hit = image.colorName.contains(word) || image.section.rzr.contains(word)
                    || image.section.en.toLowerCase(Locale.ROOT).contains(word)
                    || image.section.ru.toLowerCase(Locale.ROOT).contains(word)
                    || image.section.ua.toLowerCase(Locale.ROOT).contains(word)
                    || image.sid.equals(word);
            for (String w : image.words) hit |= w.contains(word);
            if (!hit) return false;
        }
        return true;
    }

    /** "#rrggbb", "rrggbb", "0xrrggbb" or a decimal colour int; null when it is none of them. */
    static Integer parseColor(String color) {
        if (color == null) return null;
        String c = color.trim();
        try {
            if (c.startsWith("#")) return Integer.parseInt(c.substring(1), 16) & 0xFFFFFF;
            if (c.startsWith("0x") || c.startsWith("0X")) return Integer.parseInt(c.substring(2), 16) & 0xFFFFFF;
            if (c.matches("-?\\d+") && (c.startsWith("-") || c.length() > 6)) return (int) (Long.parseLong(c) & 0xFFFFFF);
            if (c.matches("[0-9a-fA-F]{6}")) return Integer.parseInt(c, 16);
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    static double distance(int a, int b) {
        int dr = ((a >> 16) & 0xFF) - ((b >> 16) & 0xFF);
        int dg = ((a >> 8) & 0xFF) - ((b >> 8) & 0xFF);
        int db = (a & 0xFF) - (b & 0xFF);
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    // ----------------------------------------------------------------- favourites

    /** tip "fav": act add / del / get (page) / sync (list "id" of {id, action}). */
    JsonObject favourite(JsonObject params) {
        String act = str(params, "act");
        String owner = owner(params);
        JsonObject res = new JsonObject();
        if (owner == null || owner.isEmpty()) {
            res.addProperty("mass", "auth");
            res.add("id", new JsonArray());
            res.addProperty("max", 0);
            if ("sync".equals(act)) {
                res.addProperty("add", 0);
                res.addProperty("del", 0);
            }
            return res;
        }
        LinkedHashSet<String> favs = favourites.computeIfAbsent(owner, k -> new LinkedHashSet<>());
        if ("add".equals(act) || "del".equals(act)) {
            Image image = bySid.get(str(params, "id"));
            if (image == null) {
                res.addProperty("mass", "not found");
                return res;
            }
            applyFavourite(favs, image, act);
            res.addProperty("mass", act);
            return res;
        }
        if ("get".equals(act)) {
            int page = Math.max(0, integer(params, "page", 0));
            List<String> list = new ArrayList<>(favs);
            JsonArray ids = new JsonArray();
            for (int i = page * PAGE; i < Math.min(list.size(), (page + 1) * PAGE); i++) {
                ids.add(imgObj(bySid.get(list.get(i)), owner));
            }
            res.add("id", ids);
            res.addProperty("max", list.size());
            return res;
        }
        if ("sync".equals(act)) {
            int added = 0;
            int deleted = 0;
            JsonElement changes = params.get("id");
            if (changes != null && changes.isJsonArray()) {
                for (JsonElement e : changes.getAsJsonArray()) {
                    if (!e.isJsonObject()) continue;
                    JsonObject change = e.getAsJsonObject();
                    Image image = bySid.get(str(change, "id"));
                    String action = str(change, "action");
                    if (image == null || action == null) continue;
                    if ("add".equalsIgnoreCase(action)) {
                        applyFavourite(favs, image, "add");
                        added++;
                    } else if ("del".equalsIgnoreCase(action)) {
                        applyFavourite(favs, image, "del");
                        deleted++;
                    }
                }
            }
            res.addProperty("add", added);
            res.addProperty("del", deleted);
            return res;
        }
        res.addProperty("mass", "unknown act");
        return res;
    }

    private void applyFavourite(Set<String> favs, Image image, String act) {
        if ("add".equals(act)) {
            if (favs.add(image.sid)) image.like++;
        } else if (favs.remove(image.sid)) {
            image.like = Math.max(0, image.like - 1);
        }
    }

    // ----------------------------------------------------------------- rating

    /** tip "rate": the vote (1..5 stars) of the user for id; null when the request is invalid. */
    JsonObject rate(JsonObject params) {
        Image image = bySid.get(str(params, "id"));
        int stars = integer(params, "rate", 0);
        String voter = ownerOrVoter(owner(params));
        if (image == null || stars < 1 || stars > 5 || voter == null) return null;
        votes.computeIfAbsent(image.sid, k -> new LinkedHashMap<>()).put(voter, stars);
        JsonObject res = new JsonObject();
        res.addProperty("id", image.sid);
        res.addProperty("likes", image.like);
        res.addProperty("vote", stars);
        res.addProperty("top", top(image));
        return res;
    }

    // ----------------------------------------------------------------- accounts

    JsonObject register(JsonObject params) {
        String lang = lang(params);
        String email = str(params, "email");
        String pass = str(params, "pass");
        String pass2 = str(params, "pass2");
        JsonObject res = new JsonObject();
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            return fail(res, msg(lang, "Invalid e-mail", "Неверный e-mail"));
        }
        if (pass == null || pass.length() < 4) {
            return fail(res, msg(lang, "The password is too short", "Слишком короткий пароль"));
        }
        if (!pass.equals(pass2)) {
            return fail(res, msg(lang, "The passwords do not match", "Пароли не совпадают"));
        }
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) {
            return fail(res, msg(lang, "This e-mail is already registered", "Этот e-mail уже зарегистрирован"));
        }
        accounts.put(key, new Account(email.trim(), pass, newToken(), str(params, "user")));
        res.addProperty("success", true);
        res.addProperty("mass", msg(lang, "Registration complete", "Регистрация завершена"));
        return res;
    }

    JsonObject login(JsonObject params) {
        String lang = lang(params);
        String email = str(params, "email");
        String pass = str(params, "pass");
        Account account = email == null ? null : accounts.get(email.trim().toLowerCase(Locale.ROOT));
        JsonObject res = new JsonObject();
        if (account == null || !account.password.equals(pass)) {
            return fail(res, msg(lang, "Wrong e-mail or password", "Неверный e-mail или пароль"));
        }
        String user = str(params, "user");
        if (user != null) {
            account.installId = user;
            // Favourites liked on this install before signing in join the account
            LinkedHashSet<String> anonymous = favourites.remove(user);
            if (anonymous != null) {
                favourites.computeIfAbsent(account.email, k -> new LinkedHashSet<>()).addAll(anonymous);
            }
        }
        res.addProperty("success", true);
        res.addProperty("mass", msg(lang, "Welcome", "Добро пожаловать"));
        res.addProperty("auch", account.auch);
        return res;
    }

    JsonObject forgotPassword(JsonObject params) {
        String lang = lang(params);
        String email = str(params, "email");
        int captcha = integer(params, "captcha", -1);
        JsonObject res = new JsonObject();
        if (!captchas.remove(captcha)) {
            return fail(res, msg(lang, "Wrong code from the picture", "Неверный код с картинки"));
        }
        Account account = email == null ? null : accounts.get(email.trim().toLowerCase(Locale.ROOT));
        if (account == null) {
            return fail(res, msg(lang, "No user with this e-mail", "Пользователь с таким e-mail не найден"));
        }
        account.password = Integer.toString(100000 + random.nextInt(900000));
        mails.add(new String[]{account.email, "New password: " + account.password});
        res.addProperty("success", true);
        res.addProperty("mass", msg(lang, "A new password was sent to " + account.email,
                "Новый пароль отправлен на " + account.email));
        return res;
    }

    private static JsonObject fail(JsonObject res, String message) {
        res.addProperty("success", false);
        res.addProperty("mass", message);
        return res;
    }

    int newCaptcha() {
        int code = 1000 + random.nextInt(9000);
        captchas.add(code);
        return code;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Removes everything kept for the install id and the accounts used from it. */
    boolean deleteUser(String installId) {
        if (installId == null || installId.isEmpty()) return false;
        deletedUsers.add(installId);
        dropVoterAndFavourites(installId);
        List<String> gone = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (installId.equals(account.installId)) gone.add(account.email);
        }
        for (String email : gone) {
            accounts.remove(email.toLowerCase(Locale.ROOT));
            dropVoterAndFavourites(email);
        }
        return true;
    }

    private void dropVoterAndFavourites(String owner) {
        LinkedHashSet<String> favs = favourites.remove(owner);
        if (favs != null) {
            for (String sid : favs) {
                Image image = bySid.get(sid);
                if (image != null) image.like = Math.max(0, image.like - 1);
            }
        }
        for (Map<String, Integer> v : votes.values()) v.remove(owner);
    }

    // ----------------------------------------------------------------- best pictures

    /** Best picture among the newest n images: highest rating, then most likes. */
    JsonObject best(int newest) {
        List<Image> sorted = new ArrayList<>(images);
        sorted.sort(Comparator.comparingInt((Image i) -> i.order).reversed());
        List<Image> pool = sorted.subList(0, Math.min(newest, sorted.size()));
        Image best = null;
        for (Image image : pool) {
            if (best == null || top(image) > top(best) || (top(image) == top(best) && image.like > best.like)) {
                best = image;
            }
        }
        JsonObject img = new JsonObject();
        img.addProperty("id", best.sid);
        img.addProperty("likes", best.like);
        img.addProperty("vote", voteCount(best));
        img.addProperty("top", top(best));
        JsonObject res = new JsonObject();
        res.add("id", img);
        return res;
    }

    /** Size the full download is rendered at, from res ("max", a width or WxH) or wd / hd. */
    int[] downloadSize(Image image, JsonObject params) {
        String res = str(params, "res");
        if (res != null && !res.isEmpty() && !"max".equalsIgnoreCase(res)) {
            String[] parts = res.toLowerCase(Locale.ROOT).split("x");
            try {
                if (parts.length == 2) {
                    return Images.clamp(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
                }
                int width = Integer.parseInt(parts[0].trim());
                return Images.clamp(width, Math.round((float) width * image.height / image.width));
            } catch (NumberFormatException ignored) {
            }
        }
        if (res == null || res.isEmpty()) {
            int wd = integer(params, "wd", 0);
            int hd = integer(params, "hd", 0);
            if (wd > 0 && hd > 0) return Images.clamp(wd, hd);
        }
        return Images.clamp(image.width, image.height);
    }
}

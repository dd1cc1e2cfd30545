/*
 * Stand-in for the e-book store's server (shop.example and recommend.shop.example): a small
 * working replacement of its JSON API, of the book and font downloads, and of the cloud store
 * of shelves, bookmarks and markers, served over HTTPS on this machine.
 *
 * - The store's host names stay as the code writes them; the JVM is pointed at this server by
 *   -Djdk.net.hosts.file (tools/store-cert.sh writes it) and trusts its certificate through
 *   -Djavax.net.ssl.trustStore; both are set in pom.xml's surefire configuration.
 * - The catalogue and the accounts come from stubs/storeserver/store-data.json (system property
 *   storeserver.data); state (cloud data, recently read) is kept in memory. An account's "cloud"
 *   entries in the file (key → {value, rev_no, last_update_date, device_id}) are its cloud data
 *   as the server starts: what another device of the account has stored.
 * - Command names are read from the app's own settings bundle, so the paths are the app's.
 * - Envelope: {"data":{"result_cd":"0","message":"...","result":{...}}}.
 * - Every request is answered for the account whose key it carries: the app puts the account's
 *   key (encrypted with the app's API key, with the time) into its User-Agent. A request without
 *   a key is a guest's; a key that is no account's (wrong or expired) is answered 30000.
 * - The search answers the titles of the category or tag asked; the coupon request answers the
 *   offer that the data file gives for the title and volume.
 * - Purchases are checked: the full book is served only to the buyer, samples to everyone, and a
 *   volume that the data marks "free" to whoever asks for it as a free read (promo_flg=1).
 */
package storeserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StoreServer {

    /** Wrong user id or password. */
    public static final String CODE_LOGIN_FAILED = "10001";
    /** The account password given to reconfirm the user is wrong (LockScreenController). */
    public static final String CODE_WRONG_PASSWORD = "10104";
    /** The cover picture served for every catalogue image (a 2x3 PNG), unchanged since the server started. */
    private static final byte[] COVER = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAIAAAA2iEnWAAAAEElEQVR4nGMwSDgARAwoFABPZQfhH7SZFQAAAABJRU5ErkJggg==");
    private static final Date COVER_DATE = new Date((System.currentTimeMillis() / 1000L - 60L) * 1000L);
    /** The request needs a logged-in account. */
    public static final String CODE_NEED_LOGIN = "30000";
    /** getCloud: nothing stored under the key. */
    public static final String CODE_NO_CLOUD_DATA = "30001";
    /** Unknown command. */
    public static final String CODE_UNKNOWN = "99999";

    private static StoreServer instance;

    private final HttpsServer server;
    /** Set when another class loader of this JVM (another Robolectric sandbox) runs the server. */
    private final boolean remote;
    private final JsonObject data;
    private final ResourceBundle settings = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /** user id → cloud key → {value, rev_no, last_update_date, device_id} */
    private final Map<String, Map<String, JsonObject>> cloud = new HashMap<>();
    /** user id → recently read title_vol list */
    private final Map<String, List<String>> recentlyRead = new HashMap<>();
    /** contents id → file bytes */
    private final Map<String, byte[]> contents = new HashMap<>();
    /** font name → zip bytes */
    private final Map<String, byte[]> fonts = new HashMap<>();
    /** The account whose key the request being answered carries (null for a guest). */
    private final ThreadLocal<JsonObject> requestAccount = new ThreadLocal<>();
    private final List<String> requestLog = new ArrayList<>();

    private StoreServer(JsonObject data) throws IOException {
        this.data = data;
        this.server = null;
        this.remote = true;
        buildFiles();
    }

    private StoreServer(JsonObject data, InetAddress address, int port) throws Exception {
        this.data = data;
        this.remote = false;
        buildFiles();
        seedCloud();
        server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the server once per JVM (on the address that shop.example resolves to). */
    public static synchronized StoreServer start() {
        if (instance == null) {
            try {
                String path = System.getProperty("storeserver.data", "stubs/storeserver/store-data.json");
                JsonObject data;
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
                    data = JsonParser.parseReader(reader).getAsJsonObject();
                }
                InetAddress address = InetAddress.getByName("shop.example");
                int port = Integer.getInteger("storeserver.port", 443);
                try {
                    instance = new StoreServer(data, address, port);
                } catch (java.net.BindException e) {
                    // Already serving from another class loader of this JVM: use that one.
                    instance = new StoreServer(data);
                }
            } catch (Exception e) {
                throw new IllegalStateException("store stand-in could not start", e);
            }
        }
        return instance;
    }

    /** Forgets logins, cloud data and recently read lists (between tests). */
    public synchronized void reset() {
        if (remote) {
            control("reset");
            return;
        }
        cloud.clear();
        seedCloud();
        recentlyRead.clear();
        synchronized (requestLog) {
            requestLog.clear();
        }
    }

    /** Commands served since the last reset, in order (for checks). */
    public List<String> requests() {
        if (remote) {
            List<String> list = new ArrayList<>();
            for (String line : control("requests").split("\n")) {
                if (!line.isEmpty()) {
                    list.add(line);
                }
            }
            return list;
        }
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    public byte[] contentBytes(String contentsId) {
        return contents.get(contentsId);
    }

    public byte[] fontBytes(String name) {
        return fonts.get(name);
    }

    /** Calls the running server's control path (when it belongs to another class loader). */
    private static String control(String what) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL("https", "shop.example", 443, "/__storeserver/" + what).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("store stand-in not reachable", e);
        }
    }

    private SSLContext sslContext() throws Exception {
        String path = System.getProperty("storeserver.keystore", "target/storeserver/keystore.p12");
        char[] password = System.getProperty("storeserver.keystorePassword", "storepass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ------------------------------------------------------------------ files

    private void buildFiles() throws IOException {
        for (JsonElement t : data.getAsJsonArray("titles")) {
            JsonObject title = t.getAsJsonObject();
            for (JsonElement v : title.getAsJsonArray("volumes")) {
                JsonObject vol = v.getAsJsonObject();
                int size = vol.get("size").getAsInt();
                contents.put(vol.get("contents_id").getAsString(), epub(title, vol, size));
                contents.put(vol.get("sample_contents_id").getAsString(), epub(title, vol, size / 4));
            }
        }
        for (JsonElement f : data.getAsJsonArray("fonts")) {
            JsonObject font = f.getAsJsonObject();
            String name = font.get("name").getAsString();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                // "files": the font files the zip holds, under the names TukushiFonts checks
                if (font.has("files")) {
                    for (JsonElement file : font.getAsJsonArray("files")) {
                        zip.putNextEntry(new ZipEntry(file.getAsString()));
                        zip.write(filler(file.getAsString(), font.get("size").getAsInt()));
                        zip.closeEntry();
                    }
                } else {
                    zip.putNextEntry(new ZipEntry(name + ".otf"));
                    zip.write(filler(name, font.get("size").getAsInt()));
                    zip.closeEntry();
                }
            }
            fonts.put(name, bytes.toByteArray());
        }
    }

    private static byte[] filler(String seed, int size) {
        byte[] out = new byte[Math.max(0, size)];
        long x = seed.hashCode() & 0xffffffffL;
        for (int i = 0; i < out.length; i++) {
            x = (x * 1103515245L + 12345L) & 0x7fffffffL;
            out[i] = (byte) (x >> 16);
        }
        return out;
    }

    /** A small valid EPUB (mimetype stored first), padded with an image-like binary entry. */
    private static byte[] epub(JsonObject title, JsonObject vol, int size) throws IOException {
        String name = vol.get("title_vol_name").getAsString();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry m = new ZipEntry("mimetype");
            m.setMethod(ZipEntry.STORED);
            m.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            m.setCrc(crc.getValue());
            zip.putNextEntry(m);
            zip.write(mimetype);
            zip.closeEntry();
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                    + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" "
                    + "unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">"
                    + vol.get("contents_id").getAsString() + "</dc:identifier><dc:title>" + name + "</dc:title><dc:creator>"
                    + title.get("author_name").getAsString() + "</dc:creator><dc:language>ja</dc:language></metadata>"
                    + "<manifest><item id=\"p1\" href=\"page1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"p1\"/></spine></package>");
            put(zip, "OEBPS/page1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                    + name + "</title></head><body><p>" + name + "</p></body></html>");
            ZipEntry pad = new ZipEntry("OEBPS/cover.bin");
            pad.setMethod(ZipEntry.STORED);
            byte[] padding = filler(name, Math.max(0, size - 1024));
            pad.setSize(padding.length);
            CRC32 padCrc = new CRC32();
            padCrc.update(padding);
            pad.setCrc(padCrc.getValue());
            zip.putNextEntry(pad);
            zip.write(padding);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    // ------------------------------------------------------------------ dispatch

    private String cmd(String key) {
        return settings.getString(key).trim();
    }

    private static String prefixed(String prefix, String cmd) {
        return "/" + prefix + (prefix.endsWith("/") || cmd.startsWith("/") ? "" : "/") + cmd;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/__storeserver/")) {
                String body = "";
                if (path.endsWith("/reset")) {
                    reset();
                } else if (path.endsWith("/requests")) {
                    body = String.join("\n", requests());
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                if (bytes.length > 0) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
                return;
            }
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            String authKey = keyOf(exchange.getRequestHeaders().getFirst("User-Agent"));
            requestAccount.set(authKey.isEmpty() ? null : accountByKey(authKey));
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parseQuery(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String download = prefixed(cmd("downloadTypeUrl"), cmd("downloadcontentsUrl"));
            if (path.startsWith(download)) {
                log("download");
                serveContent(exchange, params);
                return;
            }
            String fontPath = "/" + cmd("fontResURL");
            if (path.startsWith(fontPath) && path.endsWith(".zip")) {
                log("font");
                String name = path.substring(fontPath.length(), path.length() - 4);
                serveBytes(exchange, fonts.get(name), "application/zip");
                return;
            }
            if (path.startsWith("/images/") && path.endsWith(".jpg")) {
                // the catalogue's cover images (imageUrl), one small picture for every volume
                log("image");
                exchange.getResponseHeaders().set("Last-Modified", httpDate(COVER_DATE));
                String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                if (since != null && !COVER_DATE.after(parseHttpDate(since))) {
                    exchange.sendResponseHeaders(304, -1);
                    return;
                }
                serveBytes(exchange, COVER, "image/png");
                return;
            }
            String key = commandFor(path);
            log(key == null ? path : key);
            // a key that is no account's (wrong or expired): only a new login is answered
            JsonElement answer = !authKey.isEmpty() && account() == null && !"loginURL".equals(key)
                    ? needLogin() : answer(key, params);
            byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.getResponseHeaders().set("Date", httpDate(new Date()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            requestAccount.remove();
            exchange.close();
        }
    }

    private JsonObject account() {
        return requestAccount.get();
    }

    /**
     * The account key a request carries: the app's User-Agent starts with userAgentPrefix and the
     * key and time ("key|seconds"), Base64 of the AES encryption (APIAESKey) of their Base64
     * (WebViewSettings.getUserAgent, CryptoUtils.encryptApiParam). "" when it carries none; a
     * token that can't be read yields a key that is no account's.
     */
    private String keyOf(String userAgent) {
        String prefix = cmd("userAgentPrefix");
        if (userAgent == null || !userAgent.startsWith(prefix)) {
            return "";
        }
        int end = userAgent.indexOf("; ", prefix.length());
        String token = userAgent.substring(prefix.length(), end < 0 ? userAgent.length() : end).trim();
        if (token.isEmpty()) {
            return "";
        }
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(cmd("APIAESKey").getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] plain = cipher.doFinal(java.util.Base64.getDecoder().decode(token));
            String text = new String(java.util.Base64.getDecoder().decode(plain), StandardCharsets.UTF_8);
            int bar = text.lastIndexOf('|');
            return bar < 0 ? text : text.substring(0, bar);
        } catch (Exception e) {
            return "?" + token;
        }
    }

    private JsonObject accountByKey(String authKey) {
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            if (a.getAsJsonObject().get("auth_key").getAsString().equals(authKey)) {
                return a.getAsJsonObject();
            }
        }
        return null;
    }

    private void log(String what) {
        synchronized (requestLog) {
            requestLog.add(what);
        }
    }

    private static final String[] COMMANDS = {"loginURL", "memberCheckCmd", "versionInquiryCmd", "historyCmd", "titlevolumeURL",
            "productDetailCmd", "getCloudUrl", "setCloudUrl", "licenseTokenCmd", "notificationCmd", "connectTerminalCmd",
            "userPropertyCmd", "checkPurchaseCmd", "reconfirmUserCmd", "domainListURL", "updateRecentlyReadUrl",
            "deleteRecentlyReadUrl", "downloadCompleteRecCmd", "downloadCompleteRec2Cmd", "disposablesCmd", "tagLinksCmd",
            "noChargePrimeCmd", "newtitleCmd", "recommendTitleURL", "recommendHistoryURL", "kinesisLogCmd",
            "assocPushDevice", "disAssocPushDevice", "storeSearchCmd", "nthProductCmd", "loguploadUrl", "CouponRequestURL"};

    private String commandFor(String path) {
        for (String key : COMMANDS) {
            String value;
            try {
                value = cmd(key);
            } catch (RuntimeException e) {
                continue;
            }
            if (path.endsWith("/" + value) || path.equals(value)) {
                return key;
            }
        }
        return null;
    }

    private JsonElement answer(String key, Map<String, String> p) {
        if (key == null) {
            return envelope(CODE_UNKNOWN, "unknown command", null);
        }
        switch (key) {
            case "loginURL":
                return login(p);
            case "reconfirmUserCmd":
                return reconfirm(p);
            case "memberCheckCmd":
                return memberCheck();
            case "versionInquiryCmd":
                return versionInquiry();
            case "historyCmd":
                return history(p);
            case "titlevolumeURL":
                return titleVolumes(p);
            case "productDetailCmd":
                return productDetail(p);
            case "getCloudUrl":
                return getCloud(p);
            case "setCloudUrl":
                return setCloud(p);
            case "licenseTokenCmd":
                return account() == null ? needLogin()
                        : ok(object("token", "LT-" + account().get("auth_key").getAsString() + "-" + p.getOrDefault("action_token_type", "0")));
            case "notificationCmd": {
                JsonObject result = new JsonObject();
                result.add("notifications", data.get("notifications"));
                return ok(result);
            }
            case "connectTerminalCmd":
            case "assocPushDevice":
            case "disAssocPushDevice":
            case "loguploadUrl":
                return account() == null && !"loguploadUrl".equals(key) ? needLogin() : ok(null);
            case "kinesisLogCmd": {
                JsonObject r = new JsonObject();
                r.addProperty("success", "true");
                return r;
            }
            case "userPropertyCmd":
                return userProperty();
            case "checkPurchaseCmd":
                return checkPurchase();
            case "domainListURL":
                return ok(data.get("domains"));
            case "updateRecentlyReadUrl":
                return updateRecentlyRead(p);
            case "deleteRecentlyReadUrl":
                if (account() != null) {
                    recentlyRead.remove(account().get("user_id").getAsString());
                }
                return ok(null);
            case "downloadCompleteRecCmd":
            case "downloadCompleteRec2Cmd":
                return downloadComplete(p);
            case "disposablesCmd": {
                JsonObject r = new JsonObject();
                r.add("list", new JsonArray());
                return ok(r);
            }
            case "tagLinksCmd":
                return ok(data.get("tag_links"));
            case "noChargePrimeCmd":
                return ok(new JsonArray());
            case "newtitleCmd":
                return newTitles();
            case "storeSearchCmd":
                return storeSearch(p);
            case "CouponRequestURL":
                return coupon(p);
            case "recommendTitleURL":
            case "recommendHistoryURL": {
                JsonObject r = new JsonObject();
                JsonArray list = new JsonArray();
                for (JsonElement t : data.getAsJsonArray("titles")) {
                    JsonObject title = t.getAsJsonObject();
                    list.add(volumeFields(title, title.getAsJsonArray("volumes").get(0).getAsJsonObject()));
                }
                r.add("list", list);
                return ok(r);
            }
            case "nthProductCmd":
                return ok(null);
            default:
                return envelope(CODE_UNKNOWN, "unknown command", null);
        }
    }

    // ------------------------------------------------------------------ commands

    private JsonObject login(Map<String, String> p) {
        String userId = p.get("user_id");
        String password = p.get("pswd");
        String token = p.get("one_time_token");
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            boolean byPassword = password != null && account.get("user_id").getAsString().equals(userId)
                    && account.get("password").getAsString().equals(password);
            boolean byToken = token != null && account.get("one_time_token").getAsString().equals(token);
            if (byPassword || byToken) {
                JsonObject result = new JsonObject();
                result.addProperty("auth_key", account.get("auth_key").getAsString());
                result.addProperty("user_id", account.get("user_id").getAsString());
                return ok(result);
            }
        }
        return envelope(CODE_LOGIN_FAILED, "The user ID or password is incorrect.", null);
    }

    private JsonObject reconfirm(Map<String, String> p) {
        JsonObject account = account();
        if (account == null) {
            return needLogin();
        }
        if (!account.get("password").getAsString().equals(p.get("pswd"))) {
            return envelope(CODE_WRONG_PASSWORD, "The password is incorrect.", null);
        }
        return ok(null);
    }

    private JsonObject memberCheck() {
        JsonObject result = new JsonObject();
        if (account() == null) {
            result.addProperty("is_member", "0");
        } else {
            result.addProperty("is_member", "1");
            result.addProperty("user_id", account().get("user_id").getAsString());
            result.addProperty("nickname", account().get("nickname").getAsString());
            result.addProperty("mail_addr", account().get("user_id").getAsString());
        }
        return ok(result);
    }

    private JsonObject versionInquiry() {
        JsonObject result = new JsonObject();
        result.add("notification", new JsonArray());
        result.add("version", data.get("version"));
        JsonObject terminal = new JsonObject();
        terminal.addProperty("use_terminal", "1");
        result.add("use_terminal_info", terminal);
        return ok(result);
    }

    private JsonObject userProperty() {
        JsonObject result = new JsonObject();
        JsonObject property = new JsonObject();
        property.addProperty("user_segment", account() == null ? "guest" : "member");
        property.addProperty("user_rfm_label", "new");
        property.addProperty("line_link", "0");
        result.add("user_property", property);
        result.addProperty("my_books_count", String.valueOf(account() == null ? 0
                : account().getAsJsonArray("purchases").size()));
        result.addProperty("next_challenge", "");
        return ok(result);
    }

    private JsonObject checkPurchase() {
        JsonObject result = new JsonObject();
        result.addProperty("has_purchased", account() != null && account().getAsJsonArray("purchases").size() > 0 ? "1" : "0");
        result.addProperty("content", "");
        return ok(result);
    }

    private JsonObject newTitles() {
        JsonObject result = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonElement t : data.getAsJsonArray("titles")) {
            JsonObject title = t.getAsJsonObject();
            JsonArray vols = title.getAsJsonArray("volumes");
            JsonObject last = vols.get(vols.size() - 1).getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("title_id", title.get("title_id").getAsString());
            item.addProperty("last_vol_no", last.get("vol_no").getAsString());
            item.addProperty("dt_open", "2024-01-01 00:00:00");
            item.addProperty("image_url", imageUrl(title, last));
            list.add(item);
        }
        result.add("list", list);
        return ok(result);
    }

    /**
     * The search (StoreApiClient.getFreeReadingBooks): the titles whose "categories" hold the
     * category_id asked, or whose "tags" hold the tag_id asked, each as its first volume; the
     * result is the list itself.
     */
    private JsonObject storeSearch(Map<String, String> p) {
        String field = p.containsKey("tag_id") ? "tags" : "categories";
        String keyword = p.containsKey("tag_id") ? p.get("tag_id") : p.getOrDefault("category_id", "");
        JsonArray list = new JsonArray();
        for (JsonElement t : data.getAsJsonArray("titles")) {
            JsonObject title = t.getAsJsonObject();
            if (title.has(field) && title.getAsJsonArray(field).contains(new com.google.gson.JsonPrimitive(keyword))) {
                list.add(volumeFields(title, title.getAsJsonArray("volumes").get(0).getAsJsonObject()));
            }
        }
        return ok(list);
    }

    /** The coupon request (StoreApiClient.checkCoupon): the data file's offer for the title and volume. */
    private JsonObject coupon(Map<String, String> p) {
        // "available" "0" tells the app that coupons have ended for good; a volume without an offer
        // is answered as available with no offer
        JsonObject result = object("available", "1");
        for (JsonElement c : data.getAsJsonArray("coupons")) {
            JsonObject coupon = c.getAsJsonObject();
            if (coupon.get("title_id").getAsString().equals(p.get("title_id"))
                    && sameVolume(coupon.get("vol_no").getAsString(), String.valueOf(p.get("vol_no")))) {
                result.add("offer", coupon.get("offer"));
                break;
            }
        }
        return ok(result);
    }

    private JsonObject purchase(String titleId, String volNo) {
        if (account() == null) {
            return null;
        }
        for (JsonElement e : account().getAsJsonArray("purchases")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("title_id").getAsString().equals(titleId) && sameVolume(p.get("vol_no").getAsString(), volNo)) {
                return p;
            }
        }
        return null;
    }

    private static boolean sameVolume(String a, String b) {
        try {
            return Integer.parseInt(a.trim()) == Integer.parseInt(b.trim());
        } catch (RuntimeException e) {
            return a.equals(b);
        }
    }

    private JsonObject title(String titleId) {
        for (JsonElement t : data.getAsJsonArray("titles")) {
            if (t.getAsJsonObject().get("title_id").getAsString().equals(titleId)) {
                return t.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject volume(JsonObject title, String volNo) {
        for (JsonElement v : title.getAsJsonArray("volumes")) {
            if (sameVolume(v.getAsJsonObject().get("vol_no").getAsString(), volNo)) {
                return v.getAsJsonObject();
            }
        }
        return null;
    }

    private static String imageUrl(JsonObject title, JsonObject vol) {
        return "https://shop.example/images/" + title.get("title_id").getAsString() + "_" + vol.get("vol_no").getAsString() + ".jpg";
    }

    /** Every title field the app reads, as strings. */
    private JsonObject volumeFields(JsonObject title, JsonObject vol) {
        JsonObject o = new JsonObject();
        String format = title.get("format_type").getAsString();
        o.addProperty("title_id", title.get("title_id").getAsString());
        o.addProperty("vol_no", vol.get("vol_no").getAsString());
        o.addProperty("disp_order", String.valueOf(Integer.parseInt(vol.get("vol_no").getAsString())));
        o.addProperty("title_name", title.get("title_name").getAsString());
        o.addProperty("title_kana", title.get("title_kana").getAsString());
        o.addProperty("title_vol_name", vol.get("title_vol_name").getAsString());
        o.addProperty("vol_name", vol.get("vol_no").getAsString());
        o.addProperty("author_name", title.get("author_name").getAsString());
        o.addProperty("author_name_kana", title.get("author_name_kana").getAsString());
        o.addProperty("publisher_name", title.get("publisher_name").getAsString());
        o.addProperty("genre_name", title.get("genre_name").getAsString());
        o.addProperty("sub_genre_name", "");
        o.addProperty("image_url", imageUrl(title, vol));
        o.addProperty("dt_open", "2024-01-01 00:00:00");
        o.addProperty("dt_close", "");
        o.addProperty("read_expiration", "");
        o.addProperty("publish_type", "1");
        o.addProperty("publish_type_id", "1");
        o.addProperty("supported", "1");
        o.addProperty("page_num", "10");
        o.addProperty("restrict_num", "");
        o.addProperty("last_modified", "2024-01-01 00:00:00");
        o.addProperty("has_sample", "1");
        o.addProperty("has_series", String.valueOf(title.getAsJsonArray("volumes").size() > 1 ? 1 : 0));
        o.addProperty("related_pay_title_id", "");
        o.addProperty("contents_id", vol.get("contents_id").getAsString());
        o.addProperty("current_file_size", String.valueOf(contents.get(vol.get("contents_id").getAsString()).length));
        o.addProperty("current_file_format_type", format);
        o.addProperty("current_file_last_modified", "20240101000000");
        o.addProperty("sample_contents_id", vol.get("sample_contents_id").getAsString());
        o.addProperty("current_sample_file_size", String.valueOf(contents.get(vol.get("sample_contents_id").getAsString()).length));
        o.addProperty("current_sample_file_format_type", format);
        o.addProperty("current_sample_file_last_modified", "20240101000000");
        o.addProperty("price", vol.get("price").getAsString());
        o.addProperty("review_value", "4.0");
        o.addProperty("abst", "");
        o.addProperty("number_books", String.valueOf(title.getAsJsonArray("volumes").size()));
        o.addProperty("subscription", "0");
        o.addProperty("promo_flg", "0");
        o.addProperty("min_vol_no", "1");
        o.addProperty("max_vol_no", String.valueOf(title.getAsJsonArray("volumes").size()));
        JsonObject bought = purchase(title.get("title_id").getAsString(), vol.get("vol_no").getAsString());
        o.addProperty("is_purchase", bought != null ? "1" : "0");
        o.addProperty("is_purchasable", bought != null ? "0" : "1");
        o.addProperty("purchase_date", bought != null ? bought.get("purchase_date").getAsString() : "");
        return o;
    }

    private JsonObject history(Map<String, String> p) {
        String from = p.get("date_from");
        int pageNo = Math.max(1, parse(p.get("page_no"), 1));
        int pageSize = Math.max(1, parse(p.get("page_size"), 100));
        List<JsonObject> all = new ArrayList<>();
        int n = 0;
        // a guest (a request without a key) has bought nothing
        for (JsonElement e : account() == null ? new JsonArray() : account().getAsJsonArray("purchases")) {
            JsonObject bought = e.getAsJsonObject();
            n++;
            String date = bought.get("purchase_date").getAsString();
            if (from != null && date.substring(0, 10).replace("-", "").compareTo(from.replace("-", "").replace("/", "")) < 0) {
                continue;
            }
            JsonObject title = title(bought.get("title_id").getAsString());
            JsonObject vol = volume(title, bought.get("vol_no").getAsString());
            JsonObject item = volumeFields(title, vol);
            item.addProperty("purchase_info_id", "P" + n);
            item.addProperty("order_group", bought.has("order_group") ? bought.get("order_group").getAsString() : "");
            all.add(item);
        }
        JsonArray list = new JsonArray();
        for (int i = (pageNo - 1) * pageSize; i < all.size() && i < pageNo * pageSize; i++) {
            list.add(all.get(i));
        }
        JsonObject result = new JsonObject();
        result.addProperty("history_count", String.valueOf(all.size()));
        result.add("list", list);
        return ok(result);
    }

    private JsonObject titleVolumes(Map<String, String> p) {
        JsonObject title = title(p.get("title_id"));
        if (title == null) {
            return envelope("20001", "No such title.", null);
        }
        int from = parse(p.get("vol_no_from"), 1);
        JsonArray list = new JsonArray();
        for (JsonElement v : title.getAsJsonArray("volumes")) {
            JsonObject vol = v.getAsJsonObject();
            if (Integer.parseInt(vol.get("vol_no").getAsString()) >= from) {
                list.add(volumeFields(title, vol));
            }
        }
        JsonObject result = new JsonObject();
        result.add("list", list);
        return ok(result);
    }

    private JsonObject productDetail(Map<String, String> p) {
        JsonObject title = title(p.get("title_id"));
        JsonObject vol = title == null ? null : volume(title, p.getOrDefault("vol_no", "1"));
        if (vol == null) {
            return envelope("20001", "No such title.", null);
        }
        return ok(volumeFields(title, vol));
    }

    /** The cloud data that the data file gives each account. */
    private void seedCloud() {
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            JsonObject seed = account.getAsJsonObject().getAsJsonObject("cloud");
            for (String key : seed == null ? java.util.Collections.<String>emptySet() : seed.keySet()) {
                cloudOf(account.getAsJsonObject()).put(key, seed.getAsJsonObject(key).deepCopy());
            }
        }
    }

    private Map<String, JsonObject> cloudOf(JsonObject account) {
        return cloud.computeIfAbsent(account.get("user_id").getAsString(), k -> new LinkedHashMap<>());
    }

    private synchronized JsonObject getCloud(Map<String, String> p) {
        // a guest (a request without a key) has no cloud data
        JsonObject entry = account() == null ? null : cloudOf(account()).get(p.get("key"));
        if (entry == null) {
            return envelope(CODE_NO_CLOUD_DATA, "No data.", null);
        }
        JsonObject result = entry.deepCopy();
        if ("1".equals(p.get("revonly_flg"))) {
            result.addProperty("value", "");
        } else if (!p.get("key").contains("markermemo")) {
            // The app unescapes entities in the whole response before reading it, except for
            // marker memos, so the value's own entities go out escaped once more.
            result.addProperty("value", result.get("value").getAsString().replace("&", "&amp;"));
        }
        return ok(result);
    }

    private synchronized JsonObject setCloud(Map<String, String> p) {
        JsonObject account = account();
        if (account == null) {
            return needLogin();
        }
        String key = p.get("key");
        if (key == null || key.isEmpty()) {
            return envelope("20002", "No key.", null);
        }
        Map<String, JsonObject> map = cloudOf(account);
        JsonObject old = map.get(key);
        int rev = old == null ? 1 : old.get("rev_no").getAsInt() + 1;
        JsonObject entry = new JsonObject();
        entry.addProperty("value", p.getOrDefault("value", ""));
        entry.addProperty("rev_no", String.valueOf(rev));
        entry.addProperty("last_update_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        entry.addProperty("device_id", p.getOrDefault(settings.getString("udidName").trim(), ""));
        map.put(key, entry);
        JsonObject result = new JsonObject();
        result.addProperty("rev_no", String.valueOf(rev));
        result.addProperty("last_update_date", entry.get("last_update_date").getAsString());
        return ok(result);
    }

    private synchronized JsonObject updateRecentlyRead(Map<String, String> p) {
        JsonObject account = account();
        if (account == null) {
            return needLogin();
        }
        List<String> list = recentlyRead.computeIfAbsent(account.get("user_id").getAsString(), k -> new ArrayList<>());
        String titleVol = p.get("title_vol");
        if (titleVol != null && !titleVol.isEmpty()) {
            for (String item : titleVol.split(",")) {
                list.remove(item);
                list.add(0, item);
            }
        }
        JsonArray recent = new JsonArray();
        for (String item : list) {
            recent.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("recent_read", recent);
        return ok(result);
    }

    private JsonObject downloadComplete(Map<String, String> p) {
        JsonObject account = account();
        JsonObject result = new JsonObject();
        result.addProperty("is_successed", account != null ? "1" : "0");
        result.addProperty("log_sequence", "1");
        result.addProperty("user_id", account != null ? account.get("user_id").getAsString() : "");
        result.addProperty("error_code", "");
        result.addProperty("error_message", "");
        return ok(result);
    }

    // ------------------------------------------------------------------ downloads

    private void serveContent(HttpExchange exchange, Map<String, String> p) throws IOException {
        JsonObject title = title(p.get("title_id"));
        JsonObject vol = title == null || p.get("vol_no") == null ? null : volume(title, p.get("vol_no"));
        if (vol == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        boolean sample = "1".equals(p.get("sample_flg"));
        // a volume that the data marks free is served to whoever asks for it as a free read
        boolean free = "1".equals(p.get("promo_flg")) && vol.has("free") && vol.get("free").getAsBoolean();
        if (!sample && !free && purchase(title.get("title_id").getAsString(), vol.get("vol_no").getAsString()) == null) {
            // 購入していない本編は配信しない
            exchange.sendResponseHeaders(403, -1);
            return;
        }
        String id = vol.get(sample ? "sample_contents_id" : "contents_id").getAsString();
        serveBytes(exchange, contents.get(id), "application/epub+zip");
    }

    /** 200 with the whole file, 206 for "Range: bytes=N-[M]", 416 past the end. */
    private void serveBytes(HttpExchange exchange, byte[] bytes, String type) throws IOException {
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(bytes)) + "\"");
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        int end = bytes.length - 1;
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            start = parse(parts[0], 0);
            if (parts.length > 1 && !parts[1].isEmpty()) {
                end = Math.min(end, parse(parts[1], end));
            }
            if (start >= bytes.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        }
        int length = end - start + 1;
        exchange.sendResponseHeaders(status, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, start, length);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject envelope(String code, String message, JsonElement result) {
        JsonObject inner = new JsonObject();
        inner.addProperty("result_cd", code);
        inner.addProperty("message", message);
        if (result == null) {
            inner.addProperty("result", "");
        } else {
            inner.add("result", result);
        }
        JsonObject outer = new JsonObject();
        outer.add("data", inner);
        return outer;
    }

    private static JsonObject ok(JsonElement result) {
        return envelope("0", "", result);
    }

    private static JsonObject needLogin() {
        return envelope(CODE_NEED_LOGIN, "Please log in again.", null);
    }

    private static JsonObject object(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static int parse(String value, int def) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                map.put(k, v);
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** An If-Modified-Since date; one that can't be read counts as long ago. */
    private static Date parseHttpDate(String text) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(text);
        } catch (java.text.ParseException e) {
            return new Date(0L);
        }
    }

    private static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}

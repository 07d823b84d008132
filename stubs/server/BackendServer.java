/*
 * STAND-IN for the backend of the Bugtags SDK, which cannot be had here. It is not the maker's
 * server; it does, on this machine and on the JDK alone, the work that the SDK's requests ask for,
 * answering each request from its own fields and the data folder, with no canned answers:
 *
 *  - every /api/ request is tied to an app by its `sign` header, the 64-bit FNV-1a digest of the
 *    app key as 16 hex digits (as the native library stand-in computes it); none → ret 100301;
 *  - POST /api/stat/init records the device (STORE_DIR/devices.log) and answers the app's
 *    members, settings, the signed-in user and the remote config (`extra.rc`), the config being
 *    encrypted with the keystore stand-in's key type 1;
 *  - GET /api/members/, POST /api/passport/login (with a captcha after three failures, its PNG
 *    served at /captcha), POST /api/issues/ (stored in STORE_DIR/issues/<uuid>.json),
 *    POST /api/files/upload (stored in STORE_DIR/files/),
 *    and generated avatar images at /avatars/<name>[@..._<n>w_...jpg].
 *
 * Run: java stubs/server/BackendServer.java PORT DATA_DIR [STORE_DIR]   (PORT 0 picks a free one)
 * DATA_DIR holds apps.json and accounts.json (read on every request); STORE_DIR defaults to it.
 * Binds 127.0.0.1 only and prints one line per request: method, path, app, outcome.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.*;

public class BackendServer {
    static final String JSON_TYPE = "application/json; charset=utf-8";
    static final Pattern ISSUE_UUID = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,127}");
    static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    static final Pattern PART_NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    static final Pattern PART_FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    final Path dataDir;
    final Path storeDir;
    int port;
    final SecureRandom random = new SecureRandom();
    /** access token → email of the signed-in account; kept in memory only. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** email (lower case) → failed logins since the last success; guarded by login's lock. */
    final Map<String, Integer> failures = new LinkedHashMap<>();
    /** captcha stamp `_t` → code; the oldest are forgotten past 1000. */
    final Map<String, String> captchas = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 1000;
        }
    });

    /** One request as read: what the handlers need, and what the log line shows. */
    static final class Req {
        HttpExchange ex;
        String method, path, host, appKey = "-";
        byte[] body;
        Map<String, String> form;

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }
    }

    record Reply(int status, String type, byte[] body, String outcome) {
    }

    BackendServer(Path dataDir, Path storeDir) {
        this.dataDir = dataDir;
        this.storeDir = storeDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/server/BackendServer.java PORT DATA_DIR [STORE_DIR]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        Path data = Paths.get(args[1]);
        BackendServer backend = new BackendServer(data, args.length > 2 ? Paths.get(args[2]) : data);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        backend.port = server.getAddress().getPort();
        System.out.println("backend stand-in listening on http://127.0.0.1:" + backend.port);
    }

    void handle(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.ex = ex;
        q.method = ex.getRequestMethod();
        q.path = ex.getRequestURI().getRawPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        q.host = host == null || host.isEmpty() ? "127.0.0.1:" + port : host;
        Reply r;
        try {
            q.body = ex.getRequestBody().readAllBytes();
            r = route(q);
        } catch (Exception e) {
            r = new Reply(500, "text/plain; charset=utf-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8),
                    "500 " + e);
        }
        System.out.println(q.method + " " + q.path + " app=" + q.appKey + " -> " + r.outcome());
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    Reply route(Req q) throws IOException {
        String p = q.path;
        boolean get = q.method.equals("GET"), post = q.method.equals("POST");
        if (p.startsWith("/api/")) {
            String api = p.substring(4).replaceAll("/+$", "");
            if (!(post && Set.of("/stat/init", "/passport/login", "/issues", "/files/upload").contains(api)
                    || get && api.equals("/members"))) return notFound();
            Map<String, Object> app = findApp(q.header("sign"));
            if (app == null) return api(100301, "app not found", obj(), "sign " + q.header("sign"));
            q.appKey = str(app.get("key"));
            if (!api.equals("/files/upload")) q.form = form(new String(q.body, StandardCharsets.UTF_8));
            switch (api) {
                case "/stat/init": return init(q, app);
                case "/members": return api(0, "ok", members(app, q.host), "");
                case "/passport/login": return login(q, app);
                case "/issues": return issue(q);
                default: return upload(q);
            }
        }
        if (get && p.equals("/captcha")) return captcha(q);
        if (get && p.startsWith("/avatars/")) return avatar(URLDecoder.decode(p.substring(9), StandardCharsets.UTF_8));
        return notFound();
    }

    // ---- API handlers ----

    Reply init(Req q, Map<String, Object> app) throws IOException {
        if (!(Json.parseOrNull(q.form.get("data")) instanceof Map<?, ?> d)) {
            return api(100002, "bad init data", obj(), "no data");
        }
        boolean testing = num(d.get("testing"), 0) == 1;
        long clientRc = num(d.get("rc"), -1);
        Map<String, Object> record = obj("time", Instant.now().toString(), "app", q.appKey,
                "uuid", q.header("uuid"), "sdk_version", q.header("sdk-version"), "os_type", q.header("os-type"),
                "lang", q.header("lang"), "testing", testing, "app_info", d.get("app"), "device", d.get("device"),
                "user_data", d.get("user_data"));
        synchronized (this) {
            Files.createDirectories(storeDir);
            Files.writeString(storeDir.resolve("devices.log"), Json.write(record) + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }

        Map<String, Object> data = obj("members", members(app, q.host),
                "settings", app.containsKey("settings") ? app.get("settings") : obj());
        String signedIn = tokens.get(q.header("access-token"));
        Map<String, Object> account = signedIn == null ? null : account(signedIn);
        if (account != null) data.put("user", user(account, q.host));
        Object rcDef = app.get(testing ? "test_rc" : "rc");
        Map<String, Object> rc;
        if (!(rcDef instanceof Map<?, ?> def) || !(def.get("config") instanceof Map)) {
            rc = obj("v", -1L);
        } else if (num(def.get("version"), -1) == clientRc) {
            rc = obj("v", 0L);
        } else {
            rc = obj("v", num(def.get("version"), -1), "d", keystore(1, Json.write(def.get("config"))));
        }
        data.put("extra", obj("rc", rc));
        return api(0, "ok", data, "device " + q.header("uuid") + (testing ? " testing" : "") + ", rc " + clientRc
                + " -> v " + rc.get("v") + (account != null ? ", user " + account.get("email") : ""));
    }

    /** Serialised with the lock so that failure counts and captchas stay consistent. */
    synchronized Reply login(Req q, Map<String, Object> app) throws IOException {
        String email = q.form.getOrDefault("email", "").trim();
        String password = q.form.getOrDefault("password", "");
        String captcha = q.form.getOrDefault("captcha", "").trim();
        String stamp = q.form.getOrDefault("_t", "");
        String who = email.toLowerCase(Locale.ROOT);
        Map<String, Object> captchaUrl = obj("url", "http://" + q.host + "/captcha");

        boolean captchaPassed = false;
        if (!captcha.isEmpty()) {
            String code = captchas.remove(stamp);
            if (code == null || !code.equalsIgnoreCase(captcha)) {
                return api(100007, "wrong captcha", captchaUrl, email + " captcha '" + captcha + "' refused");
            }
            captchaPassed = true;
        } else if (failures.getOrDefault(who, 0) >= 3) {
            return api(100007, "captcha needed", captchaUrl, email + " pending captcha");
        }

        Map<String, Object> account = account(email);
        if (account == null || !password.equals(account.get("password"))) {
            int n = failures.merge(who, 1, Integer::sum);
            String note = email + " failure " + n;
            if (n >= 3) {
                return api(100007, captchaPassed ? "wrong email or password" : "captcha needed", captchaUrl, note);
            }
            return api(100006, "wrong email or password", captchaUrl, note);
        }
        failures.remove(who);
        String token = randomHex(16);
        tokens.put(token, str(account.get("email")));
        return api(0, "ok", obj("access_token", token, "user", user(account, q.host),
                "members", members(app, q.host)), "signed in " + account.get("email"));
    }

    Reply issue(Req q) throws IOException {
        String text = q.form.get("issue");
        if (!(Json.parseOrNull(text) instanceof Map<?, ?> issue) || !(issue.get("uuid") instanceof String uuid)
                || !ISSUE_UUID.matcher(uuid).matches()) {
            return api(100505, "bad issue", obj(), "unreadable issue");
        }
        Path target = storeDir.resolve("issues").resolve(uuid + ".json");
        Files.createDirectories(target.getParent());
        try {
            Files.writeString(target, text, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (FileAlreadyExistsException e) {
            return api(100401, "repeat issue", obj(), "repeat " + uuid);
        }
        return api(0, "ok", obj("id", uuid), "stored issue " + uuid + " type " + issue.get("type"));
    }

    Reply upload(Req q) throws IOException {
        Matcher m = BOUNDARY.matcher(q.header("Content-Type"));
        if (!q.header("Content-Type").toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !m.find()) {
            return api(100002, "multipart/form-data expected", obj(), "not multipart");
        }
        List<Part> parts = multipart(q.body, m.group(1) != null ? m.group(1) : m.group(2));
        Part file = null;
        String type = "";
        for (Part part : parts) {
            if (part.name().equals("file") && part.filename() != null) {
                file = part;
            } else if (part.name().equals("type")) {
                type = new String(part.data(), StandardCharsets.UTF_8);
            }
        }
        if (file == null || file.data().length == 0) return api(100201, "file missing", obj(), "no file part");
        Matcher ext = Pattern.compile("\\.[A-Za-z0-9]{1,8}$").matcher(file.filename());
        String name = randomHex(8) + (ext.find() ? ext.group().toLowerCase(Locale.ROOT) : "");
        Path target = storeDir.resolve("files").resolve(name);
        Files.createDirectories(target.getParent());
        Files.write(target, file.data());
        return api(0, "ok", obj("key", "http://" + q.host + "/files/" + name),
                "stored " + type + " " + file.filename() + " (" + file.data().length + " bytes) as " + name);
    }

    // ---- plain GETs ----

    Reply captcha(Req q) throws IOException {
        Map<String, String> query = form(q.ex.getRequestURI().getRawQuery());
        String stamp = query.get("_t");
        if (stamp == null || stamp.isEmpty()) return notFound();
        int w = clamp(query.get("w"), 160, 40, 800), h = clamp(query.get("h"), 72, 20, 400);
        String code = captchas.computeIfAbsent(stamp, k -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4; i++) sb.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
            return sb.toString();
        });
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(image, new Color(0xF2F2F2), Math.max(10, Math.min(h * 2 / 3, w / 5)));
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(0xFFFFFF)).brighter());
            g.drawLine(random.nextInt(w), random.nextInt(h), random.nextInt(w), random.nextInt(h));
        }
        FontMetrics fm = g.getFontMetrics();
        int x = (w - fm.stringWidth(code)) / 2;
        for (char c : code.toCharArray()) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            g.drawString(String.valueOf(c), x, (h + fm.getAscent() - fm.getDescent()) / 2 + random.nextInt(5) - 2);
            x += fm.charWidth(c);
        }
        g.dispose();
        return image(image, "png", "captcha " + code + " for _t " + stamp + " " + w + "x" + h);
    }

    Reply avatar(String path) throws IOException {
        int at = path.indexOf('@');
        String name = at >= 0 ? path.substring(0, at) : path;
        if (!avatarNames().contains(name)) return notFound();
        Matcher m = Pattern.compile("_(\\d+)w").matcher(at >= 0 ? path.substring(at) : "");
        int size = m.find() ? clamp(m.group(1), 96, 8, 1024) : 96;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(image, Color.getHSBColor((name.hashCode() & 0xFFFF) / 65536f, 0.55f, 0.8f), size / 2);
        String initial = name.substring(0, 1).toUpperCase(Locale.ROOT);
        FontMetrics fm = g.getFontMetrics();
        g.setColor(Color.WHITE);
        g.drawString(initial, (size - fm.stringWidth(initial)) / 2, (size + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
        return image(image, "jpg", "avatar " + name + " " + size + "px");
    }

    // ---- data folder ----

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> readList(String file) throws IOException {
        return (List<Map<String, Object>>) Json.parse(Files.readString(dataDir.resolve(file)));
    }

    Map<String, Object> findApp(String sign) throws IOException {
        for (Map<String, Object> app : readList("apps.json")) {
            if (sign(str(app.get("key"))).equals(sign)) return app;
        }
        return null;
    }

    Map<String, Object> account(String email) throws IOException {
        for (Map<String, Object> account : readList("accounts.json")) {
            if (str(account.get("email")).equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    Set<String> avatarNames() throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (Map<String, Object> account : readList("accounts.json")) names.add(str(account.get("avatar")));
        for (Map<String, Object> app : readList("apps.json")) {
            for (Object m : (List<Object>) app.getOrDefault("members", List.of())) {
                names.add(str(((Map<String, Object>) m).get("avatar")));
            }
        }
        names.remove("");
        return names;
    }

    /** The app's members, each with a string id and an absolute avatar url; other fields as written. */
    @SuppressWarnings("unchecked")
    static List<Object> members(Map<String, Object> app, String host) {
        List<Object> out = new ArrayList<>();
        for (Object o : (List<Object>) app.getOrDefault("members", List.of())) {
            Map<String, Object> member = new LinkedHashMap<>((Map<String, Object>) o);
            member.put("id", str(member.get("id")));
            member.put("avatar", absolute(host, "/avatars/", str(member.get("avatar"))));
            out.add(member);
        }
        return out;
    }

    static Map<String, Object> user(Map<String, Object> account, String host) {
        return obj("nickname", str(account.get("nickname")), "email", str(account.get("email")),
                "avatar", absolute(host, "/avatars/", str(account.get("avatar"))),
                "my", absolute(host, "/", str(account.get("my"))));
    }

    /** "alice" → http://host/avatars/alice; "/my/alice" → http://host/my/alice; absolute urls stay. */
    static String absolute(String host, String dir, String value) {
        if (value.isEmpty() || value.startsWith("http://") || value.startsWith("https://")) return value;
        return "http://" + host + (value.startsWith("/") ? value : dir + value);
    }

    // ---- the native library stand-in's digest and keystore transform ----

    static String sign(String appKey) {
        long h = 0xcbf29ce484222325L;
        for (byte b : appKey.getBytes(StandardCharsets.UTF_8)) {
            h ^= b & 0xFF;
            h *= 0x100000001b3L;
        }
        return String.format("%016x", h);
    }

    static String keystore(int keyType, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(String.format("%02x", (b[i] ^ (0x5A + 31 * keyType + 7 * i)) & 0xFF));
        }
        return sb.toString();
    }

    // ---- helpers ----

    static Reply api(int ret, String msg, Object data, String note) {
        byte[] body = Json.write(obj("ret", (long) ret, "msg", msg, "data", data)).getBytes(StandardCharsets.UTF_8);
        return new Reply(200, JSON_TYPE, body, "ret " + ret + (ret != 0 ? " " + msg : "") + (note.isEmpty() ? "" : ", " + note));
    }

    static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8), "404");
    }

    /** Fills the image with the background and gets it ready for bold sans-serif text of that size. */
    static Graphics2D canvas(BufferedImage image, Color background, int fontSize) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(background);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fontSize));
        return g;
    }

    static Reply image(BufferedImage image, String format, String note) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        String type = format.equals("png") ? "image/png" : "image/jpeg";
        return new Reply(200, type, out.toByteArray(), "200 " + type + " " + note);
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static String str(Object o) {
        return o == null ? "" : o instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : o.toString();
    }

    static long num(Object o, long fallback) {
        return o instanceof Number n ? n.longValue() : fallback;
    }

    static int clamp(String value, int fallback, int min, int max) {
        return value == null || !value.matches("\\d{1,6}") ? fallback : Math.max(min, Math.min(max, Integer.parseInt(value)));
    }

    String randomHex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** application/x-www-form-urlencoded (also a raw query string), UTF-8. */
    static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    record Part(String name, String filename, byte[] data) {
    }

    /**
     * multipart/form-data: each part's headers, then its bytes up to CRLF "--boundary". Latin-1 maps
     * each byte to one char, so the body is searched as text and cut back to bytes.
     */
    static List<Part> multipart(byte[] bytes, String boundary) {
        String body = "\r\n" + new String(bytes, StandardCharsets.ISO_8859_1), delimiter = "\r\n--" + boundary;
        List<Part> parts = new ArrayList<>();
        int at = body.indexOf(delimiter);
        while (at >= 0 && !body.startsWith("--", at + delimiter.length())) {
            int head = at + delimiter.length() + 2;
            int headEnd = body.indexOf("\r\n\r\n", head);
            at = headEnd < 0 ? -1 : body.indexOf(delimiter, headEnd + 4);
            if (at < 0) break;
            String headers = new String(body.substring(head, headEnd).getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8);
            Matcher name = PART_NAME.matcher(headers), filename = PART_FILENAME.matcher(headers);
            parts.add(new Part(name.find() ? name.group(1) : "", filename.find() ? filename.group(1) : null,
                    body.substring(headEnd + 4, at).getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    /**
     * A small recursive-descent JSON reader (objects → LinkedHashMap, arrays → ArrayList, integers →
     * Long, other numbers → Double) and writer. The writer escapes every non-ASCII character (as
     * backslash-u and four hex digits), so written text is plain ASCII, whose bytes the native
     * keystore reads the same way.
     */
    static final class Json {
        private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.space();
            if (p.i != text.length()) throw p.error("trailing text");
            return value;
        }

        static Object parseOrNull(String text) {
            try {
                return text == null ? null : parse(text);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean take(char c) {
            space();
            if (i >= s.length() || s.charAt(i) != c) return false;
            i++;
            return true;
        }

        private void expect(char c) {
            if (!take(c)) throw error("expected '" + c + "'");
        }

        private Object value() {
            space();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (take('}')) return map;
                do {
                    space();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (take(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                if (take(']')) return list;
                do list.add(value()); while (take(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word.equals("true"));
                }
            }
            Matcher m = NUMBER.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw error("unexpected '" + c + "'");
            i = m.end();
            if (m.group(2) == null && m.group(3) == null && m.group().length() < 19) return Long.parseLong(m.group());
            return Double.parseDouble(m.group());
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw error("expected a string");
            StringBuilder sb = new StringBuilder();
            for (i++; ; ) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                } else if (i < s.length() && "\"\\/bfnrt".indexOf(s.charAt(i)) >= 0) {
                    sb.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(s.charAt(i++))));
                } else if (i + 5 <= s.length() && s.charAt(i) == 'u' && s.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 5;
                } else {
                    throw error("bad escape");
                }
            }
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(value, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v instanceof Map<?, ?> map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    write(String.valueOf(e.getKey()), sb.append(sep));
                    write(e.getValue(), sb.append(':'));
                    sep = ",";
                }
                sb.append('}');
            } else if (v instanceof List<?> list) {
                sb.append('[');
                for (int k = 0; k < list.size(); k++) write(list.get(k), sb.append(k > 0 ? "," : ""));
                sb.append(']');
            } else if (v instanceof String str) {
                sb.append('"');
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20 || c > 0x7E) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else if (v instanceof Double d && (d.isNaN() || d.isInfinite())) {
                sb.append("null");
            } else {
                sb.append(v);
            }
        }
    }
}

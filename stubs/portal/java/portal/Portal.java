// Stands in for the company portal server the app talks to: a small HTTP server on loopback that
// speaks the app's mobile protocol (app map and sign-in at the checkout URL with captcha and
// one-time password, social sign-in profiles, pages, list data, emoticons, app settings, offline
// and document files, statistics and periodic data) from the data files in stubs/portal/data.
package portal;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Start with {@link #start()}, stop with {@link #stop()}. Data: users.json (accounts),
 * social.json (network tokens), appmap.json (the public app map with its status), pages/*.html,
 * lists/*.json, emoticons.json, settings.json and the files under images/, files/ and offline/;
 * in text files #SERVER# becomes the portal's address as the request named it. The data
 * directory is stubs/portal/data unless {@link #start(Path)} names another; users.json,
 * social.json and appmap.json are read once, at the start.
 *
 * Sessions: a sign-in that passes sets the cookie PHPSESSID. A request carrying a PHPSESSID the
 * portal doesn't know (see {@link #expireSessions()}) gets {"status":"failed"} for pages and lists;
 * requests without one see them as a guest.
 */
public final class Portal {
    public static final String SESSION_COOKIE = "PHPSESSID";
    /** Failed sign-ins of a login after which every further try needs a captcha. */
    public static final int FAILURES_BEFORE_CAPTCHA = 3;
    private static final String CORDOVA_VERSION = "3.6.3";
    private static final Set<String> LANGUAGES = Set.of("ru", "de", "ua", "la", "en");
    private static final Set<String> TOP_FILES = Set.of("emoticons.json", "settings.json");
    private static final Map<String, String> DIRECTORIES =
            Map.of("/mobile/images/", "images", "/mobile/files/", "files", "/mobile/offline/", "offline");
    private static final Map<String, String> CONTENT_TYPES = Map.of("html", "text/html; charset=UTF-8",
            "js", "application/javascript; charset=UTF-8", "json", "application/json; charset=UTF-8",
            "txt", "text/plain; charset=UTF-8", "png", "image/png", "pdf", "application/pdf");
    private static final Pattern PHP = Pattern.compile("/mobile/([a-z0-9_]+)\\.php");
    private static final Path DATA = Paths.get("stubs/portal/data");
    /** Segments a-g of a seven-segment digit as bits 0-6. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** A request as the portal received it. */
    public static final class Request {
        public final String method;
        public final URI uri;
        public final Headers headers;

        Request(String method, URI uri, Headers headers) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
        }
    }

    private final HttpServer server;
    private final Path data;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final JSONObject social;
    private final JSONObject appMap;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, Request> lastRequests = new ConcurrentHashMap<>();
    private final List<Map<String, String>> statistics = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> periodicData = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private Portal(int port, Path data) throws IOException {
        this.data = data;
        JSONArray userList = (JSONArray) json("users.json");
        for (int i = 0; i < userList.length(); i++) {
            JSONObject user = userList.optJSONObject(i);
            users.put(user.optString("login"), user);
        }
        social = (JSONObject) json("social.json");
        appMap = (JSONObject) json("appmap.json");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "portal");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** On port 8791 (the app's resource url) with the data in stubs/portal/data. */
    public static Portal start() throws IOException {
        return start(DATA);
    }

    /** On port 8791 with the data in that directory. */
    public static Portal start(Path data) throws IOException {
        return new Portal(8791, data);
    }

    /** On that port (0 takes a free one, see {@link #url()}) with the data in stubs/portal/data. */
    public static Portal start(int port) throws IOException {
        return new Portal(port, DATA);
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The last request to a path (e.g. "/mobile/"), null when none came. */
    public Request lastRequest(String path) {
        return lastRequests.get(path);
    }

    /** Form fields of the statistics posts received, oldest first. */
    public List<Map<String, String>> statistics() {
        return Collections.unmodifiableList(statistics);
    }

    /** Form fields of the periodic data posts (/mobile/gps.php) received, oldest first. */
    public List<Map<String, String>> periodicData() {
        return Collections.unmodifiableList(periodicData);
    }

    /** The word shown by a pending captcha, null for an unknown or used one. */
    public synchronized String captchaWord(String captchaSid) {
        return captchas.get(captchaSid);
    }

    /** Forgets every session: their cookies now mark an expired session. */
    public void expireSessions() {
        sessions.clear();
    }

    // region Requests

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        lastRequests.put(path, new Request(method, exchange.getRequestURI(), exchange.getRequestHeaders()));
        exchange.getResponseHeaders().set("BX-Cordova-Version", CORDOVA_VERSION);

        String phpFile = phpFile(path);
        String prefix = path.length() > 1 ? path.substring(0, path.lastIndexOf('/') + 1) : "";
        if (path.equals("/mobile/") && query.containsKey("captcha_sid")) {
            String word = captchaWord(query.get("captcha_sid"));
            if (word == null) {
                send(exchange, 404, "text/plain", "no such captcha");
            } else {
                send(exchange, 200, "image/png", captchaImage(word));
            }
        } else if (path.equals("/mobile/") && "checkout".equals(query.get("mobile_action"))
                && LANGUAGES.contains(query.get("lang")) && "14".equals(query.get("api_version"))) {
            if (query.containsKey("network")) {
                sendJson(exchange, profiles(exchange, query.get("network"), query.get("token"), parseForm(body)));
            } else {
                checkout(exchange, parseForm(body));
            }
        } else if (path.equals("/buy_tmp/mobile_stat.php") || path.equals("/mobile/gps.php")) {
            if (!method.equals("POST")) {
                send(exchange, 405, "text/plain", "POST only");
                return;
            }
            (path.equals("/mobile/gps.php") ? periodicData : statistics).add(parseForm(body));
            sendJson(exchange, Map.of("status", "success"));
        } else if (prefix.equals("/mobile/") && TOP_FILES.contains(path.substring(prefix.length()))) {
            sendFile(exchange, path.substring(prefix.length()));
        } else if (DIRECTORIES.containsKey(prefix)) {
            sendFile(exchange, DIRECTORIES.get(prefix) + "/" + path.substring(prefix.length()));
        } else if (phpFile != null) {
            if (sessionExpired(exchange)) {
                return;
            }
            if (phpFile.startsWith("pages/")) {
                String login = sessions.get(String.valueOf(sessionCookie(exchange)));
                String name = login != null ? users.get(login).optString("name") : "Guest";
                send(exchange, 200, "text/html; charset=UTF-8", text(exchange, phpFile).replace("#USER_NAME#", escapeHtml(name)));
            } else {
                sendFile(exchange, phpFile);
            }
        } else {
            // not a path of this portal: the app reads a permanent redirect as "not a portal"; no
            // Location, so that a client following redirects sees the 301 itself
            exchange.sendResponseHeaders(301, -1);
        }
    }

    /** Sign-in with a Basic header, else the session's user, else the public app map. */
    private void checkout(HttpExchange exchange, Map<String, String> form) throws IOException {
        String[] credentials = basicCredentials(exchange);
        String login;
        if (credentials != null) {
            Map<String, Object> refusal = refusal(credentials[0], credentials[1], form, baseUrl(exchange));
            if (refusal != null) {
                sendJson(exchange, refusal);
                return;
            }
            login = credentials[0];
            String session = new BigInteger(128, random).toString(16);
            sessions.put(session, login);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; path=/; HttpOnly");
        } else {
            login = sessions.get(String.valueOf(sessionCookie(exchange)));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        for (String key : (Iterable<String>) appMap::keys) {
            answer.put(key, appMap.opt(key));
        }
        if (login != null) {
            JSONObject user = users.get(login);
            if (user.opt("appPassword") != null) {
                answer.put("appPassword", user.opt("appPassword"));
            }
            answer.put("target", user.opt("target"));
            answer.put("photoUrl", user.opt("photoUrl"));
        }
        sendJson(exchange, answer);
    }

    /**
     * Checks a login: null when it passes, else the failed answer, which carries a new captcha once
     * the login has failed {@value #FAILURES_BEFORE_CAPTCHA} times (from then on a try needs the
     * captcha_sid and captcha_word of the last one), and needOtp when the password came without
     * the user's one-time password or with a wrong one (a failed try). An app password passes
     * without one.
     */
    private synchronized Map<String, Object> refusal(String login, String password, Map<String, String> form, String baseUrl) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "failed");
        boolean captchaPassed = true;
        if (failures.getOrDefault(login, 0) >= FAILURES_BEFORE_CAPTCHA) {
            String word = captchas.remove(String.valueOf(form.get("captcha_sid")));
            captchaPassed = word != null && word.equals(form.get("captcha_word"));
        }
        JSONObject user = users.get(login);
        if (captchaPassed && user != null) {
            String plain = (String) user.opt("password");
            boolean needOtp = Boolean.TRUE.equals(user.opt("needOtp"));
            if (password.equals(user.opt("appPassword")) || password.equals(needOtp ? plain + user.opt("otp") : plain)) {
                failures.remove(login);
                return null;
            }
            if (needOtp && password.startsWith(plain)) {
                answer.put("needOtp", "true");
                if (password.equals(plain)) {
                    failures.remove(login);
                    return answer;
                }
            }
        }
        if (failures.merge(login, 1, Integer::sum) >= FAILURES_BEFORE_CAPTCHA) {
            String sid = new BigInteger(64, random).toString(16);
            StringBuilder word = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                word.append(random.nextInt(10));
            }
            captchas.put(sid, word.toString());
            answer.put("captchaCode", sid);
            answer.put("captchaURL", baseUrl + "/mobile/?captcha_sid=" + sid);
        }
        return answer;
    }

    /**
     * Portal profiles of a social network's token (social.json: network → token → logins), or
     * for BitrixNetwork of the login in the Basic header, checked as a sign-in.
     */
    private Map<String, Object> profiles(HttpExchange exchange, String network, String token, Map<String, String> form) {
        JSONArray logins = null;
        if (network.equals("BitrixNetwork")) {
            String[] credentials = basicCredentials(exchange);
            if (credentials != null) {
                Map<String, Object> refusal = refusal(credentials[0], credentials[1], form, baseUrl(exchange));
                if (refusal != null) {
                    return refusal;
                }
                logins = new JSONArray(List.of(credentials[0]));
            }
        } else if (social.optJSONObject(network) != null && token != null) {
            logins = social.optJSONObject(network).optJSONArray(token);
        }
        List<Object> profiles = new ArrayList<>();
        for (int i = 0; logins != null && i < logins.length(); i++) {
            Object login = logins.opt(i);
            JSONObject user = users.get(String.valueOf(login));
            if (user != null) {
                Map<String, Object> profile = new LinkedHashMap<>();
                profile.put("url", baseUrl(exchange));
                profile.put("login", login);
                profile.put("password", user.opt("appPassword") != null ? user.opt("appPassword") : user.opt("password"));
                profiles.add(profile);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", profiles.isEmpty() ? "failed" : "success");
        if (!profiles.isEmpty()) {
            answer.put("profiles", profiles);
        }
        return answer;
    }

    /**
     * The data file of a page or list path /mobile/NAME.php: pages/NAME.html, else lists/NAME.json;
     * null when there is neither (the path is not one of this portal's).
     */
    private String phpFile(String path) {
        Matcher php = PHP.matcher(path);
        if (php.matches()) {
            for (String file : new String[] {"pages/" + php.group(1) + ".html", "lists/" + php.group(1) + ".json"}) {
                if (Files.isRegularFile(data.resolve(file))) {
                    return file;
                }
            }
        }
        return null;
    }

    /** True (and the expired-session marker sent) when the request carries an unknown session. */
    private boolean sessionExpired(HttpExchange exchange) throws IOException {
        String session = sessionCookie(exchange);
        if (session == null || sessions.containsKey(session)) {
            return false;
        }
        send(exchange, 200, "text/html; charset=UTF-8", "{\"status\":\"failed\"}");
        return true;
    }

    // endregion

    // region Helpers

    /** A JSON data file: a JSONObject or JSONArray. */
    private Object json(String name) throws IOException {
        try {
            return new JSONTokener(read(name)).nextValue();
        } catch (JSONException e) {
            throw new IOException(name, e);
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    /** A text data file with #SERVER# replaced by this portal's address as the request named it. */
    private String text(HttpExchange exchange, String name) throws IOException {
        return read(name).replace("#SERVER#", baseUrl(exchange));
    }

    private String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? "http://" + host : url();
    }

    private static String[] basicCredentials(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        // the app's own header may end in a line break (Base64 with line wrapping)
        String decoded = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static String sessionCookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    static Map<String, String> parseForm(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendJson(HttpExchange exchange, Map<String, ?> json) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", new JSONObject(json).toString());
    }

    /** A data file (name relative to the data directory); text files go through {@link #text}. */
    private void sendFile(HttpExchange exchange, String name) throws IOException {
        String fileName = name.substring(name.lastIndexOf('/') + 1);
        if (fileName.startsWith(".") || !Files.isRegularFile(data.resolve(name))) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        String type = CONTENT_TYPES.getOrDefault(extension, "application/octet-stream");
        if (type.contains("charset")) {
            send(exchange, 200, type, text(exchange, name));
        } else {
            send(exchange, 200, type, Files.readAllBytes(data.resolve(name)));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }

    /** The captcha's digits drawn as seven-segment figures over noise, in a 1-px frame. */
    private static byte[] captchaImage(String word) throws IOException {
        int width = 20 + 26 * word.length();
        int height = 50;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        Random noise = new Random(word.hashCode());
        g.setColor(new Color(190, 190, 190));
        for (int i = 0; i < 6; i++) {
            g.drawLine(noise.nextInt(width), noise.nextInt(height), noise.nextInt(width), noise.nextInt(height));
        }
        g.setColor(new Color(30, 60, 120));
        g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < word.length(); i++) {
            int x = 12 + 26 * i;
            int y = 6 + noise.nextInt(6);
            int[][] lines = {{x, y, x + 14, y}, {x + 14, y, x + 14, y + 16}, {x + 14, y + 16, x + 14, y + 32},
                    {x, y + 32, x + 14, y + 32}, {x, y + 16, x, y + 32}, {x, y, x, y + 16}, {x, y + 16, x + 14, y + 16}};
            for (int segment = 0; segment < 7; segment++) {
                if ((SEGMENTS[word.charAt(i) - '0'] >> segment & 1) != 0) {
                    g.drawLine(lines[segment][0], lines[segment][1], lines[segment][2], lines[segment][3]);
                }
            }
        }
        g.setStroke(new BasicStroke(1));
        g.setColor(Color.GRAY);
        g.drawRect(0, 0, width - 1, height - 1);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // endregion
}

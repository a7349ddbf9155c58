/*
 * Stands in for the app's middleware server, which cannot be had: the API the app calls
 * (checkupdate.php, checkauth.php, the Retrofit endpoints of com.braralin.network.ApiInterface,
 * getcatchupchannels.php, getfp.php, getnotification.php), the media it plays and the images it
 * shows (Media), and the SNTP time service. Every answer is computed from data.json and the
 * request; every URL it hands out points back at this server. Device sign-ins, logged-out devices
 * and issued slave/master tokens live in memory only.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Requests come in through handle, which works out the base URL and passes path, decoded query and
 * body to route. Route tries the live, media and image patterns first, then the scripts open to
 * any caller, then the scripts that need an active account. Accounts, devices and the catalogue
 * all live in the data tree, which checkAuth, logoutDevice and setAppVersion edit in place, so
 * later requests see those edits. The SNTP thread shares only the volatile clock fields with the
 * rest.
 */
public class MiddlewareServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Group 1 is the channel id and group 2 is everything below the channel's folder, which live
     * then parses.
     */
    private static final Pattern LIVE = Pattern.compile("/live/ch(\\d+)/(.+)");
    /**
     * This is matched against the rest of a live path. Group 1 is the start in epoch seconds and
     * group 2 the duration in seconds; then comes .m3u8, .mp4 or /name. For example,
     * "archive-600-1200/video-360.m3u8" gives start 600, duration 1200 and group 4
     * "video-360.m3u8"; group 4 is null for the .m3u8 and .mp4 forms.
     */
    private static final Pattern ARCHIVE = Pattern.compile("archive-(\\d+)-(\\d+)(\\.m3u8|\\.mp4|/(.+))");
    /**
     * Group 1 picks the kind and group 2 the numeric id; vod checks both against data before
     * serving the file named by group 3.
     */
    private static final Pattern MEDIA = Pattern.compile("/media/(movie|trailer|episode|clip)-(\\d+)/(.+)");
    /**
     * Any stem of letters, digits, underscores and hyphens is served, known or not, because
     * Media.png derives the colour from the name alone.
     */
    private static final Pattern IMAGE = Pattern.compile("/img/([\\w-]+)\\.png");
    /**
     * These are the seconds from the NTP epoch (1900) to the Unix epoch (1970); putNtpTime adds
     * them to convert.
     */
    private static final long NTP_EPOCH_OFFSET = 2208988800L;
    /**
     * This is the catch-up window that live enforces: archives must start no earlier than this
     * many days before now.
     */
    private static final long ARCHIVE_DAYS = 7;

    /**
     * The tree parsed from data.json is read once in start and then edited in place (devices, app
     * version); the edits are never written back to the file.
     */
    private final JsonObject data;
    /**
     * This is used only when a request carries no Host header.
     */
    private final String defaultBase;
    private HttpServer http;
    private DatagramSocket ntp;
    private Thread ntpThread;
    /**
     * Volatile because a caller's thread writes it while the SNTP thread reads it on every packet.
     */
    private volatile long clockOffset;
    private volatile boolean ntpAnswers = true;
    private volatile boolean maintenance;
    /**
     * Keyed by request path and holding the last decoded query; guarded by this, since route
     * writes it and lastQuery reads it from other threads.
     */
    private final Map<String, Map<String, String>> lastQueries = new HashMap<>();
    /**
     * A copy-on-write list, so a caller can iterate over logoutCalls() while a request appends.
     */
    private final List<Map<String, String>> logoutCalls = new CopyOnWriteArrayList<>();
    /**
     * Maps an issued token to its account's code. checkAuth removes an entry on its first
     * successful use, so each token signs in one device only.
     */
    private final Map<String, String> slaveTokens = new HashMap<>();
    private final Map<String, String> masterTokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private MiddlewareServer(JsonObject data, String host, int httpPort) {
        this.data = data;
        this.defaultBase = "http://" + host + ":" + httpPort + "/";
    }

    /** Starts the HTTP API on host:httpPort and the SNTP responder on UDP host:ntpPort. */
    public static MiddlewareServer start(String host, int httpPort, int ntpPort) throws IOException {
        // The file comes from the stubserver.data system property, or else a relative path
        // resolved against the working directory; a missing or malformed file makes start throw
        // before any socket is opened.
        JsonObject data;
        try (Reader reader = new InputStreamReader(new FileInputStream(
                System.getProperty("stubserver.data", "stubs/server/data.json")), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        final MiddlewareServer server = new MiddlewareServer(data, host, httpPort);
        // A backlog of 0 lets the system choose the queue length.
        server.http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        // One context at "/" sends every path to handle; all dispatching is done by route.
        server.http.createContext("/", server::handle);
        server.http.start();
        // The UDP socket is bound after HTTP is up. If that bind fails, the HTTP server is stopped
        // first, so a failed start leaves no port held.
        try {
            server.ntp = new DatagramSocket(new InetSocketAddress(host, ntpPort));
        } catch (IOException e) {
            server.http.stop(0);
            throw e;
        }
        // As a daemon, the SNTP thread does not keep the JVM running once main and any callers are
        // done.
        server.ntpThread = new Thread(server::serveNtp, "stubserver-sntp");
        server.ntpThread.setDaemon(true);
        server.ntpThread.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        String host = System.getProperty("middleware.host", "127.0.0.1");
        int port = Integer.getInteger("middleware.port", 18080);
        // 123 is the standard NTP port; the ntp.port property moves it.
        int ntpPort = Integer.getInteger("ntp.port", 123);
        start(host, port, ntpPort);
        System.out.println("Middleware stand-in on http://" + host + ":" + port + "/, SNTP on udp " + host + ":" + ntpPort);
    }

    public void stop() {
        // Stopping HTTP first means no new requests arrive. Closing the socket then makes the
        // blocked receive in serveNtp throw, and its loop ends once isClosed is true.
        http.stop(0);
        ntp.close();
        try {
            // the UDP port is free only once the blocked receive has returned
            ntpThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Shifts the time the SNTP responder gives, in milliseconds (a device whose clock is wrong). */
    public void setClockOffset(long ms) {
        clockOffset = ms;
    }

    /** Stops (false) or resumes answering SNTP requests (an unreachable time server). */
    public void setNtpAnswers(boolean answers) {
        ntpAnswers = answers;
    }

    /** Publishes a new app version for checkupdate.php; force makes the update mandatory. */
    public void setAppVersion(int versionCode, String versionName, boolean force) {
        // This edits data's appVersion object directly; the next checkupdate.php returns it as it
        // stands, wrapped in an array.
        JsonObject version = data.getAsJsonObject("appVersion");
        version.addProperty("versionCode", versionCode);
        version.addProperty("versionName", versionName);
        version.addProperty("force", force);
    }

    /** While on, every .php script answers with the web server's plain maintenance page. */
    public void setMaintenance(boolean on) {
        // The check sits in route after the live, media and image patterns, so playlists, segments
        // and images are still served while it is on.
        maintenance = on;
    }

    /** The query parameters of the last request to path (e.g. "/checkauth.php"), or null. */
    public synchronized Map<String, String> lastQuery(String path) {
        // The query is recorded before the maintenance and account checks, so refused calls are
        // recorded too; live, media and image paths are never recorded.
        return lastQueries.get(path);
    }

    /** The headers (token, uid, mac, User-Agent) of each logout.php call, in order. */
    public List<Map<String, String>> logoutCalls() {
        // A read-only view of the live list, so it goes on growing with later calls.
        return Collections.unmodifiableList(logoutCalls);
    }

    /**
     * A status, a Content-Type and the exact bytes to send; handle sends an empty body as no body
     * at all.
     */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JsonElement element) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(element).getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The body is the status code as text, for example "404".
         */
        static Reply status(int status) {
            return new Reply(status, "text/plain", String.valueOf(status).getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound() {
            return status(404);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            // The base is built from the Host header, so every URL in a reply uses the host and
            // port the client itself used, even when that differs from the bound address.
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host + "/" : defaultBase;
            reply = route(exchange, exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()),
                    readAll(exchange.getRequestBody()), base);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        // A length of -1 tells HttpServer that there is no body; 0 would mean chunked.
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange, String path, Map<String, String> q, String body, String base) throws IOException {
        // The order matters: media and image paths are matched before the query is recorded and
        // before maintenance or account checks, so they are served to anyone at any time.
        Matcher m = LIVE.matcher(path);
        if (m.matches()) {
            return live(exchange, Integer.parseInt(m.group(1)), m.group(2), q, base);
        }
        m = MEDIA.matcher(path);
        if (m.matches()) {
            return vod(m.group(1), Integer.parseInt(m.group(2)), m.group(3), base);
        }
        m = IMAGE.matcher(path);
        if (m.matches()) {
            return Media.png(m.group(1));
        }
        synchronized (this) {
            lastQueries.put(path, q);
        }
        if (maintenance && path.endsWith(".php")) {
            return new Reply(200, "text/html", "<html><body>Down for maintenance</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        // The account code comes from the token header for most scripts, and the JSON body
        // supplies params; an empty or non-object body gives an empty object, so str(params, ...)
        // yields "".
        String token = exchange.getRequestHeaders().getFirst("token");
        JsonObject params = firstObject(body);
        switch (path) {
            case "/checkupdate.php":
                return Reply.json(arrayOf(data.get("appVersion")));
            case "/checkauth.php":
                return Reply.json(arrayOf(checkAuth(q)));
            case "/logoutdevice.php":
                // logoutdevice.php looks up the account with account, not activeAccount, so an
                // expired account can still remove its devices.
                return Reply.json(new JsonPrimitive(logoutDevice(account(token), q.get("id"))));
            case "/logout.php":
                Map<String, String> call = new LinkedHashMap<>();
                for (String name : new String[]{"token", "uid", "mac", "User-Agent"}) {
                    call.put(name, exchange.getRequestHeaders().getFirst(name));
                }
                logoutCalls.add(call);
                // The headers are recorded whether or not the token is known; the reply is 1 for
                // any existing account, expired or not, and 0 otherwise.
                return Reply.json(new JsonPrimitive(account(token) != null ? 1 : 0));
            case "/authenticate.php":
                return Reply.json(authenticate(params));
            case "/getadsfixed.php":
                return Reply.json(ads(base));
            default:
                break;
        }
        // Everything else needs an active account: in the token header, or the ac parameter
        JsonObject account = activeAccount(path.equals("/getcatchupchannels.php") || path.equals("/getfp.php")
                || path.equals("/getnotification.php") ? q.get("ac") : token);
        if (account == null) {
            return Reply.status(403);
        }
        switch (path) {
            case "/authslave.php":
            case "/authmaster.php":
                // An account with maxSlaves 0 can issue neither kind of token.
                if (account.get("maxSlaves").getAsInt() == 0) {
                    return Reply.status(403);
                }
                String issued = newToken();
                (path.equals("/authslave.php") ? slaveTokens : masterTokens).put(issued, str(account, "code"));
                JsonObject slaveToken = new JsonObject();
                slaveToken.addProperty("token", issued);
                return Reply.json(slaveToken);
            case "/getchannels.php":
                return Reply.json(channels(false, base));
            case "/getcatchupchannels.php":
                return Reply.json(channels(true, base));
            case "/getbouquets.php":
                JsonArray bouquets = new JsonArray();
                // Bouquets are ordered by their numeric sort key; ties keep data.json order, since
                // List.sort is stable.
                for (JsonObject b : sorted("bouquets", "sort")) {
                    JsonObject o = new JsonObject();
                    o.add("ID", b.get("id"));
                    o.add("Name", b.get("name"));
                    o.add("Sort", b.get("sort"));
                    bouquets.add(o);
                }
                return Reply.json(bouquets);
            case "/getepg.php":
                return Reply.json(epg());
            case "/getchannelepg.php":
                JsonObject channel = byId("channels", q.get("id"));
                // An unknown channel id gives an empty guide, not a 404.
                return channel == null ? Reply.json(new JsonArray()) : Reply.json(channelEpg(channel));
            case "/getsections.php":
                return Reply.json(sections(base));
            case "/getsectiongenres.php":
                return Reply.json(genres(str(params, "section")));
            case "/getitems.php":
                return Reply.json(items(str(params, "section"), str(params, "type"),
                        params.has("genre") ? params.get("genre").getAsInt() : 0, base));
            case "/gethomeimages.php":
                JsonArray images = new JsonArray();
                for (JsonObject item : list("items")) {
                    // Home images are the items of the requested section whose home flag is true,
                    // in data order.
                    if (str(item, "section").equals(str(params, "section")) && item.get("home").getAsBoolean()) {
                        images.add(base + "img/home-" + str(item, "id") + ".png");
                    }
                }
                return Reply.json(images);
            case "/getmovie.php":
            case "/getserie.php":
                JsonObject item = byId("items", str(params, "id"));
                String type = path.equals("/getmovie.php") ? "movie" : "serie";
                // An id that names an item of the other type, such as a series asked for through
                // getmovie.php, also gets a 404.
                return item == null || !str(item, "type").equals(type) ? Reply.notFound() : Reply.json(itemJson(item, base));
            case "/getseasons.php":
                return Reply.json(seasons(str(params, "id")));
            case "/getepisodes.php":
                return Reply.json(episodes(str(params, "serieID"), str(params, "season"), base));
            case "/getartists.php":
                JsonArray artists = new JsonArray();
                for (JsonObject artist : list("artists")) {
                    // An empty or missing section in the body lists the artists of every section.
                    if (str(params, "section").isEmpty() || str(params, "section").equals(str(artist, "section"))) {
                        artists.add(artistJson(artist, base));
                    }
                }
                return Reply.json(artists);
            case "/getclips.php":
                return Reply.json(clips(str(params, "id"), base));
            case "/getfp.php":
                // Fingerprints and notifications are looked up by the fpid and nid query
                // parameters; an unknown id gets a 404.
                JsonObject fp = byId("fingerprints", q.get("fpid"));
                return fp == null ? Reply.notFound() : Reply.json(arrayOf(fp));
            case "/getnotification.php":
                JsonObject notification = byId("notifications", q.get("nid"));
                return notification == null ? Reply.notFound() : Reply.json(arrayOf(notification));
            default:
                return Reply.notFound();
        }
    }

    // --- Sign-in ---

    private JsonObject checkAuth(Map<String, String> q) {
        // The checks run in a fixed order: unknown code (-1), expired (-2), slave token, master
        // hash, known device, device limit (3), missing name (4), and finally registration. A
        // slave or master sign-in neither checks nor adds to the device list.
        String code = q.getOrDefault("ac", "");
        String uid = q.getOrDefault("u", "");
        // A missing s defaults to "0"; both "0" and "" mean that no slave token was sent.
        String slave = q.getOrDefault("s", "0");
        String masterHash = q.getOrDefault("ms", "");
        JsonObject account = account(code);
        if (account == null) {
            return refusal("-1", "The account code " + code + " is not valid.");
        }
        if (expired(account)) {
            return refusal("-2", "Your account expired on " + str(account, "expiry") + ".");
        }
        if (!slave.equals("0") && !slave.isEmpty()) {
            // a slave code scanned from the master's screen (authslave.php), used once
            if (!code.equals(slaveTokens.get(slave))) {
                return refusal("-1", "This slave code is not valid for this account.");
            }
            slaveTokens.remove(slave);
            return accepted(account, "");
        }
        if (!masterHash.isEmpty()) {
            // the hash a master on the same network sent back (authmaster.php), used once
            if (!code.equals(masterTokens.get(masterHash))) {
                return refusal("-1", "The master device did not authorise this device.");
            }
            masterTokens.remove(masterHash);
            return accepted(account, "");
        }
        JsonArray devices = account.getAsJsonArray("devices");
        // A device already known by uid is accepted even when the list is full, so the limit only
        // stops new devices.
        for (JsonElement device : devices) {
            if (str(device.getAsJsonObject(), "uid").equals(uid)) {
                return accepted(account, slaves(account));
            }
        }
        // For example, with maxDevices 2 and two devices holding other uids, the reply is code 3
        // listing those two devices, so that one can be removed with logoutdevice.php.
        if (devices.size() >= account.get("maxDevices").getAsInt()) {
            JsonArray list = new JsonArray();
            for (JsonElement device : devices) {
                JsonObject d = new JsonObject();
                d.add("id", device.getAsJsonObject().get("id"));
                d.add("name", device.getAsJsonObject().get("name"));
                d.add("mac", device.getAsJsonObject().get("mac"));
                list.add(d);
            }
            JsonObject full = refusal("3", "All " + devices.size() + " devices of this account are in use: log out one of them.");
            // The device list is stored as a JSON string inside the object, not as a nested array.
            full.addProperty("devices", GSON.toJson(list));
            return full;
        }
        String name = q.getOrDefault("dname", "");
        if (name.isEmpty()) {
            return refusal("4", "Enter a name for this new device.");
        }
        // The new id is one more than the largest device id in any account; for example, a largest
        // id of 7 gives 8, which differs from every current device id.
        int id = 0;
        for (JsonObject other : list("accounts")) {
            for (JsonElement device : other.getAsJsonArray("devices")) {
                id = Math.max(id, device.getAsJsonObject().get("id").getAsInt());
            }
        }
        JsonObject device = new JsonObject();
        device.addProperty("id", id + 1);
        device.addProperty("uid", uid);
        device.addProperty("mac", q.getOrDefault("m", ""));
        device.addProperty("name", name);
        // The device joins the in-memory account, so the next checkauth.php with the same uid is
        // accepted by the loop above.
        devices.add(device);
        return accepted(account, slaves(account));
    }

    private static JsonObject refusal(String code, String message) {
        JsonObject o = new JsonObject();
        // The outcome is a string code: "1" for accepted, otherwise the refusal codes above.
        o.addProperty("authenticated", code);
        o.addProperty("message", message);
        return o;
    }

    /**
     * Expiry and rid are copied from data as they are; slaves is "" for slave and master sign-ins,
     * which may not add slaves of their own.
     */
    private static JsonObject accepted(JsonObject account, String slaves) {
        JsonObject o = new JsonObject();
        o.addProperty("authenticated", "1");
        o.add("account_expiry", account.get("expiry"));
        o.addProperty("slaves", slaves);
        o.add("rid", account.get("rid"));
        return o;
    }

    /** How many slave devices the account may add, or "" when none. */
    private static String slaves(JsonObject account) {
        int max = account.get("maxSlaves").getAsInt();
        // For example, maxSlaves 3 gives "3", and 0 gives "".
        return max > 0 ? String.valueOf(max) : "";
    }

    /**
     * The id is compared with each device id as a string, so "5" matches a numeric 5. An unknown
     * account, a null id or no match gives 0 and changes nothing.
     */
    private static int logoutDevice(JsonObject account, String id) {
        if (account != null) {
            JsonArray devices = account.getAsJsonArray("devices");
            for (int i = 0; i < devices.size(); i++) {
                if (str(devices.get(i).getAsJsonObject(), "id").equals(id)) {
                    devices.remove(i);
                    return 1;
                }
            }
        }
        return 0;
    }

    /** authenticate.php: the VOD user name and password of a section, when it has users. */
    private JsonObject authenticate(JsonObject authData) {
        JsonObject reply = new JsonObject();
        JsonObject section = null;
        // If several sections share the name, the last one wins.
        for (JsonObject s : list("sections")) {
            if (str(s, "section").equals(str(authData, "section"))) {
                section = s;
            }
        }
        int response = 0;
        String message;
        // The account is taken from the body's accountcode, not from the token header, and it must
        // be active.
        if (activeAccount(str(authData, "accountcode")) == null) {
            message = "Your account is not active.";
        } else if (section == null) {
            message = "Unknown section.";
        } else {
            JsonArray users = section.getAsJsonArray("users");
            // A section with no users accepts any name and password; otherwise one exact match of
            // both gives 1.
            response = users.size() == 0 ? 1 : 0;
            for (JsonElement user : users) {
                if (str(user.getAsJsonObject(), "username").equals(str(authData, "username"))
                        && str(user.getAsJsonObject(), "password").equals(str(authData, "password"))) {
                    response = 1;
                }
            }
            message = response == 1 ? "OK" : "Wrong user name or password for " + str(section, "title") + ".";
        }
        reply.addProperty("response", response);
        reply.addProperty("message", message);
        return reply;
    }

    private String newToken() {
        // The 64 random bytes become 128 lowercase hex characters: %02x formats a negative byte as
        // its unsigned value, so (byte) -1 gives "ff".
        byte[] bytes = new byte[64];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private JsonObject account(String code) {
        for (JsonObject account : list("accounts")) {
            // Codes must match exactly; a null code matches nothing, because str never returns
            // null.
            if (str(account, "code").equals(code)) {
                return account;
            }
        }
        return null;
    }

    private JsonObject activeAccount(String code) {
        JsonObject account = account(code);
        return account == null || expired(account) ? null : account;
    }

    private static boolean expired(JsonObject account) {
        // The expiry is an ISO yyyy-MM-dd date compared with today's date in the system zone, so
        // an account stays active through its expiry day.
        return LocalDate.parse(str(account, "expiry")).isBefore(LocalDate.now());
    }

    // --- Live TV, programme guide, ads ---

    private JsonArray channels(boolean catchUpOnly, String base) {
        JsonArray out = new JsonArray();
        int number = 0;
        for (JsonObject ch : sorted("channels", "lcn")) {
            // Numbering counts every channel in LCN order before the catch-up filter. For example,
            // with three channels where only the third has catch-up, the catch-up list holds one
            // entry with Number 3.
            number++;
            if (catchUpOnly && !ch.get("catchup").getAsBoolean()) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("Number", number);
            o.add("ID", ch.get("id"));
            o.add("LCN", ch.get("lcn"));
            o.add("Name", ch.get("name"));
            o.addProperty("Logo", base + "img/channel-" + str(ch, "id") + ".png");
            o.addProperty("Bouquet", str(ch, "bouquet"));
            // live answers index.m3u8 only when a token query parameter names an active account,
            // and this URL carries none.
            o.addProperty("Stream", base + "live/ch" + str(ch, "id") + "/index.m3u8");
            o.addProperty("Type", "HLS");
            o.add("CatchUp", ch.get("catchup"));
            o.addProperty("ExtendedCatchUp", false);
            o.add("AvailableHD", ch.get("hd"));
            o.addProperty("EPG", true);
            o.addProperty("Watermark", "");
            o.addProperty("Locked", false);
            out.add(o);
        }
        return out;
    }

    /** Programmes of every channel from 12 hours ago to 24 hours ahead (epoch seconds). */
    private JsonArray epg() {
        long now = System.currentTimeMillis() / 1000;
        JsonArray out = new JsonArray();
        for (JsonObject ch : list("channels")) {
            // slotMinutes must be above zero, or the floorDiv below throws and the request gets a
            // 500.
            long slot = ch.get("slotMinutes").getAsLong() * 60;
            // Slots are aligned to multiples of the slot length counted from the epoch. For
            // example, with 1800-second slots and now − 12 h = 100000, floorDiv gives 55, so the
            // first start is 99000; the loop stops at the last slot starting before now + 24 h.
            for (long start = Math.floorDiv(now - 12 * 3600, slot) * slot; start < now + 24 * 3600; start += slot) {
                JsonObject o = new JsonObject();
                o.addProperty("epgProgram", programme(ch, start));
                o.add("epgChannelID", ch.get("id"));
                // Start and end are sent as epoch seconds in string form.
                o.addProperty("epgStart", String.valueOf(start));
                o.addProperty("epgEnd", String.valueOf(start + slot));
                out.add(o);
            }
        }
        return out;
    }

    /** One channel's guide from yesterday to tomorrow, each day led by a header row (type 1). */
    private JsonArray channelEpg(JsonObject ch) {
        JsonArray out = new JsonArray();
        long slot = ch.get("slotMinutes").getAsLong() * 60;
        ZoneId zone = ZoneId.systemDefault();
        DateTimeFormatter dayFormat = DateTimeFormatter.ofPattern("EEEE dd/MM/yyyy", Locale.ENGLISH);
        // The three days run from yesterday to tomorrow, each bounded by midnight in the system
        // zone, so a day with a clock change is 23 or 25 hours long.
        for (LocalDate day = LocalDate.now().minusDays(1); !day.isAfter(LocalDate.now().plusDays(1)); day = day.plusDays(1)) {
            long dayStart = day.atStartOfDay(zone).toEpochSecond();
            long dayEnd = day.plusDays(1).atStartOfDay(zone).toEpochSecond();
            String dayName = day.format(dayFormat);
            out.add(channelEpgRow(1, dayName, dayStart, dayEnd, "", ""));
            // The first start is the first slot boundary at or after midnight. For example, with
            // 3600-second slots and dayStart 7200, floorDiv(7199, 3600) + 1 = 2 gives 7200; with
            // dayStart 7300 it gives 3 and so 10800. A slot that crosses midnight is listed only
            // under the day it starts.
            for (long start = (Math.floorDiv(dayStart - 1, slot) + 1) * slot; start < dayEnd; start += slot) {
                String title = programme(ch, start);
                out.add(channelEpgRow(0, dayName, start, start + slot, title, title + " on " + str(ch, "name") + "."));
            }
        }
        return out;
    }

    private static JsonObject channelEpgRow(int type, String day, long start, long end, String title, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("day", day);
        o.addProperty("start", String.valueOf(start));
        o.addProperty("end", String.valueOf(end));
        o.addProperty("title", title);
        o.addProperty("description", description);
        return o;
    }

    private static String programme(JsonObject ch, long start) {
        // The title is the slot number modulo the programme count, so epg and channelEpg agree for
        // the same start. For example, slot 55 with three programmes gives index 1; floorMod keeps
        // starts before 1970 non-negative, and an empty list throws.
        JsonArray programmes = ch.getAsJsonArray("programmes");
        long slot = ch.get("slotMinutes").getAsLong() * 60;
        return programmes.get((int) Math.floorMod(start / slot, (long) programmes.size())).getAsString();
    }

    private JsonArray ads(String base) {
        JsonArray out = new JsonArray();
        for (JsonObject ad : list("ads")) {
            JsonObject o = new JsonObject();
            o.add("adID", ad.get("id"));
            o.add("adPosition", ad.get("position"));
            o.addProperty("adImage", base + "img/ad-" + str(ad, "id") + ".png");
            // adText is always empty; each ad is just an image URL and a position.
            o.addProperty("adText", "");
            out.add(o);
        }
        return out;
    }

    private Reply live(HttpExchange exchange, int id, String rest, Map<String, String> q, String base) {
        JsonObject ch = byId("channels", String.valueOf(id));
        if (ch == null) {
            return Reply.notFound();
        }
        String prefix = base + "live/ch" + id + "/";
        long now = System.currentTimeMillis() / 1000;
        // Only the playlist needs the token query parameter; segments and archive files below it
        // are served without one.
        if (rest.equals("index.m3u8")) {
            return activeAccount(q.get("token")) == null ? Reply.status(403) : Media.livePlaylist(prefix, now);
        }
        // Any segment number is served, whether or not the current playlist lists it.
        if (rest.matches("seg-\\d+\\.ts")) {
            return Media.tsSegment();
        }
        Matcher m = ARCHIVE.matcher(rest);
        if (!m.matches()) {
            return Reply.notFound();
        }
        long start = Long.parseLong(m.group(1));
        long duration = Long.parseLong(m.group(2));
        // recorded only on catch-up channels, for the last 7 days, up to now
        if (!ch.get("catchup").getAsBoolean() || duration <= 0 || start + duration > now
                || start < now - ARCHIVE_DAYS * 86400) {
            return Reply.notFound();
        }
        // Files under an archive's folder skip the user agent check, which guards only the master
        // playlist and the .mp4.
        if (m.group(4) != null) {
            return Media.file(prefix + "archive-" + start + "-" + duration + "/", m.group(4), duration);
        }
        // the catch-up player and download send "catchup/<account>/<uid>" as the user agent
        String[] agent = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")).split("/");
        if (agent.length < 2 || !agent[0].equals("catchup") || activeAccount(agent[1]) == null) {
            return Reply.status(403);
        }
        // An archive has English audio only, and its media playlists split the archive's own
        // duration into the three segments.
        return m.group(3).equals(".mp4") ? Media.mp4()
                : Media.master(prefix + "archive-" + start + "-" + duration + "/", Collections.singletonList("en"));
    }

    // --- Video on demand and music clips ---

    private Reply vod(String kind, int id, String file, String base) {
        // Movies take their audio languages from the item, with the first as the default;
        // trailers, episodes and clips get English only.
        List<String> audio = Collections.singletonList("en");
        if (kind.equals("movie") || kind.equals("trailer")) {
            JsonObject item = byId("items", String.valueOf(id));
            // A movie or trailer URL for a series id gets a 404, and so does a trailer for a movie
            // whose trailer flag is false.
            if (item == null || !str(item, "type").equals("movie") || (kind.equals("trailer") && !item.get("trailer").getAsBoolean())) {
                return Reply.notFound();
            }
            if (kind.equals("movie")) {
                audio = new ArrayList<>();
                for (JsonElement lang : item.getAsJsonArray("audio")) {
                    audio.add(lang.getAsString());
                }
            }
        } else if (findChild(kind.equals("episode") ? "items" : "artists", String.valueOf(id)) == null) {
            return Reply.notFound();
        }
        String prefix = base + "media/" + kind + "-" + id + "/";
        // Anything other than master.m3u8 goes to Media.file with 12 seconds, so each of the three
        // segments lasts 4 seconds.
        return file.equals("master.m3u8") ? Media.master(prefix, audio) : Media.file(prefix, file, Media.VOD_SECONDS);
    }

    /** An episode (under items' seasons) or a clip (under artists) with that id. */
    private JsonObject findChild(String listName, String id) {
        // The first match in list order wins; a parent may hold clips, seasons or neither.
        for (JsonObject parent : list(listName)) {
            if (parent.has("clips") && clipOf(parent, id) != null) {
                return clipOf(parent, id);
            }
            if (parent.has("seasons")) {
                for (JsonElement season : parent.getAsJsonArray("seasons")) {
                    for (JsonElement episode : season.getAsJsonObject().getAsJsonArray("episodes")) {
                        if (str(episode.getAsJsonObject(), "id").equals(id)) {
                            return episode.getAsJsonObject();
                        }
                    }
                }
            }
        }
        return null;
    }

    private static JsonObject clipOf(JsonObject artist, String id) {
        for (JsonElement clip : artist.getAsJsonArray("clips")) {
            if (str(clip.getAsJsonObject(), "id").equals(id)) {
                return clip.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray sections(String base) {
        JsonArray out = new JsonArray();
        for (JsonObject s : list("sections")) {
            JsonObject o = new JsonObject();
            o.add("section", s.get("section"));
            o.add("type", s.get("type"));
            o.add("title", s.get("title"));
            JsonArray result;
            // Artist sections list their artists; any other section passes its own type as the
            // item type filter and 9999 as the genre, so it lists all items of that type, or every
            // item when the type is empty.
            if (str(s, "type").equals("Artists")) {
                result = new JsonArray();
                for (JsonObject artist : list("artists")) {
                    if (str(artist, "section").equals(str(s, "section"))) {
                        result.add(artistJson(artist, base));
                    }
                }
            } else {
                result = items(str(s, "section"), str(s, "type"), 9999, base);
            }
            o.add("result", result);
            // more is 1 whenever the section has any entries at all.
            o.addProperty("more", result.size() > 0 ? 1 : 0);
            o.add("hasHome", s.get("hasHome"));
            o.add("hasAll", s.get("hasAll"));
            o.addProperty("logo", base + "img/section-" + str(s, "section") + ".png");
            out.add(o);
        }
        return out;
    }

    private JsonArray genres(String section) {
        JsonArray out = new JsonArray();
        for (JsonObject g : list("genres")) {
            if (str(g, "section").equals(section)) {
                JsonObject o = new JsonObject();
                o.add("id", g.get("id"));
                o.add("title", g.get("title"));
                o.add("section", g.get("section"));
                out.add(o);
            }
        }
        return out;
    }

    /** Items of a section and type in a genre; 9998 is the home selection, 9999 (or none) all. */
    private JsonArray items(String section, String type, int genre, String base) {
        JsonArray out = new JsonArray();
        for (JsonObject item : list("items")) {
            // Genres 0 and 9999 match every item, and 9998 matches items whose home flag is true.
            // Any other number must appear in the item's genres array as a number, because a
            // JsonPrimitive number never equals a string.
            boolean inGenre = genre == 0 || genre == 9999 || (genre == 9998 ? item.get("home").getAsBoolean()
                    : item.getAsJsonArray("genres").contains(new JsonPrimitive(genre)));
            // An empty type matches items of any type.
            if (str(item, "section").equals(section) && (type.isEmpty() || str(item, "type").equals(type)) && inGenre) {
                out.add(itemJson(item, base));
            }
        }
        return out;
    }

    /** A movie or series as Type, Movie and Serie read it: data keys in capitals, plus computed ones. */
    private JsonObject itemJson(JsonObject item, String base) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : item.entrySet()) {
            // Only data keys starting with a capital letter are copied, so lowercase keys such as
            // home, genres and seasons stay on the server unless they are set below.
            if (Character.isUpperCase(e.getKey().charAt(0))) {
                o.add(e.getKey(), e.getValue());
            }
        }
        String id = str(item, "id");
        o.add("id", item.get("id"));
        o.add("type", item.get("type"));
        o.add("section", item.get("section"));
        // Genres and Poster are set after the copy, so they replace any capitalised keys of the
        // same name in data.
        o.addProperty("Genres", genreTitles(item));
        o.addProperty("Poster", base + "img/poster-" + id + ".png");
        o.addProperty("focusable", true);
        if (str(item, "type").equals("movie")) {
            o.addProperty("stream", base + "media/movie-" + id + "/master.m3u8");
            o.addProperty("streamType", "HLS");
            o.addProperty("Subtitle", base + "media/movie-" + id + "/subs-en.vtt");
            // The trailer URL is only given when the trailer flag is true; otherwise it is "", and
            // vod refuses the trailer path anyway.
            o.addProperty("trailer", item.get("trailer").getAsBoolean() ? base + "media/trailer-" + id + "/master.m3u8" : "");
        }
        addAuth(o, str(item, "section"));
        return o;
    }

    private JsonObject artistJson(JsonObject artist, String base) {
        JsonObject o = new JsonObject();
        o.add("id", artist.get("id"));
        o.addProperty("type", "music");
        o.add("section", artist.get("section"));
        // Of an artist's data only Title is copied; the id, section and genres are read by key.
        o.add("Title", artist.get("Title"));
        o.addProperty("Genres", genreTitles(artist));
        o.addProperty("Poster", base + "img/artist-" + str(artist, "id") + ".png");
        o.addProperty("focusable", true);
        return o;
    }

    private String genreTitles(JsonObject item) {
        List<String> titles = new ArrayList<>();
        for (JsonElement id : item.getAsJsonArray("genres")) {
            // Genre ids with no matching genre are skipped. For example, ids [1, 2] titled Drama
            // and Comedy give "Drama, Comedy", and an empty array gives "".
            JsonObject g = byId("genres", id.getAsString());
            if (g != null) {
                titles.add(str(g, "title"));
            }
        }
        return String.join(", ", titles);
    }

    /** authUP: the section has VOD users, so playing needs authenticate.php first. */
    private void addAuth(JsonObject o, String section) {
        // If several sections share the name, the last one sets the fields; an unknown section
        // adds neither authUP nor authmsg.
        for (JsonObject s : list("sections")) {
            if (str(s, "section").equals(section)) {
                o.addProperty("authUP", s.getAsJsonArray("users").size() > 0);
                o.addProperty("authmsg", "Enter your " + str(s, "title") + " user name and password.");
            }
        }
    }

    private JsonArray seasons(String serieId) {
        JsonArray out = new JsonArray();
        JsonObject serie = byId("items", serieId);
        // An unknown id, or a movie without seasons, gives an empty array.
        if (serie != null && serie.has("seasons")) {
            for (JsonElement season : serie.getAsJsonArray("seasons")) {
                JsonObject o = new JsonObject();
                o.add("season", season.getAsJsonObject().get("season"));
                o.add("serieID", serie.get("id"));
                o.add("title", season.getAsJsonObject().get("title"));
                out.add(o);
            }
        }
        return out;
    }

    private JsonArray episodes(String serieId, String seasonNo, String base) {
        JsonArray out = new JsonArray();
        JsonObject serie = byId("items", serieId);
        if (serie != null && serie.has("seasons")) {
            for (JsonElement season : serie.getAsJsonArray("seasons")) {
                // Season numbers are compared as strings, so the season body parameter must match
                // the data exactly, "1" against 1.
                if (str(season.getAsJsonObject(), "season").equals(seasonNo)) {
                    for (JsonElement episode : season.getAsJsonObject().getAsJsonArray("episodes")) {
                        JsonObject e = episode.getAsJsonObject();
                        out.add(playable(e, "episode", e.get("no").getAsInt(), str(serie, "section"), base));
                    }
                }
            }
        }
        return out;
    }

    private JsonArray clips(String artistId, String base) {
        JsonArray out = new JsonArray();
        JsonObject artist = byId("artists", artistId);
        if (artist != null) {
            JsonArray clips = artist.getAsJsonArray("clips");
            for (int i = 0; i < clips.size(); i++) {
                // Clips are numbered by position from 1, while episodes keep the no field from
                // data.
                out.add(playable(clips.get(i).getAsJsonObject(), "clip", i + 1, str(artist, "section"), base));
            }
        }
        return out;
    }

    /** An episode or clip in Episode's keys. */
    private JsonObject playable(JsonObject e, String kind, int no, String section, String base) {
        // These URLs fall under media/<kind>-<id>/, which vod serves once findChild finds the id.
        String prefix = base + "media/" + kind + "-" + str(e, "id") + "/";
        JsonObject o = new JsonObject();
        o.add("id", e.get("id"));
        o.addProperty("no", no);
        o.add("title", e.get("title"));
        o.addProperty("stream", prefix + "master.m3u8");
        o.addProperty("streamType", "HLS");
        o.addProperty("subtitle", prefix + "subs-en.vtt");
        o.addProperty("type", kind);
        o.addProperty("thumbnail", base + "img/" + kind + "-" + str(e, "id") + ".png");
        addAuth(o, section);
        return o;
    }

    // --- SNTP ---

    private void serveNtp() {
        // One buffer is reused for every packet, and the packet length tells how much of it the
        // current request filled.
        byte[] request = new byte[512];
        while (!ntp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(request, request.length);
            try {
                ntp.receive(packet);
                // The receive time is read right after receive returns and shifted by the offset,
                // like every time in the reply.
                long received = System.currentTimeMillis() + clockOffset;
                // The first byte holds the leap indicator (2 bits), the version (3 bits) and the
                // mode (3 bits). Only version 3 or 4 client requests (mode 3) of at least 48 bytes
                // are answered. Everything else is dropped without a reply, as is every request
                // while ntpAnswers is false, so the client times out.
                int version = (request[0] >> 3) & 7;
                if (!ntpAnswers || packet.getLength() < 48 || (request[0] & 7) != 3 || version < 3 || version > 4) {
                    continue;
                }
                byte[] reply = new byte[48];
                // The reply has leap indicator 0, the request's version and mode 4 (server).
                // Stratum 1 and a precision of −20 (about a microsecond) follow, and the poll
                // interval is echoed from the request.
                reply[0] = (byte) (version << 3 | 4);
                reply[1] = 1;
                reply[2] = request[2];
                reply[3] = (byte) -20;
                System.arraycopy("LOCL".getBytes(StandardCharsets.US_ASCII), 0, reply, 12, 4);
                putNtpTime(reply, 16, received);
                // The request's transmit timestamp (bytes 40–47) becomes the originate timestamp,
                // which the client matches its reply against. The root delay and dispersion at
                // bytes 4–11 stay zero.
                System.arraycopy(request, 40, reply, 24, 8);
                putNtpTime(reply, 32, received);
                // The transmit time is read afresh just before sending, so it is at or after the
                // receive time.
                putNtpTime(reply, 40, System.currentTimeMillis() + clockOffset);
                ntp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // A closed socket's exception is the expected way out from stop and is not
                // printed; the loop test then ends the thread.
                if (!ntp.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void putNtpTime(byte[] buffer, int offset, long ms) {
        // The seconds since 1900 fill the first four bytes, big-endian and cut to 32 bits by the
        // byte casts. The milliseconds become a 32-bit binary fraction: 1500 ms gives 1 second
        // plus the offset, and fraction 500 × 2^32 / 1000 = 0x80000000. floorDiv and floorMod keep
        // times before 1970 correct.
        long seconds = Math.floorDiv(ms, 1000L) + NTP_EPOCH_OFFSET;
        long fraction = Math.floorMod(ms, 1000L) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    // --- Helpers ---

    private List<JsonObject> list(String name) {
        List<JsonObject> out = new ArrayList<>();
        // The list is fresh on each call, but its elements are the live objects of data, so
        // changes to them change the server's state.
        for (JsonElement e : data.getAsJsonArray(name)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private List<JsonObject> sorted(String name, final String key) {
        List<JsonObject> out = list(name);
        // Every object must have a numeric value under key; equal values keep data order, since
        // List.sort is stable.
        out.sort(Comparator.comparingInt(o -> o.get(key).getAsInt()));
        return out;
    }

    private JsonObject byId(String name, String id) {
        for (JsonObject o : list(name)) {
            // Ids are compared in string form, so a query's "5" matches a numeric 5; a null id
            // matches nothing.
            if (str(o, "id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key or a JSON null gives "", so equals comparisons on the result never see
        // null; an object or array value throws.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonArray arrayOf(JsonElement element) {
        JsonArray array = new JsonArray();
        // A one-element array is the form that checkupdate.php, checkauth.php, getfp.php and
        // getnotification.php answer with.
        array.add(element);
        return array;
    }

    /** The request body's object: the first element of a JSON array, or the object itself. */
    private static JsonObject firstObject(String body) {
        // A blank body gives an empty object. Invalid JSON throws, which handle turns into a 500;
        // an empty array or a non-object value also gives an empty object.
        JsonElement e = body.trim().isEmpty() ? null : JsonParser.parseString(body);
        if (e != null && e.isJsonArray() && e.getAsJsonArray().size() > 0) {
            e = e.getAsJsonArray().get(0);
        }
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            // A name without = maps to "", and a repeated name keeps its last value. URLDecoder
            // turns + into a space, and a missing query gives an empty map.
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop ends when read returns -1 at the end of the stream; the bytes are then decoded
        // as UTF-8.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

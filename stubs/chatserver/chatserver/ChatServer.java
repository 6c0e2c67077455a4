/*
 * Chat server stand-in. The support chat's real server can't be had, so this is a small working
 * replacement written from what the client calls (ChatApiService, ChatApi, RetrofitConfig,
 * ChatController, PrechatController, InputController, WebSocketController). Everything is kept in
 * memory; one operator answers at this program's console. It imports none of the project's classes.
 *
 * Start (from the project folder, after the classes are compiled):
 *   java -cp <classes>:<gson.jar>:<Java-WebSocket.jar>:<slf4j-api.jar> chatserver.ChatServer [httpPort [wsPort [dataFile]]]
 * Settings (system properties; arguments win):
 *   chat.http.port  HTTP API port, default 8090 (0 = a free port)
 *   chat.ws.port    WebSocket port, default 8091 (0 = a free port)
 *   chat.data       data file (showcases, prechat and questionnaire fields, accounts, suggestion
 *                   phrases, texts, earlier conversations of known visitors), read from the file system; default
 *                   stubs/chatserver/chatserver-data.json relative to the working directory
 *   chat.csrf.ttl   seconds a CSRF token stays valid, default 3600
 *   chat.verbose    true = also print every HTTP request
 * Both servers bind to localhost only. The client's api host is http://localhost:8090 (every path
 * starts with /visitor/...), its ws host ws://localhost:8091/ (it adds ?type=visitor&id=..&timestamp=..).
 * The api host must have no trailing slash: the client appends "/visitor/resource/..." to it for
 * file URLs, and the JDK's server refuses a "//visitor/..." request line (400 Bad request URI).
 *
 * Wire format (kept in one place, see gson()): JSON keys are the client's DTO field names; dates are
 * epoch milliseconds (JSON numbers); enums are their constant names (JSON strings).
 *
 * Operator commands (standard input, one a line). A command acts on the visitor's most recently
 * active conversation; put "@<conversationId> " in front to pick another one.
 *   help                                   this list
 *   text <message>                         operator message
 *   buttons <text> | key=Label | ...       message with buttons ("buttons!" also blocks typed input)
 *   details <text> | <details>             message with expandable details
 *   tooltip <text> | <tooltip>             message with a tooltip
 *   location [text]                        ask the visitor for their location
 *   file <path> [| caption]                send a file from this machine
 *   assign [accountId] [text]              operator takes the conversation (ASSIGN)
 *   route [accountId] [text]               conversation goes to another operator (ROUTING)
 *   handling [text]                        conversation handed to a human operator (AGENT_HANDLING)
 *   system <text>                          system note
 *   typing [text]                          show "operator is typing"
 *   rate                                   ask the visitor to rate the conversation (RATE_REQUEST)
 *   resolve [text]                         close the conversation (RESOLVE)
 *   block [showcaseId] [text] / unblock [showcaseId]   block or unblock a showcase
 *   offline [showcaseId] / online [showcaseId]         showcase offline or online (told at the next welcome)
 *   fail 503|403|off [path end]            answer every API call (or those whose path ends so, e.g.
 *                                          voicemessage) with that HTTP error (503 service
 *                                          unavailable, 403 user blocked) until "fail off"
 *   drop                                   close the visitor's WebSocket (the client reconnects)
 *   voice [path.wav]                       operator voice (TEXT_TO_SPEECH; without a path a 1 s tone)
 *   call answer <sdp> | call candidate <candidate> | call mic on|off | call camera on|off | call reject
 *   quit                                   stop the server (console only)
 * What the visitor does (authorize, attributes, starts, messages, files, ratings, answers, typing,
 * reads, call signals) is printed on standard output.
 * Video call: the app loads the call page GET /visitor/{showcaseId}/online/dialog/{conversationId}/call;
 * its offer and candidates are printed as CALL lines; answer with the session description's JSON,
 * e.g. call answer {"type":"answer","sdp":"v=0..."}, and a candidate's JSON.
 *
 * In-process use (tests): ChatServer s = ChatServer.start(0, 0); s.httpPort(), s.wsPort(),
 * s.apiHost(), s.wsHost(), s.command("text Hello"), s.log(), s.awaitLog("MESSAGE", 5000), s.stop().
 */
package chatserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatServer {

    static final String HELP = String.join("\n",
            "Commands (\"@<conversationId> <command>\" picks a conversation):",
            "  text <message> | buttons <text> | key=Label | ...  (buttons! blocks input)",
            "  details <text> | <details> | tooltip <text> | <tooltip> | location [text]",
            "  file <path> [| caption] | voice [path.wav]",
            "  assign [accountId] [text] | route [accountId] [text] | handling [text] | system <text>",
            "  typing [text] | rate | resolve [text] | block [showcaseId] [text] | unblock [showcaseId]",
            "  offline [showcaseId] | online [showcaseId] | fail 503|403|off [path end] | drop",
            "  call answer <sdp> | call candidate <c> | call mic on|off | call camera on|off | call reject",
            "  help | quit");

    // ---------------------------------------------------------------- wire format (one place)

    /**
     * As the client's GsonConfig: dates are epoch milliseconds, enums plain names (strings in the
     * model classes below), except an account's role, an object with its "name" (see role()).
     */
    static Gson gson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(d.getTime()))
                .create();
    }

    private final Gson gson = gson();

    /** ChatAccount.role as the client's EnumDeserializer reads it: {"name":"OPERATOR"}. */
    static JsonObject role(String name) {
        JsonObject role = new JsonObject();
        role.addProperty("name", name);
        return role;
    }

    // ---------------------------------------------------------------- model (JSON = client DTOs)

    static final class Kv {
        String key, value;
        Kv(String key, String value) { this.key = key; this.value = value; }
    }

    static final class TextView {
        String text = "";
        String contentType = "text/plain";
        Long attachId;
        String buttonKey, detailedText, tooltipText;
        boolean isButtonsBlockText;
        List<Kv> buttons = new ArrayList<>();
        String userGeneratedUid;
        long duration;
    }

    static final class Event {
        long id;
        String type, direction;
        long conversationId;
        Long showcaseId;
        long accountId, previousAccountId;
        boolean recommendToReroute;
        Date creationTimestamp, deliverTimestamp, readTimestamp;
        TextView textView = new TextView();
        JsonObject rateView, location;
        Kv attribute;
    }

    /** Serialized as the client's ChatConversation. */
    static final class Conv {
        long id, lastAssignedAccountId;
        boolean operatorAssigned, recommendToReroute, resolved, robotProcessed;
        long visitorId;
        transient long showcaseId;
        transient final List<Event> events = new ArrayList<>();
    }

    /** Serialized as the client's ChatFile. */
    static final class FileRec {
        long id;
        Date regDate;
        Long ownerId;
        String filename, mimeType;
        long length;
        String md5;
        transient byte[] bytes;
    }

    static final class Visitor {
        long id, customerId;
        String crmId;
        final Map<String, String> attrs = new LinkedHashMap<>();
    }

    // ---------------------------------------------------------------- state

    private final JsonObject data;
    private final Map<Long, JsonObject> showcases = new LinkedHashMap<>();
    private final Map<Long, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, Long> csrfTokens = new HashMap<>();
    private final Map<String, Visitor> sessions = new HashMap<>();
    private final Map<String, Visitor> visitorsByCrm = new HashMap<>();
    private final Map<Long, Conv> convs = new LinkedHashMap<>();
    private final Map<Long, FileRec> files = new HashMap<>();
    private final Map<Long, Set<WebSocket>> sockets = new ConcurrentHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final long csrfTtlMs = Long.getLong("chat.csrf.ttl", 3600) * 1000;
    private final boolean verbose = Boolean.getBoolean("chat.verbose");
    private long nextVisitor = 101, nextCustomer = 501, nextConv = 1001, nextEvent = 1, nextFile = 5001, lastTs;
    private Conv current;
    private int failCode;
    private String failPath = "";
    private HttpServer http;
    private Ws ws;

    private ChatServer(JsonObject data) {
        this.data = data;
        for (JsonElement s : data.getAsJsonArray("showcases"))
            showcases.put(s.getAsJsonObject().getAsJsonObject("showcase").get("id").getAsLong(), s.getAsJsonObject());
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject().deepCopy();
            account.add("role", role(account.get("role").getAsString()));
            accounts.put(account.get("accountId").getAsLong(), account);
        }
    }

    // ---------------------------------------------------------------- start / stop / test access

    public static Path dataPath() {
        return Paths.get(System.getProperty("chat.data", "stubs/chatserver/chatserver-data.json"));
    }

    public static ChatServer start(int httpPort, int wsPort) throws IOException {
        return start(httpPort, wsPort, dataPath());
    }

    public static ChatServer start(int httpPort, int wsPort, Path dataFile) throws IOException {
        if (!Files.isRegularFile(dataFile))
            throw new IOException("Chat server data file not found: " + dataFile.toAbsolutePath() + " (set -Dchat.data=...)");
        JsonObject data = new Gson().fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), JsonObject.class);
        ChatServer s = new ChatServer(data);
        InetAddress localhost = InetAddress.getLoopbackAddress();
        s.http = HttpServer.create(new InetSocketAddress(localhost, httpPort), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.ws = s.new Ws(new InetSocketAddress(localhost, wsPort));
        s.ws.start();
        try {
            if (!s.ws.started.await(10, TimeUnit.SECONDS) || s.ws.failure != null) {
                s.http.stop(0);
                throw new IOException("WebSocket server did not start on port " + wsPort, s.ws.failure);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return s;
    }

    public void stop() {
        http.stop(0);
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int wsPort() { return ws.getPort(); }

    public String apiHost() { return "http://localhost:" + httpPort(); }

    public String wsHost() { return "ws://localhost:" + wsPort() + "/"; }

    /** Every line printed so far: what the visitor did, and the replies to operator commands. */
    public synchronized List<String> log() { return new ArrayList<>(log); }

    /** Waits for a printed line containing the text; returns it, or null after the timeout. */
    public synchronized String awaitLog(String contains, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (int seen = 0; ; ) {
            for (; seen < log.size(); seen++) if (log.get(seen).contains(contains)) return log.get(seen);
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    private synchronized void log(String line) {
        log.add(line);
        System.out.println(line);
        notifyAll();
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("chat.http.port", 8090);
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("chat.ws.port", 8091);
        Path dataFile = args.length > 2 ? Paths.get(args[2]) : dataPath();
        ChatServer s = start(httpPort, wsPort, dataFile);
        System.out.println("Chat server stand-in: API " + s.apiHost() + ", WebSocket " + s.wsHost()
                + ", data " + dataFile + ". Type help for the operator commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) {
                s.stop();
                return;
            }
            s.command(line);
        }
        new CountDownLatch(1).await(); // no console (input closed): keep serving
    }

    // ---------------------------------------------------------------- HTTP

    /** One request: method, path segments, query, cookies and the response being built. */
    final class Req {
        final HttpExchange ex;
        final String method;
        final String[] seg;
        final Map<String, String> query = new HashMap<>(), cookies = new HashMap<>();
        final long[] num = new long[4];
        final byte[] body;
        String session;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            seg = path.split("/");
            for (int i = 0; i < seg.length; i++) seg[i] = URLDecoder.decode(seg[i], StandardCharsets.UTF_8);
            if (uri.getRawQuery() != null)
                for (String p : uri.getRawQuery().split("&")) {
                    int eq = p.indexOf('=');
                    if (eq > 0) query.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
                }
            List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
            if (cookieHeaders != null)
                for (String h : cookieHeaders)
                    for (String c : h.split(";")) {
                        int eq = c.indexOf('=');
                        if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                    }
            body = ex.getRequestBody().readAllBytes();
        }

        /** Matches "GET" and a path such as "visitor/online/dialog/#/#/data"; # takes a number, * any segment. */
        boolean is(String m, String pattern) {
            return method.equals(m) && pattern.split("/").length == seg.length && under(pattern);
        }

        /** Matches a path that starts with the pattern, whatever the method. */
        boolean under(String pattern) {
            String[] p = pattern.split("/");
            if (p.length > seg.length) return false;
            for (int i = 0, n = 0; i < p.length; i++) {
                if (p[i].equals("*")) continue;
                if (p[i].equals("#")) {
                    if (!seg[i].matches("\\d{1,18}")) return false;
                    num[n++] = Long.parseLong(seg[i]);
                } else if (!p[i].equals(seg[i])) return false;
            }
            return true;
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        JsonObject json() {
            JsonElement e = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonElement.class);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        void send(int code, byte[] bytes, String type) throws IOException {
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            if (verbose) System.out.println("HTTP " + method + " " + ex.getRequestURI() + " -> " + code);
            ex.sendResponseHeaders(code, bytes == null || bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (bytes != null) out.write(bytes);
            }
        }

        void json(int code, Object o) throws IOException {
            send(code, gson.toJson(o).getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
        }

        void fail(int code, String message) throws IOException { json(code, map("message", message)); }
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            synchronized (this) {
                route(r);
            }
        } catch (Exception e) {
            log("! server error: " + e);
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws IOException {
        String session = r.cookies.get("CHATSESSION");
        if (session == null || !sessions.containsKey(session)) {
            session = UUID.randomUUID().toString();
            sessions.put(session, null);
            r.ex.getResponseHeaders().add("Set-Cookie", "CHATSESSION=" + session + "; Path=/; HttpOnly");
        }
        r.session = session;
        if (failCode != 0 && String.join("/", r.seg).endsWith(failPath)) {
            r.fail(failCode, failCode == 403 ? "Forbidden: user blocked" : "Service unavailable");
            return;
        }

        if (r.is("GET", "visitor/welcome/csrf")) {
            String token = UUID.randomUUID().toString();
            csrfTokens.put(token, System.currentTimeMillis());
            r.ex.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN=" + token + "; Path=/");
            r.json(200, map("headerName", "X-XSRF-TOKEN", "parameterName", "_csrf", "token", token));
            return;
        }
        if (r.method.equals("POST")) {
            String deny = csrfDenial(r);
            if (deny != null) {
                r.ex.getResponseHeaders().set("X-DENY-REASON", deny);
                r.fail(403, "Invalid CSRF token (" + deny + ")");
                return;
            }
        }
        if (r.is("POST", "visitor/welcome/#/authorize")) authorize(r);
        else if (r.is("POST", "visitor/welcome/#")) welcome(r);
        else if (r.is("GET", "visitor/welcome/#/data")) welcomeData(r);
        else if (r.is("GET", "visitor/welcome/#/showcase")) {
            if (showcase(r, r.num[0]) != null) r.json(200, showcases.get(r.num[0]).get("showcase"));
        } else if (r.is("POST", "visitor/welcome/#/setattributes")) {
            if (showcase(r, r.num[0]) == null) return;
            Visitor v = visitor(r, true);
            log("ATTRIBUTES visitor #" + v.id + " " + putAttributes(v, r.json()));
            r.json(200, new JsonObject());
        } else if (r.is("POST", "visitor/online/start/#")) start(r);
        else if (r.is("GET", "visitor/online/dialog/#/history/#")) history(r);
        else if (r.is("GET", "visitor/online/dialog/#/countUnread")) countUnread(r);
        else if (r.is("GET", "visitor/online/dialog/#/getSuggestion")) suggest(r);
        else if (r.is("GET", "visitor/online/dialog/#/#/suggest")) suggest(r);
        else if (r.is("POST", "visitor/resource/online/dialog/#/#/file")) upload(r);
        else if (r.is("GET", "visitor/resource/online/dialog/#/#/file/#")) {
            FileRec f = files.get(r.num[2]);
            if (f == null) r.fail(404, "File not found");
            else {
                r.ex.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + f.filename.replaceAll("[^ -~]|\"", "_")
                        + "\"; filename*=UTF-8''" + URLEncoder.encode(f.filename, StandardCharsets.UTF_8).replace("+", "%20"));
                r.send(200, f.bytes, f.mimeType);
            }
        } else if (r.is("GET", "visitor/#/online/dialog/#/call")) {
            if (conv(r, r.num[0], r.num[1]) != null) r.send(200, CALL_PAGE.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
        } else if (r.is("POST", "visitor/#/online/dialog/#/call/*")) {
            Conv c = conv(r, r.num[0], r.num[1]);
            if (c == null) return;
            log("CALL conv #" + c.id + " " + last(r) + ": " + new String(r.body, StandardCharsets.UTF_8));
            r.json(200, new JsonObject());
        } else if (r.under("visitor/online/dialog/#/#")) {
            Conv c = conv(r, r.num[0], r.num[1]);
            if (c != null) dialog(r, c);
        } else r.fail(404, "Not found: " + r.method + " /" + String.join("/", r.seg));
    }

    private static String last(Req r) { return r.seg[r.seg.length - 1]; }

    /**
     * The video call page the app's WebView shows. It talks to the app through the "deviceHandler"
     * object: postMessage(JSON {type, sdp}) to the app, onMessage(type, value) from it.
     */
    static final String CALL_PAGE = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
            <style>body{margin:0;background:#222;color:#eee;font:13px sans-serif}video{width:50%;background:#000}</style>
            </head><body>
            <video id="remote" autoplay playsinline></video><video id="local" autoplay muted playsinline></video>
            <div><button onclick="toggle('microphone')">Mic</button> <button onclick="toggle('camera')">Camera</button>
            <button onclick="send('fullscreen')">Full</button> <button onclick="send('halfscreen')">Half</button>
            <button onclick="send('hangup')">Hang up</button></div>
            <pre id="log"></pre>
            <script>
            var app = window.deviceHandler, pc = new RTCPeerConnection(), local = null, on = {microphone: true, camera: true};
            function log(s) { document.getElementById('log').textContent += s + '\\n'; }
            function send(type, sdp) { app.postMessage(JSON.stringify({type: type, sdp: sdp})); }
            function toggle(what) {
              on[what] = !on[what];
              if (local) (what == 'camera' ? local.getVideoTracks() : local.getAudioTracks()).forEach(function (t) { t.enabled = on[what]; });
              send(what, String(on[what]));
              log(what + ' ' + on[what]);
            }
            app.onMessage = function (type, value) {
              log('operator ' + type + ': ' + (typeof value == 'string' ? value : JSON.stringify(value)));
              if (type == 'answer') pc.setRemoteDescription(value).catch(log);
              if (type == 'candidate') pc.addIceCandidate(JSON.parse(value)).catch(log);
            };
            pc.ontrack = function (e) { document.getElementById('remote').srcObject = e.streams[0]; };
            pc.onicecandidate = function (e) { if (e.candidate) send('candidate', JSON.stringify(e.candidate)); };
            function offer(stream) {
              if (stream) {
                local = stream;
                document.getElementById('local').srcObject = stream;
                stream.getTracks().forEach(function (t) { pc.addTrack(t, stream); });
              }
              pc.createOffer({offerToReceiveAudio: true, offerToReceiveVideo: true})
                .then(function (o) { return pc.setLocalDescription(o); })
                .then(function () { send('offer', JSON.stringify(pc.localDescription)); log('offer sent'); }, log);
            }
            if (navigator.mediaDevices) navigator.mediaDevices.getUserMedia({video: true, audio: true}).then(offer, function (e) { log(e); offer(null); });
            else offer(null);
            </script>
            </body></html>
            """;

    /** Double-submit check: the X-XSRF-TOKEN header must carry a token this server issued. */
    private String csrfDenial(Req r) {
        String token = r.header("X-XSRF-TOKEN");
        if (token == null || token.isEmpty()) return "CSRF_MISSING";
        Long issued = csrfTokens.get(token);
        String cookie = r.cookies.get("XSRF-TOKEN");
        if (issued == null || System.currentTimeMillis() - issued > csrfTtlMs || (cookie != null && !cookie.equals(token)))
            return "CSRF_EXPIRED";
        return null;
    }

    private JsonObject showcase(Req r, long id) throws IOException {
        JsonObject s = showcases.get(id);
        if (s == null) r.fail(404, "Showcase " + id + " not found");
        return s;
    }

    /** The session's visitor, else the one the crmId header names, else (create) a new anonymous one. */
    private Visitor visitor(Req r, boolean create) {
        Visitor v = sessions.get(r.session);
        if (v == null && r.header("crmId") != null) v = visitorsByCrm.get(r.header("crmId"));
        if (v == null && create) {
            v = newVisitor(null);
            log("VISITOR #" + v.id + " (anonymous) opened the chat");
        }
        if (v != null) sessions.put(r.session, v);
        return v;
    }

    private Visitor newVisitor(String crmId) {
        Visitor v = new Visitor();
        v.id = nextVisitor++;
        v.customerId = nextCustomer++;
        v.crmId = crmId;
        if (crmId != null) visitorsByCrm.put(crmId, v);
        return v;
    }

    private static Map<String, String> putAttributes(Visitor v, JsonObject o) {
        Map<String, String> put = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (!e.getValue().isJsonNull()) put.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        v.attrs.putAll(put);
        return put;
    }

    private void authorize(Req r) throws IOException {
        if (showcase(r, r.num[0]) == null) return;
        JsonObject body = r.json();
        String crmId = body.has("crmId") && !body.get("crmId").isJsonNull() ? body.get("crmId").getAsString() : r.header("crmId");
        Visitor v = crmId != null ? visitorsByCrm.get(crmId) : sessions.get(r.session);
        if (v == null) v = history(newVisitor(crmId));
        sessions.put(r.session, v);
        log("AUTHORIZE visitor #" + v.id + " crmId=" + crmId + " attributes " + putAttributes(v, body));
        r.json(200, map("authData", map("customerId", v.customerId, "visitorId", v.id)));
    }

    /**
     * A visitor the data file knows by crmId comes with earlier, resolved conversations (the history
     * pages), made when the visitor first authorizes: their messages ("> " = the operator's) a minute
     * apart, daysAgo days back, then the resolve.
     */
    private Visitor history(Visitor v) {
        if (data.has("history"))
            for (JsonElement h : data.getAsJsonArray("history")) {
                JsonObject o = h.getAsJsonObject();
                if (!o.get("crmId").getAsString().equals(v.crmId)) continue;
                Conv c = new Conv();
                c.id = nextConv++;
                c.visitorId = v.id;
                c.showcaseId = o.get("showcaseId").getAsLong();
                c.lastAssignedAccountId = accounts.keySet().iterator().next();
                c.operatorAssigned = c.resolved = true;
                convs.put(c.id, c);
                long ts = System.currentTimeMillis() - o.get("daysAgo").getAsLong() * 86_400_000L;
                for (JsonElement m : o.getAsJsonArray("messages")) {
                    boolean operator = m.getAsString().startsWith("> ");
                    Event e = event(c, "TEXT", operator ? "TO_VISITOR" : "FROM_VISITOR", m.getAsString().substring(operator ? 2 : 0));
                    e.creationTimestamp = e.deliverTimestamp = e.readTimestamp = new Date(ts += 60_000);
                    if (operator) e.accountId = c.lastAssignedAccountId;
                }
                Event resolve = event(c, "RESOLVE", "NONE", str(showcases.get(c.showcaseId).getAsJsonObject("showcase"), "resolveText"));
                resolve.creationTimestamp = new Date(ts + 60_000);
                resolve.accountId = c.lastAssignedAccountId;
            }
        return v;
    }

    private void welcome(Req r) throws IOException {
        JsonObject sc = showcase(r, r.num[0]);
        if (sc == null) return;
        Visitor v = visitor(r, true);
        Map<String, String> attrs = putAttributes(v, r.json());
        Conv open = openConv(v, r.num[0]);
        log("WELCOME visitor #" + v.id + " showcase " + r.num[0] + (attrs.isEmpty() ? "" : " attributes " + attrs)
                + (open == null ? ", no open conversation" : ", open conversation #" + open.id));
        Map<String, Object> res = map("isOnline", sc.get("online").getAsBoolean(), "serverTime", System.currentTimeMillis(),
                "crmId", v.crmId, "showcase", sc.get("showcase"), "conversation", open,
                "needRateRequest", sc.get("needRateRequest").getAsBoolean(), "isInlinePrechat", isInline(sc),
                "isHumanAvailable", sc.get("humanAvailable").getAsBoolean(), "maxFileSize", data.get("maxFileSize").getAsLong());
        r.json(200, res);
    }

    /** As the client decides: fewer than two fields, counting a message placeholder as one. */
    private static boolean isInline(JsonObject sc) {
        String placeholder = str(sc.getAsJsonObject("showcase"), "messagePlaceholder");
        return sc.getAsJsonArray("onlineFields").size() + sc.getAsJsonArray("offlineFields").size()
                + (placeholder == null || placeholder.isEmpty() ? 0 : 1) < 2;
    }

    /** The showcase's online fields, with the visitor's known attribute values filled in. */
    private JsonArray prechatFields(JsonObject sc, Visitor v) {
        JsonArray fields = sc.getAsJsonArray("onlineFields").deepCopy();
        for (JsonElement f : fields) {
            JsonObject wrapper = f.getAsJsonObject().getAsJsonObject("attribute");
            JsonObject attribute = wrapper.getAsJsonObject("attribute");
            String value = v == null ? null : v.attrs.get(attribute.get("key").getAsString());
            if (value != null && attribute.get("type").getAsString().matches("STRING|EMAIL|PHONE|NUMBER"))
                wrapper.addProperty("valueObject", value);
        }
        return fields;
    }

    private void welcomeData(Req r) throws IOException {
        JsonObject sc = showcase(r, r.num[0]);
        if (sc == null) return;
        r.json(200, map("showcase", sc.get("showcase"), "offlineFields", sc.get("offlineFields"),
                "commonOnlineFields", prechatFields(sc, visitor(r, false)), "isOnline", sc.get("online").getAsBoolean()));
    }

    private Conv openConv(Visitor v, long showcaseId) {
        Conv open = null;
        for (Conv c : convs.values())
            if (c.visitorId == v.id && c.showcaseId == showcaseId && !c.resolved) open = c;
        return open;
    }

    /** Required fields (and the question) missing from a prechat form, as the wrapper's errors. */
    private List<Map<String, Object>> missing(JsonArray fields, Map<String, String> values) {
        List<Map<String, Object>> errors = new ArrayList<>();
        for (JsonElement f : fields) {
            JsonObject field = f.getAsJsonObject().getAsJsonObject("field");
            String key = f.getAsJsonObject().getAsJsonObject("attribute").getAsJsonObject("attribute").get("key").getAsString();
            String value = values.get(key);
            if (field != null && field.has("isRequired") && field.get("isRequired").getAsBoolean()
                    && (value == null || value.isBlank() || value.equals("[]")))
                errors.add(map("field", key, "message", text("fieldRequired")));
        }
        return errors;
    }

    private static Map<String, String> keyValues(JsonElement list) {
        Map<String, String> m = new LinkedHashMap<>();
        if (list != null && list.isJsonArray())
            for (JsonElement e : list.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                m.put(str(o, "key"), str(o, "value"));
            }
        return m;
    }

    private void start(Req r) throws IOException {
        JsonObject sc = showcase(r, r.num[0]);
        if (sc == null) return;
        JsonObject b = r.json();
        Visitor v = visitor(r, true);
        if (sc.getAsJsonObject("showcase").get("blocked").getAsBoolean()) {
            r.json(200, wrap("ACCESS_DENIED", null, List.of(map("message", str(sc.getAsJsonObject("showcase"), "blockedText")))));
            return;
        }
        String text = str(b, "text");
        Map<String, String> fields = keyValues(b.get("formFields"));
        if (b.has("formFields") && !b.get("formFields").isJsonNull()) { // sent from the prechat form
            Map<String, String> known = new HashMap<>(v.attrs);
            known.putAll(fields);
            List<Map<String, Object>> errors = missing(sc.getAsJsonArray("onlineFields"), known);
            if (text == null || text.isBlank()) errors.add(map("field", "initialText", "message", text("questionRequired")));
            if (!errors.isEmpty()) {
                log("START refused for visitor #" + v.id + ": missing " + errors.stream().map(e -> e.get("field")).toList());
                r.json(200, wrap("ERROR", null, errors));
                return;
            }
        }
        v.attrs.putAll(fields);
        Conv c = openConv(v, r.num[0]);
        if (c == null) {
            c = new Conv();
            c.id = nextConv++;
            c.visitorId = v.id;
            c.showcaseId = r.num[0];
            convs.put(c.id, c);
        }
        log("START conversation #" + c.id + " visitor #" + v.id + " showcase " + c.showcaseId + (fields.isEmpty() ? "" : " fields " + fields));
        Long attachId = number(b, "attachId"), duration = number(b, "duration");
        Event first = visitorEvent(c, b, attachId == null ? "TEXT" : duration != null && duration > 0 ? "VOICE_MESSAGE" : "ATTACH");
        r.json(200, wrap("OK", map("visitorId", v.id, "conversationId", c.id, "serverTimestamp", System.currentTimeMillis(),
                "firstEvent", first), List.of()));
    }

    /** A message, attachment, voice message or location from the visitor, printed for the operator. */
    private Event visitorEvent(Conv c, JsonObject b, String type) {
        String text = str(b, "text");
        Long fileId = number(b, "fileId") != null ? number(b, "fileId") : number(b, "attachId");
        long duration = number(b, "duration") != null ? number(b, "duration") : 0;
        if (type.equals("VOICE_MESSAGE") && (text == null || text.isEmpty())) text = text("voiceMessage");
        Event e = event(c, type, "FROM_VISITOR", text);
        e.deliverTimestamp = e.creationTimestamp;
        e.textView.userGeneratedUid = str(b, "guid");
        e.textView.buttonKey = str(b, "buttonKey");
        e.textView.attachId = fileId;
        e.textView.duration = duration;
        if (b.has("location") && b.get("location").isJsonObject()) e.location = b.getAsJsonObject("location");
        FileRec f = fileId == null ? null : files.get(fileId);
        log("MESSAGE conv #" + c.id + " event #" + e.id + " " + type + ": " + e.textView.text
                + (e.textView.buttonKey != null ? " [button " + e.textView.buttonKey + "]" : "")
                + (f != null ? " [file #" + f.id + " " + f.filename + ", " + f.length + " bytes, " + f.mimeType + "]" : "")
                + (duration > 0 ? " [" + duration + " ms]" : "")
                + (e.location != null ? " [location " + e.location + "]" : ""));
        current = c;
        return e;
    }

    private Event event(Conv c, String type, String direction, String text) {
        Event e = new Event();
        e.id = nextEvent++;
        e.type = type;
        e.direction = direction;
        e.conversationId = c.id;
        e.showcaseId = c.showcaseId;
        lastTs = Math.max(System.currentTimeMillis(), lastTs + 1); // unique, rising: the client's cursor
        e.creationTimestamp = new Date(lastTs);
        e.textView.text = text == null ? "" : text;
        c.events.add(e);
        return e;
    }

    /** A conversation of this showcase that belongs to the caller (when the caller is known). */
    private Conv conv(Req r, long showcaseId, long id) throws IOException {
        Conv c = convs.get(id);
        Visitor v = visitor(r, false);
        if (c == null || c.showcaseId != showcaseId || (v != null && v.id != c.visitorId)) {
            r.fail(404, "Conversation " + id + " not found");
            return null;
        }
        return c;
    }

    private void history(Req r) throws IOException {
        Visitor v = visitor(r, false);
        List<Conv> mine = new ArrayList<>();
        for (Conv c : convs.values()) if (v != null && c.visitorId == v.id && c.showcaseId == r.num[0]) mine.add(0, c);
        if (r.num[1] < mine.size()) r.json(200, mine.get((int) r.num[1]));
        else r.send(204, null, null); // no more history
    }

    private void countUnread(Req r) throws IOException {
        Visitor v = visitor(r, false);
        int n = 0;
        for (Conv c : convs.values())
            if (v != null && c.visitorId == v.id && c.showcaseId == r.num[0])
                for (Event e : c.events)
                    if ("TO_VISITOR".equals(e.direction) && e.readTimestamp == null) n++;
        r.json(200, map("count", n));
    }

    private void suggest(Req r) throws IOException {
        String typed = r.query.getOrDefault("textToComplete", "").trim().toLowerCase();
        List<Map<String, Object>> found = new ArrayList<>();
        JsonArray phrases = data.getAsJsonArray("suggestions");
        for (int i = 0; i < phrases.size() && found.size() < 5; i++) {
            String phrase = phrases.get(i).getAsString();
            if (!typed.isEmpty() && phrase.toLowerCase().contains(typed))
                found.add(map("tagId", 1, "suggestId", i + 1, "text", phrase));
        }
        r.json(200, wrap("OK", found, List.of()));
    }

    /** The multipart part named "file" becomes a stored file; the answer is its ChatFile. */
    private void upload(Req r) throws IOException {
        String boundary = find(String.valueOf(r.header("Content-Type")), "boundary=\"?([^\";]+)", null);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = new byte[r.body.length + 2];
        body[0] = '\r';
        body[1] = '\n';
        System.arraycopy(r.body, 0, body, 2, r.body.length);
        for (int at = indexOf(body, delim, 0); boundary != null && at >= 0; ) {
            int headStart = at + delim.length + 2, headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            if (find(head, "[;\\s]name=\"(file)\"", null) != null) {
                long max = data.get("maxFileSize").getAsLong();
                if (max >= 0 && next - headEnd - 4 > max) {
                    r.fail(413, "File is larger than " + max + " bytes");
                    return;
                }
                FileRec f = storeFile(find(head, "filename=\"([^\"]*)\"", "file"),
                        find(head, "content-type:\\s*([^\\r\\n]+)", "application/octet-stream"), Arrays.copyOfRange(body, headEnd + 4, next));
                Visitor v = visitor(r, false);
                f.ownerId = v == null ? null : v.id;
                log("FILE uploaded by visitor #" + f.ownerId + ": #" + f.id + " " + f.filename + " (" + f.length + " bytes, " + f.mimeType + ")");
                r.json(200, f);
                return;
            }
            at = next;
        }
        r.fail(400, "Multipart part \"file\" expected");
    }

    private static String find(String s, String regex, String otherwise) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(s);
        return m.find() ? m.group(1).trim() : otherwise;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private FileRec storeFile(String name, String mime, byte[] bytes) {
        FileRec f = new FileRec();
        f.id = nextFile++;
        f.regDate = new Date();
        f.filename = name;
        f.mimeType = mime;
        f.length = bytes.length;
        f.bytes = bytes;
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) md5.append(String.format("%02x", x));
            f.md5 = md5.toString();
        } catch (Exception ignored) {
        }
        files.put(f.id, f);
        return f;
    }

    /** Calls under /visitor/online/dialog/{showcaseId}/{conversationId}/... */
    private void dialog(Req r, Conv c) throws IOException {
        String rest = String.join("/", Arrays.copyOfRange(r.seg, 5, r.seg.length));
        if (r.is("GET", "visitor/online/dialog/#/#/data")) {
            String cursor = r.query.get("lastEventTimestamp");
            List<Event> events = new ArrayList<>();
            Map<String, Object> attachments = new LinkedHashMap<>(), accountMap = new LinkedHashMap<>();
            for (Event e : c.events) {
                if (cursor != null && e.creationTimestamp.getTime() <= Long.parseLong(cursor)) continue;
                events.add(e);
                if (e.textView.attachId != null && files.containsKey(e.textView.attachId))
                    attachments.put(String.valueOf(e.textView.attachId), files.get(e.textView.attachId));
                for (long a : new long[]{e.accountId, e.previousAccountId})
                    if (accounts.containsKey(a)) accountMap.put(String.valueOf(a), accounts.get(a));
            }
            r.json(200, map("events", events, "attachmentsMap", attachments, "accountMap", accountMap));
        } else if (r.is("GET", "visitor/online/dialog/#/#/info")) {
            r.json(200, map("chatConversation", c, "account", accounts.get(c.lastAssignedAccountId), "canTypeMessages", true));
        } else if (r.is("POST", "visitor/online/dialog/#/#/message")) {
            JsonObject b = r.json();
            r.json(200, wrap("OK", visitorEvent(c, b, str(b, "buttonKey") != null ? "SELECTION_ANSWER" : "TEXT"), List.of()));
        } else if (r.is("POST", "visitor/online/dialog/#/#/attachment")) {
            r.json(200, wrap("OK", visitorEvent(c, r.json(), "ATTACH"), List.of()));
            tell(c, "CONVERSATION_NEW_EVENT", null); // the client shows its attachment when told of it
        } else if (r.is("POST", "visitor/online/dialog/#/#/voicemessage")) {
            r.json(200, wrap("OK", visitorEvent(c, r.json(), "VOICE_MESSAGE"), List.of()));
        } else if (r.is("POST", "visitor/online/dialog/#/#/#/markDelivered") || r.is("POST", "visitor/online/dialog/#/#/#/markRead")) {
            boolean read = last(r).equals("markRead");
            Event ref = null;
            for (Event e : c.events)
                if (e.id <= r.num[2] && "TO_VISITOR".equals(e.direction)) {
                    Date now = new Date();
                    if (e.deliverTimestamp == null) e.deliverTimestamp = now;
                    if (read && e.readTimestamp == null) e.readTimestamp = now;
                    ref = e;
                }
            if (ref != null) {
                log((read ? "READ" : "DELIVERED") + " conv #" + c.id + " up to event #" + r.num[2]);
                statusUpdate(c, "operatorEvent", ref);
            }
            r.json(200, wrap("OK", null, List.of()));
        } else if (r.is("POST", "visitor/online/dialog/#/#/rate")) {
            String rating = "0";
            JsonElement b = gson.fromJson(new String(r.body, StandardCharsets.UTF_8), JsonElement.class);
            if (b != null && b.isJsonPrimitive()) rating = b.getAsString();
            else if (b != null && b.isJsonObject())
                for (Map.Entry<String, JsonElement> e : b.getAsJsonObject().entrySet())
                    if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber()) rating = e.getValue().getAsString();
            Event e = event(c, "RATE_RESPONSE", "FROM_VISITOR", rating);
            log("RATE conv #" + c.id + ": " + rating);
            publish(c, e);
            r.json(200, wrap("OK", null, List.of()));
        } else if (r.is("POST", "visitor/online/dialog/#/#/offer-rate")) {
            log("OFFER-RATE conv #" + c.id + ": the visitor wants to rate");
            publish(c, rateRequest(c));
            r.json(200, wrap("OK", null, List.of()));
        } else if (r.is("POST", "visitor/online/dialog/#/#/typing/visitor")) {
            log("TYPING conv #" + c.id + ": the visitor is typing");
            r.json(200, new JsonObject());
        } else if (r.is("GET", "visitor/online/dialog/#/#/questionary")) {
            JsonElement q = showcases.get(c.showcaseId).get("questionnaire");
            if (q == null) r.send(200, new byte[0], "application/json"); // none
            else r.json(200, q);
        } else if (r.is("POST", "visitor/online/dialog/#/#/questionary")) {
            Map<String, String> answers = keyValues(r.json().get("answers"));
            JsonObject q = showcases.get(c.showcaseId).getAsJsonObject("questionnaire");
            List<Map<String, Object>> errors = q == null ? List.of() : missing(q.getAsJsonArray("fields"), answers);
            log("QUESTIONNAIRE conv #" + c.id + " answers " + answers + (errors.isEmpty() ? "" : " (missing required answers)"));
            r.json(200, wrap(errors.isEmpty() ? "OK" : "ERROR", null, errors));
        } else if (r.is("POST", "visitor/online/dialog/#/#/questionary/finish")) {
            log("QUESTIONNAIRE-FINISH conv #" + c.id);
            r.json(200, wrap("OK", null, List.of()));
        } else r.fail(404, "Not found: " + r.method + " .../" + rest);
    }

    private Event rateRequest(Conv c) {
        JsonObject showcase = showcases.get(c.showcaseId).getAsJsonObject("showcase");
        Event e = event(c, "RATE_REQUEST", "TO_VISITOR", str(showcase, "rateText"));
        e.accountId = operatorOf(c);
        e.rateView = new JsonObject();
        e.rateView.addProperty("rateRequestBaseKey", "CSAT");
        e.rateView.addProperty("rateRequestBaseGradations", 5);
        return e;
    }

    private static Map<String, Object> wrap(String status, Object result, List<Map<String, Object>> errors) {
        Map<String, Object> m = map("status", status, "result", result);
        m.put("errors", errors);
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static Long number(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? Long.valueOf(o.get(key).getAsLong()) : null;
    }

    private String text(String key) { return data.getAsJsonObject("texts").get(key).getAsString(); }

    // ---------------------------------------------------------------- WebSocket

    final class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Ws(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
        }

        @Override public void onStart() { started.countDown(); }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Map<String, String> q = new HashMap<>();
            String res = handshake.getResourceDescriptor();
            if (res.contains("?"))
                for (String p : res.substring(res.indexOf('?') + 1).split("&"))
                    if (p.indexOf('=') > 0) q.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
            long id;
            try {
                id = Long.parseLong(q.getOrDefault("id", ""));
            } catch (NumberFormatException e) {
                conn.close(1008, "id expected");
                return;
            }
            conn.setAttachment(id);
            sockets.computeIfAbsent(id, k -> new CopyOnWriteArraySet<>()).add(conn);
            log("SOCKET visitor #" + id + " connected (" + q.get("type") + ", timestamp " + q.get("timestamp") + ")");
        }

        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Long id = conn.getAttachment();
            if (id != null && sockets.containsKey(id) && sockets.get(id).remove(conn))
                log("SOCKET visitor #" + id + " disconnected");
        }

        @Override public void onMessage(WebSocket conn, String message) { }

        @Override public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }
    }

    /** Sends {"type":..,"details":..,"conversationId":..,"timestamp":<now ms>} to the visitor's sockets (c null: to all). */
    private void tell(Conv c, String type, String details) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        if (details != null) m.addProperty("details", details);
        if (c != null) m.addProperty("conversationId", c.id);
        m.addProperty("timestamp", System.currentTimeMillis());
        for (Map.Entry<Long, Set<WebSocket>> visitor : sockets.entrySet())
            if (c == null || visitor.getKey() == c.visitorId)
                for (WebSocket s : visitor.getValue()) if (s.isOpen()) s.send(m.toString());
    }

    private void statusUpdate(Conv c, String side, Event e) {
        tell(c, "CONVERSATION_MESSAGE_STATUS_UPDATE", gson.toJson(map(side, map("id", e.id,
                "creationTimestamp", e.creationTimestamp, "readTimestamp", e.readTimestamp,
                "deliverTimestamp", e.deliverTimestamp, "direction", e.direction))));
    }

    /** A server-made event: an operator reply marks the visitor's messages read; then the visitor is told. */
    private void publish(Conv c, Event e) {
        if ("TO_VISITOR".equals(e.direction)) {
            Event lastRead = null;
            for (Event v : c.events)
                if ("FROM_VISITOR".equals(v.direction) && v.readTimestamp == null) {
                    v.readTimestamp = e.creationTimestamp;
                    lastRead = v;
                }
            if (lastRead != null) statusUpdate(c, "visitorEvent", lastRead);
        }
        tell(c, "CONVERSATION_NEW_EVENT", null);
    }

    // ---------------------------------------------------------------- operator console

    private long operatorOf(Conv c) {
        return c.lastAssignedAccountId != 0 ? c.lastAssignedAccountId : accounts.keySet().iterator().next();
    }

    private String reply(String s) {
        log(s);
        return s;
    }

    /** Runs one operator command line and returns the reply it printed. */
    public synchronized String command(String line) {
        line = line.trim();
        if (line.isEmpty()) return "";
        Conv c = current != null ? current : convs.values().stream().reduce((a, b) -> b).orElse(null);
        if (line.startsWith("@")) {
            String[] at = line.substring(1).split("\\s+", 2);
            c = at[0].matches("\\d+") ? convs.get(Long.parseLong(at[0])) : null;
            if (c == null) return reply("! no conversation " + at[0]);
            line = at.length > 1 ? at[1] : "";
        }
        String[] w = line.split("\\s+", 2);
        String cmd = w[0].toLowerCase(), arg = w.length > 1 ? w[1].trim() : "";
        String[] parts = arg.split("\\s*\\|\\s*");
        try {
            switch (cmd) {
                case "help":
                    return reply(HELP);
                case "block":
                case "unblock": {
                    String[] a = arg.split("\\s+", 2);
                    long id = a[0].matches("\\d+") && showcases.containsKey(Long.parseLong(a[0])) ? Long.parseLong(a[0])
                            : c != null ? c.showcaseId : showcases.keySet().iterator().next();
                    String text = a[0].matches("\\d+") ? (a.length > 1 ? a[1] : "") : arg;
                    JsonObject showcase = showcases.get(id).getAsJsonObject("showcase");
                    showcase.addProperty("blocked", cmd.equals("block"));
                    if (!text.isEmpty()) showcase.addProperty("blockedText", text);
                    tell(null, "SHOWCASE_UPDATE", String.valueOf(id));
                    return reply("> showcase " + id + (cmd.equals("block") ? " blocked: " + str(showcase, "blockedText") : " unblocked"));
                }
                case "offline":
                case "online": {
                    long id = arg.matches("\\d+") && showcases.containsKey(Long.parseLong(arg)) ? Long.parseLong(arg)
                            : c != null ? c.showcaseId : showcases.keySet().iterator().next();
                    showcases.get(id).addProperty("online", cmd.equals("online"));
                    return reply("> showcase " + id + " " + cmd + " from the next welcome");
                }
                case "fail":
                    failCode = arg.matches("\\d{3}.*") ? Integer.parseInt(arg.substring(0, 3)) : 0;
                    failPath = arg.substring(Math.min(3, arg.length())).trim();
                    return reply(failCode == 0 ? "> API calls answered normally" : "> API calls answered with HTTP " + failCode);
                default:
            }
            if (c == null) return reply("! no conversation yet");
            JsonObject showcase = showcases.get(c.showcaseId).getAsJsonObject("showcase");
            Event e;
            switch (cmd) {
                case "text":
                    e = operatorEvent(c, "TEXT", required(arg));
                    break;
                case "buttons":
                case "buttons!":
                    e = operatorEvent(c, "SELECTION", required(parts[0]));
                    for (int i = 1; i < parts.length; i++) {
                        String[] kv = parts[i].split("=", 2);
                        e.textView.buttons.add(new Kv(kv[0].trim(), kv.length > 1 ? kv[1].trim() : kv[0].trim()));
                    }
                    e.textView.isButtonsBlockText = cmd.endsWith("!");
                    break;
                case "details":
                    e = operatorEvent(c, "TEXT", required(parts[0]));
                    e.textView.detailedText = parts.length > 1 ? parts[1] : required(null);
                    break;
                case "tooltip":
                    e = operatorEvent(c, "TEXT", required(parts[0]));
                    e.textView.tooltipText = parts.length > 1 ? parts[1] : required(null);
                    break;
                case "location":
                    e = operatorEvent(c, "INPUT_REQUEST", arg.isEmpty() ? text("locationRequest") : arg);
                    e.attribute = new Kv("LOCATION", "");
                    break;
                case "file": {
                    Path p = Paths.get(required(parts[0]));
                    FileRec f = storeFile(p.getFileName().toString(), mime(p), Files.readAllBytes(p));
                    e = operatorEvent(c, "ATTACH", parts.length > 1 ? parts[1] : "");
                    e.textView.attachId = f.id;
                    break;
                }
                case "assign":
                case "route": {
                    String[] a = arg.split("\\s+", 2);
                    boolean hasId = a[0].matches("\\d+");
                    long op = operatorOf(c);
                    long account = hasId ? Long.parseLong(a[0]) : cmd.equals("assign") ? op
                            : accounts.keySet().stream().filter(id -> id != op).findFirst().orElse(op);
                    if (!accounts.containsKey(account)) return reply("! no account " + account + ", known: " + accounts.keySet());
                    String text = hasId ? (a.length > 1 ? a[1] : "") : arg;
                    long previous = c.lastAssignedAccountId;
                    c.lastAssignedAccountId = account;
                    c.operatorAssigned = true;
                    e = event(c, cmd.equals("assign") ? "ASSIGN" : "ROUTING", "NONE",
                            text.isEmpty() ? str(showcase, cmd.equals("assign") ? "assignText" : "routeText") : text);
                    e.accountId = account;
                    e.previousAccountId = previous;
                    break;
                }
                case "handling":
                    e = event(c, "AGENT_HANDLING", "NONE", arg.isEmpty() ? str(showcase, "agentHandlingText") : arg);
                    e.accountId = operatorOf(c);
                    break;
                case "system":
                    e = event(c, "SYSTEM", "NONE", required(arg));
                    break;
                case "rate":
                    e = rateRequest(c);
                    break;
                case "resolve":
                    e = event(c, "RESOLVE", "NONE", arg.isEmpty() ? str(showcase, "resolveText") : arg);
                    e.accountId = operatorOf(c);
                    c.resolved = true;
                    break;
                case "drop":
                    for (WebSocket s : sockets.getOrDefault(c.visitorId, Set.of())) s.close(1001, "dropped by the operator");
                    return reply("> visitor #" + c.visitorId + ": sockets closed");
                case "typing":
                    tell(c, "CONVERSATION_AGENT_TYPING", arg.isEmpty() ? text("typing") : arg);
                    return reply("> conv #" + c.id + ": typing");
                case "voice": {
                    FileRec f = arg.isEmpty() ? storeFile("voice.wav", "audio/wav", tone())
                            : storeFile(Paths.get(arg).getFileName().toString(), "audio/wav", Files.readAllBytes(Paths.get(arg)));
                    tell(c, "TEXT_TO_SPEECH", String.valueOf(f.id));
                    return reply("> conv #" + c.id + ": operator voice, file #" + f.id);
                }
                case "call": {
                    String[] a = arg.split("\\s+", 2);
                    String sub = a[0].toLowerCase(), value = a.length > 1 ? a[1] : "";
                    String type = Map.of("answer", "WEBRTC_ANSWER", "candidate", "WEBRTC_CANDIDATE", "mic", "WEBRTC_MICROPHONE",
                            "camera", "WEBRTC_CAMERA", "reject", "WEBRTC_REJECT").get(sub);
                    if (type == null) return reply("! call answer|candidate|mic|camera|reject");
                    if (sub.equals("mic") || sub.equals("camera")) value = String.valueOf(value.equalsIgnoreCase("on") || value.equals("true"));
                    tell(c, type, value.isEmpty() ? null : value);
                    return reply("> conv #" + c.id + ": " + type + (value.isEmpty() ? "" : " " + value));
                }
                default:
                    return reply("! unknown command \"" + cmd + "\"; type help");
            }
            publish(c, e);
            return reply("> conv #" + c.id + ": " + e.type + " event #" + e.id + " " + e.textView.text);
        } catch (IOException ex) {
            return reply("! " + cmd + ": cannot read " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            return reply("! " + cmd + ": " + ex.getMessage() + "; type help");
        }
    }

    private Event operatorEvent(Conv c, String type, String text) {
        Event e = event(c, type, "TO_VISITOR", text);
        e.accountId = operatorOf(c);
        return e;
    }

    private static String required(String s) {
        if (s == null || s.isEmpty()) throw new IllegalArgumentException("text expected");
        return s;
    }

    private static String mime(Path p) {
        try {
            String m = Files.probeContentType(p);
            return m != null ? m : "application/octet-stream";
        } catch (IOException e) {
            return "application/octet-stream";
        }
    }

    /** One second of a 440 Hz tone, 8 kHz 16-bit mono WAV. */
    private static byte[] tone() {
        int rate = 8000, n = rate;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000));
        return b.array();
    }
}

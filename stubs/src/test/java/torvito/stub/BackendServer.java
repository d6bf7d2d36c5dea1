/*
 * A stand-in for the app's backend (www.ads.example and app.rewards.example), for the tests and the start
 * command. The app reaches it through the JVM's proxy settings (https.proxyHost/https.proxyPort, and the same for
 * http): an https request is tunnelled with CONNECT to its TLS server, whose certificate (for the backend's host
 * names) build/prepare.sh makes, and a plain one is passed to its http server, so every request keeps its own
 * host. It keeps members, sessions and referrals in memory and answers JSON; its settings (switches, rewards,
 * banned ids, cashback entries, affiliate offers, members to preload) come from a JSON file.
 */
package torvito.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BackendServer {

    private static final String ADS_HOST = "www.ads.example";
    private static final String REWARDS_HOST = "app.rewards.example";
    private static final File KEY_STORE = new File("target/backend-tls.p12");
    private static final char[] KEY_STORE_PASSWORD = "backend".toCharArray();

    /** A member; a member who signed up with another's invite code is also a referral of that one. */
    public static class Member {
        public int id;
        public String sid;
        public String name;
        public String email;
        public String phone;
        public String udid;
        public String inviteCode;
        public int credits;
        public int gems;
        public int joined;
        public Member referrer;
        public boolean claimed;
        public int claimedAt;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final JsonObject settings;
    private final List<Member> members = new ArrayList<>();
    private final Map<String, Member> sessions = new HashMap<>();
    private final HttpServer server;
    private final HttpsServer secureServer;
    private final SSLContext tls;
    private final ServerSocket proxy;
    private volatile int profileRequests;
    private volatile int plainRequests;

    private BackendServer(JsonObject settings, int port) throws IOException {
        this.settings = settings;
        if (settings.has("members")) {
            for (JsonElement e : settings.getAsJsonArray("members")) {
                JsonObject o = e.getAsJsonObject();
                Member m = addMember(o.get("sid").getAsString());
                m.name = string(o, "name");
                m.email = string(o, "email");
                m.credits = o.has("credits") ? o.get("credits").getAsInt() : 0;
                if (o.has("invite_code")) {
                    m.inviteCode = o.get("invite_code").getAsString();
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        tls = tls();
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        secureServer.createContext("/", this::handle);
        secureServer.start();
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> pass(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** The key and certificate from the key store, also trusted as the only certificate authority. */
    private static SSLContext tls() throws IOException {
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, KEY_STORE_PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A proxied connection: a CONNECT is answered and its tunnel joined to the https server; any other request
     * goes to the http server as it came.
     */
    private void pass(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
            int port = (connect ? secureServer : server).getAddress().getPort();
            try (Socket target = new Socket("127.0.0.1", port)) {
                if (connect) {
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    target.getOutputStream().write(head.toByteArray());
                }
                daemon(() -> copy(in, target));
                copy(target.getInputStream(), c);
            }
        } catch (IOException e) {
            // the client or the server closed the connection
        }
    }

    private static void copy(InputStream in, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed the connection
        }
    }

    /** Reads the settings file and starts the server on 127.0.0.1, on a free port. */
    public static BackendServer start(File settingsFile) throws IOException {
        return start(settingsFile, 0);
    }

    public static BackendServer start(File settingsFile, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(settingsFile.toPath(), StandardCharsets.UTF_8)) {
            return new BackendServer(new Gson().fromJson(reader, JsonObject.class), port);
        }
    }

    /** Starts the server on settings given as JSON, on a free port. */
    public static BackendServer start(JsonObject settings) throws IOException {
        return new BackendServer(settings, 0);
    }

    /** How many profile requests (act=profile, op=gui) the server has answered. */
    public int profileRequests() {
        return profileRequests;
    }

    /** How many requests came over plain http rather than through the TLS tunnel. */
    public int plainRequests() {
        return plainRequests;
    }

    /** Points this JVM's HttpURLConnection at the server, trusting its certificate: every request goes through it. */
    public static void useAsProxy(BackendServer server) {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.port()));
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.getSocketFactory());
    }

    /** The settings the server answers from; a test may change a switch before the app asks. */
    public JsonObject settings() {
        return settings;
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
        secureServer.stop(0);
    }

    /** Usage: BackendServer settings-file port */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Backend stand-in listening on 127.0.0.1:" + server.port()
                + " (use it as the proxy: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + server.port() + ")");
    }

    /** The member with this email or phone number, as the server holds it; null when there is none. */
    public synchronized Member member(String emailOrPhone) {
        for (Member m : members) {
            if (emailOrPhone.equals(m.email) || emailOrPhone.equals(m.phone)) {
                return m;
            }
        }
        return null;
    }

    /** Whether the member has a session the sign-out has not ended. */
    public synchronized boolean signedIn(Member member) {
        return sessions.containsValue(member);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        if (!(exchange instanceof HttpsExchange)) {
            plainRequests++;
        }
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":.*", "");
        String path = uri.getPath();
        Map<String, String> params = parseForm(uri.getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        params.putAll(parseForm(body.toString("UTF-8")));
        Member session = sessions.get(sessionToken(exchange));

        JsonObject answer = null;
        if (host.equals(REWARDS_HOST) && path.equals("/notice/")) {
            answer = notice();
        } else if ((host.equals(ADS_HOST) || host.equals(REWARDS_HOST)) && path.equals("/")
                && "register".equals(params.get("act"))) {
            answer = register(params, session, exchange);
        } else if (host.equals(ADS_HOST) && path.equals("/") && "profile".equals(params.get("act"))
                && "gui".equals(params.get("op"))) {
            answer = profile(session);
        } else if (host.equals(REWARDS_HOST) && path.equals("/profile/")) {
            answer = history(params, session);
        } else if (host.equals(REWARDS_HOST) && path.equals("/gem/")) {
            answer = claim(params.get("rid"));
        } else if (host.equals(REWARDS_HOST) && path.equals("/play_affiliates/")) {
            // the app sends the page url already encoded inside the parameter
            String url = params.get("url");
            answer = affiliate(url == null ? null : URLDecoder.decode(url, "UTF-8"));
        }

        byte[] out = answer == null ? "Not found".getBytes(StandardCharsets.UTF_8)
                : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject notice() {
        JsonObject o = result(true, null);
        o.add("app_key", settings.get("app_key"));
        o.add("allow_invite", settings.get("allow_invite"));
        o.add("allow_gambling_ads", settings.get("allow_gambling_ads"));
        return o;
    }

    private JsonObject register(Map<String, String> params, Member session, HttpExchange exchange) {
        String op = params.get("op");
        String sid = params.get("sid");
        if ("civ".equals(op)) {
            Member owner = byInviteCode(params.get("ivc"));
            if (owner == null) {
                return result(false, "This invitation code is not valid.");
            }
            JsonObject o = result(true, null);
            o.addProperty("fullname", owner.name);
            o.add("coin", settings.get("referral_coin"));
            return o;
        }
        if ("lo".equals(op)) {
            sessions.remove(sessionToken(exchange));
            return result(true, null);
        }
        JsonObject banned = settings.has("banned") ? settings.getAsJsonObject("banned") : new JsonObject();
        if (sid != null && banned.has(sid)) {
            JsonObject o = result(false, null);
            o.addProperty("banned", true);
            o.add("reason", reason(banned.get(sid).getAsString()));
            return o;
        }
        Member member = bySid(sid);
        if ("cr".equals(op)) {
            if (member == null) {
                return result(false, "No member with this sign-in.");
            }
            if (empty(member.email) && !empty(params.get("em"))) {
                member.email = params.get("em");
            }
            JsonObject o = signIn(member, exchange);
            o.addProperty("prompt_email", empty(member.email));
            return o;
        }
        if ("reg".equals(op)) {
            String ivc = params.get("ivc");
            Member referrer = byInviteCode(ivc);
            if (!empty(ivc) && referrer == null) {
                JsonObject o = result(false, null);
                o.add("reason", reason("This invitation code is not valid."));
                return o;
            }
            if (member == null) {
                member = addMember(sid);
                member.referrer = referrer;
            }
            if (!empty(params.get("nm"))) {
                member.name = params.get("nm");
            }
            if (!empty(params.get("em"))) {
                member.email = params.get("em");
            }
            if (!empty(params.get("phn"))) {
                member.phone = params.get("phn");
            }
            if (!empty(params.get("udid"))) {
                member.udid = params.get("udid");
            }
            return signIn(member, exchange);
        }
        return result(false, "Unknown operation.");
    }

    private JsonObject profile(Member member) {
        profileRequests++;
        if (member == null) {
            return result(false, "Please sign in again.");
        }
        JsonObject p = new JsonObject();
        p.addProperty("uid", member.id);
        p.addProperty("u_name", member.name);
        p.addProperty("u_mail", member.email);
        p.addProperty("u_credits", String.valueOf(member.credits));
        p.add("u_currency", settings.get("currency"));
        p.addProperty("u_redeem_credit", String.valueOf(member.credits));
        p.addProperty("gems", String.valueOf(member.gems));
        p.addProperty("invite_code", member.inviteCode);
        p.addProperty("invite_url", "http://" + REWARDS_HOST + "/invite/?ivc=" + member.inviteCode);
        p.addProperty("invited_coin", settings.get("referral_coin").getAsString());
        p.add("lifetime_earned", settings.get("lifetime_earned"));
        p.add("referral_gem", settings.get("referral_gem"));
        p.addProperty("default_referrer_coin", settings.get("default_referrer_coin").getAsString());
        p.add("enable_referral_sdk", settings.get("enable_referral_sdk"));
        JsonObject o = result(true, null);
        o.add("profile", p);
        o.add("tos", settings.get("tos"));
        return o;
    }

    /** htype=referrer: this member's referrals; htype=cashback: the settings' cashback entries. */
    private JsonObject history(Map<String, String> params, Member session) {
        Member member = null;
        for (Member m : members) {
            if (m.udid != null && m.udid.equals(params.get("udid"))) {
                member = m;
            }
        }
        if (member == null) {
            member = session;
        }
        JsonArray pending = new JsonArray();
        JsonArray completed = new JsonArray();
        if (member != null && "referrer".equals(params.get("htype"))) {
            for (Member m : members) {
                if (m.referrer != member) {
                    continue;
                }
                JsonObject r = new JsonObject();
                r.addProperty("r_name", empty(m.name) ? "Member " + m.id : m.name);
                if (m.claimed) {
                    r.add("gems", settings.get("referral_gem"));
                    r.addProperty("coins", 0);
                    r.addProperty("timestamp", m.claimedAt);
                    completed.add(r);
                } else {
                    r.addProperty("unqualified", true);
                    r.addProperty("gem_url", "http://" + REWARDS_HOST + "/gem/?rid=" + m.id);
                    r.addProperty("bonus_coins", settings.get("default_referrer_coin").getAsInt());
                    r.addProperty("timestamp", m.joined);
                    pending.add(r);
                }
            }
        } else if (member != null && "cashback".equals(params.get("htype")) && settings.has("cashback")) {
            JsonObject cashback = settings.getAsJsonObject("cashback");
            if (cashback.has("pending")) {
                pending = cashback.getAsJsonArray("pending");
            }
            if (cashback.has("completed")) {
                completed = cashback.getAsJsonArray("completed");
            }
        }
        JsonObject o = result(true, "");
        o.add("pending", pending);
        o.add("completed", completed);
        return o;
    }

    /** A gem_url: the first fetch gives the referrer the referral gems, later ones fail. */
    private JsonObject claim(String rid) {
        for (Member m : members) {
            if (String.valueOf(m.id).equals(rid) && m.referrer != null) {
                if (m.claimed) {
                    return result(false, "These gems were claimed already.");
                }
                m.claimed = true;
                m.claimedAt = now();
                m.referrer.gems += settings.get("referral_gem").getAsInt();
                return result(true, "");
            }
        }
        return result(false, "No such referral.");
    }

    private JsonObject affiliate(String url) {
        JsonObject offers = settings.has("affiliates") ? settings.getAsJsonObject("affiliates") : new JsonObject();
        if (url == null || !offers.has(url)) {
            return result(false, "No offer for this page.");
        }
        JsonObject o = offers.getAsJsonObject(url).deepCopy();
        o.addProperty("success", true);
        return o;
    }

    private Member addMember(String sid) {
        Member m = new Member();
        m.id = members.size() + 1;
        m.sid = sid;
        m.joined = now();
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(chars.charAt(random.nextInt(chars.length())));
        }
        m.inviteCode = code.toString();
        members.add(m);
        return m;
    }

    /** Starts a session for the member: its id in the answer, its cookie in Set-Cookie. */
    private JsonObject signIn(Member member, HttpExchange exchange) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(token, member);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
        JsonObject o = result(true, null);
        o.addProperty("id", member.id);
        return o;
    }

    private Member bySid(String sid) {
        for (Member m : members) {
            if (Objects.equals(m.sid, sid)) {
                return m;
            }
        }
        return null;
    }

    private Member byInviteCode(String code) {
        for (Member m : members) {
            if (m.inviteCode.equalsIgnoreCase(code)) {
                return m;
            }
        }
        return null;
    }

    private static String sessionToken(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("session")) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    private static JsonObject result(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        if (message != null) {
            o.addProperty("message", message);
        }
        return o;
    }

    private static JsonObject reason(String em) {
        JsonObject reason = new JsonObject();
        reason.addProperty("em", em);
        return reason;
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsString() : null;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}

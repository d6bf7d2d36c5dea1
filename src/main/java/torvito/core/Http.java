/*
 * Builds a request through chained setters, then execute opens an HttpURLConnection and adds the
 * User-Agent, App-Key and Cookie headers. For POST it writes the params as a form body, then
 * returns the body or Error.NETWORK. Every response's Set-Cookie headers are merged into one
 * cookie store, kept as JSON in the default preferences and keyed by cookie name. Open connections
 * are listed by tag so cancel can disconnect them. The stored cookies can also be copied into the
 * WebView CookieManager.
 */
package torvito.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request, built step by step and run with execute() (off the main thread). All
 * requests share one cookie store, kept in the preferences so the session outlives the app.
 */
public class Http {

    /**
     * Preference key whose value is a JSON array of Cookie objects.
     */
    private static final String PREF_COOKIES = "http_cookies";

    /** Sent as User-Agent when set. */
    public static String userAgent;

    /**
     * A HashMap allows a null key, so untagged requests are all grouped under null.
     */
    private static final Map<String, List<HttpURLConnection>> running = new HashMap<>();

    private String url;
    private boolean post;
    private Map<String, String> params;
    private String tag;
    /**
     * Sent as the App-Key header; set only by torvitoAuth or moocashAuth.
     */
    private String appKey;

    public static Http getInstance() {
        return new Http();
    }

    public Http url(String url) {
        this.url = url;
        return this;
    }

    /**
     * Sends the params as a form body instead of the query string.
     */
    public Http post() {
        this.post = true;
        return this;
    }

    public Http params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    /**
     * Names the request, so cancel(tag) can stop it.
     */
    public Http tag(String tag) {
        this.tag = tag;
        return this;
    }

    public Http torvitoAuth() {
        return appKey();
    }

    public Http moocashAuth() {
        return appKey();
    }

    private Http appKey() {
        NoticeResponse notice = NoticeBackend.getCachedNotice();
        // With no cached notice or no key, appKey keeps its value (null on a fresh instance) and
        // no App-Key header is sent.
        if (notice != null && notice.app_key != null) {
            appKey = notice.app_key;
        }
        return this;
    }

    /**
     * Runs the request: the body as a String on HTTP 2xx, else Error.NETWORK.
     */
    public Result execute() {
        String query = encode(params);
        String target = url;
        if (!post && !query.isEmpty()) {
            // Examples: "a" with "b=2" gives "a?b=2"; "a?x=1" gives "a?x=1&b=2"; "a?" gives
            // "a?b=2".
            if (url.endsWith("?") || url.endsWith("&")) {
                target = url + query;
            } else {
                target = url + (url.contains("?") ? "&" : "?") + query;
            }
        }

        HttpURLConnection connection = null;
        try {
            URL address = new URL(target);
            connection = (HttpURLConnection) address.openConnection();
            // Registered before any network I/O, so cancel(tag) can disconnect it while it is
            // connecting or reading.
            register(connection);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (appKey != null) {
                connection.setRequestProperty("App-Key", appKey);
            }
            String cookie = getCookie();
            // With no stored cookies getCookie returns "", and no Cookie header is added.
            if (!cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // For POST the encoded params become the body; null or empty params write zero
                // bytes.
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }

            int code = connection.getResponseCode();
            // Cookies are saved before the status check, so error responses also update the
            // session. The request host is recorded as each cookie's domain.
            storeCookies(address.getHost(), connection.getHeaderFields());
            // Any status outside 200 to 299, such as 404 or 500, gives Error.NETWORK without
            // reading the body.
            if (code < 200 || code >= 300) {
                return new Result(Error.NETWORK);
            }
            return new Result(null, read(connection.getInputStream()));
        } catch (IOException e) {
            Logger.debug("Http " + target + ": " + e);
            return new Result(Error.NETWORK);
        } finally {
            // This runs on every path, including cancelled requests, so the connection is always
            // released.
            if (connection != null) {
                unregister(connection);
                connection.disconnect();
            }
        }
    }

    /**
     * Pairs follow the map's iteration order, and URLEncoder turns spaces into '+'. For example
     * {q="a b", n="1"} gives "q=a+b&n=1", and a null value drops that pair.
     */
    private static String encode(Map<String, String> params) {
        if (params == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this cannot happen in practice.
            throw new RuntimeException(e);
        }
        return builder.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes are collected in 8 KB chunks and decoded once at the end, so a UTF-8 character
        // split across two chunks still decodes correctly.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private void register(HttpURLConnection connection) {
        synchronized (running) {
            List<HttpURLConnection> connections = running.get(tag);
            if (connections == null) {
                connections = new ArrayList<>();
                running.put(tag, connections);
            }
            connections.add(connection);
        }
    }

    private void unregister(HttpURLConnection connection) {
        synchronized (running) {
            List<HttpURLConnection> connections = running.get(tag);
            if (connections != null) {
                connections.remove(connection);
                // Empty lists are removed so finished tags don't stay in the map.
                if (connections.isEmpty()) {
                    running.remove(tag);
                }
            }
        }
    }

    /**
     * Stops the running requests of this tag; they end with Error.NETWORK.
     */
    public static void cancel(String tag) {
        List<HttpURLConnection> connections;
        synchronized (running) {
            // The list is taken out under the lock but disconnected outside it. When each
            // request's finally block later calls unregister, it finds no list for this tag.
            connections = running.remove(tag);
        }
        if (connections != null) {
            for (HttpURLConnection connection : connections) {
                connection.disconnect();
            }
        }
    }

    // Cookies

    private static class Cookie {
        /**
         * Only name, value and domain are kept; attributes such as path and expiry are not stored.
         */
        String name;
        String value;
        /** The host that set it. */
        String domain;
    }

    /**
     * The stored cookies by name, as kept in the preferences.
     */
    private static Map<String, Cookie> loadCookies() {
        // A LinkedHashMap keeps the stored order, so the Cookie header stays stable. Because keys
        // are names only, a same-named cookie from another host replaces the first.
        Map<String, Cookie> cookies = new LinkedHashMap<>();
        String json = preferences().getString(PREF_COOKIES, null);
        if (json != null) {
            for (Cookie cookie : new Gson().fromJson(json, Cookie[].class)) {
                cookies.put(cookie.name, cookie);
            }
        }
        return cookies;
    }

    private static void saveCookies(Map<String, Cookie> cookies) {
        preferences().edit().putString(PREF_COOKIES, new Gson().toJson(cookies.values().toArray(new Cookie[0]))).apply();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    /**
     * Load, change and save happen under the class lock, shared with getCookie and clearSession,
     * so two responses finishing together in this process don't lose each other's cookies.
     */
    private static synchronized void storeCookies(String host, Map<String, List<String>> headers) {
        Map<String, Cookie> cookies = loadCookies();
        boolean changed = false;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // The comparison ignores case. The status-line entry has a null key, which
            // equalsIgnoreCase treats as unequal.
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String line : header.getValue()) {
                List<HttpCookie> parsed;
                try {
                    // HttpCookie.parse throws IllegalArgumentException on a malformed line; that
                    // line is skipped.
                    parsed = HttpCookie.parse(line);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                for (HttpCookie httpCookie : parsed) {
                    // An already expired cookie, for example one with Max-Age=0, deletes the
                    // stored cookie of that name. This counts as a change even if none was stored.
                    if (httpCookie.hasExpired()) {
                        cookies.remove(httpCookie.getName());
                    } else {
                        Cookie cookie = new Cookie();
                        cookie.name = httpCookie.getName();
                        cookie.value = httpCookie.getValue();
                        cookie.domain = host;
                        cookies.put(cookie.name, cookie);
                    }
                    changed = true;
                }
            }
        }
        // The preferences are written only when at least one cookie was parsed from the headers.
        if (changed) {
            saveCookies(cookies);
        }
    }

    /**
     * The Cookie header value of the session: every stored cookie, "a=b; c=d".
     */
    public static synchronized String getCookie() {
        List<String> pairs = new ArrayList<>();
        for (Cookie cookie : loadCookies().values()) {
            pairs.add(cookie.name + "=" + cookie.value);
        }
        // Stored a=b then c=d gives "a=b; c=d"; an empty store gives "".
        return TextUtils.join("; ", pairs);
    }

    public static synchronized void clearSession() {
        // Writing an empty array makes loadCookies return an empty map from then on.
        saveCookies(new LinkedHashMap<String, Cookie>());
    }

    /**
     * Copies the session cookies into the WebView's cookie manager for one domain.
     */
    public static void setDomain(String domain) {
        copyCookies(domain);
    }

    /**
     * Copies the session cookies into the WebView's cookie manager, each for the host that set it.
     */
    public static void resetDomain() {
        copyCookies(null);
    }

    private static synchronized void copyCookies(String domain) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : loadCookies().values()) {
            // setDomain forces one target for all cookies; resetDomain passes null, so each cookie
            // goes to the host recorded when it was stored.
            String target = domain == null ? cookie.domain : domain;
            cookieManager.setCookie(target, cookie.name + "=" + cookie.value + "; domain=" + target);
        }
    }
}

/*
 * Stand-in for the app's REST server, its upload host and its media host.
 * A JDK HttpServer on 127.0.0.1: the app reaches it through the JVM proxy setting (http.proxyHost/Port), so every
 * request arrives with its absolute URL. Data lives in memory (Store), seeded from the JSON files in seed/.
 * Each area registers its endpoints in its own *Api class.
 */
package com.ralrano.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One request as a handler sees it. */
    public static class Request {
        public String method, host, path;
        /** The query as sent (keeps repeated parameters), or "". */
        public String rawQuery = "";
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        public String[] groups = new String[0];
        /** The signed-in user (from the token header), or null. */
        public JSONObject user;

        public String group(int i) { return groups[i - 1]; }
        public String text() { return new String(body, StandardCharsets.UTF_8); }

        /** The JSON body, or the form fields as a JSON object, or an empty object. */
        public JSONObject json() {
            String t = text().trim();
            try {
                if (t.startsWith("{")) return new JSONObject(t);
                JSONObject o = new JSONObject();
                parseForm(t, o);
                return o;
            } catch (Exception e) {
                return new JSONObject();
            }
        }
        public String q(String name, String def) { String v = query.get(name); return v == null ? def : v; }
        public int qi(String name, int def) {
            try { return Integer.parseInt(query.get(name)); } catch (Exception e) { return def; }
        }
    }

    /** What a handler answers. */
    public static class Response {
        public final int status;
        public final byte[] body;
        public final String type;
        public Response(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
    }

    public interface Handler { Response handle(Request r) throws Exception; }

    /** An area's endpoints. */
    public interface Api { void register(StubServer s); }

    private static class Route {
        final String method; final Pattern pattern; final boolean auth; final Handler handler;
        Route(String m, Pattern p, boolean a, Handler h) { method = m; pattern = p; auth = a; handler = h; }
    }

    public final Store store;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    /** Every request seen, as "METHOD path?query", newest last. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private HttpServer http;

    public StubServer() {
        store = new Store();
        for (Api api : new Api[] {new AccountApi(), new TaskApi(), new ExamApi(), new NewsApi(), new MediaApi(),
                new CollegeApi(), new AdminApi(), new CreateApi(), new MemberApi()}) {
            api.register(this);
        }
    }

    /**
     * Adds an endpoint. The path is a regex matched against the whole path, e.g. "/api/v1/news/(\\d+)/";
     * with auth, a request without a known token gets 401.
     */
    public void route(String method, String pathRegex, boolean auth, Handler h) {
        routes.add(new Route(method, Pattern.compile(pathRegex), auth, h));
    }

    /** Starts on a free port of 127.0.0.1 and points this JVM's HTTP proxy at it. */
    public StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("http.nonProxyHosts", "");
        return this;
    }

    /** A session for a seed user, as POST user/login/ gives it (plus "password_plain", the seed password). */
    public JSONObject signIn(String username) throws Exception {
        JSONObject u = store.find("users", "username", username);
        return AccountApi.session(store, u).put("password_plain", u.optString("password"));
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        if (http != null) http.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void serve(HttpExchange ex) throws IOException {
        Response res;
        Request r = new Request();
        try {
            r.method = ex.getRequestMethod();
            java.net.URI uri = ex.getRequestURI();
            r.host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            r.path = uri.getRawPath();
            if (uri.getRawQuery() != null) { r.rawQuery = uri.getRawQuery(); parseQuery(r.rawQuery, r.query); }
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
            r.body = readAll(ex.getRequestBody());
            log.add(r.method + " " + r.path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            r.user = store.userByToken(token(r));
            res = dispatch(r);
        } catch (Exception e) {
            e.printStackTrace();
            res = json(500, JSONObject.quote(String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        if (res.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Token");
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(res.body); }
    }

    private Response dispatch(Request r) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(r.method)) continue;
            if (route.auth && r.user == null) return json(401, new JSONObject().put("detail", "Invalid token."));
            r.groups = new String[m.groupCount()];
            for (int i = 0; i < m.groupCount(); i++) r.groups[i] = m.group(i + 1);
            return route.handler.handle(r);
        }
        return json(pathKnown ? 405 : 404, new JSONObject().put("detail", "Not found."));
    }

    /** The token of "Authorization: Token xxx", if any. */
    static String token(Request r) {
        String a = r.headers.get("authorization");
        if (a == null) return null;
        return a.startsWith("Token ") ? a.substring(6).trim() : a.trim();
    }

    // ---- helpers for handlers ----

    public static Response json(int status, Object body) {
        return new Response(status, String.valueOf(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    public static Response ok(Object body) { return json(200, body); }

    /** {"code": code, "detail": detail} */
    public static Response code(int code, Object detail) throws Exception {
        return ok(new JSONObject().put("code", code).put("detail", detail == null ? JSONObject.NULL : detail));
    }

    public static Response bytes(byte[] b, String type) { return new Response(200, b, type); }

    /**
     * A page of a list as the app reads it: {count, next, previous, results}. Reads "page" (1-based) and "count"
     * (page size, default 10); next holds the whole URL of the next page or null.
     */
    public static Response page(Request r, List<JSONObject> all) throws Exception {
        int size = Math.max(1, r.qi("count", 10));
        int page = Math.max(1, r.qi("page", 1));
        int from = Math.min(all.size(), (page - 1) * size);
        int to = Math.min(all.size(), from + size);
        JSONArray results = new JSONArray();
        for (JSONObject o : all.subList(from, to)) results.put(o);
        JSONObject body = new JSONObject().put("count", all.size()).put("results", results);
        body.put("next", to < all.size() ? pageUrl(r, page + 1) : JSONObject.NULL);
        body.put("previous", page > 1 ? pageUrl(r, page - 1) : JSONObject.NULL);
        return ok(body);
    }

    private static String pageUrl(Request r, int page) {
        StringBuilder sb = new StringBuilder("http://").append(r.host).append(r.path).append("?");
        Map<String, String> q = new LinkedHashMap<>(r.query);
        q.put("page", String.valueOf(page));
        for (Map.Entry<String, String> e : q.entrySet()) {
            sb.append(enc(e.getKey())).append('=').append(enc(e.getValue())).append('&');
        }
        return sb.substring(0, sb.length() - 1);
    }

    static String enc(String s) { return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static void parseQuery(String raw, Map<String, String> into) {
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static void parseForm(String raw, JSONObject into) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        parseQuery(raw, m);
        for (Map.Entry<String, String> e : m.entrySet()) into.put(e.getKey(), e.getValue());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Runs the server alone until killed: java -cp ... com.ralrano.stub.StubServer */
    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer().start();
        System.out.println("stand-in server on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }
}

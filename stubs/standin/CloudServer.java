/*
 * Serves every call from three in-memory maps under one lock, since handle, backups and stored all
 * synchronize on the server. Unlike a real cloud, requests never run side by side, and every
 * account, batch and stored body is gone after stop() or a restart.
 */
package standin;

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
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the cloud server, which can't be had here; a small program on loopback that the app's
 * config (the Config.plist asset) names.
 * - Backup and restore (ActrackClient): a working replacement. POST .../upload takes each gzipped JSON
 *   batch and keeps its "chronosData" per user (HTTP Basic user name); POST .../fetch serves the
 *   batches stored since "modAfterGmtSecs" back, one batch a page with a "paginationToken" while more
 *   follow, each in the export format that FullpowerDataImporter reads.
 * - Account and sign-in (Actrack init, usercreate, userupdate, updatepassword, forgot password, webui;
 *   the OAuth token, users, profile, "me", sync and activation calls of the newer cloud): a plain
 *   stand-in that accepts well-formed requests. A token names its user; what a user PUTs or POSTs to a
 *   path is answered back on GET. Passwords are not checked.
 * Start: java stubs/standin/CloudServer.java [port] (default 18080), or CloudServer.start(0) in a test.
 */
public class CloudServer {

    private final HttpServer server;
    private final Map<String, List<Long>> batchTimes = new HashMap<>();
    private final Map<String, List<String>> batches = new HashMap<>();
    private final Map<String, String> stored = new HashMap<>();

    private CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on loopback; port 0 takes a free one. */
    public static CloudServer start(int port) throws IOException {
        return new CloudServer(port);
    }

    public static void main(String[] args) throws IOException {
        CloudServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("cloud server on http://127.0.0.1:" + s.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The backup batches (their "chronosData" text) that the user has uploaded. */
    public synchronized List<String> backups(String user) {
        return new ArrayList<>(batches.getOrDefault(user, new ArrayList<>()));
    }

    /** What the user last PUT or POSTed to the path (the newer cloud's profile calls), or null. */
    public synchronized String stored(String user, String path) {
        return stored.get(user + " " + path);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        InputStream in = ex.getRequestBody();
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; )
            buf.write(b, 0, n);
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        String user = user(ex, body);
        int code = 200;
        String out;
        if (path.contains("/actrack/")) {
            out = actrack(path, user, body);
            if (out.contains("\"statusCode\":400"))
                code = 400;
            else if (out.contains("\"statusCode\":401"))
                code = 401;
        } else if (path.endsWith("/oauth/v2/token")) {
            // The token is only the user name in URL-safe Base64, and user() turns a "Bearer u."
            // header back into that name. A request without a user gets the shared token "app",
            // and the expires_in of 86400 seconds is never enforced.
            String token = user == null ? "app" : "u." + Base64.getUrlEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
            out = "{\"access_token\":\"" + token + "\",\"refresh_token\":\"" + token
                    + "\",\"token_type\":\"bearer\",\"expires_in\":86400}";
        } else if ("GET".equals(method)) {
            out = stored.get(user + " " + path);
            // A GET to a path the user never wrote answers a made-up profile instead of an error.
            // Its UUID is derived from the name, so the same name always gives the same UUID, and
            // the name serves as the email.
            if (out == null)
                out = "{\"uuid\":\"" + UUID.nameUUIDFromBytes(String.valueOf(user).getBytes(StandardCharsets.UTF_8))
                        + "\",\"email\":\"" + (user == null ? "" : user) + "\"}";
        } else {
            if (body.startsWith("{"))
                stored.put(user + " " + path, body);
            code = "PUT".equals(method) ? 204 : path.endsWith("/api/users") ? 201 : 200;
            out = "{}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        if (code != 204) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    private String actrack(String path, String user, String body) {
        long now = System.currentTimeMillis();
        String ok = "{\"statusCode\":200,\"internalCode\":\"SUCCESS\",\"description\":\"SUCCESS\","
                + "\"initiatingDeviceId\":1,\"currentServerTimeMs\":" + now;
        if (path.endsWith("/usercreate")) {
            String name = text(member(body, "userName"));
            if (batches.containsKey(name))
                return "{\"statusCode\":400,\"internalCode\":\"FAIL0003\",\"description\":\"user exists\"}";
            batches.put(name, new ArrayList<>());
            batchTimes.put(name, new ArrayList<>());
            return ok + "}";
        }
        if (path.endsWith("/userupdate")) {
            String old = text(member(body, "oldUserName")), name = text(member(body, "userName"));
            if (old != null && name != null && batches.containsKey(old)) {
                batches.put(name, batches.remove(old));
                batchTimes.put(name, batchTimes.remove(old));
            }
            return ok + "}";
        }
        if (path.endsWith("/forgotpassword"))
            return "{\"status\":\"OK\",\"statusCode\":200}";
        if (path.endsWith("/webui"))
            return ok + ",\"urlParams\":\"user=" + user + "\"}";
        boolean data = path.endsWith("/upload") || path.endsWith("/fetch");
        // Only upload, fetch and init need a user; any other Actrack path, webui included,
        // succeeds without one.
        if (user == null && (data || path.endsWith("/init")))
            return "{\"statusCode\":401,\"internalCode\":\"AUTH\",\"description\":\"no user\"}";
        if (!data)
            return ok + "}";
        List<String> list = batches.computeIfAbsent(user, k -> new ArrayList<>());
        List<Long> times = batchTimes.computeIfAbsent(user, k -> new ArrayList<>());
        if (path.endsWith("/upload")) {
            String chronos = member(body, "chronosData");
            if (chronos == null || !chronos.startsWith("{"))
                return "{\"statusCode\":400,\"internalCode\":\"FAIL0001\",\"description\":\"no chronosData\"}";
            list.add(chronos);
            times.add(now / 1000);
            return ok + "}";
        }
        String after = member(body, "modAfterGmtSecs"), token = text(member(body, "paginationToken"));
        long modAfter = after == null ? 0 : Long.parseLong(after);
        int i = token == null ? 0 : Integer.parseInt(token);
        while (i < list.size() && times.get(i) < modAfter)
            i++;
        if (i >= list.size())
            return ok + "}";
        int next = i + 1;
        while (next < list.size() && times.get(next) < modAfter)
            next++;
        return ok + (next < list.size() ? ",\"paginationToken\":\"" + next + "\"" : "")
                + ",\"chronosData\":" + list.get(i) + "}";
    }

    /** The user: HTTP Basic name, the name a bearer token carries, or the form's "username". */
    private static String user(HttpExchange ex, String body) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            return s.substring(0, Math.max(s.indexOf(':'), 0));
        }
        if (auth != null && auth.startsWith("Bearer u."))
            return new String(Base64.getUrlDecoder().decode(auth.substring(9).trim()), StandardCharsets.UTF_8);
        for (String p : body.split("&"))
            if (p.startsWith("username="))
                return URLDecoder.decode(p.substring(9), "UTF-8");
        return null;
    }

    /** The text of a top-level member's value in a JSON object, or null. */
    static String member(String json, String name) {
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                int end = skipString(json, i);
                int j = end;
                while (j < json.length() && Character.isWhitespace(json.charAt(j)))
                    j++;
                if (depth == 1 && j < json.length() && json.charAt(j) == ':'
                        && json.substring(i + 1, end - 1).equals(name)) {
                    int start = j + 1, d = 0, k = start;
                    for (; k < json.length(); k++) {
                        char v = json.charAt(k);
                        if (v == '"')
                            k = skipString(json, k) - 1;
                        else if (v == '{' || v == '[')
                            d++;
                        else if (v == '}' || v == ']') {
                            if (d-- == 0)
                                break;
                        } else if (v == ',' && d == 0)
                            break;
                    }
                    return json.substring(start, k).trim();
                }
                i = end - 1;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
        return null;
    }

    private static int skipString(String s, int quote) {
        int j = quote + 1;
        while (j < s.length() && s.charAt(j) != '"')
            j += s.charAt(j) == '\\' ? 2 : 1;
        return j + 1;
    }

    private static String text(String value) {
        return value == null || !value.startsWith("\"") ? null : value.substring(1, value.length() - 1);
    }
}

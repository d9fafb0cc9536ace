/*
 * Stand-in for Google's OAuth sign-in and the Drive v3 appDataFolder, the servers that DriveSync
 * talks to, for machines that can't reach them. A plain sign-in for one account, whose email is
 * given at start, and a Drive kept in memory with only the calls that DriveSync makes.
 * Start: java stubs/GoogleStub.java <port> <email>, then run the app with -Dfeetracker.google=<base URL>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleStub {

    static String email;
    static final Map<String, String[]> codes = new HashMap<>();   // code -> {code_challenge, scope}
    static final Map<String, String> refreshTokens = new HashMap<>(); // refresh token -> scope
    static final List<String> accessTokens = new ArrayList<>();
    static final Map<String, File> files = new HashMap<>();
    static long lastTime;

    /** One Drive file; space is appDataFolder or drive, modified the modifiedTime in ms. */
    static class File {
        String id, name, space, content;
        long modified;
    }

    public static void main(String[] args) throws Exception {
        email = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) {
                try { serve(ex); } catch (Exception e) { send(ex, 500, error(e.toString())); }
            }
        });
        server.start();
        System.out.println("GoogleStub listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = ex.getRequestMethod().equals("POST");

        // ── Sign-in ────────────────────────────────────────────────────
        if (path.equals("/o/oauth2/v2/auth")) {
            // Plays the consent page: the one account agrees at once.
            String code = UUID.randomUUID().toString();
            // Unlike Google, this step checks no client id or redirect URI and approves at once,
            // with no page shown.
            codes.put(code, new String[] { q.get("code_challenge"), q.get("scope") });
            ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + enc(code) + "&state=" + enc(q.get("state")));
            send(ex, 302, "");
        } else if (post && path.equals("/token")) {
            Map<String, String> f = params(body);
            String grant = f.get("grant_type"), scope;
            String refresh = null;
            if ("authorization_code".equals(grant)) {
                String[] c = codes.remove(f.get("code"));
                if (c == null || f.get("code_verifier") == null || !c[0].equals(s256(f.get("code_verifier")))) {
                    send(ex, 400, error("invalid_grant")); return;
                }
                scope = c[1];
                refresh = UUID.randomUUID().toString();
                refreshTokens.put(refresh, scope);
            } else if ("refresh_token".equals(grant) && refreshTokens.containsKey(f.get("refresh_token"))) {
                scope = refreshTokens.get(f.get("refresh_token"));
            } else {
                send(ex, 400, error("invalid_grant")); return;
            }
            String access = UUID.randomUUID().toString();
            accessTokens.add(access);
            send(ex, 200, "{\"access_token\":" + str(access) + ",\"expires_in\":3600,\"token_type\":\"Bearer\",\"scope\":" + str(scope)
                    + (refresh != null ? ",\"refresh_token\":" + str(refresh) : "") + "}");
        } else if (post && path.equals("/revoke")) {
            String t = params(body).get("token");
            accessTokens.remove(t);
            refreshTokens.remove(t);
            send(ex, 200, "{}");
        } else if (!authorized(ex)) {
            send(ex, 401, error("unauthorized"));
        } else if (path.equals("/v1/userinfo")) {
            // Gives only the email, unlike Google's userinfo, which also returns sub and other
            // fields.
            send(ex, 200, "{\"email\":" + str(email) + "}");

        // ── Drive ──────────────────────────────────────────────────────
        } else if (path.equals("/drive/v3/files")) {
            // Only a name = '...' term of q is read, and other query terms are ignored, unlike
            // Drive.
            Matcher m = Pattern.compile("name = '([^']*)'").matcher(q.getOrDefault("q", ""));
            String name = m.find() ? m.group(1) : null;
            List<File> found = new ArrayList<>();
            for (File f : files.values())
                if (f.space.equals(q.getOrDefault("spaces", "drive")) && (name == null || f.name.equals(name))) found.add(f);
            // Newest first, as orderBy=modifiedTime desc asks.
            found.sort(new Comparator<File>() {
                // Sorts newest first whatever orderBy says, and fileJson always gives id, name and
                // modifiedTime whatever fields asks, while Drive honours both parameters.
                @Override public int compare(File a, File b) { return Long.compare(b.modified, a.modified); }
            });
            StringBuilder sb = new StringBuilder();
            for (File f : found) sb.append(sb.length() > 0 ? "," : "").append(fileJson(f));
            send(ex, 200, "{\"files\":[" + sb + "]}");
        } else if (path.startsWith("/drive/v3/files/") && "media".equals(q.get("alt"))) {
            // Only alt=media reads are served; a metadata get on a file id gets 404 here, unlike
            // Drive.
            File file = files.get(path.substring(16));
            if (file == null) send(ex, 404, error("not_found")); else send(ex, 200, file.content);
        } else if (post && path.equals("/upload/drive/v3/files") && "multipart".equals(q.get("uploadType"))) {
            // multipart/related: the metadata part, then the content part.
            String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
            String[] parts = body.split(Pattern.quote("--" + boundary));
            String meta = partBody(parts[1]);
            Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(meta);
            Matcher parents = Pattern.compile("\"parents\"\\s*:\\s*\\[[^\\]]*\"appDataFolder\"").matcher(meta);
            File file = new File();
            file.id = UUID.randomUUID().toString();
            file.name = name.find() ? name.group(1) : "Untitled";
            file.space = parents.find() ? "appDataFolder" : "drive";
            file.content = partBody(parts[2]);
            file.modified = tick();
            files.put(file.id, file);
            send(ex, 200, fileJson(file));
        } else if (post && path.startsWith("/upload/drive/v3/files/") && "media".equals(q.get("uploadType"))
                && "PATCH".equals(ex.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
            // Only a POST with the PATCH override header updates a file; a real PATCH request gets
            // 404 here, while Drive accepts PATCH directly.
            File file = files.get(path.substring(23));
            if (file == null) { send(ex, 404, error("not_found")); return; }
            file.content = body;
            file.modified = tick();
            send(ex, 200, fileJson(file));
        } else {
            send(ex, 404, error("not_found"));
        }
    }

    static boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && accessTokens.contains(auth.substring(7));
    }

    /** Each change moves the clock on by at least a millisecond, so the newest file sorts first. */
    static long tick() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    static String fileJson(File f) {
        return "{\"id\":" + str(f.id) + ",\"name\":" + str(f.name)
                + ",\"modifiedTime\":" + str(Instant.ofEpochMilli(f.modified).toString()) + "}";
    }

    static String partBody(String part) {
        String b = part.substring(part.indexOf("\r\n\r\n") + 4);
        return b.endsWith("\r\n") ? b.substring(0, b.length() - 2) : b;
    }

    static String s256(String verifier) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
    }

    static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String enc(String s) { return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8); }

    static String str(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    static String error(String e) { return "{\"error\":" + str(e) + "}"; }

    static void send(HttpExchange ex, int code, String body) {
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            OutputStream os = ex.getResponseBody();
            os.write(b);
            os.close();
        } catch (Exception ignore) {}
    }
}

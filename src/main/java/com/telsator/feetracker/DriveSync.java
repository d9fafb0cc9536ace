/*
 * Backs up one JSON document to the user's Google Drive app-data folder and reads it back, after
 * an OAuth sign-in in the system browser using PKCE. startSignIn saves a verifier and state in the
 * "drive" preferences and opens the browser. The returning URI, recognised by isRedirect, must
 * then go to handleRedirect, which checks the state, exchanges the code for tokens and fetches the
 * email. check, upload and download each run on a new thread, get a token from validToken and
 * locate the backup with findFile. Results reach the JsCallback as named events holding a JSON
 * object with ok plus data or an error string.
 */
package com.telsator.feetracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriveSync {

    /**
     * Feeds both the client_id parameter and the redirect scheme, so the same value must be
     * registered for the app's redirect.
     */
    public static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    /**
     * drive.appdata limits access to the app's hidden folder, and openid email let fetchEmail read
     * the account address.
     */
    private static final String SCOPE = "https://www.googleapis.com/auth/drive.appdata openid email";
    private static final String BACKUP_NAME = "fee-backup.json";

    /**
     * Receives every result, under the names auth, signout, check, upload and download. Network
     * results arrive on a worker thread.
     */
    public interface JsCallback { void event(String name, JSONObject data); }

    private final Activity activity;
    /**
     * Holds the PKCE verifier, OAuth state, access and refresh tokens, expiry, granted scopes and
     * email. signOut clears all of them.
     */
    private final SharedPreferences prefs;
    private final JsCallback callback;

    public DriveSync(Activity activity, JsCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.prefs = activity.getSharedPreferences("drive", Context.MODE_PRIVATE);
    }

    // ── PKCE / OAuth basics ────────────────────────────────────────────
    // The shipped placeholder id also holds the suffix, so it does not count as configured.
    public static boolean configured() { return CLIENT_ID.contains(".apps.googleusercontent.com") && !CLIENT_ID.startsWith("YOUR_CLIENT_ID"); }

    /**
     * Reverses the client id into Google's installed-app scheme. For example,
     * 123-abc.apps.googleusercontent.com becomes com.googleusercontent.apps.123-abc.
     */
    private static String redirectScheme() {
        return "com.googleusercontent.apps." + CLIENT_ID.replace(".apps.googleusercontent.com", "");
    }
    private static String redirectUri() { return redirectScheme() + ":/oauth2redirect"; }

    /**
     * Matches on the scheme prefix alone; the id part and path are not compared here.
     */
    public static boolean isRedirect(Uri u) {
        return u != null && u.getScheme() != null && u.getScheme().startsWith("com.googleusercontent.apps.");
    }

    /**
     * Signed in means a refresh token is stored; an access token alone does not count.
     */
    public boolean isSignedIn() { return prefs.getString("refresh_token", null) != null; }
    public String email() { return prefs.getString("email", ""); }
    public String grantedScopes() { return prefs.getString("granted_scopes", ""); }

    // ── Sign-in: open system browser with PKCE ─────────────────────────
    public void startSignIn() {
        try {
            // 48 random bytes give a 64-character unpadded base64url verifier, which is inside
            // PKCE's 43–128 range. The 32-byte SHA-256 challenge encodes to 43 characters, and the
            // 16-byte state to 22.
            String verifier = randomUrlSafe(48);
            String challenge = base64Url(sha256(verifier));
            String state = randomUrlSafe(16);
            // Stored before the browser opens, because handleRedirect runs later and reads both
            // values back from here.
            prefs.edit().putString("pkce_verifier", verifier).putString("oauth_state", state).apply();
            // access_type=offline together with prompt=consent asks Google to return a refresh
            // token, which isSignedIn and validToken depend on.
            String url = endpoint("https://accounts.google.com/o/oauth2/v2/auth")
                    + "?client_id=" + enc(CLIENT_ID)
                    + "&redirect_uri=" + enc(redirectUri())
                    + "&response_type=code"
                    + "&scope=" + enc(SCOPE)
                    + "&code_challenge=" + enc(challenge)
                    + "&code_challenge_method=S256"
                    + "&access_type=offline"
                    + "&prompt=consent"
                    + "&include_granted_scopes=true"
                    + "&state=" + enc(state);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The browser is started in its own task, outside this activity's task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Exception e) {
            emit("auth", fail("start"));
        }
    }

    // ── Redirect arrives: exchange code for tokens (network) ───────────
    public void handleRedirect(final Uri u) {
        // An error parameter or a missing code is reported first. A state that is absent or
        // differs from the one saved by startSignIn ends with error "state" and no token request.
        String err = u.getQueryParameter("error");
        final String code = u.getQueryParameter("code");
        final String state = u.getQueryParameter("state");
        if (err != null || code == null) {
            emit("auth", fail(err != null ? err : "no_code")); return;
        }
        if (state == null || !state.equals(prefs.getString("oauth_state", ""))) {
            emit("auth", fail("state")); return;
        }
        final String verifier = prefs.getString("pkce_verifier", "");
        // The token exchange and the userinfo call are blocking network I/O, so they run on a new
        // thread, and the auth event is emitted from that thread.
        new Thread(new Runnable() { @Override public void run() {
            try {
                String body = "code=" + enc(code)
                        + "&client_id=" + enc(CLIENT_ID)
                        + "&redirect_uri=" + enc(redirectUri())
                        + "&grant_type=authorization_code"
                        + "&code_verifier=" + enc(verifier);
                JSONObject tok = postForm(endpoint("https://oauth2.googleapis.com/token"), body);
                saveTokens(tok);
                fetchEmail();
                // email() may be empty here, because fetchEmail swallows its own failures.
                JSONObject out = new JSONObject(); out.put("ok", true); out.put("email", email());
                emit("auth", out);
            } catch (Exception e) { emit("auth", fail("exchange: " + e)); }
        }}).start();
    }

    private void saveTokens(JSONObject tok) throws Exception {
        String access = tok.getString("access_token");
        // A missing expires_in counts as 3600 s, so the expiry is set one hour ahead.
        long expIn = tok.optLong("expires_in", 3600);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("access_token", access);
        ed.putString("granted_scopes", tok.optString("scope", ""));
        ed.putLong("token_expiry", System.currentTimeMillis() + expIn * 1000);
        // When a response carries no refresh_token, the stored one is kept, so a refresh does not
        // lose the sign-in.
        if (tok.has("refresh_token")) ed.putString("refresh_token", tok.getString("refresh_token"));
        ed.apply();
    }

    private void fetchEmail() {
        try {
            String access = prefs.getString("access_token", null);
            if (access == null) return;
            HttpURLConnection c = (HttpURLConnection) new URL(endpoint("https://openidconnect.googleapis.com/v1/userinfo")).openConnection();
            c.setRequestProperty("Authorization", "Bearer " + access);
            c.setConnectTimeout(20000); c.setReadTimeout(20000);
            if (c.getResponseCode() == 200) {
                JSONObject info = new JSONObject(readAll(c.getInputStream()));
                prefs.edit().putString("email", info.optString("email", "")).apply();
            }
        } catch (Exception ignore) {}
    }

    public void signOut() {
        // Prefers the refresh token for revocation and falls back to the access token. It is read
        // before clear() wipes both.
        final String tok = prefs.getString("refresh_token", prefs.getString("access_token", null));
        // Local state is cleared and signout is emitted at once, without waiting for the revoke
        // request, whose errors are ignored.
        prefs.edit().clear().apply();
        if (tok != null) {
            new Thread(new Runnable() { @Override public void run() {
                try { postForm(endpoint("https://oauth2.googleapis.com/revoke"), "token=" + enc(tok)); } catch (Exception ignore) {}
            }}).start();
        }
        JSONObject out = new JSONObject(); try { out.put("ok", true); } catch (Exception ignore) {}
        emit("signout", out);
    }

    // ── Token helpers ──────────────────────────────────────────────────
    private String validToken() throws Exception {
        String access = prefs.getString("access_token", null);
        long expiry = prefs.getLong("token_expiry", 0);
        // The access token is reused only while more than 60 000 ms remain; for example, an expiry
        // of 3 600 000 triggers a refresh from 3 540 000 on. A null result means no refresh token,
        // which callers report as signed_out.
        if (access != null && System.currentTimeMillis() < expiry - 60000) return access;
        String refresh = prefs.getString("refresh_token", null);
        if (refresh == null) return null;
        String body = "client_id=" + enc(CLIENT_ID)
                + "&grant_type=refresh_token"
                + "&refresh_token=" + enc(refresh);
        // A failed refresh throws from postForm, so the caller emits it as a network error.
        JSONObject tok = postForm(endpoint("https://oauth2.googleapis.com/token"), body);
        saveTokens(tok);
        return prefs.getString("access_token", null);
    }

    // ── Drive operations (appDataFolder) ───────────────────────────────
    public void check() {
        new Thread(new Runnable() { @Override public void run() {
            try {
                String token = validToken();
                if (token == null) { emit("check", fail("signed_out")); return; }
                // Null when no backup exists; otherwise the most recently modified match.
                JSONObject f = findFile(token);
                JSONObject out = new JSONObject(); out.put("ok", true);
                out.put("exists", f != null);
                if (f != null) { out.put("modified", f.optString("modifiedTime", "")); out.put("id", f.optString("id", "")); }
                emit("check", out);
            } catch (Exception e) { emit("check", fail("network: " + e)); }
        }}).start();
    }

    public void upload(final String dataJson) {
        new Thread(new Runnable() { @Override public void run() {
            try {
                String token = validToken();
                if (token == null) { emit("upload", fail("signed_out")); return; }
                JSONObject existing = findFile(token);
                JSONObject result;
                // An existing file keeps its id and only its content is replaced. Otherwise a new
                // file is created with the name and parent set.
                if (existing != null) {
                    // Update content (media upload)
                    String id = existing.getString("id");
                    HttpURLConnection c = (HttpURLConnection) new URL(
                            endpoint("https://www.googleapis.com/upload/drive/v3/files/") + id + "?uploadType=media").openConnection();
                    c.setRequestMethod("POST");
                    // HttpURLConnection rejects PATCH as a request method, so the update is sent
                    // as POST with the override header.
                    c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                    c.setDoOutput(true);
                    c.setRequestProperty("Authorization", "Bearer " + token);
                    c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    writeBody(c, dataJson);
                    int code = c.getResponseCode();
                    if (code / 100 != 2) throw new Exception("upload http " + code + ": " + readAll(c.getErrorStream()));
                    result = new JSONObject(readAll(c.getInputStream()));
                } else {
                    // Multipart create in appDataFolder
                    String boundary = "fee" + System.currentTimeMillis();
                    JSONObject meta = new JSONObject();
                    meta.put("name", BACKUP_NAME);
                    meta.put("parents", new JSONArray().put("appDataFolder"));
                    meta.put("mimeType", "application/json");
                    // multipart/related body: the first part is the metadata that places the file
                    // in appDataFolder, and the second is the raw JSON. endPart appends the
                    // closing boundary with its trailing dashes.
                    String part =
                        "--" + boundary + "\r\n" +
                        "Content-Type: application/json; charset=UTF-8\r\n\r\n" +
                        meta.toString() + "\r\n" +
                        "--" + boundary + "\r\n" +
                        "Content-Type: application/json; charset=UTF-8\r\n\r\n";
                    String endPart = "\r\n--" + boundary + "--";
                    HttpURLConnection c = (HttpURLConnection) new URL(
                            endpoint("https://www.googleapis.com/upload/drive/v3/files") + "?uploadType=multipart").openConnection();
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Authorization", "Bearer " + token);
                    c.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);
                    OutputStream os = c.getOutputStream();
                    os.write(part.getBytes(StandardCharsets.UTF_8));
                    os.write(dataJson.getBytes(StandardCharsets.UTF_8));
                    os.write(endPart.getBytes(StandardCharsets.UTF_8));
                    os.flush(); os.close();
                    int code = c.getResponseCode();
                    if (code / 100 != 2) throw new Exception("create http " + code + ": " + readAll(c.getErrorStream()));
                    result = new JSONObject(readAll(c.getInputStream()));
                }
                JSONObject out = new JSONObject(); out.put("ok", true);
                out.put("modified", result.optString("modifiedTime", ""));
                emit("upload", out);
            } catch (Exception e) { emit("upload", fail("network: " + e)); }
        }}).start();
    }

    public void download() {
        new Thread(new Runnable() { @Override public void run() {
            try {
                String token = validToken();
                if (token == null) { emit("download", fail("signed_out")); return; }
                JSONObject f = findFile(token);
                JSONObject out = new JSONObject();
                // A missing backup is reported as an ordinary not_found result, not through the
                // exception path.
                if (f == null) { out.put("ok", false); out.put("error", "not_found"); emit("download", out); return; }
                String id = f.getString("id");
                HttpURLConnection c = (HttpURLConnection) new URL(
                        endpoint("https://www.googleapis.com/drive/v3/files/") + id + "?alt=media").openConnection();
                c.setRequestProperty("Authorization", "Bearer " + token);
                c.setConnectTimeout(30000); c.setReadTimeout(60000);
                int code = c.getResponseCode();
                if (code != 200) throw new Exception("download http " + code + ": " + readAll(c.getErrorStream()));
                String json = readAll(c.getInputStream());
                out.put("ok", true); out.put("modified", f.optString("modifiedTime", ""));
                // The content is sent as one base64 string without line breaks, so the callback
                // gets it as opaque text whatever characters the JSON holds.
                out.put("dataB64", Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                emit("download", out);
            } catch (Exception e) { emit("download", fail("network: " + e)); }
        }}).start();
    }

    private JSONObject findFile(String token) throws Exception {
        // Sorting by modifiedTime descending makes files[0] the newest copy when several
        // non-trashed files share the name.
        String q = enc("name = '" + BACKUP_NAME + "' and trashed = false");
        HttpURLConnection c = (HttpURLConnection) new URL(
                endpoint("https://www.googleapis.com/drive/v3/files") + "?spaces=appDataFolder&q=" + q
                + "&fields=files(id,modifiedTime)&orderBy=modifiedTime%20desc").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setConnectTimeout(20000); c.setReadTimeout(20000);
        int code = c.getResponseCode();
        if (code != 200) throw new Exception("list http " + code + ": " + readAll(c.getErrorStream()));
        JSONObject r = new JSONObject(readAll(c.getInputStream()));
        JSONArray files = r.optJSONArray("files");
        if (files != null && files.length() > 0) return files.getJSONObject(0);
        return null;
    }

    private void emit(String name, JSONObject data) {
        if (callback != null) callback.event(name, data);
    }

    private static JSONObject fail(String err) {
        JSONObject o = new JSONObject();
        try { o.put("ok", false); o.put("error", err); } catch (Exception ignore) {}
        return o;
    }

    // ── Utils ──────────────────────────────────────────────────────────
    /**
     * The system property feetracker.google, where set to a base URL, takes the place of Google's
     * host in every endpoint, keeping the path.
     */
    private static String endpoint(String url) {
        String base = System.getProperty("feetracker.google");
        return base == null ? url : base + url.substring(url.indexOf('/', 8));
    }
    /**
     * Form-encodes in UTF-8, so spaces become "+". It is used for query values and form bodies
     * alike.
     */
    private static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }

    private static byte[] sha256(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(s.getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Uses the URL-safe alphabet with no padding and no line breaks, the form PKCE expects for
     * verifier and challenge.
     */
    private static String base64Url(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }
    private static String randomUrlSafe(int n) {
        byte[] b = new byte[n]; new SecureRandom().nextBytes(b); return base64Url(b);
    }

    private static JSONObject postForm(String urlStr, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setConnectTimeout(20000); c.setReadTimeout(20000);
        writeBody(c, body);
        int code = c.getResponseCode();
        // Non-2xx responses are read from the error stream, so the exception message carries the
        // server's body.
        String resp = readAll(code / 100 == 2 ? c.getInputStream() : c.getErrorStream());
        if (code / 100 != 2) throw new Exception("http " + code + " " + resp);
        return new JSONObject(resp);
    }

    private static void writeBody(HttpURLConnection c, String body) throws Exception {
        OutputStream os = c.getOutputStream();
        os.write(body.getBytes(StandardCharsets.UTF_8));
        os.flush(); os.close();
    }

    private static String readAll(InputStream in) throws Exception {
        // getErrorStream can return null, so null reads as an empty string.
        if (in == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(); String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }
}

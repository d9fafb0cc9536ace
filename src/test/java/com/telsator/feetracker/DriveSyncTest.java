/*
 * Runs each Drive action through the unlocked MainActivity's buttons and reads the results back
 * from its event and account lines. setUp starts the stub as a separate Java process on a free
 * port, points the app at it through a system property, builds the activity and passes the
 * fingerprint prompt, while tearDown clears the property and kills the process. The await helper
 * blanks the event line, runs the action, then pumps the main looper until the event with the
 * wanted name appears and parses its JSON. The sign-in tests drive the consent round trip by hand,
 * and each Drive test signs in first.
 */
package com.telsator.feetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The Drive jobs through MainActivity, unlocked, against stubs/GoogleStub.java started for each
 * test; the test plays the browser between the consent page and the redirect.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

    private static final String EMAIL = "owner@example.com";
    /**
     * The app's redirect URI with the placeholder client id; the sign-in failure test passes it
     * back with hand-made query strings.
     */
    private static final String REDIRECT = "com.googleusercontent.apps.YOUR_CLIENT_ID:/oauth2redirect";

    private Process stub;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub's server take any free port, and merging stderr into stdout lets
        // one reader see all of its output.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GoogleStub.java", "0", EMAIL)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String line;
        // Reads output until the stub prints its listening line; if the process ends first,
        // readLine gives null and the loop fails with a NullPointerException.
        do line = out.readLine(); while (!line.contains("listening on "));
        base = line.substring(line.indexOf("http"));
        // Set before the activity is built, so the app uses the stub from its first call.
        System.setProperty("feetracker.google", base);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Passes the prompt that onCreate opened, so the content is shown before any test clicks.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }

    @After
    public void tearDown() {
        System.clearProperty("feetracker.google");
        stub.destroy();
    }

    private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    /** Clears the event line, runs the action, then waits for the named event and gives its JSON. */
    private JSONObject await(String name, Runnable action) throws Exception {
        ((TextView) activity.findViewById(R.id.event)).setText("");
        action.run();
        // Up to 1000 rounds of 10 ms, about ten seconds; idling the main looper runs the
        // runOnUiThread posts through which MainActivity shows events from background threads.
        for (int i = 0; i < 1000 && !text(R.id.event).startsWith(name + " "); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout, the failure message is whatever the event line holds.
        assertTrue(text(R.id.event), text(R.id.event).startsWith(name + " "));
        // show writes the name, a space, then the JSON, so the JSON starts after name.length() + 1
        // characters; for "check {...}" that is 6.
        return new JSONObject(text(R.id.event).substring(name.length() + 1));
    }

    private JSONObject click(final int id, String name) throws Exception {
        return await(name, new Runnable() { @Override public void run() { activity.findViewById(id).performClick(); } });
    }

    private JSONObject redirect(final String uri) throws Exception {
        return await("auth", new Runnable() { @Override public void run() {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }});
    }

    /** The stand-in takes any client id, so the button is pressed although the placeholder id hides it. */
    private String startSignIn() {
        activity.findViewById(R.id.sign_in).performClick();
        // The sign-in button starts an activity whose data is the consent URL; Robolectric records
        // that intent instead of opening a browser.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /** Opens the consent page without following its redirect, then hands the redirect back. */
    private JSONObject signIn() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(startSignIn()).openConnection();
        // The Location header holds the app's custom-scheme redirect, which HttpURLConnection
        // can't follow, so it is read and handed back by hand.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return redirect(c.getHeaderField("Location"));
    }

    private JSONObject upload(String data) throws Exception {
        ((EditText) activity.findViewById(R.id.data)).setText(data);
        return click(R.id.upload, "upload");
    }

    @Test
    public void signInShowsAccount() throws Exception {
        assertTrue(signIn().getBoolean("ok"));
        // The account line is the email, a space, then the granted scopes; the stub grants
        // whatever scope was asked, so this checks what the app asks for.
        assertTrue(text(R.id.account), text(R.id.account).startsWith(EMAIL + " https://www.googleapis.com/auth/drive.appdata"));
    }

    @Test
    public void backUpCreatesThenUpdatesOneFile() throws Exception {
        signIn();
        assertTrue(upload("{\"fees\":[1]}").getBoolean("ok"));
        // The second upload must update this same file, so check must report the same id after it.
        String id = click(R.id.check, "check").getString("id");
        assertTrue(upload("{\"fees\":[1,2]}").getBoolean("ok"));
        assertEquals(id, click(R.id.check, "check").getString("id"));
        // Lists the appDataFolder straight from the stub with the app's own stored token, to count
        // files independently of the app.
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/drive/v3/files?spaces=appDataFolder").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + activity.getSharedPreferences("drive", 0).getString("access_token", null));
        String list = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
        // Exactly one file shows that the second upload updated the file and did not create
        // another.
        assertEquals(1, new JSONObject(list).getJSONArray("files").length());
    }

    @Test
    public void checkReportsBackup() throws Exception {
        signIn();
        assertFalse(click(R.id.check, "check").getBoolean("exists"));
        // The modifiedTime that the upload reports must match what a later check reports.
        String modified = upload("{}").getString("modified");
        JSONObject check = click(R.id.check, "check");
        assertTrue(check.getBoolean("exists"));
        assertEquals(modified, check.getString("modified"));
        assertFalse(check.getString("id").isEmpty());
    }

    @Test
    public void restoreGivesBackLastBackup() throws Exception {
        signIn();
        upload("{\"fees\":[1]}");
        upload("{\"fees\":[1,2]}");
        ((EditText) activity.findViewById(R.id.data)).setText("");
        assertTrue(click(R.id.download, "download").getBoolean("ok"));
        assertEquals("{\"fees\":[1,2]}", text(R.id.data));
    }

    @Test
    public void signOutThenCheckIsSignedOut() throws Exception {
        signIn();
        assertTrue(click(R.id.sign_out, "signout").getBoolean("ok"));
        assertEquals(activity.getString(R.string.signed_out), text(R.id.account));
        // After sign-out, a Drive action reports signed_out instead of calling the server.
        assertEquals("signed_out", click(R.id.check, "check").getString("error"));
    }

    @Test
    public void deniedOrForeignRedirectFailsAuth() throws Exception {
        // Starts a sign-in so a state is pending; the redirects below test a denial and a state
        // that doesn't match.
        startSignIn();
        // The error parameter of the redirect reaches the auth event unchanged.
        assertEquals("access_denied", redirect(REDIRECT + "?error=access_denied").getString("error"));
        assertEquals("state", redirect(REDIRECT + "?code=abc&state=other").getString("error"));
        assertEquals(activity.getString(R.string.signed_out), text(R.id.account));
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        signIn();
        // Token expiry 0 makes the token look expired, and the stub would answer "stale" with 401,
        // so the check only succeeds if the app refreshes first.
        activity.getSharedPreferences("drive", 0).edit().putString("access_token", "stale").putLong("token_expiry", 0).commit();
        assertTrue(click(R.id.check, "check").getBoolean("ok"));
    }

    @Test
    public void restoreWithoutBackupIsNotFound() throws Exception {
        signIn();
        // With nothing uploaded, restore reports not_found instead of ok.
        assertEquals("not_found", click(R.id.download, "download").getString("error"));
    }
}

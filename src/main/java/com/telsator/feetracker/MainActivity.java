package com.telsator.feetracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The app's start: keeps its content hidden behind the BioAuth fingerprint lock, then offers the
 * DriveSync backup of the JSON text in its field, with a line for the account and one for the last
 * event.
 */
public class MainActivity extends Activity {

    private DriveSync drive;
    private View lock, content;
    private TextView status, account, event;
    private EditText data;

    /**
     * A failed unlock keeps the lock shown and the content hidden until the unlock button
     * succeeds. Cancelling closes the activity, so the content is never reached without a
     * successful result.
     */
    private final BioAuth.Callback bio = new BioAuth.Callback() {
        @Override public void onResult(boolean ok) {
            if (!ok) { status.setText(R.string.unlock_failed); return; }
            lock.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
        @Override public void onCancel() { finish(); }
        @Override public void onStatus(String text) { status.setText(text); }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        lock = findViewById(R.id.lock);
        content = findViewById(R.id.content);
        status = findViewById(R.id.status);
        account = findViewById(R.id.account);
        event = findViewById(R.id.event);
        data = findViewById(R.id.data);
        drive = new DriveSync(this, new DriveSync.JsCallback() {
            // Events come on background threads, so they are shown on the UI thread.
            @Override public void event(final String name, final JSONObject d) {
                runOnUiThread(new Runnable() { @Override public void run() { show(name, d); } });
            }
        });
        View.OnClickListener click = new View.OnClickListener() {
            @Override public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.unlock) BioAuth.authenticate(MainActivity.this, bio);
                else if (id == R.id.sign_in) drive.startSignIn();
                else if (id == R.id.check) drive.check();
                else if (id == R.id.upload) drive.upload(data.getText().toString());
                else if (id == R.id.download) drive.download();
                else if (id == R.id.sign_out) drive.signOut();
            }
        };
        for (int id : new int[] { R.id.unlock, R.id.sign_in, R.id.check, R.id.upload, R.id.download, R.id.sign_out })
            findViewById(id).setOnClickListener(click);
        // Sign-in is hidden when DriveSync.configured() is false; the other Drive buttons stay
        // visible either way.
        findViewById(R.id.sign_in).setVisibility(DriveSync.configured() ? View.VISIBLE : View.GONE);
        showAccount();
        // Without BiometricPrompt there is no lock, so the content shows at once.
        if (BioAuth.isSupported()) BioAuth.authenticate(this, bio); else bio.onResult(true);
        // Checked here as well as in onNewIntent, since the redirect may start a new activity or
        // reach the running one.
        redirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        redirect(intent);
    }

    private void redirect(Intent intent) {
        if (DriveSync.isRedirect(intent.getData())) drive.handleRedirect(intent.getData());
    }

    private void show(String name, JSONObject d) {
        // The line is the event name, a space, then the JSON; DriveSyncTest parses it in exactly
        // that form.
        event.setText(name + " " + d);
        // A restore puts the backed-up text back into the field.
        if (name.equals("download") && d.optBoolean("ok"))
            data.setText(new String(Base64.decode(d.optString("dataB64"), Base64.NO_WRAP), StandardCharsets.UTF_8));
        // Redone after every event, as sign-in and sign-out change the account line.
        showAccount();
    }

    private void showAccount() {
        account.setText(drive.isSignedIn() ? drive.email() + " " + drive.grantedScopes() : getString(R.string.signed_out));
    }
}

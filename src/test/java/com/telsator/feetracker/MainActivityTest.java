/*
 * Drives the fingerprint lock through Robolectric's BiometricPrompt shadow: each test builds the
 * activity, whose onCreate opens the prompt, settles that prompt with success, an error or its
 * negative button, then checks which views show or that the activity is finishing.
 */
package com.telsator.feetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

/** The fingerprint lock, with Robolectric's BiometricPrompt playing the sensor. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and prompt.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private int content() {
        // Idles the main looper so queued prompt callbacks run before the visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.content).getVisibility();
    }

    @Test
    public void fingerprintShowsContent() {
        assertEquals(View.GONE, content());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(View.VISIBLE, content());
        assertEquals(View.GONE, activity.findViewById(R.id.lock).getVisibility());
    }

    @Test
    public void errorStaysLockedAndButtonPromptsAgain() {
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "lockout");
        assertEquals(View.GONE, content());
        assertEquals(activity.getString(R.string.unlock_failed), ((TextView) activity.findViewById(R.id.status)).getText().toString());
        // The unlock button opens a new prompt, which the next line settles successfully.
        activity.findViewById(R.id.unlock).performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(View.VISIBLE, content());
    }

    @Test
    public void cancelFinishes() {
        // Reflection reaches the prompt's negative button listener and clicks it, which is
        // expected to end in finish.
        Object negative = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        ReflectionHelpers.<DialogInterface.OnClickListener>getField(negative, "listener").onClick(null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}

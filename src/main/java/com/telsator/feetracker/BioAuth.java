/*
 * Shows the platform fingerprint prompt and reports the outcome through Callback. A success gives
 * onResult(true), and an authentication error or any exception while building or starting the
 * prompt gives onResult(false). The negative button gives onCancel. The prompt and getMainExecutor
 * need API 28, which isSupported reports.
 */
package com.telsator.feetracker;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

public class BioAuth {

    public interface Callback {
        void onResult(boolean ok);
        void onCancel();
        void onStatus(String text);
    }

    /**
     * True from API 28 (Pie), the first level with the platform BiometricPrompt.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static void authenticate(final Activity act, final Callback cb) {
        try {
            CancellationSignal cancel = new CancellationSignal();
            BiometricPrompt prompt = new BiometricPrompt.Builder(act)
                    .setTitle("نمونہ ادارہ")
                    .setDescription("ایپ کھولنے کے لیے فنگر پرنٹ لگائیں")
                    .setNegativeButton("منسوخ کریں", act.getMainExecutor(), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { cb.onCancel(); }
                    })
                    .build();
            // Both listeners run on the main executor, so cb is called on the UI thread.
            // onAuthenticationFailed is not overridden, so a rejected finger leaves the prompt
            // open and cb is not called.
            prompt.authenticate(cancel, act.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    cb.onResult(true);
                }
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    cb.onResult(false);
                }
            });
        } catch (Exception e) {
            cb.onResult(false);
        }
    }
}

/*
 * Turns the platform prompt's outcome into one boolean reply, through a ReplyGuard it shares with
 * the Cancel listener so only the first of them answers.
 */
package unnamed;

import android.hardware.biometrics.BiometricPrompt;

/** Answers true on success and false on an error (a cancel included); a failed try keeps waiting. */
public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    private final ReplyGuard guard;
    private final ChannelResult result;

    public BiometricAuthCallback(ReplyGuard guard, ChannelResult result) {
        this.guard = guard;
        this.result = result;
    }

    /**
     * onAuthenticationFailed keeps the base no-op, so a rejected try neither answers nor closes
     * the prompt.
     */
    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authResult) {
        if (guard.claim()) result.success(true);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        if (guard.claim()) result.success(false);
    }
}

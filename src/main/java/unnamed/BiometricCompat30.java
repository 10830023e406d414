/*
 * One static helper that widens which authenticators a prompt accepts.
 */
package unnamed;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

/** API 30 and later: a strong biometric or the device credential, which needs no negative button. */
public final class BiometricCompat30 {
    private BiometricCompat30() {
    }

    public static void setAuthenticators(BiometricPrompt.Builder builder) {
        // The flags are OR'd, so either a strong biometric or the screen lock passes, while a weak
        // biometric alone does not.
        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }
}

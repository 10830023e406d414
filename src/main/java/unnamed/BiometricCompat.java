/*
 * Static helpers for building the platform BiometricPrompt: a builder from a context, and a Cancel
 * button whose clicks reach the listener through the given executor.
 */
package unnamed;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.Executor;

public final class BiometricCompat {
    private BiometricCompat() {
    }

    /** Called before a prompt is built; the platform's BiometricPrompt needs nothing set up. */
    public static void prepare() {
    }

    public static BiometricPrompt.Builder newBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static void setNegativeButton(BiometricPrompt.Builder builder, Executor executor, BiometricNegativeListener listener) {
        // The label is fixed; the listener answers false through the guard it holds.
        builder.setNegativeButton("Cancel", executor, listener);
    }
}

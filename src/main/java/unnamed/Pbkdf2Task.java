/*
 * Stretches a passphrase and salt into key bytes off the main thread, and posts the raw key or a
 * KDF_ERR error to the activity's main handler. The iteration count sets the cost: doubling it
 * roughly doubles the time spent here.
 */
package unnamed;

import com.example.flutter_app.MainActivity;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Derives a 32-byte key with PBKDF2-HMAC-SHA256 on the executor; answers on the main thread. */
public final class Pbkdf2Task implements Runnable {
    private final String passphrase;
    private final byte[] salt;
    private final int iterations;
    private final MainActivity activity;
    private final ChannelResult result;

    public Pbkdf2Task(String passphrase, byte[] salt, int iterations, MainActivity activity, ChannelResult result) {
        this.passphrase = passphrase;
        this.salt = salt;
        this.iterations = iterations;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            // 256 bits gives a 32-byte key, long enough for AES-256.
            PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, iterations, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            // This wipes the spec's own copy of the characters. A null passphrase or salt, or an
            // iteration count below 1, throws earlier and answers KDF_ERR.
            spec.clearPassword();
            activity.mainHandler.post(() -> result.success(key));
        } catch (Exception e) {
            activity.mainHandler.post(() -> result.error("KDF_ERR", e.getMessage(), null));
        }
    }
}

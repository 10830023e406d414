/*
 * Seals bytes into an envelope or opens one, off the main thread, and posts the reply to the
 * activity's main handler. The mode is fixed at construction. seal writes mark, nonce and
 * ciphertext into one array, and open checks the mark and reads the nonce back from the same
 * offsets. Any exception, a wrong key or an altered byte included, answers ENC_ERR or DEC_ERR
 * instead of bytes.
 */
package unnamed;

import com.example.flutter_app.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts into, or decrypts out of, the Enc1 envelope: "ENC1", a 12-byte random nonce, then the
 * AES-GCM ciphertext with its 16-byte tag. Runs on the executor; answers on the main thread.
 */
public final class AesGcmTask implements Runnable {
    private static final byte[] MARK = "ENC1".getBytes(StandardCharsets.US_ASCII);
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final byte[] key;
    private final byte[] data;
    private final boolean encrypt;
    private final MainActivity activity;
    private final ChannelResult result;

    /** Encrypts {@code plain}. */
    public AesGcmTask(byte[] key, byte[] plain, MainActivity activity, ChannelResult result) {
        // The public constructors differ only in argument order: key first encrypts, envelope
        // first decrypts, so swapping arguments silently changes the mode.
        this(key, plain, true, activity, result);
    }

    /** Decrypts {@code envelope}. */
    public AesGcmTask(byte[] envelope, MainActivity activity, byte[] key, ChannelResult result) {
        this(key, envelope, false, activity, result);
    }

    private AesGcmTask(byte[] key, byte[] data, boolean encrypt, MainActivity activity, ChannelResult result) {
        this.key = key;
        this.data = data;
        this.encrypt = encrypt;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            byte[] answer = encrypt ? seal() : open();
            activity.mainHandler.post(() -> result.success(answer));
        } catch (Exception e) {
            activity.mainHandler.post(() -> result.error(encrypt ? "ENC_ERR" : "DEC_ERR", e.getMessage(), null));
        }
    }

    private byte[] seal() throws Exception {
        byte[] nonce = new byte[NONCE_LENGTH];
        // Each seal draws a fresh nonce; GCM loses its guarantees if one nonce is ever used twice
        // under the same key.
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // SecretKeySpec takes any length, but AES init throws unless the key is 16, 24 or 32
        // bytes, which ends as ENC_ERR.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        // doFinal returns ciphertext followed by the 16-byte tag: a 10-byte plaintext gives 26
        // bytes and an envelope of 4 + 12 + 26 = 42 bytes.
        byte[] sealed = cipher.doFinal(data);
        byte[] envelope = new byte[MARK.length + NONCE_LENGTH + sealed.length];
        System.arraycopy(MARK, 0, envelope, 0, MARK.length);
        System.arraycopy(nonce, 0, envelope, MARK.length, NONCE_LENGTH);
        System.arraycopy(sealed, 0, envelope, MARK.length + NONCE_LENGTH, sealed.length);
        return envelope;
    }

    private byte[] open() throws Exception {
        // copyOf pads a shorter input with zeros, so an input under four bytes fails this check
        // instead of throwing an index error.
        if (!Arrays.equals(Arrays.copyOf(data, MARK.length), MARK)) {
            throw new IllegalArgumentException("Not an ENC1 envelope");
        }
        // The ciphertext begins at byte 16, after the 4-byte mark and the 12-byte nonce.
        int start = MARK.length + NONCE_LENGTH;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The nonce is read in place from bytes 4 to 15 of the envelope.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BITS, data, MARK.length, NONCE_LENGTH));
        // The tag is verified before any plaintext is returned, so a wrong key or a changed byte
        // throws and answers DEC_ERR.
        return cipher.doFinal(data, start, data.length - start);
    }
}

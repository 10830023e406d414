/*
 * Checks the three crypto channel methods through Console.call on an activity launched fresh for
 * each test. The cases are PBKDF2 derivation against a known vector, ENC1 envelope round trips
 * with a fresh nonce per call, and the error code returned for each kind of bad argument, key or
 * envelope.
 */
package com.example.flutter_app;

import static com.example.flutter_app.Console.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private MainActivity app;

    @Before
    public void start() {
        app = Console.launch(new Intent(Intent.ACTION_MAIN));
    }

    private byte[] key() {
        // The key every other test uses comes through the channel as well, so a broken derivation
        // fails the encryption tests too.
        return (byte[]) call(app, "deriveKeyPbkdf2", "passphrase", "correct horse", "salt", new byte[]{1, 2, 3, 4}, "iterations", 1000).value;
    }

    @Test
    public void derivesPbkdf2HmacSha256() {
        // RFC 7914's PBKDF2-HMAC-SHA256 vector: "passwd", "salt", one iteration; its first 32 bytes.
        Object key = call(app, "deriveKeyPbkdf2", "passphrase", "passwd", "salt", "salt".getBytes(StandardCharsets.US_ASCII), "iterations", 1).value;
        assertArrayEquals(Console.hex("55ac046e56e3089fec1691c22544b605f94185216dde0465e68b9d57c20dacbc"), (byte[]) key);
    }

    @Test
    public void encryptsIntoEnc1AndBack() {
        byte[] key = key();
        byte[] plain = "a note to keep".getBytes(StandardCharsets.UTF_8);
        byte[] first = (byte[]) call(app, "encryptAesGcmEnc1", "plain", plain, "key", key).value;
        byte[] second = (byte[]) call(app, "encryptAesGcmEnc1", "plain", plain, "key", key).value;
        assertEquals("ENC1", new String(first, 0, 4, StandardCharsets.US_ASCII));
        // 4 marker bytes, 12 for the GCM nonce, ciphertext as long as the plain text and a 16-byte
        // tag: 46 bytes for this 14-byte note.
        assertEquals(4 + 12 + plain.length + 16, first.length);
        // Equal inputs give different envelopes, so each encryption uses a new nonce, yet both
        // still decrypt.
        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(plain, (byte[]) call(app, "decryptAesGcmEnc1", "envelope", first, "key", key).value);
        assertArrayEquals(plain, (byte[]) call(app, "decryptAesGcmEnc1", "envelope", second, "key", key).value);
    }

    @Test
    public void refusesBadArgumentsKeysAndEnvelopes() {
        byte[] key = key();
        // 20 plain bytes make a 52-byte envelope.
        byte[] envelope = (byte[]) call(app, "encryptAesGcmEnc1", "plain", new byte[20], "key", key).value;
        assertEquals("ARG_ERR", call(app, "encryptAesGcmEnc1", "key", key).code);
        assertEquals("ARG_ERR", call(app, "encryptAesGcmEnc1", "plain", new byte[1]).code);
        // 31 bytes is one short of the smallest envelope (4 + 12 + 16 = 32), so it is refused as
        // an argument and not as a decryption.
        assertEquals("ARG_ERR", call(app, "decryptAesGcmEnc1", "envelope", Arrays.copyOf(envelope, 31), "key", key).code);

        byte[] otherKey = key.clone();
        otherKey[0] ^= 1;
        assertEquals("DEC_ERR", call(app, "decryptAesGcmEnc1", "envelope", envelope, "key", otherKey).code);
        byte[] changed = envelope.clone();
        // Byte 20 lies past the marker and nonce (bytes 0 to 15), so the tag check fails.
        changed[20] ^= 1;
        assertEquals("DEC_ERR", call(app, "decryptAesGcmEnc1", "envelope", changed, "key", key).code);
        byte[] unmarked = envelope.clone();
        // Index 3 is the last marker byte, which turns "ENC1" into "ENC2".
        unmarked[3] = '2';
        assertEquals("DEC_ERR", call(app, "decryptAesGcmEnc1", "envelope", unmarked, "key", key).code);

        // 10 bytes is not an AES key length, so the failure comes from the cipher itself and gives
        // ENC_ERR, not ARG_ERR.
        assertEquals("ENC_ERR", call(app, "encryptAesGcmEnc1", "plain", new byte[1], "key", new byte[10]).code);
        assertEquals("DEC_ERR", call(app, "decryptAesGcmEnc1", "envelope", envelope, "key", new byte[10]).code);
        // Leaving out the salt gives KDF_ERR rather than ARG_ERR.
        assertEquals("KDF_ERR", call(app, "deriveKeyPbkdf2", "passphrase", "p", "iterations", 10).code);
    }
}

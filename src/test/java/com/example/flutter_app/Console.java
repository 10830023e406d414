package com.example.flutter_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.example.flutter_app.stubs.MediaProviderStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ChannelCall;
import unnamed.ChannelResult;

/**
 * The console: the host's part of the app. It launches MainActivity under Robolectric and plays
 * the Dart side, one channel call a line: {@code method key=value ...}. The tests use its
 * launch and call too.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) {
        // No argument leaves the property empty, and session then launches with a plain
        // ACTION_MAIN intent.
        System.setProperty("console.open", args.length > 0 ? args[0] : "");
        // Runs every @Test of this class, which here is only session, under the Robolectric runner
        // named in @RunWith.
        Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exit code 0 only when every test passed; each failure's stack trace is printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One reply to a channel call. */
    public static final class Reply implements ChannelResult {
        /**
         * Volatile so that a reply submitted on another thread becomes visible to the polling loop
         * in await.
         */
        public volatile boolean done;
        /** The call opens a biometric prompt: waiting ends once the prompt is shown. */
        public boolean prompts;
        /**
         * "success", "error" or "notImplemented" once answered, null while waiting.
         */
        public String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            answer("success", result, null, null);
        }

        @Override
        public void error(String code, String message, Object details) {
            answer("error", null, code, message);
        }

        @Override
        public void notImplemented() {
            answer("notImplemented", null, null, null);
        }

        private void answer(String kind, Object value, String code, String message) {
            // A handler that answers twice fails loudly instead of overwriting the first answer.
            if (done) throw new IllegalStateException("Reply already submitted");
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
            // Set last: a reader that sees the volatile done also sees the fields written before
            // it.
            done = true;
        }

        @Override
        public String toString() {
            // A success carrying bytes {0x01, 0xff} prints as "success: 01ff"; an error prints its
            // code and message.
            return !done ? "waiting" : kind.equals("success") ? "success: " + show(value)
                    : kind.equals("error") ? "error: " + code + " " + message : kind;
        }
    }

    /** Gives the device its external storage, registers the stand-ins and starts MainActivity. */
    public static MainActivity launch(Intent intent) {
        // Gives Robolectric an external storage folder, and the mkdirs makes sure the directory
        // Environment reports exists on disk.
        ShadowEnvironment.addExternalDir("emulated");
        Environment.getExternalStorageDirectory().mkdirs();
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        // Each test has storage folders of its own; FileProvider keeps the first ones it saw.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** An ACTION_VIEW intent of a URI with a scheme, else of a file path. */
    public static Intent view(String uriOrPath) {
        Uri uri = uriOrPath.contains(":") ? Uri.parse(uriOrPath) : Uri.fromFile(new File(uriOrPath));
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /** Calls the channel as the Dart side does, waiting for a reply (not for an open prompt). */
    public static Reply call(MainActivity activity, String method, Object... keysAndValues) {
        // Arguments must alternate String keys and values: an odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. The
        // LinkedHashMap keeps the given order.
        Map<String, Object> args = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        // Only this method counts as prompting, so for any other call await keeps waiting until a
        // reply comes or the deadline passes.
        reply.prompts = method.equals("authenticateBiometric");
        // The handler runs on the calling thread; work it posts to the main looper runs only when
        // await idles the looper.
        activity.channel.handler.onMethodCall(new ChannelCall(method, args), reply);
        return await(reply);
    }

    public static Reply await(Reply reply) {
        // After 60 seconds the reply is returned unanswered, and its toString shows "waiting".
        long deadline = System.currentTimeMillis() + 60_000;
        while (!reply.done && !(reply.prompts && ShadowBiometricPrompt.getCurrentPrompt() != null) && System.currentTimeMillis() < deadline) {
            // idle() runs the tasks already posted to the main looper, and yield gives background
            // threads a turn before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // One more idle flushes the tasks posted while the reply was being answered.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void session() throws Exception {
        String open = System.getProperty("console.open", "");
        MainActivity activity = launch(open.isEmpty() ? new Intent(Intent.ACTION_MAIN) : view(open));
        System.out.println("external storage: " + Environment.getExternalStorageDirectory());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        List<Reply> pending = new ArrayList<>();
        // pushed indexes the first entry of channel.sent not yet printed; scanned remembers the
        // printed scan paths, because getSavedPaths returns every path so far.
        int pushed = 0;
        Set<String> scanned = new HashSet<>();
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits into a single empty word and is skipped.
            if (words[0].isEmpty()) continue;
            if (words[0].equals("intent") && words.length > 1) {
                // "intent <uri-or-path>" hands the running activity a new VIEW intent, as a second
                // open would.
                activity.onNewIntent(view(words[1]));
            } else if (words[0].equals("biometric") && words.length > 1) {
                // "biometric ok" succeeds and "fail" fails one attempt; any other word ends the
                // prompt with the error below.
                if (words[1].equals("ok")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                else if (words[1].equals("fail")) ShadowBiometricPrompt.failCurrentSessionOnce();
                else ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "Canceled");
            } else {
                // "deriveKeyPbkdf2 passphrase=pw iterations=10" becomes {"passphrase", "pw",
                // "iterations", 10}; a word with no '=' becomes a key with a null value.
                Object[] args = new Object[(words.length - 1) * 2];
                for (int i = 1; i < words.length; i++) {
                    int eq = words[i].indexOf('=');
                    // Splitting at the first '=' lets a value itself contain '='.
                    args[2 * i - 2] = eq < 0 ? words[i] : words[i].substring(0, eq);
                    args[2 * i - 1] = eq < 0 ? null : parse(words[i].substring(eq + 1));
                }
                pending.add(call(activity, words[0], args));
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Replies as they come; a call whose prompt is open waits for the prompt's answer.
            for (Reply reply : new ArrayList<>(pending)) {
                if (reply.done) {
                    System.out.println(reply);
                    pending.remove(reply);
                } else if (reply == pending.get(pending.size() - 1) && !words[0].equals("biometric")) {
                    System.out.println("waiting: answer the prompt with biometric ok, fail or error");
                }
            }
            // getNextStartedActivity removes each intent as it is returned, so every started
            // activity is printed once.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // A chooser carries the real intent under EXTRA_INTENT; this typed
                // getParcelableExtra overload needs API 33 or newer.
                Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                System.out.println("started: " + describe(started) + (inner != null ? " chooser of " + describe(inner) : ""));
            }
            for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
                if (scanned.add(path)) System.out.println("scan requested: " + path);
            }
            for (; pushed < activity.channel.sent.size(); pushed++) {
                ChannelCall push = activity.channel.sent.get(pushed);
                System.out.println("to Dart: " + push.method + " " + show(push.arguments));
            }
        }
    }

    private static String describe(Intent intent) {
        // EXTRA_STREAM is shown because share intents carry their file there rather than as data.
        Object stream = intent.getExtras() != null ? intent.getExtras().get(Intent.EXTRA_STREAM) : null;
        return intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType() + (stream != null ? " stream=" + stream : "");
    }

    static Object parse(String value) {
        // "42" and "-7" become Integers; a value outside int range, such as "3000000000", throws
        // NumberFormatException.
        if (value.matches("-?\\d+")) return Integer.parseInt(value);
        if (value.equals("true") || value.equals("false")) return Boolean.parseBoolean(value);
        // "hex:0aff" becomes the bytes {0x0a, 0xff}.
        if (value.startsWith("hex:")) return hex(value.substring(4));
        if (value.startsWith("[") && value.endsWith("]")) {
            String inner = value.substring(1, value.length() - 1);
            // "[a,b]" becomes the list ["a", "b"], whose items stay untrimmed Strings; "[]"
            // becomes an empty list.
            return inner.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(inner.split(",")));
        }
        return value;
    }

    public static byte[] hex(String text) {
        // Odd-length text drops its last digit: "abc" gives the single byte 0xab. A non-hex pair
        // throws NumberFormatException.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String show(Object value) {
        // Everything except byte arrays goes through String.valueOf, so null prints as "null".
        if (!(value instanceof byte[])) return String.valueOf(value);
        StringBuilder text = new StringBuilder();
        // %02x prints the byte -1 as "ff", so each byte always takes exactly two digits.
        for (byte b : (byte[]) value) text.append(String.format("%02x", b));
        return text.toString();
    }
}

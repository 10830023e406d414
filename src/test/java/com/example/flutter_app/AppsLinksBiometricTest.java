/*
 * Robolectric tests for the installed-apps list, deep links that arrive while the activity runs,
 * and the biometric prompt's replies. install registers fake packages with the shadow package
 * manager. The biometric tests drive the shadow prompt and then read the pending reply through
 * Console.await.
 */
package com.example.flutter_app;

import static com.example.flutter_app.Console.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import unnamed.ChannelCall;

@RunWith(RobolectricTestRunner.class)
public class AppsLinksBiometricTest {
    private MainActivity app;

    @Before
    public void start() {
        app = Console.launch(new Intent(Intent.ACTION_MAIN));
    }

    private void install(String packageName, String label, String version, int flags, long apkLength) throws Exception {
        // The APK is a temp file set to the given length, so the reported size can be checked
        // exactly.
        File apk = Files.createTempFile(packageName, ".apk").toFile();
        try (RandomAccessFile out = new RandomAccessFile(apk, "rw")) {
            out.setLength(apkLength);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = apk.getPath();
        // Label, version, flags and source path all feed the map that listInstalledApps answers.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void listsTheUsersApps() throws Exception {
        install("org.example.zeta", "zeta notes", null, 0, 300);
        install("org.example.alpha", "Alpha Mail", "2.1", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, 100);
        install("org.example.system", "Beta System", "1.0", ApplicationInfo.FLAG_SYSTEM, 200);
        // Three packages go in and two come out: the plain system app is dropped, while the
        // updated system app and the user app stay.
        List<?> apps = (List<?>) call(app, "listInstalledApps").value;
        assertEquals(2, apps.size());
        Map<?, ?> first = (Map<?, ?>) apps.get(0);
        Map<?, ?> second = (Map<?, ?>) apps.get(1);
        // Alpha Mail sorts before zeta notes by name, ignoring case, and each size equals its APK
        // file's length.
        assertEquals("Alpha Mail", first.get("name"));
        assertEquals("org.example.alpha", first.get("packageName"));
        assertEquals("2.1", first.get("versionName"));
        assertEquals(100L, first.get("size"));
        assertEquals("zeta notes", second.get("name"));
        // A package with no versionName answers an empty string, not null.
        assertEquals("", second.get("versionName"));
        assertEquals(300L, second.get("size"));
    }

    @Test
    public void pushesALinkThatArrivesWhileRunning() {
        // A link arriving through onNewIntent is pushed, not stored; idling the main looper runs
        // the posted push, which the channel records.
        app.onNewIntent(Console.view("nexusdrive://folder/9"));
        shadowOf(Looper.getMainLooper()).idle();
        ChannelCall pushed = app.channel.sent.get(0);
        assertEquals("onDeepLink", pushed.method);
        assertEquals("nexusdrive://folder/9", pushed.arguments);
        // The pushed link never becomes the initial link.
        assertNull(call(app, "getInitialDeepLink").value);
    }

    @Test
    public void biometricSuccessAnswersTrue() {
        Console.Reply reply = call(app, "authenticateBiometric", "title", "Unlock the vault");
        // The title argument reaches the prompt the shadow shows.
        assertEquals("Unlock the vault", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(true, Console.await(reply).value);
    }

    @Test
    public void biometricErrorsAnswerFalseAndAFailedTryWaits() {
        Console.Reply error = call(app, "authenticateBiometric");
        // A user cancel arrives as an error and answers false.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        assertEquals(false, Console.await(error).value);

        Console.Reply retried = call(app, "authenticateBiometric");
        // One failed try answers nothing, so the reply stays pending until the later success
        // answers true.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        assertEquals(false, Console.await(retried).done);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(true, Console.await(retried).value);
    }
}

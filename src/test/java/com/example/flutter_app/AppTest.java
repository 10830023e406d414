/*
 * Robolectric tests that call MainActivity's channel methods through Console.call and check both
 * the reply and any activity the call started. Each test starts from a freshly launched activity
 * and the shadow external storage folder. started pops started intents one at a time, so a test
 * making several calls must read them in the order the calls were made. Fixtures are written under
 * external storage, and a temp file elsewhere provokes the error answers.
 */
package com.example.flutter_app;

import static com.example.flutter_app.Console.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageStatsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import android.net.Uri;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainActivity app;
    private File external;

    @Before
    public void start() {
        app = Console.launch(new Intent(Intent.ACTION_MAIN));
        external = Environment.getExternalStorageDirectory();
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns and gives null once none is left;
        // fileIntentErrors relies on that to show nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private static Intent inner(Intent chooser) {
        // Open and share calls wrap their intent in a chooser; this asserts the wrapper and
        // returns the intent inside it.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private File write(String name, String text) throws Exception {
        // Fixtures go under external storage, where the provider calls succeed; a temp file
        // outside it gets the error codes instead.
        File file = new File(external, name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void appFoldersAndUnknownMethod() {
        assertEquals(app.getFilesDir().getAbsolutePath(), call(app, "getFilesDirPath").value);
        assertEquals(app.getCacheDir().getAbsolutePath(), call(app, "getCacheDirPath").value);
        // An unknown method name answers notImplemented rather than an error or a success.
        assertEquals("notImplemented", call(app, "noSuchMethod").kind);
    }

    @Test
    public void openedFileIsCopiedAndGivenOnce() throws Exception {
        File file = new File(Files.createTempDirectory("in").toFile(), "report.txt");
        Files.writeString(file.toPath(), "opened with the app");
        // Relaunching with a view intent for the file makes it the activity's initial opened file.
        app = Console.launch(Console.view(file.getAbsolutePath()));
        Map<?, ?> opened = (Map<?, ?>) call(app, "getInitialOpenedFile").value;
        assertEquals("report.txt", opened.get("name"));
        File copy = new File((String) opened.get("path"));
        // The answered path points to a copy in the cache folder, not the original, with identical
        // bytes.
        assertEquals(app.getCacheDir(), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
        // A second request answers null: the opened file is handed out only once.
        assertNull(call(app, "getInitialOpenedFile").value);
    }

    @Test
    public void initialDeepLinkIsGivenOnce() {
        app = Console.launch(Console.view("nexusdrive://folder/42"));
        assertEquals("nexusdrive://folder/42", call(app, "getInitialDeepLink").value);
        // The launch link is answered once, and nothing is pushed over the channel for it, unlike
        // a link that arrives while running.
        assertNull(call(app, "getInitialDeepLink").value);
        assertTrue(app.channel.sent.isEmpty());
    }

    @Test
    public void openOpenWithShareAndInstallHandOutProviderUris() throws Exception {
        File pdf = write("a.pdf", "pdf");
        File apk = write("b.apk", "apk");
        String provider = "content://com.example.flutter_app.fileprovider/";

        // openLocalFile answers plain true, as the reply's text form shows, and starts a chooser
        // whose inner intent carries a provider URI with a read grant.
        assertEquals("success: true", call(app, "openLocalFile", "path", pdf.getPath()).toString());
        Intent open = inner(started());
        assertTrue(open.getData().toString().startsWith(provider));
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // openLocalFileWith starts the view intent directly, without a chooser, typed from the
        // .pdf extension.
        assertEquals(true, call(app, "openLocalFileWith", "path", pdf.getPath()).value);
        Intent with = started();
        assertEquals(Intent.ACTION_VIEW, with.getAction());
        assertEquals("application/pdf", with.getType());
        assertTrue(with.getData().toString().startsWith(provider));

        // Both paths go into one SEND_MULTIPLE inside a chooser, one stream per path, in the order
        // given.
        assertEquals(true, call(app, "shareLocalFiles", "paths", Arrays.asList(pdf.getPath(), apk.getPath())).value);
        Intent share = inner(started());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        List<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, streams.size());
        assertTrue(streams.get(1).toString().startsWith(provider));

        // installApk starts an intent typed as a package archive, again carrying a provider URI.
        assertEquals(true, call(app, "installApk", "path", apk.getPath()).value);
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().startsWith(provider));
    }

    @Test
    public void fileIntentErrors() throws Exception {
        // A temp file outside external storage can't become a provider URI, so each method answers
        // its own error code for it.
        String outside = Files.createTempFile("outside", ".txt").toString();
        assertEquals("OPEN_ERR", call(app, "openLocalFile", "path", outside).code);
        // Without a path openLocalFile answers false, while openLocalFileWith answers
        // INVALID_PATH.
        assertEquals(false, call(app, "openLocalFile").value);
        assertEquals("OPEN_ERROR", call(app, "openLocalFileWith", "path", outside).code);
        assertEquals("INVALID_PATH", call(app, "openLocalFileWith").code);
        assertEquals("INSTALL_FAILED", call(app, "installApk", "path", outside).code);
        assertEquals("SHARE_ERROR", call(app, "shareLocalFiles", "paths", List.of(outside)).code);
        // An empty list and a missing file are told apart: INVALID_PATHS versus NOT_FOUND.
        assertEquals("INVALID_PATHS", call(app, "shareLocalFiles", "paths", List.of()).code);
        assertEquals("NOT_FOUND", call(app, "shareLocalFiles", "paths", List.of(external + "/gone.txt")).code);
        // None of the failing calls started an activity.
        assertNull(started());
    }

    @Test
    public void uninstallOpenUrlAndScan() {
        // Uninstalling starts ACTION_DELETE on a package URI; without packageName the call answers
        // INVALID_PKG.
        assertEquals(true, call(app, "uninstallApp", "packageName", "org.example.notes").value);
        Intent delete = started();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:org.example.notes", delete.getDataString());
        assertEquals("INVALID_PKG", call(app, "uninstallApp").code);

        // openUrl starts an intent carrying the address unchanged, and without a url it answers
        // INVALID_URL.
        assertEquals(true, call(app, "openUrl", "url", "https://example.org/a").value);
        assertEquals("https://example.org/a", started().getDataString());
        assertEquals("INVALID_URL", call(app, "openUrl").code);

        // scanFile hands the path to the media scanner and answers true; an empty path answers
        // false, not an error.
        assertEquals(true, call(app, "scanFile", "path", external + "/new.jpg").value);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(external + "/new.jpg"));
        assertEquals(false, call(app, "scanFile", "path", "").value);
    }

    @Test
    public void storagePermissionCheckAndRequest() {
        // The all-files-access app op is allowed at first; setting it to ignored for this app
        // turns the answer false.
        assertEquals(true, call(app, "checkStoragePermission").value);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals(false, call(app, "checkStoragePermission").value);

        // Requesting opens the all-files-access settings screen for this package and answers true.
        assertEquals(true, call(app, "requestStoragePermission").value);
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.example.flutter_app", settings.getDataString());
    }

    @Test
    public void deviceStorageAndExtraVolumes() {
        ShadowStorageStatsManager stats = shadowOf(app.getSystemService(StorageStatsManager.class));
        // Total 10,000 and free 3,000 give used 7,000, so used is total minus free.
        stats.setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 3_000L, 10_000L);
        Map<?, ?> info = (Map<?, ?>) call(app, "getDeviceStorageInfo").value;
        assertEquals(external.getPath(), info.get("rootPath"));
        assertEquals(10_000L, info.get("totalBytes"));
        assertEquals(3_000L, info.get("freeBytes"));
        assertEquals(7_000L, info.get("usedBytes"));

        // .../external-files/Android/data/com.example.flutter_app: the volume is .../external-files
        File volume = app.getExternalFilesDirs(null)[0].getParentFile().getParentFile().getParentFile();
        // 100 blocks, 40 free and 25 available make used 100 − 25 = 75 blocks, so used here comes
        // from the available count, not the free one.
        ShadowStatFs.registerStats(volume, 100, 40, 25);
        List<?> volumes = (List<?>) call(app, "getExternalStorageVolumes").value;
        Map<?, ?> only = (Map<?, ?>) volumes.get(0);
        // Only the registered volume is listed, with its path and its sizes in bytes.
        assertEquals(1, volumes.size());
        assertEquals(volume.getPath(), only.get("path"));
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, only.get("totalBytes"));
        assertEquals(75L * ShadowStatFs.BLOCK_SIZE, only.get("usedBytes"));
    }

    @Test
    public void versionCodeComesFromTheManifest() {
        // The answer is the version code declared in the manifest, 1.
        assertEquals(1, call(app, "getAppVersionCode").value);
    }
}

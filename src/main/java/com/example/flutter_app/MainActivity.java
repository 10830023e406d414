/*
 * Hosts the Flutter screen and answers every call on one named method channel, dispatching each
 * call by name either to platform work done inline (intents, storage statistics, permission
 * checks, biometric prompts) or to task objects run on a three-thread pool or on a fresh thread.
 * Incoming VIEW intents become either a pending deep link or a cache copy of the opened file, held
 * in two fields that the Dart side collects once through getInitialDeepLink and
 * getInitialOpenedFile, which clear them. onCreate calls handleIntent before it creates the
 * channel, so a link that arrives at launch is parked rather than posted. The MediaStore helpers
 * read the external Files collection and return either lists of path/name/isDir/size/modifiedMs
 * maps or per-category byte totals.
 */
package com.example.flutter_app;

import android.app.usage.StorageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.biometrics.BiometricPrompt;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActivityTask;
import unnamed.AesGcmTask;
import unnamed.BaseFlutterActivity;
import unnamed.BiometricAuthCallback;
import unnamed.BiometricCompat;
import unnamed.BiometricCompat30;
import unnamed.BiometricNegativeListener;
import unnamed.ByteCache;
import unnamed.ChannelCall;
import unnamed.ChannelResult;
import unnamed.EmptyItems;
import unnamed.EntryComparator;
import unnamed.Equality;
import unnamed.FileTask;
import unnamed.KeyValue;
import unnamed.MediaStoreTask;
import unnamed.NativeChannel;
import unnamed.NotificationHelper;
import unnamed.PackageFlags;
import unnamed.PdfPageRenderer;
import unnamed.Pbkdf2Task;
import unnamed.ReplyGuard;
import unnamed.SetUtils;
import unnamed.TextUtil;
import unnamed.ThumbnailTask;
import unnamed.Utils;

/**
 * The activity owns the channel, the worker pool and the thumbnail cache for its whole lifetime.
 * Method-call handling is a static function that receives this instance, so every branch reads
 * state through the instance argument rather than through implicit fields.
 */
public final class MainActivity extends BaseFlutterActivity {

    /**
     * Channel name handed to NativeChannel in onCreate; the Dart side has to open a channel with
     * exactly this string or its calls never reach handleMethodCall.
     */
    public final String channelName = "com.example.flutter_app/native";
    /**
     * Null until onCreate builds it; handleIntent tests it to decide whether a deep link can be
     * forwarded right away or has to wait in pendingDeepLink.
     */
    public NativeChannel channel;
    /**
     * Three workers shared by most background calls (key derivation, directory and ZIP listing,
     * thumbnails, MediaStore queries, AES-GCM, installed apps). The PDF calls start their own
     * threads instead, so they do not queue behind this pool.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread; deep links received
     * while the channel exists are delivered through it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Capacity value 8 * 1024 * 1024 = 8,388,608 handed to ByteCache; getMediaThumbnail looks
     * entries up by file path and answers from it without touching the pool.
     */
    public final ByteCache thumbnailCache = new ByteCache(8 * 1024 * 1024);

    /**
     * One-shot handoff of the last opened file: handleIntent writes it, getInitialOpenedFile
     * returns it and sets it back to null. A second VIEW intent before Dart collects the first one
     * replaces it.
     */
    public Map<String, Object> initialFile = null;
    /**
     * One-shot handoff of a deep link that arrived before the channel existed; getInitialDeepLink
     * returns it once and clears it.
     */
    public String pendingDeepLink = null;

    /**
     * Handles only ACTION_VIEW intents that carry data. Links in the app's custom scheme are
     * forwarded or parked; any other URI is copied into the cache directory and described in
     * initialFile, so Dart can read it by plain path.
     */
    public final void handleIntent(Intent intent) {
        if (intent != null && Equality.areEqual(intent.getAction(), Intent.ACTION_VIEW) && intent.getData() != null) {
            Uri uri = intent.getData();
            // The custom-scheme branch never opens the content; it passes the whole URI string on
            // and returns before the file-copy path.
            if (Equality.areEqual(uri.getScheme(), "nexusdrive")) {
                String uriStr = uri.toString();
                // A non-null channel means onCreate has already run, so the link is posted to the
                // UI thread through ActivityTask mode 4. At launch handleIntent runs before the
                // channel is built, so the link lands in pendingDeepLink instead.
                if (channel != null) {
                    mainHandler.post(new ActivityTask(this, uriStr, 4));
                } else {
                    pendingDeepLink = uriStr;
                }
                return;
            }
            // Every failure while resolving the name or copying is swallowed here, so a broken or
            // unreadable URI leaves the activity running and initialFile unchanged.
            try {
                // Fallback name used when the provider reports no usable display name, for example
                // when the DISPLAY_NAME column is missing or null.
                String fileName = "opened_file";
                if (Equality.areEqual(uri.getScheme(), "content")) {
                    // Asks the content provider for its row; only the first row's DISPLAY_NAME is
                    // used.
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                if (nameIndex >= 0) {
                                    String name = cursor.getString(nameIndex);
                                    if (name != null) {
                                        // File.getName strips any directory part the provider
                                        // reports, so "a/b/report.pdf" becomes "report.pdf" and
                                        // the temp file stays directly inside the cache directory;
                                        // an empty result keeps the fallback name.
                                        String baseName = new File(name).getName();
                                        if (baseName.length() != 0) {
                                            fileName = baseName;
                                        }
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            // On any failure the cursor and the thrown error go to
                            // Utils.closeFinally, then the same error is rethrown; on normal exit
                            // the cursor is closed just after the block, so it is closed on both
                            // paths.
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                Utils.closeFinally(cursor, th);
                                throw th2;
                            }
                        }
                        cursor.close();
                    }
                } else if (uri.getPath() != null) {
                    // For file-style URIs the last path segment becomes the name; a bare "/" path
                    // yields an empty name, so the temp file ends up as "intent_<millis>_".
                    String path = uri.getPath();
                    fileName = new File(path).getName();
                }

                // Copy the opened content into the cache so it can be read by path.
                File tempFile = new File(getCacheDir(), "intent_" + System.currentTimeMillis() + "_" + fileName);

                // The millisecond prefix keeps repeated opens of the same name apart, e.g. two
                // opens of report.pdf become intent_<millis1>_report.pdf and
                // intent_<millis2>_report.pdf; nothing in this class deletes these copies.
                try {
                    // A null stream skips the copy entirely; the existence check below then fails
                    // unless a file of that name was already there.
                    InputStream is = getContentResolver().openInputStream(uri);
                    if (is != null) {
                        try {
                            FileOutputStream os = new FileOutputStream(tempFile);
                            try {
                                byte[] buffer = new byte[8192];
                                int read;
                                // read returns -1 only at end of stream, so a zero-byte read just
                                // loops again; data moves in chunks of at most 8192 bytes.
                                while ((read = is.read(buffer)) >= 0) {
                                    os.write(buffer, 0, read);
                                }
                            } catch (Throwable th) {
                                // Same close-and-rethrow for the output stream, nested inside the
                                // input stream's handler, so a failed write closes both streams
                                // before the error escapes.
                                try {
                                    throw th;
                                } catch (Throwable th2) {
                                    Utils.closeFinally(os, th);
                                    throw th2;
                                }
                            }
                            os.close();
                        } catch (Throwable th3) {
                            try {
                                throw th3;
                            } catch (Throwable th4) {
                                Utils.closeFinally(is, th3);
                                throw th4;
                            }
                        }
                        is.close();
                    }

                    // Only a copy that exists and holds at least one byte is published; an empty
                    // source leaves any earlier initialFile in place.
                    if (tempFile.exists() && tempFile.length() > 0) {
                        KeyValue[] entries = new KeyValue[2];
                        entries[0] = new KeyValue("name", fileName);
                        entries[1] = new KeyValue("path", tempFile.getAbsolutePath());
                        // The "name" and "path" keys are exactly what getInitialOpenedFile hands
                        // to Dart.
                        initialFile = Utils.mapOf(entries);
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The base class sets up the Flutter engine first; handleIntent then runs while channel is
        // still null, which is what routes a launch-time deep link into pendingDeepLink.
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
        channel = new NativeChannel(channelName);
        // Each incoming call is routed to the static handler together with this activity, so the
        // handler reaches the executor, cache and fields through that argument.
        channel.setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent; by now the channel exists, so a
        // custom-scheme link here is posted straight to Dart instead of being parked.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onDestroy() {
        // shutdownNow interrupts running tasks and discards queued ones before the activity is
        // torn down, so queued calls are never started.
        executor.shutdownNow();
        super.onDestroy();
    }

    public static final int defaultCode = 0;

    /**
     * Builds the list of apps a user can act on: non-system packages plus system packages that
     * received an update, excluding this app, each as a map of label, package, version, APK path
     * and size.
     */
    public final ArrayList<Map<String, Object>> getInstalledApps() {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList<Map<String, Object>> results = new ArrayList<>();
        for (ApplicationInfo app : apps) {
            // A preinstalled app updated after shipping has both flags set and is kept; a
            // factory-only system app has FLAG_SYSTEM alone and is skipped.
            boolean isSystemApp = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            boolean isUpdatedSystem = (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;

            if (!isSystemApp || isUpdatedSystem) {
                // Drops this app's own package so it cannot list itself.
                if (!Equality.areEqual(app.packageName, getPackageName())) {
                    String apkPath = app.sourceDir;
                    // Packages without a sourceDir have no APK to report and are skipped entirely.
                    if (apkPath == null) continue;
                    File apkFile = new File(apkPath);
                    // Size is the length of the base APK at sourceDir only, or 0 when that file
                    // cannot be found.
                    long size = apkFile.exists() ? apkFile.length() : 0;
                    String name = pm.getApplicationLabel(app).toString();
                    String version = "";
                    // A failed version lookup leaves the version as an empty string rather than
                    // dropping the app.
                    try {
                        PackageInfo pInfo = pm.getPackageInfo(app.packageName, 0);
                        version = pInfo.versionName != null ? pInfo.versionName : "";
                    } catch (Exception e) {}
                    KeyValue[] entries = new KeyValue[5];
                    entries[0] = new KeyValue("name", name);
                    entries[1] = new KeyValue("packageName", app.packageName);
                    entries[2] = new KeyValue("versionName", version);
                    entries[3] = new KeyValue("apkPath", apkPath);
                    entries[4] = new KeyValue("size", size);
                    results.add(Utils.mapOf(entries));
                }
            }
        }
        // Lists with zero or one entry are already in order, so sorting is skipped; otherwise
        // EntryComparator(0) decides the order.
        if (results.size() > 1) {
            Collections.sort(results, new EntryComparator(0));
        }
        return results;
    }

    /**
     * Dispatches by method name. Branches that answer directly call success or error and return;
     * branches that hand result to a task return at once and leave the reply to that task. Names
     * that match no case end at notImplemented.
     */
    public static void handleMethodCall(MainActivity instance, ChannelCall call, ChannelResult result) {
        String str = call.method;
        // Each case constant is the String.hashCode of one method name; the equals check inside
        // each case guards against a different name with the same hash, which falls through to
        // break and then notImplemented.
        switch (str.hashCode()) {
            case -2106893743:
                if (str.equals("getFilesDirPath")) {
                    // Answered synchronously on the calling thread; no file access beyond reading
                    // the directory path.
                    result.success(instance.getFilesDir().getAbsolutePath());
                    return;
                }
                break;
            case -1851793297:
                if (str.equals("deriveKeyPbkdf2")) {
                    // Missing arguments default to an empty passphrase, an empty salt and 100000
                    // iterations, so the derivation always has values to work with.
                    String pass = (String) call.argument("passphrase");
                    String passphrase = pass != null ? pass : "";
                    byte[] saltArg = (byte[]) call.argument("salt");
                    byte[] salt = saltArg != null ? saltArg : new byte[0];
                    Integer iter = (Integer) call.argument("iterations");
                    int iterations = iter != null ? iter.intValue() : 100000;
                    // Derivation runs on the pool, keeping the iteration loop off the UI thread;
                    // Pbkdf2Task receives result and answers through it.
                    instance.executor.execute(new Pbkdf2Task(passphrase, salt, iterations, instance, result));
                    return;
                }
                break;
            case -1783669653:
                if (str.equals("listDirectoryFast")) {
                    String path = (String) call.argument("path");
                    // Null and empty paths both answer INVALID_PATH with the same message.
                    if (path == null || path.length() == 0) {
                        result.error("INVALID_PATH", "Directory path was null", null);
                    } else {
                        instance.executor.execute(new FileTask(path, instance, result, 0));
                    }
                    return;
                }
                break;
            case -1652658594:
                if (str.equals("getMediaThumbnail")) {
                    String path = (String) call.argument("path");
                    Boolean isVid = (Boolean) call.argument("isVideo");
                    // When the caller omits isVideo it is treated as a video.
                    boolean isVideo = isVid != null ? isVid.booleanValue() : true;
                    // A missing path answers null rather than an error, so the caller just shows
                    // no thumbnail.
                    if (path == null || path.length() == 0) {
                        result.success(null);
                        return;
                    }
                    // A cache hit answers immediately without queuing work; only misses go to
                    // ThumbnailTask on the pool.
                    byte[] cached = instance.thumbnailCache.get(path);
                    if (cached != null) {
                        result.success(cached);
                    } else {
                        instance.executor.execute(new ThumbnailTask(instance, path, isVideo, result));
                    }
                    return;
                }
                break;
            case -1610334165:
                if (str.equals("renderPdfPage")) {
                    String path = (String) call.argument("path");
                    Integer idx = (Integer) call.argument("pageIndex");
                    // Defaults are page 0 and a width of 1200 when the arguments are absent.
                    int pageIdx = idx != null ? idx.intValue() : 0;
                    Integer w = (Integer) call.argument("width");
                    int width = w != null ? w.intValue() : 1200;
                    // Only null is rejected here; an empty path is passed on to the renderer.
                    if (path == null) {
                        result.error("INVALID_PATH", "PDF path was null", null);
                    } else {
                        // PDF rendering gets a dedicated thread per call rather than a pool slot.
                        new Thread(new PdfPageRenderer(pageIdx, width, result, instance, path)).start();
                    }
                    return;
                }
                break;
            case -1377367971:
                if (str.equals("openLocalFile")) {
                    String path = (String) call.argument("path");
                    if (path != null && path.length() != 0) {
                        try {
                            File file = new File(path);
                            Context ctx = instance.getApplicationContext();
                            // The authority is the package name plus ".fileprovider";
                            // FileProvider.getUriForFile throws when no provider with that
                            // authority is configured or the file lies outside its paths, which
                            // lands in the OPEN_ERR reply.
                            String authority = ctx.getPackageName() + ".fileprovider";
                            Uri uri = FileProvider.getUriForFile(instance, authority, file);
                            String name = file.getName();
                            String extension = TextUtil.substringAfterLast(name, '.', "");
                            String lowerExt = extension.toLowerCase(Locale.ROOT);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerExt);
                            if (mimeType == null) {
                                mimeType = "*/*";
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, mimeType);
                            // NEW_TASK plus the read grant let the chosen app open the content URI
                            // even though the file is private to this app.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // A chooser is always shown here; success only means the chooser was
                            // launched.
                            instance.startActivity(Intent.createChooser(intent, "Open file"));
                            result.success(true);
                        } catch (Exception e) {
                            result.error("OPEN_ERR", e.getMessage(), null);
                        }
                    } else {
                        // A missing or empty path answers false rather than an error.
                        result.success(false);
                    }
                    return;
                }
                break;
            case -1359654270:
                if (str.equals("checkStoragePermission")) {
                    boolean granted;
                    // On Android 11 and later the check is all-files access; earlier versions
                    // check READ_EXTERNAL_STORAGE for this process.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        granted = Environment.isExternalStorageManager();
                    } else {
                        // The two literals differ, so the condition is always false and the result
                        // always comes from checkPermission.
                        int res = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.READ_EXTERNAL_STORAGE")
                            ? (new NotificationHelper(instance).manager.areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED)
                            : instance.checkPermission("android.permission.READ_EXTERNAL_STORAGE", Process.myPid(), Process.myUid());
                        // Only PERMISSION_GRANTED counts as granted.
                        granted = res == PackageManager.PERMISSION_GRANTED;
                    }
                    result.success(granted);
                    return;
                }
                break;
            case -1272932897:
                if (str.equals("uninstallApp")) {
                    String pkg = (String) call.argument("packageName");
                    if (pkg != null && pkg.length() != 0) {
                        try {
                            // A "package:<name>" URI with ACTION_DELETE opens the system uninstall
                            // confirmation; true means that screen was started, not that the app
                            // was removed.
                            Uri uri = Uri.parse("package:" + pkg);
                            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                            instance.startActivity(intent);
                            result.success(true);
                        } catch (Exception e) {
                            result.error("UNINSTALL_ERROR", e.getMessage(), null);
                        }
                    } else {
                        result.error("INVALID_PKG", "Package name missing", null);
                    }
                    return;
                }
                break;
            case -1263208888:
                if (str.equals("openPdf")) {
                    String path = (String) call.argument("path");
                    if (path == null) {
                        result.error("INVALID_PATH", "PDF path was null", null);
                    } else {
                        // Mode 3 of FileTask handles the PDF open on its own thread, like
                        // renderPdfPage.
                        new Thread(new FileTask(path, instance, result, 3)).start();
                    }
                    return;
                }
                break;
            case -1263203643:
                if (str.equals("openUrl")) {
                    String url = (String) call.argument("url");
                    // The URL is parsed as given, with no scheme check, and started without a
                    // chooser; true means startActivity returned.
                    if (url != null) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        instance.startActivity(intent);
                        result.success(true);
                    } else {
                        result.error("INVALID_URL", "URL was null", null);
                    }
                    return;
                }
                break;
            case -1114468765:
                if (str.equals("queryMediaStoreCategory")) {
                    String cat = (String) call.argument("category");
                    // Defaults are the "images" category and a limit of 300 results.
                    String category = cat != null ? cat : "images";
                    Integer lim = (Integer) call.argument("limit");
                    int limit = lim != null ? lim.intValue() : 300;
                    // MediaStoreTask mode 0 carries a category, while mode 1 further down carries
                    // a search string in the same slot.
                    instance.executor.execute(new MediaStoreTask(limit, 0, result, instance, category));
                    return;
                }
                break;
            case -1092662977:
                if (str.equals("getExternalStorageVolumes")) {
                    try {
                        // The primary shared-storage root is excluded below, so this call reports
                        // only secondary volumes such as SD cards or USB drives.
                        String primaryRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                        ArrayList<Map<String, Object>> volumes = new ArrayList<>();
                        // Returns one app-specific directory per mounted volume; entries can be
                        // null for volumes that are not available, which the loop skips.
                        File[] dirs = instance.getExternalFilesDirs(null);
                        for (File dir : dirs) {
                            if (dir != null) {
                                String absPath = dir.getAbsolutePath();
                                // Cuts the path back to the volume root, e.g.
                                // "/storage/ABCD-1234/Android/data/<pkg>/files" becomes
                                // "/storage/ABCD-1234"; a path without "/Android/data" is kept
                                // whole.
                                int androidDataIndex = absPath.indexOf("/Android/data");
                                String rootPath = androidDataIndex != -1 ? absPath.substring(0, androidDataIndex) : absPath;
                                // Skips empty roots, the primary root and roots that do not exist.
                                if (rootPath.length() > 0 && !rootPath.equals(primaryRoot) && new File(rootPath).exists()) {
                                    StatFs stat = new StatFs(rootPath);
                                    // Sizes are block count times block size, e.g. 1,000,000
                                    // blocks of 4096 bytes give 4,096,000,000 total bytes; free
                                    // uses available blocks.
                                    long total = stat.getBlockCountLong() * stat.getBlockSizeLong();
                                    long free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                                    long used = total - free;
                                    KeyValue[] entries = new KeyValue[5];
                                    String volName = new File(rootPath).getName();
                                    // A root whose last segment is empty gets the label "SD / USB
                                    // Storage".
                                    if (volName.length() == 0) volName = "SD / USB Storage";
                                    entries[0] = new KeyValue("name", volName);
                                    entries[1] = new KeyValue("path", rootPath);
                                    entries[2] = new KeyValue("totalBytes", total);
                                    entries[3] = new KeyValue("freeBytes", free);
                                    // Used bytes are clamped to zero in case free exceeds total.
                                    entries[4] = new KeyValue("usedBytes", used >= 0 ? used : 0L);
                                    volumes.add(Utils.mapOf(entries));
                                }
                            }
                        }
                        result.success(volumes);
                    } catch (Exception e) {
                        // Any failure answers an empty list rather than an error, so the caller
                        // just sees no extra volumes.
                        result.success(EmptyItems.INSTANCE);
                    }
                    return;
                }
                break;
            case -1058059469:
                if (str.equals("getInitialOpenedFile")) {
                    // Read-then-clear makes this a one-shot value: the first call gets the opened
                    // file map, later calls get null until another file is opened.
                    Map<String, Object> file = instance.initialFile;
                    instance.initialFile = null;
                    result.success(file);
                    return;
                }
                break;
            case -954130694:
                if (str.equals("getAppVersionCode")) {
                    try {
                        PackageInfo pInfo;
                        // From Android 13 the lookup passes the flags object built by
                        // PackageFlags.create(); older versions pass 0.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            pInfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), PackageFlags.create());
                        } else {
                            pInfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
                        }
                        // On Android 9 and later the long version code is narrowed to int, keeping
                        // its low 32 bits, e.g. 0x100000005 becomes 5; any failure answers 0.
                        int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pInfo.getLongVersionCode() : pInfo.versionCode;
                        result.success(code);
                    } catch (Exception e) {
                        result.success(0);
                    }
                    return;
                }
                break;
            case -890918503:
                if (str.equals("scanFile")) {
                    String p = (String) call.argument("path");
                    if (p != null && p.length() != 0) {
                        // The scan is fire-and-forget with no MIME types and no callback, so true
                        // only means the request was issued.
                        MediaScannerConnection.scanFile(instance, new String[]{p}, null, null);
                        result.success(true);
                    } else {
                        result.success(false);
                    }
                    return;
                }
                break;
            case -664095037:
                if (str.equals("openLocalFileWith")) {
                    String p = (String) call.argument("path");
                    Boolean chooseVal = (Boolean) call.argument("chooser");
                    // Without a "chooser" argument the file is opened directly.
                    boolean useChooser = chooseVal != null ? chooseVal.booleanValue() : false;
                    if (p == null) {
                        result.error("INVALID_PATH", "File path was null", null);
                        return;
                    }
                    try {
                        File file = new File(p);
                        String authority = instance.getPackageName() + ".fileprovider";
                        Uri uri = FileProvider.getUriForFile(instance, authority, file);
                        String mime = getMimeType(p);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, mime);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (useChooser) {
                            instance.startActivity(Intent.createChooser(intent, "Open with"));
                        } else {
                            try {
                                instance.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Intent fallback = new Intent(Intent.ACTION_VIEW);
                                fallback.setDataAndType(uri, "*/*");
                                fallback.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                instance.startActivity(Intent.createChooser(fallback, "Open with"));
                            }
                        }
                        result.success(true);
                    } catch (Exception e) {
                        result.error("OPEN_ERROR", e.getMessage(), null);
                    }
                    return;
                }
                break;
            case -459586990:
                if (str.equals("searchMediaStoreFiles")) {
                    String q = (String) call.argument("query");
                    // A missing query is treated as empty, which the trim below leaves empty and
                    // which answers an empty list.
                    if (q == null) q = "";
                    // Trim leading and trailing whitespace and space characters.
                    int start = 0;
                    int end = q.length() - 1;
                    boolean startFound = false;
                    while (start <= end) {
                        // Walks forward until the first non-blank character, then backward from
                        // the end. For "  cat  " start stops at 2, end moves from 6 to 4, and the
                        // substring (2, 5) is "cat". An all-blank string pushes start past end and
                        // yields "".
                        char c = q.charAt(startFound ? end : start);
                        // isSpaceChar also catches space separators such as the non-breaking
                        // space, which Character.isWhitespace does not treat as whitespace.
                        boolean blank = Character.isWhitespace(c) || Character.isSpaceChar(c);
                        if (!startFound) {
                            if (!blank) {
                                startFound = true;
                            } else {
                                start++;
                            }
                        } else {
                            if (!blank) break;
                            end--;
                        }
                    }
                    String trimmed = q.subSequence(start, end + 1).toString();
                    Integer lim = (Integer) call.argument("limit");
                    // The search limit defaults to 150 results.
                    int limit = lim != null ? lim.intValue() : 150;
                    // A blank query answers an empty list without running any MediaStore query.
                    if (trimmed.length() == 0) {
                        result.success(EmptyItems.INSTANCE);
                        return;
                    }
                    // Mode 1 makes MediaStoreTask search by name, passing the trimmed query where
                    // mode 0 passes a category.
                    instance.executor.execute(new MediaStoreTask(limit, 1, result, instance, trimmed));
                    return;
                }
                break;
            case -267115557:
                if (str.equals("requestStoragePermission")) {
                    // On Android 11 and later the user is sent to the all-files access settings
                    // for this package; if that screen cannot be started the general all-files
                    // list is opened instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            Uri uri = Uri.parse("package:" + instance.getPackageName());
                            intent.setData(uri);
                            instance.startActivity(intent);
                        } catch (Exception e) {
                            Intent fallback = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            instance.startActivity(fallback);
                        }
                        // True means a settings screen was opened, not that access was granted;
                        // checkStoragePermission has to be called again afterwards.
                        result.success(true);
                    } else {
                        // Before Android 11 the two storage permissions are requested at runtime.
                        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
                        HashSet<Integer> rationalIndices = new HashSet<>();
                        for (int i = 0; i < 2; i++) {
                            // Each entry must be non-empty; the loop also collects the indices of
                            // any POST_NOTIFICATIONS entry on versions before Android 13, which
                            // neither of these two fixed names matches.
                            if (TextUtils.isEmpty(permissions[i])) {
                                throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions) + " must not contain null or empty values");
                            }
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && TextUtils.equals(permissions[i], "android.permission.POST_NOTIFICATIONS")) {
                                rationalIndices.add(Integer.valueOf(i));
                            }
                        }
                        if (!rationalIndices.isEmpty()) {
                            int filtered = 2 - rationalIndices.size();
                            if (filtered != 0) {
                                String[] reqPerms = new String[filtered];
                                int count = 0;
                                for (int i = 0; i < 2; i++) {
                                    if (!rationalIndices.contains(Integer.valueOf(i))) {
                                        reqPerms[count++] = permissions[i];
                                    }
                                }
                                instance.requestPermissions(permissions, 0x3E9);
                            }
                        } else {
                            // Both permissions are requested under the request code 0x3E9; the
                            // user's answer arrives through the activity's permission callback,
                            // not through this reply.
                            instance.requestPermissions(permissions, 0x3E9);
                        }
                        // Answers true as soon as the request is issued, before the user responds.
                        result.success(true);
                    }
                    return;
                }
                break;
            case -242977050:
                if (str.equals("decryptAesGcmEnc1")) {
                    byte[] env = (byte[]) call.argument("envelope");
                    byte[] key = (byte[]) call.argument("key");
                    // The envelope must be present and at least 32 bytes long and the key present;
                    // anything else answers ARG_ERR without queuing work.
                    if (env != null && key != null && env.length >= 32) {
                        // Decryption passes envelope first and activity second; encryption below
                        // passes key first and plaintext second, and these two argument orders
                        // select different AesGcmTask constructors, so they must not be swapped.
                        instance.executor.execute(new AesGcmTask(env, instance, key, result));
                    } else {
                        result.error("ARG_ERR", "Invalid encrypted envelope", null);
                    }
                    return;
                }
                break;
            case 743119118:
                if (str.equals("listInstalledApps")) {
                    // ActivityTask mode 5 runs on the pool with result, keeping the package scan
                    // off the UI thread.
                    instance.executor.execute(new ActivityTask(instance, result, 5));
                    return;
                }
                break;
            case 810492350:
                if (str.equals("encryptAesGcmEnc1")) {
                    byte[] plain = (byte[]) call.argument("plain");
                    byte[] key = (byte[]) call.argument("key");
                    if (plain != null && key != null) {
                        instance.executor.execute(new AesGcmTask(key, plain, instance, result));
                    } else {
                        result.error("ARG_ERR", "Missing plain or key", null);
                    }
                    return;
                }
                break;
            case 847187309:
                if (str.equals("listZipEntries")) {
                    String p = (String) call.argument("path");
                    if (p != null && p.length() != 0) {
                        // FileTask mode 2 lists the archive's entries on the pool.
                        instance.executor.execute(new FileTask(p, instance, result, 2));
                    } else {
                        result.error("INVALID_PATH", "ZIP path missing", null);
                    }
                    return;
                }
                break;
            case 900412033:
                if (str.equals("installApk")) {
                    String p = (String) call.argument("path");
                    // Only null is rejected; a path FileProvider cannot map throws and answers
                    // INSTALL_FAILED.
                    if (p == null) {
                        result.error("INVALID_PATH", "APK path was null", null);
                    } else {
                        try {
                            File file = new File(p);
                            String authority = instance.getPackageName() + ".fileprovider";
                            Uri uri = FileProvider.getUriForFile(instance, authority, file);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The package-archive MIME type routes the intent to the system
                            // installer; true means the installer was started.
                            intent.setDataAndType(uri, "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            instance.startActivity(intent);
                            result.success(true);
                        } catch (Exception e) {
                            result.error("INSTALL_FAILED", e.getMessage(), null);
                        }
                    }
                    return;
                }
                break;
            case 1008251622:
                if (str.equals("getCacheDirPath")) {
                    File cacheDir = instance.getCacheDir();
                    result.success(cacheDir.getAbsolutePath());
                    return;
                }
                break;
            case 1014273441:
                if (str.equals("queryMediaStoreSummary")) {
                    String rootPath = (String) call.argument("rootPath");
                    // Without a rootPath argument the primary external storage root is used; it is
                    // handed to FileTask's three-argument constructor together with result.
                    if (rootPath == null) {
                        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    }
                    instance.executor.execute(new FileTask(instance, rootPath, result));
                    return;
                }
                break;
            case 1319724387:
                if (str.equals("authenticateBiometric")) {
                    String title = (String) call.argument("title");
                    // Title and subtitle default to "Unlock" and "Verify your identity".
                    String titleVal = title != null ? title : "Unlock";
                    String subtitle = (String) call.argument("subtitle");
                    String subVal = subtitle != null ? subtitle : "Verify your identity";
                    // BiometricPrompt exists only from Android 9, so older devices answer false at
                    // once.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        result.success(false);
                        return;
                    }
                    try {
                        // The same guard object is handed to both the negative-button listener and
                        // the authentication callback together with result, so the two share its
                        // state.
                        ReplyGuard callback = new ReplyGuard();
                        BiometricCompat.prepare();
                        BiometricPrompt.Builder builder = BiometricCompat.newBuilder(instance);
                        builder.setTitle(titleVal);
                        builder.setSubtitle(subVal);
                        // From Android 11 the allowed authenticators are set through
                        // BiometricCompat30; before that a negative button is set, which
                        // BiometricPrompt.Builder.build() requires on those versions.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            BiometricCompat30.setAuthenticators(builder);
                        } else {
                            Executor mainExec = instance.getMainExecutor();
                            BiometricCompat.setNegativeButton(builder, mainExec, new BiometricNegativeListener(callback, result));
                        }
                        BiometricPrompt prompt = builder.build();
                        CancellationSignal cancellationSignal = new CancellationSignal();
                        Executor mainExec = instance.getMainExecutor();
                        // The prompt callbacks run on the main executor and answer through result;
                        // this branch itself returns without replying.
                        prompt.authenticate(cancellationSignal, mainExec, new BiometricAuthCallback(callback, result));
                    } catch (Exception e) {
                        // Any failure while building or showing the prompt answers false instead
                        // of an error.
                        result.success(false);
                    }
                    return;
                }
                break;
            case 1829323997:
                if (str.equals("getDeviceStorageInfo")) {
                    try {
                        String rootPath = Environment.getExternalStorageDirectory().getPath();
                        long total;
                        long free;
                        // From Android 8 totals come from StorageStatsManager for the default
                        // internal volume; older versions stat the external storage root. rootPath
                        // is reported as the external path in both cases.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            StorageStatsManager manager = instance.getSystemService(StorageStatsManager.class);
                            UUID uuid = StorageManager.UUID_DEFAULT;
                            total = manager.getTotalBytes(uuid);
                            free = manager.getFreeBytes(uuid);
                        } else {
                            StatFs stat = new StatFs(rootPath);
                            total = stat.getBlockCountLong() * stat.getBlockSizeLong();
                            free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                        }
                        long used = total - free;
                        // Used bytes are clamped to zero when free exceeds total.
                        if (used < 0) used = 0L;
                        KeyValue[] entries = new KeyValue[4];
                        entries[0] = new KeyValue("rootPath", rootPath);
                        entries[1] = new KeyValue("totalBytes", total);
                        entries[2] = new KeyValue("freeBytes", free);
                        entries[3] = new KeyValue("usedBytes", used);
                        result.success(Utils.mapOf(entries));
                    } catch (Exception e) {
                        result.error("STAT_ERROR", e.getMessage(), null);
                    }
                    return;
                }
                break;
            case 1841821451:
                if (str.equals("shareLocalFiles")) {
                    // The argument is taken as a list of path strings; a missing or empty list
                    // answers INVALID_PATHS.
                    List<String> paths = (List<String>) call.argument("paths");
                    if (paths == null || paths.isEmpty()) {
                        result.error("INVALID_PATHS", "No files to share", null);
                    } else {
                        try {
                            ArrayList<Uri> uris = new ArrayList<>();
                            String firstShared = null;
                            for (String p : paths) {
                                File file = new File(p);
                                // Paths that do not exist are skipped silently; firstShared
                                // remembers the first existing one for the single-file MIME type.
                                if (file.exists()) {
                                    String authority = instance.getPackageName() + ".fileprovider";
                                    Uri uri = FileProvider.getUriForFile(instance, authority, file);
                                    uris.add(uri);
                                    if (firstShared == null) firstShared = p;
                                }
                            }
                            // When none of the given paths exist the call answers NOT_FOUND and no
                            // chooser is shown.
                            if (uris.isEmpty()) {
                                result.error("NOT_FOUND", "Files not found", null);
                                return;
                            }
                            Intent intent;
                            if (uris.size() == 1) {
                                intent = new Intent(Intent.ACTION_SEND);
                                String mime = getMimeType(firstShared);
                                intent.setType(mime);
                                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                intent.setType("*/*");
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            // The chooser is always shown; true means it was launched.
                            instance.startActivity(Intent.createChooser(intent, "Share via"));
                            result.success(true);
                        } catch (Exception e) {
                            result.error("SHARE_ERROR", e.getMessage(), null);
                        }
                    }
                    return;
                }
                break;
            case 1958138932:
                if (str.equals("getInitialDeepLink")) {
                    // Same read-then-clear pattern as the opened file: the parked link is
                    // delivered once, and later calls answer null.
                    String link = instance.pendingDeepLink;
                    instance.pendingDeepLink = null;
                    result.success(link);
                    return;
                }
                break;
        }
        // Reached for any name not handled above, including a hash match whose equals check
        // failed.
        result.notImplemented();
    }

    public static String getMimeType(String path) {
        String lowerExt = TextUtil.substringAfterLast(path, '.', "").toLowerCase(Locale.ROOT);
        if (lowerExt.length() > 0) {
            String mapped;
            switch (lowerExt) {
                case "pdf": mapped = "application/pdf"; break;
                case "doc": mapped = "application/msword"; break;
                case "docx": mapped = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; break;
                case "xls": mapped = "application/vnd.ms-excel"; break;
                case "xlsx": mapped = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; break;
                case "ppt": mapped = "application/vnd.ms-powerpoint"; break;
                case "pptx": mapped = "application/vnd.openxmlformats-officedocument.presentationml.presentation"; break;
                case "zip": mapped = "application/zip"; break;
                case "rar": mapped = "application/vnd.rar"; break;
                case "7z": mapped = "application/x-7z-compressed"; break;
                // Several text-like formats, including csv, md and json, are all shared as plain
                // text.
                case "txt": case "log": case "md": case "csv": case "json": mapped = "text/plain"; break;
                case "apk": mapped = "application/vnd.android.package-archive"; break;
                case "mp4": case "m4v": mapped = "video/mp4"; break;
                case "mkv": mapped = "video/x-matroska"; break;
                case "avi": mapped = "video/x-msvideo"; break;
                case "mov": mapped = "video/quicktime"; break;
                case "wmv": mapped = "video/x-ms-wmv"; break;
                case "3gp": mapped = "video/3gpp"; break;
                case "flv": mapped = "video/x-flv"; break;
                case "ts": case "m2ts": mapped = "video/mp2t"; break;
                case "webm": mapped = "video/webm"; break;
                case "mpg": case "mpeg": mapped = "video/mpeg"; break;
                case "mp3": mapped = "audio/mpeg"; break;
                case "m4a": mapped = "audio/mp4"; break;
                case "aac": mapped = "audio/aac"; break;
                case "wav": mapped = "audio/wav"; break;
                case "flac": mapped = "audio/flac"; break;
                case "ogg": mapped = "audio/ogg"; break;
                case "opus": mapped = "audio/opus"; break;
                case "wma": mapped = "audio/x-ms-wma"; break;
                default: mapped = null; break;
            }
            if (mapped != null) return mapped;
            mapped = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerExt);
            if (mapped != null) return mapped;
        }
        return "*/*";
    }

    /**
     * Lists files for one category: "images", "videos" and "audio" use their own MediaStore
     * collections; every other value, including "docs", "apks", "large" and "duplicates", uses the
     * whole external Files collection. Each hash case re-checks the name with equals before
     * choosing.
     */
    public final ArrayList<Map<String, Object>> queryMediaStore(String category, int limit) throws IOException {
        Uri collection;
        switch (category.hashCode()) {
            case -1185250696: collection = category.equals("images") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external"); break;
            case -816678056: collection = category.equals("videos") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external"); break;
            case 93166550: collection = category.equals("audio") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Files.getContentUri("external"); break;
            default: collection = MediaStore.Files.getContentUri("external"); break;
        }
        // DATA supplies the file path, from which the name is derived; SIZE and DATE_MODIFIED fill
        // the other map fields.
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED};
        // "large" lists biggest files first; every other category lists the most recently modified
        // first.
        String sort = category.equals("large") ? "_size DESC" : "date_modified DESC";
        // Extension sets used after the query to filter the "docs" and "apks" categories, since
        // the Files collection is queried without an extension filter.
        Set<String> docExts = SetUtils.setOf(new String[]{"pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "txt", "csv", "odt", "odp", "ods", "md", "json"});
        Set<String> apkExts = SetUtils.setOf(new String[]{"apk", "zip", "rar", "7z", "tar", "gz"});
        ArrayList<Map<String, Object>> results = new ArrayList<>();
        // Duplicate candidates are gathered over all non-empty files and grouped in memory before
        // any limit applies.
        if (category.equals("duplicates")) {
            // Group by name and size; only groups with more than one file are returned.
            HashMap<String, List<Map<String, Object>>> grouped = new HashMap<>();
            Cursor cursor = getContentResolver().query(collection, projection, "_size > 0", null, sort);
            if (cursor != null) {
                try {
                    int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    int sizeCol = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    int dateCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                    while (cursor.moveToNext()) {
                        String path = dataCol >= 0 ? cursor.getString(dataCol) : null;
                        if (path != null) {
                            if (path.length() != 0) {
                                // The name is the part after the last '/', or the whole path when
                                // it has no slash; names starting with '.' are skipped as hidden
                                // files.
                                String name = TextUtil.substringAfterLast(path, '/', path);
                                if (!name.startsWith(".")) {
                                    long size = sizeCol >= 0 ? cursor.getLong(sizeCol) : 0L;
                                    if (size > 0) {
                                        long dateSecs = dateCol >= 0 ? cursor.getLong(dateCol) : 0L;
                                        KeyValue[] entries = new KeyValue[5];
                                        entries[0] = new KeyValue("path", path);
                                        entries[1] = new KeyValue("name", name);
                                        entries[2] = new KeyValue("isDir", false);
                                        entries[3] = new KeyValue("size", size);
                                        // DATE_MODIFIED is in seconds, so it is scaled to
                                        // milliseconds: 1,700,000,000 becomes 1,700,000,000,000.
                                        entries[4] = new KeyValue("modifiedMs", dateSecs * 1000L);
                                        Map<String, Object> item = Utils.mapOf(entries);
                                        // The key is name plus size, e.g. "IMG_1.jpg::20480", so
                                        // files with the same name and byte count in different
                                        // folders count as duplicates; contents are never
                                        // compared.
                                        String key = name + "::" + size;
                                        List<Map<String, Object>> group = grouped.get(key);
                                        if (group == null) {
                                            group = new ArrayList<>();
                                            grouped.put(key, group);
                                        }
                                        group.add(item);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable th) {
                    try {
                        throw th;
                    } catch (Throwable th2) {
                        Utils.closeFinally(cursor, th);
                        throw th2;
                    }
                }
                cursor.close();
            }
            // HashMap iteration order is unspecified, so which groups come first does not follow
            // the sort. The limit is checked only after a whole group is added, so with limit 300,
            // 299 items and a group of 3, the result holds 302.
            Iterator<List<Map<String, Object>>> it = grouped.values().iterator();
            while (it.hasNext()) {
                List<Map<String, Object>> group = it.next();
                if (group.size() > 1) {
                    results.addAll(group);
                    if (results.size() >= limit) break;
                }
            }
        } else {
            // "large" keeps only files of at least 20971520 bytes (20 × 1024 × 1024); other
            // categories keep any non-empty file.
            String selection = category.equals("large") ? "_size >= 20971520" : "_size > 0";
            Cursor cursor = getContentResolver().query(collection, projection, selection, null, sort);
            if (cursor != null) {
                try {
                    int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    int sizeCol = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    int dateCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                    while (cursor.moveToNext()) {
                        String path = dataCol >= 0 ? cursor.getString(dataCol) : null;
                        if (path != null) {
                            if (path.length() != 0) {
                                String name = TextUtil.substringAfterLast(path, '/', path);
                                if (!name.startsWith(".")) {
                                    // Rows dropped by the extension filter do not count toward the
                                    // limit, so the query may scan well past limit rows to fill
                                    // it.
                                    if (category.equals("docs")) {
                                        String ext = TextUtil.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
                                        if (!docExts.contains(ext)) continue;
                                    } else if (category.equals("apks")) {
                                        String ext = TextUtil.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
                                        if (!apkExts.contains(ext)) continue;
                                    }
                                    long size = sizeCol >= 0 ? cursor.getLong(sizeCol) : 0L;
                                    long dateSecs = dateCol >= 0 ? cursor.getLong(dateCol) : 0L;
                                    KeyValue[] entries = new KeyValue[5];
                                    entries[0] = new KeyValue("path", path);
                                    entries[1] = new KeyValue("name", name);
                                    entries[2] = new KeyValue("isDir", false);
                                    entries[3] = new KeyValue("size", size);
                                    entries[4] = new KeyValue("modifiedMs", dateSecs * 1000L);
                                    Map<String, Object> item = Utils.mapOf(entries);
                                    results.add(item);
                                    // Stops reading as soon as limit items are collected; the
                                    // cursor is still closed after the loop.
                                    if (results.size() >= limit) break;
                                }
                            }
                        }
                    }
                } catch (Throwable th) {
                    try {
                        throw th;
                    } catch (Throwable th2) {
                        Utils.closeFinally(cursor, th);
                        throw th2;
                    }
                }
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Makes one pass over the external Files collection and sums sizes into six byte totals.
     * Downloads is counted independently of type, so a downloaded video adds to both "downloads"
     * and "videos"; files matching no type and no known extension add to no type bucket.
     */
    public final Map<String, Object> getStorageSummary(String rootPath) throws IOException {
        // Downloads are matched by the prefix "<root>/Download/", e.g.
        // "/storage/emulated/0/Download/"; the trailing slash means only files inside that folder
        // count.
        String downloadsRoot = rootPath + "/Download/";
        Uri queryUri = MediaStore.Files.getContentUri("external");
        String[] proj = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.Files.FileColumns.MEDIA_TYPE};
        long downloads = 0L, images = 0L, videos = 0L, audio = 0L, docs = 0L, apks = 0L;

        Cursor cursor = getContentResolver().query(queryUri, proj, "_size > 0", null, null);
        if (cursor != null) {
            try {
                int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                int sizeCol = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                int typeCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                while (cursor.moveToNext()) {
                    String path = dataCol >= 0 ? cursor.getString(dataCol) : null;
                    if (path != null) {
                        if (path.length() != 0) {
                            int lastSlash = TextUtil.lastIndexOf(path, '/');
                            String name = lastSlash >= 0 ? path.substring(lastSlash + 1) : path;
                            if (!name.startsWith(".")) {
                                long size = sizeCol >= 0 ? cursor.getLong(sizeCol) : 0L;
                                if (size > 0) {
                                    // A missing MEDIA_TYPE column reads as 0, which sends every
                                    // file to the extension check.
                                    int type = typeCol >= 0 ? cursor.getInt(typeCol) : 0;
                                    if (path.startsWith(downloadsRoot)) {
                                        downloads += size;
                                    }
                                    // Image, audio and video rows are bucketed by MEDIA_TYPE;
                                    // anything else falls to the extension switch, so "song.mp3"
                                    // with no media type still adds to audio.
                                    if (type != MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                                        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
                                            audio += size;
                                        } else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                                            videos += size;
                                        } else {
                                            // Media type unknown: classify by file extension.
                                            String ext = TextUtil.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
                                            switch (ext) {
                                                case "mp4": case "m4v": case "mkv": case "avi": case "mov": case "3gp": case "webm":
                                                    videos += size; break;
                                                case "mp3": case "m4a": case "aac": case "wav": case "flac": case "ogg":
                                                    audio += size; break;
                                                case "pdf": case "doc": case "docx": case "ppt": case "pptx": case "xls": case "xlsx": case "txt": case "csv": case "odt": case "odp": case "ods": case "md": case "json":
                                                    docs += size; break;
                                                case "apk": case "zip": case "rar": case "7z": case "tar": case "gz":
                                                    apks += size; break;
                                                case "jpg": case "jpeg": case "png": case "gif": case "webp": case "heic": case "bmp":
                                                    images += size; break;
                                            }
                                        }
                                    } else {
                                        images += size;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    Utils.closeFinally(cursor, th);
                    throw th2;
                }
            }
            cursor.close();
        }
        // The map keys are the category names Dart reads; each value is a byte total, 0 when
        // nothing matched.
        KeyValue[] entries = new KeyValue[6];
        entries[0] = new KeyValue("downloads", downloads);
        entries[1] = new KeyValue("images", images);
        entries[2] = new KeyValue("videos", videos);
        entries[3] = new KeyValue("audio", audio);
        entries[4] = new KeyValue("docs", docs);
        entries[5] = new KeyValue("apks", apks);
        return Utils.mapOf(entries);
    }

    /**
     * Searches the whole external Files collection for display names containing query, newest
     * first, and returns at most limit maps shaped like queryMediaStore's.
     */
    public final ArrayList<Map<String, Object>> searchMediaStore(String query, int limit) throws IOException {
        Uri collection = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED};
        // The query is bound as a LIKE argument wrapped in '%', so quotes cannot break the SQL,
        // but '%' and '_' typed by the user still act as wildcards: "a_b" also matches "axb".
        String[] args = {"%" + query + "%"};
        ArrayList<Map<String, Object>> results = new ArrayList<>();

        Cursor cursor = getContentResolver().query(collection, projection, "_size > 0 AND _display_name LIKE ?", args, "date_modified DESC");
        // A null cursor yields an empty list instead of an error.
        if (cursor == null) {
            return results;
        }
        try {
            int dataCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int sizeCol = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
            int dateCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
            while (cursor.moveToNext()) {
                String path = dataCol >= 0 ? cursor.getString(dataCol) : null;
                if (path != null) {
                    if (path.length() != 0) {
                        String name = TextUtil.substringAfterLast(path, '/', path);
                        if (!name.startsWith(".")) {
                            long size = sizeCol >= 0 ? cursor.getLong(sizeCol) : 0L;
                            long dateSecs = dateCol >= 0 ? cursor.getLong(dateCol) : 0L;
                            KeyValue[] entries = new KeyValue[5];
                            entries[0] = new KeyValue("path", path);
                            entries[1] = new KeyValue("name", name);
                            entries[2] = new KeyValue("isDir", false);
                            entries[3] = new KeyValue("size", size);
                            entries[4] = new KeyValue("modifiedMs", dateSecs * 1000L);
                            Map<String, Object> item = Utils.mapOf(entries);
                            results.add(item);
                            // Stops at limit items; hidden names starting with '.' are dropped and
                            // do not count toward it.
                            if (results.size() >= limit) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // As in the other helpers, a failure closes the cursor through Utils.closeFinally and
            // rethrows; on success the cursor is closed after the loop.
            try {
                throw th;
            } catch (Throwable th2) {
                Utils.closeFinally(cursor, th);
                throw th2;
            }
        }
        cursor.close();
        return results;
    }
}

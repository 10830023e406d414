/*
 * Runs one of four file jobs on the executor and posts the answer or an error to the activity's
 * main handler. The kind fixed at construction picks both the job and the error code in run. The
 * storage summary is left to the activity, while folder, archive and PDF work happens here. Folder
 * and archive entries are built as ordered maps through KeyValue and Utils.mapOf, sharing the
 * name, isDir, size and modifiedMs keys.
 */
package unnamed;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.example.flutter_app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File work off the main thread, answered on it: kind 0 lists a folder, 2 lists a ZIP, 3 opens a
 * PDF for its page count; the three-argument form answers the storage summary.
 */
public final class FileTask implements Runnable {
    private static final int LIST_DIRECTORY = 0;
    private static final int LIST_ZIP = 2;
    private static final int OPEN_PDF = 3;
    /**
     * Only the three-argument constructor sets this; every kind outside 0, 2 and 3, this one
     * included, reaches the default branch.
     */
    private static final int STORAGE_SUMMARY = -1;

    private final String path;
    private final MainActivity activity;
    private final ChannelResult result;
    private final int kind;

    public FileTask(String path, MainActivity activity, ChannelResult result, int kind) {
        this.path = path;
        this.activity = activity;
        this.result = result;
        this.kind = kind;
    }

    public FileTask(MainActivity activity, String rootPath, ChannelResult result) {
        this(rootPath, activity, result, STORAGE_SUMMARY);
    }

    @Override
    public void run() {
        // The code is fixed before the job runs so the catch can use it; the storage summary, and
        // any unlisted kind, fails as MEDIA_ERR.
        String code = kind == LIST_DIRECTORY ? "LIST_ERR" : kind == LIST_ZIP ? "ZIP_ERR" : kind == OPEN_PDF ? "PDF_ERR" : "MEDIA_ERR";
        try {
            Object answer;
            switch (kind) {
                case LIST_DIRECTORY: answer = listDirectory(); break;
                case LIST_ZIP: answer = listZip(); break;
                case OPEN_PDF: answer = pageCount(); break;
                // Here path holds the root passed to the three-argument constructor.
                default: answer = activity.getStorageSummary(path); break;
            }
            // answer is assigned exactly once in every branch, so it is effectively final and the
            // lambda can capture it.
            activity.mainHandler.post(() -> result.success(answer));
        } catch (Exception e) {
            activity.mainHandler.post(() -> result.error(code, e.getMessage(), null));
        }
    }

    private List<Map<String, Object>> listDirectory() throws IOException {
        // listFiles gives null, not an empty array, for a missing, non-folder or unreadable path;
        // that becomes LIST_ERR, while an empty folder answers an empty list.
        File[] files = new File(path).listFiles();
        if (files == null) throw new IOException("Cannot list " + path);
        List<Map<String, Object>> entries = new ArrayList<>();
        for (File file : files) {
            // Folders report size 0 because File.length is unspecified for them; modifiedMs is
            // milliseconds since the epoch, or 0 when unknown.
            boolean isDir = file.isDirectory();
            entries.add(Utils.mapOf(new KeyValue[]{
                new KeyValue("path", file.getAbsolutePath()),
                new KeyValue("name", file.getName()),
                new KeyValue("isDir", isDir),
                new KeyValue("size", isDir ? 0L : file.length()),
                new KeyValue("modifiedMs", file.lastModified())}));
        }
        return entries;
    }

    private List<Map<String, Object>> listZip() throws IOException {
        List<Map<String, Object>> entries = new ArrayList<>();
        // The archive is closed even when reading an entry throws.
        try (ZipFile zip = new ZipFile(path)) {
            Enumeration<? extends ZipEntry> all = zip.entries();
            while (all.hasMoreElements()) {
                ZipEntry entry = all.nextElement();
                // getSize is -1 when the archive does not record it, so max reports unknown sizes
                // as 0; getTime may also be -1.
                entries.add(Utils.mapOf(new KeyValue[]{
                    new KeyValue("name", entry.getName()),
                    new KeyValue("isDir", entry.isDirectory()),
                    new KeyValue("size", Math.max(entry.getSize(), 0L)),
                    new KeyValue("modifiedMs", entry.getTime())}));
            }
        }
        return entries;
    }

    private int pageCount() throws IOException {
        // The descriptor and renderer are closed in reverse order after the count is read; a file
        // that isn't a PDF throws and answers PDF_ERR.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            return renderer.getPageCount();
        }
    }
}

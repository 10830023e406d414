/*
 * Checks the file channel methods against real files written to the emulated external storage:
 * folder and zip listings, PDF page count and rendering, and media thumbnails. PDFs are built with
 * PDFBox and images with Bitmap, so the expected sizes and pixels follow from known inputs. list
 * sorts each answer by name, which lets the assertions index items without depending on listing
 * order. The last test checks which failures come back as error codes and which as a null success.
 */
package com.example.flutter_app;

import static com.example.flutter_app.Console.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private MainActivity app;
    private File dir;

    @Before
    public void start() {
        app = Console.launch(new Intent(Intent.ACTION_MAIN));
        dir = Environment.getExternalStorageDirectory();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Console.Reply reply) {
        List<Map<String, Object>> items = (List<Map<String, Object>>) reply.value;
        items.sort(Comparator.comparing(item -> (String) item.get("name")));
        return items;
    }

    private File pdf() throws Exception {
        File file = new File(dir, "two.pdf");
        try (PDDocument doc = new PDDocument()) {
            // Page 0 is 200 by 100 points; page 1 is 100 wide and 300 tall.
            doc.addPage(new PDPage(new PDRectangle(200, 100)));
            PDPage tall = new PDPage(new PDRectangle(100, 300));
            doc.addPage(tall);
            try (PDPageContentStream content = new PDPageContentStream(doc, tall)) {
                // PDF coordinates start at the bottom left, so x 0 to 50 over the full height
                // covers the left half of the 100-point page.
                content.addRect(0, 0, 50, 300); // the left half, black
                content.fill();
            }
            doc.save(file);
        }
        return file;
    }

    private File png(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void listsAFolder() throws Exception {
        File folder = new File(dir, "docs");
        new File(folder, "sub").mkdirs();
        Files.writeString(new File(folder, "a.txt").toPath(), "hello");
        List<Map<String, Object>> items = list(call(app, "listDirectoryFast", "path", folder.getPath()));
        assertEquals(2, items.size());
        assertEquals(new File(folder, "a.txt").getPath(), items.get(0).get("path"));
        assertEquals(false, items.get(0).get("isDir"));
        // "hello" is 5 bytes, reported as a long.
        assertEquals(5L, items.get(0).get("size"));
        assertEquals(new File(folder, "a.txt").lastModified(), items.get(0).get("modifiedMs"));
        assertEquals("sub", items.get(1).get("name"));
        assertEquals(true, items.get(1).get("isDir"));
        // Folders report size 0 rather than the size of their contents.
        assertEquals(0L, items.get(1).get("size"));
    }

    @Test
    public void listsAZip() throws Exception {
        File zip = new File(dir, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A name ending in '/' marks a folder entry; names keep their full path inside the
            // zip.
            out.putNextEntry(new ZipEntry("folder/"));
            out.putNextEntry(new ZipEntry("folder/note.txt"));
            out.write(new byte[7]);
        }
        List<Map<String, Object>> items = list(call(app, "listZipEntries", "path", zip.getPath()));
        assertEquals("folder/", items.get(0).get("name"));
        assertEquals(true, items.get(0).get("isDir"));
        assertEquals("folder/note.txt", items.get(1).get("name"));
        assertEquals(false, items.get(1).get("isDir"));
        assertEquals(7L, items.get(1).get("size"));
    }

    @Test
    public void opensAndRendersAPdf() throws Exception {
        File pdf = pdf();
        assertEquals(2, call(app, "openPdf", "path", pdf.getPath()).value);
        // Page 1 is 100 by 300, so a width of 120 keeps the ratio and gives a height of 300 / 100
        // * 120 = 360.
        byte[] png = (byte[]) call(app, "renderPdfPage", "path", pdf.getPath(), "pageIndex", 1, "width", 120).value;
        Bitmap page = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(120, page.getWidth());
        assertEquals(360, page.getHeight());
        // At 120 pixels the black half spans x 0 to 59: x = 10 is black and x = 110 is white, so
        // the unpainted page area renders white.
        assertEquals(Color.BLACK, page.getPixel(10, 180));
        assertEquals(Color.WHITE, page.getPixel(110, 180));
    }

    @Test
    public void thumbnailsAnImageOnceAndAVideoFrame() throws Exception {
        File image = png("big.png", 1024, 512);
        byte[] first = (byte[]) call(app, "getMediaThumbnail", "path", image.getPath(), "isVideo", false).value;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(first, 0, first.length, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // The longer side is scaled to 256 and the 2:1 ratio is kept: 1024 by 512 becomes 256 by
        // 128.
        assertEquals(256, bounds.outWidth);
        assertEquals(128, bounds.outHeight);
        // assertSame demands the very same array, so a second request for one path is answered
        // from a cache.
        assertSame(first, call(app, "getMediaThumbnail", "path", image.getPath(), "isVideo", false).value);

        String video = new File(dir, "clip.mp4").getPath();
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // The shadow supplies a frame at time 0 for this path; no file is ever written there.
        ShadowMediaMetadataRetriever.addFrame(video, 0, frame);
        byte[] thumb = (byte[]) call(app, "getMediaThumbnail", "path", video).value;
        Bitmap small = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(256, small.getWidth());
        // 640 by 480 scales to 256 by 192, again with the longer side at 256.
        assertEquals(192, small.getHeight());
    }

    @Test
    public void refusesWhatItCannotRead() throws Exception {
        File notZip = new File(dir, "fake.zip");
        Files.writeString(notZip.toPath(), "not a zip");
        // An empty path is INVALID_PATH, while a missing folder is LIST_ERR; thumbnail failures
        // instead answer success with null.
        assertEquals("INVALID_PATH", call(app, "listDirectoryFast", "path", "").code);
        assertEquals("INVALID_PATH", call(app, "listZipEntries", "path", "").code);
        assertNull(call(app, "getMediaThumbnail", "path", "").value);
        assertEquals("LIST_ERR", call(app, "listDirectoryFast", "path", dir + "/missing").code);
        assertEquals("ZIP_ERR", call(app, "listZipEntries", "path", notZip.getPath()).code);
        assertEquals("PDF_ERR", call(app, "openPdf", "path", notZip.getPath()).code);
        // Index 2 is past the last page of the two-page PDF (pages 0 and 1).
        assertEquals("PDF_ERR", call(app, "renderPdfPage", "path", pdf().getPath(), "pageIndex", 2).code);
        assertNull(call(app, "getMediaThumbnail", "path", notZip.getPath(), "isVideo", false).value);
    }
}

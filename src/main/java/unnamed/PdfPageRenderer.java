/*
 * Opens the file read-only, renders one page into a bitmap and posts its PNG bytes to the
 * activity's main handler. The descriptor, renderer and page share one try-with-resources and
 * close in reverse order, page first. Any failure, such as a missing file or an index past the
 * last page, answers PDF_ERR.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.example.flutter_app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Renders one PDF page on white, {@code width} pixels wide, and answers its PNG bytes. */
public final class PdfPageRenderer implements Runnable {
    private final int pageIndex;
    private final int width;
    private final ChannelResult result;
    private final MainActivity activity;
    private final String path;

    public PdfPageRenderer(int pageIndex, int width, ChannelResult result, MainActivity activity, String path) {
        this.pageIndex = pageIndex;
        this.width = width;
        this.result = result;
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void run() {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd);
             PdfRenderer.Page page = renderer.openPage(pageIndex)) {
            // Height keeps the page's aspect ratio: width 600 on a 612 by 792 page gives 600 × 792
            // / 612 ≈ 776.5, rounded to 776; max keeps at least 1 pixel.
            int height = Math.max(1, Math.round((float) width * page.getHeight() / page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // render draws over what is already in the bitmap, so the white fill shows wherever
            // the page leaves pixels transparent.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            // The bitmap is freed once its bytes are in the stream; the posted lambda reads only
            // the stream.
            bitmap.recycle();
            activity.mainHandler.post(() -> result.success(png.toByteArray()));
        } catch (Exception e) {
            activity.mainHandler.post(() -> result.error("PDF_ERR", e.getMessage(), null));
        }
    }
}

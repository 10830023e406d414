// Stand-in for a page of the platform's PDF renderer (see ShadowPdfRenderer): Apache PDFBox gives
// the page's size in points and draws the page's pixels into the given bitmap.
package com.example.flutter_app.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Sizes a page from its PDFBox crop box and blends PDFBox's rendering of it over the bitmap.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private ShadowPdfRenderer renderer;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer outer, int index) {
        this.renderer = Shadow.extract(outer);
        this.index = index;
    }

    private PDRectangle box() {
        return renderer.document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getWidth() {
        return Math.round(box().getWidth());
    }

    @Implementation
    protected int getHeight() {
        return Math.round(box().getHeight());
    }

    /** Draws the page over the whole bitmap, as the app asks with no clip and no transform. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
        // Clip, transform and mode are ignored and unchecked, unlike Android, which honors a given
        // clip and matrix and throws on a bad mode.
        int w = destination.getWidth();
        int h = destination.getHeight();
        BufferedImage page = new PDFRenderer(renderer.document).renderImage(index, w / box().getWidth(), ImageType.ARGB);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(page, 0, 0, w, h, null);
        g.dispose();
        int[] src = image.getRGB(0, 0, w, h, null, 0, w);
        int[] dst = new int[w * h];
        destination.getPixels(dst, 0, w, 0, 0, w, h);
        for (int i = 0; i < dst.length; i++) {
            dst[i] = over(src[i], dst[i]);
        }
        destination.setPixels(dst, 0, w, 0, 0, w, h);
    }

    /** The page's pixel drawn over the bitmap's, as a page is drawn over what the bitmap holds. */
    private static int over(int src, int dst) {
        int a = src >>> 24;
        int outA = a + (dst >>> 24) * (255 - a) / 255;
        int color = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int c = (((src >> shift) & 0xff) * a + ((dst >> shift) & 0xff) * (255 - a)) / 255;
            color |= c << shift;
        }
        return (outA << 24) | color;
    }

    @Implementation
    protected void close() {
    }
}

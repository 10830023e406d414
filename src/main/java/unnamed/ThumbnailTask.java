/*
 * Makes a small JPEG preview of an image or a video's opening frame off the main thread, and
 * always posts a success reply, null when nothing could be made. Images are first decoded at a
 * power-of-two sample size worked out from their bounds. Both paths then pass through scaled and
 * are compressed at quality 80. The bytes go into the activity's thumbnail cache under the path
 * before the reply is posted.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.example.flutter_app.MainActivity;

import java.io.ByteArrayOutputStream;

/**
 * A JPEG thumbnail about 256 pixels on its long side, of an image or of a video's frame, kept in
 * the activity's thumbnail cache. A file that cannot be decoded answers null.
 */
public final class ThumbnailTask implements Runnable {
    private static final int TARGET = 256;

    private final MainActivity activity;
    private final String path;
    private final boolean isVideo;
    private final ChannelResult result;

    public ThumbnailTask(MainActivity activity, String path, boolean isVideo, ChannelResult result) {
        this.activity = activity;
        this.path = path;
        this.isVideo = isVideo;
        this.result = result;
    }

    @Override
    public void run() {
        byte[] jpeg = null;
        try {
            Bitmap bitmap = isVideo ? videoFrame() : decodeImage();
            if (bitmap != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                bitmap.recycle();
                jpeg = out.toByteArray();
                // The cache key is the path alone, so the image and video forms of one path would
                // share an entry.
                activity.thumbnailCache.put(path, jpeg);
            }
        } catch (Exception e) {
            // Every exception becomes a null answer, so this task never replies with an error.
            jpeg = null;
        }
        // jpeg is reassigned above, so it is copied into an effectively final local that the
        // lambda can capture.
        byte[] answer = jpeg;
        activity.mainHandler.post(() -> result.success(answer));
    }

    private Bitmap decodeImage() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels; they stay
        // -1 when the file can't be decoded, which answers null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sample = 1;
        // The sample doubles while halving again still leaves the long side at 256 or more. A 4000
        // by 3000 image stops at 8 and decodes to about 500 by 375, which scaled then takes to 256
        // by 192.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= TARGET) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return scaled(BitmapFactory.decodeFile(path, options));
    }

    private Bitmap videoFrame() throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // This takes the sync frame closest to time 0; a null frame passes through scaled as
            // null.
            return scaled(retriever.getFrameAtTime(0));
        } finally {
            // release runs even when setDataSource throws, freeing the retriever's native
            // resources.
            retriever.release();
        }
    }

    /** Scales down so the long side is at most TARGET; a smaller bitmap stays as it is. */
    private static Bitmap scaled(Bitmap bitmap) {
        if (bitmap == null) return null;
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide <= TARGET) return bitmap;
        float ratio = (float) TARGET / longSide;
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
        // createScaledBitmap can hand back the same object, so only a distinct source is recycled.
        if (small != bitmap) bitmap.recycle();
        return small;
    }
}

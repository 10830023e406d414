/*
 * Runs a media store query off the main thread and posts the list of maps, or a MEDIA_ERR error,
 * to the activity's main handler. Kind 0 calls queryMediaStore and every other kind calls
 * searchMediaStore. text and limit go unchanged to whichever one runs, and an exception from
 * either becomes the error message.
 */
package unnamed;

import com.example.flutter_app.MainActivity;

import java.util.List;
import java.util.Map;

/** Kind 0 lists a media category, kind 1 searches by name; runs on the executor, answers on the main thread. */
public final class MediaStoreTask implements Runnable {
    private final int limit;
    private final int kind;
    private final ChannelResult result;
    private final MainActivity activity;
    private final String text;

    public MediaStoreTask(int limit, int kind, ChannelResult result, MainActivity activity, String text) {
        this.limit = limit;
        this.kind = kind;
        this.result = result;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        try {
            List<Map<String, Object>> items = kind == 0 ? activity.queryMediaStore(text, limit) : activity.searchMediaStore(text, limit);
            activity.mainHandler.post(() -> result.success(items));
        } catch (Exception e) {
            activity.mainHandler.post(() -> result.error("MEDIA_ERR", e.getMessage(), null));
        }
    }
}

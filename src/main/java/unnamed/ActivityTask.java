/*
 * Carries one of two jobs to a MainActivity. A link task calls the activity's channel directly,
 * while an apps task reads the list and replies through the activity's main handler. Each public
 * constructor leaves the field the other job needs as null, so a link task has no result and an
 * apps task has no link.
 */
package unnamed;

import com.example.flutter_app.MainActivity;

import java.util.List;
import java.util.Map;

/**
 * Kind 4 pushes a deep link to Dart (on the main thread, where MainActivity posts it); kind 5
 * lists the installed apps on the executor and answers on the main thread.
 */
public final class ActivityTask implements Runnable {
    private static final int PUSH_DEEP_LINK = 4;

    private final MainActivity activity;
    private final String link;
    private final ChannelResult result;
    private final int kind;

    public ActivityTask(MainActivity activity, String link, int kind) {
        this(activity, link, null, kind);
    }

    public ActivityTask(MainActivity activity, ChannelResult result, int kind) {
        this(activity, null, result, kind);
    }

    private ActivityTask(MainActivity activity, String link, ChannelResult result, int kind) {
        this.activity = activity;
        this.link = link;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 4 falls through to the app listing, so 5 is never actually compared.
        if (kind == PUSH_DEEP_LINK) {
            activity.channel.invokeMethod("onDeepLink", link);
            return;
        }
        try {
            List<Map<String, Object>> apps = activity.getInstalledApps();
            // The reply is posted because this branch runs off the main thread; a failure answers
            // APPS_ERR with the exception's message.
            activity.mainHandler.post(() -> result.success(apps));
        } catch (Exception e) {
            activity.mainHandler.post(() -> result.error("APPS_ERR", e.getMessage(), null));
        }
    }
}

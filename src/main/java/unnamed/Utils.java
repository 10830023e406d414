/*
 * Small static helpers: mapOf builds the ordered maps sent as answers, and closeFinally closes a
 * resource the way try-with-resources would.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Utils {
    private Utils() {
    }

    /** A map of the given entries, in their order. */
    public static Map<String, Object> mapOf(KeyValue[] entries) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue entry : entries) {
            // A repeated name overwrites the earlier value but keeps the earlier position in the
            // order.
            map.put(entry.name, entry.value);
        }
        return map;
    }

    /**
     * Closes the resource after a failure {@code cause}: a failure of close is added to the cause
     * as suppressed. With no cause, a failure of close is thrown.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) return;
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            // The first failure stays the one thrown; close's failure is only attached to it.
            cause.addSuppressed(t);
        }
    }
}

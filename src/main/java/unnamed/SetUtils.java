/*
 * Builds a set from an array, keeping first-seen order and dropping repeats, so b, a, b becomes b,
 * a; a null array throws.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetUtils {
    private SetUtils() {
    }

    public static Set<String> setOf(String[] items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}

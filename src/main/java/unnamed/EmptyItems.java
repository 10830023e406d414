/*
 * One shared, immutable empty list; adding to it throws UnsupportedOperationException, so callers
 * must never fill it.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/** The empty list that a call answers when it has nothing to list. */
public final class EmptyItems {
    public static final List<Object> INSTANCE = Collections.emptyList();

    private EmptyItems() {
    }
}

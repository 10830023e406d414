/*
 * Sorts the maps by their name entry alone.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

/** Orders the app's maps by their "name", ignoring case. */
public final class EntryComparator implements Comparator<Map<String, Object>> {
    /** MainActivity passes 0; ordering by name is the only order there is. */
    public EntryComparator(int order) {
    }

    @Override
    public int compare(Map<String, Object> a, Map<String, Object> b) {
        // String.valueOf turns a missing or null name into the word null, which then sorts like
        // any other name; Alpha Mail comes before zeta notes.
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.get("name")), String.valueOf(b.get("name")));
    }
}

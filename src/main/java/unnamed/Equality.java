/*
 * One static helper that compares two possibly null values, deferring to the first one's equals
 * when it is not null.
 */
package unnamed;

public final class Equality {
    private Equality() {
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

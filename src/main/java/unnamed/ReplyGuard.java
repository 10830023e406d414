/*
 * Holds a one-way flag shared by one prompt's callbacks; compareAndSet lets exactly one claim win
 * even when two threads race, and the flag never resets.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** Lets exactly one reply through for one biometric prompt. */
public final class ReplyGuard {
    private final AtomicBoolean replied = new AtomicBoolean(false);

    /** True for the first caller only. */
    public boolean claim() {
        return replied.compareAndSet(false, true);
    }
}

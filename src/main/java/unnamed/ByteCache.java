/*
 * An LruCache whose entries weigh their array length, so its limit counts bytes, not entries.
 */
package unnamed;

import android.util.LruCache;

/** A least-recently-used cache of bytes by key, its capacity counted in bytes. */
public final class ByteCache extends LruCache<String, byte[]> {
    public ByteCache(int capacityBytes) {
        super(capacityBytes);
    }

    @Override
    protected int sizeOf(String key, byte[] value) {
        // With a capacity of 1,000,000, a fourth 300,000-byte entry exceeds it and the least
        // recently used entry is evicted.
        return value.length;
    }
}

/*
 * Builds the empty flag set that the flags-object overload of getPackageInfo takes, asking for no
 * extra package sections.
 */
package unnamed;

import android.content.pm.PackageManager;

public final class PackageFlags {
    private PackageFlags() {
    }

    /** No flags, for getPackageInfo from API 33. */
    public static PackageManager.PackageInfoFlags create() {
        return PackageManager.PackageInfoFlags.of(0);
    }
}

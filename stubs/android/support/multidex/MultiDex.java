// Stand-in for the MultiDex library: the platform loads every dex file itself, so nothing is left to do.
package android.support.multidex;

import android.content.Context;

public class MultiDex {
    /**
     * Does nothing here, unlike the library, which on platforms before API 21 extracts the
     * secondary dex files and adds them to the class loader.
     */
    public static void install(Context context) {
    }
}

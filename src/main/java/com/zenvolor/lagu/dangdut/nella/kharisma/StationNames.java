/*
 * Looks up station names in a string-array resource, falls back to the app name, and gives the
 * index a screen starts on.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.Context;

/**
 * The station names that the screens share as what is being listened to.
 */
public class StationNames {

    /**
     * The index of the station a screen starts with.
     */
    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /**
     * The station's name, or the app's name for an index outside the list.
     */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.station_names);
        // The array is read on every call. With three names, index 3 or -1 yields the app name.
        return index >= 0 && index < names.length ? names[index] : context.getString(R.string.app_name);
    }
}

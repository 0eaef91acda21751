/*
 * Reads the installed app's version name from the PackageManager, answering with an empty string
 * when the package lookup fails.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public class AppInfo {

    /**
     * The version name from the package, or an empty string when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Empty text rather than null, so callers can concatenate the result without a null
            // check.
            return "";
        }
    }
}

// Stand-in for the ad loader: it loads and shows no ads.
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
    /** Loads a content ad into the layout: none here. */
    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Reloads the ads of a restarted screen: none here. */
    static void onActivityRestart() {
    }

    /** Tells the loader that a screen stopped. */
    static void onActivityStop(Activity activity) {
    }

    /** Brings the interstitial ads up to date: none here. */
    static void update() {
    }
}

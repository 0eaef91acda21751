/*
 * Application object that enables multidex before anything else runs, then keeps static references
 * to the app's resources and context and starts several singletons at launch.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

    private static Context context;
    private static Resources resources;

    private a bus;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This has to happen in attachBaseContext, before classes from secondary dex files are
        // loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        bus = a.a;
        resources = getResources();
        context = getApplicationContext();

        // Touch the singletons so they are created at startup
        TrackerHolder trackerHolder = TrackerHolder.Holder.INSTANCE;
        Initializer.initialize(this);
        StartupHolder startupHolder = StartupHolder.Holder.INSTANCE;
    }

}

// Stand-in for the push-messaging service's base application: a plain Application, no push.
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.app.Application;

public class AirBopApplication extends Application {
}

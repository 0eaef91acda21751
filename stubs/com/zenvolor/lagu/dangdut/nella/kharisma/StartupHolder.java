// Stand-in for the startup service's holder: its single instance, which does nothing.
package com.zenvolor.lagu.dangdut.nella.kharisma;

public class StartupHolder {
    static class Holder {
        static final StartupHolder INSTANCE = new StartupHolder();
    }
}

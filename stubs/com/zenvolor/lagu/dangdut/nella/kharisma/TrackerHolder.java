// Stand-in for the analytics tracker holder: its single instance, which tracks nothing.
package com.zenvolor.lagu.dangdut.nella.kharisma;

public class TrackerHolder {
    static class Holder {
        static final TrackerHolder INSTANCE = new TrackerHolder();
    }
}

/*
 * Holds the four int codes that InterstitialHelperBase.show's getState() can return to say when
 * its next action runs. It is a constants-only holder, and the private constructor keeps it from
 * being instantiated.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * When InterstitialHelperBase.show runs its next action: the values its getState() returns.
 */
final class ActionTiming {
    /** At once, before the interstitial is prepared. */
    static final int BEFORE_PREPARE = 0;
    /** Once the interstitial is prepared. */
    static final int AFTER_PREPARE = 1;
    /** At the next activity start. */
    static final int ON_START = 2;
    /** At the next activity start or stop, whichever comes first. */
    static final int ON_START_OR_STOP = 3;

    private ActionTiming() {
    }
}

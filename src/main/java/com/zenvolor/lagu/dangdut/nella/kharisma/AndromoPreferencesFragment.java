package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Base class for preference fragments.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * It is final and empty, so it does nothing for every subclass and cannot be overridden.
     */
    @Override
    public final void a() {
        // Deliberately empty
    }
}

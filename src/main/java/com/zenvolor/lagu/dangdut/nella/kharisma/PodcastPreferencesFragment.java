/*
 * A preference fragment whose overridden setup method builds the screen, installs it in the
 * manager, and caches the DEFAULT_PLAY_MODE list preference. While resumed, it listens to the
 * default shared preferences and updates any list preference whose key changes.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
						implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ListPreference playModePreference;
	
	@Override
  	public final void a() {
		// The manager must already exist, meaning super.onCreate has run.
		if (this.a == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		final PreferenceScreen preferenceScreen = this.a.a(d, this.a.b);

		android.support.v7.preference.PreferenceManager mpreferenceManager = this.a;
		boolean result = false;
		// Only a screen different from the installed one replaces it, and the previous screen is
		// handled first.
		if(preferenceScreen != mpreferenceManager.b) {
			if (mpreferenceManager.b != null) {
				mpreferenceManager.b.l();
			}

			mpreferenceManager.b = preferenceScreen;
			result = true;
		}

		if (result && preferenceScreen != null) {
			b = true;
			// The message is posted only if none is already queued, so repeated setup does not
			// queue duplicates.
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		// onResume dereferences this without a null check, so the screen must define
		// DEFAULT_PLAY_MODE as a ListPreference.
		playModePreference = (ListPreference) this.a.b.findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys not on this screen give null, which fails the instanceof check, so those changes
		// are ignored.
		Preference pref = findPreference(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs before the listener is registered. Changes made while paused were not delivered,
		// because onPause unregisters the listener.
		playModePreference.a(playModePreference.f().toString());

		SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (sharedPreferences != null) {
			// Paired with the unregister in onPause, so the listener is attached only while the
			// fragment is resumed.
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

}

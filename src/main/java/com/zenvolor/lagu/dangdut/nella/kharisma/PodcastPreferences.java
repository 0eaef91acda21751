/*
 * A settings screen that hosts PodcastPreferencesFragment under an optional toolbar, closes on the
 * Up button, and notifies AdLoader on every stop. A static helper reads the default play mode from
 * the default shared preferences.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// Display the fragment as the main content.
		FragmentManager mFragmentManager = getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
		PodcastPreferencesFragment mPodcastPreferencesFragment = new PodcastPreferencesFragment();
		// replace runs on every onCreate, including recreation, so any restored fragment in the
		// container is swapped for a fresh one.
		mFragmentTransaction.replace(R.id.podcast_pref_content, mPodcastPreferencesFragment);
		mFragmentTransaction.commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		// The layout may lack a toolbar. In that case the activity's own action bar, if any, is
		// configured below.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		final ActionBar aActionBar = getSupportActionBar();
		if (aActionBar != null) {
			aActionBar.a();
			aActionBar.c(false);
			aActionBar.b();
			aActionBar.a(true);
			aActionBar.b(true);
			aActionBar.a(R.string.options_menu_preferences);
		}
	}
	
	/**
	 * Returns STREAM when preferences are null or the key is missing. A stored value that is not a
	 * PlayerType name makes valueOf throw IllegalArgumentException.
	 */
	public static PlayerType getDefaultPlayMode(Context context) {
		SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);		
		if (sharedPreferences == null) {
			return PlayerType.STREAM;
		}
		
		return PlayerType.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            // Finishes instead of navigating to a parent, then still passes the item to super.
            finish();
            break;
        }
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// AdLoader is told about every stop of this screen.
		AdLoader.onActivityStop(this);
	}
}

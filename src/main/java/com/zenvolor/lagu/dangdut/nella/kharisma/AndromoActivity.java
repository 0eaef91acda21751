/*
 * Sets up every screen the same way. onCreate has the subclass set its layout, installs the
 * toolbar as the support action bar when it is enabled, and turns on Up when a parent screen can
 * be found. onPostCreate then reads the theme's primary colour and the toolbar theme's text colour
 * and hands them to onToolbarSwatchReady, so subclasses can colour their own controls. The options
 * menu always carries About and Preferences. Up goes to the first existing parent class the
 * subclass names, found through ParentChecker.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content and the toolbar, offers Up to the parent screen when
 * one is reachable, and adds About and Preferences to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Null when isToolbarEnabled is false or the layout has no R.id.toolbar view, so subclasses
     * must null-check it.
     */
    protected Toolbar toolbar;

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /**
     * Read in onCreate and again on every Up press; a subclass can keep this cheap by caching
     * through ParentChecker.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /**
     * The class names of the screens that Up may return to, the first that exists winning.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Sets the screen's layout, which holds the toolbar.
     */
    protected abstract void setContentView();

    /**
     * Called once the toolbar's colours are known: the controls' background colour and the colour
     * drawn on it, or -1 for either when there is none.
     */
    protected void onToolbarSwatchReady(int controlsColor, int altColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup below, because findViewById only finds the toolbar
        // once the layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        // The two action bar calls run only when there is an action bar and a parent screen
        // exists; with no parent, Up is never offered.
        if (actionBar != null && isParentReachable()) {
            actionBar.a(true);
            actionBar.b(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar is drawn in the theme's primary colour, so that colour is the swatch.
        int swatch = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // A colour of 0 or a missing toolbar theme attribute sends -1 for both arguments. Example:
        // colorPrimary is set but toolbar_theme is absent, so the call is onToolbarSwatchReady(-1,
        // -1).
        if (swatch != 0 && toolbarTheme != 0) {
            onToolbarSwatchReady(swatch, ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme)));
        } else {
            onToolbarSwatchReady(-1, -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        // Prefers the action bar title and falls back to the window title when no support action
        // bar was installed.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a(resId);
        } else {
            setTitle(resId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passes false, so About and Preferences land in the overflow unless a subclass calls the
        // three-argument form with true.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds About and Preferences to a menu; as action buttons when itemsAsActions is set, else to
     * the overflow.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean itemsAsActions) {
        inflater.inflate(R.menu.andromo_options_menu, menu);
        if (itemsAsActions) {
            menu.findItem(R.id.options_menu_about).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(R.id.options_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up is handled here only when a parent is reachable; otherwise android.R.id.home falls
        // through to super.
        if (id == android.R.id.home && isParentReachable()) {
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP removes the screens above an existing parent instance, and SINGLE_TOP
                // reuses that instance instead of creating a new one on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // The current screen finishes even when findParent returns null, so Up still leaves
            // it.
            finish();
            return true;
        } else if (id == R.id.options_menu_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        } else if (id == R.id.options_menu_preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells, once per screen class, whether one of its parent screens exists in the app.
     */
    public static class ParentChecker {
        /**
         * Null until the first isReachable call. The first answer is then kept for the life of the
         * checker, so a checker held in a static field looks up the parents only once per process.
         */
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String theme) {
            if (reachable == null) {
                reachable = findParent(activity) != null;
            }
            return reachable;
        }

        static String findParent(AndromoActivity activity) {
            // Tries the names in array order and returns the first one that loads and is not the
            // activity's own class, so Up never points back at itself. Example: ["A", "B"] with A
            // not loadable and B being the current class gives null.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    if (!className.equals(activity.getClass().getName())) {
                        return className;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this build: try the next one
                }
            }
            return null;
        }
    }
}

/*
 * Checks the app's outer shell without playing anything: the launcher's list of five screens and
 * the activity a tap opens, and the about screen reached from the options menu. It also checks the
 * default play mode preference, whose chosen value must show as the row's summary and be stored.
 * Each test builds its own MainActivity and follows the intent it starts into the next activity.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void launcherListsTheFiveScreensAndOpensTheTappedOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        String[] titles = {"Lagu Populer", "Dangdut Koplo", "Lagu Terbaru", "Radio Dangdut", "Lagu Kenangan"};
        // Exactly five rows, in this order; the adapter's items compare equal to the plain titles.
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }

        // Row 3 is the fourth title, Radio Dangdut, which opens the class named Audio185179 in the
        // app's package.
        shadowOf(list).performItemClick(3);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getPackage().getName() + ".Audio185179", started.getComponent().getClassName());
    }

    @Test
    public void aboutOpensFromTheMenuShowsVersionAndDeveloperAndUpCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem returns false if the menu has no item with that id.
        assertTrue(shadowOf(main).clickMenuItem(R.id.options_menu_about));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());

        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();
        assertEquals("About Lagu Dangdut Nella Kharisma", about.getActionBar().getTitle().toString());
        assertEquals("Version 5.0.8", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Developed by Example Studio", ((TextView) about.findViewById(R.id.app_developer)).getText().toString());
        assertEquals("Build 5.0.8/428", ((TextView) about.findViewById(R.id.build_version)).getText().toString());

        // The action bar's home item closes the about screen by finishing it.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void defaultPlayModeChoiceShowsAsSummaryAndIsStored() {
        // Nothing has been chosen yet, so the stored default is STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.options_menu_preferences));
        Intent started = shadowOf(main).getNextStartedActivity();
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        // Idled so work the screen posts while coming up has run before its list is read.
        ShadowLooper.idleMainLooper();

        // The preference list is the first child of the content container.
        ListView rows = (ListView) ((android.view.ViewGroup) preferences.findViewById(R.id.podcast_pref_content)).getChildAt(0);
        // Measured and laid out at a fixed 480x800 so the list has rows to click.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals("Stream", summary(rows));

        // Row 0 is the play mode preference; clicking it opens the choice dialog, whose entry 1 is
        // Download, then play.
        shadowOf(rows).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        // Idled so the choice is stored and the summary updated before the asserts.
        ShadowLooper.idleMainLooper();

        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
        assertEquals("Download, then play", summary(rows));

        preferences.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(preferences.isFinishing());
    }

    private static String summary(ListView rows) {
        // Builds row 0 afresh from the adapter, with no view to reuse, so the summary reflects the
        // value stored now and not a view laid out earlier.
        return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(android.R.id.text2)).getText().toString();
    }
}

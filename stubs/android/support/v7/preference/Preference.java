// Stand-in for the support library's Preference: one row of the preference screen, with a title
// and a summary.
package android.support.v7.preference;

public class Preference {
    final PreferenceManager manager;
    String key;
    CharSequence title;
    CharSequence summary;
    Runnable changeListener;

    Preference(PreferenceManager manager) {
        this.manager = manager;
    }

    /** Sets the summary. */
    public void a(CharSequence summary) {
        this.summary = summary;
        // Runs the listener even when the summary is unchanged; the library's summary setter does
        // nothing for an equal summary.
        if (changeListener != null) {
            changeListener.run();
        }
    }

    void onClick() {
    }
}

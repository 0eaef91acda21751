// Stand-in for the support library's PreferenceScreen: the list of preferences that the fragment
// shows.
package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen extends Preference {
    final List<Preference> preferences = new ArrayList<>();

    PreferenceScreen(PreferenceManager manager) {
        super(manager);
    }

    public Preference findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            // Looks only at its direct preferences, where the library first matches its own key
            // and then descends into nested groups.
            if (key != null && key.toString().equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }

    /** Detaches the preferences from the screen that showed them. */
    public void l() {
        for (Preference preference : preferences) {
            preference.changeListener = null;
        }
    }
}

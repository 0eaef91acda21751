// Stand-in for the support library's ListPreference: a row that offers its entries in a
// single-choice dialog and stores the chosen value under its key.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.SharedPreferences;

public class ListPreference extends Preference {
    CharSequence[] entries;
    CharSequence[] entryValues;
    String defaultValue;

    ListPreference(PreferenceManager manager) {
        super(manager);
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(manager.context);
    }

    private int valueIndex() {
        String value = preferences().getString(key, defaultValue);
        for (int i = 0; entryValues != null && i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the entry of the current value, or an empty text when there is none. */
    public CharSequence f() {
        int index = valueIndex();
        return index >= 0 && entries != null && index < entries.length ? entries[index] : "";
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(manager.context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), (dialog, which) -> {
                    // Saves the choice without first asking a change listener, which the library's
                    // dialog does before it stores the value.
                    preferences().edit().putString(key, entryValues[which].toString()).apply();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

// Stand-in for the support library's PreferenceFragmentCompat, with the shrunk library's field
// names: a framework Fragment that shows its preference screen as a list of title and summary rows.
// Its preferences come from res/xml/preferences.xml.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public abstract class PreferenceFragmentCompat extends Fragment {
    /** The preference manager. */
    public PreferenceManager a;
    /** Whether there is a preference screen to show. */
    public boolean b;
    /** Whether the list view is ready. */
    public boolean c;
    /** The preferences XML resource. */
    public int d;
    /** Binds the preferences to the list on message 1. */
    public final Handler e = new Handler(Looper.getMainLooper(), message -> {
        if (message.what == 1) {
            bindPreferences();
        }
        return true;
    });

    private ListView list;

    /** Called from onCreate to set up the preferences. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new PreferenceManager(getActivity());
        d = getResources().getIdentifier("preferences", "xml", getActivity().getPackageName());
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain ListView of two-line rows, where the library lists preferences in a RecyclerView
        // with each kind's own layout.
        list = new ListView(getActivity());
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (b) {
            bindPreferences();
        }
        c = true;
    }

    public Preference findPreference(CharSequence key) {
        return a != null && a.b != null ? a.b.findPreference(key) : null;
    }

    private void bindPreferences() {
        if (list == null || a.b == null) {
            return;
        }
        final ArrayAdapter<Preference> rows = new ArrayAdapter<Preference>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, a.b.preferences) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Preference preference = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(preference.summary);
                return row;
            }
        };
        for (Preference preference : a.b.preferences) {
            preference.changeListener = rows::notifyDataSetChanged;
        }
        list.setAdapter(rows);
        // Calls the row's onClick directly; the library's click first checks that the preference
        // is enabled and also reaches preference click listeners and the fragment's
        // onPreferenceTreeClick.
        list.setOnItemClickListener((parent, view, position, id) -> rows.getItem(position).onClick());
    }
}

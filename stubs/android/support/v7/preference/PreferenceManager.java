// Stand-in for the support library's PreferenceManager: reads a preference screen from its XML
// resource, and stores values in the framework's default shared preferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

public class PreferenceManager {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    final Context context;

    /** The preference screen that is shown. */
    public PreferenceScreen b;

    PreferenceManager(Context context) {
        this.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates the preferences of an XML resource into the given screen, or into a new one. */
    public PreferenceScreen a(int xmlResId, PreferenceScreen screen) {
        if (screen == null) {
            screen = new PreferenceScreen(this);
        }
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                // Keeps only tags whose name ends in ListPreference, all on one level; the
                // library's inflater builds every preference kind and nests categories and
                // screens.
                if (type == XmlPullParser.START_TAG && parser.getName().endsWith("ListPreference")) {
                    ListPreference preference = new ListPreference(this);
                    preference.key = attrs.getAttributeValue(ANDROID_NS, "key");
                    preference.title = text(attrs, "title");
                    preference.summary = text(attrs, "summary");
                    // A tag without entries or entryValues makes getTextArray throw here, so the
                    // whole read ends in IllegalStateException; the library inflates such a tag.
                    preference.entries = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0));
                    preference.entryValues = context.getResources().getTextArray(attrs.getAttributeResourceValue(ANDROID_NS, "entryValues", 0));
                    preference.defaultValue = attrs.getAttributeValue(ANDROID_NS, "defaultValue");
                    screen.preferences.add(preference);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the preferences resource", e);
        } finally {
            parser.close();
        }
        return screen;
    }

    private CharSequence text(AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }
}

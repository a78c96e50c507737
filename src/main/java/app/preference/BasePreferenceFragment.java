package app.preference;

import android.preference.PreferenceFragment;

/**
 * The base of the app's preference screens: a framework PreferenceFragment, whose preferences are
 * kept in the default SharedPreferences.
 */
public class BasePreferenceFragment extends PreferenceFragment {
}

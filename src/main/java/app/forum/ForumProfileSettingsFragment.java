/*
 * Shows the forum settings screen from an XML preference resource for one forum module. The
 * signature preference's key gets the module id appended, so each module stores its own signature.
 * The module id comes from the fragment arguments, and the theme is reapplied on resume and on
 * configuration changes.
 */
package app.forum;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.appyet.context.ApplicationContext;

import app.helper.ThemeHelper;
import app.preference.BasePreferenceFragment;
import util.ErrorLogger;

import tiphu.com.monngon.R;

public class ForumProfileSettingsFragment extends BasePreferenceFragment {
    public ApplicationContext appContext;

    public long moduleId;
    public EditTextPreference signaturePreference;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeHelper.applyTheme(getActivity());
    }

    /**
     * Arguments are read before super.onCreate. A bundle without ARG_MODULE_ID finishes the
     * activity, but setup still continues with moduleId at 0; a null bundle does neither.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // get app context        
        appContext = (ApplicationContext) getActivity().getApplicationContext();

        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey("ARG_MODULE_ID")) {
                 moduleId = bundle.getLong("ARG_MODULE_ID");
                } else {
                    getActivity().finish();
                }
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        super.onCreate(savedInstanceState);


        // Set xml
        addPreferencesFromResource(R.xml.forum_settings);

        signaturePreference = (EditTextPreference) findPreference("FORUM_SETTINGS_SIGNATURE");
        // For module 7 the key becomes FORUM_SETTINGS_SIGNATURE_7, and edits to the signature are
        // then stored under that key.
        signaturePreference.setKey("FORUM_SETTINGS_SIGNATURE_" + moduleId);
        // The text was loaded under the XML key, before the rename; this module's own signature is
        // shown instead.
        signaturePreference.setText(getPreferenceManager().getSharedPreferences().getString(signaturePreference.getKey(), null));
    }

    @Override
    public void onResume() {
        // The theme is applied before super.onResume, so the screen is styled before it resumes.
        ThemeHelper.applyTheme(getActivity());
        super.onResume();
        setMenuVisibility(true);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}

/*
 * Shows the settings screen from the XML resource and removes the upload checkbox unless the
 * stored analytics opt-in flag is true.
 */
package pl.welnelix.gdynia.android.library.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.configuration.SettingsService;

public class SettingsFragment extends PreferenceFragment
{
    @Inject SettingsService _settingsService;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Load the preferences from an XML resource
        addPreferencesFromResource( R.xml.settings );

        // A missing (null) or false flag hides the checkbox. This lookup needs _settingsService to
        // be injected before onCreate and the preferences to be loaded first, because
        // findPreference only searches the loaded hierarchy.
        Boolean value = _settingsService.getBoolean( "Analytics/ShowOptInDialog" );
        if ( value == null || value.booleanValue() == false )
        {
            CheckBoxPreference preference = (CheckBoxPreference)findPreference( MainApplication.getResourceString( R.string.settings_item_uploadpost ) );
            getPreferenceScreen().removePreference( preference );
        }
    }
}

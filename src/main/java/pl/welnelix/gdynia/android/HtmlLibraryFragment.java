/*
 * A retained fragment that shows the HTML library layout. On each resume it may ask the user
 * whether to enable usage tracking.
 */
package pl.welnelix.gdynia.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.analytics.TrackerServiceUtils;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.utils.PreferencesService;

public class HtmlLibraryFragment extends Fragment
{
    @Inject
    PreferencesService _preferencesService;

    @Inject
    SettingsService _settingsService;

    @Inject
    TrackerServiceUtils _trackerServiceUtils;

    public HtmlLibraryFragment()
    {
        // Injection happens in the constructor, so the services are set before any lifecycle
        // callback uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        this.setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Boolean showPrompt = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // The prompt appears only when the setting is explicitly true and the user has never
        // stored a tracking choice. A stored true or false skips it.
        if (showPrompt != null && showPrompt)
        {
            Boolean isTracking = _preferencesService.getBoolean(R.string.key_analyticsEnabled);
            if (isTracking == null)
            {
                _trackerServiceUtils.showEnableUsageTrackerPrompt(this.getActivity());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_htmllibrary, container, false);
    }

}

/*
 * Shows the settings screen by placing a SettingsFragment in the window content on first creation
 * and injecting each SettingsFragment from the application graph as it attaches.
 */
package pl.welnelix.gdynia.android.library.settings;

import android.app.Fragment;
import android.os.Bundle;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.utils.DpsActivity;

/**
 * The settings screen: hosts a SettingsFragment (R.xml.settings) in the window's content.
 */
public class SettingsActivity extends DpsActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null)
        {
            // replace swaps out whatever android.R.id.content already holds, so the fragment
            // becomes the whole content view.
            getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        }
    }

    /**
     * SettingsFragment does not inject itself and reads its SettingsService in onCreate, so it is
     * injected here, before its onCreate, whether it is new or restored.
     */
    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);

        if (fragment instanceof SettingsFragment)
        {
            MainApplication.getApplication().getApplicationGraph().inject(fragment);
        }
    }
}

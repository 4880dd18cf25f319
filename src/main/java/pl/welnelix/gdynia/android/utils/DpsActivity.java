/*
 * Registers this activity with MainApplication as the current one on every resume and unregisters
 * it on destroy. A newly shown activity normally resumes before the activity it replaces is
 * destroyed, which is why the destroy path compares references before clearing.
 */
package pl.welnelix.gdynia.android.utils;

import android.app.Activity;

import pl.welnelix.gdynia.android.MainApplication;

/**
 * Base of the app's plain activities. A resumed activity becomes the application's current one,
 * and stays so until it is destroyed or another activity resumes.
 */
public class DpsActivity extends Activity
{
    public DpsActivity()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        // Only clears the reference when no other activity has taken over in the meantime.
        if (MainApplication.getCurrentActivity() == this)
        {
            MainApplication.setCurrentActivity(null);
        }
        super.onDestroy();
    }
}

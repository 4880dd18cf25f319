/*
 * Gives FragmentActivity subclasses the same bookkeeping as the plain activity base: each resume
 * stores this activity in MainApplication, and destroy clears it. The comparison in onDestroy
 * matters because the next activity typically resumes before the previous one is destroyed.
 */
package pl.welnelix.gdynia.android.utils;

import android.support.v4.app.FragmentActivity;

import pl.welnelix.gdynia.android.MainApplication;

/**
 * Base of the app's fragment activities. A resumed activity becomes the application's current
 * one, and stays so until it is destroyed or another activity resumes.
 */
public class DpsFragmentActivity extends FragmentActivity
{
    public DpsFragmentActivity()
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

/*
 * Hosts a single InAppBrowserFragment. It adds the fragment on first creation and restores the
 * same fragment reference from saved state after recreation.
 */
package pl.welnelix.gdynia.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import pl.welnelix.gdynia.android.utils.DpsFragmentActivity;
import pl.welnelix.gdynia.android.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsFragmentActivity
{
    private Fragment _fragment = null;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inappbrowser);

        if (savedInstanceState == null)
        {
            addFragment();
        }
        else
        {
            // If the saved bundle holds no fragment reference, a fresh one is added so the
            // container is not left empty.
            _fragment = getSupportFragmentManager().getFragment(
                    savedInstanceState, "browser_fragment");
            if (_fragment == null)
            {
                addFragment();
            }
        }
    }

    private void addFragment()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        _fragment = new InAppBrowserFragment();
        // Retaining the instance keeps the same fragment object across activity recreation instead
        // of building a new one.
        _fragment.setRetainInstance(true);
        transaction.add(R.id.browser_fragment_layout, _fragment, "browser_fragment");
        transaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (_fragment != null)
        {
            // Saves the fragment under the key that onCreate reads back.
            getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
        }
    }
}

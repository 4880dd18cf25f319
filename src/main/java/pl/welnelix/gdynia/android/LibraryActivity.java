/*
 * Hosts the library screen and acts as the app's sign-in handler. On first creation it chooses an
 * HTML or a native library fragment, depending on whether HTML library assets are available. Its
 * services come from the application graph in the constructor. signIn prefers the hosted fragment
 * when that fragment can sign in, and falls back to the library model otherwise. When neither can
 * start an operation, it retries after the model's current state-changing operation is removed.
 */
package pl.welnelix.gdynia.android;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.auth.AuthProgressDialogFactory;
import pl.welnelix.gdynia.android.auth.AuthenticationFragment;
import pl.welnelix.gdynia.android.auth.AuthenticationHandlerFactory;
import pl.welnelix.gdynia.android.auth.ISignInHandler;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.operation.SignIn;
import pl.welnelix.gdynia.android.purchasing.PurchasingActivity;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.AssetUtils;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;
import pl.welnelix.gdynia.android.utils.NetworkUtils;

/**
 * LibraryActivity is responsible for hosting the LibraryFragment within the
 * Viewer. It is also responsible for any functionality which is intended to
 * sit across all versions of the library and is not subsumed by Operations like
 * signIn().
 */
public class LibraryActivity extends PurchasingActivity implements ISignInHandler
{
    //Android-Injection ----------------------------------------------------

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;

    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    AssetUtils _assetUtils;

    public LibraryActivity()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    //Activity Lifecycle ----------------------------------------------------

    /**
     * LibraryActivity should always be a taskRoot if it is to be presented.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both conditions must hold: a non-root instance started without FLAG_ACTIVITY_NEW_TASK
        // still proceeds. Returning right after finish skips orientation, layout and fragment
        // setup.
        if (!isTaskRoot() && (getIntent().getFlags()
                              & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK)
        {
            DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
            finish();
            return;
        }

        _deviceUtils.setOrientationFromManifestLock(this);

        super.setContentView(R.layout.activity_library);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        final String libraryFragmentTag = "libraryFragmentTag";
        // A fragment already registered under the tag, such as one restored after recreation, is
        // reused. replace still runs so the container holds exactly that fragment.
        Fragment newFragment = getFragmentManager().findFragmentByTag(libraryFragmentTag);
        if (newFragment == null)
        {
            if (isHTMLLibraryEnabled())
            {
                newFragment = new HtmlLibraryFragment();
            }
            else
            {
                newFragment = new NativeLibraryFragment();
            }
        }

        transaction.replace(R.id.library_fragment_layout, newFragment, libraryFragmentTag);
        transaction.commit();
    }

    // Account Management -----------------------------------------------

    public void showAuthentication()
    {

        // The tag check keeps repeated calls from stacking several authentication dialogs.
        // Executing pending transactions at once makes the new dialog findable by tag, so an
        // immediate second call also sees it.
        if (getFragmentManager().findFragmentByTag("authDialog") == null)
        {
            final AuthenticationFragment dialog = new AuthenticationFragment();
            dialog.show(getFragmentManager(), "authDialog");
            getFragmentManager().executePendingTransactions();
        }
    }

    public boolean shouldDisableNativeAlert()
    {
        return isHTMLLibraryEnabled();
    }

    private boolean isHTMLLibraryEnabled()
    {
        return _assetUtils.isHtmlLibraryAvailable();
    }

    @Override
    public SignIn signIn(final String username, final String password)
    {
        final Fragment libraryFragment =
            getFragmentManager().findFragmentByTag("libraryFragmentTag");

        SignIn signIn;

        // The fragment registered under the tag from onCreate gets the first chance if it
        // implements ISignInHandler. Otherwise, including when no fragment is found, the library
        // model signs in.
        if (libraryFragment instanceof ISignInHandler)
        {
            signIn = ((ISignInHandler) libraryFragment).signIn(username, password);
        }
        else
        {
            signIn = _libraryModel.signIn(username, password);
        }

        // A null result means no operation was started. The caller still receives null, and the
        // retried sign-in's result is not returned to anyone.
        if (signIn == null)
        {
            // Retry once the operation currently changing state has finished
            _libraryModel.getCurrentStateChangingOperation()
                .getRemovedSignal()
                .addOnce(new Signal.Handler()
                {
                    @Override
                    public void onDispatch(Object payload)
                    {
                        // If the retry also returns null, it registers another one-shot handler,
                        // so retries repeat until one starts an operation.
                        LibraryActivity.this.signIn(username, password);
                    }
                });
        }

        return signIn;
    }


}

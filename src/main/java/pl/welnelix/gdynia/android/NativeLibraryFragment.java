/*
 * Fragment that shows the library as a native cover grid and keeps a sign-in hint in step with the
 * library model. Construction injects dependencies and subscribes to the model's changed signal,
 * which onDestroy unsubscribes. Each onCreateView wires a fresh adapter, per-grid preview caching
 * and the info view, and onResume asks the model to update and may prompt for analytics consent.
 * Sign-in goes through the model, and removal of the sign-in operation triggers another update.
 * isSignedIn changes are passed to the UI thread to show or hide the info view.
 */
package pl.welnelix.gdynia.android;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.analytics.TrackerServiceUtils;
import pl.welnelix.gdynia.android.auth.ISignInHandler;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.library.CoverAdapter;
import pl.welnelix.gdynia.android.library.CoverGridView;
import pl.welnelix.gdynia.android.library.LibraryInfoView;
import pl.welnelix.gdynia.android.library.PreviewCachingStrategyFactory;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.model.LibraryViewModel;
import pl.welnelix.gdynia.android.library.operation.SignIn;
import pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;
import pl.welnelix.gdynia.android.utils.PreferencesService;

/**
 * Library screen drawn by the app itself, used when the HTML library's assets are absent: a grid
 * of covers fed by the LibraryViewModel, with previews cached as the grid scrolls, and sign-in /
 * learn-more links while signed out. The library is updated each time the screen is shown.
 * Injects itself in the constructor and is retained across configuration changes.
 */
public class NativeLibraryFragment extends Fragment implements ISignInHandler
{
    @Inject
    LibraryModel _libraryModel;

    @Inject
    LibraryViewModel _libraryViewModel;

    @Inject
    FolioPreviewProvider _previewProvider;

    @Inject
    PreviewCachingStrategyFactory _previewCachingStrategyFactory;

    @Inject
    SettingsService _settingsService;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    TrackerServiceUtils _trackerServiceUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    private LibraryInfoView _libraryInfoView = null;

    public NativeLibraryFragment()
    {
        // Injection must come before the subscription below, which reads _libraryModel and would
        // otherwise find it null.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // With a retained instance, onDestroy is not called on configuration changes, so the
        // subscription made here lasts until the fragment is really destroyed.
        this.setRetainInstance(true);

        _libraryModel.getChangedSignal().add(_libraryChangedHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_native_library, container, false);

        // A new adapter per view, since the adapter holds the activity it runs its updates on.
        CoverGridView coverGrid = (CoverGridView) view.findViewById(R.id.library_cover_grid);
        coverGrid.setAdapter(new CoverAdapter(getActivity(), _libraryViewModel, _previewProvider, _libraryViewModel.getDisplayableFolios()));
        // The caching strategy is created for this grid instance, so every new view gets its own.
        coverGrid.setOnScrollListener(_previewCachingStrategyFactory.create(coverGrid));

        _libraryInfoView = (LibraryInfoView) view.findViewById(R.id.library_info_view);
        _libraryInfoView.setOnLinkClickListener(_linkClickListener);
        // The learn-more link leads to the account creation page, so it shows only when one is
        // configured.
        if (_settingsService.getString("SignInUi/CreateAccountUrl") == null)
        {
            view.findViewById(R.id.library_learnmore_textview).setVisibility(View.GONE);
        }
        // Sets the first visibility from the current sign-in state; later changes arrive through
        // _libraryChangedHandler.
        updateLibraryInfoVisibility();

        // Fills the grid from the folios known so far; the update started in onResume brings the
        // server's list.
        _libraryViewModel.updateDisplayableFoliosAsync();

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Dropping the reference lets the old view be collected while this retained fragment
        // outlives it, and makes updateLibraryInfoVisibility do nothing until a new view exists.
        _libraryInfoView = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairs with the subscription in the constructor, so a destroyed fragment no longer reacts
        // to model changes.
        _libraryModel.getChangedSignal().remove(_libraryChangedHandler);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A null result means another state-changing operation (sign-in, sign-out, update) is
        // running; the list follows its end through the view model.
        _libraryModel.update();

        // As HtmlLibraryFragment: the analytics prompt shows only when settings enable it and the
        // user has not chosen yet.
        Boolean showPrompt = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // The setting is a Boolean that is null when unset, and null counts as disabled.
        if (showPrompt != null && showPrompt)
        {
            Boolean isTracking = _preferencesService.getBoolean(R.string.key_analyticsEnabled);
            // Null means no choice is stored yet; a stored false also keeps the prompt away.
            if (isTracking == null)
            {
                _trackerServiceUtils.showEnableUsageTrackerPrompt(this.getActivity());
            }
        }
    }

    /**
     * Signs in through the model (LibraryActivity hands sign-in to its library fragment), then
     * updates the library, so that the grid shows what the account may read.
     */
    @Override
    public SignIn signIn(String userName, String password)
    {
        SignIn signIn = _libraryModel.signIn(userName, password);
        // A null result gets no handler and is returned unchanged to the caller.
        if (signIn != null)
        {
            // addOnce detaches the handler after its first dispatch, so each sign-in triggers a
            // single library update.
            signIn.getRemovedSignal().addOnce(_signInRemovedHandler);
        }
        return signIn;
    }

    // A field: signals hold their handlers weakly, and a handler nothing else holds can be
    // collected before the sign-in ends.
    private final Signal.Handler _signInRemovedHandler = new Signal.Handler()
    {
        @Override
        public void onDispatch(Object payload)
        {
            _libraryModel.update();
        }
    };

    /**
     * Must run on the UI thread. The links are for signed-out users only.
     */
    private void updateLibraryInfoVisibility()
    {
        if (_libraryInfoView != null)
        {
            // Reads the model's state at call time, so repeated calls give the same result until
            // the state changes.
            _libraryInfoView.setVisibility(_libraryModel.isSignedIn() ? View.GONE : View.VISIBLE);
        }
    }

    private final LibraryInfoView.OnLinkClickListener _linkClickListener = new LibraryInfoView.OnLinkClickListener()
    {
        @Override
        public void onClick(String url)
        {
            // The links' targets are the names in the entitlement_signin / entitlement_learnmore
            // strings.
            if ("signin".equals(url))
            {
                Activity activity = getActivity();
                // Only a LibraryActivity host can show the authentication screen; in any other
                // host, or when detached and getActivity is null, the click does nothing.
                if (activity instanceof LibraryActivity)
                {
                    ((LibraryActivity) activity).showAuthentication();
                }
            }
            else if ("learnmore".equals(url))
            {
                String createAccountUrl = _settingsService.getString("SignInUi/CreateAccountUrl");
                // Checked again at click time, even though onCreateView hides the link when the
                // setting is absent.
                if (createAccountUrl != null)
                {
                    // As the sign-in dialog's create-account link.
                    _externalIntentHandler.handleUriWithAnalytics(Uri.parse(createAccountUrl), null, OverlayType.APPLICATION);
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangedHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes)
        {
            for (PropertyChange<LibraryModel> change : changes)
            {
                // Other property changes are ignored; several isSignedIn entries in one batch each
                // post their own refresh.
                if (change.getPropertyName().equals("isSignedIn"))
                {
                    // The model may change off the UI thread.
                    final Activity activity = getActivity();
                    // While detached there is no activity to post to; onCreateView sets the
                    // visibility again when a new view is made.
                    if (activity != null)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                updateLibraryInfoVisibility();
                            }
                        });
                    }
                }
            }
        }
    };
}

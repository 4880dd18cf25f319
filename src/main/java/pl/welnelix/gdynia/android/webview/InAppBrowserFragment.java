/*
 * Shows a web page inside the app, with back, forward, stop/reload and open-externally controls
 * placed in the activity's action bar. onCreateView builds and configures the WebView once and
 * loads the url carried by the activity's intent. On later calls it reuses the same view tree
 * after detaching it from its old parent. The chrome client's progress callbacks and the button
 * listeners keep the buttons and progress bar in step with the WebView's history and loading
 * state.
 */
package pl.welnelix.gdynia.android.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;
import pl.welnelix.gdynia.android.web.WebViewUtils;

public class InAppBrowserFragment extends Fragment {

    @Inject
    WebViewUtils _webViewUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    WebViewClientFactory _webViewClientFactory;


    /**
     * Kept across onCreateView calls so the WebView and its loaded page survive view re-creation;
     * non-null means setup has already run.
     */
    private ViewGroup _containerView = null;

    private WebView _webView = null;

    private ProgressBar _progressBar = null;

    private ImageButton _backButton = null;

    private ImageButton _forwardButton = null;

    private ImageButton _cancelRefreshButton = null;

    private ImageButton _externalButton = null;

    private String _url = null;


    public InAppBrowserFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(InAppBrowserFragment.this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null != _containerView) {
            // A view can have only one parent, so the cached tree must leave its previous
            // container before it is returned again.
            if (_containerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) _containerView.getParent()).removeView(_containerView);
            }

            // The action bar view is rebuilt on every call, so the button references are refreshed
            // while the WebView keeps its state.
            updateActionBar(inflater);

        } else {
            // Inflated with no parent; the caller attaches the returned view.
            _containerView = (ViewGroup) inflater.inflate(R.layout.fragment_inapp_browser, null);
            _webView = (WebView) _containerView.findViewById(R.id.inapp_browser_webview);
            _progressBar = (ProgressBar) _containerView.findViewById(R.id.inapp_browser_progress_bar);

            // Must run after _webView and _progressBar are found, because updateActionBar reads
            // the WebView's progress and history.
            updateActionBar(inflater);

            _webViewUtils.applyViewerConfig(_webView);

            // Overview mode plus a wide viewport fit the page's width to the screen; pinch zoom is
            // allowed while the on-screen zoom buttons stay hidden.
            _webView.getSettings().setLoadWithOverviewMode(true);
            _webView.getSettings().setUseWideViewPort(true);

            _webView.getSettings().setSupportZoom(true);
            _webView.getSettings().setBuiltInZoomControls(true);
            _webView.getSettings().setDisplayZoomControls(false);

            _webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
            _webView.setWebChromeClient(_webChromeClient);

            // The hosting activity's intent must carry extras, else getExtras returns null and
            // this line throws.
            _url = getActivity().getIntent().getExtras().getString("url");
            _webView.loadUrl(_url);
        }

        return _containerView;
    }


    private void updateActionBar(LayoutInflater inflater) {
        // FIXME Update using ActionBarCompat
        final ActionBar actionBar = getActivity().getActionBar();

        // With a value of 0, each call clears only the flag named in its mask, removing the home
        // icon and then the title.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowCustomEnabled(true);

        View actionBarView = inflater.inflate(R.layout.fragment_inapp_browser_actionbar, null);
        actionBar.setCustomView(actionBarView);

        _backButton = (ImageButton) actionBarView.findViewById(R.id.inapp_browser_navigation_back);
        _backButton.setOnClickListener(_goBackClickListener);
        _forwardButton = (ImageButton) actionBarView.findViewById(R.id.inapp_browser_navigation_forward);
        _forwardButton.setOnClickListener(_goForwardClickListener);
        updateNavigationButtons();

        _cancelRefreshButton = (ImageButton) actionBarView.findViewById(R.id.inapp_browser_cancel_refresh);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);
        /*
         * Do it even if progress is 100 - icon will be set properly, without progressbar visible.
         */
        updateProgress(_webView.getProgress());

        _externalButton = (ImageButton) actionBarView.findViewById(R.id.inapp_browser_open_external);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }


    /**
     * Called after each navigation click and each progress change, since the history changes as
     * pages load.
     */
    private void updateNavigationButtons() {
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }


    /**
     * Example: progress 40 while the bar is GONE shows it and switches the button to the cancel
     * icon; progress 100 hides it and switches to the refresh icon, so one button stops a page
     * while it loads and reloads it when done.
     */
    private void updateProgress(int progress) {
        // if on start set again progress bar and cancel icon (it weren't visible)
        if (progress < 100 && _progressBar.getVisibility() == ProgressBar.GONE) {
            _progressBar.setVisibility(ProgressBar.VISIBLE);
            _cancelRefreshButton.setImageResource(R.drawable.cancel_icon);
        }

        _progressBar.setProgress(progress);

        if (progress == 100) {
            _progressBar.setVisibility(ProgressBar.GONE);
            _cancelRefreshButton.setImageResource(R.drawable.refresh_icon);
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // The WebView is null until onCreateView has run, so pause and resume are forwarded only
        // after the view exists.
        if (null != _webView) {
            _webView.onPause();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        if (null != _webView) {
            _webView.onResume();
        }
    }


    /**
     * The same button reloads a finished page (progress 100) and stops one still loading, matching
     * the icon set by updateProgress.
     */
    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_webView.getProgress() == 100) {
                _webView.reload();
            } else {
                _webView.stopLoading();
            }
        }
    };

    private final View.OnClickListener _goBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goBack();
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goForward();
            updateNavigationButtons();
        }
    };

    /**
     * Hands the page currently shown, not the starting url, to the external handler.
     */
    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri uri = Uri.parse(_webView.getUrl());
           _externalIntentHandler.handleUri(uri);
        }
    };

    /**
     * Progress callbacks drive both the progress bar and the back/forward buttons as navigation
     * proceeds.
     */
    private final WebChromeClient _webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
            updateNavigationButtons();
        }
    };

}

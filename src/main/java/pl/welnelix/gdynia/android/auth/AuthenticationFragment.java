/*
 * Drives the sign-in dialog: it reads and validates the id and password, shows messages in one
 * shared error line, and forwards sign-in requests to an AuthenticationHandler built in
 * onCreateDialog, which calls back into showProgressDialog, dismissDialog and showTransientError.
 * Transient errors attach ErrorClearingTextWatchers to the inputs, tracked by input id in
 * _viewsWithTextWatchers. The progress-dialog flag and each watcher's message go into the saved
 * state, so after recreation onResume can reattach to a sign-in still running or report one that
 * ended meanwhile. Injection in onAttach must come before onCreateDialog.
 */
package pl.welnelix.gdynia.android.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.parser.OverlayType;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.operation.Operation;
import pl.welnelix.gdynia.android.library.operation.OperationState;
import pl.welnelix.gdynia.android.library.operation.SignIn;
import pl.welnelix.gdynia.android.utils.ExternalIntentHandler;
import pl.welnelix.gdynia.android.utils.NetworkUtils;
import pl.welnelix.gdynia.android.utils.UriUtils;

/**
 * UI frontend for authentication, backed by an authenticaton handler object.
 */
public class AuthenticationFragment extends DialogFragment {

	/**
	 * Filled by member injection in onAttach, so none of these can be used before the fragment is
	 * attached.
	 */
	@Inject LibraryModel _libraryModel;
	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject SettingsService _settingsService;
	@Inject ExternalIntentHandler _externalIntentHandler;
	
	/**
	 * Set in onCreateDialog; every view lookup goes through it, so no input or error method may
	 * run before the dialog exists.
	 */
	private View _view = null;
	
    /**
     * Text watchers currently attached, keyed by the id of the edit text they watch.
     */
	private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
	/**
	 * True from showProgressDialog until cleanupAfterDialog; saved across recreation so onResume
	 * can look the progress dialog up again.
	 */
	private boolean progressDialogShowing = false;
	
	/**
	 * Replaced on each dialog creation; the listeners and lifecycle methods assume it is set.
	 */
	private AuthenticationHandler _handler = null;
	
	/**
	 * The URL is read from settings again on each click; connectWebLink attaches this listener
	 * only when that setting parses to a URI with a scheme.
	 */
	private OnClickListener _forgotPasswordListener = new OnClickListener() {

		public void onClick(View v) {
			Uri uri = Uri.parse(_settingsService.getString("SignInUi/ForgotPasswordUrl"));
			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		}
	};
	
	private OnClickListener _createAccountListener = new OnClickListener() {

		public void onClick(View v) {
			Uri uri = Uri.parse(_settingsService.getString("SignInUi/CreateAccountUrl"));
			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		}
	};
	
	private OnClickListener _signInButtonClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			_handler.handleAuthentication();
		}
	};
	
	private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
		
        /**
         * Take {@link android.view.inputmethod.EditorInfo#IME_ACTION_DONE} and "Enter" presses and treat them as
         * if the user clicked the "Sign In" button.
         */
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The null check covers editor actions that arrive without a key event.
			if (actionId == EditorInfo.IME_ACTION_DONE || 
					(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				_handler.handleAuthentication();
			}
			// Returning false leaves the event unconsumed, so the keyboard's default handling
			// still runs.
			return false;
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((MainApplication)activity.getApplicationContext()).getApplicationGraph().inject(this);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.dialog_authentication_title));
		builder.setIcon(R.drawable.sign_in);
		
		// Null is passed on when the current activity does not implement ISignInHandler.
		ISignInHandler signInHandler = null;
		if (MainApplication.getCurrentActivity() instanceof ISignInHandler) {
			signInHandler = (ISignInHandler) MainApplication.getCurrentActivity();
		}
		// A new handler is made on each dialog creation; onResume reattaches it when a sign-in was
		// in progress.
		_handler = _authenticationHandlerFactory.createAuthenticationHandler(this, signInHandler);
		
		_view = getActivity().getLayoutInflater().inflate(R.layout.dialogue_authentication, null);

		((Button)_view.findViewById(R.id.sign_in_button)).setOnClickListener(_signInButtonClickListener);
		((EditText)_view.findViewById(R.id.auth_password_input)).setOnEditorActionListener(_doneButtonHandler);
		connectWebLink(R.id.forgot_password_text, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener);
		connectWebLink(R.id.create_account_text, "SignInUi/CreateAccountUrl", _createAccountListener);
		
		// Set only after recreation: restores watchers from the saved messages and restores the
		// progress flag.
		if (savedState != null) {
			restoreTextWatchers(savedState);
			if (savedState.getBoolean("progressDialogShowing")) {
				progressDialogShowing = true;
			}
		}

		builder.setView(_view);
	
		Dialog dialog = builder.create(); 
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	public void onResume() {
		super.onResume();
		validateNetwork();
		
		((EditText)_view.findViewById(R.id.auth_id_input)).setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				// Validation runs only when focus is lost, so errors appear after the user leaves
				// a field, not while typing.
				if (!hasFocus) {
					validateAuthIdInput();
				}
			}
		});
		
		((EditText)_view.findViewById(R.id.auth_password_input)).setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validatePasswordInput();
				}
			}
		});
		
		// The recreated progress dialog has lost its fragment reference, so it gets this fragment
		// back first; it is found by the same tag showProgressDialog used.
		if (progressDialogShowing) {
			((AuthProgressDialog)getFragmentManager().findFragmentByTag("AuthProgressDialog")).setAuthFragment(this); 
			Operation op = _libraryModel.getCurrentStateChangingOperation();
			// A SignIn that has not failed counts as still running, so the handler resubscribes; a
			// failed sign-in or any other operation means the outcome came while the handler was
			// detached.
			if (op instanceof SignIn && op.getState() != OperationState.FAILED) {
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
				_handler.attach();
			} else {
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
				// With a null throwable, respondToAuthentication closes the whole dialog if the
				// model is signed in and otherwise shows the generic failure text.
				dismissDialog();
				_handler.respondToAuthentication(null);
			}
		}
	}
	
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		//We can't persist the text watchers themselves, so persist their state (as their error text)
		for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
		    int key = _viewsWithTextWatchers.keyAt(i);
		    // get the object by the key.
		    String errorText = _viewsWithTextWatchers.get(key).getErrorText();
		    // Keys are the edit text ids as decimal strings, the same form restoreTextWatcher
		    // reads back.
		    outState.putString(Integer.toString(key), errorText);
		}
		
		// Written only when true; a missing key reads as false on restore.
		if (progressDialogShowing) {
			outState.putBoolean("progressDialogShowing", true);
		}
	}
	
	public void onPause() {
		super.onPause();
		// Completion is not delivered while the fragment is paused; onResume reattaches the
		// handler when a sign-in is still in progress.
		_handler.detach();
	}
		
	public String getAuthId() {
		return ((EditText)_view.findViewById(R.id.auth_id_input)).getText().toString();
	}
	
	public String getPassword() {
		return ((EditText)_view.findViewById(R.id.auth_password_input)).getText().toString();
	}
	
	/**
	 * The error line holds one message at a time: a message is written only into an empty line,
	 * and the result tells the caller whether it was shown. With the no-network text showing, a
	 * later failure message returns false and is dropped.
	 */
	public boolean showError(String message) {
		boolean errorDisplayed = false;
		TextView errorText = (TextView)_view.findViewById(R.id.error_text);
		if (errorText.getText() == null || errorText.getText().length() < 1) {
			errorText.setText(message);
			errorDisplayed = true;
		}
        return errorDisplayed;
	}
	
	/**
	 * Clears only when the shown text equals the given message, so validateNetwork can remove its
	 * own text without wiping a validation error.
	 */
	public boolean clearError(String message) {
		boolean errorCleared = false;
		TextView errorText = (TextView)_view.findViewById(R.id.error_text);
		if (errorText.getText() != null && errorText.getText().equals(message)) {
			errorText.setText("");
			errorCleared = true;
		}
		return errorCleared;
	}
	
	/**
	 * Clears any shown message and, only in that case, schedules removal of every tracked watcher
	 * from its input.
	 */
	public boolean clearError() {
		boolean errorCleared = false;
		TextView errorText = (TextView)_view.findViewById(R.id.error_text);
		if (errorText.getText() != null && errorText.getText().length() > 0) {
			errorText.setText("");
			errorCleared = true;
			for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
				int key = _viewsWithTextWatchers.keyAt(i);
				removeTextWatcher(key, _viewsWithTextWatchers.get(key));
			}
		}
		return errorCleared;
	}

	/**
	 * Watchers are attached only when the message was actually shown; this form targets both
	 * inputs, the next one a single input.
	 */
	public void showTransientError(String message) {
		if (showError(message)) {
			addClearingTextWatcher(R.id.auth_id_input, message);
			addClearingTextWatcher(R.id.auth_password_input, message);
		}
	}
	
	public void showTransientError(String message, int editTextId) {
		if (showError(message)) {
			addClearingTextWatcher(editTextId, message);
		}
	}
	
	/**
	 * The array entry and the listener are removed only when this message was still displayed and
	 * so got cleared.
	 */
	public void clearTransientError(int editTextId, ErrorClearingTextWatcher textWatcher, String message) {
		if (clearError(message)) { 
			_viewsWithTextWatchers.delete(editTextId);
			removeTextWatcher(editTextId, textWatcher);
		}
	}
	
	public boolean validateAuthIdInput() {
		boolean ok = !Strings.isNullOrEmpty(((EditText)_view.findViewById(R.id.auth_id_input)).getText().toString());
		if (!ok) {
			showTransientError(getResources().getString(R.string.authentication_id_invalid), R.id.auth_id_input);
		}
		return ok;
	}
	
	/**
	 * As with the id check, any non-empty text passes.
	 */
	public boolean validatePasswordInput() {
		boolean ok = false;
		String password = getPassword();
		if (password != null && password.length() > 0) {
			ok = true;
		}
		if (!ok) {
			showTransientError(getResources().getString(R.string.authentication_password_invalid), R.id.auth_password_input);
		}
        return ok;
	}
	
	public boolean validateNetwork() {
		boolean ok = true;
		String networkError = getResources().getString(R.string.authentication_no_network);
		if (!_networkUtils.isOnline()) {
			ok = false;
			showError(networkError);
		} else {
			clearError(networkError);
		}
        return ok;
	}

	/**
	 * The dialog gets this fragment before it is shown, so a user cancel reaches
	 * cleanupAfterDialog.
	 */
	public void showProgressDialog() {
		AuthProgressDialog apd = _authProgressDialogFactory.createAuthProgressDialog();
		apd.setAuthFragment(this);
		apd.show(getFragmentManager(), "AuthProgressDialog");
		progressDialogShowing = true;
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", apd.toString());
	}
	
	/**
	 * Looks the dialog up by its tag, so it also finds one the fragment manager recreated; cleanup
	 * runs even when no dialog is found.
	 */
	public void dismissDialog() {
		AuthProgressDialog dialog = 
				(AuthProgressDialog)getFragmentManager().findFragmentByTag("AuthProgressDialog");
		if (dialog != null) {
			dialog.dismiss();
		} else {
			DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
		}
		cleanupAfterDialog();
	}
	
	/**
	 * Update view state after the progress dialog gets dismissed; this includes both event handler detachment
	 * and flagging for saved state restoration.  This is generally done by AuthenticationFragment and
	 * AuthenticationHandler automatically as part of dismissing, but if the progress dialog is unexpectedly
	 * dismissed by the user tapping outside of the window then the overall view needs to be updated.
	 */
	public void cleanupAfterDialog() {
		_handler.detach();
		progressDialogShowing = false;
	}

	private void restoreTextWatchers(Bundle savedState) {
		restoreTextWatcher(savedState, R.id.auth_id_input);
		restoreTextWatcher(savedState, R.id.auth_password_input);
		}

	private void restoreTextWatcher(Bundle savedState, int editTextId) {
		// Null means no message was saved for that input.
		String errorText = savedState.getString(Integer.toString(editTextId));
		if (errorText != null) {
			addClearingTextWatcher(editTextId, errorText);
		}
	}
    
	private void addClearingTextWatcher(int editTextId, String errorText) {
		addClearingTextWatcherToView((EditText)_view.findViewById(editTextId), errorText);
	}
    
	/**
	 * The new watcher is attached first; an older one on the same input is then removed
	 * asynchronously and replaced in the array, which leaves at most one tracked watcher per
	 * input.
	 */
	private void addClearingTextWatcherToView(EditText editTextView, String errorText) {
		ErrorClearingTextWatcher clearingWatcher = new ErrorClearingTextWatcher(this, editTextView.getId(), errorText);
		editTextView.addTextChangedListener(clearingWatcher);
		ErrorClearingTextWatcher existingWatcher = _viewsWithTextWatchers.get(editTextView.getId());
		if (existingWatcher != null) {
			removeTextWatcher(editTextView.getId(), existingWatcher);
			DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextView.getId(), errorText);
		}
		
		_viewsWithTextWatchers.put(editTextView.getId(), clearingWatcher);
	}
	
	private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
		final EditText foundView = (EditText)_view.findViewById(editTextId);
		// Removal is posted to the input's message queue, so the listener stays attached until the
		// current UI-thread work finishes.
		foundView.post(new Runnable() {
			
			public void run() {
				foundView.removeTextChangedListener(textWatcher);
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editTextId, textWatcher.getErrorText());
			}
		});
	}
	
	/**
	 * Decides at creation whether a link is shown: a missing setting, a parse failure (logged as a
	 * warning) or a URI without a scheme hides it.
	 */
	private void connectWebLink(int viewId, String settingPath, OnClickListener listener) {
		TextView textView = (TextView)_view.findViewById(viewId);
		String uriStr = _settingsService.getString(settingPath);
		if (uriStr == null) {
			textView.setVisibility(View.GONE);
		} else {
			URI uri = null;
			try {
				uri = UriUtils.stringToJavaUri(uriStr);
			} catch (URISyntaxException e) {
				DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "unable to parse a valid URL from the text in the configuration file: %s", uriStr);
			}
	
			if (uri == null || uri.getScheme() == null) {
				textView.setVisibility(TextView.GONE);
			} else {
				textView.setOnClickListener(listener);
			}
		}
	}
}

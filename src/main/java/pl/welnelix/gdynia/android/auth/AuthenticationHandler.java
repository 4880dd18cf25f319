/*
 * Runs a sign-in attempt for an AuthenticationFragment and turns its outcome into UI changes.
 * handleAuthentication validates through the fragment, shows progress, subscribes to the library
 * model and asks the ISignInHandler to sign in. When the model's current state-changing operation
 * becomes a SignIn, a listener goes onto its work-done signal and later calls
 * respondToAuthentication on the UI thread; attach and detach manage both subscriptions.
 */
package pl.welnelix.gdynia.android.auth;

import java.util.List;

import android.app.Activity;

import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.operation.Operation;
import pl.welnelix.gdynia.android.library.operation.SignIn;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.signal.Signal.Handler;

public class AuthenticationHandler {
	private final AuthenticationFragment _authFragment;
	private final LibraryModel _libraryModel;
	private final ISignInHandler _signInHandler;
	
	/**
	 * Reacts only to changes of currentStateChangingOperation, and only when the new operation is
	 * a SignIn.
	 */
	private final Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Handler<List<PropertyChange<LibraryModel>>>() {

		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
			for (PropertyChange<LibraryModel> change : changes) {
				if (change.getPropertyName().equals("currentStateChangingOperation")) {
					Operation currentStateChangingOperation = _libraryModel.getCurrentStateChangingOperation();
					if (currentStateChangingOperation instanceof SignIn) {
						((SignIn) currentStateChangingOperation).getWorkDoneSignal().addOnce(_signInDoneHandler);
					}
				}
			}
		}
	};

	/**
	 * The fragment's activity is checked before posting and again on the UI thread, since the
	 * fragment may detach in between.
	 */
	private final Handler<Operation<Void>> _signInDoneHandler = new Handler<Operation<Void>>() {
		
		@Override
		public void onDispatch(final Operation<Void> op) {
            /* The response changes the view hierarchy, so it is run on the UI thread. */
			final Throwable throwable = op.getThrowable();
			final Activity activity = _authFragment.getActivity();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (_authFragment.getActivity() != null) {
						respondToAuthentication(throwable);
					}
				}
			});

		}
	};
	
	protected AuthenticationHandler(AuthenticationFragment authFragment, LibraryModel lmodel, ISignInHandler signInHandler) {
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
		// Only the fragment is checked for null.
		if (authFragment == null) {
			throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
		}
		_authFragment = authFragment;
		_libraryModel = lmodel;
		_signInHandler = signInHandler;
	}
	
	public void handleAuthentication() {
		_authFragment.clearError();
		// The chain stops at the first failing check, so when offline neither input is validated
		// and only the network error shows.
		if (_authFragment.validateNetwork() && _authFragment.validateAuthIdInput()
                && _authFragment.validatePasswordInput()) {
			
			_authFragment.showProgressDialog();
			attach();
			_signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
		}
	}
	
	public void attach() {
		_libraryModel.getChangedSignal().add(_changeHandler);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
	}
	
	/**
	 * Removes the model listener and, if a SignIn is current, the done listener on that SignIn.
	 */
	public void detach() {
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
		_libraryModel.getChangedSignal().remove(_changeHandler);
		Operation currentStateChangingOperation = _libraryModel.getCurrentStateChangingOperation();
		if (currentStateChangingOperation instanceof SignIn) {
			((SignIn) currentStateChangingOperation).getWorkDoneSignal().remove(_signInDoneHandler);
		}
	}
	
	/**
	 * Always closes the progress dialog and detaches. A signed-in model closes the sign-in dialog,
	 * a temporary ViewerException gives the network-failure text, and anything else, null
	 * included, gives the generic text.
	 */
	public void respondToAuthentication(Throwable throwable) {
		_authFragment.dismissDialog();
		if (_libraryModel.isSignedIn()) {
			_authFragment.dismiss();
		} else if (throwable instanceof ViewerException && ((ViewerException) throwable).temporary) {
			_authFragment.showTransientError(_authFragment.getResources().getString(R.string.authentication_failed_network));
		} else {
			_authFragment.showTransientError(_authFragment.getResources().getString(R.string.authentication_failed));
		}
		detach();
	}

}

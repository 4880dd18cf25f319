/*
 * Shows a cancelable, indeterminate progress spinner during sign-in; when the user cancels it, the
 * owning AuthenticationFragment's cleanupAfterDialog detaches the handler and clears the progress
 * flag.
 */
package pl.welnelix.gdynia.android.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import pl.welnelix.gdynia.android.R;

public class AuthProgressDialog extends DialogFragment {
	
	/**
	 * Set through setAuthFragment; while it is null, cancelling the spinner does nothing.
	 */
	private AuthenticationFragment _fragment = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getResources().getString(R.string.authentication_progress_message));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (_fragment != null) {
			_fragment.cleanupAfterDialog();
		}
	}

	public void setAuthFragment(AuthenticationFragment fragment) {
		_fragment = fragment;
		
	}
}

/*
 * Singleton factory that hands out a new AuthProgressDialog on each call, so callers can obtain
 * dialogs through injection.
 */
package pl.welnelix.gdynia.android.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory {
	
	@Inject
	public AuthProgressDialogFactory() {
	}
	
	public AuthProgressDialog createAuthProgressDialog() {
		return new AuthProgressDialog();
	}
}

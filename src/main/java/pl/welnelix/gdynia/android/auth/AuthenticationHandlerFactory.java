/*
 * Singleton factory that gives each AuthenticationHandler the injected LibraryModel, so callers
 * supply only the fragment and the sign-in handler.
 */
package pl.welnelix.gdynia.android.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.library.model.LibraryModel;

@Singleton
public class AuthenticationHandlerFactory {
	
	@Inject LibraryModel _libraryModel;
	
	@Inject
	public AuthenticationHandlerFactory() {
		//Keep Dagger Happy!
	}
	
	public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment authFragment, ISignInHandler signInHandler) {
		return new AuthenticationHandler(authFragment, _libraryModel, signInHandler);
	}

}

/*
 * An operation that checks a username, password and token with the injected authentication
 * provider. It fails with an invalid-credentials EntitlementException when the provider refuses.
 * postConstruct makes the injected library model the owner, so it needs injection to have happened
 * first. doWork then uses the credentials stored by the constructor.
 */
package pl.welnelix.gdynia.android.library.operation;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.ViewerExceptionCode;
import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.entitlement.exceptions.EntitlementException;
import pl.welnelix.gdynia.android.library.model.LibraryModel;

/**
 * The SignIn operation is an Operation used to log into the user's account through the authentication provider.
 * Its owner is the library model.
 */
public class SignIn extends Operation<Void>{
	
	@Inject
	AuthenticationProvider _authenticationProvider;
	@Inject
	LibraryModel _libraryModel;
	private String _username;
	private String _password;
	private String _token;
	
	protected SignIn(String username, String password, String token) {
		super(true);
		_username = username;
		_password = password;
		_token = token;
		// Marks this operation as one that can be cancelled.
		_isCancelable = true;
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();
		// Uses the injected _libraryModel, so injectMembers must have run before postConstruct.
		setOwner(_libraryModel);
	}
	
	/**
	 * doWork - Handle sign in with the stored credentials.
	 */
	@Override
	protected void doWork() throws Throwable {
		// A provider may refuse by returning false rather than throwing: both fail the sign-in.
		if (!_authenticationProvider.authenticate(_username, _password, _token)) {
			throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
		}
	}

}

package pl.welnelix.gdynia.android.foliomodel;

import android.net.Uri;

/**
 * Class representing an overlay action intended to open a hyperlink.
 */
public final class OpenLinkAction extends OverlayAction
{
	/**
	 * The hyperlink to open.
	 */
	public Uri uri = null;

	/**
	 * Indicates whether there should be a request for confirmation before opening the URI
	 */
	public boolean requestConfirmation = false;

	/**
	 * Indicates whether or not the hyperlink can be opened in an embedded WebView rather than in the default browser.
	 */
	public boolean openInApp = false;

	/**
	 * Field initialisers run first, then these arguments overwrite them.
	 */
	public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp)
	{
		super();
		this.uri = uri;
		this.requestConfirmation = requestConfirmation;
		this.openInApp = openInApp;
	}
}

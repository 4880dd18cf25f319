package pl.welnelix.gdynia.android.foliomodel;

import android.net.Uri;

/**
 * Class representing a hyperlink overlay.
 */
public class HyperlinkOverlay extends Overlay
{
	/**
	 * Indicates the location of the hyperlink.
	 */
	public Uri uri;

	/**
	 * Indicates a descriptive label for the URI.
	 */
	public String uriDescription;

	/**
	 * Indicates whether there should be a prompt when navigating to the hyperlink.
	 */
	public boolean requestNavigationConfirmation;

	/**
	 * Indicates whether the hyperlink is allowed to open in the embedded WebView instead of opening in the default
	 * browser.
	 */
	public boolean openInApplication;

	public Uri upStateAssetUri;

	public Uri downStateAssetUri;

	/**
	 * Creates a hyperlink overlay with the specified ID.
	 */
	public HyperlinkOverlay(String id)
	{
		super(id);

		// Both flags default to false, so links open in the default browser without a prompt
		// unless enabled.
		this.requestNavigationConfirmation = false;
		this.openInApplication = false;
	}
}

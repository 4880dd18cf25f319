/*
 * Overlay that holds a web content URI plus display flags. Every boolean except user interaction
 * defaults to false, and the autostart delay is zero.
 */
package pl.welnelix.gdynia.android.foliomodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {
	public Uri uri;
	public boolean hasSoftBottom = false;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean useTransparentBackground = false;
	public boolean userInteractionEnabled = true;
	public boolean scaleContentToFit = false;
	public boolean isTrustedContent = false;
	
	public WebviewOverlay(String overlayId) {
		super(overlayId);
	}
}

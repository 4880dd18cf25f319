/*
 * Describes one form of an asset: its type, source URI and size, plus two boolean flags that
 * default to false.
 */
package pl.welnelix.gdynia.android.foliomodel.parser;

import android.net.Uri;

import pl.welnelix.gdynia.android.foliomodel.Dimension;

class AssetRendition {
	public AssetType type;
	public Uri source;
	public Dimension size;
	
	public boolean includesOverlays = false;
	public boolean paginated = false;
}

package pl.welnelix.gdynia.android.foliomodel;

import android.net.Uri;

/**
 * Represents a reference to HTML file content (not to be confused with simply a web link).
 */
public class HtmlAsset extends Asset
{
	public HtmlAsset(Uri uri, Dimension size)
	{
		super(uri, size);
	}
}

package pl.welnelix.gdynia.android.foliomodel;

import android.net.Uri;

/**
 * Represents a reference to a raster image file content.
 */
public class RasterAsset extends Asset
{
	public RasterAsset(Uri uri, Dimension size)
	{
		super(uri, size);
	}
}

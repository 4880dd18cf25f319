package pl.welnelix.gdynia.android.foliomodel;

import android.net.Uri;

/**
 * Base class for file asset references.
 */
public abstract class Asset
{
	/**
	 * Indicates the location of the file asset.
	 */
	public Uri uri;

	/**
	 * Indicates natural size of the file asset. May be null.
	 */
	public Dimension size;

	/**
	 * Creates an asset reference.
	 * 
	 * @param uri asset location.
	 * @param size asset size.
	 */
	public Asset(Uri uri, Dimension size)
	{
		// Assertions are usually disabled on Android, so a null uri is not reliably rejected here.
		assert uri != null;
		this.uri = uri;
		this.size = size;
	}
}

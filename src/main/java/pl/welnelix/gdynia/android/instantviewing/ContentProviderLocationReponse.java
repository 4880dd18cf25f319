/*
 * Holds whether a location is instant-viewable plus a folio path, and each time the path is set it
 * derives the asset base: the folio path with its last segment removed.
 */
package pl.welnelix.gdynia.android.instantviewing;

public class ContentProviderLocationReponse
{
	private boolean _isInstantViewable;
	private String _folioLocation;
	private String _assetBase;

	public ContentProviderLocationReponse()
	{
		_isInstantViewable = false;
	}

	public void setInstantViewable( boolean instantViewable )
	{
		_isInstantViewable = instantViewable;
	}

	public boolean getInstantViewable()
	{
		return _isInstantViewable;
	}

	public void setFolioLocation( String folio )
	{
		_folioLocation = folio;
		calcAssetBase();

	}

	public String getAssetBase()
	{
		return _assetBase;
	}

	private void calcAssetBase()
	{
		String[] segs = _folioLocation.split( "/" );

		int count = segs.length;
		String fullPath = "";

		// Joins every segment except the last, so "a/b/folio.xml" gives "a/b", a path with no "/"
		// gives "", and a leading "/" is kept ("/x/y.xml" gives "/x").
		for(int i = 0; i < ( count - 1 ); i++)
		{
			fullPath += segs[i];

			if( i < ( count - 2 ) )
			{
				fullPath += "/";
			}
		}

		_assetBase = fullPath;
	}
}

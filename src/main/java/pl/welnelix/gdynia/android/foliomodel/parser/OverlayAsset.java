/*
 * Describes one overlay asset. Its type defaults to RASTER, and a flag marks whether it belongs to
 * landscape.
 */
package pl.welnelix.gdynia.android.foliomodel.parser;

import pl.welnelix.gdynia.android.foliomodel.Dimension;

class OverlayAsset {
	public String id;
	public String tag;
	public String source;
	public AssetType type = AssetType.RASTER;
	public Dimension size;
	public boolean isLandscape;
}

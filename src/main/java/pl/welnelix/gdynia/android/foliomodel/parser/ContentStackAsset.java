/*
 * Bundles the thumbnail, scrubber and content renditions of one asset.
 */
package pl.welnelix.gdynia.android.foliomodel.parser;

class ContentStackAsset {
	public AssetRendition thumbnail;
	public AssetRendition scrubber;
	public AssetRendition content;
}

/*
 * Maps type names to constants. HTML uses the name "web", not "html".
 */
package pl.welnelix.gdynia.android.foliomodel.parser;

enum AssetType {
	RASTER("raster"),
	PDF("pdf"),
	HTML("web");
	
	private String _name;
	
	private AssetType(String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	static AssetType fromString(String name) {
		AssetType result = null;
		
		for (AssetType type : values()) {
			// The comparison ignores case, so "WEB" yields HTML. An unknown name throws
			// IllegalArgumentException. A null name throws NullPointerException, because
			// equalsIgnoreCase is called on it.
			if (name.equalsIgnoreCase(type.toString())) {
				result = type;
				break;
			}
		}
		
		if (result == null) {
			throw new IllegalArgumentException("Unknown asset type");
		}
		
		return result;
	}
}

/*
 * Maps overlay type names to constants. Some names are not the lowercased constant: IMAGE_PAN uses
 * "imagepan", IMAGE_SEQUENCE uses "360" and SCROLLABLE_FRAME contains a space.
 */
package pl.welnelix.gdynia.android.foliomodel.parser;

public enum OverlayType {
	AD ("ad"),
	APPLICATION ("application"),
	AUDIO ("audio"),
	BUTTON ("button"),
	CONTAINER("container"),
	HYPERLINK ("hyperlink"),
	IMAGE ("image"),
	IMAGE_PAN ("imagepan"),
	IMAGE_SEQUENCE ("360"),
	PANORAMA("panorama"),
	SCROLLABLE_FRAME ("scrollable frame"),
	SLIDESHOW("slideshow"),
	VIDEO ("video"),
	WEBVIEW ("webview");
	
	private String _name;
	
	private OverlayType(String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	public static OverlayType fromString(String name) {
		OverlayType result = null;
		
		if (name != null) {
			for (OverlayType type : OverlayType.values()) {
				// The match is exact and case-sensitive. Unlike AssetType.fromString, a null name
				// throws IllegalArgumentException here rather than NullPointerException.
				if (name.equals(type.toString())) {
					result = type;
					break;
				}
			}
		}
		
		if (result == null) {
			throw new IllegalArgumentException("Unknown overlay type");
		}
		
		return result;
	}
}

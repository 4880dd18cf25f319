/*
 * Maps the lowercase names top, bottom and center to constants; toString gives the name back.
 */
package pl.welnelix.gdynia.android.foliomodel;

public enum VerticalJustification {
	TOP("top"),
	BOTTOM("bottom"),
	CENTER("center");
	
	private String _name;
	
	private VerticalJustification(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
	
	public static VerticalJustification fromString(CharSequence name) {
		VerticalJustification result = null;
		
		if (name != null) {
			for (VerticalJustification justification : VerticalJustification.values()) {
				// The match is exact and case-sensitive, so "Top" matches nothing. A null name or
				// no match throws IllegalArgumentException.
				if (justification.toString().contentEquals(name)) {
					result = justification;
					break;
				}
			}
		}
		
		if (result == null) {
			throw new IllegalArgumentException("Unknown justification value");
		}
		
		return result;
	}
}

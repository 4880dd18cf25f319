/*
 * Development or distribution viewer type; toString returns its capitalised label.
 */
package pl.welnelix.gdynia.android.analytics;

public enum ViewerType {
	DEVELOPMENT("Development"),
	DISTRIBUTION("Distribution"),
	;
	
	String _type;
	
	private ViewerType(String type ) {
		_type = type;
	}
	
	@Override
	public String toString() {
		return _type;
	}
}

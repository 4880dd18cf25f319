/*
 * Network status whose toString gives the lowercase label that gets reported.
 */
package pl.welnelix.gdynia.android.analytics;

public enum NetworkStatus {

	ONLINE("online"),
	OFFLINE("offline");
	
	String _status;
	private NetworkStatus(String pStatus) {
		_status = pStatus;
	}
	
	@Override
	public String toString() {
		return _status;
	}
}

/*
 * Download error categories for analytics, where each constant's toString gives the readable label
 * rather than the constant name.
 */
package pl.welnelix.gdynia.android.analytics;

public enum AnalyticsFolioDownloadErrorType {
	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
	FULFILLMENT_ERROR("Fulfillment Service Error");
	
	AnalyticsFolioDownloadErrorType(String errorType)
	{
		_errorType = errorType;
	}

	@Override
	public String toString() {
		return _errorType;
	}
	
	String _errorType;
}

/*
 * Names where a URL was opened; toString returns the label reported for it.
 */
package pl.welnelix.gdynia.android.analytics;

public enum UrlDestination
{
	IN_APP_VIEWER("InAppViewer"),
	IN_DEVICE_BROWSER("InDeviceBrowser"),
	IN_WEB_VIEWER("InWebViewer");

	private String _destination;

	private UrlDestination(String destination)
	{
		_destination = destination;
	}

	@Override
	public String toString()
	{
		return _destination;
	}
}

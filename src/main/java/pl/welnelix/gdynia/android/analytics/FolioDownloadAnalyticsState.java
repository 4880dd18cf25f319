/*
 * Download states whose toString gives the fixed label reported to analytics.
 */
package pl.welnelix.gdynia.android.analytics;

public enum FolioDownloadAnalyticsState {
	
	DOWNLOAD_RUNNING("DownloadRunning"),
	DOWNLOAD_PAUSED("DownloadPaused");
	
	String _downloadState;
	
	private FolioDownloadAnalyticsState(String pDownloadState) {
		_downloadState = pDownloadState;
	}
	
	@Override
	public String toString() {
		return _downloadState;
	}
}

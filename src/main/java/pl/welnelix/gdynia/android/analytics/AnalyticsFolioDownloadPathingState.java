/*
 * Download pathing states reported to analytics, each holding the label its toString returns, and
 * fromString maps a label back to its constant.
 */
package pl.welnelix.gdynia.android.analytics;

/**
 * This Enum class represents the current state of a folio download
 * as reported to analytics.
 */
public enum AnalyticsFolioDownloadPathingState {
	USER_STARTED("user started"),
	PAUSED_BY_ERROR("paused by error"),
	PAUSED_BY_USER("user paused"),
	PAUSED_BY_DOWNLOAD("paused by another download"),
	FAILED("terminated"),
	CANCELLED("cancelled"),
	COMPLETED("completed"),
	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
	FULFILLMENT_ERROR("Fulfillment Service Error");
	
	AnalyticsFolioDownloadPathingState(String downloadPathingState)
	{
		_downloadStatus = downloadPathingState;
	}

	@Override
	public String toString() {
		return _downloadStatus;
	}
	
	/**
	 * Compares the input case-insensitively against each label in declaration order, so
	 * "COMPLETED" or "completed" gives COMPLETED. A null or unmatched string throws
	 * IllegalArgumentException.
	 */
	public static AnalyticsFolioDownloadPathingState fromString(String status){
		if (status != null) 
			for (AnalyticsFolioDownloadPathingState downloadStatus: AnalyticsFolioDownloadPathingState.values()) 
				if (status.equalsIgnoreCase(downloadStatus.toString()))
					return downloadStatus; 

		throw new IllegalArgumentException("Unknown Pathing State");		
	}
	
	String _downloadStatus;	
}

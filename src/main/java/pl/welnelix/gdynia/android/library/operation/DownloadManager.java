package pl.welnelix.gdynia.android.library.operation;

import pl.welnelix.gdynia.android.model.Folio;

/**
 * The calls below are how downloads and archives are reported to the download queue.
 */
public interface DownloadManager {

    /**
     * Monitors the progress of a download.
     * @param download The download to monitor.
     */
    void monitor(BaseFolioDownload<?> download);

    /**
     * Clears the download queue, with the exception of the current item being downloaded.
     */
    void clearDownloadQueueExceptTop();

    /**
     * Informs the manager that a folio has been archived.
     * @param toBeArchived The archived folio.
     */
    void informOfArchive(Folio toBeArchived);
}

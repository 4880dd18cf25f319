/*
 * Exception for folio download failures whose user-facing message is picked from string resources
 * by its error code.
 */
package pl.welnelix.gdynia.android.library.operation.exceptions;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException {

    private static final long serialVersionUID = 1L;

    public FolioDownloadException(ViewerExceptionCode code, String msg) {
        super(code, msg);
    }
    @Override
    public String getUserFacingErrorMessage() {
        // Stays null for any code not listed below, so callers get null rather than fallback text
        // for unmapped codes.
        String message = null;
        switch (getErrorCode()) {
            case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                message = MainApplication
                        .getResourceString(R.string.error_format_unsupported);
                break;
            case ENTITLEMENT_VERIFICATION_FAILED:
                message = MainApplication.getResourceString(R.string.error_entitlement);
                break;
            case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                message = MainApplication.getResourceString(R.string.error_no_free_disk_space);
                break;
            case SD_FILESYSTEM_ERROR:
                message = MainApplication.getResourceString(R.string.error_sd_filesystem);
                break;
            // SD_FILESYSTEM_ERROR and EXTERNAL_STORAGE_ERROR map to different strings, and
            // DOWNLOAD_VERIFICATION_FAILED shares the fulfillment string that metadata retrieval
            // failures also show.
            case EXTERNAL_STORAGE_ERROR:
                message = MainApplication.getResourceString(R.string.error_external_storage);
                break;
            case DOWNLOAD_VERIFICATION_FAILED:
                message = MainApplication.getResourceString(R.string.error_fulfillment);
                break;
            case APP_VERSION_NOT_SUPPORTED:
                message = MainApplication.getResourceString(R.string.error_app_too_old);
                break;
            default:
                break;
        }
        return message;
    }
}

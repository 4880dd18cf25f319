package pl.welnelix.gdynia.android.library.operation.exceptions;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;

/**
 * Folio download failure whose user-facing text depends on the error code.
 */
public class FolioDownloadException extends ViewerException {

    private static final long serialVersionUID = 1L;

    public FolioDownloadException(ViewerExceptionCode code, String msg) {
        super(code, msg);
    }
    @Override
    public String getUserFacingErrorMessage() {
        String message = null;
        // Any code not listed below leaves message null. Callers must cope with a missing
        // user-facing message.
        switch (getErrorCode()) {
            case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                message = MainApplication
                        .getResourceString(2131296304);
                break;
            case ENTITLEMENT_VERIFICATION_FAILED:
                message = MainApplication.getResourceString(2131296301);
                break;
            case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                message = MainApplication.getResourceString(2131296298);
                break;
            case SD_FILESYSTEM_ERROR:
                message = MainApplication.getResourceString(2131296299);
                break;
            case EXTERNAL_STORAGE_ERROR:
                message = MainApplication.getResourceString(2131296300);
                break;
            case DOWNLOAD_VERIFICATION_FAILED:
                message = MainApplication.getResourceString(2131296303);
                break;
            case APP_VERSION_NOT_SUPPORTED:
                message = MainApplication.getResourceString(2131296302);
                break;
            default:
                break;
        }
        return message;
    }
}

/*
 * Distribution failure that records the request URL and response code, appends both to the
 * message, and picks user-facing text by error code.
 */
package pl.welnelix.gdynia.android.library.operation.exceptions;

import java.net.URL;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;

public class DistributionException extends ViewerException {

    private static final long serialVersionUID = 1L;
    private final URL _url;
    private final int _responseCode;

    public DistributionException(ViewerExceptionCode code, String msg, Throwable t, URL url,
                                 int responseCode) {
        // For example, the message "Failed. " with a null URL and code 404 becomes "Failed. URL:
        // Unknown, ResponseCode: 404".
        super(code, msg + "URL: " + ((url != null) ? url.toString() : "Unknown") + ", ResponseCode: "
                + responseCode, t);
        _url = url;
        _responseCode = responseCode;
    }

    public int getResponseCode(){
        return _responseCode;
    }

    @Override
    public String getUserFacingErrorMessage() {
        String message;
        // Only INVALID_TICKET has its own text; every other code falls back to the
        // library-update-failed string.
        switch (getErrorCode()) {
            case INVALID_TICKET:
                message = MainApplication.getResourceString(R.string.error_invalid_ticket);
                break;

            default:
                message = MainApplication.getResourceString(R.string.error_library_update_failed);
        }
        return message;
    }
}

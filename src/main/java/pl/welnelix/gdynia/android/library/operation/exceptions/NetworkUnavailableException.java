/*
 * Exception fixed to NETWORK_UNAVAILABLE with an empty message; its user-facing text is the
 * no-network string, which SectionDownloadException also shows for that code.
 */
package pl.welnelix.gdynia.android.library.operation.exceptions;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;

public class NetworkUnavailableException extends ViewerException {

    private static final long serialVersionUID = 1L;

    public NetworkUnavailableException() {
        super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
    }

    @Override
    public String getUserFacingErrorMessage() {
        return MainApplication.getResourceString(R.string.error_no_network);
    }

}

package pl.welnelix.gdynia.android.library.operation.exceptions;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;

/*
 * This is the exception to use when unable to retrieve folio metadata when downloading a folio.
 *
 */
public class MetadataRetrievalFailedException extends ViewerException {

    private static final long serialVersionUID = 1L;

    public MetadataRetrievalFailedException(ViewerExceptionCode code) {
        // The message is always empty. The failure is identified only by its code and the
        // user-facing text.
        super(code, "");
    }

    public MetadataRetrievalFailedException() {
        this(ViewerExceptionCode.UNKNOWN_ERROR);
    }

    /**
     * The same text is returned for every error code.
     */
    @Override
    public String getUserFacingErrorMessage() {
        return MainApplication.getResourceString(R.string.error_fulfillment);
    }

}

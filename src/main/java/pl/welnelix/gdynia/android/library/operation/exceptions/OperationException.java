package pl.welnelix.gdynia.android.library.operation.exceptions;

import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;

/**
 * Generic operation failure that only carries a code and a message.
 */
public class OperationException extends ViewerException {
    private static final long serialVersionUID = 1L;

    /**
     * @param code error code for exception
     * @param msg additional information for exception
     */
    public OperationException(ViewerExceptionCode code, String msg) {
        super(code, msg);
    }
}

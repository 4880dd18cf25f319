/*
 * Purchasing failure that always carries the PURCHASING_EXCEPTION code and an optional alert
 * message resource id.
 */
package pl.welnelix.gdynia.android.library.operation.exceptions;

import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;

public class PurchasingException extends ViewerException {
    private static final long serialVersionUID = 1L;
    private final int _alertMessageId;

    public PurchasingException(String msg) {
        // Uses 0 as the alert message id when none is given.
        this(msg, 0);
    }

    /**
     * @param msg error message for exception
     * @param alertMessageId resource id of the alert message
     */
    public PurchasingException(String msg, int alertMessageId) {
        // A null message is replaced with a generic text, so the superclass always receives a
        // non-null message.
        super(ViewerExceptionCode.PURCHASING_EXCEPTION, msg != null ? msg : "Unknown purchasing exception");
        _alertMessageId = alertMessageId;
    }

    public int getAlertMessageId() {
        return _alertMessageId;
    }
}

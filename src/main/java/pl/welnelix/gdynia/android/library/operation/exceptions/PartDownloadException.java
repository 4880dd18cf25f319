/*
 * Failure of one part download, carrying an error code, a message and an optional cause;
 * SectionDownloadException reads its code to classify section failures.
 */
package pl.welnelix.gdynia.android.library.operation.exceptions;

import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;

public class PartDownloadException extends ViewerException {

    private static final long serialVersionUID = 1L;
    
    public PartDownloadException(ViewerExceptionCode code, String msg) {
        super(code, msg);
    }
    
    public PartDownloadException(ViewerExceptionCode code, String msg, Throwable cause) {
        super(code, msg, cause);
    }
}

/*
 * Gathers the failures of a section download into one exception whose error code is the dominant
 * cause among them. The constructor derives that code with getDominantCauseError, which classifies
 * each throwable through getErrorCodeFromThrowable. With exactly one throwable, that throwable
 * also becomes the cause. Both printStackTrace overloads print every collected throwable when
 * there are several, and the user-facing message is chosen from the derived code.
 */
package pl.welnelix.gdynia.android.library.operation.exceptions;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;

public class SectionDownloadException extends ViewerException {
    private static final long serialVersionUID = 1L;
    private final List<Throwable> _throwables;

    public SectionDownloadException(String message, final List<Throwable> throwables) {
        // The cause is set only when there is a single throwable; with several, no cause is set
        // and the printStackTrace overrides print them all instead.
        super(getDominantCauseError(throwables), message, throwables.size() == 1? throwables.iterator().next(): null);
        this._throwables = throwables;
    }

    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        // A single throwable is already printed as the cause by the superclass, so the list is
        // printed only when it holds more than one, each entry prefixed by a tab and "Suppressed:
        // ".
        if (_throwables.size() > 1){
            for(Throwable ex: _throwables){
                s.append("\tSuppressed: ");
                ex.printStackTrace(s);
            }
        }
    }

    /**
     * Same rule as the PrintStream overload, applied to a writer.
     */
    public void printStackTrace(PrintWriter writer){
        super.printStackTrace(writer);
        if (_throwables.size() > 1) {
            for(Throwable ex: _throwables){
                writer.append("\tSuppressed: ");
                ex.printStackTrace(writer);
            }
        }
    }

    @Override
    public String getUserFacingErrorMessage() {
        final String message;
        // SD_FILESYSTEM_ERROR is shown with the external-storage string, and codes not listed fall
        // back to the fulfillment string, the same text FULFILLMENT_ERROR uses.
        switch (getErrorCode()) {
            case NETWORK_UNAVAILABLE:
                message = MainApplication.getResourceString(R.string.error_no_network);
                break;
            case NO_FREE_DISK_SPACE:
                message = MainApplication.getResourceString(R.string.error_no_free_disk_space);
                break;
            case SD_FILESYSTEM_ERROR:
                message = MainApplication.getResourceString(R.string.error_external_storage);
                break;
            case ENTITLEMENT_ERROR:
                message = MainApplication.getResourceString(R.string.error_entitlement);
                break;
            case INVALID_MD5:
                message = MainApplication.getResourceString(R.string.error_invalid_md5);
                break;
            case FULFILLMENT_ERROR:
                message = MainApplication.getResourceString(R.string.error_fulfillment);
                break;
            default:
                message = MainApplication.getResourceString(R.string.error_fulfillment);
                break;
        }

        return message;
    }

    /**
     * Any DistributionException counts as FULFILLMENT_ERROR. A PartDownloadException keeps
     * NETWORK_UNAVAILABLE and INVALID_MD5, folds internal filesystem, SD and extraction errors
     * into SD_FILESYSTEM_ERROR, and turns every other code into UNKNOWN_ERROR. Any other throwable
     * type is UNKNOWN_ERROR.
     */
    private static ViewerExceptionCode getErrorCodeFromThrowable(final Throwable ex) {
        final ViewerExceptionCode dpsErrorCode;
        if (ex instanceof DistributionException) {
            dpsErrorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
        } else if (ex instanceof PartDownloadException) {
            final PartDownloadException pde = (PartDownloadException)ex;
            switch (pde.getErrorCode()) {
                case NETWORK_UNAVAILABLE:
                    dpsErrorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                    break;
                case INVALID_MD5:
                    dpsErrorCode = ViewerExceptionCode.INVALID_MD5;
                    break;
                case INTERNAL_FILESYSTEM_EXCEPTION:
                case SD_FILESYSTEM_ERROR:
                case EXTRACTION_EXCEPTION:
                    dpsErrorCode = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
                    break;
                default:
                    dpsErrorCode = ViewerExceptionCode.UNKNOWN_ERROR;
                    break;
            }
        } else {
            dpsErrorCode = ViewerExceptionCode.UNKNOWN_ERROR;
        }
        return dpsErrorCode;
    }

    /**
     * A null or empty list gives UNKNOWN_ERROR, and a single throwable gives its own
     * classification. INVALID_MD5 can therefore come out only for one throwable, because the
     * counting below treats it as unknown.
     */
    public static ViewerExceptionCode getDominantCauseError(final List<Throwable> throwables) {
        final ViewerExceptionCode dominantCauseError;
        if (throwables == null || throwables.size() == 0) {
            dominantCauseError = ViewerExceptionCode.UNKNOWN_ERROR;
        } else {
            final int throwablesCount = throwables.size();
            if (throwablesCount == 1) {
                dominantCauseError = getErrorCodeFromThrowable(throwables.get(0));
            } else {
                // Iterate through the codes to determine dominant error or group errors into
                // types of supported causes.
                final List<ViewerExceptionCode> errorCodes = new ArrayList<ViewerExceptionCode>();
                for (Throwable ex : throwables) {
                    // A single SD_FILESYSTEM_ERROR decides the result at once, whatever the other
                    // throwables are.
                    if (getErrorCodeFromThrowable(ex) == ViewerExceptionCode.SD_FILESYSTEM_ERROR) {
                        // No point continuing if we have unpack issues.
                        return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
                    } else {
                        errorCodes.add(getErrorCodeFromThrowable(ex));
                    }
                }
                int networkErrorCount = 0;
                int fulfillmentErrorCount = 0;
                int unknownErrorCount = 0;
                for (ViewerExceptionCode errorCode : errorCodes) {
                    switch (errorCode) {
                        case NETWORK_UNAVAILABLE:
                            networkErrorCount++;
                            break;
                        case FULFILLMENT_ERROR:
                            fulfillmentErrorCount++;
                            break;
                        // Every code other than network and fulfillment, INVALID_MD5 included,
                        // counts as unknown; this default arm and the UNKNOWN_ERROR arm do the
                        // same thing.
                        default:
                            unknownErrorCount++;
                            break;
                        case UNKNOWN_ERROR:
                            unknownErrorCount++;
                            break;
                    }
                }
                // A dominant count must exceed floor(n/2): for n = 4 or 5 the limit is 2, so 3 are
                // needed. The subdominant limit is ceil(n/3), which is 2 for both n = 4 and n = 5.
                final int dominantLimit = (int) Math.floor(throwablesCount / 2.0);
                final int subdominantLimit = (int) Math.ceil(throwablesCount / 3.0);
                // If more than half are the same error, return that as dominant.
                if (networkErrorCount > dominantLimit) {
                    // At most one count can exceed half of n, so the order of these three checks
                    // never changes the result.
                    dominantCauseError = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                } else if (unknownErrorCount > dominantLimit) {
                    dominantCauseError = ViewerExceptionCode.UNKNOWN_ERROR;
                } else if (fulfillmentErrorCount > dominantLimit) {
                    dominantCauseError = ViewerExceptionCode.FULFILLMENT_ERROR;
                } else if (networkErrorCount >= subdominantLimit && fulfillmentErrorCount >= subdominantLimit) {
                    // Without a majority, network and fulfillment both reaching ceil(n/3) is
                    // reported as network. For n = 6 with 2 network, 2 fulfillment and 2 unknown,
                    // the limits are 3 and 2, no count exceeds 3, and both reach 2.
                    dominantCauseError = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                } else {
                    // For example, n = 5 with 2 network, 1 fulfillment and 2 unknown: no count
                    // exceeds 2, and fulfillment is below the subdominant limit of 2, so the
                    // result is UNKNOWN_ERROR.
                    dominantCauseError = ViewerExceptionCode.UNKNOWN_ERROR;
                }
            }
        }
        return dominantCauseError;
    }

}

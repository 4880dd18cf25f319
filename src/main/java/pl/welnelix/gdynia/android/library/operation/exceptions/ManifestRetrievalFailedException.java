/*
 * Manifest kind of metadata retrieval failure; it inherits the empty message and the fulfillment
 * user text, and uses UNKNOWN_ERROR when no code is given.
 */
package pl.welnelix.gdynia.android.library.operation.exceptions;

import pl.welnelix.gdynia.android.ViewerExceptionCode;

public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException {

    private static final long serialVersionUID = 1L;

    public ManifestRetrievalFailedException(ViewerExceptionCode code) {
        super(code);
    }

    public ManifestRetrievalFailedException(){
        this(ViewerExceptionCode.UNKNOWN_ERROR);
    }

}

/*
 * Exception for folio reading failures that logs its message or cause under the folio processing
 * category as soon as it is constructed.
 */
package pl.welnelix.gdynia.android.foliomodel.parser;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;

public class FolioReaderException extends Exception {
	
	public FolioReaderException(String detailMessage) {
		super(detailMessage);
		// Logging happens in the constructor, so every instance created is logged, even one that
		// is never thrown.
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, detailMessage);
	}
	
	public FolioReaderException(Throwable e) {
		super(e);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e);
	}	
	
	private static final long serialVersionUID = -857706129862830410L;	
}

package com.adobe.symp15.foliomodel.parser;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;

/**
 * An exception thrown due to a parsing problem. It is logged when created.
 */
public class FolioReaderException extends Exception {
	private static final long serialVersionUID = -857706129862830410L;

	/**
	 * Logging in the constructor means every exception created is logged, even if later caught and
	 * ignored.
	 */
	public FolioReaderException(String message) {
		super(message);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, message);
	}

	/**
	 * The cause is logged here; the message defaults to the cause's toString.
	 */
	public FolioReaderException(Throwable ex) {
		super(ex);
		DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, ex);
	}
}

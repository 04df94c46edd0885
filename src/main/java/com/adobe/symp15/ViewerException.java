/*
 * Base checked exception that carries a ViewerExceptionCode and a temporary flag, and appends the
 * code to every message. For example, INVALID_MD5 with the message "bad file" gives "bad file
 * (Code INVALID_MD5)", because the enum prints its name.
 */
package com.adobe.symp15;

public abstract class ViewerException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays false unless a constructor taking isTemporary sets it. Because the field is public,
	 * callers can also change it later.
	 */
	public boolean temporary = false;
	private final ViewerExceptionCode _errorCode;

	public ViewerException(ViewerExceptionCode viewerExceptionCode, String message) {
		super(message + " (Code " + viewerExceptionCode + ")");
		_errorCode = viewerExceptionCode;
	}

	public ViewerException(ViewerExceptionCode viewerExceptionCode, String message, Throwable throwable) {
		super(message + " (Code " + viewerExceptionCode + ")", throwable);
		_errorCode = viewerExceptionCode;
	}
	
	public ViewerException(ViewerExceptionCode viewerExceptionCode, String message, Throwable throwable, boolean isTemporary) {
		super(message + " (Code " + viewerExceptionCode + ")", throwable);
		_errorCode = viewerExceptionCode;
		this.temporary = isTemporary;
	}
	
	public ViewerException(ViewerExceptionCode viewerExceptionCode, String message, boolean isTemporary) {
		super(message + " (Code " + viewerExceptionCode + ")");
		_errorCode = viewerExceptionCode;
		this.temporary = isTemporary;
	}

	public ViewerExceptionCode getErrorCode() {
		return _errorCode;
	}

	public String getUserFacingErrorMessage() {
		// Returning null here means no user-facing text is defined at this level.
		return null;
	}
}

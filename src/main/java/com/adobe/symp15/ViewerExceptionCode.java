package com.adobe.symp15;

/**
 * Codes are grouped in hundreds by source, such as 14xx for server errors, and spaced by 10 within
 * a group.
 */
public enum ViewerExceptionCode {
    // 10xx - general network/http
    NETWORK_UNAVAILABLE(1000),

    // 12xx - general
    UNKNOWN_ERROR(1200),
    INVALID_TICKET(1210),

    // 14xx - general, from the server
    INVALID_ARGUMENTS(1400),
    NOT_FOUND(1410),
    SERVICE_UNAVAILABLE(1420),
    UNAUTHORIZED(1430),
    INVALID_PURCHASE(1440),
    INVALID_BROKER(1450),
    STORE_DOWN(1460),
    PUBLICATION_CONFIGURATION(1470),
    VERIFICATION_FAILED(1480),
    INVALID_CREDENTIALS(1490),
    // 16xx - responses
    BAD_RESPONSE(1600),
    UNEXPECTED_CONTENT_TYPE(1610),
    // 18xx - server
    INTERNAL_SERVER_ERROR(1800),
    PARSE_ERROR(1810),

    // 20xx - general, from the viewer
    DOUBLE_COMPLETION(2000),
    INVALID_OPERATION_STATE(2010),

    // 22xx - viewer errors dealing with download and installation.
    APP_VERSION_NOT_SUPPORTED(2200),
    DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),
    DOWNLOAD_VERIFICATION_FAILED(2220),
    ENTITLEMENT_VERIFICATION_FAILED(2230),
    NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),
    SD_FILESYSTEM_ERROR(2250),
    EXTERNAL_STORAGE_ERROR(2260),
    FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),
    DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),

    // 24xx - fulfillment
    NO_FREE_DISK_SPACE(2400),
    FULFILLMENT_ERROR(2410),
    ENTITLEMENT_ERROR(2420),
    
    // 26xx - local exceptions
    INTERNAL_FILESYSTEM_EXCEPTION(2600),
    EXTRACTION_EXCEPTION(2610),
    INVALID_MD5(2620),
    
    // 28xx - purchasing
    PURCHASING_EXCEPTION(2800),
    
    /**
     * The lone semicolon ends the constant list, so new entries can be added after the last comma
     * without editing it.
     */
    ;


	private final int _code;

	ViewerExceptionCode(int code) {
		_code = code;
	}

	/**
	 * This is the numeric value; ViewerException messages show the name instead.
	 */
	public int getCode() {
		return _code;
	}
}

package com.adobe.symp15.foliomodel.parser;

import com.adobe.symp15.utils.Version;

final class FolioXmlParserConstants {
	// Default target viewer version for the folio XML
	static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}

package com.adobe.symp15.entitlement;

import com.adobe.symp15.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for messages transmitted via the direct entitlement protocol.
 */
@Singleton
public class DirectEntitlementParser extends BaseXmlParser {

	/**
	 * Constructor that can be called by Dagger for DI.
	 */
	@Inject
	DirectEntitlementParser() {
		// purposefully empty
	}

	/**
	 * Creates the payload for passing username/password to SignInWithCredentials
	 */
	public String createCredentialsPayload(String username, String password) throws DirectEntitlementParserException {

		// The content escaper rewrites &, < and > so a credential cannot end an element early. A
		// null username or password becomes an empty element rather than the text "null".
		Escaper escaper = XmlEscapers.xmlContentEscaper();
		// With a null locale no localization is applied. Only %s conversions are used, so the
		// output does not depend on the device locale.
		return String.format(
				(Locale) null,
				"<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>",
				escaper.escape(username == null ? "" : username),
				escaper.escape(password == null ? "" : password));
	}

	/**
	 * Parses the InputStream for XML contents passed via the direct entitlement
	 * protocol.
	 */
	public DirectEntitlementResponse parseSignInResponse(final InputStream input)
			throws DirectEntitlementParserException {

		// A null stream skips parsing and returns the defaults: code -1, token and errorCode null.
		DirectEntitlementResponse result = new DirectEntitlementResponse();
		if (input != null) {

			try {
				XmlPullParser parser = createParser(input);
				// The loop ends at the first END_TAG that next() reports.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						final String name = parser.getName();
						if (name.equals("result")) {
							// A missing or non-numeric httpResponseCode makes parseInt throw
							// NumberFormatException, which is wrapped below. The value comes from
							// the XML body, not from the HTTP status line.
							result.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null,
									"httpResponseCode"));
							result.errorCode = parser.getAttributeValue(null, "errorCode");
						} else if (name.equals("authToken")) {
							result.token = readXmlTextNoFail(parser);
						} else {
							skipTag(parser);
						}
					}
				}

			} catch (IOException e) {
				throw new DirectEntitlementParserException(e);
			} catch (XmlPullParserException e) {
				throw new DirectEntitlementParserException(e);
			} catch (NumberFormatException e) {
				throw new DirectEntitlementParserException(e);
			} finally {
				// Runs on success and on every wrapped failure. Close errors are ignored so they
				// cannot replace the parse result or the exception already being thrown.
				if (input != null) {
					try {
						input.close();
					} catch (Exception ex2) {
						// do nothing, we're just trying to cleanup anyway.
					}
				}
			}
		}

		return result;
	}
}

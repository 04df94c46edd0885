/*
 * Turns XML bodies from the entitlement service into response objects, and turns XML error bodies
 * into typed exceptions. On the success path, parseTicketResponse and parseEntitlementsResponse
 * create a pull parser through BaseXmlParser and check the root element. They then walk its
 * children and hand nested elements to private helpers, each of which consumes exactly one
 * element. On the error path, each public throw method fills a ResponseError through parseError
 * and tries its own status and code checks. It then calls throwGenericEntitlementError and finally
 * throws an UNKNOWN_ERROR exception, so none of them returns normally. Every public method closes
 * the stream it receives.
 */
package com.adobe.symp15.entitlement;

import com.adobe.symp15.ViewerExceptionCode;
import com.adobe.symp15.entitlement.exceptions.EntitlementException;
import com.adobe.symp15.entitlement.exceptions.EntitlementsRetrievalException;
import com.adobe.symp15.entitlement.exceptions.ReceiptRegistrationException;
import com.adobe.symp15.logging.LoggingService;
import com.adobe.symp15.logging.LoggingServiceParameterBuilder;
import com.adobe.symp15.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One shared instance per injector. Its only instance state is the logging service, so separate
 * parse calls share nothing.
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {
    /**
     * These constants are typed Object but hold Strings, so equals on them still compares text
     * with errorCode, just like the literal comparisons elsewhere.
     */
    private static final Object VERIFICATION_FAILED = "VERIFICATION_FAILED";
    private static final Object PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION";
    /**
     * Set once by the constructor and used only by the error-mapping methods to send rejection
     * events.
     */
    private LoggingService _loggingService = null;


    @Inject
    public EntitlementXmlParser(LoggingService loggingService) {
        _loggingService = loggingService;
    }


    /**
     * The root element must be response. The ticket and isLoggedIn fields keep their defaults,
     * null and false, when their child elements are absent.
     */
    public TicketResponse parseTicketResponse(final InputStream is) throws EntitlementParserException {
        TicketResponse result = new TicketResponse();

        try {
            XmlPullParser parser = createParser(is);
            // Moves past the prolog and whitespace to the first start tag, so require checks the
            // root. Any other root raises an XmlPullParserException, which is wrapped below.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "response");
            // The loop stops at the first END_TAG seen at this level, which is the root's end tag.
            // This works only because every branch consumes its whole child element. Otherwise a
            // child's end tag would end the loop early.
            while (parser.next() != XmlPullParser.END_TAG) {
                // Text, whitespace and other events between children are passed over.
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("ticket")) {
                    result.ticket = readXmlTextNoFail(parser);
                } else if (name.equals("isLoggedIn")) {
                    result.isLoggedIn = readTextAsBoolean(parser, false);
                } else {
                    // Unknown elements are skipped along with their content, so extra server
                    // fields do not break parsing.
                    skipTag(parser);
                }
            }
        } catch (IOException e) {
            // Both failure kinds are wrapped in one exception type, so callers handle a single
            // checked exception.
            throw new EntitlementParserException(e);
        } catch (XmlPullParserException e) {
            throw new EntitlementParserException(e);
        } finally {
            // Runs on success and on failure, and ignores close errors so they cannot replace the
            // parse result or exception. The caller must not read the stream afterwards.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }

        return result;
    }

    /**
     * Follows the same walk as parseTicketResponse, but the root must be
     * entitlementsDetailsResponse and the ticket fields go into a nested TicketResponse.
     */
    public EntitlementsResponse parseEntitlementsResponse(final InputStream is) throws EntitlementParserException {
        EntitlementsResponse result = new EntitlementsResponse();
        // Created up front so the ticket branches can write into it in any order. The entitlements
        // and integrators fields stay null when their elements are missing, and become empty lists
        // when the elements are present but empty.
        result.ticketResponse = new TicketResponse();

        try {
            XmlPullParser parser = createParser(is);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "entitlementsDetailsResponse");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("ticket")) {
                    result.ticketResponse.ticket = readXmlTextNoFail(parser);
                } else if (name.equals("isLoggedIn")) {
                    result.ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
                } else if (name.equals("entitlements")) {
                    // If an element appears twice, the later list replaces the earlier one.
                    result.entitlements = parseEntitlements(parser);
                } else if (name.equals("integrators")) {
                    result.integrators = parseIntegrators(parser);
                } else {
                    skipTag(parser);
                }
            }
        } catch (IOException e) {
            throw new EntitlementParserException(e);
        } catch (XmlPullParserException e) {
            throw new EntitlementParserException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }

        return result;
    }

    /**
     * Example: httpStatus 400 with INVALID_BROKER sends the INVALID_BROKER reason and throws
     * ReceiptRegistrationException INVALID_BROKER. httpStatus 400 with INVALID_TICKET falls
     * through to the generic mapping, which throws EntitlementException INVALID_TICKET.
     */
    public void throwReceiptRegistrationError(final InputStream is) throws EntitlementException {
        ResponseError responseError = parseError(is);
        // The builder is prepared before the switch but is sent only by the branches that call
        // send.
        LoggingService.ClientEventPayload logPayload =new LoggingService.ClientEventPayload();
        logPayload.httpStatusCode = responseError.errorCode;
        LoggingServiceParameterBuilder logBuilder = _loggingService.createLogBuilder()
                .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.ENTITLEMENT)
                .setPayload(logPayload);

        switch (responseError.responseCode) {
            case 400 : {
                if ("INVALID_PURCHASE".equals(responseError.errorCode)) {
                    logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.INVALID_PURCHASE).send();
                    throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_PURCHASE, responseError.errorMessage, true);
                } else if ("INVALID_BROKER".equals(responseError.errorCode)) {
                    logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.INVALID_BROKER).send();
                    throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_BROKER, responseError.errorMessage, true);
                } else if (PUBLICATION_CONFIGURATION.equals(responseError.errorCode)){
                    logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.PUBLICATION_CONFIGURATION).send();
                    throw new ReceiptRegistrationException(ViewerExceptionCode.PUBLICATION_CONFIGURATION, responseError.errorMessage, true);
                }
                // A break instead of a throw hands unmatched 400 codes on to the generic mapping.
                break;
            }
            case 503 : {
                if ("STORE_DOWN".equals(responseError.errorCode)) {
                    logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_CONTACT_STORE).send();
                    throw new ReceiptRegistrationException(ViewerExceptionCode.STORE_DOWN, responseError.errorMessage, true);
                }
                break;
            }
        }
        // Throws for 400 with INVALID_TICKET or INVALID_ARGUMENTS, and for 401, 404, 500 and 503.
        // It returns normally for anything else.
        throwGenericEntitlementError(responseError);

        // Reached only when neither mapping matched, for example httpStatus 409, or a body without
        // httpStatus that left responseCode at 0.
        throw new ReceiptRegistrationException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
    }

    /**
     * Trace: 503 with VERIFICATION_FAILED throws EntitlementsRetrievalException
     * VERIFICATION_FAILED. 503 with any other code reaches the generic mapping and throws
     * EntitlementException SERVICE_UNAVAILABLE. A responseCode of 0 reaches the final throw.
     */
    public void throwEntitlementsRetrievalError(final InputStream is) throws EntitlementException {
        ResponseError responseError = parseError(is);

        switch (responseError.responseCode) {
            case 503 : {
                if (VERIFICATION_FAILED.equals(responseError.errorCode)) {
                    throw new EntitlementsRetrievalException(ViewerExceptionCode.VERIFICATION_FAILED, responseError.errorMessage, true);
                }
                break;
            }
        }

        throwGenericEntitlementError(responseError);

        throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
    }

    /**
     * Has no call-specific codes, only the generic mapping, then an UNKNOWN_ERROR
     * EntitlementsRetrievalException.
     */
    public void throwTicketParseError(final InputStream is) throws EntitlementException {
        ResponseError responseError = parseError(is);

        throwGenericEntitlementError(responseError);

        throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
    }

    /**
     * Maps the status and error code to an EntitlementException. Because it returns when nothing
     * matches, every caller must follow it with its own fallback throw.
     */
    private void throwGenericEntitlementError (ResponseError error) throws EntitlementException {
        LoggingService.ClientEventPayload logPayload =new LoggingService.ClientEventPayload();
        logPayload.httpStatusCode = error.errorCode;
        LoggingServiceParameterBuilder logBuilder = _loggingService.createLogBuilder()
                .setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.ENTITLEMENT)
                .setPayload(logPayload);

        switch (error.responseCode) {
            case 400 : {
                // These two 400 cases throw without sending the log event, whereas the 401, 404,
                // 500 and 503 cases send it first.
                if ("INVALID_TICKET".equals(error.errorCode)) {
                    throw new EntitlementException(ViewerExceptionCode.INVALID_TICKET, error.errorMessage, true);
                } else if ("INVALID_ARGUMENTS".equals(error.errorCode)) {
                    throw new EntitlementException(ViewerExceptionCode.INVALID_ARGUMENTS, error.errorMessage, true);
                }
                break;
            }
            case 401 : {
                logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.USER_NOT_SIGNED_IN).send();
                throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, error.errorMessage, false);
            }
            case 404 : {
                logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
                throw new EntitlementException(ViewerExceptionCode.NOT_FOUND, error.errorMessage, true);
            }
            case 500 : {
                logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage, true);
            }
            case 503 : {
                logBuilder.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
                throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, error.errorMessage, true);
            }
        }
    }

    /**
     * Accepts any root element, since there is no require here. It reads the httpStatus, errorCode
     * and errorMessage children, and missing ones keep the ResponseError defaults.
     */
    private ResponseError parseError(final InputStream is) throws EntitlementException {
        ResponseError error = new ResponseError();

        try {
            XmlPullParser parser = createParser(is);
            parser.nextTag();
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("httpStatus")) {
                    // The text must be a decimal integer, for example "503" becomes 503.
                    error.responseCode = Integer.parseInt(readXmlTextNoFail(parser));
                } else if (name.equals("errorCode")) {
                    error.errorCode = readXmlTextNoFail(parser);
                } else if (name.equals("errorMessage")) {
                    error.errorMessage = readXmlTextNoFail(parser);
                } else {
                    skipTag(parser);
                }
            }

        } catch (XmlPullParserException e) {
            // An unreadable body becomes an UNKNOWN_ERROR EntitlementException, which the throw
            // methods pass straight to their callers.
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR,
                    "Unable to parse server error message");
        } catch (IOException e) {
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR,
                    "Trouble reading server error message");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }

        return error;
    }

    /**
     * The caller must leave the parser on the entitlements start tag, which require enforces.
     * Entries come back in document order, and the list is empty when there are no entitlement
     * children.
     */
    private List<Entitlement> parseEntitlements(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "entitlements");
        List<Entitlement> entitlements = new ArrayList<Entitlement>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("entitlement")) {
                entitlements.add(parseEntitlement(parser));
            } else {
                skipTag(parser);
            }
        }

        return entitlements;
    }

    /**
     * The source element is stored as type. The subscriberInfo children are written directly into
     * this entitlement.
     */
    private Entitlement parseEntitlement(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        parser.require(XmlPullParser.START_TAG, null, "entitlement");
        Entitlement entitlement = new Entitlement();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("productId")) {
                entitlement.productId = readXmlTextNoFail(parser);
            } else if (name.equals("source")) {
                entitlement.type = readXmlTextNoFail(parser);
            } else if (name.equals("subscriberInfo")) {
                parseSubscriberInfo(entitlement, parser);
            } else {
                skipTag(parser);
            }
        }
        return entitlement;
    }

    /**
     * Same contract as parseEntitlements, but results collect in a LinkedList, in document order.
     */
    private List<IntegratorDetails> parseIntegrators(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        List<IntegratorDetails> integrators = new LinkedList<IntegratorDetails>();
        parser.require(XmlPullParser.START_TAG, null, "integrators");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("integratorDetails")) {
                integrators.add(parseIntegratorDetails(parser));
            } else {
                skipTag(parser);
            }
        }

        return integrators;
    }

    /**
     * The id and authToken fields stay null when their elements are absent.
     */
    private IntegratorDetails parseIntegratorDetails(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "integratorDetails");
        IntegratorDetails integrator = new IntegratorDetails();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("integratorId")) {
                integrator.id = readXmlTextNoFail(parser);
            } else if (name.equals("authToken")) {
                integrator.authToken = readXmlTextNoFail(parser);
            } else {
                skipTag(parser);
            }
        }
        return integrator;
    }

    /**
     * Fills fields of the entitlement passed in instead of returning a value. The id element goes
     * to subscriberId and the type element goes to subscriberType.
     */
    private void parseSubscriberInfo(final Entitlement entitlement, final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "subscriberInfo");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("id")) {
                entitlement.subscriberId = readXmlTextNoFail(parser);
            } else if (name.equals("type")) {
                entitlement.subscriberType = readXmlTextNoFail(parser);
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * With these defaults, a body lacking the elements yields responseCode 0. That matches no
     * case, so the UNKNOWN_ERROR fallback is thrown with an empty message.
     */
    private class ResponseError {
        public int responseCode = 0;
        public String errorCode = "";
        public String errorMessage = "";
    }
}

/*
 * Keeps a device's entitlement ticket, auth token, user name and login flag in step with a remote
 * entitlement server. Each value is cached in a field and persisted in the "EntitlementPrefs"
 * shared preferences. getTicket is the hub of the class: it loads the ticket from preferences or
 * registers the device for one, then runs any reregister, logout or authenticate work that was
 * queued earlier. Every server call gets its ticket through getTicket, sends a POST to a path
 * under the configured entitlement origin, and passes the parsed TicketResponse to
 * updateFromTicketResponse, which updates the login flag and the ticket. The queue and login flags
 * stay null until they are first read from preferences, their setters write only when the value
 * changes, and changes to authentication and to the token are announced through signals.
 */
package com.adobe.symp15.entitlement;

import android.content.Context;
import android.content.SharedPreferences.Editor;

import com.adobe.symp15.ViewerExceptionCode;
import com.adobe.symp15.auth.AuthenticationProvider;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.entitlement.exceptions.EntitlementException;
import com.adobe.symp15.entitlement.exceptions.EntitlementsRetrievalException;
import com.adobe.symp15.library.model.Marketplace;
import com.adobe.symp15.logging.LoggingService;
import com.adobe.symp15.logging.LoggingService.ClientEvent;
import com.adobe.symp15.logging.LoggingService.ClientEventErrorType;
import com.adobe.symp15.logging.LoggingService.ClientEventPayload;
import com.adobe.symp15.logging.LoggingService.ClientEventUnderlyingReason;
import com.adobe.symp15.purchasing.Receipt;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.signal.SignalFactory.SignalImpl;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.HttpUtils;
import com.adobe.symp15.utils.SharedPreferencesFactory;
import com.adobe.symp15.utils.UriUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * A single shared instance is built with constructor injection for its three helpers and field
 * injection for the rest.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    EntitlementXmlParser _xmlParser;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    DirectEntitlementService _directEntitlementService;
    @Inject
    LoggingService _loggingService;

    SharedPreferencesFactory _sharedPreferencesFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _backgroundExecutor;

    /**
     * A null value means either that no ticket has been loaded from preferences yet or that none
     * exists; getTicket treats both cases the same way.
     */
    private String _ticket = null;

    private Boolean _logoutQueued = null; // We can't infer this value - set to null to force a
                                          // read. True / False are valid values.
    private Boolean _authenticateQueued = null;
    private Boolean _reregisterQueued = null;
    /**
     * Null until seedAuthenticationValue reads the stored flag, which happens either in the
     * constructor's background task or on the first isAuthenticated call.
     */
    private Boolean _isAuthenticated = null;

    /**
     * Both signals are created in the constructor, so the getters never return null once
     * construction has finished.
     */
    private SignalImpl<Boolean> _authenticationChangedSignal = null;
    private SignalImpl<String> _tokenChangedSignal = null;

    private String _token = null;
    private String _userName = null;

    @Inject
    public EntitlementService(SignalFactory signalFactory, BackgroundExecutor backgroundExecutor,
            SharedPreferencesFactory sharedPreferencesFactory)
    {
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _signalFactory = signalFactory;
        _backgroundExecutor = backgroundExecutor;

        _authenticationChangedSignal = _signalFactory.<Boolean> createSignal();
        _tokenChangedSignal = _signalFactory.<String> createSignal();

        // Eagerly grab authentication value from prefs.
        _backgroundExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the preferences factory is used here, because the injected fields may not
                // be assigned yet when this task starts.
                seedAuthenticationValue();
            }
        });
    }

    /**
     * Fetches the ticket and then runs queued work in a fixed order: register or reregister, then
     * logout, then authenticate. The method is synchronized, and Java monitors are reentrant, so
     * the nested getTicket calls made by logout and by the receipt and entitlement methods do not
     * block on this thread.
     */
    public synchronized String getTicket()
    {
        // Read current ticket value from Prefs.
        if (_ticket == null)
        {
            // Falls back to the persisted ticket so that the device is registered only once across
            // app runs.
            _ticket = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                    .getString("entitlementTicket", null);
        }

        // If ticket is not present, get a new ticket.
        if (_ticket == null)
        {
            try
            {
                // On failure registerDevice returns null, and setTicket(null) then throws, which
                // is how an unsuccessful registration ends up in this catch block. On success
                // updateFromTicketResponse has already stored the ticket, so this setTicket call
                // finds the same value and does nothing.
                setTicket(registerDevice(null));
            }
            catch (IllegalArgumentException ex)
            {
                _ticket = null; // Registration returned no ticket.
            }
        }

        // If there is a pending reregister queued, reregister and set the current ticket to the new
        // one.
        else if (isReregisterQueued())
        {
            // This branch runs only when a ticket already exists, so the old ticket is sent along
            // with the request. If registration fails, setTicket throws IllegalArgumentException,
            // which is caught here. The old ticket is kept and the reregister stays queued.
            try
            {
                setTicket(registerDevice(_ticket));
            }
            catch (IllegalArgumentException ex)
            {
                // Registration returned no ticket; keep the current one.
            }
        }

        // If logout is queued, log out.
        if (isLogoutQueued())
        {
            if (_ticket != null)
            {
                // logout clears the queued flag before its own getTicket call, so that nested call
                // skips this branch instead of looping. If the server request fails, logout sets
                // the flag again for the next call to retry.
                logout();
            }
            else
            {
                // If we do not have a ticket, and a logout is queued,
                // set the need for logout to false.
                setLogoutQueued(false);
            }
        }

        // If re-authentication is queued, re-authenticate.
        if (isAuthenticateQueued() && !isReregisterQueued())
        {
            if (isAuthenticated())
            {
                try
                {
                    // This calls the private single-argument overload. Because the authenticate
                    // queue flag is still set, that overload uses _ticket directly and does not
                    // call getTicket again. Any exception is printed and the flag stays set, so
                    // the next getTicket call retries.
                    authenticate(getToken());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // A user who is not logged in has no token to re-send, so the queued request is
                // dropped.
                setAuthenticateQueued(false);
            }
        }

        return _ticket;
    }

    /**
     * Persists the token and announces it only when it differs from the cached value. When the
     * cache is null, every call writes and dispatches, including setToken(null); Android treats
     * putString with null as removing the key.
     */
    private void setToken(String token)
    {
        if (_token == null || !_token.equals(token))
        {
            _token = token;
            Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
            editor.putString("entitlementToken", token);
            editor.apply();
            _tokenChangedSignal.dispatch(_token);
        }
    }

    /**
     * Follows the same rule as setToken but does not dispatch a signal.
     */
    private void setUserName(String userName)
    {
        if (_userName == null || !_userName.equals(userName))
        {
            _userName = userName;
            Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
            editor.putString("entitlementLoginName", userName);
            editor.apply();
        }
    }

    /**
     * Returns null whenever the stored login flag is false, even if a token is cached; otherwise
     * it loads the token from preferences the first time.
     */
    public String getToken()
    {
        String result = null;

        if (isAuthenticated())
        {
            if (_token == null)
            {
                _token = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getString(
                        "entitlementToken", null);
            }

            result = _token;
        }

        return result;
    }

    /**
     * Follows the same rule as getToken, loading the login name from preferences the first time.
     */
    public String getUserName()
    {
        String result = null;

        if (isAuthenticated())
        {
            if (_userName == null)
            {
                _userName = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                        .getString("entitlementLoginName", null);
            }

            result = _userName;
        }

        return result;
    }

    /**
     * Registers a purchase receipt for one product. The ticket and the receipt text are passed to
     * createConnection in two separate parameter lists. A successful response can change the
     * ticket and the login flag. Parser failures are logged and reported as a client event, while
     * an IOException and any exception thrown for an error response reach the caller.
     */
    public void registerReceipt(String productId, Receipt receipt) throws EntitlementException, IOException
    {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        List<NameValuePair> pairs2 = new ArrayList<NameValuePair>();
        // getTicket can run queued logout or authenticate work before this request is built.
        pairs.add(new BasicNameValuePair("ticket", getTicket()));
        pairs2.add(new BasicNameValuePair("receipt", receipt.toString()));

        HttpURLConnection conn = null;

        try
        {
            String path = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");

            // For an AccountId of "A1" and a productId of "p", the URL ends in
            // "/accounts/A1/issues/p/receipt".
            conn = _httpUtils.createConnection(
                    path + _settingsService.getString("AccountId") + "/issues/" + productId + "/receipt", pairs,
                    pairs2, "POST");

            if (conn != null)
            {
                conn.connect();

                if (HttpUtils.isHttpSuccessful(conn.getResponseCode()))
                {
                    TicketResponse resp = _xmlParser.parseTicketResponse(conn.getInputStream());
                    updateFromTicketResponse(resp);
                }
                else
                {
                    // The error body is handed to the parser's receipt-error method, and anything
                    // that method throws goes out of this method, apart from
                    // EntitlementParserException.
                    _xmlParser.throwReceiptRegistrationError(conn.getErrorStream());
                }
            }
        }
        catch (EntitlementParserException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
            ClientEventPayload payload = new ClientEventPayload();
            payload.message = e.getMessage();
            // This second getTicket call can itself run queued work or register the device.
            payload.entitlementTicket = getTicket();
            _loggingService.createLogBuilder().setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                    .setClientEventErrorType(ClientEventErrorType.XML_PARSE)
                    .setClientEventUnderlyingReason(ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                    .setPayload(payload).send();
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Register a subscription receipt with the entitlement server.
     *
     * @param receipt Receipt to be registered.
     * @throws EntitlementException
     * @throws IOException
     */
    public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException, IOException
    {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        List<NameValuePair> pairs2 = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("ticket", getTicket()));
        pairs2.add(new BasicNameValuePair("receipt", receipt.toString()));

        HttpURLConnection conn = null;

        try
        {
            // Uses the account-level "/accounts/{AccountId}/receipt" path with no product segment.
            // Unlike registerReceipt, a parser failure here is only written to the debug log.
            String path = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            conn = _httpUtils.createConnection(path + _settingsService.getString("AccountId") + "/receipt", pairs,
                    pairs2, "POST");

            if (conn != null)
            {
                conn.connect();

                if (HttpUtils.isHttpSuccessful(conn.getResponseCode()))
                {
                    TicketResponse resp = _xmlParser.parseTicketResponse(conn.getInputStream());
                    updateFromTicketResponse(resp);
                }
                else
                {
                    _xmlParser.throwReceiptRegistrationError(conn.getErrorStream());
                }
            }
        }
        catch (EntitlementParserException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    public List<Entitlement> getEntitlements() throws EntitlementException
    {
        // An empty list adds no productId parameters to the request.
        return _getEntitlements(new ArrayList<String>());
    }

    public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException
    {
        // An empty product list returns an empty result without a server call, which is different
        // from the no-argument overload.
        return (productIds.isEmpty()) ? new ArrayList<Entitlement>() : _getEntitlements(productIds);
    }

    @Override
    public boolean isAuthenticated()
    {
        if (_isAuthenticated == null)
        {
            seedAuthenticationValue();
        }

        // The Boolean is unboxed here; seedAuthenticationValue always sets it, defaulting to
        // false, so the value is never null at this point.
        return _isAuthenticated;
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal()
    {
        return _authenticationChangedSignal;
    }

    public Signal<String> getTokenChangedChangedSignal()
    {
        return _tokenChangedSignal;
    }

    @Override
    public void logout()
    {
        // Local state is cleared before the server call, so the device reads as logged out right
        // away. Clearing the queued flag before getTicket stops that nested call from calling
        // logout again.
        if (isAuthenticated() || isLogoutQueued())
        {
            setAuthenticationValue(false);
            setToken(null);
            setUserName(null);
            setLogoutQueued(false);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("ticket", getTicket()));

            HttpURLConnection conn = null;

            try
            {
                String path = UriUtils
                        .combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/user/logout");

                // Only the ticket list is passed; the second parameter list is null.
                conn = _httpUtils.createConnection(path, params, null, "POST");

                if (conn != null)
                {
                    conn.connect();

                    if (HttpUtils.isHttpSuccessful(conn.getResponseCode()))
                    {
                        TicketResponse ticketResponse = _xmlParser.parseTicketResponse(conn.getInputStream());
                        updateFromTicketResponse(ticketResponse);
                    }
                    else
                    {
                        _xmlParser.throwTicketParseError(conn.getErrorStream());
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception puts the logout back in the queue so that a later getTicket call
                // retries it; only the three listed exception types are logged.
                setLogoutQueued(true);

                if (e instanceof IOException)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while authenticating.");
                }
                else if (e instanceof EntitlementParserException)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while parsing authentication response.");
                }
                else if (e instanceof EntitlementException)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Unsuccessful response from the entitlement server.");
                }
            }
            finally
            {
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Authenticates the token or username and password pair
     *
     * @param username the username the user is using to login
     * @param password the users password
     * @param token the token the user is trying to authenticate with
     * @return true if we are able to successfully authenticate
     * @throws EntitlementException If there is an issue with the token or username and password
     */
    @Override
    public boolean authenticate(String username, String password, String token) throws Exception
    {
        boolean result = false;

        // At least a token or a full username and password pair is required. For example, an empty
        // token with username "u" and an empty password throws at this point.
        if (Strings.isNullOrEmpty(token) && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)))
        {
            String errorMessage = "username or password and token was null or empty";
            DpsLog.e(DpsLogCategory.ENTITLEMENT, errorMessage);
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS,
                    "Empty username or password with empty token", false);
        }

        // Let's try to get the token
        if (Strings.isNullOrEmpty(token))
        {
            // Exchanges the credentials for a token. A failing HTTP status or an empty token both
            // count as invalid credentials.
            DirectEntitlementResponse directResponse = _directEntitlementService.getToken(username, password);

            if (!HttpUtils.isHttpSuccessful(directResponse.httpResponseCode) || Strings.isNullOrEmpty(directResponse.token))
            {
                String errorMessage = "Invalid username and/or password";
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, errorMessage, false);
            }

            // Store the username and token
            setUserName(username);
            setToken(directResponse.token);
            token = directResponse.token;
        }

        // The token is stored before the server accepts it. When it came from the direct service,
        // this call finds an equal value and changes nothing.
        setToken(token);
        // The boolean returned here is ignored; the result comes from the login flag, which the
        // server response has updated by this point.
        authenticate(token);

        if (isAuthenticated())
        {
            result = true;
        }

        return result;
    }

    public void queueReregisterDevice()
    {
        // Sets a flag only; the reregister happens the next time getTicket runs.
        setReregisterQueued(true);
    }

    public void queueAuthenticate()
    {
        // Sets a flag only; getTicket runs the authentication later, once a reregister is no
        // longer pending and the user is logged in.
        setAuthenticateQueued(true);
    }

    // //////////////////////////////////////////// PROTECTED ////////////////////////////////////////////

    protected synchronized void setTicket(String ticket)
    {
        // Passing the ticket that is already stored does nothing. Any other value must be
        // non-empty: setTicket(null) throws whether or not a ticket is cached.
        if (_ticket == null || !_ticket.equals(ticket))
        {
            if (!Strings.isNullOrEmpty(ticket))
            {
                _ticket = ticket;
                Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
                editor.putString("entitlementTicket", _ticket);
                editor.apply();
            }
            else
            {
                throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + ticket);
            }
        }
    }

    /**
     * Asks the server for a ticket and sends the old ticket along when one is given. It returns
     * the new ticket, or null when the connection is missing, the status is an error, the request
     * throws an IOException or the response cannot be parsed. Each failure also sends a client
     * event.
     */
    protected String registerDevice(String ticket)
    {
        String newTicket = null;
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();

        // The store defaults to "android" and is replaced only for the Amazon and Samsung
        // marketplaces.
        String store = "android";

        if (_settingsService.getMarketplace() == Marketplace.AMAZON)
        {
            store = "amazon";
        }
        else if (_settingsService.getMarketplace() == Marketplace.SAMSUNG)
        {
            store = "samsung";
        }

        pairs.add(new BasicNameValuePair("store", store));
        pairs.add(new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId()));

        String rendition = _settingsService.getSupportedRenditionsAsServerString();

        if (rendition != null)
        {
            pairs.add(new BasicNameValuePair("targetDimension", rendition));
        }
        else
        {
            // When no rendition string is configured, the device asks for all target dimensions.
            pairs.add(new BasicNameValuePair("targetDimension", "all"));
        }

        // If a ticket was passed in, it should be added to the request.
        if (!Strings.isNullOrEmpty(ticket))
        {
            pairs.add(new BasicNameValuePair("ticket", ticket));
        }

        HttpURLConnection conn = null;

        try
        {
            String path = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/ticket");
            conn = _httpUtils.createConnection(path, pairs);

            if (conn != null)
            {
                conn.connect();

                if (HttpUtils.isHttpSuccessful(conn.getResponseCode()))
                {
                    TicketResponse response = _xmlParser.parseTicketResponse(conn.getInputStream());
                    // updateFromTicketResponse also stores the ticket and the login flag from the
                    // response.
                    newTicket = updateFromTicketResponse(response);
                }
                else
                {
                    ClientEventPayload payload = new ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(conn.getResponseCode());
                    _loggingService.createLogBuilder()
                            .setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                            .setClientEventErrorType(ClientEventErrorType.REGISTER_DEVICE)
                            .setClientEventUnderlyingReason(ClientEventUnderlyingReason.REQUEST_FAILED)
                            .setPayload(payload)
                            .send();
                }
            }
        }
        catch (IOException e)
        {
            _loggingService.createLogBuilder()
                    .setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                    .setClientEventErrorType(ClientEventErrorType.REGISTER_DEVICE)
                    .setClientEventUnderlyingReason(ClientEventUnderlyingReason.REQUEST_FAILED)
                    .send();
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while registering the device.");
        }
        catch (EntitlementParserException e)
        {
            _loggingService.createLogBuilder()
                    .setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                    .setClientEventErrorType(ClientEventErrorType.REGISTER_DEVICE)
                    .setClientEventUnderlyingReason(ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE).send();
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        if (newTicket != null)
        {
            // The reregister flag is cleared only after a successful registration, so a failed
            // attempt is retried by the next getTicket call.
            setReregisterQueued(false);
        }

        return newTicket;
    }

    /**
     * A response that says the user is logged out also cancels a pending logout, because there is
     * nothing left to log out of. A null ticket in the response leaves the stored ticket unchanged
     * and is returned as null.
     */
    protected String updateFromTicketResponse(TicketResponse response)
    {
        if (!response.isLoggedIn)
        {
            setLogoutQueued(false);
        }

        setAuthenticationValue(Boolean.valueOf(response.isLoggedIn));

        if (response.ticket != null)
        {
            setTicket(response.ticket);
        }

        return response.ticket;
    }

    protected void updateFromIntegratorDetailsResponse(List<IntegratorDetails> integrators)
    {
        // Only the first integrator's token is used, and an empty token is ignored.
        if (integrators != null && integrators.size() > 0)
        {
            String authToken = integrators.get(0).authToken;

            if (!Strings.isNullOrEmpty(authToken))
            {
                setToken(authToken);
            }
        }
    }

    // //////////////////////////////////////////// PRIVATE ////////////////////////////////////////////

    private void seedAuthenticationValue()
    {
        // A missing key reads as false, meaning not logged in.
        _isAuthenticated = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                .getBoolean("entitlementLoggedIn", false);
    }

    private void setAuthenticationValue(boolean value)
    {
        // Calling isAuthenticated seeds the cached flag first, so the comparison never unboxes
        // null. Storage is written and the signal dispatched only on an actual change.
        if (value != isAuthenticated())
        {
            _isAuthenticated = value;
            Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
            editor.putBoolean("entitlementLoggedIn", _isAuthenticated);
            editor.apply();
            _authenticationChangedSignal.dispatch(_isAuthenticated);
        }
    }

    /**
     * Each queue flag follows the same pattern: it is read from preferences once, defaults to
     * false and is cached after that.
     */
    private boolean isLogoutQueued()
    {
        if (_logoutQueued == null)
        {
            _logoutQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                    .getBoolean("entitlementLogoutQueued", false);
        }

        return _logoutQueued.booleanValue();
    }

    private void setLogoutQueued(boolean value)
    {
        // Each setter writes to preferences only when the value changes.
        if (value != isLogoutQueued())
        {
            _logoutQueued = value;
            Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
            editor.putBoolean("entitlementLogoutQueued", _logoutQueued);
            editor.apply();
        }
    }

    private boolean isAuthenticateQueued()
    {
        if (_authenticateQueued == null)
        {
            _authenticateQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                    .getBoolean("entitlementAuthenticateQueued", false);
        }

        return _authenticateQueued.booleanValue();
    }

    private void setAuthenticateQueued(boolean value)
    {
        // Uses the same change-only persistence as the logout flag.
        if (value != isAuthenticateQueued())
        {
            _authenticateQueued = value;
            Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
            editor.putBoolean("entitlementAuthenticateQueued", _authenticateQueued);
            editor.apply();
        }
    }

    private boolean isReregisterQueued()
    {
        if (_reregisterQueued == null)
        {
            _reregisterQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE)
                    .getBoolean("entitlementReregisterQueued", false);
        }

        return _reregisterQueued.booleanValue();
    }

    private void setReregisterQueued(boolean value)
    {
        // Uses the same change-only persistence as the logout flag.
        if (value != isReregisterQueued())
        {
            _reregisterQueued = value;
            Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
            editor.putBoolean("entitlementReregisterQueued", _reregisterQueued);
            editor.apply();
        }
    }

    /**
     * Fetches entitlements for the given product IDs, or for none when the list is empty. The
     * response also updates the ticket, the login flag and possibly the token. It returns null if
     * no connection is created. IOException and parser failures are wrapped in
     * EntitlementsRetrievalException.
     */
    private List<Entitlement> _getEntitlements(List<String> productIds) throws EntitlementException
    {
        List<Entitlement> result = null;

        HttpURLConnection conn = null;

        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        List<NameValuePair> pairs2 = new ArrayList<NameValuePair>();

        pairs.add(new BasicNameValuePair("ticket", getTicket()));

        for (String productId : productIds)
        {
            pairs2.add(new BasicNameValuePair("productId", productId));
        }

        try
        {
            List<Header> headers = new LinkedList<Header>();

            // A fixed API version header is added only to this request.
            headers.add(new BasicHeader("x-api-version", "201402"));

            String path = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
            conn = _httpUtils.createConnection(path + _settingsService.getString("AccountId"), pairs, pairs2, headers,
                    "POST");

            if (conn != null)
            {
                conn.connect();

                if (HttpUtils.isHttpSuccessful(conn.getResponseCode()))
                {
                    EntitlementsResponse response = _xmlParser.parseEntitlementsResponse(conn.getInputStream());
                    updateFromTicketResponse(response.ticketResponse);
                    // The integrator details can carry a new auth token, which setToken stores and
                    // announces.
                    updateFromIntegratorDetailsResponse(response.integrators);
                    result = response.entitlements;
                    DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", result);
                }
                else
                {
                    _xmlParser.throwEntitlementsRetrievalError(conn.getErrorStream());
                }
            }
        }
        catch (IOException e)
        {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR,
                    "IOException while trying to connect to communicate with entitlement server.", e);
        }
        catch (EntitlementParserException e)
        {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR,
                    "unable to parse entitlements response.", e);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Posts the token to the integrator ticket endpoint and returns the login flag afterwards. An
     * empty token is logged and returns false without clearing the queued flag. Failures while
     * creating the connection or connecting are wrapped in EntitlementException.
     */
    private boolean authenticate(String authToken) throws Exception
    {
        boolean result = false;

        if (Strings.isNullOrEmpty(authToken))
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
        }
        else
        {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            List<NameValuePair> pairs2 = new ArrayList<NameValuePair>();

            // If there's an outstanding authenticate() from a reregister,
            // we need to use _ticket.
            if (isAuthenticateQueued())
            {
                // While the authenticate flag is set, this method can be running inside getTicket,
                // and a nested getTicket would see the same flag and call back into this method
                // without end. Reading _ticket directly avoids that loop.
                pairs.add(new BasicNameValuePair("ticket", _ticket));
            }
            else
            {
                pairs.add(new BasicNameValuePair("ticket", getTicket()));
            }

            pairs2.add(new BasicNameValuePair("authToken", authToken));
            pairs2.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            pairs2.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));

            HttpURLConnection conn = null;

            try
            {
                String path = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"),
                        "/integrators/");
                // For IntegratorId "I" and AccountId "A", the path ends in
                // "/integrators/I/accounts/A/tickets".
                conn = _httpUtils.createConnection(path + _settingsService.getString("IntegratorId") + "/accounts/"
                        + _settingsService.getString("AccountId") + "/tickets", pairs, pairs2, "POST");
            }
            catch (Exception e)
            {
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
            }

            try
            {
                if (conn != null)
                {
                    try
                    {
                        conn.connect();
                    }
                    catch (Exception e)
                    {
                        throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                    }

                    // getResponseCode sits outside the connect wrapper, so an IOException from it
                    // reaches the caller without being wrapped.
                    if (HttpUtils.isHttpSuccessful(conn.getResponseCode()))
                    {
                        TicketResponse resp = _xmlParser.parseTicketResponse(conn.getInputStream());
                        updateFromTicketResponse(resp);
                    }
                    else
                    {
                        _xmlParser.throwTicketParseError(conn.getErrorStream());
                    }
                }
            }
            finally
            {
                if (conn != null)
                {
                    conn.disconnect();
                }
            }

            // We've completed the authentication. We can stop queueing the authentication request.
            if (isAuthenticateQueued())
            {
                // This point is reached only when no exception was thrown, so a failed attempt
                // leaves the flag set and the request queued.
                setAuthenticateQueued(false);
            }

            result = isAuthenticated();
        }

        return result;
    }
}

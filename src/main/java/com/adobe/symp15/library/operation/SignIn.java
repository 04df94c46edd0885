package com.adobe.symp15.library.operation;

import com.adobe.symp15.ViewerExceptionCode;
import com.adobe.symp15.auth.AuthenticationProvider;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.entitlement.Entitlement;
import com.adobe.symp15.entitlement.EntitlementService;
import com.adobe.symp15.entitlement.exceptions.EntitlementException;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.utils.NetworkUtils;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * Operation that signs the user in to the library with a user name and password, or a token, and,
 * unless the app runs as a content viewer, re-syncs folio entitlements with what the service now
 * reports for the signed-in user.
 */
public class SignIn extends Operation<Void>
{
    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    SettingsService _settingsService;

    private final String _username;
    private final String _password;
    private final String _token;

    protected SignIn(final String username, final String password, final String token)
    {
        // The flag's meaning lies in Operation.
        super(true);
        _username = username;
        _password = password;
        _token = token;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // Registers the library model as the owner of this operation.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable
    {
        // A rejected sign-in is final for these credentials, so the exception is not temporary.
        if (!_authenticationProvider.authenticate(_username, _password, _token))
        {
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Authentication was rejected", false);
        }

        // The content viewer keeps its entitlements as they are. Offline, the sign-in still
        // succeeds but folios keep their current entitlements until a later refresh.
        if (!_settingsService.isAdobeContentViewer() && _networkUtils.isOnline())
        {
            refreshEntitlements();
        }
    }

    /**
     * Applies the entitlements of the signed-in user to the folios with a product id; folios the
     * service no longer lists lose their entitlement. A failed fetch leaves every folio as it was.
     */
    private void refreshEntitlements()
    {
        // Every folio with a product id starts as an orphan. An entitlement claims the folios of
        // its product id, and those still left at the end lose their entitlement. Folios without a
        // product id are never touched.
        Multimap<String, Folio> orphans = HashMultimap.create();
        for (Folio folio : _libraryModel.getFolios().values())
        {
            if (!Strings.isNullOrEmpty(folio.getProductId()))
            {
                orphans.put(folio.getProductId(), folio);
            }
        }

        List<Entitlement> entitlements;
        try
        {
            entitlements = _entitlementService.getEntitlements();
        }
        catch (EntitlementException e)
        {
            DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements after sign in.");
            return;
        }
        // A null list is handled like a failed fetch and changes nothing. An empty list instead
        // strips every folio of its entitlement.
        if (entitlements == null)
        {
            return;
        }

        boolean persist = false;
        for (Entitlement entry : entitlements)
        {
            // An entitlement for a product no folio has gives an empty collection.
            Collection<Folio> folios = orphans.get(entry.productId);
            for (Folio folio : folios)
            {
                FolioDescriptor delta = new FolioDescriptor();
                delta.id = folio.getId();
                delta.entitlementType = Strings.nullToEmpty(entry.type);
                delta.subscriberId = Strings.nullToEmpty(entry.subscriberId);
                delta.subscriberType = Strings.nullToEmpty(entry.subscriberType);
                // updateWith goes first so it always runs. With persist first, the || would skip
                // every update after the first change.
                persist = folio.updateWith(_key, delta) || persist;
            }
            // A later entitlement with the same product id then finds nothing, so the first one
            // wins. The claimed folios are also not cleared below.
            orphans.removeAll(entry.productId);
        }

        for (Folio folio : orphans.values())
        {
            FolioDescriptor delta = new FolioDescriptor();
            delta.id = folio.getId();
            // Only the entitlement type is cleared; the subscriber fields stay null in the delta.
            delta.entitlementType = "";
            persist = folio.updateWith(_key, delta) || persist;
        }

        // Written once, and only if some folio changed.
        if (persist)
        {
            _libraryModel.persist();
        }
    }
}

/*
 * Signs the user out of the library and brings each folio's stored entitlement into line with the
 * signed-out state. After logout, one branch cancels every download and removes each folio that is
 * not installed. The other branch groups folios with a product id into a multimap and cancels the
 * downloads of paid, entitled folios. When online, it fetches entitlements, applies each one to
 * the matching folios and clears whatever folios are left. When offline, or when the fetch throws
 * EntitlementException, only folios typed "integrator" lose their entitlement. The library is
 * persisted whenever an updateWith call reports a change.
 */
package com.adobe.symp15.library.operation;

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
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.utils.NetworkUtils;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignOut extends Operation<Void>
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
    PersistenceManager _persistenceManager;

    @Inject
    SettingsService _settingsService;

    protected SignOut()
    {
        super(true);
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // This runs after injection, since it needs the injected _libraryModel.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        // Only the catch and offline paths set this flag; the successful online path persists on
        // its own.
        boolean needPersist = false;

        // Logout happens before getEntitlements, so entitlements are requested only after the
        // session ends.
        _authenticationProvider.logout();

        if (_settingsService.isAdobeContentViewer()) {
            doWorkForAdobeContentViewer();
        } else {
            // Save a map of the product ids that we knew about before the update.
            Multimap<String, Folio> orphans = HashMultimap.create();
            for (Folio folio : _libraryModel.getFolios().values()) {
                // Folios with a null or empty product id never enter orphans, so they are neither
                // updated nor cleared below. Two folios sharing product id "p1" are both stored
                // under the key "p1".
                if (!Strings.isNullOrEmpty(folio.getProductId())) {
                    orphans.put(folio.getProductId(), folio);

                    // If an entitled, non-free folio is downloading then cancel
                    // its download operation.
                    if (!folio.isFree() && folio.isDownloading() && folio.getEntitlementType() != null) {
                        Operation op = folio.getCurrentStateChangingOperation();
                        if (op != null && op instanceof BaseFolioDownload) {
                            op.cancel();
                        }
                    }
                }
            }

            boolean persistOnFinish = false;
            if (_networkUtils.isOnline()) {
                try {
                    // Find all the entitlements associated with the requesting device.
                    List<Entitlement> entitlements = _entitlementService.getEntitlements();

                    if (entitlements != null) {
                        for (Entitlement entry : entitlements) {
                            // Find matching folios and update their entitlements.
                            Collection<Folio> folios = orphans.get(entry.productId);

                            // If there were no folios with the matching product id, move to the next entitlement.
                            if (folios.isEmpty()) {
                                DpsLog.e(DpsLogCategory.AUTHENTICATION,
                                        "A pending update for folio with product id %s" +
                                                "could not complete because the folio could not be found.",
                                        entry.productId);
                                continue;
                            }

                            for (Folio folio : folios) {
                                FolioDescriptor delta = new FolioDescriptor();
                                delta.id = folio.getId();
                                // nullToEmpty stores null entitlement fields as empty strings, so
                                // the descriptor never carries null for them.
                                delta.entitlementType = Strings.nullToEmpty(entry.type);
                                delta.subscriberId = Strings.nullToEmpty(entry.subscriberId);
                                delta.subscriberType = Strings.nullToEmpty(entry.subscriberType);

                                // Once the flag turns true, it stays true. For example, if the
                                // first folio changes, the flag becomes true; if a later folio
                                // does not change, the flag is still true.
                                if (folio.updateWith(_key, delta) || persistOnFinish) {
                                    persistOnFinish = true;
                                }
                            }

                            // Remove the updated folios from the orphans.
                            orphans.removeAll(entry.productId);
                        }

                        // Clear the entitlements of the remaining folios.
                        for (Folio folio : orphans.values()) {
                            // Folios still in orphans matched no returned entitlement. An empty
                            // entitlementType clears them; the subscriber fields are not set on
                            // this delta.
                            FolioDescriptor delta = new FolioDescriptor();
                            delta.id = folio.getId();
                            delta.entitlementType = "";
                            if (folio.updateWith(_key, delta) || persistOnFinish) {
                                persistOnFinish = true;
                            }
                        }

                        if (persistOnFinish) {
                            // needPersist stays false on this path, so the check at the end of the
                            // method does not persist a second time.
                            _libraryModel.persist();
                        }
                    }
                } catch (EntitlementException e) {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, e,
                            "exception while trying to get entitlements.");

                    needPersist = clearIntegratorEntitlements(orphans.values());

                    // This carries over any changes already recorded in persistOnFinish before the
                    // failure, so those changes are persisted at the end as well.
                    if (needPersist || persistOnFinish) {
                        needPersist = true;
                    }
                }
            } else {
                // We're offline, so we need to clear the entitlements for integrator folios.
                needPersist = clearIntegratorEntitlements(orphans.values());
            }
        }

        if (needPersist) {
            _libraryModel.persist();
        }
    }

    private void doWorkForAdobeContentViewer() throws Throwable
    {
        List<Folio> toBeDeletedFolios = new ArrayList<>();
        // If the folio is not installed then save it in list of folios
        // which will be deleted from library.

        for (Folio folio : _libraryModel.getFolios().values()) {
            Operation op = folio.getCurrentStateChangingOperation();
            // Unlike the other branch, every download is cancelled here, whether the folio is free
            // or entitled. A null operation fails the instanceof check.
            if (op instanceof BaseFolioDownload) {
                op.cancel();
            }

            if (!folio.isInstalled()) {
                toBeDeletedFolios.add(folio);
            }
        }

        // If the list is not empty, delete all the folios and then persist.
        if (toBeDeletedFolios.size() > 0) {
            // The model is persisted without the removed folios before each removed folio's own
            // stored data is deleted.
            _libraryModel.removeFolios(_key, toBeDeletedFolios);
            _libraryModel.persist();

            for (Folio toBeDeletedFolio : toBeDeletedFolios) {
                toBeDeletedFolio.unpersist();
            }
        }
    }

    /**
     * Clear the entitlements for integrator folios.
     *
     * @return  Whether the entitlements were changed or not.
     */
    private boolean clearIntegratorEntitlements(Collection<Folio> folios) {
        boolean entitlementsChanged = false;

        for (Folio folio : folios) {
            // Calling equals on the literal also handles a null entitlement type, which simply
            // fails the match.
            if ("integrator".equals(folio.getEntitlementType())) {
                FolioDescriptor delta = new FolioDescriptor();
                delta.id = folio.getId();
                delta.entitlementType = "";

                // updateWith is evaluated before the flag. Short-circuiting therefore never skips
                // a later integrator folio once an earlier one has changed.
                entitlementsChanged = folio.updateWith(_key, delta) || entitlementsChanged;
            }
        }

        return entitlementsChanged;
    }
}

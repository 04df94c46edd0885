/*
 * Refreshes one folio, named by a store product id, from the distribution server and merges it
 * into the library model. doWork loads any stored Folio with that product id, fetches the server
 * descriptor and validates the response, showing an alert for some failures. When a usable
 * descriptor exists, it folds store receipts, subscriptions, entitlements and store price into it.
 * It then replaces, updates or creates the Folio in the LibraryModel and persists the library when
 * something changed, leaving the result in _existingFolio for getFolio.
 */
package com.adobe.symp15.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.adobe.symp15.LibraryActivity;
import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.ViewerException;
import com.adobe.symp15.ViewerExceptionCode;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.distribution.DistributionService;
import com.adobe.symp15.entitlement.Entitlement;
import com.adobe.symp15.entitlement.EntitlementService;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.library.operation.exceptions.DistributionException;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.FolioFactory;
import com.adobe.symp15.model.Subscription;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.persistence.PersistenceManager;
import com.adobe.symp15.purchasing.Product;
import com.adobe.symp15.purchasing.PurchasingServiceFactory;
import com.adobe.symp15.purchasing.Receipt;
import com.adobe.symp15.utils.HttpUtils;
import com.adobe.symp15.utils.RenditionUtils;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class GetFolioInfo extends Operation<Void> {

    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    RenditionUtils _renditionUtils;
    @Inject
    DistributionService _distributionService;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    SettingsService _settingsService;

    private LibraryModel _libraryModel;
    /**
     * Holds the stored folio before the refresh and the replacing or updated one afterwards; it is
     * null until doWork finds or creates one.
     */
    protected Folio _existingFolio = null;
    private final String _productId;
    
    /**
     * productId drives the database lookup, the server request, receipt matching and the store
     * product query; the operation is marked cancelable.
     */
    public GetFolioInfo(LibraryModel model, String productId){
        super(true);
        _libraryModel = model;
        _isCancelable = true;
        _productId = productId;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // The library model passed to the constructor becomes the owner once construction and
        // injection are finished.
        setOwner(_libraryModel);
    }

    // Getter
    public Folio getFolio(){
        return _existingFolio;
    }

    @Override
    public void doWork() throws Throwable {

        // The database is queried only when no folio was set beforehand. If several rows share the
        // product id, the first is used. A SQL failure is only logged, and the refresh then goes
        // on as for a new folio.
        if(_existingFolio == null){

            // Try to find it in the db first
            try {
                List<Folio> folios = Folio.getDao().queryForEq("productId", _productId);
                if(folios != null && folios.size() > 0){
                    _existingFolio = folios.get(0);
                } else {
                    _existingFolio = null;
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
            }
        }
        DistributionService.GetFoliosResponse response = null;

        // Fetch the latest info regarding this folio from the server
        response = _distributionService.getFolio(_productId);

        //check response
        try{
            checkResponse(response);
        }catch(DistributionException e){
            // handleException only logs and may show a dialog; the exception is rethrown, so the
            // operation still fails.
            handleException(e, response);
            throw e;
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        // Get the response
        FolioDescriptor descriptor = null;
        boolean isLibraryDirty = false;
        // Descriptors are read only for a successful HTTP code with a non-null list. Otherwise
        // descriptor stays null and the folio block is skipped.
        if(response != null && response.descriptors != null && HttpUtils.isHttpSuccessful(response.responseCode)) {

            if(response.descriptors.size() > 0){
                // Only the first descriptor that matches the renditions is used.
                descriptor = _renditionUtils.filterFolioByRenditions(response.descriptors).get(0);
            }

            //the requested folio is not found in the content bundle, delete the local copy and stop.
            if(descriptor == null && (_existingFolio != null)){
                _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                _existingFolio.unpersist();
                return;
            }
        }

        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
        checkForInterruption();

        if(descriptor != null && !Strings.isNullOrEmpty(descriptor.productId)){

            // A folio stored as paid that the server now lists as free gets its descriptor price
            // cleared to an empty string.
            if(_existingFolio != null && (!_existingFolio.isFree() && descriptor.isFree))
                descriptor.price = "";

            // get all subscriptions we currently have locally
            Map<Subscription.SubscriptionHashKey, Subscription> subscriptions = _libraryModel.getSubscriptions().clone();

            // Check receipts if present
            List<Receipt> receipts = null;
            try {
                if(_purchasingServiceFactory.getPurchasingService() != null){
                    receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
                }
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
                receipts = null;
            }
            // The whole receipt pass is skipped when there is no purchasing service or the call
            // was interrupted, so local subscriptions are then kept.
            if(receipts != null){
                // For each receipt, register it and add/update the entitlement.
                for (Receipt receipt : receipts) {
                    if (receipt.type == Product.Type.SINGLE) {
                        if(receipt.productId.equals(descriptor.productId)){
                            String entType = null;
                            if(_existingFolio != null) {
                                entType = _existingFolio.getEntitlementType();
                            }
                            // A single-issue receipt is registered only when there is no stored
                            // folio, or the stored folio has no entitlement type or is marked
                            // UNSYNCED.
                            if(Strings.isNullOrEmpty(entType) || entType.equals("UNSYNCED")){
                                //Folio is not entitled, but we are processing a receipt.
                                try {
                                    _entitlementService.registerReceipt(descriptor.id, receipt);
                                    descriptor.entitlementType = "receipt";
                                } catch (Exception e) {
                                    // Rejections for an invalid purchase, publication
                                    // configuration or a missing item leave entitlementType
                                    // unchanged. Any other failure marks it UNSYNCED, the value
                                    // that the check above treats as not entitled.
                                    if (e instanceof ViewerException
                                        && (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
                                        || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION
                                        || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", descriptor.productId);
                                    } else {
                                        descriptor.entitlementType = "UNSYNCED";
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", descriptor.productId);
                                    }
                                }
                            }
                        }

                    } else if (receipt.type == Product.Type.SUBSCRIPTION) {
                        Subscription subscription = _folioFactory.createSubscription(receipt);
                        // if it is a new subscription add to the subscriptions list.
                        if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
                            try {
                                _entitlementService.registerSubscriptionReceipt(receipt);
                                _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                                isLibraryDirty = true;
                            } catch (Exception e) {
                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
                            }
                        } else {
                            // Update to make sure any changes are captured and stored.
                            boolean updateResult = _libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, receipt);
                            isLibraryDirty = isLibraryDirty || updateResult;
                        }

                        //drop processed keys so only stale subscriptions remain
                        subscriptions.remove(subscription.getHashKey());
                    }
                }
                // Example: local subscriptions A and B with receipts for A and C. C is registered
                // and added and A is updated. B is left in the clone, so it is removed from the
                // model and unpersisted.
                if (subscriptions.size() > 0) {
                    //remove old subscriptions
                    ArrayList<Subscription> subscriptionsToRemove = new ArrayList<Subscription>(subscriptions.values());
                    _libraryModel.removeSubscriptions(_key, subscriptionsToRemove);
                    for(Subscription subscription : subscriptionsToRemove) {
                        subscription.unpersist();
                    }
                }

                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
                checkForInterruption();
            }

            List<Entitlement> entitlements;

            // Ask the entitlement service for this folio's entitlement.
            entitlements = _entitlementService.getEntitlements(Arrays.asList(descriptor.productId));

            // Update the entitlement data.
            if(entitlements != null){
                Entitlement entitlement = entitlements.size() > 0 ? entitlements.get(0) : null;
                if (entitlement != null) {
                    descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                    descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                }
                else {
                    descriptor.entitlementType = "";
                }
            }

            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
            checkForInterruption();

            // Get product information from store.
            List<Product> productInfo = getProductInfo(_productId);
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
            checkForInterruption();

            // A null list (no purchasing service, or an interrupted call) leaves price and
            // description as they are. More than one product is only logged. Exactly one product
            // sets both fields, and none clears only the price.
            if(productInfo != null){
                if(productInfo.size() > 1){
                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
                }
                else{
                    if(productInfo.size() == 1){
                        Product product = productInfo.get(0);
                        updatePrice(descriptor, product.price);
                        updateStoreDescription(descriptor, product.description);
                    } else {
                        updatePrice(descriptor, null);
                    }
                }
            }

            // The library is persisted whenever the folio info was refreshed.
            isLibraryDirty = true;
        }

        // Check if this folio is currently in the map
        if(descriptor == null){
            // Reached when the response gave no descriptor and there was no stored folio to
            // remove.
            throw new IllegalArgumentException("No folio found with the provided productId");
        } else if(_existingFolio != null){
            // Same product id but a different folio id: the stored folio is replaced by a new one
            // built from the descriptor. If the stored folio is installed or downloading, it is
            // kept unchanged and the descriptor is dropped.
            boolean idMatch = _existingFolio.getId().equals(descriptor.id);
            if(!idMatch){
                if(!(_existingFolio.isInstalled() || _existingFolio.isDownloading())){
                    // Remove old version
                    _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                    _existingFolio.unpersist();
                    // Add new folio
                    Folio folio = _folioFactory.createFolio(descriptor);

                    _libraryModel.addFolios(_key, Lists.newArrayList(folio));
                    _existingFolio = folio;
                }
                // If the current folio is either downloading or installed, we won't update.

            } else {
                // Nothing has changed, but we want to update.
                _existingFolio.updateWith(_key, descriptor);
            }
        } else{
            Folio folio = _folioFactory.createFolio(descriptor);
            // The new folio gets setShouldPersist false before it is added to the model.
            folio.setShouldPersist(_key, false);
            _libraryModel.addFolios(_key, Lists.newArrayList(folio));
            _existingFolio = folio;
        }
        // isLibraryDirty is set by a subscription change or by the folio block. When the
        // descriptor's productId is empty neither happens, so the library is not persisted here
        // even if the folio was replaced.
        if(isLibraryDirty) _libraryModel.persist();
    }

    /**
     * Returns null when there is no purchasing service or the store call is interrupted; the
     * interruption is logged, not rethrown.
     */
    private List<Product> getProductInfo(String productId){
        List<Product> productList = null;
        try {
            if(_purchasingServiceFactory.getPurchasingService() != null){
                productList = _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId));
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        return productList;
    }

    /**
     * Checks run in order. The ticketIsExpired flag wins even over a failing code, so a 500 with
     * that flag gives INVALID_TICKET. Next, a null response, or a successful code with no
     * descriptor list, is UNKNOWN_ERROR. Last, any other unsuccessful code except 304 is
     * BAD_RESPONSE carrying that code.
     */
    private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {
        if (response != null && response.ticketIsExpired) {
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
        }
        if (response == null || HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null) {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
        }
        if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != 304) {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }

    /**
     * The alert appears only when the library has no folios or the error is INVALID_TICKET, and
     * only when the current activity is a LibraryActivity that allows native alerts.
     */
    private void handleException(final DistributionException e, DistributionService.GetFoliosResponse response){
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);

        // If the library is empty this error could indicate the user has not entered valid credentials
        // Or the user shouldn't be currently allowed to view any of the folios
        // In which case display an alert dialog
        // Or if this error indicates that the ticket we have is no longer valid
        // we should also show a dialog
        if(_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET){
            final Activity currentActivity = MainApplication.getCurrentActivity();
            if(currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
                // Android dialogs must be built on the UI thread, so the work is posted there; e
                // and currentActivity are final so that the Runnable can capture them.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = e.getUserFacingErrorMessage();

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivity);
                        dialogBuilder.setMessage(errorMessage);
                        dialogBuilder.setNegativeButton(R.string.ok_button, null);

                        AlertDialog dialog = dialogBuilder.create();
                        dialog.show();
                    }
                });
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Updates the current price of the given folio
     * @param folio The folio to have its price updated
     * @param price The price of the folio as determined by store api
     */
    private void updatePrice(FolioDescriptor folio, String price){
        // Null and empty both become an empty string, so the price is never null after this call:
        // null gives "" and "0.99" is kept.
        if (Strings.isNullOrEmpty(price)) {
            folio.price = "";
        }
        else {
            folio.price = price;
        }
    }

/**
 * Updates the current storeDescripton of the given folio
 * @param folio The folio to have its store description updated
 * @param storeDescription The store description from the store api
 */
    private void updateStoreDescription(FolioDescriptor folio, String storeDescription){
        // Same rule as updatePrice: a null description is stored as an empty string.
        if(Strings.isNullOrEmpty(storeDescription)){
            folio.storeDescription = "";
        }
        else{
            folio.storeDescription = storeDescription;
        }
    }
}

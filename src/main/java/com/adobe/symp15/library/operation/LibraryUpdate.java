/*
 * Refreshes a library model of folios and subscriptions from a distribution server, a purchasing
 * store and an entitlement service, then persists the model if anything changed. doWork runs the
 * numbered steps in order: fetch the folio list or fall back to the local folios, reconcile it
 * into the model, match store receipts, apply entitlements, fetch store prices, apply the
 * collected descriptors, and persist. Two per-run fields carry state between steps.
 * _pendingRemovals starts as a clone of the model's folios and shrinks as server descriptors match
 * them. _pendingFolioUpdates gathers descriptors by product ID, which later steps enrich before
 * they are applied; both fields are set to null at the end of doWork.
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
import com.adobe.symp15.entitlement.exceptions.EntitlementException;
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
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * An Operation<Void>, so doWork returns nothing and all of its results land in the LibraryModel
 * passed to the constructor.
 */
public class LibraryUpdate extends Operation< Void >
{
  /**
   * These injected fields are assigned by LibraryUpdate$$InjectAdapter.injectMembers, which also
   * runs the Operation supertype injection, so none of them is set while the constructor runs.
   */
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
  
  /**
   * The model every step reads and changes; mutators on it are always passed the inherited _key.
   */
  private LibraryModel _libraryModel;
  //copy of the latest _libraryModel.getFolios()
  Map< String, Folio > _pendingRemovals = null;
  //<productId, folioDescriptor>
  Multimap< String, FolioDescriptor > _pendingFolioUpdates = null;
  
  /**
   * The model is only stored here and is registered as owner in postConstruct, once injection is
   * done.
   */
  public LibraryUpdate( LibraryModel libraryModel )
  {
    super( true );
    _libraryModel = libraryModel;
    _isCancelable = true;
  }

  @Override
  public void postConstruct()
  {
    super.postConstruct();
    // Registers the library model as this operation's owner after the superclass finishes its own
    // post-construction.
    setOwner( _libraryModel );
  }

  @Override
  public void doWork() throws Throwable
  {
    // Each step ORs or sets this flag, so persist in step 6 runs once at most, however many steps
    // changed the model.
    boolean shouldPersistLibrary = false;
    // A distribution failure is held here rather than thrown at once, so the update still goes on
    // with local data and is rethrown only at the very end.
    DistributionException distributionException = null;

    // Cloned so that removing matched entries never changes the model's own folio map.
    _pendingRemovals = _libraryModel.getFolios().clone();
    _pendingFolioUpdates = HashMultimap. create();
    
    /***************************************************************************
     * 1. Ask distribution for all folios, hand the list to the model
     **************************************************************************/
    DistributionService.GetFoliosResponse getFoliosResponse = null;

    // In content-viewer mode without authentication no request is made, and getFoliosResponse
    // stays null, so the else branch at 216 treats every local folio as current.
    if( _settingsService.isAdobeContentViewer() && !_distributionService.isAuthenticated() )
    {
      //do nothing.
    }
    else
    {
      // Passes the last server-modified date, which lets the server answer 304 when nothing
      // changed, plus the renditions this device supports.
      getFoliosResponse = _distributionService.getFolios( _libraryModel.getServerLastModifiedDate(), _settingsService.getSupportedRenditionsAsServerString() );
  
      try
      {
        checkResponse( getFoliosResponse );
      }
      catch( DistributionException e )
      {
        distributionException = e;
        // handleException only logs and maybe shows a dialog; the exception itself is kept in
        // distributionException.
        handleException( distributionException, getFoliosResponse );
      }
    }
    
    DpsLog.d( DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()" );
    checkForInterruption();
    
    // Only a successful response that has descriptors reconciles the folio list. A 304, an error,
    // or a skipped request all fall through to the else branch.
    if( getFoliosResponse != null && getFoliosResponse.descriptors != null && HttpUtils.isHttpSuccessful( getFoliosResponse.responseCode ) )
    {
      shouldPersistLibrary = processLatestFolioList( getFoliosResponse );
    }
    else
    {
      if( getFoliosResponse != null && getFoliosResponse.responseCode == 304 )
      {
        // A 304 means the server list is unchanged, so no full reconcile runs; only folios already
        // flagged as gone (not viewable, server version -1) are dropped.
        shouldPersistLibrary = removeUnavailableFolios();
      }

      /*
       * In this case our folios hashmap is up to date. We are enumerating
       * through the folios and marking everything for purchase updates
      */
      for( Folio folio : _libraryModel.getFolios().values() )
      {
        if( !Strings.isNullOrEmpty( folio.getProductId() ) )
        {
          // This descriptor carries only the id. The receipt, entitlement and price steps fill in
          // the rest before applyDescriptorForFolio copies it onto the folio.
          FolioDescriptor descriptor = new FolioDescriptor();
          descriptor.id = folio.getId();
          _pendingFolioUpdates.put( folio.getProductId(), descriptor );
        }
        checkForInterruption();
      }
    }
    
    DpsLog.d( DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()" );
    checkForInterruption();

    /***************************************************************************
     * 2 Update receipts. This will also add subscriptions to the model that
     *   we don't already know about.
     **************************************************************************/
    if( !_settingsService.isAdobeContentViewer() )
    {
      // Receipts, subscriptions, entitlements and store prices are all skipped in content-viewer
      // mode, so there the id-only descriptors go straight to step 5.
      shouldPersistLibrary |= updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions();

      DpsLog.d( DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()" );
      checkForInterruption();

      /***************************************************************************
       * 3. Ask entitlements check
       **************************************************************************/
      if( _pendingFolioUpdates.size() > 0 )
      {
        // This runs only when some descriptor is queued; otherwise there is nothing to attach
        // entitlement data to.
        updatePendingFolioDescriptorsWithEntitlements();

        DpsLog.d( DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()" );
        checkForInterruption();

        /***************************************************************************
         * 4. (Maybe) ask in-app purchasing for pricing
         **************************************************************************/
        List< Product > products = getProducts();

        DpsLog.d( DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()" );
        checkForInterruption();

        // If products is null (no purchasing service, or interrupted), no descriptor is removed
        // here and all of them are applied in step 5 without price data.
        if( products != null )
        {
          /*
           * Apply the data we got back from store to all of the folios in the
           * multi map.
           */
          for( Product product : products ){
            String productId = product.id;
            // Multimap.get returns a live view, so removeAll comes after the loop rather than
            // during it. Example: pending {A:[d1,d2], B:[d3]} with products [A] prices and applies
            // d1 and d2, then removes A, leaving only d3.
            for( FolioDescriptor folioDescriptor : _pendingFolioUpdates.get( productId ) )
            {
              updatePrice( folioDescriptor, product.price, product.priceAmountMicros, product.priceCurrencyCode );
              updateStoreDescription( folioDescriptor, product.description );
              applyDescriptorForFolio( folioDescriptor );
            }
            _pendingFolioUpdates.removeAll( productId);
          }

          /*
           * In the case where products is missing some productIds, we still
           * need to apply the folio descriptors in _pendingFolioUpdates to our
           * folios. _pendingFolioUpdates now only contains folios that were
           * missing from our products list
           */

          Iterator< FolioDescriptor > iter = _pendingFolioUpdates.values().iterator();
          while( iter.hasNext() )
          {
            FolioDescriptor folioDescriptor = iter.next();
            // Product IDs the store did not return get empty price fields, so a stale price is not
            // left on the folio.
            updatePrice( folioDescriptor, null, null, null );
            applyDescriptorForFolio( folioDescriptor );
            iter.remove();
          }
        }

        // Set even if products was null, because the descriptors still go to the model in step 5.
        shouldPersistLibrary = true;
      }
    }
    /***************************************************************************
     * 5. apply latest information to the model
     **************************************************************************/
    if( _pendingFolioUpdates.size() > 0 )
    {
      // When products were fetched, the map is already empty by this point. Otherwise each
      // descriptor whose folio exists is applied and removed, and one whose folio is missing is
      // only logged and stays in the map.
      Iterator< FolioDescriptor > iter = _pendingFolioUpdates.values().iterator();
      while( iter.hasNext() ){
        FolioDescriptor folioDescriptor = iter.next();
        if( applyDescriptorForFolio( folioDescriptor ) )
        {
          iter.remove();
        }
      }
      shouldPersistLibrary = true;
    }

    /***************************************************************************
     * 6. Persist library
     **************************************************************************/
    if( shouldPersistLibrary )
    {
      _libraryModel.persist();
    }

    // Clears the per-run state, so a later run starts with a fresh clone and an empty multimap.
    _pendingRemovals = null;
    _pendingFolioUpdates = null;

    if( distributionException != null )
    {
      // Thrown only after persisting, so changes made from local data are kept while the caller
      // still sees the distribution failure.
      throw distributionException;
    }
  }
  
  /**
   * Removes folios from the library model that are not viewable and whose
   * current server version is -1.
   *
   * @return a boolean indicating whether or not anything was removed
   */
  private boolean removeUnavailableFolios() throws SQLException
  {
    // Scans _pendingRemovals, which is untouched on the 304 path, so every model folio is checked.
    List<Folio> folios = new ArrayList<Folio>();

    for (Folio folio : _pendingRemovals.values())
    {
      if( !folio.isViewable() && folio.getCurrentServerVersion() == -1 )
      {
        folios.add( folio );
      }
    }
    boolean removed = false;

    if( folios.size() > 0 )
    {
      // Removed from the model first, then each one is unpersisted, so the model and storage agree
      // once the method returns.
      _libraryModel.removeFolios( _key, folios );

      for( Folio folio : folios )
      {
        folio.unpersist();
      }
      
      removed = true;
    }

    return removed;
  }
  
  /**
   * 
   * Applies the descriptors in <code>getFoliosResponse</code> to the folio
   * objects currently loaded in the libraryModel. Any additional items in
   * libraryModel.folios are cleaned up and any new folios are created.
   * 
   * @param getFoliosResponse
   * @return a boolean indicating whether library model state changed during the
   *         application of the latest folio descriptors.
   * @throws SQLException
   */
  protected boolean processLatestFolioList( DistributionService.GetFoliosResponse getFoliosResponse ) throws SQLException
  {
    // The returned flag is true if any folio was re-enabled for persistence, updated, added or
    // removed.
    boolean shouldPersistLibrary = false;
    List< Folio > foliosToAdd = new ArrayList< Folio >();
    List< Folio > foliosToRemove = new ArrayList< Folio >();

    // filteredDescriptors will only contain folios that match the requested set of supported renditions
    List< FolioDescriptor > filteredDescriptors = _renditionUtils.filterFolioByRenditions( getFoliosResponse.descriptors );

    // filter out folios that are not supported by this installed renditions before processing them individually.
    for( FolioDescriptor folioDescriptor : filteredDescriptors )
    {
      // A hit means the folio already exists locally. processUpdatedFolioDetails then takes it out
      // of _pendingRemovals, so it escapes the removal pass at 428.
      Folio pendingRemovalFolio = _pendingRemovals.get( folioDescriptor.id );

      if( pendingRemovalFolio != null )
      {
        if( !pendingRemovalFolio.shouldPersist() )
        {
          // A known folio that appears in the server list is set to be persisted again.
          pendingRemovalFolio.setShouldPersist( _key, true );
          shouldPersistLibrary = true;
        }

        // need to apply the updates in folioDescriptor to pendingRemovalFolio
        // if it returns true, it needs persisted
        shouldPersistLibrary |= processUpdatedFolioDetails( folioDescriptor, pendingRemovalFolio );
      }
      else
      {
        // need to create this folio and add it to libraryModel
        foliosToAdd.add( _folioFactory.createFolio( folioDescriptor ) );

        // A new folio is queued by product ID before addFolios runs at 442. By the time step 4 or
        // 5 calls applyDescriptorForFolio, the folio is already in the model.
        if( !Strings.isNullOrEmpty( folioDescriptor.productId ) )
        {
          _pendingFolioUpdates.put( folioDescriptor.productId, folioDescriptor );
        }
      }
    }

    /*
     * The remaining items in _pendingRemovals are not in the
     * response. If they are viewable, they are marked for deletion.
     * Otherwise they are in a bad state, need to be removed from the model and
     * unpersisted.
     */
    for( Folio remainingFolio : _pendingRemovals.values() )
    {
      // Viewable folios missing from the server list are only marked for deletion, keeping local
      // content; non-viewable ones are dropped and unpersisted at once.
      if( remainingFolio.isViewable() )
      {
        remainingFolio.markForDeletion( _key );
      }
      else
      {
        foliosToRemove.add( remainingFolio );
      }
    }

    if( foliosToAdd.size() > 0 )
    {
      _libraryModel.addFolios( _key, foliosToAdd );
      shouldPersistLibrary = true;
    }

    if( foliosToRemove.size() > 0 )
    {
      _libraryModel.removeFolios( _key, foliosToRemove );
      for( Folio folioToRemove : foliosToRemove )
      {
        folioToRemove.unpersist();
      }
      shouldPersistLibrary = true;
    }
    
    // Stored so that the next getFolios call can send it and get a 304 when nothing changed.
    _libraryModel.setServerLastModifiedDate( _key, getFoliosResponse.lastModified );
    
    return shouldPersistLibrary;
  }

  private boolean processUpdatedFolioDetails( FolioDescriptor folioDescriptor, Folio folio )
  {
    boolean shouldPersistLibrary = false;

    // When a paid folio becomes free, its price fields are blanked. Updating the folio with the
    // descriptor then clears the old price.
    if( !folio.isFree() && folioDescriptor.isFree )
    {
      folioDescriptor.price = "";
      folioDescriptor.priceAmountMicros = "";
      folioDescriptor.priceCurrencyCode = "";
    }

    _pendingRemovals.remove( folioDescriptor.id );

    // Priced folios, where both sides have a product ID, wait in _pendingFolioUpdates so they can
    // first gain receipt, entitlement and price data. Other folios are updated at once, and
    // updateWith decides whether anything changed.
    if( !Strings.isNullOrEmpty( folio.getProductId() ) && !Strings.isNullOrEmpty( folioDescriptor.productId ) )
    {
      _pendingFolioUpdates.put( folioDescriptor.productId, folioDescriptor );
    }
    else if( folio.updateWith( _key, folioDescriptor ) )
    {
      shouldPersistLibrary = true;
    }

    return shouldPersistLibrary;
  }
  
  /**
   * Returns null when the factory has no purchasing service or the store call is interrupted. The
   * interrupt is logged, not rethrown.
   */
  private List< Product > getProducts()
  {
    List< Product > products = null;
    try
    {
      if( _purchasingServiceFactory.getPurchasingService( ) != null )
      {
        // The distinct product IDs are the multimap's keys, so a product shared by several folios
        // is requested only once.
        products = _purchasingServiceFactory.getPurchasingService( ).getProducts( new ArrayList<String>( _pendingFolioUpdates.keySet() ) );
      }
    }
    catch( InterruptedException e)
    {
      DpsLog.e( DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store." );
    }
    return products;
  }

  /**
   * Fills entitlement fields into the queued descriptors. Every descriptor with an entitled
   * product ID gets its type and subscriber fields, and the rest have their entitlement type
   * cleared.
   */
  private void updatePendingFolioDescriptorsWithEntitlements()
  {
    /*
     * with a copy of folioDescriptor, we can remove items that were encountered
     * in the entitlement check. We should have only the non-free, unentitled
     * folio descriptors left in this multimap.
     */
    Multimap< String, FolioDescriptor > nonFreeNonBoughtFolioDescriptorMap = HashMultimap. create( _pendingFolioUpdates );

    List< Entitlement > entitlements = null;

    try
    {
      // If this throws, entitlements stays null and no descriptor is changed, so each folio keeps
      // its current entitlement state.
      entitlements = _entitlementService.getEntitlements();
    }
    catch( EntitlementException e )
    {
      DpsLog.e( DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements." );
    }

    if( entitlements != null )
    {
      /*
       * Update our pending update map with details from entitlements
       */

      for( Entitlement entitlement : entitlements )
      {
        // Guava's Multimap.get gives an empty collection for an unknown key, so an entitlement
        // with no queued descriptor just skips the loop and logs the warning at 543.
        Collection< FolioDescriptor > folioDescriptors = _pendingFolioUpdates.get( entitlement.productId );

        for( FolioDescriptor folioDescriptor : folioDescriptors )
        {
          // nullToEmpty stores an empty string instead of null for each entitlement field that is
          // missing.
          folioDescriptor.entitlementType = Strings.nullToEmpty( entitlement.type );
          folioDescriptor.subscriberId = Strings.nullToEmpty( entitlement.subscriberId );
          folioDescriptor.subscriberType = Strings.nullToEmpty( entitlement.subscriberType );
          nonFreeNonBoughtFolioDescriptorMap.remove( entitlement.productId, folioDescriptor );
        }

        if( folioDescriptors.isEmpty() )
        {
          DpsLog.w( DpsLogCategory.ENTITLEMENT, "productID: [%s] is entitled, but unavailable in our non-free list.", entitlement.productId );
        }
      }

      /*
       * anything remaining in the multimap was not entitled and needs to be
       * updated
       */
      for( FolioDescriptor folioDescriptor : nonFreeNonBoughtFolioDescriptorMap.values() )
      {
        Folio folio = _libraryModel.getFolios().get( folioDescriptor.id );

        // if the folio is entitled but unsynced, we want to keep the unsynced
        // state otherwise, mark it as not entitled.
        if( !"UNSYNCED".equals( folio.getEntitlementType() ) ){
          // An empty type marks the folio not entitled. A folio whose current type is UNSYNCED
          // keeps it, so a receipt still waiting to be registered is not lost.
          folioDescriptor.entitlementType = "";
        }
      }
    }
  }

  /**
   * Registers store receipts and reconciles subscriptions. It returns true if a subscription was
   * added or changed. Every subscription not backed by a receipt in this run is removed, and when
   * receipts is null, that means every existing subscription.
   */
  private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException
  {
    boolean shouldPersistLibrary = false;
    // Cloned so that matched keys can be removed at 647 without changing the model. What is left
    // at 652 is subscriptions that no receipt matched.
    Map< Subscription.SubscriptionHashKey, Subscription > existingSubscriptions = _libraryModel.getSubscriptions().clone();
    List< Receipt > receipts = null;

    try
    {
      if( _purchasingServiceFactory.getPurchasingService() != null )
      {
        receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
      }
    }
    catch( InterruptedException e )
    {
      DpsLog.e( DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store." );
    }

    if( receipts != null )
    {
      for( Receipt receipt : receipts )
      {
        if( receipt.type == Product.Type.SINGLE )
        {
          // Only the first queued descriptor for the product ID is used, and the receipt is
          // registered against that one folio id.
          FolioDescriptor folioDescriptor = Iterables.getFirst( _pendingFolioUpdates.get( receipt.productId ), null );
          if( folioDescriptor != null )
          {
            Folio folio = _libraryModel.getFolios().get( folioDescriptor.id );

            String entitlementType = folio.getEntitlementType();
            // A receipt is registered only when the folio has no entitlement type or is UNSYNCED,
            // so a folio already entitled is not registered again.
            if( Strings.isNullOrEmpty( entitlementType ) || entitlementType.equals( "UNSYNCED" ) )
            {
              try
              {
                _entitlementService.registerReceipt( folioDescriptor.id, receipt );
                // The descriptor is only marked here; the folio's own type changes later, when
                // applyDescriptorForFolio copies the descriptor.
                folioDescriptor.entitlementType = "receipt";
              }
              catch( Exception e )
              {
                // Invalid purchase, publication configuration and not-found errors leave the type
                // unchanged. Any other failure marks the folio UNSYNCED, and the check at 594 then
                // lets a later update try the registration again.
                if( e instanceof ViewerException
                    && ( ( ( ViewerException )e ).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
                      || ( ( ViewerException )e ).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION
                      || ( ( ViewerException )e ).getErrorCode() == ViewerExceptionCode.NOT_FOUND ) )
                {
                  DpsLog.e( DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", folioDescriptor.productId );
                }
                else
                {
                  folioDescriptor.entitlementType = "UNSYNCED";
                  DpsLog.e( DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", folioDescriptor.productId );
                }
              }
            }
          }
          else
          {
            DpsLog.w( DpsLogCategory.LIBRARY_UPDATE, "productID: [%s] has a receipt, but unavailable in our non-free list.", receipt.productId );
          }
        }
        else if( receipt.type == Product.Type.SUBSCRIPTION )
        {
          Subscription subscription = _folioFactory.createSubscription( receipt );

          // Subscriptions are matched by hash key, so a receipt for a subscription already known
          // updates it instead of adding a copy.
          boolean subscriptionRegistered = _libraryModel.getSubscriptions().containsKey( subscription.getHashKey() );
          if( !subscriptionRegistered )
          {
            try
            {
              _entitlementService.registerSubscriptionReceipt( receipt );
              _libraryModel.addSubscriptions( _key, Arrays.asList( subscription ) );
              // Set only after registration succeeds. If registration throws, the subscription is
              // neither added nor counted as a change.
              shouldPersistLibrary = true;
            }
            catch( Exception e )
            {
              DpsLog.e( DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId );
            }
          }
          else
          {
            Subscription libSubscription = _libraryModel.getSubscriptions().get( subscription.getHashKey() );
            shouldPersistLibrary |= libSubscription.updateWith( _key, receipt );
          }
          
          // Removed whether registration succeeded or not, so a known subscription with a failed
          // re-check is not deleted at 652.
          existingSubscriptions.remove( subscription.getHashKey() );
        }
      }
    }

    if( existingSubscriptions.size() > 0 )
    {
      ArrayList< Subscription > subscriptions = new ArrayList< Subscription >( existingSubscriptions.values() );
      _libraryModel.removeSubscriptions( _key, subscriptions );
      for( Subscription subscription :  subscriptions )
      {
        subscription.unpersist();
      }
    }
    
    return shouldPersistLibrary;
  }

  /**
   * Updates the folio within the library model whose id is the descriptor's id.
   *
   * @param descriptor
   * @return true if the folio was found and updated
   */
  private boolean applyDescriptorForFolio( FolioDescriptor descriptor )
  {
    // Returns true whenever the folio exists, whatever updateWith reports. Step 5 relies on this
    // to drop descriptors that were applied.
    boolean isApplied = false;
    Folio folio = _libraryModel.getFolios().get( descriptor.id );
    if( folio != null )
    {
      folio.updateWith( _key, descriptor );
      isApplied = true;
    }
    else
    {
      DpsLog.e( DpsLogCategory.LIBRARY_UPDATE, "A pending update for folio with ID %s cannot complete because the folio cannot be found.", descriptor.id );
    }
    
    return isApplied;
  }
  

	/**
	 * Throws if the response is missing, has an expired ticket or is not successful.
	 *
	 * @param getFoliosResponse
	 * @throws DistributionException
	 */
	private void checkResponse( DistributionService.GetFoliosResponse getFoliosResponse ) throws DistributionException
	{
		// The order of checks matters. An expired ticket is reported first, then a null response
		// or a success with no descriptors, then any non-success code. A 304 passes all three
		// checks; a 500 ends up as BAD_RESPONSE carrying 500.
		if( getFoliosResponse != null && getFoliosResponse.ticketIsExpired )
		{
		  throw new DistributionException( ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0 );
		}
		else if( getFoliosResponse == null || ( HttpUtils.isHttpSuccessful( getFoliosResponse.responseCode ) && getFoliosResponse.descriptors == null ) )
		{
			throw new DistributionException( ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0 );
		}
		else if( !HttpUtils.isHttpSuccessful( getFoliosResponse.responseCode ) && getFoliosResponse.responseCode != 304 )
		{
			throw new DistributionException( ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, getFoliosResponse.responseCode );
		}
	}
	
	private void handleException( final DistributionException e, DistributionService.GetFoliosResponse getFoliosResponse )
	{
    DpsLog.e( DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", getFoliosResponse );

		// The user is alerted only when there is no local library to fall back on, or when the
		// ticket is invalid. Other failures are just logged.
		if( _libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET )
		{
			final Activity currentActivity = MainApplication.getCurrentActivity();

			// The dialog needs a LibraryActivity that has not turned off native alerts; any other
			// case takes the log branch at 736.
			if( currentActivity != null && currentActivity instanceof LibraryActivity && ( ( LibraryActivity )currentActivity ).shouldDisableNativeAlert() == false )
			{
				// Android requires dialogs to be built and shown on the main thread, so the work
				// is posted with runOnUiThread.
				currentActivity.runOnUiThread( new Runnable()
				{
					public void run()
					{
						final String msg = e.getUserFacingErrorMessage();
						AlertDialog.Builder builder = new AlertDialog.Builder( currentActivity );
						builder.setMessage( msg );
						builder.setNegativeButton( R.string.ok, null );
						builder.create().show();
					}

				} );
			}
			else
			{
				DpsLog.e( DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null" );
			}
		}
	}
	
	  /**
   * Updates the price on the folio descriptor object
   */
  private void updatePrice( FolioDescriptor folioDescriptor, String price, String amountMicros, String currencyCode )
  {

    // For each of the three price fields, a null or empty input is stored as an empty string, so a
    // descriptor never carries a null price field.
    if( !Strings.isNullOrEmpty( price ) )
    {
      folioDescriptor.price = price;
    }
    else
    {
      folioDescriptor.price = "";
    }

    if( !Strings.isNullOrEmpty( amountMicros ) )
    {
      folioDescriptor.priceAmountMicros = amountMicros;
    }
    else
    {
      folioDescriptor.priceAmountMicros = "";
    }

    if( !Strings.isNullOrEmpty( currencyCode ) )
    {
      folioDescriptor.priceCurrencyCode = currencyCode;
    }
    else
    {
      folioDescriptor.priceCurrencyCode = "";
    }
  }

  /**
   * Like updatePrice, a null or empty store description becomes an empty string.
   */
  private void updateStoreDescription( FolioDescriptor folioDescriptor, String storeDescription )
  {
    if( !Strings.isNullOrEmpty( storeDescription ) )
    {
      folioDescriptor.storeDescription = storeDescription;
    }
    else
    {
      folioDescriptor.storeDescription = "";
    }
  }
}

/*
 * Singleton that builds, injects and prepares each operation type in one place. Each create method
 * constructs the operation, may set its id, injects it through the shared application graph and
 * calls postConstruct before returning it. Overloads without an id pass null to the full version.
 * Folio and section operations built with a no-argument constructor receive their target only
 * after postConstruct, so it is unset while postConstruct runs.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.FolioPart;
import com.adobe.symp15.model.Orientation;
import com.adobe.symp15.model.Section;
import com.adobe.symp15.purchasing.PurchasingActivity;
import com.adobe.symp15.purchasing.PurchasingService;
import com.adobe.symp15.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton factory class for building Operations.
 * 
 *         This class makes it easy to inject dependencies into operations.
 *         It provides methods for instantiation and injection all in one place.
 * 
 *         All public methods provided by this class will create an Operation,
 *         inject it, call postConstruct on it, and return a reference to it.
 * 
 */
@Singleton
public class OperationFactory {

	/**
	 * Filled by the inject adapter. A factory made with new instead of from the graph keeps this
	 * null, and every create method would then throw NullPointerException.
	 */
	@Inject ObjectGraph _applicationGraph;
	
	@Inject public OperationFactory() {}
	
	/**
	 * setId runs before inject and postConstruct, so the id is already present when postConstruct
	 * runs.
	 */
	public LibraryUpdate createUpdate(String id, LibraryModel libraryModel) {
		LibraryUpdate update = new LibraryUpdate(libraryModel);
		update.setId(id);
		_applicationGraph.inject(update);
		update.postConstruct();
		return update;
	}
	
	public GetFolioInfo createGetFolioInfo(String id, String api_key, LibraryModel libraryModel) {
		GetFolioInfo info = new GetFolioInfo(libraryModel, api_key);
		info.setId(id);
		_applicationGraph.inject(info);
		info.postConstruct();
		return info;
	}

	/**
	 * Passes null as the id.
	 */
	public LibraryUpdate createUpdate(LibraryModel libraryModel) {
		return createUpdate(null, libraryModel);
	}

	public SignIn createSignIn(String id, String username, String pathToCert, String certPassword) {
		SignIn signIn = new SignIn(username, pathToCert, certPassword);
		signIn.setId(id);
		this._applicationGraph.inject(signIn);
		signIn.postConstruct();
		
		return signIn;
	}

	public SignIn createSignIn(String username, String pathToCert, String certPassword) {
		return createSignIn(null, username, pathToCert, certPassword);
	}

	public SignOut createSignOut(String id) {
		SignOut signOut = new SignOut();
		signOut.setId(id);
		
		this._applicationGraph.inject(signOut);
		signOut.postConstruct();
		
		return signOut;
	}

	public SignOut createSignOut() {
		return createSignOut(null);
	}

	/**
	 * Unlike most operations, Subscribe never gets setId here.
	 */
	public Subscribe createSubscribe(LibraryModel model, String sku, PurchasingService.PurchaseResponse response) {
		Subscribe subscribe = new Subscribe(model, sku, response);
		this._applicationGraph.inject(subscribe);
		subscribe.postConstruct();
		
		return subscribe;
	}

	/**
	 * setFolio comes after postConstruct, so postConstruct cannot see the folio, unlike operations
	 * that receive it through their constructor.
	 */
	public FolioDownload createFolioDownload(String id, Folio folio) {
		FolioDownload download = new FolioDownload();
		download.setId(id);
		
		this._applicationGraph.inject(download);
		download.postConstruct();
		
		download.setFolio(folio);
		
		return download;
	}

	public FolioDownload createFolioDownload(Folio folio) {
		return createFolioDownload(null, folio);
	}

	public FolioUpdate createFolioUpdate(Folio folio) {
		return createFolioUpdate(null, folio);
	}

	public FolioUpdate createFolioUpdate(String id, Folio folio) {
		FolioUpdate update = new FolioUpdate();
		update.setId(id);
		
		this._applicationGraph.inject(update);
		update.postConstruct();
		
		update.setFolio(folio);
		
		return update;
	}
	
	public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity activityContext) {
		return createFolioPurchase(null, folio, activityContext);
	}
	
	public FolioPurchase createFolioPurchase(String id, Folio folio, PurchasingActivity activityContext) {
		FolioPurchase purchase = new FolioPurchase(folio, activityContext);
		purchase.setId(id);
		
		this._applicationGraph.inject(purchase);
		purchase.postConstruct();
		
		return purchase;
	}

	/**
	 * The folio goes into the constructor because RegisterReceipt's postConstruct uses it at once
	 * as the owner. Setting it afterwards would pass a null owner.
	 */
	public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt) {
		RegisterReceipt registerReceipt = new RegisterReceipt(folio, receipt);
		this._applicationGraph.inject(registerReceipt);
		registerReceipt.postConstruct();
		return registerReceipt;
	}
	
	public FolioArchive createFolioArchive(Folio folio) {
		return createFolioArchive(null, folio);
	}
	
	public FolioArchive createFolioArchive(String id, Folio folio) {
		FolioArchive archive = new FolioArchive();
		archive.setId(id);
		
		this._applicationGraph.inject(archive);
		archive.postConstruct();
		
		archive.setFolio(folio);
		
		return archive;
	}

	public LoadPreview createLoadPreview(String id, Folio folio, Orientation orientation, int width, int height) {
		LoadPreview preview = new LoadPreview(folio, orientation, width, height);
		preview.setId(id);
		
		this._applicationGraph.inject(preview);
		preview.postConstruct();
		return preview;
	}

	public ViewFolio createViewFolio(String id, Folio folio) {
		ViewFolio viewer = new ViewFolio(folio);
		
		viewer.setId(id);
		this._applicationGraph.inject(viewer);
		viewer.postConstruct();
		
		return viewer;
	}

	/**
	 * No id is set. The section is attached only after postConstruct.
	 */
	public SectionDownload createSectionDownload(Section section) {
		SectionDownload download = new SectionDownload();
		this._applicationGraph.inject(download);
		download.postConstruct();
		download.setSection(section);
		return download;
	}

	public SectionUpdate createSectionUpdate(Section section) {
		SectionUpdate update = new SectionUpdate();
		this._applicationGraph.inject(update);
		update.postConstruct();
		update.setSection(section);
		return update;
	}

	public PartDownload createPartDownload(FolioPart<?> part) {
		PartDownload download = new PartDownload(part);
		this._applicationGraph.inject(download);
		download.postConstruct();
		return download;
	}

	/**
	 * maxRetries is handed to FolioParse unchanged.
	 */
	public FolioParse createFolioParse(Folio folio, int maxRetries) {
		FolioParse parse = new FolioParse(folio, maxRetries);
		this._applicationGraph.inject(parse);
		parse.postConstruct();
		return parse;
	}

	public ArticleParse createArticleParse(Article article, boolean forceReparse) {
		ArticleParse parse = new ArticleParse(article, forceReparse);
		this._applicationGraph.inject(parse);
		parse.postConstruct();
		return parse;
	}
	
}

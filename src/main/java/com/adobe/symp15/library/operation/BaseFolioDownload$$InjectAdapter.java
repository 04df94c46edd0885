/*
 * Connects the dependency graph to the injected fields of the abstract BaseFolioDownload class
 * through Dagger's runtime linker. attach must run first: it asks the Linker for one binding per
 * injected service and one for the members of Operation. getDependencies reports all of these as
 * member-injection dependencies so the graph can link and check them. injectMembers then copies
 * each binding's instance into the matching field and hands the object to the Operation members
 * binding. The static PersistenceManager field is not handled here.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.analytics.TrackerService;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.distribution.DistributionService;
import com.adobe.symp15.foliomodel.parser.FolioXmlReader;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.library.preview.FolioPreviewProvider;
import com.adobe.symp15.logging.LoggingService;
import com.adobe.symp15.utils.AlertUtils;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.NetworkUtils;
import com.adobe.symp15.utils.NotificationHelper;
import com.adobe.symp15.utils.PreferencesService;
import com.adobe.symp15.utils.StorageUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A members-only binding: it fills the fields of an existing object and never constructs one,
 * which fits an abstract class.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload>
   implements MembersInjector<BaseFolioDownload>
{
	private Binding<PersistenceUtils> _persistenceUtils;
	private Binding<OperationFactory> _operationFactory;
	private Binding<DownloadManager> _downloadManager;
	private Binding<DistributionService> _distributionService;
	private Binding<NotificationHelper> _notificationHelper;
	private Binding<BitmapFactory> _bitmapFactory;
	private Binding<TrackerService> _trackerService;
	private Binding<BackgroundExecutor> _executor;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<AlertUtils> _alertUtils;
	private Binding<FileUtils> _fileUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<StreamFactory> _streamFactory;
	private Binding<FolioXmlReader> _folioXmlReader;
	private Binding<StorageUtils> _storageUtils;
	private Binding<LoggingService> _loggingService;
	private Binding<PreferencesService> _preferencesService;
	private Binding<FolioPreviewProvider> _folioPreviewProvider;
	/**
	 * Binding for the members of the superclass Operation, applied after this class's own fields.
	 */
	private Binding<Operation> supertype;

	public BaseFolioDownload$$InjectAdapter() {
		// A null provide key together with a members key means this binding can only inject
		// members; false marks it as not a singleton, and the class is passed as the requirer.
		super(null, "members/com.adobe.symp15.library.operation.BaseFolioDownload", false, BaseFolioDownload.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each key is the fully qualified type name, and the requester is recorded with the
		// request so a missing binding can be traced back to this class.
		_persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.adobe.symp15.library.operation.PersistenceUtils", BaseFolioDownload.class);
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.symp15.library.operation.OperationFactory", BaseFolioDownload.class);
		_downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.adobe.symp15.library.operation.DownloadManager", BaseFolioDownload.class);
		_distributionService = (Binding<DistributionService>) linker.requestBinding("com.adobe.symp15.distribution.DistributionService", BaseFolioDownload.class);
		_notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("com.adobe.symp15.utils.NotificationHelper", BaseFolioDownload.class);
		_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.adobe.symp15.image.BitmapFactory", BaseFolioDownload.class);
		_trackerService = (Binding<TrackerService>) linker.requestBinding("com.adobe.symp15.analytics.TrackerService", BaseFolioDownload.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.symp15.utils.NetworkUtils", BaseFolioDownload.class);
		_alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.adobe.symp15.utils.AlertUtils", BaseFolioDownload.class);
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.symp15.utils.FileUtils", BaseFolioDownload.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.adobe.symp15.configuration.SettingsService", BaseFolioDownload.class);
		_streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.adobe.symp15.utils.factories.StreamFactory", BaseFolioDownload.class);
		_folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.adobe.symp15.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
		_storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.adobe.symp15.utils.StorageUtils", BaseFolioDownload.class);
		_loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.symp15.logging.LoggingService", BaseFolioDownload.class);
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.adobe.symp15.utils.PreferencesService", BaseFolioDownload.class);
		_folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.adobe.symp15.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
		// Uses the members key of Operation; the false flag means Operation need not declare any
		// injected members of its own.
		supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.symp15.library.operation.Operation", BaseFolioDownload.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Nothing goes into getBindings because no constructor is injected; every dependency,
		// including the superclass binding, is a member-injection one.
		injectMembersBindings.add(_persistenceUtils);
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_downloadManager);
		injectMembersBindings.add(_distributionService);
		injectMembersBindings.add(_notificationHelper);
		injectMembersBindings.add(_bitmapFactory);
		injectMembersBindings.add(_trackerService);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_alertUtils);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_streamFactory);
		injectMembersBindings.add(_folioXmlReader);
		injectMembersBindings.add(_storageUtils);
		injectMembersBindings.add(_loggingService);
		injectMembersBindings.add(_preferencesService);
		injectMembersBindings.add(_folioPreviewProvider);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(BaseFolioDownload object) {
		// Each get() runs at injection time, after attach has linked the bindings; direct
		// assignment works because the target fields have package access in the same package.
		object._persistenceUtils = _persistenceUtils.get();
		object._operationFactory = _operationFactory.get();
		object._downloadManager = _downloadManager.get();
		object._distributionService = _distributionService.get();
		object._notificationHelper = _notificationHelper.get();
		object._bitmapFactory = _bitmapFactory.get();
		object._trackerService = _trackerService.get();
		object._executor = _executor.get();
		object._networkUtils = _networkUtils.get();
		object._alertUtils = _alertUtils.get();
		object._fileUtils = _fileUtils.get();
		object._settingsService = _settingsService.get();
		object._streamFactory = _streamFactory.get();
		object._folioXmlReader = _folioXmlReader.get();
		object._storageUtils = _storageUtils.get();
		object._loggingService = _loggingService.get();
		object._preferencesService = _preferencesService.get();
		object._folioPreviewProvider = _folioPreviewProvider.get();
		// Superclass fields are filled last, so Operation's injected members are set after this
		// class's.
		supertype.injectMembers(object);
	}

}

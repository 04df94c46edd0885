/*
 * Lets the Dagger object graph build a FolioArchive and fill in its injected fields. attach asks
 * the Linker for one binding per dependency, plus the members binding of the Operation superclass.
 * getDependencies reports those same eight bindings so the graph can link them. get builds an
 * instance with the no-argument constructor and passes it to injectMembers, which copies each
 * binding's value into the matching field and then lets the superclass binding fill the inherited
 * members. attach must run before get or injectMembers, because the binding fields stay null until
 * then.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.auth.AuthenticationProvider;
import com.adobe.symp15.configuration.SettingsService;
import com.adobe.symp15.content.MediaPlaybackManager;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements MembersInjector<FolioArchive>,
        Provider<FolioArchive> {
	private Binding<FileUtils> _fileUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<AuthenticationProvider> _authenticationProvider;
	private Binding<LibraryModel> _libraryModel;
	private Binding<BackgroundExecutor> _executor;
	private Binding<DownloadManager> _downloadManager;
	private Binding<MediaPlaybackManager> _mediaPlaybackManager;
	/**
	 * Members binding for Operation; it only injects the inherited fields and never supplies an
	 * instance.
	 */
	private Binding<Operation> supertype;

	public FolioArchive$$InjectAdapter() {
		// The first key names the provider binding and the "members/" key the members-only
		// binding; false marks it as not a singleton, so each get call returns a new FolioArchive.
		super("com.adobe.symp15.library.operation.FolioArchive", "members/com.adobe.symp15.library.operation.FolioArchive", false, FolioArchive.class);
	}

	@Override public void attach(Linker linker) {
		_fileUtils = (Binding<FileUtils>)linker.requestBinding("com.adobe.symp15.utils.FileUtils",
		        FolioArchive.class);
		_settingsService = (Binding<SettingsService>)linker.requestBinding("com.adobe.symp15.configuration.SettingsService",
		        FolioArchive.class);
		_authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("com.adobe.symp15.auth.AuthenticationProvider", FolioArchive.class);
		_libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.adobe.symp15.library.model.LibraryModel",
		        FolioArchive.class);
		_executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor",
		        FolioArchive.class);
		_downloadManager = (Binding<DownloadManager>)linker.requestBinding("com.adobe.symp15.library.operation.DownloadManager",
		        FolioArchive.class);
		_mediaPlaybackManager = (Binding<MediaPlaybackManager>)linker.requestBinding("com.adobe.symp15.content.MediaPlaybackManager",
		        FolioArchive.class);
		// The superclass is requested by its "members/" key, so only its field injection is
		// linked, not a way to construct an Operation.
		supertype = (Binding<Operation>)linker.requestBinding("members/com.adobe.symp15.library.operation.Operation",
		        FolioArchive.class, false, true);
	}

	@Override public void getDependencies(Set<Binding<?>> getBindings,
	        Set<Binding<?>> injectMembersBindings) {
		// Every binding goes into the members set and none into the get set, because constructing
		// a FolioArchive takes no injected constructor arguments.
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_authenticationProvider);
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_downloadManager);
		injectMembersBindings.add(_mediaPlaybackManager);
		injectMembersBindings.add(supertype);
	}

	@Override public FolioArchive get() {
		FolioArchive result = new FolioArchive();
		// The plain constructor leaves the injected fields null, so every instance from get passes
		// through injectMembers before it is returned.
		injectMembers(result);
		return result;
	}

	@Override public void injectMembers(FolioArchive object) {
		object._fileUtils = _fileUtils.get();
		object._settingsService = _settingsService.get();
		object._authenticationProvider = _authenticationProvider.get();
		object._libraryModel = _libraryModel.get();
		object._executor = _executor.get();
		object._downloadManager = _downloadManager.get();
		object._mediaPlaybackManager = _mediaPlaybackManager.get();
		// Subclass fields are set first, then the Operation binding fills the inherited fields on
		// the same object.
		supertype.injectMembers(object);
	}
}

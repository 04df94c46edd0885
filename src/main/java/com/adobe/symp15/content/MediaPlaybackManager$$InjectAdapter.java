package com.adobe.symp15.content;

import com.adobe.symp15.utils.ActivityLifecycleService;
import com.adobe.symp15.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection binding that builds MediaPlaybackManager and sets its two injected fields.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {

	private Binding<ActivityLifecycleService> _activityLifecycleService;
	private Binding<MediaUtils> _mediaUtils;

	public MediaPlaybackManager$$InjectAdapter()
	{
		// The true argument marks the binding as a singleton, matching the @Singleton annotation.
		super("com.adobe.symp15.content.MediaPlaybackManager", "members/com.adobe.symp15.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time according to their dependency
	 * graph.
	 */
	@Override
	public void attach(Linker linker)
	{
		_activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.adobe.symp15.utils.ActivityLifecycleService", MediaPlaybackManager.class);
		_mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.adobe.symp15.utils.MediaUtils", MediaPlaybackManager.class);
	}

	/**
	 * Used internally to get dependencies of a given binding.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Both dependencies are field injections, so neither goes into the constructor bindings
		// set.
		injectMembersBindings.add(_activityLifecycleService);
		injectMembersBindings.add(_mediaUtils);
	}

	/**
	 * Create a new injected instance of the type associated with this binding.
	 */
	@Override
	public MediaPlaybackManager get()
	{
		// The constructor may already inject through the application graph; injectMembers then
		// assigns the fields again.
		MediaPlaybackManager result = new MediaPlaybackManager();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects the members of this type.
	 */
	@Override
	public void injectMembers(MediaPlaybackManager object)
	{
		object._activityLifecycleService = _activityLifecycleService.get();
		object._mediaUtils = _mediaUtils.get();
	}

}

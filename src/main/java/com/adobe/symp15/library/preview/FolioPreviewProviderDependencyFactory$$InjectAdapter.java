/*
 * Dagger binding for FolioPreviewProviderDependencyFactory that combines constructor injection
 * with field injection. attach looks up seven bindings by class-name key; getDependencies reports
 * six of them as needed to build the object and the ApplicationOpenHelper one as needed only for
 * member injection. get constructs the factory from the six values and then fills _helper, so each
 * instance it returns already has its helper set.
 */
package com.adobe.symp15.library.preview;

import com.adobe.symp15.distribution.DistributionService;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.persistence.ApplicationOpenHelper;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of {@link FolioPreviewProviderDependencyFactory} dependencies.
 *
 * This class is based on this dependency graph:
 *
 *    FolioPreviewProviderDependencyFactory
 *      + SignalFactory
 *      + BackgroundExecutor
 *      + FileUtils
 *      + BitmapFactory
 *      + StreamFactory
 *      + DistributionService
 *      + ApplicationOpenHelper (injected member)
 *
 */
public final class FolioPreviewProviderDependencyFactory$$InjectAdapter
    extends Binding<FolioPreviewProviderDependencyFactory>
    implements MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<FileUtils> fileUtilsBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<StreamFactory> streamFactoryBinding;
  private Binding<DistributionService> distributionServiceBinding;
  private Binding<ApplicationOpenHelper> helperBinding;

  public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
    // The second key, prefixed with members/, identifies the members-injection binding for the
    // same class.
    super("com.adobe.symp15.library.preview.FolioPreviewProviderDependencyFactory", "members/com.adobe.symp15.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
  }

  /**
   * Used internally by ObjectGraphs to link this Binding.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request names the factory class as requester; attach must set these fields before
    // getDependencies or get runs.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.adobe.symp15.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
    fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("com.adobe.symp15.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.adobe.symp15.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
    streamFactoryBinding = (Binding<StreamFactory>) linker.requestBinding("com.adobe.symp15.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
    distributionServiceBinding = (Binding<DistributionService>) linker.requestBinding("com.adobe.symp15.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
    helperBinding = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.adobe.symp15.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
  }

  /**
   * Used internally by ObjectGraphs to retrieve the dependencies of this Binding.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactoryBinding);
    getBindings.add(executorBinding);
    getBindings.add(fileUtilsBinding);
    getBindings.add(bitmapFactoryBinding);
    getBindings.add(streamFactoryBinding);
    getBindings.add(distributionServiceBinding);
    // Goes in the member set because _helper is assigned after construction rather than passed to
    // the constructor.
    injectMembersBindings.add(helperBinding);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for {@link Provider#get()}.
   */
  @Override public FolioPreviewProviderDependencyFactory get() {
    // Argument order follows the constructor: signal factory, executor, file utilities, bitmap
    // factory, stream factory, distribution service.
    FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(signalFactoryBinding.get(), executorBinding.get(), fileUtilsBinding.get(), bitmapFactoryBinding.get(), streamFactoryBinding.get(), distributionServiceBinding.get());
    // Must come right after construction, since createDiskCache reads _helper and would see null
    // on an instance that skipped this step.
    injectMembers(result);
    return result;
  }

  /**
   * Can also be called alone to fill _helper on an instance built elsewhere.
   */
  @Override public void injectMembers(FolioPreviewProviderDependencyFactory object) {
    object._helper = helperBinding.get();
  }

}

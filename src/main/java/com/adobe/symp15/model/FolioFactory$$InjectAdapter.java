/*
 * Dagger binding that both constructs FolioFactory and injects its ObjectGraph field. The graph
 * binding is requested in attach, reported as an injection dependency, and read when get or
 * injectMembers runs, so attach must come first.
 */
package com.adobe.symp15.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger adapter which provides {@code FolioFactory} instances and injects
 * their {@literal @}Inject fields.
 */
public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory>
        implements MembersInjector<FolioFactory>, Provider<FolioFactory> {

    private Binding<ObjectGraph> applicationGraph;

    /**
     * Creates a new injection adapter for {@link com.adobe.symp15.model.FolioFactory}.
     */
    public FolioFactory$$InjectAdapter() {
        // The non-null provide key lets Dagger supply instances, and true marks the binding as a
        // singleton, matching @Singleton on FolioFactory.
        super("com.adobe.symp15.model.FolioFactory",
              "members/com.adobe.symp15.model.FolioFactory",
              true,
              FolioFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph",
                                                                        FolioFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        injectBindings.add(applicationGraph);
    }

    @Override
    public FolioFactory get() {
        // Uses the no-arg constructor, then injects. If attach has not run, applicationGraph is
        // still null and this fails.
        FolioFactory result = new FolioFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FolioFactory object) {
        object.applicationGraph = applicationGraph.get();
    }
}

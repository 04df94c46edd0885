/*
 * Builds and injects RendererFactory instances for Dagger's object graph. attach() looks up one
 * binding per dependency by its key string, and it must run before get() or injectMembers(), which
 * read those bindings. getDependencies() reports the BackgroundExecutor as a construction
 * dependency and the other five as member dependencies. get() passes the executor to the
 * constructor and then fills the five package-private fields.
 */
package com.adobe.symp15.content;

import com.adobe.symp15.folioview.controller.FolioViewUtils;
import com.adobe.symp15.image.BitmapFactory;
import com.adobe.symp15.pdf.PdfManager;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.concurrent.BackgroundExecutor;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} representing {@link RendererFactory}s.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory>
        implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
    private Binding<BackgroundExecutor> executor;
    private Binding<PdfManager> pdfManager;
    private Binding<FolioViewUtils> folioViewUtils;
    private Binding<BitmapFactory> bitmapFactory;
    private Binding<ThreadUtils> threadUtils;
    private Binding<FileUtils> fileUtils;

    public RendererFactory$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key, a true singleton flag
        // matching RendererFactory's @Singleton annotation, and the class recorded as the
        // requester.
        super("com.adobe.symp15.content.RendererFactory", "members/com.adobe.symp15.content.RendererFactory", true, RendererFactory.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", RendererFactory.class);
        pdfManager = (Binding<PdfManager>)linker.requestBinding("com.adobe.symp15.pdf.PdfManager", RendererFactory.class);
        folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.adobe.symp15.folioview.controller.FolioViewUtils", RendererFactory.class);
        bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.adobe.symp15.image.BitmapFactory", RendererFactory.class);
        threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.adobe.symp15.utils.concurrent.ThreadUtils", RendererFactory.class);
        fileUtils = (Binding<FileUtils>)linker.requestBinding("com.adobe.symp15.utils.FileUtils", RendererFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the executor is needed to construct the factory; the other five are needed only to
        // fill fields after construction.
        getBindings.add(executor);
        injectMembersBindings.add(pdfManager);
        injectMembersBindings.add(folioViewUtils);
        injectMembersBindings.add(bitmapFactory);
        injectMembersBindings.add(threadUtils);
        injectMembersBindings.add(fileUtils);
    }

    @Override
    public RendererFactory get() {
        // Construction comes before member injection, so the constructor can rely only on the
        // executor, not on the injected fields.
        RendererFactory result = new RendererFactory(executor.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(RendererFactory object) {
        object._pdfManager = pdfManager.get();
        object._folioViewUtils = folioViewUtils.get();
        object._bitmapFactory = bitmapFactory.get();
        object._threadUtils = threadUtils.get();
        object._fileUtils = fileUtils.get();
    }
}

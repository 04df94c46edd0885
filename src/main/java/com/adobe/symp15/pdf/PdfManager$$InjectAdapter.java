/*
 * Dagger binding for the singleton PdfManager. attach resolves the BackgroundExecutor binding. get
 * builds the manager through the constructor and then sets the field from the same binding via
 * injectMembers. getDependencies reports the executor as both a constructor dependency and a
 * member dependency.
 */
package com.adobe.symp15.pdf;

import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements Provider<PdfManager>, MembersInjector<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    // true marks the binding as a singleton, matching @Singleton on PdfManager.
    super("com.adobe.symp15.pdf.PdfManager", "members/com.adobe.symp15.pdf.PdfManager", true, PdfManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The constructor takes the executor; the field is also injected as a member.
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", PdfManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public PdfManager get() {
    PdfManager result = new PdfManager(_backgroundExecutor.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PdfManager object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}

package com.adobe.symp15.entitlement;

import com.adobe.symp15.logging.LoggingService;
import com.adobe.symp15.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.adobe.symp15.entitlement.EntitlementXmlParser}.
 * Injects its dependencies so that it may be used in an {@code Injector}.
 */
public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser> implements Provider<EntitlementXmlParser>, MembersInjector<EntitlementXmlParser> {
  private Binding<LoggingService> loggingService;
  private Binding<BaseXmlParser> supertype;

  public EntitlementXmlParser$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching @Singleton on the parser. The
    // members key lets the injector find this adapter for member injection.
    super("com.adobe.symp15.entitlement.EntitlementXmlParser", "members/com.adobe.symp15.entitlement.EntitlementXmlParser", true, EntitlementXmlParser.class);
  }

  /**
   * Links the {@code Binding}s comprising this {@code Binder}.
   * A linked {@code Binder} may have its {@link #get()} method called.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.symp15.logging.LoggingService", EntitlementXmlParser.class);
    // The members/ key requests only field injection for BaseXmlParser, not a provided instance.
    // The false argument accepts a base class with nothing to inject.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.adobe.symp15.utils.BaseXmlParser", EntitlementXmlParser.class, false, true);
  }

  @SuppressWarnings("unchecked")
  @Override public void getDependencies(Set<Binding<?>> deps, Set<Binding<?>> injectMembersBindings) {
    deps.add(loggingService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Constructs first, then injects base-class members, so those fields are set before the instance
   * is returned.
   */
  @Override public EntitlementXmlParser get() {
    EntitlementXmlParser result = new EntitlementXmlParser(loggingService.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(EntitlementXmlParser object) {
    supertype.injectMembers(object);
  }

}

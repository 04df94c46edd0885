/*
 * Implements Dagger's members injection for ReadingApiMediator. attach asks the Linker for one
 * binding per injected service field, plus a members binding for the JsApiMediator superclass.
 * getDependencies reports these bindings to the graph, and injectMembers fills the fields from
 * them. attach must run before injectMembers, because every binding field stays null until it
 * does. There is no provide key, so this adapter only fills the fields of an instance created
 * elsewhere and never constructs one.
 */
package com.adobe.symp15.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ReadingApiMediator$$InjectAdapter extends Binding<ReadingApiMediator> implements MembersInjector<ReadingApiMediator> {
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<ReadingApi> _readingApi;
  private Binding<FolioDataApi> _folioDataApi;
  private Binding<JsApiMediator> supertype;

  public ReadingApiMediator$$InjectAdapter() {
    // The null provide key makes this a members-only binding. The "members/" string is the key
    // under which it is looked up, and false marks it as not a singleton.
    super(null, "members/com.adobe.symp15.jsapi.ReadingApiMediator", false, ReadingApiMediator.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.adobe.symp15.jsapi.TransactionApi", ReadingApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("com.adobe.symp15.jsapi.DialogApi", ReadingApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.adobe.symp15.jsapi.DeviceApi", ReadingApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("com.adobe.symp15.jsapi.ConfigurationApi", ReadingApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("com.adobe.symp15.jsapi.AnalyticsApi", ReadingApiMediator.class);
    _readingApi = (Binding<ReadingApi>) linker.requestBinding("com.adobe.symp15.jsapi.ReadingApi", ReadingApiMediator.class);
    _folioDataApi = (Binding<FolioDataApi>) linker.requestBinding("com.adobe.symp15.jsapi.FolioDataApi", ReadingApiMediator.class);
    // The two extra flags let the superclass binding exist even if JsApiMediator has no injectable
    // fields, and request it as a library binding. injectMembers delegates to it.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/com.adobe.symp15.jsapi.JsApiMediator", ReadingApiMediator.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into the members set rather than the get set, because they are needed
    // only for field injection, not for construction.
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(_readingApi);
    injectMembersBindings.add(_folioDataApi);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ReadingApiMediator object) {
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    object._readingApi = _readingApi.get();
    object._folioDataApi = _folioDataApi.get();
    // The superclass's fields are filled after this class's own seven fields.
    supertype.injectMembers(object);
  }

}

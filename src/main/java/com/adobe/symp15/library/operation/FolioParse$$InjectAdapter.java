package com.adobe.symp15.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<FolioParse>} implementation which satisfies JIT injections of
 * {@link FolioParse}, as well as injecting its members.
 */
public final class FolioParse$$InjectAdapter extends Binding<FolioParse>
                                                    implements MembersInjector<FolioParse> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<Operation> supertype;

  public FolioParse$$InjectAdapter() {
    // The provide key is null, so this adapter only injects members. FolioParse is built with a
    // folio and an index and then handed here for field injection.
    super(null, "members/com.adobe.symp15.library.operation.FolioParse", false, FolioParse.class);
  }

/**
   * Used internally by the injection framework to link its generated bindings together.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding(
        "com.adobe.symp15.library.operation.OperationFactory", FolioParse.class);
    // This requests the members binding of Operation, so the fields Operation itself injects are
    // filled along with this subclass's field.
    supertype = (Binding<Operation>)linker.requestBinding(
        "members/com.adobe.symp15.library.operation.Operation", FolioParse.class, false, true);
  }

  /**
   * Used internally by the injection framework to register this injector's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects dependencies into the fields and methods of {@code object}.
   */
  @Override
  public void injectMembers(FolioParse object) {
    // The field is package-private, which lets this adapter assign it directly. The superclass's
    // members are injected afterwards.
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }
}

/*
 * Dagger binding that only injects members into JavascriptEventToViewerGesture: attach resolves
 * the FolioViewGestureDetector binding, getDependencies reports it, and injectMembers copies its
 * value into the object's field. attach must run before injectMembers.
 */
package com.adobe.symp15.webview;

import com.adobe.symp15.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<FolioViewGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // The null provide key means this binding cannot create instances; the class is constructed
    // with a web view argument, and only its field is filled here.
    super(null, "members/com.adobe.symp15.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  @Override
  public void attach(Linker linker) {
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.adobe.symp15.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    object._centralGestureDetector = _centralGestureDetector.get();
  }

}

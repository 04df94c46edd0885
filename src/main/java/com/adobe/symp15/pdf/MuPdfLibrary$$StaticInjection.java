/*
 * Dagger static injection for MuPdfLibrary: attach requests the BitmapPool binding, and inject
 * then writes its instance into the static MuPdfLibrary._bitmapPool.
 */
package com.adobe.symp15.pdf;

import com.adobe.symp15.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

@SuppressWarnings("unchecked")
public final class MuPdfLibrary$$StaticInjection extends StaticInjection{
  private Binding<BitmapPool> _bitmapPool;

  public MuPdfLibrary$$StaticInjection() {
  }
  
  @Override
  public void attach(Linker linker) {
      _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.adobe.symp15.image.BitmapPool", MuPdfLibrary.class);
  }

  @Override 
  public void inject() {
    // Must run before any document is created, because newPdfDocument passes this static pool to
    // every MuPdfDocument it builds.
    MuPdfLibrary._bitmapPool = (BitmapPool) _bitmapPool.get();
  }
}

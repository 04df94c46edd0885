/*
 * Singleton factory that builds a PreviewCachingStrategy for a given cover grid, giving each one
 * the same injected preview provider.
 */
package com.adobe.symp15.library;

import com.adobe.symp15.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreviewCachingStrategyFactory
{
  @Inject
  FolioPreviewProvider _folioPreviewProvider;

  public PreviewCachingStrategy create(CoverGridView gridView)
  {

    // Constructing the strategy registers it on the grid as a layout listener right away.
    return new PreviewCachingStrategy(gridView, _folioPreviewProvider);
  }

  @Inject
  public PreviewCachingStrategyFactory()
  {

  }
}

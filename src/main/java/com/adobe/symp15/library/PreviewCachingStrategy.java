/*
 * Keeps a preview provider's memory and disk caching sets in line with the visible part of a cover
 * grid, where each grid item is a list of folios. Scroll callbacks and layout changes both feed
 * updateCachingWindows. It collects the folios within a radius of the visible rows and hands them
 * to the provider. The memory window is rebuilt whenever the first visible position changes. The
 * disk window is rebuilt only on its first run or after a move of at least 250 positions. A layout
 * change resets both windows.
 */
package com.adobe.symp15.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.preview.FolioPreviewProvider;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.Orientation;

import java.util.ArrayList;
import java.util.List;

public class PreviewCachingStrategy
    extends DataSetObserver
    implements View.OnLayoutChangeListener, AbsListView.OnScrollListener
{
  /**
   * Grid positions cached on each side of the visible range; disk uses a much wider radius.
   */
  private static final int IN_MEMORY_CACHE_RADIUS = 8;
  private static final int ON_DISK_CACHE_RADIUS = 500;
  /**
   * Minimum move in first visible position before the disk window is rebuilt.
   */
  private static final int MINIMUM_DISK_CACHE_SHIFT = 250;

  private final CoverGridView _view;
  private final FolioPreviewProvider _previewProvider;

  /**
   * -1 means no window yet, which forces the next update to run.
   */
  private int _lastMemoryUpdatePosition = -1;
  private int _lastDiskUpdatePosition = -1;

  public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider provider)
  {

    _previewProvider = provider;
    _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
    _view = view;

    // Registers itself, so layout changes reset the windows without the caller doing anything.
    _view.addOnLayoutChangeListener(this);
  }

  /**
   * Only positions matter; scroll state changes are ignored.
   */
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState)
  {

  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                       int totalItemCount)
  {

    updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
  }

  private void updateCachingWindows(int firstVisibleItem, int visibleItemCount,
                                    int totalItemCount)
  {

    // With nothing visible or an empty grid, both windows stay as they were.
    if (visibleItemCount > 0 && totalItemCount > 0) {
      if (_lastMemoryUpdatePosition != firstVisibleItem) {
        // Example: first 20, visible 6, total 30 gives from 12 and to min(29, 25 + 8) = 29, which
        // is clamped to the last item.
        int fromPosition = Math.max(0, firstVisibleItem - IN_MEMORY_CACHE_RADIUS);
        int toPosition = Math.max(0, Math.min(
            totalItemCount - 1,
            (firstVisibleItem + visibleItemCount - 1) + IN_MEMORY_CACHE_RADIUS));
        int foliosCount = toPosition - fromPosition + 1;
        List<Folio> folios = new ArrayList<Folio>(foliosCount);
        for (int i = fromPosition; i <= toPosition; ++i) {
          // Assumes each adapter item is a list of folios; null items are skipped.
          List<Folio> group = (List<Folio>) _view.getItemAtPosition(i);
          if (group != null) {
            folios.addAll(group);
          }
        }
        _previewProvider.setFoliosToCacheInMemory(folios);
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)",
            fromPosition, toPosition);
        // Only the first position is stored, so a change in visible count alone does not rebuild
        // the window.
        _lastMemoryUpdatePosition = firstVisibleItem;
      }
      // Example: last update at 100, a scroll to 349 keeps the old disk window, and a scroll to
      // 350 rebuilds it around 350 ± 500.
      if (_lastDiskUpdatePosition == -1 ||
          Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= MINIMUM_DISK_CACHE_SHIFT) {
        int fromPosition = Math.max(0, firstVisibleItem - ON_DISK_CACHE_RADIUS);
        int toPosition = Math.max(0, Math.min(
            totalItemCount - 1,
            (firstVisibleItem + visibleItemCount - 1) + ON_DISK_CACHE_RADIUS));
        int foliosCount = toPosition - fromPosition + 1;
        List<Folio> folios = new ArrayList<Folio>(foliosCount);
        for (int i = fromPosition; i <= toPosition; ++i) {
          List<Folio> group = (List<Folio>) _view.getItemAtPosition(i);
          if (group != null) {
            folios.addAll(group);
          }
        }
        _previewProvider.setFoliosToCacheOnDisk(folios);
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)",
            fromPosition, toPosition);
        _lastDiskUpdatePosition = firstVisibleItem;
      }
    }
  }

  private void invalidateCurrentCachingWindow()
  {

    _lastDiskUpdatePosition = -1;
    _lastMemoryUpdatePosition = -1;
  }

  @Override
  public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
                             int oldTop, int oldRight, int oldBottom)
  {

    // Computed as last minus first, so first 10 and last 15 give 5, and a single visible item
    // gives 0, which skips the update.
    final int visibleItemsCount = _view.getLastVisiblePosition() -
        _view.getFirstVisiblePosition();
    if (visibleItemsCount > 0) {
      invalidateCurrentCachingWindow();
      // The reset comes first, so both windows are rebuilt even when the first visible position is
      // unchanged.
      updateCachingWindows(_view.getFirstVisiblePosition(), visibleItemsCount,
          _view.getAdapter().getCount());
    }
  }
}

/*
 * Keeps a running estimate of the memory reserved by content during a memory pass. The budget is
 * capped at 40% of the device's maximum memory. Callers must bracket `addContent`/`removeContent`
 * between `startMemoryPass` and `endMemoryPass`, and `addContent` returns false once the estimate
 * exceeds the cap. The first out-of-memory report shrinks every non-IN_VIEW WindowLocation to
 * OUTSIDE. Each recovery step posts a runnable that dispatches the invalidate signal on the UI
 * thread. `onLifecycleWindowsInvalidated` restores the windows and clears the bookkeeping.
 */
package com.adobe.symp15.content;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.content.delegates.IContentLifecycle;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.folioview.controller.WindowLocation;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.signal.SignalFactory;
import com.adobe.symp15.utils.DeviceUtils;
import com.adobe.symp15.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MemoryManager
{

    @Inject ThreadUtils _threadUtils;
    @Inject DeviceUtils _deviceUtils;

    private boolean _memoryUpdateActive = false;
    /**
     * Set by the first out-of-memory report and cleared only by `onLifecycleWindowsInvalidated`,
     * so the windows shrink at most once per reset.
     */
    private boolean _loadWindowsDecreased = false;
    private int _reservedMemory = 0;
    /**
     * Becomes false once IN_VIEW content overflows the budget in the current pass. After that,
     * only IN_VIEW content may be added until the next pass starts.
     */
    private boolean _inViewContentCanFit = true;
    /**
     * Content already reported as out of memory. Membership depends on the content's own equals
     * and hashCode.
     */
    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();
    private final Runnable _invalidateReservedMemoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;

    @Inject
    public MemoryManager(SignalFactory signalFactory)
    {
        // Must run before the next lines, which read `_deviceUtils`.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _invalidateReservedMemorySignal = signalFactory.createSignal();
        // The value from `getMaxMemory` is treated as megabytes. For example, 256 becomes
        // 268,435,456 bytes.
        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024; // Bytes
        // Continuing the example, 268,435,456 × 0.4 truncates to 107,374,182 bytes.
        _maxReservedMemory = (int)(_maxDeviceMemory * 0.4f);
    }

    public Signal<Void> getInvalidateReservedMemorySignal()
    {
        return _invalidateReservedMemorySignal;
    }

    public synchronized void startMemoryPass()
    {
        // Passes cannot overlap; a second start before the end throws.
        if (_memoryUpdateActive)
        {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }
        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    public boolean addContent(IContent content, WindowLocation location, IContentLifecycle.LifecycleState state)
    {
        // Throws once IN_VIEW content has failed to fit and a non-IN_VIEW item is still being
        // added.
        if (!_inViewContentCanFit && (state != IContentLifecycle.LifecycleState.IN_VIEW))
        {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }
        int estimate = content.getMemoryEstimate(state);
        // The estimate is added even when it overflows. For example, with a cap of 100, a reserve
        // of 90 and an estimate of 20, the reserve becomes 110 and the method returns false. The
        // caller must call `removeContent` to take the amount back.
        _reservedMemory += estimate;
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, location, state, content.getClass().getSimpleName(), estimate);
        if (_reservedMemory > _maxReservedMemory)
        {
            if (state == IContentLifecycle.LifecycleState.IN_VIEW)
            {
                _inViewContentCanFit = false;
            }
            return false;
        }

        return true;
    }

    public void removeContent(IContent content, WindowLocation location, IContentLifecycle.LifecycleState state)
    {
        // The state passed in must match the one used in `addContent`, because the estimate
        // depends on it and a mismatch leaves the total unbalanced.
        int estimate = content.getMemoryEstimate(state);
        _reservedMemory -= estimate;
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, location, state, content.getClass().getSimpleName(), estimate);
    }

    public synchronized void endMemoryPass()
    {
        if (!_memoryUpdateActive)
        {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }
        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
        _memoryUpdateActive = false;
    }

    public synchronized boolean isMemoryPassActive()
    {
        return _memoryUpdateActive;
    }

    public synchronized void onOutOfMemory(Object content, IContentLifecycle.LifecycleState state)
    {
        // Repeated reports for the same content are ignored until `onLifecycleWindowsInvalidated`
        // clears the set.
        if (_outOfMemoryContent.contains(content))
        {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", state, content);
            return;
        }

        _outOfMemoryContent.add(content);

        // The first report shrinks the windows and posts the invalidation immediately. Later
        // IN_VIEW reports retry after 3000 ms, and later reports for other states are only logged.
        if (!_loadWindowsDecreased)
        {
            _loadWindowsDecreased = true;
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", state, content);
            for (WindowLocation location : WindowLocation.values())
            {
                if (location != WindowLocation.IN_VIEW)
                {
                    location.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
                }
            }
            _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
        }
        else if (state == IContentLifecycle.LifecycleState.IN_VIEW)
        {
            DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", state, content.getClass().getSimpleName(), 3000);
            _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 3000, true);
        }
        else
        {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", state, content);
        }
    }

    public synchronized void onLifecycleWindowsInvalidated()
    {
        for (WindowLocation location : WindowLocation.values())
        {
            // Restores each window location's lifecycle state before the flag and the
            // out-of-memory set are cleared, and then an immediate invalidation is posted.
            location.reset();
        }
        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();
        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }

}

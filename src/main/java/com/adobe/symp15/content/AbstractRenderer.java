package com.adobe.symp15.content;

import android.graphics.Rect;

import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.foliomodel.HorizontalJustification;
import com.adobe.symp15.foliomodel.ScalingBehavior;
import com.adobe.symp15.foliomodel.VerticalJustification;
import com.adobe.symp15.image.RefCountedBitmap;
import com.adobe.symp15.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * An Abstract renderer which knows how to render, but can't process the render on it's own. You
 * must give the render a scheduler to run in on this renderer.
 * 
 * Note that this renderer is currently async, but is not thread safe with the non-render methods
 * and should probably not be used across threads? We should just make it thread safe
 */
public abstract class AbstractRenderer
{
    /**
     * Must be set through setLoadPriority before renderAsync is called, or renderAsync throws.
     */
    private LoadPriority _loadPriority = null;
    /**
     * Holds the task in flight; it is cleared when the task completes or is cancelled, so the next
     * renderAsync starts a fresh render.
     */
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
    private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;

    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler)
    {
        _taskScheduler = taskScheduler;
    }

    public boolean isViewportScalable()
    {
        return false;
    }

    public void setViewport(Rect viewport)
    {
    }

    public Rect getViewport()
    {
        return null;
    }

    /**
     * Renders the page asynchronously
     * 
     * @param callback - If a callback is included, it's simply tagged onto the end result of the
     *            rendering task. If this renderer already exists, a callback may have no effect
     * @return the future result of the render
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback)
    {
        if (_loadPriority == null)
        {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }

        // When a render is already pending, the same future is returned and the new callback is
        // not attached.
        ListenableFutureTask<RefCountedBitmap> task = _renderTask;

        // Lazy initialize the render task if we haven't been cancelled
        if (task == null)
        {
            task = ListenableFutureTask.create(new Callable<RefCountedBitmap>()
            {
                @Override
                public RefCountedBitmap call() throws Exception
                {
                    return render();
                }
            });
            // This is added before the caller's callback, so _renderTask is normally cleared
            // before that callback runs, unless an executor reorders them.
            Futures.addCallback(task, new FutureCallback<RefCountedBitmap>()
            {
                @Override
                public void onFailure(Throwable paramThrowable)
                {
                    clearRenderTask();
                }

                @Override
                public void onSuccess(RefCountedBitmap paramV)
                {
                    clearRenderTask();
                }
            }, com.google.common.util.concurrent.MoreExecutors.directExecutor());

            // Add a callback if one was given
            if (callback != null)
                Futures.addCallback(task, callback, com.google.common.util.concurrent.MoreExecutors.directExecutor());

            // Scheduling happens before the field is set; both run under this object's lock, so
            // clearRenderTask waits until the field has been assigned.
            _taskScheduler.schedule(task, _loadPriority);
            _renderTask = task;
        }

        return task;
    }

    /**
     * Sets the load priority and if a task already exists, reschedules the task to reflect the new
     * priority
     */
    public synchronized void setLoadPriority(LoadPriority loadPriority)
    {
        // Compared by reference; an equal but distinct priority object still reschedules.
        if (loadPriority != _loadPriority)
        {
            if (_renderTask != null)
            {
                // The same task is scheduled again under the new priority; whether the old entry
                // is replaced depends on the scheduler.
                _taskScheduler.schedule(_renderTask, loadPriority);
            }
            _loadPriority = loadPriority;
        }
    }

    public synchronized void cancel()
    {
        if (_renderTask != null)
        {
            // Passing true interrupts render() if it is already running; render() declares
            // InterruptedException.
            _renderTask.cancel(true);
        }
        _renderTask = null;
    }

    private synchronized void clearRenderTask()
    {
        _renderTask = null;
    }

    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException,
            OutOfMemoryError;

    public void unload()
    {
    }

    public void setScalingFactor(float xScale, float yScale)
    {
    }

    public void setContentDeclaredSize(Dimension contentDeclaredSize)
    {
    }

    public void setScalingBehavior(ScalingBehavior scalingBehavior)
    {
    }

    public void setWindowSize(Dimension windowSize)
    {
    }

    public void setHorizontalJustification(HorizontalJustification horizontalJustification)
    {
    }

    public void setVerticalJustification(VerticalJustification verticalJustification)
    {
    }
}

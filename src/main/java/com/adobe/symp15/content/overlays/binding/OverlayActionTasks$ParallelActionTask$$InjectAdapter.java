/*
 * Dagger members-injection binding that fills in the single injected field of ParallelActionTask,
 * the background executor that its runActions submits group members to. attach must have linked
 * the binding before injectMembers runs. The task calls this through the application graph at the
 * start of its constructor.
 */
package com.adobe.symp15.content.overlays.binding;

import com.adobe.symp15.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members-injection adapter for {@link OverlayActionTasks.ParallelActionTask}. Fields are
 * set through {@code injectMembers()} rather than the constructor.
 *
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask>
    implements MembersInjector<OverlayActionTasks.ParallelActionTask>
{
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public OverlayActionTasks$ParallelActionTask$$InjectAdapter()
    {
        super(null, "members/com.adobe.symp15.content.overlays.binding.OverlayActionTasks$ParallelActionTask",
            false, OverlayActionTasks.ParallelActionTask.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Looked up by the executor's fully qualified type name, with the task class given as the
        // requester.
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.symp15.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_backgroundExecutor);
    }

    @Override
    public void injectMembers(OverlayActionTasks.ParallelActionTask object)
    {
        // Resolved at injection time, before the task is ever run.
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}

/*
 * Supplies Dagger with a singleton TimeUtils built by its no-argument constructor; there are no
 * dependencies, so only get is overridden.
 */
package com.adobe.symp15.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link com.adobe.symp15.utils.TimeUtils}
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils>
{
    public TimeUtils$$InjectAdapter()
    {
        super("com.adobe.symp15.utils.TimeUtils", "members/com.adobe.symp15.utils.TimeUtils", true, TimeUtils.class);
    }

    @Override
    public TimeUtils get()
    {
        return new TimeUtils();
    }
}

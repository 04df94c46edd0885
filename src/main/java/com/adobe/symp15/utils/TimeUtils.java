/*
 * Returns the current wall-clock time in milliseconds through an injectable singleton rather than
 * a static call.
 */
package com.adobe.symp15.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils
{
    @Inject
    public TimeUtils()
    {
    }

    /******************************
     * Public Methods
     */
    public long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }
}

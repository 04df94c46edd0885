/*
 * Static application-wide helpers that hold the app context and a bitmap pool wrapper, report
 * process memory use and a scaled heap limit, and answer device, OS-version and preference
 * queries. The static DeviceUtils and BitmapPool fields are filled by static injection, which has
 * to happen before init, because init wraps the injected pool. init must also come before close,
 * which clears that pool, and before the calls that go through getAppContext, such as
 * getCurrentMemoryUsage and getMaxHeapLimit. Both memory figures come out in kilobytes.
 */
package com.adobe.reader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.adobe.symp15.foliomodel.Dimension;
import com.adobe.symp15.image.BitmapPool;
import com.adobe.symp15.utils.DeviceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

public class ARApp
{
    private static final int HONEYCOMB = 11;
    private static final int ICE_CREAM_SANDWICH = 14;

    private static final double PRE_HONEYCOMB_MAX_HEAP_LIMIT = 0.7;
    private static final double POST_HONEYCOMB_MAX_HEAP_LIMIT = 0.8;
    /**
     * Cache for getMaxHeapLimit, where 0 means not yet computed.
     */
    private static double sMaxHeapLimit = 0;
    private static final String NEXUS_7 = "Nexus 7";

    @Inject static DeviceUtils _deviceUtils;
    @Inject static BitmapPool _bitmapPool;

    private static ARBitmapPool _arBitmapPool = null;

    private static Context _context = null;

    public static void init(Context context)
    {
    	
        _context = context;
        _arBitmapPool = new ARBitmapPool(_bitmapPool);

    }

    public static void close()
    {
        // Throws a NullPointerException if init was never called, since the pool wrapper is only
        // created there.
        _arBitmapPool.clear();
        _context = null;
    }

    final public static Context getAppContext()
    {
        // Before init or after close this logs and returns null, so callers that chain a call on
        // the result fail.
        if (_context == null)
        {
            Log.e("ARApp", "NULL context");
            return null;
        }
        else
        {
            return _context.getApplicationContext();
        }
    }


    /**
     * Always reports false, since no first-launch state is kept.
     */
    static public boolean checkAndUpdateFirstLaunch()
    {
        return false;
    }
    
    public static int getCurrentMemoryUsage()
    {
    	// getProcessMemoryInfo takes an array of pids and returns one entry per pid, so index 0
    	// below is this process.
    	int[] pids = new int[1];
    	pids[0] = android.os.Process.myPid();
    	
    	ActivityManager activityMgr = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
    	Debug.MemoryInfo[] memoryInfo = activityMgr.getProcessMemoryInfo(pids);
    	int memUsage;
    	
    	if (runningOnICSOrAbove())
    	{
    		// From ICS on, the Dalvik PSS is read directly, in kilobytes.
    		memUsage = memoryInfo[0].dalvikPss;
    	}
    	else // Pre-ICS: approximate Dalvik usage as total PSS minus native PSS
    	{
    		memUsage = memoryInfo[0].getTotalPss() - memoryInfo[0].nativePss;
    	}
        Log.d("ARApp.getCurrentMemoryUsage", "memUsage = " + memUsage + "  dalvikPss = " + memoryInfo[0].dalvikPss + "  otherPss = " + memoryInfo[0].otherPss 
                        + "  nativePss = " + memoryInfo[0].nativePss + "  totalPss = " + memoryInfo[0].getTotalPss());

    	return memUsage;
    }
    
    public static boolean runningOnHoneycombOrAbove()
    {
        return (Build.VERSION.SDK_INT >= HONEYCOMB) ? true : false;
    }

    public static boolean isNexus7()
    {
    	boolean isNexus7 = false;
    	// Case-insensitive match of the device model against the single string "Nexus 7".
    	if(Build.MODEL.equalsIgnoreCase(NEXUS_7))
    	{
    		isNexus7 = true;
    	}
    	return isNexus7;
    }

    public static double getMaxHeapLimit()
    {
    	// Computed once and cached, but if the memory class were 0 the result stays 0 and is
    	// recomputed on every call.
    	if(sMaxHeapLimit == 0)
    	{
	    	int heapLimit = getMemoryClass();
	    	if(runningOnHoneycombOrAbove())
	    	{
	    		// The memory class is in megabytes, so multiplying by 1024 gives kilobytes and 80%
	    		// of that is kept, for example 64 MB gives 64 * 1024 * 0.8 = 52428.8 KB.
	    		sMaxHeapLimit = heapLimit*1024*POST_HONEYCOMB_MAX_HEAP_LIMIT;
	    	}
	    	else
	    	{
	    		// Older releases keep 70%, for example 32 MB gives 32 * 1024 * 0.7 = 22937.6 KB.
	    		sMaxHeapLimit = heapLimit*1024*PRE_HONEYCOMB_MAX_HEAP_LIMIT;
	    	}
	
	        Log.d("MemoryLog ARApp.getMaxHeapLimit", "Actual heap limit = " + heapLimit + "  maxHeapLimit = " + sMaxHeapLimit 
	                        + "  API level = " + Build.VERSION.SDK_INT);
    	}
    	
    	return sMaxHeapLimit;
    }
    
    //Returns large memory class on >= Honeycomb
    private static int getMemoryClass()
    {
    	final ActivityManager activityManager = (ActivityManager)getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
    	int heapLimit = activityManager.getMemoryClass();
    	int largeHeapLimit;
        if(runningOnHoneycombOrAbove())
        {
        	try
        	{
      	    	// The method is resolved by reflection at run time, and any of the caught
      	    	// reflection failures falls back to the normal memory class.
      	    	Method getLargeMemoryClassMethod = ActivityManager.class.getMethod("getLargeMemoryClass");
    	    	largeHeapLimit = (Integer)getLargeMemoryClassMethod.invoke(activityManager);
        	}
        	catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
        	{
        		// Fall back to the regular memory class
        		largeHeapLimit = heapLimit;
        	}
        }
        else
        {
        	largeHeapLimit = heapLimit;
        }
        
        Log.d("MemoryLog ARApp.getMemoryClass", "Memory class = " + heapLimit + "  Large memory class = " + largeHeapLimit);
        return largeHeapLimit;
    } 

    public static boolean runningOnICSOrAbove()
    {
    	return (Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH) ? true : false;
    }

    public static void setViewModePreference(int viewMode)
    {
        
    }

    public static int getViewModePreference()
    {
        // Fixed value, because setViewModePreference stores nothing and a value that is set is
        // never read back.
        return 2;
    }

    public static void setNightModePreference(boolean nightMode)
    {
        
    }

    public static boolean getNightModePreference()
    {
        // Always false, since setNightModePreference ignores its argument.
        return false;
    }

    // Pool wrapping the injected BitmapPool, created in init().
    public static ARBitmapPool getBitmapPool()
    {
        return _arBitmapPool;
    }

    public static Dimension getDeviceScreenDimension()
    {
        // Needs static injection to have run first, or _deviceUtils is still null.
        return _deviceUtils.getUsableScreenDimensions();
    }
}

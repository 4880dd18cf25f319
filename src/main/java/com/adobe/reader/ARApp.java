/*
 * Application-wide static holder for the context, an ARBitmapPool and injected device helpers,
 * plus memory helpers. Dagger static injection must fill _deviceUtils and _bitmapPool before init,
 * which stores the context and wraps the injected pool; close clears that pool and drops the
 * context. getMaxHeapLimit and getCurrentMemoryUsage both reach ActivityManager through
 * getAppContext, so they need init to have run, and both give kilobyte figures that can be
 * compared with each other. The view mode and night mode preference methods keep no state and
 * return fixed values.
 */
package com.adobe.reader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Debug;
import android.os.Process;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.image.BitmapPool;
import pl.welnelix.gdynia.android.utils.DeviceUtils;

public class ARApp
{    
    /** Caches the loaded bitmap objects */
    private static ARBitmapPool _arBitmapPool = null;
    
    
    /** The reference of the application context for this application */
    private static Context _context = null;

    @Inject
    static DeviceUtils _deviceUtils;
    @Inject
    static BitmapPool _bitmapPool;

    /**
     * Must run after static injection, because the ARBitmapPool is built around _bitmapPool;
     * calling init again replaces the pool without clearing the old one.
     */
    public static void init(Context context)
    {
        _context = context;
        _arBitmapPool = new ARBitmapPool(_bitmapPool);
    }

    /**
     * Dereferences the pool created by init, so it is only valid after init has run.
     */
    public static void close()
    {
        _arBitmapPool.clear();
        _context = null;
    }

    /**
     * Returns the Application context for the given Application
     */
    public static final Context getAppContext()
    {
        // The context is null before init and after close; otherwise the application-level context
        // of the stored one is returned, not the stored context itself.
        if (_context == null)
        {
            Log.e("ARApp", "NULL context");
            return null;
        }
        else
            return _context.getApplicationContext();
    }

    /**
     * First-launch tracking is not supported; always returns false.
     */
    public static boolean checkAndUpdateFirstLaunch()
    {
        return false;
    }
    
    private static final int HONEYCOMB = 11;
    private static final int ICE_CREAM_SANDWICH = 14;
    
    /**
     * Zero means not yet computed; getMaxHeapLimit caches its first result here.
     */
    private static double sMaxHeapLimit = 0;
    private static final double POST_HONEYCOMB_MAX_HEAP_LIMIT = 0.8;
    private static final double PRE_HONEYCOMB_MAX_HEAP_LIMIT = 0.7;
    
    /**
     * Returns the Dalvik memory usage (PSS) of this process.
     */
    public static int getCurrentMemoryUsage()
    {
        // Only this process is queried, so the result array has a single entry, read at index
        // zero.
        int[] pids = new int[] { Process.myPid() };
        ActivityManager manager = (ActivityManager)getAppContext().getSystemService(Activity.ACTIVITY_SERVICE);
        Debug.MemoryInfo dmi[] = manager.getProcessMemoryInfo(pids);
        
        int memUsage;
        
        // From API 14 the Dalvik heap PSS is used directly; earlier, native PSS is subtracted from
        // the total, e.g. a total of 30000 kB with 12000 kB native gives 18000 kB.
        if(runningOnICSOrAbove()) {
            memUsage = dmi[0].dalvikPss;
        }  else  {
            memUsage = dmi[0].getTotalPss() - dmi[0].nativePss;
        }
        
        Log.d("ARApp.getCurrentMemoryUsage", "memUsage = " + memUsage
                        +"  dalvikPss = " + dmi[0].dalvikPss 
                        + "  otherPss = " + dmi[0].otherPss 
                        + "  nativePss = " + dmi[0].nativePss 
                        + "  totalPss = " + dmi[0].getTotalPss());
        
        return memUsage;
    }
    
    public static boolean runningOnHoneycombOrAbove()
    {
        return (VERSION.SDK_INT >= HONEYCOMB);
    }
    
    public static boolean isNexus7()
    {
        return Build.MODEL.equalsIgnoreCase("Nexus 7");
    }

    /**
     * This function is used to get the app heap limit
     */
    public static double getMaxHeapLimit() 
    {
        // Computed once: e.g. a memory class of 64 MB on API 11 or later gives 64 * 1024 * 0.8 =
        // 52428.8 kB, while below API 11 the 0.7 factor gives 45875.2 kB.
        if (sMaxHeapLimit == 0)
        {
            int memoryClass = getMemoryClass();
            
            if (runningOnHoneycombOrAbove())
                sMaxHeapLimit = memoryClass * 1024 * POST_HONEYCOMB_MAX_HEAP_LIMIT;
            else
                sMaxHeapLimit = memoryClass * 1024 * PRE_HONEYCOMB_MAX_HEAP_LIMIT;
            
            Log.d("MemoryLog ARApp.getMaxHeapLimit", "Actual heap limit = " + memoryClass + "  maxHeapLimit = " + sMaxHeapLimit + "  API level = " + android.os.Build.VERSION.SDK_INT);
        }
        
        return sMaxHeapLimit;
    }
    
    private static int getMemoryClass()
    {
        final ActivityManager activityManager = (ActivityManager)getAppContext().getSystemService(Activity.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();
        int largeMemoryClass = memoryClass;
        
        // The large memory class is looked up by reflection and only from API 11; any reflection
        // failure leaves it equal to the normal memory class, which is then returned.
        if (runningOnHoneycombOrAbove())
        {
            try
            {
                final Method getLargeMemoryClassMethid = ActivityManager.class.getMethod("getLargeMemoryClass");
                largeMemoryClass = (Integer)getLargeMemoryClassMethid.invoke(activityManager);
            }
            catch (final NoSuchMethodException nsme)
            {
                // Ignore, we'll keep value equal to memory class
            }
            catch (final IllegalArgumentException e)
            {
                // Ignore, we'll keep value equal to memory class
            }
            catch (final IllegalAccessException e)
            {
                // Ignore, we'll keep value equal to memory class
            }
            catch (final InvocationTargetException e)
            {
                // Ignore, we'll keep value equal to memory class
            }
        }
        
        Log.d("MemoryLog ARApp.getMemoryClass", "Memory class = " + memoryClass + "  Large memory class = " + largeMemoryClass);

        return largeMemoryClass;
    }
    
    public static boolean runningOnICSOrAbove()
    {
        return (VERSION.SDK_INT >= ICE_CREAM_SANDWICH);
    }
    
     public static void setViewModePreference(int viewMode)
     {
     }
     
     public static int getViewModePreference()
     {
         // Fixed view mode; the setter above stores nothing, so this value never changes.
         return 2;
     }
     
     public static void setNightModePreference(boolean isNightMode)
     {
     }
     
     public static boolean getNightModePreference()
     {
         return false;
     }
     
     public static ARBitmapPool getBitmapPool()
     {
         return _arBitmapPool;
     }
     
     public static Dimension getDeviceScreenDimension()
     {
         // Depends on static injection having set _deviceUtils.
         return _deviceUtils.getUsableScreenDimensions();
     }
}

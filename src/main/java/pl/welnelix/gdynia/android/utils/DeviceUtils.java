/*
 * Answers questions about the device and the installed package for the rest of the app, reading
 * from the injected Context on each call. Only the device id is cached: it is read from a private
 * preferences file, or first written there, and then held in a field. Version facts come from
 * PackageManager through getPackageInfo, and its failure yields an empty string rather than null.
 * Screen and orientation answers follow the current configuration, so they change when the device
 * rotates.
 */
package pl.welnelix.gdynia.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.model.Orientation;

/**
 * Facts about the device and the installed application: identity, version, memory, screen.
 */
@Singleton
public class DeviceUtils
{
    /**
     * These two names locate the stored id; changing either one makes existing installations
     * generate a new id.
     */
    private static final String DEVICE_PREFS = "DevicePrefs";
    private static final String DEVICE_ID_KEY = "deviceId";

    private final Context _context;
    private String _deviceId = null;

    @Inject
    public DeviceUtils(Context context)
    {
        _context = context;
    }

    /**
     * A random id made on first use and kept in the app's preferences, so it stays the same for
     * the life of the installation.
     */
    public synchronized String getDeviceId()
    {
        // The method is synchronized so that two threads cannot each create and store a different
        // id on first use.
        if (_deviceId == null)
        {
            SharedPreferences prefs = _context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
            _deviceId = prefs.getString(DEVICE_ID_KEY, null);
            if (_deviceId == null)
            {
                _deviceId = UUID.randomUUID().toString();
                // commit writes synchronously, so the id is on disk before it is returned.
                prefs.edit().putString(DEVICE_ID_KEY, _deviceId).commit();
            }
        }
        return _deviceId;
    }

    public String getDeviceName()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getApplicationId()
    {
        return _context.getPackageName();
    }

    /**
     * The version name shown to users, or "" when the package cannot be read.
     */
    public String getMarketingVersion()
    {
        PackageInfo info = getPackageInfo();
        return (info != null && info.versionName != null) ? info.versionName : "";
    }

    /**
     * The version name followed by the version code, e.g. "1.0.1"; "" when the package cannot be
     * read. Never null.
     */
    public String getClientVersion()
    {
        PackageInfo info = getPackageInfo();
        if (info == null || info.versionName == null)
        {
            return "";
        }
        return info.versionName + "." + info.versionCode;
    }

    public Orientation getCurrentOrientation()
    {
        int orientation = _context.getResources().getConfiguration().orientation;
        // Every value other than landscape, an undefined one included, counts as portrait.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * The heap the app may use, in megabytes: the larger of the normal and the large memory class.
     */
    public int getMaxMemory()
    {
        ActivityManager activityManager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        // Both values are in megabytes; taking the maximum reports the large-heap figure whenever
        // it is the higher one.
        return Math.max(activityManager.getMemoryClass(), activityManager.getLargeMemoryClass());
    }

    /**
     * Applies the screen orientation that the manifest declares for the activity, if it declares
     * one.
     */
    public void setOrientationFromManifestLock(Activity activity)
    {
        try
        {
            // Flags of 0 ask only for the basic activity info, which already includes the declared
            // screenOrientation.
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            // An activity that declares no orientation keeps whatever orientation is currently
            // requested.
            if (info.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            {
                activity.setRequestedOrientation(info.screenOrientation);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            DpsLog.w(DpsLogCategory.UTILS, e, "DeviceUtils.setOrientationFromManifestLock: activity not found");
        }
    }

    /**
     * The size of the display area available to the app, in pixels.
     */
    public Dimension getUsableScreenDimensions()
    {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        // Width and height follow the current orientation and swap when the device rotates;
        // callers that need a fixed order sort the two themselves.
        return new Dimension(metrics.widthPixels, metrics.heightPixels);
    }

    private PackageInfo getPackageInfo()
    {
        try
        {
            return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            DpsLog.w(DpsLogCategory.UTILS, e, "DeviceUtils: package info not found");
            // A null here makes both version getters return an empty string.
            return null;
        }
    }
}

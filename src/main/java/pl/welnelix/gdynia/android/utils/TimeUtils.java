/*
 * Supplies the current wall-clock time in milliseconds through an injectable object instead of a
 * static call.
 */
package pl.welnelix.gdynia.android.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The clock used by services that check expiry times.
 */
@Singleton
public class TimeUtils
{
    @Inject
    public TimeUtils()
    {
    }

    public long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }
}

/*
 * A static logging front end over android.util.Log. Each method checks the category's enabled
 * flag, formats the message and writes it under the category's tag at the matching priority. The
 * debug and verbose methods check the flag but write nothing. toast also shows the formatted text
 * as a long Toast on the application context. All formatting goes through one helper, so a bad
 * format string never throws out of a logging call.
 */
package pl.welnelix.gdynia.android.debug.log;

import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import pl.welnelix.gdynia.android.MainApplication;

/**
 * General logging for the DPS app framework. Formats messages and passes them to
 * android.util.Log. Every log function takes a category, and output is only produced when that
 * category is enabled.
 */
public final class DpsLog
{
    /**
     * Reports a condition that should never occur through Log.wtf, with the throwable attached.
     * Like every method here except toast, this one calls isEnabled on the category directly, so
     * the category must be non-null.
     */
    public static void wtf(final DpsLogCategory category, final Throwable throwable,
                           final String formatString, final Object... args)
    {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(formatString, args), throwable);
        }
    }

    public static void wtf(final DpsLogCategory category, final String formatString,
                           final Object... args)
    {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(formatString, args));
        }
    }

    public static void e(final DpsLogCategory category, final Throwable throwable,
                         final String formatString, final Object... args)
    {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(formatString, args), throwable);
        }
    }

    public static void e(final DpsLogCategory category, final String formatString,
                         final Object... args)
    {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(formatString, args));
        }
    }

    /**
     * Log.e has no overload that takes only a tag and a throwable, so an empty message is passed
     * to log just the throwable.
     */
    public static void e(final DpsLogCategory category, final Throwable throwable)
    {
        if (category.isEnabled()) {
            Log.e(category.getTag(), "", throwable);
        }
    }

    public static void w(final DpsLogCategory category, final Throwable throwable,
                         final String formatString, final Object... args)
    {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(formatString, args), throwable);
        }
    }

    public static void w(final DpsLogCategory category, final String formatString,
                         final Object... args)
    {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(formatString, args));
        }
    }

    /**
     * Log.w does have a tag-plus-throwable overload, so no empty message is needed here, unlike
     * the matching e method.
     */
    public static void w(final DpsLogCategory category, final Throwable throwable)
    {
        if (category.isEnabled()) {
            Log.w(category.getTag(), throwable);
        }
    }

    public static void i(final DpsLogCategory category, final Throwable throwable,
                         final String formatString, final Object... args)
    {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(formatString, args), throwable);
        }
    }

    public static void i(final DpsLogCategory category, final String formatString,
                         final Object... args)
    {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(formatString, args));
        }
    }

    /**
     * The category is checked but nothing is written, so debug calls cost only the flag check and
     * the caller's argument array; the v methods below behave the same way.
     */
    public static void d(final DpsLogCategory category, final Throwable throwable,
                         final String formatString, final Object... args)
    {
        if (category.isEnabled()) {
            // Debug output is disabled.
        }
    }

    public static void d(final DpsLogCategory category, final String formatString,
                         final Object... args)
    {
        if (category.isEnabled()) {
            // Debug output is disabled.
        }
    }

    public static void v(final DpsLogCategory category, final Throwable throwable,
                         final String formatString, final Object... args)
    {
        if (category.isEnabled()) {
            // Verbose output is disabled.
        }
    }

    public static void v(final DpsLogCategory category, final String formatString,
                         final Object... args)
    {
        if (category.isEnabled()) {
            // Verbose output is disabled.
        }
    }

    /**
     * Logs a warning and shows it as a long toast. Nothing happens when the category is null or
     * disabled.
     * 
     * @param category
     *            logging category
     * @param formatString
     *            format string
     * @param args
     *            arguments for format replacements
     */
    public static void toast(final DpsLogCategory category, final String formatString,
                             final Object... args)
    {
        // Unlike the other methods, toast accepts a null category and simply skips all output.
        if (category == null || category.isEnabled() != true) {
            return;
        }

        String output = null;

        // A null format string is not formatted and leaves output null, so the toast below is not
        // shown.
        if (formatString != null) {
            output = createFormattedString(formatString, args);
        }

        Log.w(category.getTag(), output);

        if (output != null) {
            // The application context is used because this static method has no Activity.
            // Toast.makeText must be called from a thread with a Looper, normally the main thread.
            Toast.makeText(MainApplication.getAppContext(), output, Toast.LENGTH_LONG).show();
        }
    }

    private static String createFormattedString(final String formatString, final Object... args)
    {
        String outputString;

        try {
            // Locale.US keeps number formatting the same on every device: %.2f of 1.5 gives 1.50,
            // never 1,50 as it would under a Polish locale.
            outputString = String.format(Locale.US, formatString, args);
        } catch (final Exception exception) {
            // Any formatting failure, such as %d given a String, is caught, and the exception's
            // toString becomes the logged text instead of an exception escaping to the caller.
            outputString = exception.toString();
        }

        return outputString;
    }

    /**
     * Private constructor; this class only holds static operations.
     */
    private DpsLog()
    {}
}

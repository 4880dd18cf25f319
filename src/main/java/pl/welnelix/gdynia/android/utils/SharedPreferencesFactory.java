/*
 * Puts the application Context's two ways of opening SharedPreferences behind an injectable
 * singleton, so classes can get a named preferences file or the app-wide default one without
 * holding a Context.
 */
package pl.welnelix.gdynia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out the application's shared preferences, so that callers need no context of their own.
 */
@Singleton
public class SharedPreferencesFactory
{
    private final Context _context;

    @Inject
    public SharedPreferencesFactory(Context context)
    {
        _context = context;
    }

    public SharedPreferences getSharedPreferences(String name, int mode)
    {
        return _context.getSharedPreferences(name, mode);
    }

    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager()
    {
        // The default file is the one that PreferenceManager-based settings screens read and
        // write; it is separate from every named file.
        return PreferenceManager.getDefaultSharedPreferences(_context);
    }
}

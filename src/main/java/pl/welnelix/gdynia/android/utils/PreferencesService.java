package pl.welnelix.gdynia.android.utils;

import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;

@Singleton
public class PreferencesService
{

	/** Shared preferences reference */
	private SharedPreferences _sharedPreferences;
	/**
	 * Preferences are fetched on first use rather than in the constructor.
	 */
	private SharedPreferencesFactory _sharedPreferencesFactory;
	
	/**
	 * Class constructor
	 * 
	 * @param sharedPreferencesFactory factory providing shared preferences
	 */
	@Inject
	public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory)
	{
		_sharedPreferences = null;
		_sharedPreferencesFactory = sharedPreferencesFactory;
	}

	
	/**
	 * Returns shared preferences reference
	 * 
	 * @return shared preferences reference
	 */
	public SharedPreferences getSharedPreferences()
	{
		// Lazy loading keeps the constructor cheap; later calls reuse the same instance.
		if (_sharedPreferences == null)
		{
			_sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
		}
		
		return _sharedPreferences;
	}
	
	
	/**
	 * Sets boolean value in preferences 
	 * 
	 * @param key resource ID of key
	 * @param value value
	 */
	public void setBoolean(int key, boolean value)
	{
		// Keys are string resource IDs resolved through the application context, so one key name
		// serves settings screens and code.
		String keyString = MainApplication.getAppContext().getString(key);
		// apply writes to disk asynchronously, but the in-memory value is visible at once.
		getSharedPreferences().edit().putBoolean(keyString, value).apply();
	}
	
	
	/**
	 * Returns boolean value stored in preferences
	 * 
	 * @param key resource ID of key
	 * @return value
	 */
	public Boolean getBoolean(int key)
	{
		// Returns null when the key was never set, so callers can tell unset from false.
		Boolean value = null;
		String keyString = MainApplication.getAppContext().getString(key);
		
		if (getSharedPreferences().contains(keyString))
		{
			// The default false is never used because contains has already been checked.
			value = getSharedPreferences().getBoolean(keyString, false);
		}
		
		return value;
	}
	
	
	/**
	 * Returns boolean value stored in preferences
	 * 
	 * @param key resource ID of key
	 * @param defaultValue default value
	 * @return value
	 */
	public boolean getBoolean(int key, boolean defaultValue)
	{
		String keyString = MainApplication.getAppContext().getString(key);
		return getSharedPreferences().getBoolean(keyString, defaultValue);
	}
	
	
	/**
	 * Registers on changed listener
	 * 
	 * @param listener listener ( <code>OnSharedPreferenceChangeListener</code>)
	 */
	public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		// SharedPreferences keeps listeners weakly, so callers must hold a reference or the
		// listener stops firing.
		getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
	}
	
}

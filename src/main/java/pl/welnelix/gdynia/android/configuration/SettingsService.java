/*
 * Serves string-keyed settings loaded once from LocalSettingsReader, and overwrites the endpoint
 * keys listed in _endpointMap with URLs fetched from ConfigService. When a configuration-service
 * origin is set, the constructor either schedules the refresher on the background executor at once
 * (if online) or registers a network-change handler that schedules it once connectivity returns.
 * After a successful fetch the refresher unregisters that handler. getString also runs the
 * refresher synchronously for endpoint keys whose endpoints have not been fetched yet. The typed
 * getters build on getString and return null when a value is absent or cannot be parsed.
 */
package pl.welnelix.gdynia.android.configuration;

import android.net.NetworkInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.TargetDimension;
import pl.welnelix.gdynia.android.library.model.Marketplace;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.NetworkUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * Acts as a facade and manager for configuration service and local settings.
 * Maintains a map of endpoint urls based on settings keys. Refreshes this map
 * asynchronously from the configuration service once per instantiation based on
 * network state.
 */
@Singleton
public class SettingsService {
    private ConfigService _configService;
    private LocalSettingsReader _localSettingsReader;
    private NetworkUtils _networkUtils;
	private BackgroundExecutor _backgroundExecutor;
    /**
     * Holds the map returned by the reader, not a copy. The refresher writes into it, possibly
     * from a background thread, while getString reads it.
     */
    private Map<String, Object> _settings;
    
    /**
     * Maps each settings key to its key in the config service's endpoints map. Only these keys are
     * replaced after a successful fetch.
     */
    static Map<String, String> _endpointMap = new HashMap<String, String>();
    static {
    	// Setting Key -> Endpoint Config Key
    	_endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
    	_endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
    	_endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
    	_endpointMap.put("Endpoints/FulfillmentEdge", "edge");
    	_endpointMap.put("Endpoints/FulfillmentOrigin", "origin");
    	_endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");
    	_endpointMap.put("Endpoints/LoggingService", "logging");
    }
    
    @Inject
    public SettingsService(ConfigService configService, LocalSettingsReader localSettingsReader, BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils) {
        _configService = configService;
        _localSettingsReader = localSettingsReader;
        _backgroundExecutor = backgroundExecutor;
        _networkUtils = networkUtils;
		// This must be assigned before the getString call below, which reads _settings.
		_settings = _localSettingsReader.getSettings();
		
		// One-time check for endpoint updates based on whether network is currently available
		if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin"))) {
			if (_networkUtils.isOnline()) { 
				// The refresher field is already set here: Java runs field initializers before the
				// constructor body.
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			} else {
				// The handler stays registered until a refresher run succeeds.
				_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
			}
		} else {
    		DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");			
		}
    }
    
    /**
     * run is synchronized on this Runnable, so a background run and a getString-triggered run
     * cannot overlap. The second one sees hasRetrievedEndpoints as true and skips the fetch.
     */
    private Runnable _endpointSettingsRefresher = new Runnable() {
    	@Override
    	public synchronized void run() {
    		// Check again to avoid unnecessary re-tries
    		if (!_configService.hasRetrievedEndpoints()) {
        		// Update endpoint-relevant settings from config service
        		ConfigService.ViewerRoleResponse viewerRoleResponse = _configService.getViewerRoleEndpoints(getString("Endpoints/ConfigurationServiceOrigin"), 
        				getString("AccountId"), 
        				getString("IntegratorId"),
        				null);

        		// Update settings map with endpoints
        		if (_configService.hasRetrievedEndpoints()) {
        			DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
        			for(Map.Entry<String, String> entry : _endpointMap.entrySet()) {
        				DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + entry.getKey() + " : " + viewerRoleResponse.endpoints.get(entry.getValue()));
        				String endpoint = viewerRoleResponse.endpoints.get(entry.getValue());
        				// When a local value exists, replaceRootPath keeps the fetched URL's host
        				// and adds the local path to it. For example, a fetched path of /v1 and a
        				// local path of /api give /v1/api.
        				if (_settings.containsKey(entry.getKey())) {
        					endpoint = replaceRootPath(endpoint, _settings.get(entry.getKey()).toString());
        				}
        				_settings.put(entry.getKey(), endpoint);
        			}
        			
        			// No further action needed, stop listening to network changes if endpoints were successfully retrieved
        			_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
        		}
    		}
    	}
    };
    
    /**
     * Each network change that finds the device online schedules another refresher run. Runs after
     * a successful fetch do nothing.
     */
    private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
    	@Override
    	public void onDispatch(NetworkInfo eventData) {
    		if (_networkUtils.isOnline()) {
    			_backgroundExecutor.execute(_endpointSettingsRefresher);
    		}
    	}
    };
    
    /**
     * Returns a URL with baseUrl's protocol, host and port, and a path made of baseUrl's path
     * followed by setting's path. Query strings and fragments from both are dropped.
     */
    private String replaceRootPath(String baseUrl, String setting) {
    	URL baseURL;
    	URL settingURL;
    	try {
    		baseURL = new URL(baseUrl);
    	} catch (MalformedURLException mue) {
    		DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + baseUrl);
    		// If either URL fails to parse, the local setting is returned unchanged.
    		return setting;
    		
    	}
    	try {
    		settingURL = new URL(setting);
    	} catch (MalformedURLException mue) {
    		DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + setting);
    		return setting;
    	}
    	
    	try {
    		baseURL = new URL(baseURL.getProtocol(), baseURL.getHost(), baseURL.getPort(),
    				             baseURL.getPath() + settingURL.getPath());
		} catch (MalformedURLException mue) {
			DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");			
		}
		// If composition fails, baseURL is still the parsed fetched URL, so the fetched URL is
		// returned as is.
		setting = baseURL.toString();
    	return setting;
    }
    
    /**
     * The nested getString call uses a key that is not in _endpointMap, so it cannot trigger the
     * refresh again.
     */
    public String getString(String key) {
    	// Just-in-time settings fallback if necessary, only for endpoints
    	if (_endpointMap.containsKey(key)&& 
    		!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin")) &&
    		!_configService.hasRetrievedEndpoints() &&
    		_networkUtils.isOnline()) {
    		// Runs on the caller's thread, so this call can block while the config service is
    		// queried.
    		_endpointSettingsRefresher.run();
    	}
    	
    	// The cast throws ClassCastException for keys holding non-string values, such as
    	// SupportedRenditions.
    	return (String)_settings.get(key);
    }
    
    public Integer getInteger(String key) {
    	String value = getString(key);
    	// Ints.tryParse returns null for text that is not an integer, such as "1.5".
    	return (value != null) ? Ints.tryParse(value) : null;
    }
    
    public Float getFloat(String key) {
    	String value = getString(key);
    	return (value != null) ? Floats.tryParse(value) : null;
    }
    
    public Boolean getBoolean(String key) {
    	Boolean value = null;
    	
    	String stringValue = getString(key);
    	if (stringValue != null) {
    		// Any value other than "true" or "false" (ignoring case) yields null.
    		if ("true".equalsIgnoreCase(stringValue)) {
				value = true;
			} else if ("false".equalsIgnoreCase(stringValue)) {
				value = false;
			}
    	}
    	
    	return value;
    }

    public Marketplace getMarketplace() {
    	Marketplace value = Marketplace.NONE;
    	try {
	    	String marketPlace = getString("Marketplace");
	    	// A missing Marketplace makes getString return null. The resulting
	    	// NullPointerException is caught below and yields NONE.
	    	if(marketPlace.equals("GooglePlay"))
	    		value=Marketplace.GOOGLE;
	    	else if(marketPlace.equals("Samsung"))
	    		value = Marketplace.SAMSUNG;
    	} catch (Throwable error) {
    		value = Marketplace.NONE;
    	}
    	return value;
    }
    
	public Collection<TargetDimension> getSupportedRenditions() {
		// This is an unchecked cast of whatever object the reader stored under this key.
		return (Collection<TargetDimension>) _settings.get("SupportedRenditions");
	}
	
	public boolean isInstantViewingTurnedOn() {
		return false;
	}

	public boolean isAdobeContentViewer()
	{
		// This is true when AccountId is absent or empty.
		return Strings.isNullOrEmpty(getString("AccountId"));
	}
	
	public String getSupportedRenditionsAsServerString() {
		Collection<TargetDimension> supportedRenditions = getSupportedRenditions();
		
    	String renditionsString = null;
    	if (supportedRenditions != null && supportedRenditions.size() > 0) {
    		// Each rendition is written using its toString. This returns null, not an empty
    		// string, when there are no renditions.
    		renditionsString = Joiner.on(",").join(supportedRenditions);
    	}
    	
		return renditionsString;
	}
}

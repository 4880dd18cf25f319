package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the analytics vendor's measurement SDK (class ADMS_Measurement), which is not
 * available from a public package registry. Only the members that analytics/CustomAppMeasurement
 * calls exist. It sends nothing anywhere: it records what it is given. The setters keep the
 * current values; track() and trackLink() each record one {@link Hit} holding a copy of those
 * values, which a test can read through {@link #getHits()}.
 */
public class ADMS_Measurement
{
	private static ADMS_Measurement _sharedInstance;

	private final List<Hit> _hits = new ArrayList<Hit>();
	private final Map<Integer, String> _evars = new HashMap<Integer, String>();
	private final Map<Integer, String> _props = new HashMap<Integer, String>();
	private Activity _activity;
	private String _products;
	private String _appState;
	private String _events;
	private String _visitorId;
	private String _reportSuiteIds;
	private String _trackingServer;
	private String _charSet;
	private String _currencyCode;
	private boolean _offlineTrackingEnabled;

	private ADMS_Measurement()
	{
	}

	public static synchronized ADMS_Measurement sharedInstance(Context context)
	{
		if (_sharedInstance == null)
		{
			_sharedInstance = new ADMS_Measurement();
		}
		return _sharedInstance;
	}

	public synchronized void startActivity(Activity activity)
	{
		_activity = activity;
	}

	public synchronized void stopActivity()
	{
		_activity = null;
	}

	public synchronized void setProducts(String products)
	{
		_products = products;
	}

	public synchronized void setAppState(String appState)
	{
		_appState = appState;
	}

	public synchronized void setEvents(String events)
	{
		_events = events;
	}

	public synchronized void setEvar(int index, String value)
	{
		_evars.put(index, value);
	}

	public synchronized void setProp(int index, String value)
	{
		_props.put(index, value);
	}

	public synchronized void setVisitorID(String visitorId)
	{
		_visitorId = visitorId;
	}

	public synchronized void configureMeasurement(String reportSuiteIds, String trackingServer)
	{
		_reportSuiteIds = reportSuiteIds;
		_trackingServer = trackingServer;
	}

	public synchronized void setCharSet(String charSet)
	{
		_charSet = charSet;
	}

	public synchronized void setCurrencyCode(String currencyCode)
	{
		_currencyCode = currencyCode;
	}

	public synchronized void setOfflineTrackingEnabled(boolean enabled)
	{
		_offlineTrackingEnabled = enabled;
	}

	public synchronized void track()
	{
		_hits.add(new Hit(null, null, null, null, null));
	}

	public synchronized void trackLink(String linkUrl, String linkName, String linkType,
			Hashtable<String, Object> vars, Hashtable<String, Object> contextData)
	{
		_hits.add(new Hit(linkUrl, linkName, linkType, vars, contextData));
	}

	/**
	 * The hits recorded so far, oldest first.
	 */
	public synchronized List<Hit> getHits()
	{
		return new ArrayList<Hit>(_hits);
	}

	/**
	 * One recorded track() or trackLink() call, with the values set at that moment. The link
	 * fields are null for track().
	 */
	public class Hit
	{
		public final String linkUrl;
		public final String linkName;
		public final String linkType;
		public final Map<String, Object> vars;
		public final Map<String, Object> contextData;
		public final Map<Integer, String> evars;
		public final Map<Integer, String> props;
		public final Activity activity;
		public final String products;
		public final String appState;
		public final String events;
		public final String visitorId;
		public final String reportSuiteIds;
		public final String trackingServer;
		public final String charSet;
		public final String currencyCode;
		public final boolean offlineTrackingEnabled;

		private Hit(String linkUrl, String linkName, String linkType, Hashtable<String, Object> vars,
				Hashtable<String, Object> contextData)
		{
			this.linkUrl = linkUrl;
			this.linkName = linkName;
			this.linkType = linkType;
			this.vars = vars == null ? null : Collections.unmodifiableMap(new HashMap<String, Object>(vars));
			this.contextData = contextData == null ? null
					: Collections.unmodifiableMap(new HashMap<String, Object>(contextData));
			this.evars = Collections.unmodifiableMap(new HashMap<Integer, String>(_evars));
			this.props = Collections.unmodifiableMap(new HashMap<Integer, String>(_props));
			this.activity = _activity;
			this.products = _products;
			this.appState = _appState;
			this.events = _events;
			this.visitorId = _visitorId;
			this.reportSuiteIds = _reportSuiteIds;
			this.trackingServer = _trackingServer;
			this.charSet = _charSet;
			this.currencyCode = _currencyCode;
			this.offlineTrackingEnabled = _offlineTrackingEnabled;
		}
	}
}

/*
 * Wraps a single measurement tracker and passes each call straight to it, unchanged. Callers set
 * up reporting with configureMeasurement and the setters, fill eVars, props, events and products,
 * and then send a hit with track or trackLink.
 */
package pl.welnelix.gdynia.android.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

public class CustomAppMeasurement {
	
	/**
	 * Comes from the library's sharedInstance rather than being built here.
	 */
	private final ADMS_Measurement _tracker;
	
	public CustomAppMeasurement(Context pContext) {
		_tracker = ADMS_Measurement.sharedInstance(pContext);
	}
	
	public void startActivity(Activity pActivity) {
		_tracker.startActivity(pActivity);
	}
	
	public void stopActivity() {
		_tracker.stopActivity();
	}
	
	public void setProducts(String pProducts) {
		_tracker.setProducts(pProducts);
	}
	
	public void setAppState(String pState) {
		_tracker.setAppState(pState);
	}
	
	public void setEvents(String pEvents) {
		_tracker.setEvents(pEvents);
	}
	
	/**
	 * pVariable selects the numbered eVar slot that receives pValue.
	 */
	public void setEvar(int pVariable, String pValue) {
		_tracker.setEvar(pVariable, pValue);
	}
	
	/**
	 * pVariable selects the numbered prop slot that receives pValue.
	 */
	public void setProp(int pVariable, String pValue) {
		_tracker.setProp(pVariable, pValue);
	}
	
	public void setVisitorId(String pVisitorId) {
		_tracker.setVisitorID(pVisitorId);
	}
	
	public void configureMeasurement(String pReportSuiteIds, String pTrackingServer) {
		_tracker.configureMeasurement(pReportSuiteIds, pTrackingServer);
	}
	
	public void setCharSet(String pCharSet) {
		_tracker.setCharSet(pCharSet);
	}
	
	public void setCurrencyCode(String pCurrencyCode) {
		_tracker.setCurrencyCode(pCurrencyCode);
	}
	
	public void setOfflineTrackingEnabled(boolean pEnabled) {
		_tracker.setOfflineTrackingEnabled(pEnabled);
	}
	
	/**
	 * Sends a hit carrying whatever values the setters stored beforehand.
	 */
	public void track() {
		_tracker.track();
	}
	
	/**
	 * Sends a link hit; pVars and pContextData pass extra values for this hit only.
	 */
	public void trackLink(String pLinkUrl, 
						  String pLinkName, 
						  String pLinkType, 
						  Hashtable<String, Object> pVars, 
						  Hashtable<String, Object> pContextData) {
		
		_tracker.trackLink(pLinkUrl, pLinkName, pLinkType, pVars, pContextData);
	}
}

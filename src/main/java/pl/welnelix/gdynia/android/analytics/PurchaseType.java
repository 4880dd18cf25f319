/*
 * Classifies how content was acquired. Each category pairs a lowercase analytics label, returned
 * by toString, with the notation used for a folio's entitlement type. Lookups run from a folio or
 * a notation to a category, and from a label back to one.
 */
package pl.welnelix.gdynia.android.analytics;

import pl.welnelix.gdynia.android.model.Folio;

public enum PurchaseType {
	SINGLE("single", "receipt"),
	SUBSCRIPTION("subscription", "subscription"),
	FREE("free", "free"),
	EXTERNAL("external", "integrator"),
	PROMOTION("promotion", "promotion"),
	OTHER("other", "other"),
	UNKNOWN(null, null);
	
	String _purchaseType;
	String _viewerPurchaseTypeNotation;
	
	private PurchaseType(String purchaseType, String viewerNotation) {
		_purchaseType = purchaseType;
		_viewerPurchaseTypeNotation = viewerNotation;
	}
	
	@Override
	public String toString() {
		return _purchaseType;
	}

	public String getViewerPurchaseTypeNotation() {
		return _viewerPurchaseTypeNotation;
	}
	
	public static PurchaseType calculateDownloadEntitlementType(Folio folio) {
		// A free folio is FREE whatever its entitlement type says.
		return folio.isFree() ? FREE : getPurchaseType(folio.getEntitlementType());
	}
	
	public static PurchaseType getPurchaseType(String viewerNotation) { 
		for (PurchaseType purchaseType : PurchaseType.values()) {
			// UNKNOWN has a null notation, so it is skipped before equals is called on it; a null
			// or unmatched notation falls through to UNKNOWN.
			if (PurchaseType.UNKNOWN == purchaseType) continue;
			if (purchaseType.getViewerPurchaseTypeNotation().equals(viewerNotation)) return purchaseType;
		}
		return PurchaseType.UNKNOWN;
	}

	public static PurchaseType fromString(String type) 
	{ 
		if (type != null) 
		{
			String trimmed = type.trim();
			if (trimmed != null)
			{
				for (PurchaseType purchaseType : PurchaseType.values())
				{
					// The match ignores case and runs after trimming, so " Single " gives SINGLE;
					// no match returns null rather than UNKNOWN.
					if (trimmed.equalsIgnoreCase(purchaseType.toString())) 
						return purchaseType;
				} 
			}
		} 
		return null; 
	} 

}

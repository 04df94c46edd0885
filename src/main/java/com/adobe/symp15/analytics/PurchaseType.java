/*
 * Maps purchase categories between a report label, returned by toString, and the viewer's
 * entitlement notation, and picks the category that a folio download is counted under.
 */
package com.adobe.symp15.analytics;

import com.adobe.symp15.model.Folio;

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
    
    PurchaseType(String purchaseType, String viewerPurchaseTypeNotation) {
        _purchaseType = purchaseType;
        _viewerPurchaseTypeNotation = viewerPurchaseTypeNotation;
    }

    @Override
    public String toString() {
        return _purchaseType;
    }
    
    public String getViewerPurchaseTypeNotation() {
    	return _viewerPurchaseTypeNotation;
    }
    
    public static PurchaseType calculateDownloadEntitlementType(Folio folio) {
    	// A free folio counts as FREE whatever its entitlement type says. Otherwise the notation
    	// decides: "receipt" gives SINGLE, and an unlisted value gives UNKNOWN.
    	PurchaseType purchaseType = folio.isFree() ? FREE : getPurchaseType(folio.getEntitlementType());
    	return purchaseType;
    }
    
    public static PurchaseType getPurchaseType(String viewerPurchaseTypeNotation) {
    	for(PurchaseType purchaseType: PurchaseType.values()){
    		// UNKNOWN is skipped because its notation is null. Since equals is called on the
    		// constant's notation, a null argument simply matches nothing and falls through to
    		// UNKNOWN.
    		if(purchaseType != PurchaseType.UNKNOWN && purchaseType.getViewerPurchaseTypeNotation().equals(viewerPurchaseTypeNotation)){
           		return purchaseType;
    		}
    	}
    		
    	return PurchaseType.UNKNOWN;
    }
    
    public static PurchaseType fromString(String stringOfPurchaseType) {
        if (stringOfPurchaseType != null) {
        	// Matching is case-insensitive after trimming, so " Free " gives FREE. UNKNOWN's null
        	// label never matches, so a null or unmatched input yields null rather than UNKNOWN.
        	stringOfPurchaseType = stringOfPurchaseType.trim();
            for (PurchaseType purchaseType : PurchaseType.values()) {
                if (stringOfPurchaseType.equalsIgnoreCase(purchaseType.toString())) {
                    return purchaseType;
                }
            }
        }
        return null;
    }
}

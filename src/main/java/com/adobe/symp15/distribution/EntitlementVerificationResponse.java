package com.adobe.symp15.distribution;

import com.adobe.symp15.model.vo.FolioDescriptor;

/**
 * The distribution server's answer to an entitlement verification: the folio as the server now
 * describes it and the nonce that the download-complete call must send back.
 */
public class EntitlementVerificationResponse
{
	/**
	 * Both fields are non-null in any response that parseEntitlement returns.
	 */
	public FolioDescriptor folioDescriptor = null;
	public String downloadCompleteNonce = null;
}

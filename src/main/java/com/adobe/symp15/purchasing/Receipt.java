/*
 * Holds one purchase receipt from the Google, Amazon or Samsung store in a single immutable shape.
 * Each constructor fills the shared fields plus its own store's fields, and sets every other
 * store's fields to null or false. toString turns the receipt back into a per-store string: the
 * signed JSON and signature for Google, the token and user for Amazon, and Base64-encoded JSON for
 * Samsung. State maps Google's numeric purchase state to a constant.
 */
package com.adobe.symp15.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.library.model.Marketplace;
import com.amazon.inapp.purchasing.Item;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {
	public final String productId;
	public final String purchaseToken;
	public final String userId;
	public final Product.Type type;
	public final Date subscriptionStartDate;
	public final Date subscriptionEndDate;

	public final Marketplace marketplace;
	// Google if !null
	public final String googleOriginalJson;
	public final String googleSignature;
	public final String googleOrderId;
	public final String googlePackageName;
	public final Date googlePurchaseTime;
	public final State googlePurchaseState;
	public final String googlePayload;

	private static final String googleOriginalJsonKey = "signedData";
	private static final String googleSignatureKey = "signature";

	public final String samsungDeviceId;
	public final String samsungPublisherId;
	public final String samsungProductId;
	public final boolean samsungIsTest;

	/**
	 * Constructor for Google receipts
	 */
	public Receipt(String signedData, String signature) throws JSONException {
		marketplace = Marketplace.GOOGLE;
		googleOriginalJson = signedData;
		googleSignature = signature;

		// The JSONObject constructor throws JSONException on malformed text. The opt getters never
		// throw: a missing key yields an empty string, or 0 for numbers. So an absent purchaseTime
		// becomes the epoch, and an absent purchaseState becomes 0, which is PURCHASED.
		JSONObject json = new JSONObject(googleOriginalJson);
		productId = json.optString("productId");
		purchaseToken = json.optString("purchaseToken");
		googleOrderId = json.optString("orderId");
		googlePackageName = json.optString("packageName");
		googlePurchaseTime = new Date(json.optLong("purchaseTime"));
		// fromInt throws IllegalArgumentException for any state outside 0 to 2; for example, a
		// purchaseState of 3 makes this constructor fail.
		googlePurchaseState = State.fromInt(json.optInt("purchaseState"));
		googlePayload = json.optString("developerPayload");
		userId = null;
		// Google receipts are always treated as single purchases, so they never carry subscription
		// dates.
		type = Product.Type.SINGLE;
		subscriptionStartDate = null;
		subscriptionEndDate = null;
		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
	}

	public Receipt(com.amazon.inapp.purchasing.Receipt receipt, String userId) throws IllegalArgumentException {
		// A null receipt is rejected before any field is assigned.
		if (receipt == null) {
			throw new IllegalArgumentException("receipt should not be null");
		}

		marketplace = Marketplace.AMAZON;
		this.userId = userId;
		purchaseToken = receipt.getPurchaseToken();
		productId = receipt.getSku();
		// The subscription period is read only for subscription items; every other item type is
		// stored as SINGLE with null dates.
		if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
			type = Product.Type.SUBSCRIPTION;
			subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
			subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
		} else {
			type = Product.Type.SINGLE;
			subscriptionStartDate = null;
			subscriptionEndDate = null;
		}

		googleOrderId = null;
		googleSignature = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		googleOriginalJson = null;

		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
	}

	public Receipt(Bundle bundleFromSamsungServer) {
		if (bundleFromSamsungServer == null) {
			throw new IllegalArgumentException("receipt should not be null");
		}

		marketplace = Marketplace.SAMSUNG;
		// Bundle getters do not throw on missing keys: strings come back null, isTest comes back
		// false, and orderType comes back 0, which maps to SINGLE.
		productId = bundleFromSamsungServer.getString("adobeProductId");
		purchaseToken = bundleFromSamsungServer.getString("purchaseId");
		userId = bundleFromSamsungServer.getString("userId");
		samsungDeviceId = bundleFromSamsungServer.getString("deviceId");
		samsungIsTest = bundleFromSamsungServer.getBoolean("isTest");
		samsungPublisherId = bundleFromSamsungServer.getString("publisherId");
		samsungProductId = bundleFromSamsungServer.getString("samsungProductId");
		int orderType = bundleFromSamsungServer.getInt("orderType");
		// Only orderType 4 means a subscription; any other value, such as 1, gives SINGLE.
		if (orderType == 4) {
			type = Product.Type.SUBSCRIPTION;
		} else {
			type = Product.Type.SINGLE;
		}

		subscriptionStartDate = null;
		subscriptionEndDate = null;
		googleOrderId = null;
		googleSignature = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		googleOriginalJson = null;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			if (marketplace == Marketplace.GOOGLE) {
				// The keys signedData and signature wrap the untouched Google JSON string together
				// with its signature.
				json.put(googleOriginalJsonKey, googleOriginalJson);
				json.put(googleSignatureKey, googleSignature);
				return json.toString();
			} else if (marketplace == Marketplace.AMAZON) {
				json.put("purchaseToken", purchaseToken);
				json.put("userId", userId);
				return json.toString();
			} else if (marketplace == Marketplace.SAMSUNG) {
				json.put("adobeProductId", productId);
				json.put("purchaseId", purchaseToken);
				json.put("userId", userId);
				// orderType is rebuilt from type rather than stored. For example, a receipt read
				// with orderType 2 becomes SINGLE and is written back as 1.
				int orderType = 1;
				if (type == Product.Type.SUBSCRIPTION) {
					orderType = 4;
				}
				json.put("orderType", orderType);
				json.put("deviceId", samsungDeviceId);
				json.put("publisherId", samsungPublisherId);
				json.put("samsungProductId", samsungProductId);
				json.put("isTest", samsungIsTest);
				byte[] data = json.toString().getBytes("UTF-8");
				// Flag 0 is Base64.DEFAULT, which inserts line breaks into longer output.
				return Base64.encodeToString(data, 0);
			}
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
		} catch (UnsupportedEncodingException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
		}

		// Reached when encoding fails or when the marketplace matches none of the three branches;
		// callers then get an empty string.
		return "";
	}

	/**
	 *
	 * Google product states
	 */
	public enum State {
		/**
		 * These numbers are the purchaseState values that the Google constructor reads from the
		 * JSON.
		 */
		PURCHASED(0), CANCELLED(1), REFUNDED(2);

		private final int _state;

		private State(int state) {
			_state = state;
		}

		public int toInt() {
			return _state;
		}

		/**
		 * Scans the three constants linearly and throws rather than returning null for an
		 * unmatched value.
		 */
		public static State fromInt(int googleState) {
			for (State state : values()) {
				if (state.toInt() == googleState) {
					return state;
				}
			}
			throw new IllegalArgumentException("Unknown purchase state");
		}
	}
}

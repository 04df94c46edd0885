/*
 * Holds one entitlement as four nullable strings. toString, hashCode and equals all use the same
 * four fields, so two instances with equal field values match in hash-based collections.
 */
package com.adobe.symp15.entitlement;

import com.google.common.base.Objects;

/**
 * Represents a single user entitlement.
 */
public class Entitlement {

	public String productId = null;
	public String type = null;
	public String subscriberId = null;
	public String subscriberType = null;

	@Override
	public String toString() {
		return com.google.common.base.MoreObjects
				.toStringHelper(this)
				.add("productId", productId)
				.add("type", type)
				.add("subscriberId", subscriberId)
				.add("subscriberType", subscriberType)
				.toString();
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal entitlements get equal hashes; null fields are
		// allowed.
		return Objects.hashCode(productId, type, subscriberId, subscriberType);
	}

	@Override
	public boolean equals(Object other) {

		boolean result = false;
		if (other instanceof Entitlement) {
			Entitlement entitlement = (Entitlement) other;
			// Objects.equal counts two nulls as equal, so two empty entitlements are equal.
			result = Objects.equal(productId, entitlement.productId) &&
					Objects.equal(type, entitlement.type) &&
					Objects.equal(subscriberId, entitlement.subscriberId) &&
					Objects.equal(subscriberType, entitlement.subscriberType);
		}

		return result;
	}
}

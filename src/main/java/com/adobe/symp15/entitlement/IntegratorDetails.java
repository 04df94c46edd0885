/*
 * Holds the integrator id and token from one integratorDetails element, each null when missing.
 */
package com.adobe.symp15.entitlement;

public class IntegratorDetails {
    public String id = null;;
    public String authToken = null;
}

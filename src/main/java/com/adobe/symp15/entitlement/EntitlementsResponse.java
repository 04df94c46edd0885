/*
 * Holds a parsed entitlements response. Each list stays null when its element is absent.
 */
package com.adobe.symp15.entitlement;

import java.util.List;

public class EntitlementsResponse {
    public TicketResponse ticketResponse = null;
    public List<Entitlement> entitlements = null;
    public List<IntegratorDetails> integrators = null;
}

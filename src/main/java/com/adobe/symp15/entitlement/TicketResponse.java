/*
 * Holds the ticket and login flag parsed from a response, defaulting to null and false.
 */
package com.adobe.symp15.entitlement;

public class TicketResponse {
    public String ticket = null;
    public boolean isLoggedIn = false;;
}

package com.adobe.symp15.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The NetworkType is an enum which defines different
 * connection types.
 */
public enum NetworkType
{
    UNKNOWN("unknown"),
    MOBILE("mobile"),
    WIFI("wifi");
    
    // The text name of the network type that the JS uses
    String _jsName;
    
    /**
     * The JS name is what toString returns, so changing it changes the values sent to JS.
     */
    private NetworkType(String jsName)
    {
        this._jsName = jsName;
    }

	@Override
    public String toString()
    {
        return _jsName;
    }
    
    /**
     * For a given NetworkInfo object, returns the corresponding
     * NetworkType type
     */
    public static NetworkType getNetworkType(NetworkInfo networkInfo)
    {
        NetworkType result;
        // No active network info maps to UNKNOWN.
        if(networkInfo == null)
        {
        	result = UNKNOWN;
        }
        else
        {
	        switch(networkInfo.getType())
	        {
	            case ConnectivityManager.TYPE_MOBILE:
	            case ConnectivityManager.TYPE_MOBILE_DUN:
	            case ConnectivityManager.TYPE_MOBILE_HIPRI:
	            case ConnectivityManager.TYPE_MOBILE_MMS:
	            case ConnectivityManager.TYPE_MOBILE_SUPL:
	            	result = MOBILE;
	            	break;
	            case ConnectivityManager.TYPE_WIFI:
	            // WiMAX is reported as wifi.
	            case ConnectivityManager.TYPE_WIMAX:
	            	result = WIFI;
	            	break;
	            // Bluetooth and Ethernet are deliberately grouped with UNKNOWN rather than wifi.
	            case ConnectivityManager.TYPE_DUMMY:
	            case ConnectivityManager.TYPE_BLUETOOTH:
	            case ConnectivityManager.TYPE_ETHERNET:
	            default:
	                result = UNKNOWN;
	        }
        }
        return result;
    }
}

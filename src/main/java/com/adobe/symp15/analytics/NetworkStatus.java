/*
 * Maps whether the device is online, and its network type, to the connection value reported with
 * an event; offline wins over any type, and any type other than wifi or mobile is reported as
 * unknown.
 */
package com.adobe.symp15.analytics;

import com.adobe.symp15.utils.NetworkType;

/**
 * The connection at the time of an event; toString gives the reported value.
 */
public enum NetworkStatus
{
	OFFLINE("offline"),
	WIFI("wifi"),
	MOBILE("mobile"),
	UNKNOWN("unknown");

	private final String _networkStatus;

	private NetworkStatus(String networkStatus)
	{
		_networkStatus = networkStatus;
	}

	@Override
	public String toString()
	{
		return _networkStatus;
	}

	public static NetworkStatus getNetworkStatus(boolean isOnline, NetworkType networkType)
	{
		if (!isOnline)
		{
			return OFFLINE;
		}
		switch (networkType)
		{
			case WIFI:
				return WIFI;
			case MOBILE:
				return MOBILE;
			default:
				return UNKNOWN;
		}
	}
}

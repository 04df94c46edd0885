/*
 * Stand-in for the Amazon in-app purchasing SDK's item (the SDK can't be had here), with only the
 * item type the app compares against.
 */
package com.amazon.inapp.purchasing;

public class Item
{
	public enum ItemType
	{
		/**
		 * The SDK's ItemType also has CONSUMABLE and ENTITLED.
		 */
		SUBSCRIPTION
	}
}

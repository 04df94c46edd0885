/*
 * An empty singleton with only an injectable no-argument constructor.
 */
package com.adobe.symp15.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils
{	
	@Inject
	public JsonUtils()
	{
	}
}

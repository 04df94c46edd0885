/*
 * An empty class with no fields or methods.
 */
package com.adobe.symp15.utils;

public class ModificationKey
{
}

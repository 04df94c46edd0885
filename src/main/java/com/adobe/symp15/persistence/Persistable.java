package com.adobe.symp15.persistence;

/**
 * Marker interface for objects used with the underlying Persistence Manager.
 */
public interface Persistable {

}

package com.adobe.symp15.persistence;

/**
 * Interface for objects stored and deleted through the underlying Persistence Manager.
 */
public interface Persistable {
	void persist() throws java.sql.SQLException;

	void unpersist() throws java.sql.SQLException;
}

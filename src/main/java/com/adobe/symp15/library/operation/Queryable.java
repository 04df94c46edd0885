/*
 * Lookup of a stored object by its content ID, used while reading persisted collections.
 */
package com.adobe.symp15.library.operation;

import java.sql.SQLException;

public interface Queryable<T> {
	public T queryForId(String contentId) throws SQLException;
}

/*
 * Converts property changes into Android Bundles for cross-process delivery, and turns a request
 * Bundle into an ORMLite query. Each value is stored with the Bundle put method that matches its
 * runtime type, and Operation values are passed to shims looked up through the binder. The query
 * builder reads the optional LIMIT, OFFSET, ORDER_BY and WHERE keys. The methods are static and
 * keep no state.
 */
package com.adobe.dps.sdk;

import android.os.Bundle;

import com.adobe.dps.sdk.shims.OperationShim;
import com.adobe.dps.sdk.shims.SdkShim;
import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.library.operation.Operation;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.utils.Version;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Contains common utilities to transform local application objects into Bundles
 * or query formats to be shipped across an IPC transport.
 */
public class BundleUtils {
	
	/**
	 * A null old or new value leaves its key absent, so the receiver has to check containsKey
	 * before reading it.
	 */
	public static void propertyChangeToBundle(PropertyChange<?> propertyChange, Bundle target, ViewerSdkService.SdkBinder stub ) {
		target.putString("PROPERTY_NAME", propertyChange.getPropertyName());
		addUnknownToBundle("OLD_VALUE", propertyChange.getOldValue(), target, stub);
		addUnknownToBundle("NEW_VALUE", propertyChange.getNewValue(), target, stub);
	}
	
	// Stores a value of unknown type in the bundle using the put method that matches its runtime type.
	private static void addUnknownToBundle(String key, Object source, Bundle target, ViewerSdkService.SdkBinder stub) {
		// The Serializable branch comes last, so String and the boxed types, which are also
		// Serializable, get their typed put first. A value that matches no branch is not stored.
		if ( source != null ) {
			if ( source instanceof String ) {
				target.putString(key, (String)source);
			}
			else if ( source instanceof Integer ) {
				target.putInt(key, ((Integer)source));
			}
			else if ( source instanceof Long ) {
				target.putLong(key, ((Long)source));
			}
			else if ( source instanceof Boolean ) {
				target.putBoolean(key, (Boolean)source);
			}
			else if ( source instanceof Byte ) {
				target.putByte(key, (Byte)source);
			}
			else if ( source instanceof Double ) {
				target.putDouble(key, (Double)source);
			}
			else if ( source instanceof Float ) {
				target.putFloat(key, (Float)source);
			}
			else if ( source instanceof Short ) {
				target.putShort(key, (Short)source);
			}
			else if ( source instanceof Operation ) {
				// The shim map key is the simple name of the operation's runtime class. An
				// operation class without its own shim gets the generic Operation shim's bundle,
				// tagged with TYPE.
				SdkShim operationShim = stub.getShim(((Operation)source).getClass().getSimpleName());
				if ( operationShim != null ) {
					target.putBundle(key, operationShim.objectToBundle((Operation)source));
				}
				else {
					SdkShim backupShim = (SdkShim)stub.getShim(OperationShim.getName());
					Bundle bundle = backupShim.objectToBundle(source);
					bundle.putString("TYPE", OperationShim.getName());
					target.putBundle(key, bundle);
				}
			}
			else if ( source instanceof SupportedOrientations ) {
				// These model types travel as their toString form.
				target.putString(key, ((SupportedOrientations)source).toString());
			}
			else if ( source instanceof Version ) {
				target.putString(key, ((Version)source).toString());
			}
			else if ( source instanceof TargetDimension ) {
				target.putString(key, ((TargetDimension)source).toString());
			}
			else if ( source instanceof Serializable ) { // Anything which isn't explicitly listed above, but fits into the Serializable envelope
				target.putSerializable(key, (Serializable)source);
			}
		}
	}

	/**
	 * The bundle must be non-null, while a null DAO throws IllegalArgumentException. Each key is
	 * optional, so an empty bundle yields an unrestricted query.
	 */
	public static <T,ID> QueryBuilder<T,ID> createQueryBuilder(Dao<T, ID> dao, Bundle bundle) throws SQLException {
	    if ( dao == null ) { throw new IllegalArgumentException("The provided DAO was null"); }
	    QueryBuilder<T, ID> builder = dao.queryBuilder();
	    
	    // With LIMIT 10 and OFFSET 20, the query skips 20 rows and returns at most 10.
	    if ( bundle.containsKey("LIMIT") ) { builder.limit(bundle.getLong("LIMIT")); }
	    if ( bundle.containsKey("OFFSET") ) { builder.offset(bundle.getLong("OFFSET")); }
	    if (bundle.containsKey("ORDER_BY") ) {
	    	Bundle orderBy = bundle.getBundle("ORDER_BY");
	    	processOrderBy(builder, orderBy);
	    }
	    // The WHERE text is passed unchanged to the raw clause.
	    if (bundle.containsKey("WHERE") ) { builder.where().raw(bundle.getString("WHERE")); }
	    
	    return builder;
	}

	private static <T,ID> QueryBuilder<T,ID> processOrderBy(QueryBuilder<T,ID> builder, Bundle orderBy) {
		// A null ORDER_BY bundle or one without COLUMN_NAME adds no ordering. ASCENDING defaults
		// to true when it is absent.
		if ( orderBy != null && orderBy.containsKey("COLUMN_NAME") ) {
			boolean ascending = orderBy.getBoolean("ASCENDING", true);
			builder.orderBy(orderBy.getString("COLUMN_NAME"), ascending);
		}
		
		return builder;
	}
}

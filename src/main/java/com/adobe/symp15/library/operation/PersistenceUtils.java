package com.adobe.symp15.library.operation;

import android.util.Base64;

import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {
	
	@Inject
	public PersistenceUtils() {}
	
	/**
	 * Read a persisted collection. DB must be initialized.
	 * @param objectInput the stream to read the content IDs from
	 * @param collection the collection the found objects are added to
	 * @param queryable used to look up each object by its ID
	 * @throws IOException
	 * @throws SQLException
	 */
	public <T> void readPersistedObjectCollection(ObjectInputStream objectInput, Collection<T> collection, Queryable<T> queryable) throws IOException, SQLException {
			// The stream must hold an int count followed by that many UTF IDs, as written for one
			// collection by writeObjectCollectionsForPersistence. IDs with no match are logged and
			// skipped, so the collection can grow by fewer than the count. A count of zero or less
			// reads nothing.
			final int articleCollectionCount = objectInput.readInt();
			for(int i = 0; i < articleCollectionCount; i++) {
				String contentId = objectInput.readUTF();
				
				T obj = queryable.queryForId(contentId);
				if(obj != null) {
					collection.add(obj);
				} else {
					DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: "+contentId);
				}
				
			}
	}
	
	/**
	 * Flatten a collection of collections of content to a Base64 string
	 * holding each collection's size and the local storage IDs of its content.
	 */
	public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> collections) throws IOException {
		// The format is, for each collection in iteration order, its size and then each local
		// storage ID. There is no outer count, so the reader must call
		// readPersistedObjectCollection once per collection in the same order. An IOException is
		// logged and null is returned.
		ByteArrayOutputStream byteStream = null;
		String encodedString = null;
		try {
			byteStream = new ByteArrayOutputStream();
			ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
			
			for(Collection<? extends Content<?>> collection : collections) {
				//The methods we invoke on this must be synchronized...
				synchronized(collection) {
					objectStream.writeInt(collection.size());
					for(Content<?> obj : collection) {
						objectStream.writeUTF(obj.getLocalStorageId());
					}
				}
			}
			
			// Closing flushes the ObjectOutputStream's buffered block data into byteStream.
			// Without it, toByteArray would miss bytes.
			objectStream.close();
			
			// Base64.DEFAULT adds padding and line breaks, so the decoder must accept both.
			encodedString = Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
			
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
		} finally {
			//Close the output stream if necessary
			if(byteStream != null) {
				try {
					byteStream.close();
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
				}
			}
		}
		return encodedString;
	}
	
	
	/**
	 * The expected layout is the map size, then for each entry the value size, the key, and that
	 * many IDs, the order writeObjectMapForPersistence uses. A repeated key replaces the earlier
	 * list, and missing IDs are skipped.
	 */
	public <T> void readPersistedObjectMap(ObjectInputStream objectInput, Map<String, ArrayList<T>> map, Queryable<T> queryable) throws IOException, SQLException {
		int sizeOfMap = objectInput.readInt();
		for(int i = 0; i < sizeOfMap; i++) {
			int sizeOfValue = objectInput.readInt();
			String key = objectInput.readUTF();
			ArrayList<T> value = new ArrayList<T>();
			for(int j = 0; j < sizeOfValue; j++) {
				String contentId = objectInput.readUTF();

				T obj = queryable.queryForId(contentId);
				if(obj != null) {
					value.add(obj);
				} else {
					DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: "+contentId);
				}
			}
			map.put(key, value);
		}
	}
	
	
	public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> map) throws IOException {
		ByteArrayOutputStream byteStream = null;
		String encodedString = null;
		try {
			byteStream = new ByteArrayOutputStream();
			ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
			objectStream.writeInt(map.size());
			for(Map.Entry<String, ? extends Collection<? extends Content<?>>> entry : map.entrySet()) {
				// The lock is the entry object, so it only excludes code that synchronizes on that
				// same entry.
				synchronized(entry) {
					Collection<? extends Content<?>> value = entry.getValue();
					// The size is written before the key, and the reader must read them in that
					// order.
					objectStream.writeInt(value.size());
					objectStream.writeUTF(entry.getKey());
					for(Content<?> obj : value) {
						objectStream.writeUTF(obj.getLocalStorageId());
					}
				}
			}
			
			objectStream.close();
			
			encodedString = Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
			
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
		} finally {
			//Close the output stream if necessary
			if(byteStream != null) {
				try {
					byteStream.close();
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
				}
			}
		}
		return encodedString;
	}

	
	
	/**
	 * Read a single ObjectPersistence object
	 * @param objectInput
	 * @return the object read, or null if it could not be read
	 * @throws IOException
	 */
	public Object readPersistedObject(ObjectInputStream objectInput) throws IOException {
		// Null is returned both for a stored null and for an unknown class, so callers cannot tell
		// the two apart.
		Object obj = null;
		try {
			obj = objectInput.readObject();
			if(obj == null) {
				DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
			}
		} catch (ClassNotFoundException e) {
			DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
		}
		return obj;
	}
	
	/**
	 * The object must be serializable. A serialization failure is logged and null is returned
	 * instead of throwing.
	 */
	public <T> String writeObjectForPersistence(T object) throws IOException {
		ByteArrayOutputStream byteStream = null;
		String encodedString = null;
		try {
			byteStream = new ByteArrayOutputStream();
			ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
			objectStream.writeObject(object);
			objectStream.close();
			encodedString = Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
			byteStream.close();
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
		}
		return encodedString;
	}

}

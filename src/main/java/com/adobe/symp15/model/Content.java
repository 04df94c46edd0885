/*
 * Contract for content that can be persisted and can own operations, exposing its local storage id
 * and download size.
 */
package com.adobe.symp15.model;

import com.adobe.symp15.library.operation.OperationOwner;
import com.adobe.symp15.persistence.Persistable;

public interface Content<T> extends OperationOwner, Persistable {
    String getLocalStorageId();

    long getDownloadSize();
}

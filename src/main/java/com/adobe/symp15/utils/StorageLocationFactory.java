/*
 * Builds StorageLocation objects either from a root directory or from a volume id with a fixed
 * byte total.
 */
package com.adobe.symp15.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {
    @Inject
    public StorageLocationFactory(){}

    /**
     * Returns null when the StorageLocation constructor throws IOException, so callers must check.
     * A null file still throws NullPointerException, because only IOException is caught.
     */
    StorageLocation createStorageLocation(File file){
        StorageLocation location = null;
        try {
            location =  new StorageLocation(file);
        } catch (IOException err) {
            // location stays null when it can't be set up
        }
        return location;
    }

    /**
     * This variant has no root file, so getFreeBytes reports 0.
     */
    StorageLocation createStorageLocation(String volumeId, long totalBytes){
        return new StorageLocation(volumeId, totalBytes);
    }

}

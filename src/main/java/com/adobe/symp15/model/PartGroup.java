package com.adobe.symp15.model;

import com.adobe.symp15.signal.collection.SignalingMap;

/**
 * Content that holds folio parts keyed by their id.
 */
public interface PartGroup<T> {
    String getName();

    Folio getFolio();

    /**
     * Keys are part ids, so within one group an id maps to at most one part.
     */
    SignalingMap<String, FolioPart<?>> getPartsMap();
}

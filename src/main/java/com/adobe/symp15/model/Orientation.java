package com.adobe.symp15.model;

/**
 * The orientation a folio is shown in. The names are stored in the database (FolioPreviewRecord),
 * so they must not change.
 */
public enum Orientation {
    /**
     * Stored by name, so reordering or adding values keeps saved rows readable.
     */
    PORTRAIT,
    LANDSCAPE
}

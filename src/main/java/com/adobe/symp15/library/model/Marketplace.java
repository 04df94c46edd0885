package com.adobe.symp15.library.model;

/**
 * The store the app was built for, from the "Marketplace" setting. NONE means no store.
 */
public enum Marketplace {
    NONE,
    GOOGLE,
    AMAZON,
    SAMSUNG
}

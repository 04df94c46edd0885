package com.adobe.symp15.library.operation;

/**
 * COMPLETED, FAILED and CANCELLED describe how an operation ended. PAUSED and SUSPENDED are
 * separate states.
 */
public enum OperationState {
	/**
	 * Initialized, ready for use.
	 */
    INITIALIZED,
    
    /**
     * Paused
     */
	PAUSED,
	
	/**
	 * Operation is active/active in background
	 */
    ACTIVE,
    
    /**
     * Operation completed normally
     */
    COMPLETED,
    
    /**
     * Operation failed
     */
    FAILED,
    
    /**
     * Operation was cancelled
     */
    CANCELLED,
    
    /**
     * Operation was suspended
     */
    SUSPENDED
}

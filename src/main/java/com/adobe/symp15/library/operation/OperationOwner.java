/*
 * Contract for objects that track an operation from registration until it completes.
 */
package com.adobe.symp15.library.operation;

public interface OperationOwner {
	void registerOperation(Operation<?> operation);
	void operationComplete(Operation<?> operation);
}

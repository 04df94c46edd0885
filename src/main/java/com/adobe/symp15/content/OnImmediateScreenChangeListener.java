/*
 * Callbacks fired when content enters or leaves the immediate screen.
 */
package com.adobe.symp15.content;

public interface OnImmediateScreenChangeListener {
	public void onImmediateScreenEnter();
	public void onImmediateScreenExit();
}

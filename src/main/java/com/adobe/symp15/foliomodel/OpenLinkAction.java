/*
 * Action carrying a Uri plus confirmation and in-app flags; the constructor overwrites the field
 * defaults with its arguments.
 */
package com.adobe.symp15.foliomodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction {
	public Uri uri = null;
	public boolean requestConfirmation = false;
	public boolean openInApp = false;

	public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp) {
		this.uri = uri;
		this.requestConfirmation = requestConfirmation;
		this.openInApp = openInApp;
	}
}

package com.adobe.dps.sdk;

import android.os.Bundle;

/**
 * A companion app's listener for the objects it binds through IAdobeViewer; getId names it the
 * same way on every call.
 */
interface IBindingListener {
    oneway void onUpdate(in Bundle update);
    String getId();
}

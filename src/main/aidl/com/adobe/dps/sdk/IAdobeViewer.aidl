package com.adobe.dps.sdk;

import android.os.Bundle;
import com.adobe.dps.sdk.IBindingListener;

/**
 * What a companion app calls on the viewer's ViewerSdkService (bind it with the intent action
 * "com.adobe.dps.sdk.BIND_VIEWER"). Transaction codes follow this declaration order.
 */
interface IAdobeViewer {
    Bundle initialize(in Bundle data);
    Bundle query(String table, in Bundle query);
    Bundle bind(String ipcId, IBindingListener listener);
    Bundle unbind(String ipcId, IBindingListener listener);
    Bundle action(String ipcId, String name, in Bundle parameters);
}

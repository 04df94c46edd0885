package com.adobe.dps.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.adobe.dps.sdk.IAdobeViewer;
import com.adobe.dps.sdk.IBindingListener;
import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.symp15.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * EXAMPLE, not part of the app and not one of the tests: a companion app binding the viewer's
 * ViewerSdkService through IAdobeViewer (src/main/aidl/com/adobe/dps/sdk/*.aidl). It refreshes
 * the library, lists the folios, starts a download of the first one and prints the download's
 * progress until it ends.
 *
 * Robolectric plays the device: it mounts a card with free space, makes the viewer's service and
 * hands its binder to bindService (a real device does those itself). The stub server plays the publisher's servers on the port the
 * app's settings name (8089), over stubs/server-data. Run it from the project folder with
 *   mvn -o test -Dtest=CompanionAppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionAppExample {

    /** The action ViewerSdkService is declared with in the viewer's manifest. */
    static final String VIEWER_SDK_ACTION = "com.adobe.dps.sdk.BIND_VIEWER";

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer(new File("stubs/server-data"));
        server.start(8089);

        Application device = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(VIEWER_SDK_ACTION).setPackage(device.getPackageName());

        // device side: a mounted card with room for folios
        ShadowEnvironment.setExternalStorageState(device.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        ViewerSdkService service = Robolectric.buildService(ViewerSdkService.class, intent).create().get();
        shadowOf(device).setComponentNameAndServiceForBindService(
                new ComponentName(device, ViewerSdkService.class), service.onBind(intent));

        // companion app side
        CompanionApp app = new CompanionApp();
        device.bindService(intent, app, Context.BIND_AUTO_CREATE);
        // the device's main thread keeps running while the companion app works
        while (app._session == null || app._session.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        device.unbindService(app);
        server.stop();
    }

    /** What a companion app writes; it knows the viewer only through IAdobeViewer and Bundles. */
    static class CompanionApp implements ServiceConnection {
        Thread _session;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            final IAdobeViewer viewer = IAdobeViewer.Stub.asInterface(binder);
            // calls into the viewer block, so they run off the main thread
            _session = new Thread(new Runnable() {
                public void run() {
                    try {
                        session(viewer);
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
            }, "companion-session");
            _session.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        void session(IAdobeViewer viewer) throws Exception {
            Bundle hello = new Bundle();
            hello.putInt("VERSION", 3);
            System.out.println("viewer SDK version " + viewer.initialize(hello).getInt("VERSION"));

            Listener listener = new Listener();

            Bundle update = viewer.action("global", "updateLibrary", new Bundle());
            if (update.getBoolean("SUCCESS")) {
                listener.awaitEnd(viewer, update.getBundle("RESULT").getString("IPC_ID"));
            }

            Bundle query = new Bundle();
            query.putLong("LIMIT", 20);
            Bundle folios = viewer.query("Folio", query);
            ArrayList<Bundle> results = folios.getParcelableArrayList("RESULTS");
            if (results == null) {
                System.out.println("no folios in the library");
                return;
            }
            for (Bundle folio : results) {
                System.out.println("folio " + folio.getString("IPC_ID") + ": " + folio.getString("magazineTitle")
                        + " " + folio.getString("folioNumber") + ", " + folio.getLong("downloadSize") + " bytes");
            }

            Bundle download = viewer.action(results.get(0).getString("IPC_ID"), "download", new Bundle());
            if (!download.getBoolean("SUCCESS")) {
                System.out.println("download refused");
                return;
            }
            listener.awaitEnd(viewer, download.getBundle("RESULT").getString("IPC_ID"));
        }
    }

    /** Prints the pushes of the operations it is bound to. */
    static class Listener extends IBindingListener.Stub {
        private final String _id = UUID.randomUUID().toString();
        private final Object _ended = new Object();
        private String _state;

        @Override
        public String getId() {
            return _id;
        }

        @Override
        public void onUpdate(Bundle update) {
            String property = update.getString("PROPERTY_NAME");
            if ("progress".equals(property)) {
                Bundle progress = update.getBundle("NEW_VALUE");
                if (progress != null) {
                    System.out.println("  progress " + progress.getString("state") + ": "
                            + progress.getLong("downloadedBytes") + " / " + progress.getLong("totalBytes")
                            + " bytes downloaded, " + progress.getLong("extractedBytes") + " extracted");
                }
            } else if ("state".equals(property)) {
                setState(update.getString("NEW_VALUE"));
            } else if ("exception".equals(property)) {
                System.out.println("  failed: " + update.getBundle("NEW_VALUE").getString("message"));
            }
        }

        private void setState(String state) {
            System.out.println("  state " + state);
            synchronized (_ended) {
                _state = state;
                _ended.notifyAll();
            }
        }

        /** Binds to the operation and waits until it is COMPLETED, FAILED or CANCELLED. */
        void awaitEnd(IAdobeViewer viewer, String ipcId) throws RemoteException, InterruptedException {
            synchronized (_ended) {
                _state = null;
            }
            Bundle bound = viewer.bind(ipcId, this);
            if (!bound.getBoolean("SUCCESS")) {
                return;
            }
            Bundle operation = bound.getBundle("RESULT");
            System.out.println(operation.getString("TYPE") + " " + ipcId + ", state " + operation.getString("state"));
            long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2);
            synchronized (_ended) {
                // a push that came in while binding is newer than the state in RESULT
                if (_state == null) {
                    _state = operation.getString("state");
                }
                while (!("COMPLETED".equals(_state) || "FAILED".equals(_state) || "CANCELLED".equals(_state))
                        && System.currentTimeMillis() < deadline) {
                    _ended.wait(1000);
                }
            }
            viewer.unbind(ipcId, this);
        }
    }
}

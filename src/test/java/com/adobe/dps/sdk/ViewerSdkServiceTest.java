/*
 * Tests drive ViewerSdkService through the IAdobeViewer interface it returns from onBind, as a
 * companion app would: initialize, query, action, bind and unbind, each answering a Bundle with
 * SUCCESS and a RESULT or RESULTS entry. Objects in answers are named by an IPC_ID, which later
 * calls take to reach them again. The class uses no TestHost rule, so each test that needs the
 * stub server or a mounted card starts it itself and stops the server in a finally block. Folios
 * stored by any test are removed after it.
 */
package com.adobe.dps.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.TestHost;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.FolioFactory;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.stubserver.StubServer;
import com.adobe.symp15.utils.Version;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A companion app's calls on the binder ViewerSdkService hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerSdkServiceTest {

    /**
     * Rebuilt before every test from a newly created service, so no binding or listener carries
     * over between tests.
     */
    private IAdobeViewer _viewer;

    @Before
    public void bind() {
        Intent intent = new Intent("com.adobe.dps.sdk.BIND_VIEWER");
        ViewerSdkService service = Robolectric.buildService(ViewerSdkService.class, intent).create().get();
        _viewer = IAdobeViewer.Stub.asInterface(service.onBind(intent));
    }

    /** Takes the folios a test stored out of the database the sandbox shares with later tests. */
    @After
    public void forgetFolios() throws Exception {
        TestHost.forgetFolios();
    }

    @Test
    public void initializeAnswersTheSdkVersion() throws Exception {
        Bundle hello = new Bundle();
        hello.putInt("VERSION", 1);

        // The caller announces version 1 and the answer carries 3, so the version reported is the
        // service's own, not an echo.
        assertEquals(3, _viewer.initialize(hello).getInt("VERSION"));
    }

    @Test
    public void folioQueryListsTheStoredFolios() throws Exception {
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = "sdk-folio";
        descriptor.magazineTitle = "Companion Monthly";
        descriptor.folioNumber = "7";
        descriptor.formatVersion = new Version(2, 0, 0);
        descriptor.targetViewerVersion = new Version(20, 0, 0);
        descriptor.targetDimensions = new TargetDimension(1024, 768);
        // Built through the application graph's FolioFactory and persisted so the query reads it
        // from the database; with no stub server running and earlier tests' folios removed, it is
        // the only folio there.
        Folio folio = MainApplication.getApplication().getApplicationGraph().get(FolioFactory.class).createFolio(descriptor);
        folio.persist();

        Bundle query = new Bundle();
        // LIMIT is put as a long, and 10 leaves room for more than the single folio expected.
        query.putLong("LIMIT", 10);
        Bundle answer = _viewer.query("Folio", query);

        assertTrue(answer.getBoolean("SUCCESS"));
        ArrayList<Bundle> results = answer.getParcelableArrayList("RESULTS");
        assertEquals(1, results.size());
        Bundle listed = results.get(0);
        assertEquals("Folio", listed.getString("TYPE"));
        assertEquals("Companion Monthly", listed.getString("magazineTitle"));
        assertEquals("7", listed.getString("folioNumber"));
        // Only the presence of IPC_ID is checked, since its value is assigned by the service.
        assertNotNull(listed.getString("IPC_ID"));
    }

    @Test
    public void updateLibraryActionStartsALibraryUpdate() throws Exception {
        Bundle answer = _viewer.action("global", "updateLibrary", new Bundle());

        assertTrue(answer.getBoolean("SUCCESS"));
        Bundle update = answer.getBundle("RESULT");
        assertEquals("LibraryUpdate", update.getString("TYPE"));
        // the update's IPC_ID leads back to it: a listener can bind to it
        IBindingListener listener = new IBindingListener.Stub() {
            public void onUpdate(Bundle update) {
            }

            public String getId() {
                return "test-listener";
            }
        };
        // Binding by the IPC_ID from the action's answer must reach the same update, which the
        // matching id fields show.
        Bundle bound = _viewer.bind(update.getString("IPC_ID"), listener);
        assertTrue(bound.getBoolean("SUCCESS"));
        assertEquals(update.getString("id"), bound.getBundle("RESULT").getString("id"));
    }

    @Test
    public void signInAskedForDuringALibraryUpdateSignsInOnceTheUpdateEnds() throws Exception {
        // Endpoints are redirected to this server's free port before the action, so the update
        // reaches it.
        StubServer server = TestHost.startStubServer();
        TestHost.mountStorage(RuntimeEnvironment.getApplication());
        try {
            assertTrue(_viewer.action("global", "updateLibrary", new Bundle()).getBoolean("SUCCESS"));
            Bundle credentials = new Bundle();
            credentials.putString("USERNAME", "reader@example.com");
            credentials.putString("PASSWORD", "reader");

            // the update still holds the library, so the sign-in waits for it
            Bundle answer = _viewer.action("global", "signIn", credentials);

            assertTrue(answer.getBoolean("SUCCESS"));
            LibraryModel library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
            // Waits until the user is authenticated and the library holds no state-changing
            // operation, i.e. the sign-in ran after the update ended; idleUntil gives up after
            // 1200 polls of 50 ms.
            TestHost.idleUntil(() -> _viewer.action("global", "isAuthenticated", new Bundle()).getBoolean("SUCCESS")
                    && library.getCurrentStateChangingOperation() == null);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aBoundFolioTellsOfItsDownloadAsTheDownloadActionDoes() throws Exception {
        StubServer server = TestHost.startStubServer();
        TestHost.mountStorage(RuntimeEnvironment.getApplication());
        try {
            _viewer.action("global", "updateLibrary", new Bundle());
            // The update is over once querying LibraryUpdate returns no results.
            TestHost.idleUntil(() -> _viewer.query("LibraryUpdate", new Bundle()).getParcelableArrayList("RESULTS").isEmpty());
            Bundle query = new Bundle();
            query.putString("WHERE", "id = 'sample'");
            String folioId = ((Bundle) _viewer.query("Folio", query).getParcelableArrayList("RESULTS").get(0)).getString("IPC_ID");

            // A copy-on-write list, since pushes may arrive while the stream calls below read it.
            final List<Bundle> pushes = new CopyOnWriteArrayList<Bundle>();
            IBindingListener listener = new IBindingListener.Stub() {
                public void onUpdate(Bundle update) {
                    pushes.add(update);
                }

                public String getId() {
                    return "companion";
                }
            };
            // the folio keeps the IPC_ID it was listed with
            assertEquals(folioId, _viewer.bind(folioId, listener).getBundle("RESULT").getString("IPC_ID"));

            String downloadId = _viewer.action(folioId, "download", new Bundle()).getBundle("RESULT").getString("IPC_ID");
            // Cancelling ends the download, after which the folio pushes a change of
            // currentStateChangingOperation that has an OLD_VALUE.
            _viewer.action(downloadId, "cancel", new Bundle());
            // the folio lets go of the download once it has ended
            TestHost.idleUntil(() -> pushes.stream().anyMatch(push -> push.containsKey("OLD_VALUE")
                    && "currentStateChangingOperation".equals(push.getString("PROPERTY_NAME"))));
            // Unbound before the checks, so no further pushes change the list being examined.
            _viewer.unbind(folioId, listener);

            // the push that tells of the download's start names it by the IPC_ID the action gave
            Bundle started = pushes.stream().filter(push -> "currentStateChangingOperation".equals(push.getString("PROPERTY_NAME"))).findFirst().get();
            // The first push on that property starts the operation, so it has no old value and its
            // new value is the download.
            assertNull(started.get("OLD_VALUE"));
            assertEquals(downloadId, started.getBundle("NEW_VALUE").getString("IPC_ID"));
        } finally {
            server.stop();
        }
    }
}

/*
 * Runs two library refreshes against the stub server and checks what each leaves behind. The first
 * turns the server's catalogue into two folios, held both in the model's map and in the database,
 * and records the server's last-modified date. The second is sent only after the first has ended.
 * The server is expected to answer it with 304 for the catalogue, so the same Folio objects stay,
 * no change signal fires and the date is kept.
 */
package com.adobe.symp15.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.TestHost;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's refresh from the stub server's catalogue, as LibraryModel.update starts it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest
{
	private StubServer _server;

	@Before
	public void startServer() throws Exception
	{
		_server = TestHost.startStubServer();
	}

	@After
	public void stopServer() throws Exception
	{
		// Stopping the server and clearing the stored folios lets the next test start from an
		// empty library.
		_server.stop();
		TestHost.forgetFolios();
	}

	@Test
	public void theCatalogueBecomesFoliosAndAnUnchangedOneAnswers304AndChangesNothing() throws Exception
	{
		final LibraryModel model = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);

		LibraryUpdate first = model.update();
		// update() returns at once; the test idles until the model has no state-changing
		// operation, which is when the refresh has ended.
		TestHost.idleUntil(() -> model.getCurrentStateChangingOperation() == null);
		assertEquals(OperationState.COMPLETED, first.getState());
		assertEquals(2, model.getFolios().size());
		Folio sample = model.getFolios().get("sample");
		assertEquals("com.example.viewer.sample", sample.getProductId());
		assertEquals("Sample Magazine", sample.getMagazineTitle());
		assertEquals("Issue 1", sample.getFolioNumber());
		assertTrue(sample.isFree());
		Folio paid = model.getFolios().get("sample-paid");
		assertEquals("Issue 2", paid.getFolioNumber());
		assertFalse(paid.isFree());
		// Counting the DAO's rows shows both folios were persisted, not only held in memory.
		assertEquals(2, Folio.getDao().queryForAll().size());
		String lastModified = model.getServerLastModifiedDate();
		assertNotNull(lastModified);

		final List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		Signal.Handler<List<PropertyChange<Folio>>> handler = new Signal.Handler<List<PropertyChange<Folio>>>()
		{
			@Override
			public void onDispatch(List<PropertyChange<Folio>> data)
			{
				changes.addAll(data);
			}
		};
		sample.getChangedSignal().add(handler);
		paid.getChangedSignal().add(handler);

		// The server's own log tells what it answered.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush makes each line the server prints land in the buffer as soon as it is written.
		System.setOut(new PrintStream(log, true));
		LibraryUpdate second;
		try
		{
			second = model.update();
			TestHost.idleUntil(() -> model.getCurrentStateChangingOperation() == null);
		}
		finally
		{
			// Restoring in finally gives back the real stdout even when the refresh throws, and
			// the captured log is echoed to it so it still shows in the test output.
			System.setOut(out);
			out.print(log);
		}
		assertEquals(OperationState.COMPLETED, second.getState());
		assertTrue(log.toString(), log.toString().contains("GET /fulfillment/folios -> 304"));
		assertEquals(new ArrayList<PropertyChange<Folio>>(), changes);
		assertEquals(2, model.getFolios().size());
		// assertSame, not assertEquals: an unchanged catalogue must keep the existing instances
		// rather than build new folios.
		assertSame(sample, model.getFolios().get("sample"));
		assertSame(paid, model.getFolios().get("sample-paid"));
		assertEquals(lastModified, model.getServerLastModifiedDate());
		// Removing the handler keeps it from outliving the test on these folios.
		sample.getChangedSignal().remove(handler);
		paid.getChangedSignal().remove(handler);
	}
}

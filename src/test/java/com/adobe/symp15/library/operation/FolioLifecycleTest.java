/*
 * Runs the sample folio through the library's operations against a stub server. The server serves
 * a copy of stubs/server-data in a temporary folder, so a test can rewrite the catalogue and folio
 * files without touching the repository. Before each test the storage is mounted and the app's
 * LibraryModel is fetched; each test first refreshes it so that the catalogue's folios exist. The
 * tests follow asynchronous work by polling TestHost.idleUntil on an operation's done flag and on
 * the folio's currentStateChangingOperation turning null.
 */
package com.adobe.symp15.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.TestHost;
import com.adobe.symp15.library.model.LibraryModel;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.FolioPart;
import com.adobe.symp15.model.PropertyChange;
import com.adobe.symp15.signal.Signal;
import com.adobe.symp15.stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample folio from the library's catalogue downloaded, paused and resumed, updated and
 * archived, as the companion-app SDK drives a folio (Folio.download, Operation.pause and resume,
 * Folio.update, Folio.archive), against the stub server over a copy of its data folder that a test
 * may republish.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioLifecycleTest
{
	/**
	 * The repository's unchanged sample, against which the installed parts' file lists are
	 * compared.
	 */
	private static final File SAMPLE = new File("stubs/server-data/folios/sample");

	@Rule
	public TemporaryFolder _temp = new TemporaryFolder();

	private File _data;
	private StubServer _server;
	private LibraryModel _model;

	@Before
	public void startServer() throws Exception
	{
		_data = new File(_temp.getRoot(), "server-data");
		// The copy is made before the server starts, so the server serves files the test may
		// change.
		TestHost.copy(new File("stubs/server-data"), _data);
		_server = TestHost.startStubServer(_data);
		TestHost.mountStorage(MainApplication.getAppContext());
		_model = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
	}

	@After
	public void stopServer() throws Exception
	{
		_server.stop();
		TestHost.forgetFolios();
	}

	@Test
	public void aDownloadPausedMidwayResumesToAnInstalledViewableFolioThatArchiveRemoves() throws Exception
	{
		refresh();
		final Folio folio = _model.getFolios().get("sample");

		// Paused the moment the folio turns viewable: its high priority parts (HTMLResources, raster)
		// are in, the pdf and html articles not yet.
		final FolioDownload[] download = new FolioDownload[1];
		final Boolean[] paused = new Boolean[1];
		// On each change dispatch, the handler keeps the download once it becomes the folio's
		// state-changing operation, and pauses it when isViewable turns true. It needs the
		// currentStateChangingOperation change to come before isViewable's, since pausing uses
		// download[0].
		Signal.Handler<List<PropertyChange<Folio>>> pauser = new Signal.Handler<List<PropertyChange<Folio>>>()
		{
			@Override
			public void onDispatch(List<PropertyChange<Folio>> changes)
			{
				for (PropertyChange<Folio> change : changes)
				{
					if ("currentStateChangingOperation".equals(change.getPropertyName()) && change.getNewValue() instanceof FolioDownload)
					{
						download[0] = (FolioDownload)change.getNewValue();
					}
					else if ("isViewable".equals(change.getPropertyName()) && Boolean.TRUE.equals(change.getNewValue()))
					{
						paused[0] = download[0].pause();
					}
				}
			}
		};
		// Added before download() is called so that the very first changes are seen.
		folio.getChangedSignal().add(pauser);
		FolioDownload started = folio.download().get();
		assertSame(started, download[0]);
		// Waits until pause has been attempted, whatever it returned.
		TestHost.idleUntil(() -> paused[0] != null);
		// Removed so that a later isViewable change after the resume doesn't pause the download
		// again.
		folio.getChangedSignal().remove(pauser);
		assertTrue(paused[0]);
		assertTrue(download[0].isPaused());

		assertFalse(folio.isInstalled());
		assertTrue(part(folio, "raster").isInstalled());
		assertFalse(part(folio, "pdf").isInstalled());
		assertFalse(new File(folio.getRoot(), "pdf").exists());
		// Fewer bytes are in than the folio's full size, so the pause did stop the download
		// partway.
		assertTrue(download[0].getProgress().getBytesDownloaded() < folio.getDownloadSize());

		assertTrue(download[0].resume());
		// Both conditions are needed: the operation may report done before the folio clears it as
		// its current operation.
		TestHost.idleUntil(() -> download[0].isDone() && folio.getCurrentStateChangingOperation() == null);
		assertEquals(OperationState.COMPLETED, download[0].getState());
		assertTrue(folio.isInstalled());
		assertTrue(folio.isViewable());
		assertEquals(1, folio.getInstalledVersion());
		// On disk: every part's folder as the sample has it.
		File root = folio.getRoot();
		// Each part must be installed, and its folder must hold the same file names as the
		// sample's folder.
		for (String part : new String[] { "HTMLResources", "raster", "pdf", "html" })
		{
			assertTrue(part, part(folio, part).isInstalled());
			assertEquals(part, sorted(new File(SAMPLE, part).list()), sorted(new File(root, part).list()));
		}

		folio.archive().get();
		TestHost.idleUntil(() -> folio.getCurrentStateChangingOperation() == null);
		assertFalse(folio.isInstalled());
		assertFalse(folio.isViewable());
		assertFalse(part(folio, "raster").isInstalled());
		// Archiving removes the folio's whole root folder, not only its parts.
		assertFalse(root.exists());
		assertTrue(folio.canDownload());
	}

	@Test
	public void aNewServerVersionIsOfferedAfterARefreshAndTheUpdateInstallsIt() throws Exception
	{
		refresh();
		final Folio folio = _model.getFolios().get("sample");
		final FolioDownload download = folio.download().get();
		TestHost.idleUntil(() -> download.isDone() && folio.getCurrentStateChangingOperation() == null);
		assertEquals(1, folio.getInstalledVersion());
		// Right after installing version 1 from a version 1 catalogue there is nothing to update.
		assertFalse(folio.canUpdate());

		// The publisher republishes the folio as version 2 with a new file in its html article (the
		// catalogue's first serverVersion is the sample's). The catalogue is dated a second later,
		// so the refresh's If-Modified-Since can't hide it.
		File catalog = new File(_data, "catalog.xml");
		// Pattern.quote makes the text literal, and replaceFirst changes only its first match.
		replace(catalog, "serverVersion=\"1\"", "serverVersion=\"2\"");
		replace(new File(_data, "folios/sample/Folio.xml"), "<article id=\"html\" serverVersion=\"1\"", "<article id=\"html\" serverVersion=\"2\"");
		Files.write(new File(_data, "folios/sample/html/erratum.html").toPath(), "<p>Corrected</p>".getBytes(StandardCharsets.UTF_8));
		catalog.setLastModified(catalog.lastModified() + 1000);

		refresh();
		// The refresh raises the server version to 2 while version 1 stays installed, which is
		// what makes canUpdate true.
		assertEquals(2, folio.getCurrentServerVersion());
		assertTrue(folio.canUpdate());

		final FolioUpdate update = folio.update().get();
		TestHost.idleUntil(() -> update.isDone() && folio.getCurrentStateChangingOperation() == null);
		assertEquals(OperationState.COMPLETED, update.getState());
		assertEquals(2, folio.getInstalledVersion());
		assertTrue(folio.isInstalled());
		assertFalse(folio.canUpdate());
		// Only the html article was raised to version 2; its folder is compared with the server's
		// rewritten copy, which now holds erratum.html, and not with SAMPLE.
		assertEquals(2, part(folio, "html").getInstalledVersion());
		assertEquals(sorted(new File(_data, "folios/sample/html").list()), sorted(new File(folio.getRoot(), "html").list()));
	}

	/** Refreshes the library from the server's catalogue and waits until the refresh has ended. */
	private void refresh() throws Exception
	{
		_model.update();
		// The refresh runs as the model's own state-changing operation, so its end shows as that
		// operation turning null.
		TestHost.idleUntil(() -> _model.getCurrentStateChangingOperation() == null);
	}

	private static void replace(File file, String from, String to) throws IOException
	{
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The whole file is read, changed and written back as UTF-8.
		Files.write(file.toPath(), text.replaceFirst(Pattern.quote(from), to).getBytes(StandardCharsets.UTF_8));
	}

	private static FolioPart<?> part(Folio folio, String id)
	{
		// Parts are looked up in the section "main"; an unknown id gives null from the map.
		return folio.getSections().get("main").getPartsMap().get(id);
	}

	private static List<String> sorted(String[] names)
	{
		// Sorting makes the comparison independent of the order File.list returns; a missing
		// folder gives a null array, which makes Arrays.asList throw.
		List<String> list = new ArrayList<String>(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}
}

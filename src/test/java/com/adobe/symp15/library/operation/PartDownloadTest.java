/*
 * Serves one zip of two entries from a local HttpServer and drives PartDownload against it through
 * the app's OperationFactory. The handler honours an open-ended Range header by answering 206 from
 * that offset. _cutAfter lets the test make a single answer stop early and close the connection.
 * The first test cuts the first answer at half the zip and expects the next download of the same
 * article to resume from there, verify and unpack. The second gives the article a wrong MD5 and
 * expects the download to fail before unpacking.
 */
package com.adobe.symp15.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.TestHost;
import com.adobe.symp15.ViewerExceptionCode;
import com.adobe.symp15.library.operation.exceptions.PartDownloadException;
import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.FolioFactory;
import com.adobe.symp15.model.vo.ArticleDescriptor;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.model.vo.SectionDescriptor;
import com.adobe.symp15.utils.NetworkUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dagger.ObjectGraph;

/**
 * A part download against a small in-process server that serves one zip with Range support and can
 * cut its first answer short.
 */
@RunWith(RobolectricTestRunner.class)
public class PartDownloadTest
{
	private static final String PAGE = "page one of the article";

	private HttpServer _server;
	private byte[] _zip;
	/**
	 * Written by the server's handler thread and read by the test thread, so the list is
	 * synchronized.
	 */
	private final List<String> _ranges = Collections.synchronizedList(new ArrayList<String>());
	/** Bytes the next answer stops after, or -1 for the whole answer. */
	private volatile int _cutAfter = -1;
	private ObjectGraph _graph;

	@Before
	public void startServer() throws Exception
	{
		_zip = zip();
		// Port 0 lets the system pick a free port, which is then handed to TestHost so the app's
		// endpoints point at this server.
		_server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		_server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				// Only the one part path is served; anything else gets 404 with no body (length
				// -1).
				if (!exchange.getRequestURI().getPath().endsWith("/parts/a1.zip"))
				{
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				String range = exchange.getRequestHeaders().getFirst("Range");
				_ranges.add(range);
				// A header such as "bytes=1200-" yields 1200, because the prefix and the trailing
				// dash are cut off; with no header the answer starts at 0.
				int from = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
				// The announced length is what is left from the offset even when the body is then
				// cut, so the client gets fewer bytes than promised before the connection closes.
				exchange.sendResponseHeaders(from > 0 ? 206 : 200, _zip.length - from);
				int to = _cutAfter < 0 ? _zip.length : from + _cutAfter;
				// Reset at once so only one answer is cut; the retry gets the rest in full.
				_cutAfter = -1;
				OutputStream body = exchange.getResponseBody();
				body.write(_zip, from, to - from);
				body.flush();
				// A short answer ends with the connection, as a dropped network would.
				exchange.close();
			}
		});
		_server.start();

		_graph = MainApplication.getApplication().getApplicationGraph();
		TestHost.redirectEndpoints(_server.getAddress().getPort());
		_graph.get(NetworkUtils.class).updateNetworkInfo();
	}

	@After
	public void stopServer()
	{
		_server.stop(0);
	}

	@Test
	public void anInterruptedDownloadGoesOnFromItsOffsetAndIsUnpackedIntoThePartFolder() throws Exception
	{
		Article article = article(md5(_zip));
		OperationFactory factory = _graph.get(OperationFactory.class);

		// With the first answer halved the first download fails; the second's Range header and
		// byte count below show that the first half was kept and only the rest fetched.
		_cutAfter = _zip.length / 2;
		PartDownload first = factory.createPartDownload(article);
		first.run();
		assertEquals(OperationState.FAILED, first.getState());
		assertFalse(article.isInstalled());

		PartDownload second = factory.createPartDownload(article);
		second.run();
		assertEquals(OperationState.COMPLETED, second.getState());
		assertEquals("bytes=" + (_zip.length / 2) + "-", _ranges.get(_ranges.size() - 1));
		// The count covers the whole zip: the kept first half plus the resumed rest.
		assertEquals(_zip.length, second.getProgress().getBytesDownloaded());
		assertTrue(article.isInstalled());
		// Installed version 1 matches the serverVersion the descriptor gave the part.
		assertEquals(1, article.getInstalledVersion());
		assertEquals(PAGE, new String(Files.readAllBytes(new File(article.getRoot(), "images/page1.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aPartWhoseMd5DoesNotMatchFailsWithInvalidMd5AndIsNotUnpacked() throws Exception
	{
		// Thirty-two hex digits, the right shape for an MD5 but not the zip's digest.
		Article article = article("0123456789abcdef0123456789abcdef");

		PartDownload download = _graph.get(OperationFactory.class).createPartDownload(article);
		download.run();

		assertEquals(OperationState.FAILED, download.getState());
		assertEquals(ViewerExceptionCode.INVALID_MD5, ((PartDownloadException)download.getThrowable()).getErrorCode());
		assertFalse(article.isInstalled());
		// Article.xml is the zip's first entry, so its absence shows nothing was unpacked.
		assertFalse(new File(article.getRoot(), "Article.xml").exists());
	}

	private Article article(String md5) throws Exception
	{
		FolioDescriptor folio = new FolioDescriptor();
		folio.id = "f1";
		SectionDescriptor section = new SectionDescriptor();
		section.name = "main";
		section.serverVersion = 1;
		folio.sectionDescriptors.add(section);
		ArticleDescriptor part = new ArticleDescriptor();
		part.id = "a1";
		part.index = 0;
		part.section = "main";
		part.serverVersion = 1;
		part.downloadSize = (long)_zip.length;
		// The text is ASCII, so characters equal bytes: 10 for "<article/>" plus 23 for the page
		// text, 33 in all.
		part.uncompressedSize = (long)("<article/>".length() + PAGE.length());
		part.md5 = md5;
		folio.articleDescriptors.add(part);
		return _graph.get(FolioFactory.class).createFolio(folio).getArticles().get(0);
	}

	private static byte[] zip() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("Article.xml"));
		zip.write("<article/>".getBytes(StandardCharsets.UTF_8));
		zip.putNextEntry(new ZipEntry("images/page1.txt"));
		zip.write(PAGE.getBytes(StandardCharsets.UTF_8));
		zip.close();
		return bytes.toByteArray();
	}

	private static String md5(byte[] data) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
		{
			// Masking with 0xff keeps negative bytes from sign-extending, so each byte prints as
			// two lowercase hex digits, 32 for the 16-byte digest.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}

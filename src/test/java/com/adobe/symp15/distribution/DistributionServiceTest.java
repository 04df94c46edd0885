/*
 * Runs DistributionService against the stub server that TestHost starts before each test and that
 * is stopped after it. One test fetches the folio catalogue, asks again with the returned
 * last-modified value and gets 304 with no descriptors, then filters by rendition. The other
 * checks that a paid folio's entitlement is refused, that a free one is granted, and that its
 * download-complete nonce is accepted only once. The service and FolioFactory come from the
 * application graph.
 */
package com.adobe.symp15.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.TestHost;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.model.Folio;
import com.adobe.symp15.model.FolioFactory;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.stubserver.StubServer;
import com.adobe.symp15.utils.Version;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dagger.ObjectGraph;

@RunWith(RobolectricTestRunner.class)
public class DistributionServiceTest
{
	private StubServer _server;
	private ObjectGraph _graph;
	private DistributionService _service;

	@Before
	public void startServer() throws Exception
	{
		// Started in @Before and stopped in @After, so each test runs against its own server
		// instance.
		_server = TestHost.startStubServer();
		_graph = MainApplication.getApplication().getApplicationGraph();
		_service = _graph.get(DistributionService.class);
	}

	@After
	public void stopServer()
	{
		_server.stop();
	}

	@Test
	public void catalogueIsFetchedAndAnUnchangedOneAnswers304()
	{
		// Two renditions separated by a comma; "sample" targets 1024x768, the second of them.
		DistributionService.GetFoliosResponse first = _service.getFolios(null, "2048x1536,1024x768");
		assertEquals(200, first.responseCode);
		assertNotNull(first.lastModified);
		FolioDescriptor sample = find(first.descriptors, "sample");
		assertEquals("com.example.viewer.sample", sample.productId);
		assertTrue(sample.isFree);
		assertEquals(new TargetDimension(1024, 768), sample.targetDimensions);
		assertEquals(new Version(1, 7), sample.formatVersion);
		assertTrue(sample.downloadSize > 0);

		// Passing first.lastModified makes the request conditional; the unchanged catalogue yields
		// 304 and null descriptors, so a caller must keep the list it already has.
		DistributionService.GetFoliosResponse second = _service.getFolios(first.lastModified, "2048x1536,1024x768");
		assertEquals(304, second.responseCode);
		assertNull(second.descriptors);
		assertFalse(second.ticketIsExpired);

		// A rendition the catalogue does not have filters every folio out.
		assertTrue(_service.getFolios(null, "1280x800").descriptors.isEmpty());
	}

	@Test
	public void entitlementIsRefusedWithNullForAPaidFolioAndTheNonceCountsOnce()
	{
		// No last-modified value and no rendition, so both "sample" and "sample-paid" are in the
		// answer.
		List<FolioDescriptor> catalogue = _service.getFolios(null, null).descriptors;
		FolioFactory factory = _graph.get(FolioFactory.class);

		// The refusal for the paid folio comes back as null, not as an exception.
		assertNull(_service.verifyEntitlement(factory.createFolio(find(catalogue, "sample-paid"))));

		Folio free = factory.createFolio(find(catalogue, "sample"));
		EntitlementVerificationResponse granted = _service.verifyEntitlement(free);
		assertEquals("sample", granted.folioDescriptor.id);
		// A nonce the server never issued is refused; the granted one counts on its first use
		// only, so the third call returns false.
		assertFalse(_service.sendDownloadComplete(free, "not-a-nonce"));
		assertTrue(_service.sendDownloadComplete(free, granted.downloadCompleteNonce));
		assertFalse(_service.sendDownloadComplete(free, granted.downloadCompleteNonce));
	}

	/**
	 * Linear search by id; a missing id fails the test with the id in its message instead of
	 * returning null.
	 */
	private static FolioDescriptor find(List<FolioDescriptor> descriptors, String id)
	{
		for (FolioDescriptor descriptor : descriptors)
		{
			if (id.equals(descriptor.id))
			{
				return descriptor;
			}
		}
		throw new AssertionError("no folio " + id + " in the catalogue");
	}
}

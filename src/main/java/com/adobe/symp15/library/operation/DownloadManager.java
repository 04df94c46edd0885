package com.adobe.symp15.library.operation;

import com.adobe.symp15.model.Folio;

/**
 * Keeps track of the folio downloads of the app: which one runs, which ones wait, and what the user
 * is told about them.
 */
public interface DownloadManager
{
	/**
	 * Called by a folio download when it starts or restarts its work.
	 */
	void monitor(BaseFolioDownload<?> folioOperation);

	/**
	 * Called when the given folio is being archived, so anything shown for its download goes away.
	 */
	void informOfArchive(Folio folio);

	/**
	 * Drops every waiting download, keeping only the one on top.
	 */
	void clearDownloadQueueExceptTop();
}

/*
 * Runs the three steps of a part install in a fixed order: download, validate, then extract. All
 * three share _tempFile, which doWork gets from the part through _key. Each step publishes
 * progress as a fresh Progress copy holding its own counter. A run that ends without cancelling
 * keeps the temp file, so the next run resumes from its length, or goes straight to validation
 * when the file is already full size. The part's installed version and flag are set only after all
 * three steps return without throwing.
 */
package com.adobe.symp15.library.operation;

import com.adobe.symp15.ViewerExceptionCode;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.adobe.symp15.distribution.DistributionService;
import com.adobe.symp15.library.operation.exceptions.DistributionException;
import com.adobe.symp15.library.operation.exceptions.PartDownloadException;
import com.adobe.symp15.logging.LoggingService;
import com.adobe.symp15.model.FolioPart;
import com.adobe.symp15.utils.FileUtils;
import com.adobe.symp15.utils.HttpUtils;
import com.adobe.symp15.utils.NetworkUtils;
import com.adobe.symp15.utils.factories.StreamFactory;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Downloads one part of a folio (an article or another part) into its temp file, resuming from
 * the bytes already there, checks its size and MD5, and unpacks the zip into the part's root. The
 * part is marked installed at the server version once it is unpacked.
 */
public class PartDownload extends Operation<PartDownload.Progress>
{
	/**
	 * Each phase fills one counter of its own, and cloneForUpdate carries the other counters over
	 * from the current progress.
	 */
	public static class Progress extends DownloadProgress
	{
		public Progress(long totalBytes)
		{
			super(totalBytes);
		}

		/**
		 * A copy of this progress with the given counts; null keeps a count.
		 */
		Progress cloneForUpdate(Long bytesDownloaded, Long bytesExtracted, Long bytesValidated)
		{
			// Example: total 1000 with 400 downloaded; cloneForUpdate(null, 250, null) gives total
			// 1000, downloaded 400, extracted 250 and validated 0.
			Progress progress = new Progress(getTotalBytes());
			override(progress, null, bytesDownloaded, bytesExtracted, bytesValidated);
			return progress;
		}
	}

	/**
	 * Size of the stream buffers and of each read, so progress is published at most once per 8192
	 * bytes read.
	 */
	private static final int BUFFER_SIZE = 8192;

	@Inject
	DistributionService _distributionService;
	@Inject
	HttpUtils _httpUtils;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	StreamFactory _streamFactory;
	@Inject
	FileUtils _fileUtils;
	@Inject
	LoggingService _loggingService;

	private final FolioPart<?> _part;
	private File _tempFile = null;

	public PartDownload(FolioPart<?> part)
	{
		super(true);
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
		_part = part;
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// The part owns this operation; it hands over the key that lets this mark it installed.
		setOwner(_part);
	}

	@Override
	protected void doWork() throws Throwable
	{
		// Counters restart at zero on every run; a resumed download shows the bytes already on
		// disk with its first chunk, since written starts at the offset.
		setProgress(new Progress(_part.getDownloadSize()));
		try
		{
			_tempFile = _part.getTempFile(_key);
			// Stored with the part, so a later run resumes from the bytes already in the file.
			_part.persist();
		}
		catch (IOException e)
		{
			throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to create a temp file for " + _part, e);
		}

		// Validation needs the finished file, and extraction must only see bytes that passed
		// validation; a throw in any step skips the steps after it.
		download();
		validate();
		extract();

		// A failed delete is only logged; the part is still marked installed.
		if (!_tempFile.delete())
		{
			DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete temp file %s", _tempFile);
		}
		// Both flags are persisted together by the single persist call below.
		_part.setInstalledVersion(_key, _part.getCurrentServerVersion());
		_part.setInstalled(_key, true);
		_part.persist();
	}

	/**
	 * Fetches the missing bytes of the temp file. A pause closes the connection and waits; on resume
	 * the request starts again from the bytes on disk.
	 */
	private void download() throws Throwable
	{
		final long downloadSize = _part.getDownloadSize();
		while (true)
		{
			long offset = _tempFile.length();
			// With a size of zero or less this check is skipped, and a request is always made.
			// Example: size 5000 and 5000 bytes on disk means no request. A longer file also
			// returns here, and validate deletes it.
			if (downloadSize > 0 && offset >= downloadSize)
			{
				updateProgress(getProgress().cloneForUpdate(offset, null, null));
				return;
			}
			// Checked before each attempt, including the one after a pause ends.
			if (!_networkUtils.isOnline())
			{
				throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network to download " + _part);
			}
			// False means the operation was interrupted after writing a chunk; the loop then
			// rereads the file length as the new offset.
			if (downloadFrom(offset))
			{
				return;
			}
			// Blocks while paused; throws when cancelled or suspended.
			checkForInterruption();
		}
	}

	/**
	 * @return true if the whole response was written, false if the operation was interrupted.
	 */
	private boolean downloadFrom(final long offset) throws Throwable
	{
		final String url = _distributionService.getPartURL(_part);
		final HttpURLConnection connection = _httpUtils.createConnection(url, null, offset);
		if (connection == null)
		{
			throw new DistributionException(ViewerExceptionCode.FULFILLMENT_ERROR, "Unable to open a connection for " + _part + ". ", null, null, -1);
		}

		InputStream in = null;
		OutputStream out = null;
		try
		{
			final int responseCode;
			try
			{
				responseCode = connection.getResponseCode();
				// Only a success code opens the body; otherwise in stays null and the failure
				// below carries the response code.
				if (HttpUtils.isHttpSuccessful(responseCode))
				{
					in = connection.getInputStream();
				}
			}
			catch (IOException e)
			{
				throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to reach the server for " + _part, e);
			}
			if (in == null)
			{
				throw new DistributionException(ViewerExceptionCode.FULFILLMENT_ERROR, "Download of " + _part + " failed. ", null, connection.getURL(), responseCode);
			}

			// 206 continues the file; any other success sends the whole part again.
			final boolean resumed = HttpUtils.canSupportRange(responseCode);
			// Example: offset 3000 with 206 appends, so written starts at 3000; with 200 the file
			// is reopened without append, so written starts at 0.
			long written = resumed ? offset : 0;
			try
			{
				out = _streamFactory.createFileOutputStream(_tempFile, resumed, BUFFER_SIZE);
			}
			catch (IOException e)
			{
				throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to write " + _tempFile, e);
			}

			final byte[] buffer = new byte[BUFFER_SIZE];
			while (true)
			{
				int read;
				try
				{
					read = in.read(buffer);
				}
				catch (IOException e)
				{
					throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Download of " + _part + " was interrupted", e);
				}
				// End of stream counts as complete even if the body was short; validate catches
				// the size mismatch.
				if (read == -1)
				{
					return true;
				}
				try
				{
					out.write(buffer, 0, read);
				}
				catch (IOException e)
				{
					throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to write " + _tempFile, e);
				}
				written += read;
				updateProgress(getProgress().cloneForUpdate(written, null, null));
				// Checked after the chunk is written, so every received byte stays on disk for the
				// next attempt.
				if (wasInterrupted())
				{
					return false;
				}
			}
		}
		finally
		{
			// Runs on every exit, including exceptions and interruption, so each attempt opens a
			// fresh connection.
			close(out);
			close(in);
			connection.disconnect();
		}
	}

	/**
	 * Checks the temp file against the size and MD5 the server gave for the part.
	 */
	private void validate() throws Throwable
	{
		final long downloadSize = _part.getDownloadSize();
		final long actualSize = _tempFile.length();
		// Example: expected 5000 and 4000 on disk keeps the file, and the next run resumes at
		// 4000; 6000 on disk is deleted.
		if (downloadSize > 0 && actualSize != downloadSize)
		{
			// A longer file cannot be completed by resuming, so it starts over next time.
			if (actualSize > downloadSize)
			{
				_tempFile.delete();
			}
			logArticleError(LoggingService.ClientEventErrorType.INCOMPLETE_DOWNLOAD, String.valueOf(downloadSize), String.valueOf(actualSize),
					LoggingService.ClientEventUnderlyingReason.ARTICLE_SIZE_MISMATCH);
			throw new PartDownloadException(ViewerExceptionCode.DOWNLOAD_ARTICLE_ASSETS_FAILED, "Size of " + _part + " is " + actualSize + " instead of " + downloadSize);
		}

		final String expectedMd5 = _part.getMd5();
		// Without an MD5 the hash pass is skipped and the validated count stays 0.
		if (Strings.isNullOrEmpty(expectedMd5))
		{
			return;
		}
		final MessageDigest digest = _streamFactory.getMD5Digest();
		InputStream in = null;
		long validated = 0;
		try
		{
			in = _streamFactory.createFileInputStream(_tempFile, BUFFER_SIZE);
			final byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				digest.update(buffer, 0, read);
				validated += read;
				updateProgress(getProgress().cloneForUpdate(null, null, validated));
				// A pause blocks here in the middle of hashing; a throw leaves through the
				// finally, which closes the file.
				checkForInterruption();
			}
		}
		catch (IOException e)
		{
			throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to read " + _tempFile, e);
		}
		finally
		{
			close(in);
		}

		final String actualMd5 = toHex(digest.digest());
		// toHex yields lowercase digits, so an uppercase hash from the server still matches.
		if (!expectedMd5.equalsIgnoreCase(actualMd5))
		{
			// The bytes are wrong, so they are fetched again from the start.
			_tempFile.delete();
			logArticleError(LoggingService.ClientEventErrorType.VALIDATE, expectedMd5, actualMd5, LoggingService.ClientEventUnderlyingReason.MD5_MISMATCH);
			throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5, "MD5 of " + _part + " is " + actualMd5 + " instead of " + expectedMd5);
		}
	}

	/**
	 * Unpacks the temp file into the part's root, replacing what an earlier version left there.
	 */
	private void extract() throws Throwable
	{
		final File root = _part.getRoot();
		if (root == null)
		{
			throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "No storage for " + _part);
		}
		if (root.exists())
		{
			// Whatever an earlier version unpacked is removed first; a failure later in this
			// method leaves the root partly filled until a new run unpacks it again.
			_fileUtils.recursiveDelete(root, null);
		}
		if (_fileUtils.ensureDirExists(root) == null)
		{
			throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to create " + root);
		}

		ZipInputStream zip = null;
		long extracted = 0;
		try
		{
			zip = _streamFactory.createZipInputStream(_streamFactory.createFileInputStream(_tempFile, BUFFER_SIZE));
			final byte[] buffer = new byte[BUFFER_SIZE];
			ZipEntry entry;
			while ((entry = nextEntry(zip)) != null)
			{
				// Interruption is only checked between entries, never inside one entry's bytes.
				checkForInterruption();
				final File target = _fileUtils.createFile(root, entry.getName());
				if (entry.isDirectory())
				{
					ensureDir(target);
					continue;
				}
				// Parents are created because a file entry can come before its directory entry, or
				// without one.
				ensureDir(target.getParentFile());
				OutputStream out = null;
				try
				{
					out = _streamFactory.createFileOutputStream(target, false, BUFFER_SIZE);
					int read;
					while ((read = readEntry(zip, buffer)) != -1)
					{
						out.write(buffer, 0, read);
						// Sums the uncompressed bytes of all entries, for the check against the
						// part's uncompressed size.
						extracted += read;
						updateProgress(getProgress().cloneForUpdate(null, extracted, null));
					}
				}
				catch (IOException e)
				{
					throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write " + target, e);
				}
				finally
				{
					close(out);
				}
			}
		}
		catch (IOException e)
		{
			// Reached by failures to open the temp file; entry reads and writes wrap their own
			// errors above.
			throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to read " + _tempFile, e);
		}
		finally
		{
			close(zip);
		}

		final long uncompressedSize = _part.getUncompressedSize();
		// Example: expected 20000 and 19500 unpacked fails, keeping the temp file so the next run
		// can unpack again without downloading.
		if (uncompressedSize > 0 && extracted != uncompressedSize)
		{
			logArticleError(LoggingService.ClientEventErrorType.EXTRACTION, String.valueOf(uncompressedSize), String.valueOf(extracted),
					LoggingService.ClientEventUnderlyingReason.ARCHIVE_UNPACKING_FAILED);
			throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unpacked " + extracted + " bytes of " + _part + " instead of " + uncompressedSize);
		}
	}

	/**
	 * Entry and read errors are logged as unpacking failures and raised as extraction errors,
	 * apart from file system errors.
	 */
	private ZipEntry nextEntry(ZipInputStream zip) throws PartDownloadException
	{
		try
		{
			return zip.getNextEntry();
		}
		catch (IOException e)
		{
			logArticleError(LoggingService.ClientEventErrorType.EXTRACTION, null, null, LoggingService.ClientEventUnderlyingReason.ARCHIVE_UNPACKING_FAILED);
			throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to unpack " + _part, e);
		}
	}

	private int readEntry(ZipInputStream zip, byte[] buffer) throws PartDownloadException
	{
		try
		{
			return zip.read(buffer);
		}
		catch (IOException e)
		{
			logArticleError(LoggingService.ClientEventErrorType.EXTRACTION, null, null, LoggingService.ClientEventUnderlyingReason.ARCHIVE_UNPACKING_FAILED);
			throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to unpack " + _part, e);
		}
	}

	private void ensureDir(File dir) throws PartDownloadException
	{
		if (_fileUtils.ensureDirExists(dir) == null)
		{
			throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to create " + dir);
		}
	}

	private void logArticleError(LoggingService.ClientEventErrorType errorType, String expected, String actual, LoggingService.ClientEventUnderlyingReason reason)
	{
		// Sends the folio's issue id and the part id with the error; expected and actual are null
		// when an error has no values to compare.
		_loggingService.logClientEvent(_part.getFolio().getIssueId(), LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR, null, errorType, null,
				_part.getId(), expected, actual, reason, null);
	}

	private static String toHex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
		{
			// The mask keeps a negative byte from being sign extended: -1 gives "ff", 10 gives
			// "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static void close(java.io.Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				// Close failures are only logged, so a close in a finally block never replaces the
				// exception already thrown.
				closeable.close();
			}
			catch (IOException e)
			{
				DpsLog.w(DpsLogCategory.DOWNLOAD, e);
			}
		}
	}

	/**
	 * A cancelled download drops its partial file; other failures keep it for the next run.
	 */
	@Override
	protected void cleanUp()
	{
		// _tempFile is null when the run failed before getTempFile returned.
		if (isCancelled() && _tempFile != null)
		{
			_tempFile.delete();
		}
	}
}

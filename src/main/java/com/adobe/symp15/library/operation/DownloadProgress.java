package com.adobe.symp15.library.operation;

/**
 * Byte counts of a download: the total to fetch, and how much of it has been downloaded, extracted
 * and validated so far. Subclasses make updated copies through override.
 */
public class DownloadProgress implements Cloneable
{
	/**
	 * Only the downloaded count has a public setter. Subclasses change the other counts through
	 * override on a new object.
	 */
	private long _totalBytes;
	private long _bytesDownloaded = 0;
	private long _bytesExtracted = 0;
	private long _bytesValidated = 0;

	public DownloadProgress(long totalBytes)
	{
		_totalBytes = totalBytes;
	}

	public long getTotalBytes()
	{
		return _totalBytes;
	}

	public long getBytesDownloaded()
	{
		return _bytesDownloaded;
	}

	public void setBytesDownloaded(long bytesDownloaded)
	{
		_bytesDownloaded = bytesDownloaded;
	}

	public long getBytesExtracted()
	{
		return _bytesExtracted;
	}

	public long getBytesValidated()
	{
		return _bytesValidated;
	}

	/**
	 * Copies the values of this object into target, replacing those given. A null argument keeps the
	 * value of this object.
	 */
	protected void override(DownloadProgress target, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated)
	{
		// Target may be a fresh object. PartDownload.Progress passes null here, so its total
		// carries over from this object.
		target._totalBytes = (totalBytes != null) ? totalBytes : _totalBytes;
		target._bytesDownloaded = (bytesDownloaded != null) ? bytesDownloaded : _bytesDownloaded;
		target._bytesExtracted = (bytesExtracted != null) ? bytesExtracted : _bytesExtracted;
		target._bytesValidated = (bytesValidated != null) ? bytesValidated : _bytesValidated;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Folds each long into an int by XORing its high and low 32-bit halves, the same way
		// Long.hashCode does.
		result = prime * result + (int)(_totalBytes ^ (_totalBytes >>> 32));
		result = prime * result + (int)(_bytesDownloaded ^ (_bytesDownloaded >>> 32));
		result = prime * result + (int)(_bytesExtracted ^ (_bytesExtracted >>> 32));
		result = prime * result + (int)(_bytesValidated ^ (_bytesValidated >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Compares exact classes, so a subclass progress never equals a plain DownloadProgress
		// that has the same counts.
		if (obj == null || getClass() != obj.getClass())
			return false;
		DownloadProgress other = (DownloadProgress)obj;
		return _totalBytes == other._totalBytes && _bytesDownloaded == other._bytesDownloaded
				&& _bytesExtracted == other._bytesExtracted && _bytesValidated == other._bytesValidated;
	}

	@Override
	public DownloadProgress clone()
	{
		try
		{
			// The copy is a field-by-field copy. All fields are primitives, so changing the copy
			// leaves this object as it was.
			return (DownloadProgress)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen: this class is Cloneable.
			throw new AssertionError(e);
		}
	}
}

package com.adobe.symp15.library.operation;

/**
 * Immutable-style progress. Updates produce a new instance through cloneForUpdate.
 */
public class FolioDownloadProgress extends DownloadProgress {
	//@formatter:off
	public static enum State {
		QUOTA_PENDING,
		QUOTA,
		ENTITLEMENT,  // TODO rename FULFILLMENT
		METADATA, 
		DOWNLOADING, 
		NONCE, 
		COMPLETED;
	}
	//@formatter:on

	private long _totalRequestedBytes = 0;
	/**
	 * Every new progress starts in QUOTA_PENDING.
	 */
	private State _state = State.QUOTA_PENDING;

	public FolioDownloadProgress( long totalBytes ) {
		super(totalBytes);
	}

	public State getState() {
		return _state;
	}

	public long getTotalRequestedBytes() {
		return _totalRequestedBytes;
	}

	@Override public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((_state == null) ? 0 : _state.hashCode());
		// Folds the 64-bit count into 32 bits by XORing its high and low halves.
		result = prime * result + (int)(_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
		return result;
	}

	@Override public boolean equals( Object obj ) {
		if ( this == obj )
			return true;
		// Compares the DownloadProgress fields first, then the class, state and requested bytes.
		if ( !super.equals(obj) )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		FolioDownloadProgress other = (FolioDownloadProgress)obj;
		if ( _state != other._state )
			return false;
		if ( _totalRequestedBytes != other._totalRequestedBytes )
			return false;
		return true;
	}

	/**
	 * Returns a clone of the object with elements overridden by those specified
	 *
	 *
	 * @param totalBytes
	 *            the bytes required to complete the download
	 * @param bytesDownloaded
	 *            the number of bytes successfully downloaded
	 * @param bytesPending
	 *            the number of bytes pending download
	 * @param bytesFailed
	 *            the number of bytes that failed to download
	 * @param totalRequestedBytes
	 *            the total bytes requested for the folio
	 * @param state
	 *            the state enum of the download
	 * @return FolioDownloadProgress
	 */
	public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes,
												Long bytesDownloaded, Long bytesPending, Long bytesFailed, State state) {
		// A null totalBytes keeps the current total. Every other null argument also keeps its
		// current value.
		FolioDownloadProgress newClone = new FolioDownloadProgress((totalBytes != null)? totalBytes : getTotalBytes());
		super.override(newClone, totalBytes, bytesDownloaded, bytesPending, bytesFailed);
		override(newClone, totalRequestedBytes, state);
		return newClone;
	}

	/**
	 * Duplicates the values of this object into the new one, overriding any set elements.
	 *
	 * @param newObj
	 * 		new object which will contain the current values plus overrides
	 * @param totalRequestedBytes
	 * 		the total bytes requested for the folio, or null to keep the current value
	 * @param state
	 * 		the state enum of the download, or null to keep the current value
	 */
	protected void override(FolioDownloadProgress newObj, Long totalRequestedBytes, State state) {
		// A clone made through the constructor starts with 0 requested bytes and QUOTA_PENDING, so
		// both fields must be copied over here.
		newObj._totalRequestedBytes = (totalRequestedBytes != null)? totalRequestedBytes : _totalRequestedBytes;
		newObj._state = (state == null)? this._state :  state;
	}
}

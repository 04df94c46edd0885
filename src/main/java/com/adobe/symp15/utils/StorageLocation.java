package com.adobe.symp15.utils;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.google.common.base.Charsets;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

public class StorageLocation {
    private final boolean _isInternal;
    private final File _file;

    @Inject
    StorageUtils _storageUtils;
    @Inject
    FileUtils _fileUtils;

    private String _volumeId = null;
    private Long _totalBytes = null;

    /**
     * Constructor for creating a storage location based on the local filesystem.
     * @param file   the root directory for this storage location
     * @throws IOException
     */
    @SuppressWarnings("ThrowablePrintedToSystemOut")
    StorageLocation(File file) throws IOException {
        // Injection runs first because the constructor calls _fileUtils right away.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if(file == null){
            throw new NullPointerException("file must not be null");
        }
        _file = file;
        // Internal means exactly the app's external files directory; any other root gets a volume
        // id file.
        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

        // Make sure the target file exists as required
        _fileUtils.ensureDirExists(_file);
        if(!_isInternal) {

            /**
             * The volume ID file lets the app distinguish between storage locations.
             */
            File f = _fileUtils.createFile(_file, ".volumeid");
            // A missing file or an empty first line both lead to a fresh random id.
            boolean success = f.exists();
            if (success) {
                // exists
                String str;
                try {
                    str = _fileUtils.readFirstLine(f, Charsets.UTF_8);
                    if (str == null) {
                        success = false;
                    } else {
                        this._volumeId = str;
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS,"Can't read volume id file");
                    success = false;
                }
            }

            // create new volume id if necessary
            if (!success) {
                String str = UUID.randomUUID().toString();
                try {
                    // Failing to persist a new id aborts construction, so a location without a
                    // stable id is never returned.
                    _fileUtils.write(str.getBytes(Charsets.UTF_8), f);
                    this._volumeId = str;
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    throw e;
                }
            }

            /**
    	     * An empty .nomedia file keeps media scanners out of the directories
    	     * that content gets downloaded into.
    	     */
            f = _fileUtils.createFile(_file, ".nomedia");
            // Only created when absent; an existing file is left as is.
            if (!f.exists()) {
                try {
                    _fileUtils.touch(f);
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
            }
        }
        else{
            // Every internal location shares the fixed id "internal".
            this._volumeId = "internal";
        }
    }

    @SuppressWarnings("ThrowablePrintedToSystemOut")
    StorageLocation(String volumeId, long totalBytes){
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _volumeId = volumeId;
        _totalBytes = totalBytes;
        _isInternal = false;
        _file = null;
    }

    public boolean canWrite(){
        return _fileUtils.canWriteCompat(_file);
    }
	
	/**
	 * Get the volume ID for this storage location.
	 * @return the volume ID
	 */
	public String getVolumeId(){
		return _volumeId;
	}
	
	/**
	 * Return the number of total bytes for this storage location
	 * @return the non-negative number of total bytes
	 */
	public long getTotalBytes() {
		// Computed once and cached; a null file gives 0.
		if (_totalBytes == null)
			_totalBytes = (_file == null) ? 0L : _file.getTotalSpace();
		return _totalBytes;
	}
	
	/**
	 * Return the number of free bytes until the file system is full
	 * @return number of free bytes
	 */
	public long getFreeBytes() {
		// Not cached, so each call reads the current usable space.
		return (_file == null) ? 0L : _file.getUsableSpace();
	}
	
	/**
	 * Return the root file of this storage location
	 * @return the root file, or null when there is none
	 */
	public File getFile(){
		return _file;
	}
	
	/**
	 * Whether or not this storage location is the app's own default files
	 * directory on this device.
	 * @return true for internal storage
	 */
	public boolean isInternal(){
		return _isInternal;
	}

    @Override
    public int hashCode(){
        // Uses the same two fields as equals so equal locations hash alike.
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(Object o){
        boolean equal = false;
        if(o instanceof StorageLocation){
            StorageLocation other = (StorageLocation) o;
            equal = Objects.equal(_file, other._file) && Objects.equal(_volumeId, other._volumeId);
        }
        return equal;
    }

    @Override
	public String toString(){
		return com.google.common.base.MoreObjects.toStringHelper(this).add("file", _file).add("volumedId", _volumeId).toString();
	}
}

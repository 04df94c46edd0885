/*
 * Creates buffered file streams, zip streams and MD5 digests behind an injectable singleton.
 * MonitoredInputStream wraps a buffered file stream and counts the bytes it hands to the caller.
 * Callers own every returned stream and must close it. Closing a MonitoredInputStream closes the
 * wrapped buffered stream and its file as well.
 */
package com.adobe.symp15.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whenever a Stream is needed, it should be requested from this. This
 * maintains a level of indirection, and allows for testing without
 * the need to perform I/O
 *
 */
@Singleton
public class StreamFactory
{
	@Inject
	public StreamFactory()
	{
		
	}
	
	public InputStream createFileInputStream(File file) throws FileNotFoundException
	{
		// Uses BufferedInputStream's default buffer size; the overload below lets the caller set
		// it.
		return new BufferedInputStream(new FileInputStream(file));
	}
	
	public InputStream createFileInputStream(File file, int bufferSize) throws FileNotFoundException
	{
		return new BufferedInputStream(new FileInputStream(file),bufferSize);
	}
	
	public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize) throws FileNotFoundException
	{
		// The monitor wraps the buffered stream, so its count covers bytes passed to the caller,
		// not bytes the buffer has read ahead from the file.
		return new MonitoredInputStream(createFileInputStream(file, bufferSize));
	}

	public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException
	{
		// With append true, writes go to the end of an existing file; with false, the file is
		// truncated. Output is buffered, so data reaches the file only on flush or close.
		return new BufferedOutputStream(new FileOutputStream(file, append));
	}
	
	public OutputStream createFileOutputStream(File file, boolean append, int bufferSize) throws FileNotFoundException
	{
		return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
	}
	
	public ZipInputStream createZipInputStream(InputStream inputStream)
	{
		return new ZipInputStream(inputStream);
	}
	
	public MessageDigest getMD5Digest() throws NoSuchAlgorithmException
	{
		// MessageDigest.getInstance returns a new digest on each call, so two callers never share
		// digest state.
		return MessageDigest.getInstance("MD5");
	}
	
	public static class MonitoredInputStream extends InputStream
	{
		private final InputStream _fos;
		/**
		 * Running total of bytes returned by the read methods.
		 */
		private int _bytesRead;
		
		public MonitoredInputStream(InputStream fos) throws FileNotFoundException
		{
			_bytesRead = 0;
			_fos = fos;
		}
		
		@Override
		public int read() throws IOException
		{
			int data;
			data = _fos.read();
			// -1 marks the end of the stream and is not counted.
			if(data!=-1)
				_bytesRead++;
			return data;
		}
		
        /**
         * Passes array reads straight to the wrapped stream, so bulk reads do not fall back to
         * InputStream's default loop of single-byte read calls.
         */
        @Override
        public int read(byte[] buffer) throws IOException
        {
        	int bytesRead;
        	bytesRead = _fos.read(buffer);
        	_bytesRead+=bytesRead;
        	return bytesRead;
        }

        @Override
        public int read(byte[] buffer,int byteOffset, int byteCount) throws IOException
        {
        	int bytesRead;
        	bytesRead = _fos.read(buffer, byteOffset, byteCount);
        	_bytesRead += bytesRead;
        	return bytesRead;
        }
        
        @Override
        public void close() throws IOException
        {
        	_fos.close();
        	super.close();
        }
	}
}

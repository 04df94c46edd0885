/*
 * Loads a native library from a full path and records whether it is usable. Loading counts as a
 * success only when the library's native version call returns -1; link or security errors are
 * swallowed and leave the flag false, so a later ensureInit call tries again. Once the flag is
 * true, further calls skip loading.
 */
package com.adobe.reader;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class JNIInitializer
{
  private static final String LOG_TAG = "JNIInitializer";
  private static AtomicBoolean _pdfLibraryLoaded = new AtomicBoolean(false);
  

  public static boolean ensureInit(String fullLibraryFilePath) 
  {   
    if (!_pdfLibraryLoaded.get())
    {
      init(fullLibraryFilePath);   
    }

    return _pdfLibraryLoaded.get();
  }
  
  private static void init(String fullLibraryFilePath) 
  {
    Log.i(LOG_TAG, "Trying to load: " + fullLibraryFilePath);

    try 
    {
      System.load(fullLibraryFilePath);
      Log.i("JPageView", "Trying to load 2: " + fullLibraryFilePath);
      int libraryVersion = getLibraryVersion();
      Log.i(LOG_TAG, "Got version: " + libraryVersion + "; expected: -1");
      // Any other version leaves the library loaded in the process but reported as unusable.
      if (-1 == libraryVersion) 
      {
        Log.i(LOG_TAG, fullLibraryFilePath + " loaded successfully");
        _pdfLibraryLoaded.set(true);
      } 
    }
    catch (final UnsatisfiedLinkError e) 
    {
    }
    catch (final SecurityException e) 
    {
    }

    if (!_pdfLibraryLoaded.get()) 
    {
        // Logged for both a failed load and a version mismatch.
        Log.i(LOG_TAG, "libAdobeReader.so could not be loaded");
    }    

  }

  //
  // native methods
  //  
  private static native int getLibraryVersion();

}

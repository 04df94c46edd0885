/*
 * Static helpers for the PDF viewer: a filter that keeps non-directory files ending in ".pdf",
 * cache and directory deletion, a screen DPI estimate, and a PNG dump of a bitmap to external
 * storage. deleteCacheFiles removes only the top-level PDF files in a folder, while
 * deleteAllFilesInDirectory recurses through every file and subfolder.
 */
package com.adobe.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Locale;

public class ARUtils {

	/**
	 * The ".pdf" check ignores case, so "Doc.PDF" passes, while a folder named "x.pdf" is
	 * rejected.
	 */
	public final static FilenameFilter PDF_FILE_FILTER = new FilenameFilter()
	{
		public boolean accept(File sourceFile, String name)
		{
			boolean retVal = false;
			if (sourceFile != null)
			{
				File tempFile = new File(sourceFile.getAbsolutePath()
						+ File.separatorChar + name);
				if (tempFile != null && !tempFile.isDirectory())
				{
					if (name.toLowerCase(Locale.getDefault()).endsWith(
									".pdf"))
					{
						retVal = true;
					}
				}
			}
			return retVal;
		}
	};

	/**
	 * Delete all the cache files.
	 */
	public static void deleteCacheFiles(String aCacheDir)
	{
		File cacheDirectory;
		// new File(null) throws NullPointerException, so a null path just returns.
		try {
			cacheDirectory = new File(aCacheDir);
		} catch (NullPointerException aNPE) {
			// Catch this exception and return
			return;
		}
		if (cacheDirectory.exists() && cacheDirectory.isDirectory() && cacheDirectory.canRead())
		{
			// Only PDF files at the top level are removed; subfolders and other files stay.
			File[] files = cacheDirectory.listFiles(PDF_FILE_FILTER);
            if (files.length == 0){
            	return;
            }
            for (File file : files) {
                if (file != null && file.exists()) {
                    file.delete();
                }
            }				
		}
	}
	
	/**
	 * Subfolders are always removed after their contents; the top folder is removed only when
	 * deleteDirectory is true.
	 */
	public static void deleteAllFilesInDirectory(File directory, boolean deleteDirectory) {
		if (directory != null && directory.exists()) {
			File[] filesInDirectory= directory.listFiles();
			for (int i=0;i<filesInDirectory.length;i++) {
				if (filesInDirectory[i].isDirectory())
					deleteAllFilesInDirectory(filesInDirectory[i], true);
				else
					filesInDirectory[i].delete();
			}
		}
		
		if (directory != null && deleteDirectory) {
			directory.delete();
		}
	}

	public static float getScreenDPI(Context context)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		Log.d("SystemCapabilities", "xdpi = " + metrics.xdpi + " | ydpi = "
				+ metrics.ydpi + " | densityDPI = " + metrics.densityDpi);

		// Takes the smaller of the horizontal and vertical physical DPI.
		float dpi = metrics.xdpi;
		if (metrics.ydpi < metrics.xdpi)
			dpi = metrics.ydpi;


		boolean dpiRight = false;

		// The measured DPI is trusted only when it falls in the band of the density bucket, for
		// example 150 under bucket 160; any other bucket, or a value outside the band, falls back
		// to densityDpi.
		switch (metrics.densityDpi) {
			case 120:
				if (dpi > 0 && dpi <= 120)
					dpiRight = true;
				break;
			case 160:
				if (dpi > 120 && dpi <= 160)
					dpiRight = true;
				break;
			case 240:
				if (dpi > 160)
					dpiRight = true;
				break;
			default:
				break;
		}
		return dpiRight ? dpi : metrics.densityDpi;
	}

	/**
	 * Writes to an ACV folder on external storage as PDFBitmap<page>.png, creating the folder when
	 * needed and ignoring any write failure.
	 */
	public static void saveBitmapToSdCard(int PageNumber, Bitmap aBitmap){
		String fpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ACV";

		File dir1 = new File(fpath);
        if (!dir1.exists()) {
            dir1.mkdirs();
        }		

		File file = new File(dir1,  "PDFBitmap"+PageNumber+".png");
        FileOutputStream out;
		try {
			out = new FileOutputStream(file);

			// PNG is lossless, so the quality value 85 has no effect.
			aBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
	        out.flush();
	        out.close();			
		} catch (Exception e) {
		}
	}

}

package com.adobe.symp15.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.adobe.symp15.MainApplication;
import com.adobe.symp15.R;
import com.adobe.symp15.debug.log.DpsLog;
import com.adobe.symp15.debug.log.DpsLogCategory;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * FileUtils wraps file related operations.
 */
@Singleton
public class FileUtils
{
	/**
	 * Units are resolved from resources when the class loads; their order must match powers of
	 * 1024, starting at bytes.
	 */
	private static final String[] FILE_SIZE_UNITS = new String[]
			{
					MainApplication.getResourceString(R.string.folio_978_bytes),
					MainApplication.getResourceString(R.string.folio_978_kb),
					MainApplication.getResourceString(R.string.folio_978_mb),
					MainApplication.getResourceString(R.string.folio_978_gb),
					MainApplication.getResourceString(R.string.folio_978_tb) };

	@Inject
	public FileUtils()
	{
	}

	/**
	 * Recursively deletes the contents of the specified directory
	 * which pass against the specified filter
	 *
	 * @param file - the file to be deleted
	 * @param deleteFilter - the filter the files have to conform to
	 * @return success - if deletion is successful
	 */
	public boolean recursiveDelete(final File file, FileFilter deleteFilter)
	{

		// Fails fast on null, so the recursion never has to check children for null.
		if (null == file)
		{
			throw new NullPointerException();
		}

		boolean success = true;
		if (file.isDirectory())
		{
			// listFiles returns null on an I/O error or missing permission; the directory is then
			// treated as empty rather than failing.
			File[] files = file.listFiles();
			if (null != files)
			{
				for (File child : files)
				{
					success &= recursiveDelete(child, deleteFilter);
				}
			}
		}
		// A directory is deleted only if every child was deleted and the filter accepts it; a
		// filtered-out child keeps its parent on disk.
		return success && (deleteFilter == null || deleteFilter.accept(file)) ? file.delete() : success;
	}

	public File createTempFile(String prefix, String suffix, File directory) throws IOException
	{
		return File.createTempFile(prefix, suffix, directory);
	}

	public File createFile(String filename)
	{
		return new File(filename);
	}

	/**
	 *  Return a reference to the file, without requiring that the parent dir exists.
	 */
	public File createFile(File parent, String child)
	{
		return new File(parent, child);
	}

	/**
	 * Append fileName to the path of filePath and return the resulting file
	 */
	public File appendPathToFile(File filePath, String fileName)
	{
		// Unlike createFile(File, String), this resolves the parent to an absolute path before
		// joining.
		return createFile(filePath.getAbsolutePath() + File.separatorChar + fileName);
	}

	/**
	 * Creates a StatFS for a given path
	 */
	public StatFs createStatFs(String path)
	{
		return new StatFs(path);
	}

	public boolean pathExists(String path)
	{
		return new File(path).exists();
	}

	private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = new Normalizer.Form[] { Normalizer.Form.NFD, Normalizer.Form.NFC };

	/*
	 * If the passed file path doesn't exist, tries its NFD and NFC Unicode
	 * normalized forms and returns the first one that exists. Otherwise the
	 * path is returned unchanged.
	 */
	public String normalizeUnicodeInFilePath(String filepath)
	{

		// Normalize on the file path if we can't find the file
		// When accessing the file through the java.io.File APIs
		if (!this.pathExists(filepath))
		{
			// NFD is tried before NFC, so when both forms exist on disk the decomposed one wins.
			for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS)
			{
				// If the path is already in this form, it has already been
				// checked, so skip to the next form.
				if (Normalizer.isNormalized(filepath, form))
					continue;

				String normalized = Normalizer.normalize(filepath, form);

				if (this.pathExists(normalized))
				{
					filepath = normalized;
					break;
				}
			}
		}
		return filepath;
	}

	public Pair<String, String> getReadableFileSize(final long size)
	{
		// Zero and negative sizes give "0" with no unit, which also keeps log10 away from
		// non-positive input.
		if (size <= 0)
		{
			return new Pair<String, String>("0", "");
		}
		// Index is floor(log1024(size)); for example, 1536 gives 1, shown as "1.5" with the KB
		// unit. At 1024^5 and above the index is 5 and goes past the array.
		final int unitIndex = (int) (Math.log10(size) / Math.log10(1024));
		final DecimalFormat format = new DecimalFormat("#,##0.#");
		return new Pair<String, String>( format.format(size / Math.pow(1024, unitIndex)), FILE_SIZE_UNITS[unitIndex]);
	}

	public boolean canWriteCompat(File path)
	{
		if(path != null)
		{
			String state = EnvironmentCompat.getStorageState(path);

			// Mounted storage counts as writable without a permission check.
			if(Environment.MEDIA_MOUNTED.equals(state))
			{
				//	definitely
				return true;
			}
			else if(EnvironmentCompat.MEDIA_UNKNOWN.equals(state) && path.canWrite())
			{
				//	may not, follow APIs
				return true;
			}
			else
			{
				return false;
			}

		}

		return false;
	}

	/**
	 * With a null base, the first segment becomes the root of the path; with no segments the base
	 * is returned unchanged.
	 */
	public File buildPath(File base, String ...segments)
	{
		File cur = base;

		for (String segment : segments) {
			if (cur == null) {
				cur = new File(segment);
			} else {
				cur = new File(cur, segment);
			}
		}

		return cur;
	}

	public File ensureDirExists(File dir)
	{
		// exists is checked again after mkdirs fails, in case another thread created the directory
		// in the meantime.
		if (!dir.exists() && !dir.mkdirs() && !dir.exists())
		{
			DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", dir);
			// Callers must handle null, because failure is only logged at verbose level.
			return null;
		}
		return dir;
	}

	public String readFirstLine(File file, Charset charset) throws IOException {
		return Files.readFirstLine(file, charset);
	}

	public void write(byte[] bytes, File output) throws IOException {
		Files.write(bytes, output);
	}

	public void touch(File f) throws IOException {
		Files.touch(f);
	}
}
